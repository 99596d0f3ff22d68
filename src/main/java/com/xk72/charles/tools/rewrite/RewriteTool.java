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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;

/**
 * Tool that rewrites proxied traffic using the rewrite sets in RewriteConfiguration.
 */
public class RewriteTool extends AbstractFilterTool {

  static final Logger logger = Logger.getLogger(RewriteTool.class.getName());

  public RewriteTool() {
    super(CharlesContext.getInstance().getBundle().getString("tools.Rewrite.name"));
  }

  @Override
  public Action getAction() {
    // The action is created lazily and then reused.
    if (action == null) {
      action = new ToolSettingsPanelAction(this, true);
    }
    return action;
  }

  @Override
  public KeyStroke getAccelerator() {
    // Shortcut is R with the platform menu key plus Alt.
    return KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.ALT_MASK);
  }

  @Override
  public SettingsPanel getSettingsPanel() {
    return new RewriteTool$MySettingsPanel(this, getName());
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

  /**
   * Each call builds a new chooser with an xml filter added.
   */
  private static JFileChooser createXmlFileChooser() {
    final JFileChooser chooser = FileChooserUtil.configuredFileChooser();
    final ExtensionFileFilter filter = new ExtensionFileFilter();
    filter.addExtension("xml");
    filter.setDescription("Rewrite Set XML Files");
    chooser.addChoosableFileFilter(filter);
    return chooser;
  }

  /**
   * Returns null when loading fails or the result is not a RewriteSet array; the error is logged,
   * not rethrown.
   */
  private static RewriteSet[] loadSets(File file) {
    try {
      return (RewriteSet[]) ConfigurationFiles.readFromFile(file);
    } catch (Exception ex) {
      logger.log(Level.WARNING, ex.toString(), ex);
      return null;
    }
  }

  /**
   * Returns false if saving throws; the error is logged.
   */
  static boolean saveSets(RewriteSet[] sets, File file) {
    try {
      ConfigurationFiles.writeToFile(file, sets);
    } catch (Exception ex) {
      logger.log(Level.WARNING, ex.toString(), ex);
      return false;
    }
    return true;
  }

  static JFileChooser access$000(RewriteTool tool) {
    return createXmlFileChooser();
  }

  static RewriteSet[] access$100(RewriteTool tool, File file) {
    return loadSets(file);
  }

  static boolean access$500(RewriteTool tool, RewriteSet[] sets, File file) {
    return saveSets(sets, file);
  }

}
