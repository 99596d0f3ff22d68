/*
 * Builds the Viewers settings page. The constructor reads the user interface configuration into
 * check boxes, two pairs of radio buttons and two unit combo boxes, then lays them out. save
 * writes the current state of those widgets back into the same configuration object. A layout is
 * stored as 0 for Tall and 1 for Wide, and each unit is stored as its combo box index. save always
 * returns true.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.LayoutFactory;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ViewersSettingsPanel extends SettingsPanel {

    private final JCheckBox bShowLineNumbers = new JCheckBox("Show line numbers");
    private final JCheckBox bLineWrap = new JCheckBox("Line wrap");
    /**
     * Each Tall and Wide pair shares one ButtonGroup, so at most one button of a pair is selected.
     */
    private final JRadioButton rSessionNavStructureHorizontal = new JRadioButton("Tall");
    private final JRadioButton rSessionNavStructureVertical = new JRadioButton("Wide");
    private final JRadioButton rSessionNavSequenceHorizontal = new JRadioButton("Tall");
    private final JRadioButton rSessionNavSequenceVertical = new JRadioButton("Wide");
    private final JCheckBox bCombineHeadersAndBodyViewers = new JCheckBox("Combine header and body viewers");
    private final JCheckBox bCombineRequestAndResponse = new JCheckBox("Combine request and response");

    /**
     * The order of the items defines the stored index, so reordering or inserting items changes
     * what saved values mean.
     */
    private final JComboBox<String> cTime;
    private final JComboBox<String> cSpeed;

    public ViewersSettingsPanel() {
        super("Viewers");
        UserInterfaceConfiguration uiConfig = ctx.getConfiguration().getUserInterfaceConfiguration();
        bShowLineNumbers.setSelected(uiConfig.isShowLineNumbers());
        bLineWrap.setSelected(uiConfig.isLineWrap());

        ButtonGroup bg = new ButtonGroup();
        bg.add(rSessionNavStructureHorizontal);
        bg.add(rSessionNavStructureVertical);
        // A stored layout other than 0 or 1 leaves both buttons unselected, and save then writes
        // 1, because only the Tall button is tested.
        rSessionNavStructureHorizontal.setSelected(uiConfig.getSessionNavStructureLayout() == 0);
        rSessionNavStructureVertical.setSelected(uiConfig.getSessionNavStructureLayout() == 1);

        ButtonGroup bg2 = new ButtonGroup();
        bg2.add(rSessionNavSequenceHorizontal);
        bg2.add(rSessionNavSequenceVertical);
        rSessionNavSequenceHorizontal.setSelected(uiConfig.getSessionNavSequenceLayout() == 0);
        rSessionNavSequenceVertical.setSelected(uiConfig.getSessionNavSequenceLayout() == 1);

        bCombineHeadersAndBodyViewers.setSelected(uiConfig.isCombineHeadersAndBody());
        bCombineRequestAndResponse.setSelected(uiConfig.isCombineRequestAndResponse());

        this.cSpeed = new JComboBox<>();
        // Items must be added before setSelectedIndex: bytes / second is index 0 and bits / second
        // is index 1.
        this.cSpeed.addItem("bytes / second");
        this.cSpeed.addItem("bits / second");
        // JComboBox throws IllegalArgumentException for an index below -1 or at least 2, so a
        // stored value of 2 makes construction fail. A value of -1 leaves the box with nothing
        // selected.
        this.cSpeed.setSelectedIndex(uiConfig.getUnitsSpeed());
        this.cTime = new JComboBox<>();
        this.cTime.addItem("seconds");
        this.cTime.addItem("milliseconds");
        this.cTime.setSelectedIndex(uiConfig.getUnitsTime());

        // wrap starts a new row after the third column, fillx stretches the panel across, and ins
        // 0 removes the insets. The columns hold the label, a filled cell and a growing filled
        // cell.
        JPanel p = new JPanel(new MigLayout("wrap, fillx, ins 0", "[label][fill][fill,grow]", "[]u[]"));

        // skip leaves the label column empty, so the check box starts under the radio buttons, and
        // span takes the rest of the row.
        p.add(bCombineHeadersAndBodyViewers, "skip, span");
        p.add(bCombineRequestAndResponse, "skip, span");
        // A label, Tall and Wide fill the three columns, so wrap moves to the next row after Wide.
        p.add(new JLabel("Structure view layout:"));
        p.add(rSessionNavStructureHorizontal);
        p.add(rSessionNavStructureVertical);
        p.add(new JLabel("Sequence view layout:"));
        p.add(rSessionNavSequenceHorizontal);
        p.add(rSessionNavSequenceVertical);

        LayoutFactory.addSeparator(p);

        p.add(bShowLineNumbers, "skip, span");
        p.add(bLineWrap, "skip, span");

        LayoutFactory.addSeparator(p);

        p.add(new JLabel("Speed:"));
        // span lets the combo box cover both field columns, so the next label starts a new row.
        p.add(cSpeed, "span");
        p.add(new JLabel("Time:"));
        p.add(cTime, "span");

        add(p);
    }

    /*
        Main method, used for testing purposes
     */
    public static void main(String[] args) {
        new ViewersSettingsPanel().test();
    }

    @Override
    public boolean save() {
        UserInterfaceConfiguration uiConfig = this.ctx.getConfiguration().getUserInterfaceConfiguration();
        uiConfig.setShowLineNumbers(this.bShowLineNumbers.isSelected());
        uiConfig.setLineWrap(this.bLineWrap.isSelected());
        // Wide is stored whenever Tall is not selected, including when neither button is selected.
        uiConfig.setSessionNavStructureLayout(this.rSessionNavStructureHorizontal.isSelected() ? 0 : 1);
        uiConfig.setSessionNavSequenceLayout(this.rSessionNavSequenceHorizontal.isSelected() ? 0 : 1);
        uiConfig.setCombineHeadersAndBody(this.bCombineHeadersAndBodyViewers.isSelected());
        uiConfig.setCombineRequestAndResponse(this.bCombineRequestAndResponse.isSelected());
        // getSelectedIndex returns -1 when nothing is selected, and that value is written
        // unchanged.
        uiConfig.setUnitsSpeed(this.cSpeed.getSelectedIndex());
        uiConfig.setUnitsTime(this.cTime.getSelectedIndex());
        return true;
    }
}
