/*
 * Action listener that opens a fixed help page about creating a GitHub access token for
 * command-line use, in the system browser through BrowserLauncher.
 */
package com.xk72.charles.gui.settings;

import com.xk72.util.BrowserLauncher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class GithubTokenHelpListener implements ActionListener {
   private GistIntegrationSettingsPanel panel;

   GithubTokenHelpListener(GistIntegrationSettingsPanel panel) {
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      BrowserLauncher.openURL("https://help.github.com/enterprise/2.3/user/articles/creating-an-access-token-for-command-line-use/");
   }
}
