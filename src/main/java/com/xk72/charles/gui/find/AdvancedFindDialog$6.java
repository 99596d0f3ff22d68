package com.xk72.charles.gui.find;

import com.xk72.charles.gui.lib.CharlesAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Action that moves the dialog's selection back to the previous hit.
 */
class AdvancedFindDialog$6 extends CharlesAction {
			final AdvancedFindDialog dialog;

			AdvancedFindDialog$6(AdvancedFindDialog dialog, String name, Icon icon, String description) {
				super(name, icon, description);
				this.dialog = dialog;
			}

			@Override
			public void actionPerformed(ActionEvent ev) {
				dialog.advanceToPreviousHit();
			}
		}
