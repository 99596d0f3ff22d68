package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Editor for one reverse proxy row. Field text is written back to the proxy object only when the
 * row is saved.
 */
class ReverseProxiesTool$MySettingsPanel$ReverseProxyFormPanel
        extends AbstractSettingsFormPanel<ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy> {
    final ReverseProxiesTool$MySettingsPanel settingsPanel;

    private final JTextField sourcePort = new JTextField(6);
    private final JTextField destHost = new JTextField(20);
    private final JTextField destPort = new JTextField(6);
    private final JCheckBox preserveHostHeader = new JCheckBox("Preserve Host header");

    private final JCheckBox rewriteRedirects = new JCheckBox("Rewrite redirects");

    final JCheckBox sourceAddressEnabled = new JCheckBox("Listen on a specific address:");

    final JTextField sourceAddress;
    {
        // Starts disabled; the listener registered on the address checkbox in the constructor is
        // tied to this field.
        sourceAddress = new JTextField(20);
        sourceAddress.setEnabled(false);
    }

    private ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy reverseProxy;

    public ReverseProxiesTool$MySettingsPanel$ReverseProxyFormPanel(ReverseProxiesTool$MySettingsPanel settingsPanel,
            Component focusHandler) {
        super("Edit Reverse Proxy", focusHandler);

        this.settingsPanel = settingsPanel;

        sourceAddressEnabled.addItemListener(new ReverseProxySourceListener(this, settingsPanel));

        JPanel editorPanel = new JPanel(LayoutFactory.labelLayout(null));

        editorPanel.add(new JLabel("Local port:"));
        editorPanel.add(sourcePort, "grow 0");
        editorPanel.add(new JLabel("Remote host:"));
        editorPanel.add(destHost);
        editorPanel.add(new JLabel("Remote port:"));
        editorPanel.add(destPort, "grow 0");

        editorPanel.add(rewriteRedirects, "skip");
        editorPanel.add(preserveHostHeader, "skip");

        editorPanel.add(sourceAddressEnabled, "skip");
        editorPanel.add(new EnableAwareJLabel("Local address:", sourceAddress), "gapx indent");
        editorPanel.add(sourceAddress);

        add(editorPanel);

        setHelp(ctx.getBundle().getString("tools.ReverseProxies.editor.help"));
    }

    @Override
    public void setValue(ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy reverseProxy) {
        this.reverseProxy = reverseProxy;
        // A null port shows as an empty field. preSave rejects an empty field, so the port must be
        // filled in before saving.
        this.sourcePort.setText(reverseProxy.getSourcePort() != null ? reverseProxy.getSourcePort().toString() : null);
        this.destHost.setText(reverseProxy.getDestHost());
        this.destPort.setText(reverseProxy.getDestPort() != null ? reverseProxy.getDestPort().toString() : null);
        this.rewriteRedirects.setSelected(reverseProxy.isRewriteRedirects());
        this.preserveHostHeader.setSelected(reverseProxy.isPreserveHostHeader());

        this.sourceAddress.setText(reverseProxy.getSourceAddress());
        // The checkbox is ticked only when the proxy has a source address.
        this.sourceAddressEnabled.setSelected(reverseProxy.getSourceAddress() != null);
    }

    @Override
    public ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy getValue() {
        return reverseProxy;
    }

    @Override
    public boolean preSave() throws SettingsException {
        try {
            Integer.parseInt(sourcePort.getText());
        } catch (Exception ex) {
            throw new SettingsException("Local Port", ex.getMessage());
        }
        try {
            Integer.parseInt(destPort.getText());
        } catch (Exception ex) {
            throw new SettingsException("Remote Port", ex.getMessage());
        }
        return super.preSave();
    }

    @Override
    public boolean save() {
        // Relies on preSave having accepted both port fields; otherwise this Integer constructor
        // would throw.
        reverseProxy.setSourcePort(new Integer(sourcePort.getText()));
        reverseProxy.setDestHost(destHost.getText());
        reverseProxy.setDestPort(new Integer(destPort.getText()));
        reverseProxy.setRewriteRedirects(rewriteRedirects.isSelected());
        reverseProxy.setPreserveHostHeader(preserveHostHeader.isSelected());

        // An unticked checkbox and an empty address both store null. A null address is what leaves
        // the checkbox unticked the next time the row is shown.
        String sa = null;
        if (sourceAddressEnabled.isSelected()) {
            sa = sourceAddress.getText();
        }
        if (sa != null && sa.length() > 0) {
            reverseProxy.setSourceAddress(sa);
        } else {
            reverseProxy.setSourceAddress(null);
        }

        return true;
    }
}
