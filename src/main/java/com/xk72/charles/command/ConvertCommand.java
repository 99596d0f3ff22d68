package com.xk72.charles.command;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.SessionManager;
import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;

/**
 * "convert &lt;in&gt; &lt;out&gt;": reads a session file and writes it again in the format of the
 * output file's extension, then exits the JVM, with status 1 when the conversion failed.
 */
public final class ConvertCommand implements Command {
   private final String[] args;
   private CharlesContext context;

   public ConvertCommand(String[] args) {
      this.args = args;
   }

   @Override
   public final void setContext(CharlesContext context) {
      this.context = context;
   }

   @Override
   public final void run() {
      if (args.length != 2) {
         System.err.println("Usage: convert <infile> <outfile>");
         // System.exit does not return, so the lines below never run with the wrong number of
         // arguments.
         System.exit(1);
      }
      File in = new File(args[0]);
      File out = new File(args[1]);
      SessionManager fileManager = context.getFileManager();
      Session session;
      try {
         session = fileManager.openFile(in);
      } catch (IOException e) {
         System.err.println("Failed to read " + in + ": " + e);
         System.exit(1);
         // Never reached; it makes session definitely assigned for the compiler.
         return;
      }
      // openFile may return null without throwing, which is also a failure.
      if (session == null) {
         System.err.println("No session could be read from " + in);
         System.exit(1);
      }
      if (!fileManager.saveSession(session, out)) {
         System.err.println("Failed to write " + out + " (supported: .chls, .chlsj, .chlsx, .xml, .har, .csv, .trace)");
         System.exit(1);
      }
      // Status 0 is reached only after the output file was written.
      System.exit(0);
   }
}
