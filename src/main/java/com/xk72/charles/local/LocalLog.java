package com.xk72.charles.local;

import java.util.logging.Logger;

/**
 * The logger of the local.charles server.
 */
final class LocalLog {
   /**
    * The logger name is the package name, so one setting covers the whole package.
    */
   static final Logger logger = Logger.getLogger("com.xk72.charles.local");

   /**
    * No instances.
    */
   private LocalLog() {
   }
}
