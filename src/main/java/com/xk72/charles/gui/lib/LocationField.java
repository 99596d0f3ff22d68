/*
 * Builds a labelled form panel of protocol, host, port, path and query fields and converts between
 * it and a Location; the optional protocol combo and path and query fields stay null when not
 * requested, and setLocation and getLocation skip whichever are absent. The focus listener on the
 * host field is attached last, after every field exists.
 */
package com.xk72.charles.gui.lib;

import com.xk72.net.Location;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class LocationField {
    /**
     * Created in the field initialiser, so the panel already exists when the constructor passes it
     * to onPanelCreated.
     */
    private final JPanel panel = new JPanel(LayoutFactory.labelLayout("ins " + UIUtils.getDefaultLayoutConstraints()));
    JComboBox protocolBox;
    final JTextField hostField;
    final JTextField portField;
    JTextField pathField;
    JTextField queryField;
    
    public LocationField() {
        this(null);
    }
    
    public LocationField(String title) {
        this(title, true);
    }
    
    private LocationField(String title, boolean showPathQuery) {
        this(title, true, true);
    }
    
    public LocationField(String title, boolean showPathQuery, boolean showSSL) {
        // Called before any child is added, so an override sees an empty panel; it also runs
        // before a subclass's own field initialisers.
        onPanelCreated(panel);
        
        if (showSSL)
            protocolBox = new JComboBox();
        
        hostField = new JTextField(20);        
        portField = new JTextField(6);
        
        if (showPathQuery) {
            pathField = new JTextField(20);            
            queryField = new JTextField(20);
        }
        
        if (showSSL) {
            protocolBox.setEditable(true);
            // The null first item lets the protocol be left unset, and being editable lets other
            // protocols be typed in.
            protocolBox.addItem(null);
            protocolBox.addItem("http");
            protocolBox.addItem("https");
            
            panel.add(new JLabel("Protocol:"), "label");
            panel.add(protocolBox, "grow 0");
        }

        panel.add(new JLabel("Host:"), "label");
        panel.add(hostField);
        panel.add(new JLabel("Port:"), "label");
        panel.add(portField, "grow 0");
        
        if (showPathQuery) {
            panel.add(new JLabel("Path:"), "label");
            panel.add(pathField);
            panel.add(new JLabel("Query:"), "label");
            panel.add(queryField);
        }
        
        if (title != null)
            UIUtils.setGroupBoxTitle(panel, title);
                
        hostField.addFocusListener(new UrlFieldFocusListener(this, showSSL, showPathQuery));
    }
    
    /**
     * Called as the first operation in the panel's constructor.  Allows modification to panel before children have been added
     */
    protected void onPanelCreated(JPanel panel) {        
    }
    
    private static void initDefaults() {        
    }
    
    public final JPanel getComponent() {
        return panel;
    }
    
    public final void setLocation(Location location) {
        // A null location falls back to a new Location(), so every present field is still set from
        // it.
        if (location == null)
            location = new Location();
        
        if (protocolBox != null)
            protocolBox.setSelectedItem(location.getProtocol());
        
        hostField.setText(location.getHost());
        portField.setText(location.getPort());
        
        if (pathField != null)
            pathField.setText(location.getPath());

        if (queryField != null)
            queryField.setText(location.getQuery());
    }

    public final Location getLocation() {
        // Empty text becomes null, so a blank host yields a null host rather than an empty string;
        // absent fields also give null.
        return new Location(
                protocolBox != null ? (String)protocolBox.getSelectedItem() : null,
                hostField.getText().length() > 0 ? hostField.getText() : null,
                portField.getText().length() > 0 ? portField.getText() : null,
                pathField != null && pathField.getText().length() > 0 ? pathField.getText() : null,
                queryField != null && queryField.getText().length() > 0 ? queryField.getText() : null);
    }
}
