package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.util.logging.Level;

import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * Tool settings: enable and debug switches, the set list on the left and the editor of the
 * selected set on the right.
 */
class RewriteTool$MySettingsPanel extends SettingsPanel {
  public RewriteTool$MySettingsPanel(RewriteTool _tool, String title) {
    super(title);
    tool = _tool;
    setHelp(ctx.getBundle().getString("tools.Rewrite.help"));

    final RewriteConfiguration configuration = (RewriteConfiguration) tool.getConfiguration();

    pMode = new EnableDebugPanel(this);
    pMode.setToolEnabled(configuration.isToolEnabled());
    pMode.setDebugging(configuration.isDebugging());

    setsTableModel = new RewriteTool$MySettingsPanel$RewriteSetsTableModel(this, configuration.getSets());
    final DialogPlacement setsTable = new RewriteSetsTable(this, setsTableModel, tool);
    // 234 selects which buttons the table shows.
    setsTable.setButtons(234);
    setsTable.getTable().setTableHeader(null);
    setsTable.getTable().setRowSelectionAllowed(true);
    setsTable.getTable().setShowGrid(false);
    setsTable.getTable().getColumnModel().getColumn(0).setMaxWidth(30);
    // Only one contiguous range of rows can be selected, which the export action relies on for its
    // row list.
    setsTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    pMode.attachTable(setsTable);

    final JPanel leftPanel = new JPanel(LayoutFactory.createPanelLayout(null, false, true));
    leftPanel.add(LayoutFactory.createBlurb(ctx.getBundle().getString("tools.Rewrite.blurb")));
    leftPanel.add(pMode.getPanel());

    setsTable.addToPanel(leftPanel);

    rightPanel = new JPanel(LayoutFactory.createDefaultLayout());

    // now the layout
    super.setLayout(new MigLayout("wrap,fill,ins 0", "[200lp,fill,grow]u[400lp,fill,grow]", "[fill,grow]"));
    add(leftPanel);
    add(rightPanel);

    setsTable.getTable().getSelectionModel().addListSelectionListener(new SetSelectionListener(this, tool, setsTable));
    pMode.addChangeListener(new ToolEnabledChangeListener(this, tool));
  }

  /**
   * Only a RewriteSetPanel on the right has edits to keep; any other panel counts as saved.
   */
  final boolean saveRightPanel() throws SettingsException {
    if (rightPanel instanceof RewriteSetPanel) {
      ((RewriteSetPanel) rightPanel).preSave();
      return ((RewriteSetPanel) rightPanel).save();
    }
    return true;
  }

  /**
   * The current editor is saved before it is removed, so switching sets does not lose edits.
   */
  private void replaceRightPanel(JPanel newRight) {
    try {
      saveRightPanel();
    } catch (SettingsException ex) {
      RewriteTool.logger.log(Level.WARNING, ex.toString(), ex);
    }

    remove(rightPanel);
    rightPanel = newRight;
    add(rightPanel);

    // Needed after swapping children so the layout and screen update.
    validate();
    repaint();
  }

  @Override
  public boolean preSave() throws SettingsException {
    saveRightPanel();
    return super.preSave();
  }

  /**
   * If the open editor refuses to save, nothing is written to the configuration.
   */
  @Override
  public boolean save() {
    try {
      if (saveRightPanel() == false)
        return false;
    } catch (SettingsException ex) {
      // this should never happen
      throw new IllegalStateException("Save editor should not have thrown an exception", ex);
    }

    final RewriteConfiguration configuration = (RewriteConfiguration) tool.getConfiguration();

    configuration.setToolEnabled(pMode.isToolEnabled());
    configuration.setDebugging(pMode.isDebugging());
    // The set list is stored before update so the tool works on the new sets.
    configuration.setSets(setsTableModel.getRows());
    tool.update();

    return true;
  }

  static void access$400(RewriteTool$MySettingsPanel panel, JPanel newRight) {
    panel.replaceRightPanel(newRight);
  }

  EnableDebugPanel pMode;
  JPanel rightPanel;
  final RewriteTool tool;
  RewriteTool$MySettingsPanel$RewriteSetsTableModel setsTableModel;

}
