package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.LocationField;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

/**
 * Edits one Breakpoint in place; changes reach the object only when save runs, after preSave has
 * passed.
 */
class BreakpointsTool$MySettingsPanel$BreakpointFormPanel extends AbstractSettingsFormPanel<BreakpointsTool$BreakpointsConfiguration$Breakpoint>
{
    public BreakpointsTool$MySettingsPanel$BreakpointFormPanel(BreakpointsTool$MySettingsPanel panel, Component editedComponent)
    {
        super("Edit Breakpoint", editedComponent);
        this.panel = panel;
        setHelp(ctx.getBundle().getString("tools.Breakpoints.editor.help"));

        scheme = new JComboBox<String>();
        scheme.setEditable(true);
        // The null first entry stands for no scheme filter. The box is editable, so other method
        // names can be typed in as well.
        scheme.addItem(null);
        scheme.addItem("GET"); //$NON-NLS-1$
        scheme.addItem("POST"); //$NON-NLS-1$

	    location = new BreakpointSchemeRow(this, panel);
        add(location.getComponent());

        request = new JCheckBox("Request");
        response = new JCheckBox("Response");

        add(request, "span,split 2");
        add(response);

        final String blurb = ctx.getBundle().getString("tools.Breakpoints.editor.blurb");
        // The blurb row appears only when the bundle text is not empty.
        if (blurb != null && blurb.length() > 0)
        {
            add(LayoutFactory.wrapLabel(blurb), "span,left,growx");
        }
    }

    public void setValue(BreakpointsTool$BreakpointsConfiguration$Breakpoint b)
    {
        this.b = b;
	    location.setLocation(b.getLocation());
        request.setSelected(b.isRequest());
        response.setSelected(b.isResponse());
        scheme.setSelectedItem(b.getScheme());
    }

    public BreakpointsTool$BreakpointsConfiguration$Breakpoint getValue()
    {
        return b;
    }

    /**
     * A breakpoint that stops on neither direction is rejected before saving.
     */
    public boolean preSave() throws SettingsException
    {
        if (!request.isSelected() && !response.isSelected())
        {
            throw new SettingsException("Please choose to break on the Request or Response or both.");
        }
        return super.preSave();
    }

    public boolean save()
    {
		b.setLocation(location.getLocation());
        b.setRequest(request.isSelected());
        b.setResponse(response.isSelected());
        // A typed entry is kept as typed, and the blank entry stores null.
        b.setScheme((String) scheme.getSelectedItem());
        return true;
    }

    private BreakpointsTool$BreakpointsConfiguration$Breakpoint b;
    private final LocationField location;
    final JComboBox<String> scheme;
    private final JCheckBox request, response;
    final BreakpointsTool$MySettingsPanel panel;
}
