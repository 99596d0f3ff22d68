/*
 * Entry point of the rewrite tool, supplying its menu action and shortcut, its
 * RewriteConfiguration class, a RewriteFilter and a settings panel. Static helpers read and write
 * RewriteSet arrays to files through ConfigurationFiles. The settings panel lists deep copies of
 * the configured sets on the left and shows the selected set's editor on the right. That editor is
 * flushed into its set before it is swapped out and before the panel saves. save then writes the
 * rows and the enabled and debugging state into the configuration and calls update.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.FileChooserUtil;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.tools.AbstractFilterTool;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.charles.tools.lib.ToolSettingsPanelAction;
import com.renleto.util.ConfigurationFiles;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.settings.SettingsException;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import net.miginfocom.swing.MigLayout;

public class RewriteTool extends AbstractFilterTool {

  static final Logger logger = Logger.getLogger(RewriteTool.class.getName());

  public RewriteTool() {
    super(CharlesContext.getInstance().getBundle().getString("tools.Rewrite.name"));
  }

  @Override
  public Action getAction() {
    // Built on the first call and reused afterwards.
    if (settingsPanelAction == null) {
      settingsPanelAction = new ToolSettingsPanelAction(this, true);
    }
    return settingsPanelAction;
  }

  @Override
  public KeyStroke getAccelerator() {
    // R with the platform's menu shortcut modifier plus Alt.
    return KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.ALT_MASK);
  }

  @Override
  public SettingsPanel getSettingsPanel() {
    // A new panel on each call, so it reflects the configuration as it stands at that moment.
    return new RewriteTool.MySettingsPanel(this, getName());
  }

  @Override
  public boolean hasSettingsPanel() {
    return true;
  }

  @Override
  public Class<? extends Configuration> getConfigurationClass() {
    return RewriteConfiguration.class;
  }

  @Override
  protected final CharlesToolFilter createFilter() {
    return new RewriteFilter();
  }

  private static JFileChooser createXmlFileChooser() {
    final JFileChooser chooser = FileChooserUtil.configuredFileChooser();
    final ExtensionFileFilter filter = new ExtensionFileFilter();
    filter.addExtension("xml");
    filter.setDescription("Rewrite Set XML Files");
    chooser.addChoosableFileFilter(filter);
    return chooser;
  }

  private static RewriteSet[] loadSets(File file) {
    try {
      // A file holding anything but a RewriteSet array fails the cast; that error is caught like
      // any read error and yields null.
      return (RewriteSet[]) ConfigurationFiles.readFromFile(file);
    } catch (Exception ex) {
      logger.log(Level.WARNING, ex.toString(), ex);
      return null;
    }
  }

  static boolean saveSets(RewriteSet[] sets, File file) {
    try {
      // Any write failure is logged and reported as false.
      ConfigurationFiles.writeToFile(file, sets);
    } catch (Exception ex) {
      logger.log(Level.WARNING, ex.toString(), ex);
      return false;
    }
    return true;
  }

  static JFileChooser newXmlFileChooser(RewriteTool tool) {
    return createXmlFileChooser();
  }

  static RewriteSet[] readSets(RewriteTool tool, File file) {
    return loadSets(file);
  }

  static boolean writeSets(RewriteTool tool, RewriteSet[] sets, File file) {
    return saveSets(sets, file);
  }

/**
 * Settings panel with the set list on the left and the selected set's editor on the right.
 */
static class MySettingsPanel extends SettingsPanel {
  public MySettingsPanel(RewriteTool _tool, String title) {
    super(title);
    tool = _tool;
    setHelp(ctx.getBundle().getString("tools.Rewrite.help"));

    final RewriteConfiguration configuration = (RewriteConfiguration) tool.getConfiguration();

    pMode = new EnableDebugPanel(this);
    pMode.setEnabled(configuration.isToolEnabled());
    pMode.setDebugging(configuration.isDebugging());

    setsTableModel = new RewriteSetsTableModel(this, configuration.getSets());
    final DialogPlacement setsTable = new RewriteSetsTable(this, setsTableModel, tool);
    setsTable.setButtonStyle(234);
    setsTable.getTable().setTableHeader(null);
    setsTable.getTable().setRowSelectionAllowed(true);
    setsTable.getTable().setShowGrid(false);
    setsTable.getTable().getColumnModel().getColumn(0).setMaxWidth(30);
    // Allows one contiguous block of rows, which the export action reads as several sets.
    setsTable.getTable().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    pMode.bindEnabledState(setsTable);

    final JPanel leftPanel = new JPanel(LayoutFactory.layout(null, false, true));
    leftPanel.add(LayoutFactory.wrappedText(ctx.getBundle().getString("tools.Rewrite.blurb")));
    leftPanel.add(pMode.getPanel());

    setsTable.addTo(leftPanel);

    rightPanel = new JPanel(LayoutFactory.defaultLayout());

    // now the layout
    super.setLayout(new MigLayout("wrap,fill,ins 0", "[200lp,fill,grow]u[400lp,fill,grow]", "[fill,grow]"));
    // The left panel sits in a 200lp column and the right in a 400lp column, and both grow to fill
    // the space.
    add(leftPanel);
    add(rightPanel);

    // Selecting a set swaps in its editor, and disabling the tool clears the editor.
    setsTable.getTable().getSelectionModel().addListSelectionListener(new SetSelectionListener(this, tool, setsTable));
    pMode.addChangeListener(new ToolEnabledChangeListener(this, tool));
  }

  /**
   * Flushes the current set editor into its RewriteSet by running its preSave and then its save; a
   * blank placeholder panel has nothing to flush and counts as success.
   */
  final boolean saveRightPanel() throws SettingsException {
    if (rightPanel instanceof RewriteSetPanel) {
      ((RewriteSetPanel) rightPanel).preSave();
      return ((RewriteSetPanel) rightPanel).save();
    }
    return true;
  }

  private void replaceRightPanel(JPanel newRight) {
    try {
      // The outgoing editor is saved first, so switching sets keeps its edits; a failure is logged
      // and the swap still happens.
      saveRightPanel();
    } catch (SettingsException ex) {
      RewriteTool.logger.log(Level.WARNING, ex.toString(), ex);
    }

    remove(rightPanel);
    rightPanel = newRight;
    add(rightPanel);

    // After the remove and add, validate and repaint are needed for the new editor to be laid out
    // and shown.
    validate();
    repaint();
  }

  @Override
  public boolean preSave() throws SettingsException {
    // Unlike save, this lets a SettingsException from the editor reach the caller.
    saveRightPanel();
    return super.preSave();
  }

  @Override
  public boolean save() {
    try {
      // A false from the editor aborts before any configuration field is touched.
      if (saveRightPanel() == false)
        return false;
    } catch (SettingsException ex) {
      // this should never happen
      throw new IllegalStateException("Save editor should not have thrown an exception", ex);
    }

    final RewriteConfiguration configuration = (RewriteConfiguration) tool.getConfiguration();

    configuration.setToolEnabled(pMode.isEnabled());
    configuration.setDebugging(pMode.isDebugging());
    // The configuration receives the table rows, which are the deep copies edited in this panel.
    configuration.setSets(setsTableModel.getRows());
    // update runs last, once every configuration field holds its new value.
    tool.update();

    return true;
  }

  static void saveAndReplaceRightPanel(RewriteTool.MySettingsPanel panel, JPanel newRight) {
    panel.replaceRightPanel(newRight);
  }

  EnableDebugPanel pMode;
  /**
   * Either a blank placeholder or the RewriteSetPanel of the selected set; replaceRightPanel swaps
   * it.
   */
  JPanel rightPanel;
  final RewriteTool tool;
  RewriteSetsTableModel setsTableModel;

  /**
   * Rows are copies of the configured sets, so edits reach the configuration only on save.
   */
  static class RewriteSetsTableModel extends AbstractRowsTableModel<RewriteSet> {
    RewriteSetsTableModel(MySettingsPanel panel, List<RewriteSet> sets) {
      for (RewriteSet set : sets) {
        rows.add(set.deepClone());
      }
    }

    final RewriteSet getSetAt(int row) {
      return getRowAt(row);
    }

    @Override
    public int getColumnCount() {
      return 2;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      return columnIndex == 0 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return columnIndex == 0;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      RewriteSet set = rows.get(rowIndex);
      return columnIndex == 0 ? (Object) Boolean.valueOf(set.isActive()) : set.getName();
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
      if (columnIndex == 0) {
        // Toggling changes the copied set, marks the model dirty and repaints that cell.
        rows.get(rowIndex).setActive(((Boolean) value).booleanValue());
        setDirty();
        fireTableCellUpdated(rowIndex, columnIndex);
      }
    }

    @Override
    public RewriteSet newRow() {
      // New sets start active, with a placeholder name.
      return new RewriteSet().name("Untitled Set").active(true);
    }
  }
}
}
