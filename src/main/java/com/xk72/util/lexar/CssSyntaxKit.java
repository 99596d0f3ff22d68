/*
 * Supplies a syntaxpane editor kit for CSS whose lexer is created reflectively by class name.
 */
package com.xk72.util.lexar;

import de.sciss.syntaxpane.DefaultSyntaxKit;
import de.sciss.syntaxpane.Lexer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CssSyntaxKit
   extends DefaultSyntaxKit
{
   private static final Logger logger = Logger.getLogger(CssSyntaxKit.class.getName());

   public CssSyntaxKit()
   {
      super(createLexer());
   }

   private static Lexer createLexer()
   {
      try
      {
         return (Lexer) Class.forName("com.xk72.util.lexar.FlexTokenLexer").newInstance();
      }
      catch (Throwable t)
      {
         // Any failure, including a missing class, is logged and null is handed to the superclass.
         logger.log(Level.SEVERE,  "Failed to load lexer: " + t, t);
         return null;
      }
   }
}
