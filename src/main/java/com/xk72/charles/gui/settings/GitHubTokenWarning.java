/*
 * A Runnable that shows an information dialog over the owner listener's panel, warning that the
 * saved GitHub authorisation token only works for the current GitHub server.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import javax.swing.JOptionPane;

final class GitHubTokenWarning implements Runnable {
    private GistTokenItemListener owner;

    GitHubTokenWarning(final GistTokenItemListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
           ExtendedJOptionPane.showMessageDialog(owner.panel, "You have a saved authorisation token for your current " +
                   "GitHub server.  This token will not be valid for other GitHub installations.", "GitHub " +
                   "Authorization", JOptionPane.INFORMATION_MESSAGE);
    }
}
