/*
 * Creates each find worker thread with a fixed name and as a daemon, so it never keeps the JVM
 * alive.
 */
package com.xk72.charles.gui.find;

import java.util.concurrent.ThreadFactory;

final class FindThreadFactory implements ThreadFactory {
   @Override
   public final Thread newThread(Runnable r) {
      Thread thread = new Thread(r, "Find Search Thread");
      thread.setDaemon(true);
      return thread;
   }
}
