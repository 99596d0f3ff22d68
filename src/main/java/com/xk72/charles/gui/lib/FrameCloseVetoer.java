/*
 * Vetoes closing a SavableJInternalFrame by throwing PropertyVetoException: when the frame is
 * dirty and set to prompt, a Save / Don't Save / Cancel dialog decides, and the frame's own
 * close() must then succeed.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.swing.JOptionPane;

/**
 * Asks before a dirty SavableJInternalFrame is closed: Save must succeed, Cancel keeps the frame
 * open.
 */
final class FrameCloseVetoer implements VetoableChangeListener {
	private final SavableJInternalFrame frame;

	FrameCloseVetoer(SavableJInternalFrame frame, byte ignored) {
		this.frame = frame;
	}

	@Override
	public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
		// Reacts only to the "closed" property turning true; other property changes pass through
		// untouched.
		if (!"closed".equals(evt.getPropertyName()) || !Boolean.TRUE.equals(evt.getNewValue())) {
			return;
		}
		if (frame.isDirty() && frame.isPromptToSave()) {
			Object[] options = { "Save", "Don't Save", "Cancel" };
			int result = ExtendedJOptionPane.showOptionDialog(frame, "There are unsaved changes to \"" + frame.getTitle() + "\".\nDo you wish to save changes?", "Unsaved Changes",
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
			// The options line up with YES_OPTION (0) and NO_OPTION (1), so Cancel (2) falls to
			// the veto branch.
			if (result == JOptionPane.YES_OPTION) {
				// Save counts only if save(false) reports success; otherwise the close is vetoed.
				if (!frame.save(false)) {
					throw new PropertyVetoException("Cancelled", evt);
				}
			} else if (result != JOptionPane.NO_OPTION) {
				throw new PropertyVetoException("Cancelled", evt);
			}
		}
		if (!frame.close()) {
			throw new PropertyVetoException("Cancelled", evt);
		}
	}
}
