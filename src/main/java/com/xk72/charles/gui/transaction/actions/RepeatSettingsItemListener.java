/*
 * Shows the maximum request and repeat delay labels and fields when the watched item becomes
 * selected, and hides them when it is deselected.
 */
package com.xk72.charles.gui.transaction.actions;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;

final class RepeatSettingsItemListener implements ItemListener
{
	private JLabel maxRequestLabel;
	private AdvancedRepeatAction.MySettingsPanel panel;
	private JLabel maxRepeatLabel;
	private AdvancedRepeatAction action;

	RepeatSettingsItemListener(AdvancedRepeatAction.MySettingsPanel panel, AdvancedRepeatAction action, JLabel maxRequestLabel, JLabel maxRepeatLabel)
	{
		this.panel = panel;
		this.maxRequestLabel = maxRequestLabel;
		this.maxRepeatLabel = maxRepeatLabel;
	}

	public final void itemStateChanged(ItemEvent ev)
	{
		// Any state change other than SELECTED, such as DESELECTED, hides all four components.
		boolean visible = ev.getStateChange() == ItemEvent.SELECTED;
		maxRequestLabel.setVisible(visible);
		panel.maxRequestDelay.setVisible(visible);
		maxRepeatLabel.setVisible(visible);
		panel.maxRepeatDelay.setVisible(visible);
	}
}
