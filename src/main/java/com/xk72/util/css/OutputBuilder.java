/*
 * Collects formatted text in a buffer while tracking indent depth, whether the current line is
 * still empty, and a one-shot request for a space. Visible characters go through append, which
 * indents each new line by two spaces per level, drops leading whitespace and collapses repeated
 * line breaks; appendRaw bypasses all of that.
 */
package com.xk72.util.css;

final class OutputBuilder
{
   private final StringBuilder buffer;
   private int indentLevel;
   private boolean atLineStart;

   boolean pendingSpace;

   OutputBuilder()
   {
      this.buffer = new StringBuilder();
      this.indentLevel = 0;
      this.atLineStart = true;
      this.pendingSpace = false;
   }

   public final OutputBuilder indent()
   {
      indentLevel++;
      return this;
   }

   public final OutputBuilder outdent()
   {
      if (indentLevel > 0)
      {
         indentLevel--;
      }
      return this;
   }

   public final OutputBuilder appendRaw(char c)
   {
      buffer.append(c);
      return this;
   }

   public final OutputBuilder append(char c)
   {
      if (SimpleFormatter.isNewline(c))
      {
         newline();
      }
      else if (atLineStart)
      {
         // Skip whitespace at line start
         if (!Character.isWhitespace(c))
         {
            // Indentation is written lazily at the first non-whitespace character, so an indent or
            // outdent called earlier still applies to this line.
            for (int i = 0; i < indentLevel; i++)
            {
               buffer.append("  ");
            }
            buffer.append(c);
            atLineStart = false;
         }
      }
      else if (pendingSpace)
      {
         // If character is not already whitespace, inject space
         if (!Character.isWhitespace(c))
         {
            buffer.append(' ');
         }
         buffer.append(c);
      }
      else
      {
         buffer.append(c);
      }

      // A requested space is dropped when the next character is a line break or starts a new line.
      pendingSpace = false; // reset

      return this;
   }

   public final OutputBuilder appendSpace()
   {
      if (buffer.length() == 0 || !Character.isWhitespace(buffer.charAt(buffer.length() - 1)))
      {
         buffer.append(' ');
      }
      return this;
   }

   public final OutputBuilder requestSpace()
   {
      pendingSpace = true;
      return this;
   }

   public final OutputBuilder newline()
   {
      if (!atLineStart)
      {
         buffer.append('\n');
         atLineStart = true;
      }
      return this;
   }

   /**
    * At line start one '\n' leaves an empty line; otherwise two end the current line and add one
    * empty line.
    */
   public final OutputBuilder blankLine()
   {
      buffer.append('\n');
      if (!atLineStart)
      {
         buffer.append('\n');
         atLineStart = true;
      }
      return this;
   }

   @Override
   public final String toString()
   {
      return buffer.toString();
   }
}
