/*
 * Reformats CSS text in one pass over its characters, driven by two state machines: State tracks
 * comments, quoted strings and escapes, and Type tracks whether the text is a selector, a
 * property, a value or an @media header. Only characters handled in DEFAULT state can change Type
 * or trigger line breaks, indentation and spacing, which are carried out through an OutputBuilder.
 * The instance fields are only stored and returned by getters; the static format method does not
 * read them.
 */
package com.xk72.util.css;

public class SimpleFormatter
{
   public String header;

   public String footer;

   public String defaultTemplate;

   public String lineSeparator;

   /**
    * Tokenizer state. <code>DEFAULT</code> represents normal text, text that isn't eg. a comment.
    * <p/>
    * The other states track comments, single and double quoted strings and escaped characters.
    */

   private static enum State
   {
      DEFAULT, COMMENT, MAYBE_COMMENT, MAYBE_COMMENT_END, SINGLE_QUOTE_STRING, DOUBLE_QUOTE_STRING, ESCAPE
   }

   /**
    * The type of document state, used for selecting line breaks and indentation.
    */
   private static enum Type
   {
      SELECTOR, PROPERTY, VALUE, MEDIA
   }

   public SimpleFormatter()
   {
   }

   /**
    * Formats the supplied CSS into a more readable form.
    *
    * @param css text to format
    *
    * @return the result, or null if css is null
    */
   public static String format(String css)
   {
      if (css == null)
         return null;

      char[] cs = css.toCharArray();
      OutputBuilder out = new OutputBuilder();
      SimpleFormatter.State state = State.DEFAULT;
      SimpleFormatter.Type type = SimpleFormatter.Type.SELECTOR;
      // State to return to once the escaped character has been consumed.
      SimpleFormatter.State escapedFrom = State.DEFAULT;

      for (int i = 0; i < cs.length; i++)
      {
         char c = cs[i];

         // Breaks and spaces chosen for this character are applied only after it is written, so
         // they follow it.
         boolean requestSpace = false;
         int newline = 0;

         switch (state)
         {
            case MAYBE_COMMENT:
               if (c == '*')
               {
                  state = State.COMMENT;
                  break;
               }
               // For example in "a/b" the b gets full default handling, while the slash has
               // already been written as text.
               state = State.DEFAULT;
               // not a comment after all: the character is handled as normal text

            case DEFAULT:
               switch (c)
               {
                  case '/':
                     state = State.MAYBE_COMMENT;
                     break;

                  // The next character is copied without structural meaning, so "\{" does not open
                  // a block.
                  case '\\':
                     escapedFrom = state;
                     state = State.ESCAPE;
                     break;

                  case '\'':
                     state = State.SINGLE_QUOTE_STRING;
                     break;

                  case '"':
                     state = State.DOUBLE_QUOTE_STRING;
                     break;

                  // Outdent and break happen before the brace is written, so it sits on its own
                  // line at the outer level; newline = 2 then adds a blank line after it.
                  case '}':
                     type = Type.SELECTOR;
                     out.outdent().newline();
                     newline = 2;
                     break;

                  default:
                     switch (type)
                     {
                        case SELECTOR:
                           if (isMediaAt(cs, i))
                           {
                              type = Type.MEDIA;
                           }
                           break;

                        case PROPERTY:
                           switch (c)
                           {
                              // Turns "color:red" into "color: red"; for "color: red" the source
                              // space is whitespace, so no second space is added.
                              case ':':
                                 requestSpace = true;
                                 type = Type.VALUE;
                                 break;

                              case ';':
                                 newline = 1;
                                 break;
                           }
                           break;

                        case VALUE:
                           // Only ';' matters in a value, so a colon inside a value leaves the
                           // type unchanged.
                           switch (c)
                           {
                              case ';':
                                 type = Type.PROPERTY;
                                 newline = 1;
                                 break;
                           }
                           break;
                     }

                     // only selectors and @media rules get here; property and value text was handled above
                     if (type == Type.SELECTOR || type == Type.MEDIA)
                     {
                        switch (c)
                        {
                           case '{':
                              // An @media block holds rules, so its contents start as selectors;
                              // any other block holds declarations. appendSpace turns "a{" into "a
                              // {", and indent only takes effect on the following line.
                              type = (type == Type.MEDIA) ? Type.SELECTOR : Type.PROPERTY;
                              out.appendSpace().indent();
                              newline = 1;
                              break;

                           // A statement ending at selector level, such as an @import or a
                           // block-less @media, puts the next text back at selector level.
                           case ';':
                              type = Type.SELECTOR;
                              newline = 1;
                              break;

                           // Each selector of a comma list goes on its own line.
                           case ',':
                              newline = 1;
                              break;
                        }
                     }
               }
               break;

            case MAYBE_COMMENT_END:
               if (c == '/')
               {
                  state = State.DEFAULT;
                  break;
               }
               state = State.COMMENT;
               // still inside the comment: the character is handled as comment text

            case COMMENT:
               // A backslash escapes nothing inside a comment; only "*/" ends it.
               if (c == '*')
               {
                  state = State.MAYBE_COMMENT_END;
               }
               break;

            case ESCAPE:
               // The escaped character is written but never interpreted, then the prior state
               // resumes.
               state = escapedFrom;
               break;

            case SINGLE_QUOTE_STRING:
               if (c == '\\')
               {
                  escapedFrom = state;
                  state = State.ESCAPE;
               }
               else if (c == '\'' || isNewline(c))
               {
                  // Ending on a line break as well means an unterminated quote stops at the end of
                  // its line.
                  state = State.DEFAULT;
               }
               break;

            case DOUBLE_QUOTE_STRING:
               if (c == '\\')
               {
                  escapedFrom = state;
                  state = State.ESCAPE;
               }
               else if (c == '"' || isNewline(c))
               {
                  state = State.DEFAULT;
               }
               break;
         }

         // The state is tested after the transition: the opening '*' and the comment body are
         // written raw, while a '*' that may end the comment and the closing '/' go through
         // append.
         if (state == SimpleFormatter.State.COMMENT)
         {
            out.appendRaw(c);
         }
         else
         {
            out.append(c);
         }

         switch (newline)
         {
            case 1:
               out.newline();
               break;

            case 2:
               out.blankLine();
               break;
         }

         if (requestSpace)
         {
            out.requestSpace();
         }
      }

      return out.toString();
   }

   private static boolean isMediaAt(char[] cs, int i)
   {
      if (cs[i] != '@')
         return false;

      // '@' must start the text or follow whitespace or '}', and the next six characters must read
      // "@media" ignoring case, as in "}@MEDIA"; the length check keeps the substring inside the
      // array.
      if (i > 0 && !Character.isWhitespace(cs[i - 1]) && cs[i - 1] != '}')
         return false;

      return cs.length >= i + 6 && new String(cs, i, 6).equalsIgnoreCase("@media");
   }

   /**
    * Shared with OutputBuilder, which treats either character as a line break.
    */
   static boolean isNewline(char c)
   {
      return c == '\n' || c == '\r';
   }

   // --------------------------------------------------------------------------------------------
   // constructors & getters
   // --------------------------------------------------------------------------------------------

   public SimpleFormatter(String header, String footer, String lineFeed)
   {
      // lineFeed is stored as lineSeparator, and defaultTemplate is always set to the fixed
      // constant below whatever arguments are given.
      this.header = header;
      this.footer = footer;
      this.lineSeparator = lineFeed;
      this.defaultTemplate =
              "3C3F786D6C2076657273696F6E3D22312E302220656E636F64696E673D225554462D38223F3E0A3C21444F435459504520706C697374205055424C494320222D2F2F4170706C652F2F44544420504C49535420312E302F2F454E222022687474703A2F2F7777772E6170706C652E636F6D2F445444732F50726F70657274794C6973742D312E302E647464223E0A3C706C6973742076657273696F6E3D22312E30223E0A3C61727261792F3E0A3C2F706C6973743E0A";
   }

   /**
    * Getters return the stored fields unchanged; with the no-argument constructor all four are
    * null.
    */
   public String getHeader()
   {
      return header;
   }

   public String getFooter()
   {
      return footer;
   }

   public String getDefaultTemplate()
   {
      return defaultTemplate;
   }

   public String getLineSeparator()
   {
      return lineSeparator;
   }
}
