/*
 * Builds and drives the Swing controls for choosing a protobuf message type and its payload
 * encoding. The controls are an autocomplete field of type names, a status icon and a registry
 * button, plus radio groups for binary or JSON and for single, delimited or unknown framing. Type
 * names come from the descriptor registry's file set through refreshMessageTypes. Each edit or new
 * selection is re-checked against those names to show a valid or warning icon. Callers place the
 * controls with addToPanel, then read and write the choice through the get and set methods.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.google.protobuf.Descriptors;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.JAutocompleteTextField;
import com.xk72.charles.gui.lib.IconLoader;
import com.xk72.charles.gui.transaction.viewers.protobuf.AbstractProtocolBuffersViewer;
import com.app.protobuf.DescriptorFileSet;
import com.app.protobuf.DescriptorRegistry;
import com.renleto.util.Strings;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public final class ContentTypeOptions {
    private final JLabel typeLabel;
    final JButton openRegistryButton = new JButton("Open Descriptor Registry");
    private final JAutocompleteTextField messageTypeField = new JAutocompleteTextField();
    /**
     * Starts with the warning icon, which fits the empty initial text; the static icons declared
     * below are already set here because static fields initialize before any instance is built.
     */
    private final JLabel statusLabel = new JLabel(WARNINGS_ICON);
    private final JRadioButton binaryRadio = new JRadioButton("Binary", true);
    private final JRadioButton jsonRadio = new JRadioButton("JSON");
    private final JRadioButton unknownRadio = new JRadioButton("Unknown", true);
    private final JRadioButton singleMessageRadio = new JRadioButton("Single Message");
    private final JRadioButton delimitedRadio = new JRadioButton("Delimited List");
    private final JPanel encodingPanel;

    public ContentTypeOptions() {
        // The listener sits on the editor's inner text field so the icon follows each keystroke,
        // not only a committed selection.
        JTextField field = (JTextField) messageTypeField.getEditorComponent();
        field.getDocument().addDocumentListener(new TextChangeHandler(this));
        ButtonGroup encodingGroup = new ButtonGroup();
        encodingGroup.add(binaryRadio);
        encodingGroup.add(jsonRadio);
        ButtonGroup delimiterGroup = new ButtonGroup();
        delimiterGroup.add(unknownRadio);
        delimiterGroup.add(singleMessageRadio);
        delimiterGroup.add(delimitedRadio);
        EnableAwareJPanel modePanel = new EnableAwareJPanel(new MigLayout("ins 0, fillx", "[]"));
        modePanel.setOpaque(false);
        modePanel.add(unknownRadio);
        modePanel.add(singleMessageRadio);
        modePanel.add(delimitedRadio);
        // Framing choices apply to binary payloads, so their panel starts enabled exactly when
        // Binary is selected; later changes to Binary are passed to PanelEnableListener along with
        // that panel.
        modePanel.setEnabled(binaryRadio.isSelected());
        binaryRadio.addItemListener(new PanelEnableListener(this, modePanel));
        encodingPanel = new JPanel();
        encodingPanel.setLayout(new MigLayout("ins 0, wrap", "[][]"));
        encodingPanel.add(new JLabel("Payload encoding:"));
        encodingPanel.add(binaryRadio, "split 2");
        encodingPanel.add(jsonRadio);
        encodingPanel.add(modePanel, "skip");
        typeLabel = new JLabel("Message type:");
        openRegistryButton.addActionListener(new DescriptorRegistryAction(this));
        refreshMessageTypes();
    }

    final void refreshMessageTypes() {
        DescriptorRegistry loader = AbstractProtocolBuffersViewer.getDescriptorLoader();
        DescriptorFileSet pool = loader.getFileSet();

        Collection<Descriptors.Descriptor> descriptors = pool.getDescriptors();
        String[] options = new String[descriptors.size()];
        int i = 0;
        Iterator<Descriptors.Descriptor> it = descriptors.iterator();
        while (it.hasNext()) {
            Descriptors.Descriptor descriptor = it.next();
            // the "Unknown" type is offered as an empty entry
            if ("Unknown".equals(descriptor.getFullName()))
                options[i++] = "";
            else
                options[i++] = descriptor.getFullName();
        }
        // Sorting puts the empty Unknown entry first, so names b.Msg, Unknown, a.Msg become "",
        // a.Msg, b.Msg; calling this again after the registry changes rebuilds the list.
        Arrays.sort(options);
        updateOptions(options);
    }

    /**
     * Reads only the label, which matches the other controls as long as visibility is changed only
     * through setControlsVisible.
     */
    public final boolean isControlsVisible() {
        return typeLabel.isVisible();
    }

    public final void setControlsVisible(boolean visible) {
        typeLabel.setVisible(visible);
        messageTypeField.setVisible(visible);
        statusLabel.setVisible(visible);
        openRegistryButton.setVisible(visible);
        encodingPanel.setVisible(visible);
    }

    /**
     * Expects a MigLayout parent: the field and status icon share one cell through split 2, the
     * button skips a cell, and the encoding panel spans the row.
     */
    public final void addToPanel(JPanel panel) {
        panel.add(typeLabel);
        panel.add(messageTypeField, "split 2, grow");
        panel.add(statusLabel);
        panel.add(openRegistryButton, "skip, grow 0");
        panel.add(encodingPanel, "span, grow");
    }

    /**
     * Reapplies the earlier selection after swapping options so a refresh keeps the user's choice,
     * then repacks any enclosing dialog so the resized controls fit, and finally re-checks the
     * icon.
     */
    private void updateOptions(String[] options) {
        String previous = messageTypeField.getSelectedOption();
        messageTypeField.setOptions(options);
        if (previous != null) {
            messageTypeField.setSelectedOption(previous);
        }
        java.awt.Dialog window = (java.awt.Dialog) SwingUtilities.getAncestorOfClass(java.awt.Dialog.class, messageTypeField);
        if (window != null) {
            window.pack();
        }
        updateValidationIcon(messageTypeField.getSelectedOption());
    }

    static void onTextChanged(ContentTypeOptions options, String text) {
        options.updateValidationIcon(text);
    }

    public final void setMessageType(String type) {
        messageTypeField.setSelectedOption(type);
        updateValidationIcon(type);
    }

    private void updateValidationIcon(String type) {
        Icon icon;
        if (isKnownType(type)) {
            icon = VALID_ICON;
        } else {
            icon = WARNINGS_ICON;
        }
        statusLabel.setIcon(icon);
    }

    /**
     * Blank text is never known, so a cleared field or the empty Unknown entry shows the warning
     * icon; otherwise this is an exact, case-sensitive scan of the current options.
     */
    private boolean isKnownType(String type) {
        if (Strings.isBlank(type)) {
            return false;
        }
        String[] options = messageTypeField.getOptions();
        int i = 0;
        while (i < options.length) {
            String candidate = options[i];
            if (type.equals(candidate)) {
                return true;
            }
            i++;
        }
        return false;
    }

    public final String getMessageType() {
        return messageTypeField.getSelectedOption();
    }

    public final void setJsonSelected(boolean jsonSelected) {
        jsonRadio.setSelected(jsonSelected);
    }

    public final boolean isJsonSelected() {
        return jsonRadio.isSelected();
    }

    /**
     * null selects Unknown, TRUE selects Delimited List and FALSE selects Single Message;
     * getDelimitedMode maps these back, returning null for Unknown.
     */
    public final void setDelimitedMode(Boolean delimited) {
        if (delimited == null) {
            unknownRadio.setSelected(true);
            return;
        }

        if (Boolean.TRUE.equals(delimited)) {
            delimitedRadio.setSelected(true);
            return;
        }

        if (Boolean.FALSE.equals(delimited)) {
            singleMessageRadio.setSelected(true);
        }
    }

    public final Boolean getDelimitedMode() {
        if (singleMessageRadio.isSelected()) {
            return Boolean.FALSE;
        }

        if (delimitedRadio.isSelected()) {
            return Boolean.TRUE;
        }

        return null;
    }

    private static final Icon VALID_ICON = IconLoader.getIcon("valid", "tree");
    private static final Icon WARNINGS_ICON = IconLoader.getIcon("valid-warnings", "tree");
}
