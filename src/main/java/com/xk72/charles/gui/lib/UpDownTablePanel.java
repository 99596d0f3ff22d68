/*
 * Table panel that adds Up and Down buttons after the standard buttons from createButtons. Clicks
 * run MoveUpAction and MoveDownAction. The buttons start disabled, and their state is then driven
 * by listeners on the selection and on the table's enabled property. createButtonPanel builds this
 * for the instance's own table and row handler, and createPanel does the same for any table
 * without a row handler.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;

public final class UpDownTablePanel<T> extends DialogPlacement<T> {
  
	public UpDownTablePanel(EditableTableModel<T> tableModel) {
		super(tableModel);
	}
  public UpDownTablePanel(EditableTableModel<T> tableModel, TableInitializer g) {
    super(tableModel, g);
  }
  @Override
  protected final JPanel createButtonPanel() {
    // buttonStyle and rowHandler come from the inherited fields.
    JPanel panel = createButtons(table, rowHandler, buttonStyle);
    // add up and down buttons
    JButton upButton = new JButton("Up");
    JButton downButton = new JButton("Down");
    upButton.setEnabled(false);
    downButton.setEnabled(false);
    panel.add(upButton, "wmin button");
    panel.add(downButton, "wmin button");
    // register listeners
    upButton.addActionListener(new MoveUpAction(table));
    downButton.addActionListener(new MoveDownAction(table));
    // The listener is attached to the table's current selection model, so a selection model set
    // later would not have it.
    table.getSelectionModel().addListSelectionListener(new TableSelectionButtonListener(table, upButton, downButton));
    table.addPropertyChangeListener("enabled", new SelectionEnabledListener(table, upButton, downButton));
    return panel;
  }

  /**
   * Builds a panel with the given buttonStyle, no row handler, and Up and Down buttons.
   */
  public static JPanel createPanel(JTable table, int buttonStyle) {
    // The null row handler is cast to HelpSource<Object> to fix the type parameter of buildPanel.
    return buildPanel(table, (HelpSource<Object>)null, buttonStyle);
  }
  /**
   * Repeats the steps of createButtonPanel for an arbitrary table and row handler.
   */
  private static <T> JPanel buildPanel(JTable table, HelpSource<T> rowHandler, int buttonStyle) {
    JPanel panel = createButtons(table, rowHandler, buttonStyle);
    // add up and down buttons
    JButton upButton = new JButton("Up");
    JButton downButton = new JButton("Down");
    upButton.setEnabled(false);
    downButton.setEnabled(false);
    panel.add(upButton, "wmin button");
    panel.add(downButton, "wmin button");
    // register listeners
    upButton.addActionListener(new MoveUpAction(table));
    downButton.addActionListener(new MoveDownAction(table));
    table.getSelectionModel().addListSelectionListener(new TableSelectionButtonListener(table, upButton, downButton));
    table.addPropertyChangeListener("enabled", new SelectionEnabledListener(table, upButton, downButton));
    return panel;
  }
}
