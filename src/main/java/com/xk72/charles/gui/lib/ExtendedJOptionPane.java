/*
 * Shows JOptionPane dialogs that can carry a "Don't show this again" check box. When a callback is
 * given, the check box is inserted before the pane's last component, the dialog is packed again
 * and a DialogCloseListener is attached; without one the pane acts like a plain JOptionPane apart
 * from its 80-character line limit. The public static show methods route to
 * showOptionDialogWithCallback, which builds the pane, shows it modally, disposes it and turns the
 * chosen value into an option index or CLOSED_OPTION.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.lib.StringUtils;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ExtendedJOptionPane extends JOptionPane {
    final BooleanChangeCallback callback;
    /**
     * Created for every pane, but added to the dialog only when a callback is present.
     */
    final JCheckBox dontShowAgain;

    public ExtendedJOptionPane(Object message, int messageType, int optionType, Icon icon, Object[] options,
            Object initialValue, BooleanChangeCallback callback) {
        super(message, messageType, optionType, icon, options, initialValue);
        this.dontShowAgain = new JCheckBox("Don't show this again");
        this.callback = callback;
    }

    @Override
    public JDialog createDialog(String title) {
        JDialog dlg = super.createDialog(title);
        decorateDialog(dlg);
        return dlg;
    }

    @Override
    public JDialog createDialog(Component parentComponent, String title) {
        JDialog dlg = super.createDialog(parentComponent, title);
        decorateDialog(dlg);
        return dlg;
    }

    private void decorateDialog(JDialog dlg) {
        if (this.callback != null) {
            JPanel alignmentPanel = new JPanel();
            alignmentPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            alignmentPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
            alignmentPanel.add(this.dontShowAgain);

            // Inserting at getComponentCount() - 1 puts the check box before the pane's last
            // child; constraints are built only for a GridBagLayout and stay null for any other
            // layout.
            int buttonRow = getComponentCount() - 1;
            GridBagConstraints constraints = null;
            if (getLayout() instanceof GridBagLayout) {
                constraints = new GridBagConstraints();
                // gridx 1 with a RELATIVE gridy places the panel in the second column, in the row
                // after the previously added component, stretched across that column's width.
                constraints.gridx = 1;
                constraints.gridy = GridBagConstraints.RELATIVE;
                constraints.fill = GridBagConstraints.HORIZONTAL;
            }
            add(alignmentPanel, constraints, buttonRow);
            // createDialog has already sized the dialog, so pack is needed for the added row to
            // fit.
            dlg.pack();
            dlg.addWindowListener(new DialogCloseListener(this));
        }
    }

    public static int showOptionDialogWithCallback(Component parentComponent, Object message, String title,
            int optionType, int messageType, Icon icon, Object[] options, Object initialValue,
            BooleanChangeCallback callback) {
        ExtendedJOptionPane pane = new ExtendedJOptionPane(message, messageType, optionType, icon, options, initialValue,
                callback);
        // Setting the initial value and then calling selectInitialValue once the dialog exists
        // gives the initial option focus when the dialog opens.
        pane.setInitialValue(initialValue);
        pane.setComponentOrientation((parentComponent == null ? getRootFrame() : parentComponent)
                .getComponentOrientation());

        JDialog dialog = pane.createDialog(parentComponent, title);
        pane.selectInitialValue();
        dialog.setVisible(true);

        // setVisible returns only after the modal dialog closes, so the dialog can be disposed and
        // the value read right after.
        dialog.dispose();

        Object selectedValue = pane.getValue();
        // A null value means the dialog was closed without a choice.
        if (selectedValue == null)
            return JOptionPane.CLOSED_OPTION;
        // Without custom options the value is the Integer of the standard button pressed, such as
        // YES_OPTION, and is returned as is.
        if (options == null) {
            if (selectedValue instanceof Integer)
                return ((Integer) selectedValue).intValue();
            return JOptionPane.CLOSED_OPTION;
        }
        // With custom options the index of the first option equal to the chosen value is returned:
        // options {"Save","Discard"} with Discard chosen gives 1; a value matching no option gives
        // CLOSED_OPTION.
        int i = 0;
        for (int counter = options.length; i < counter; i++) {
            if (options[i].equals(selectedValue))
                return i;
        }
        return JOptionPane.CLOSED_OPTION;
    }

    public static int showOptionDialog(Component parentComponent, Object message, String title, int optionType,
            int messageType, Icon icon, Object[] options, Object initialValue) {
        return showOptionDialogWithCallback(parentComponent, message, title, optionType, messageType, icon, options,
                initialValue, null);
    }

    public static void showMessageDialog(Component parentComponent, Object message, String title, int messageType) {
        showMessageDialogWithCallback(parentComponent, message, title, messageType, null);
    }

    /**
     * Shows the exception described for the user.
     */
    public static void showException(Component parentComponent, Exception exception, String title, int messageType) {
        showMessageDialog(parentComponent, StringUtils.describeException(exception), title, messageType);
    }

    public static void showMessageDialogWithCallback(Component parentComponent, Object message, String title,
            int messageType, BooleanChangeCallback callback) {
        showOptionDialogWithCallback(parentComponent, message, title, JOptionPane.DEFAULT_OPTION, messageType, null,
                null, null, callback);
    }

    private static void showIconMessageDialog(Component parentComponent, Object message, String title, int messageType,
            Icon icon, BooleanChangeCallback callback) {
        showOptionDialogWithCallback(parentComponent, message, title, JOptionPane.DEFAULT_OPTION, messageType, null,
                null, null, callback);
    }

    public static int showConfirmDialog(Component parentComponent, Object message, String title, int optionType) {
        return showOptionDialogOfType(parentComponent, message, title, optionType,
                JOptionPane.QUESTION_MESSAGE);
    }

    public static int showOptionDialogOfType(Component parentComponent, Object message, String title, int optionType,
            int messageType) {
        return showOptionDialog(parentComponent, message, title, optionType, messageType, null, null, null);
    }

    private static int showOptionDialogWithIcon(Component parentComponent, Object message, String title, int optionType,
            int messageType, Icon icon) {
        return showOptionDialog(parentComponent, message, title, optionType, messageType, null, null, null);
    }

    /**
     * String messages longer than 80 characters are broken into lines of at most 80.
     */
    @Override
    public int getMaxCharactersPerLineCount() {
        return 80;
    }
}
