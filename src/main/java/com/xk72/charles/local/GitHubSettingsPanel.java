/*
 * Runnable that, when run, asks the shared CharlesContext to exit with status 0, passing false as
 * the second argument.
 */
package com.xk72.charles.local;

import com.xk72.charles.CharlesContext;

final class GitHubSettingsPanel implements Runnable {
   private LocalController owner;

   GitHubSettingsPanel(LocalController owner) {
   }

   @Override
   public final void run() {
      CharlesContext.getInstance().exit(0, false);
   }
}
