package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.LocationEditor;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;
import java.util.logging.Logger;

import javax.swing.JPanel;

/**
 * Form for editing one mapping: a source location plus request and response viewer configs.
 */
class TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel extends AbstractSettingsFormPanel<TransactionViewerContentTypeManager$ViewerContentTypeMapping> {
    private static Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.ViewerContentTypeMappingFormPanel");

    private final LocationEditor source;
    private final UrlKeyEncoder requestType;
    private final UrlKeyEncoder responseType;

    /**
     * The mapping being edited; save writes straight into it and does not copy it.
     */
    private TransactionViewerContentTypeManager$ViewerContentTypeMapping value;

    public TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel(
            final Component parentComponent) {
        super("Edit Viewer Mapping", parentComponent);

        this.setHelp(ctx.getBundle().getString("tools.ViewerContentType.editor.help"));

        // source location
        this.source = new LocationEditor();
        this.add(this.source.getComponent());

        // blurb
        final String blurb = ctx.getBundle().getString("tools.ViewerContentType.editor.blurb");
        // The blurb is added only when the bundle text is not empty.
        if ((blurb != null) && (blurb.length() > 0)) {
            this.add(LayoutFactory.createBlurb(blurb));
        }

        LayoutFactory.addSeparator(this);

        // hidemode 3 lets hidden protobuf fields take up no space.
        final JPanel viewPanel = new JPanel(LayoutFactory.createLayout("hidemode 3"));

        this.requestType = new UrlKeyEncoder("Request type");
        this.requestType.addTo(viewPanel, null);

        this.responseType = new UrlKeyEncoder("Response type");
        this.responseType.addTo(viewPanel, "gaptop u");

        this.add(viewPanel);
    }

    /**
     * A value must be given before save runs, or save fails on null.
     */
    @Override
    public void setValue(final TransactionViewerContentTypeManager$ViewerContentTypeMapping value) {
        this.value = value;
        this.source.setLocation(this.value.getLocation());
        this.requestType.setConfig(this.value.getRequestType());
        this.responseType.setConfig(this.value.getResponseType());
    }

    @Override
    public TransactionViewerContentTypeManager$ViewerContentTypeMapping getValue() {
        return this.value;
    }

    @Override
    public boolean preSave() throws SettingsException {
        return super.preSave();
    }

    /**
     * Writes the form into the same mapping instance, so callers that hold it see the edits.
     */
    @Override
    public boolean save() {
        this.value.setLocation(this.source.getLocation());
        this.value.setRequestType(this.requestType.getConfig());
        this.value.setResponseType(this.responseType.getConfig());
        return true;
    }
}
