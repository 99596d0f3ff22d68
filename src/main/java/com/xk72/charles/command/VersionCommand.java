/*
 * Prints the product name and the context's version name to standard output, then ends the JVM
 * with status 0.
 */
package com.xk72.charles.command;

import com.xk72.charles.CharlesContext;

public final class VersionCommand implements Command {
   private CharlesContext context;

   @Override
   public final void run() {
      // setContext must be called before run.
      System.out.println("Charles Proxy " + this.context.getVersionName());
      System.exit(0);
   }

   @Override
   public final void setContext(CharlesContext context) {
      this.context = context;
   }
}
