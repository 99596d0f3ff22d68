/*
 * Dialog with Import and Export tabs for moving selected settings options between the live
 * configuration and an XML file. On Export, the options ticked in a checkbox list are copied from
 * the current configuration into a CharlesExport, which is written to a chosen .xml file. On
 * Import, "Choose File" reads a file into pendingImport and narrows the list to the options that
 * file holds. Import then copies the ticked options into the configuration and saves it. The
 * Import button stays disabled until a file has been read, so the two steps must run in that
 * order. Either tab closes the dialog only when its write or save succeeds.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserUtil;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.PackAwareJDialog;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings({"TypeMayBeWeakened", "unchecked"})
public class ImportExportDialog extends PackAwareJDialog {
  private static final Logger logger = Logger.getLogger(ImportExportDialog.class.getName());

  // Taken from CharlesContext.getInstance() in both constructors; its configuration is the source
  // for export and the target for import.
  final CharlesContext ctx;
  private final JTabbedPane tabPane = new JTabbedPane();
  // Null until "Choose File" reads a file successfully; each later successful read replaces it,
  // and the Import handler reads it.
  ConfigurationImportExport.CharlesExport pendingImport;

  public ImportExportDialog(Dialog owner, String title) {
    // initLayout runs before setLocationRelativeTo because pack inside it gives the dialog the
    // size used for positioning.
    super(owner, title);
    ctx = CharlesContext.getInstance();
    initLayout();
    setLocationRelativeTo(getOwner());
  }

  public ImportExportDialog(Frame owner, String title) {
    super(owner, title);
    ctx = CharlesContext.getInstance();
    initLayout();
    setLocationRelativeTo(getOwner());
  }

  @SuppressWarnings({"ThisEscapedInObjectConstruction"})
  private void initLayout() {
    getContentPane().setLayout(LayoutFactory.dialogLayout());

    UIUtils.addAquaContainerListener((Container) tabPane);

    tabPane.add("Import", createImportPanel());
    tabPane.add("Export", createExportPanel());

    getContentPane().add(tabPane, "push, grow");

    // bind the escape key
    getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
    // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape fire the close action whichever child
    // component holds focus.
    getRootPane().getActionMap().put("escape", new CloseImportExportDialogAction(this));

    getRootPane().setFocusable(true);
    setResizable(true);
    pack();
  }

  private JPanel createExportPanel() {
    final JPanel buttonPanel = new JPanel(LayoutFactory.columnLayout(500));
    final MultiSelectListPanel optionsPanel = new MultiSelectListPanel("export");
    buttonPanel.add(optionsPanel, "push");
    // Export offers every known option, so setOptions enables and ticks every checkbox in this
    // panel.
    final List<ConfigurationImportExport.Option<?>> allOptions = new ArrayList<>();
    for (ConfigurationImportExport.Option<?> option : ConfigurationImportExport.getInstance().getOptions()) {
      allOptions.add(option);
    }
    optionsPanel.setOptions(allOptions);

    JButton exportButton = new JButton("Export");
    exportButton.addActionListener(new AbstractAction() {

      public void actionPerformed(ActionEvent event) {
        // gather selected options
        List<ConfigurationImportExport.Option<?>> selectedOptions = optionsPanel.getSelectedOptions();
        ConfigurationImportExport.CharlesExport configurationExport = new ConfigurationImportExport.CharlesExport();

        // The export object is filled before the save prompt, so cancelling the prompt discards it
        // without writing anything.
        ConfigurationImportExport.exportOptions(ctx.getConfiguration(), configurationExport, selectedOptions);

        // ask user for file
        final JFileChooser fileChooser = createFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Default name: with exactly one option ticked, e.g. one whose display name is "X", the
        // file is "X.xml"; with zero or several it is "Charles Settings.xml".
        List<ConfigurationImportExport.Option<?>> nameOptions = optionsPanel.getSelectedOptions();
        String defaultName;
        if (nameOptions.size() == 1) {
          defaultName = nameOptions.iterator().next().getDisplayName();
        } else {
          defaultName = "Charles Settings";
        }
        defaultName += ".xml";
        fileChooser.setSelectedFile(new File(defaultName));
        if (fileChooser.showSaveDialog(ImportExportDialog.this) == JFileChooser.APPROVE_OPTION) {
          File selectedFile = fileChooser.getSelectedFile();
          // The extension check is case-sensitive: "backup" becomes "backup.xml", and "backup.XML"
          // becomes "backup.XML.xml".
          if (!selectedFile.getName().endsWith(".xml")) {
            selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".xml");
          }

          // write the export
          if (ConfigurationImportExport.writeExport(configurationExport, selectedFile)) {
            ImportExportDialog.this.dispose();
          }
        }
      }
    });
    buttonPanel.add(exportButton, "tag apply");

    JPanel exportPanel = new JPanel(new MigLayout("wrap, fill"));
    exportPanel.add(buttonPanel, "push, grow");
    return exportPanel;
  }

  private JPanel createImportPanel() {
    final JPanel buttonPanel = new JPanel(LayoutFactory.columnLayout(500));
    final MultiSelectListPanel optionsPanel = new MultiSelectListPanel("import");
    JButton saveButton = new JButton("Import");
    saveButton.addActionListener(new AbstractAction() {

      public void actionPerformed(ActionEvent event) {
        // Only enabled and ticked options are imported from pendingImport; save then persists the
        // changed configuration, and the dialog stays open if saving fails.
        List<ConfigurationImportExport.Option<?>> selectedOptions = optionsPanel.getSelectedOptions();
        ConfigurationImportExport.importOptions(pendingImport, ctx.getConfiguration(), selectedOptions);
        if (ImportExportDialog.this.save()) {
          ImportExportDialog.this.dispose();
        }

      }
    });
    // Enabled only after a file has been read, which ensures pendingImport is set before the
    // Import handler uses it.
    saveButton.setEnabled(false);
    JButton readButton = new JButton("Choose File");
    readButton.addActionListener(new AbstractAction() {

      public void actionPerformed(ActionEvent event) {
        // set contents of options component
        final JFileChooser fileChooser = createFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (fileChooser.showOpenDialog(ImportExportDialog.this) == JFileChooser.APPROVE_OPTION) {
          ConfigurationImportExport.CharlesExport configurationExport = ConfigurationImportExport.getInstance().readExport(fileChooser.getSelectedFile());
          // A failed read returns here, leaving the previous pendingImport, checkbox states and
          // button state unchanged.
          if (configurationExport == null) {
            return;
          }

          pendingImport = configurationExport;
          // Only the options present in the file are enabled in the list; all others are disabled
          // and unticked.
          List<ConfigurationImportExport.Option<?>> allOptions = ConfigurationImportExport.getInstance().getOptionsOf(configurationExport);
          optionsPanel.setOptions(allOptions);
          saveButton.setEnabled(true);
        }

      }
    });

    buttonPanel.add(readButton, "tag apply");
    buttonPanel.add(optionsPanel, "push");
    buttonPanel.add(saveButton, "tag apply");

    JPanel importPanel = new JPanel(new MigLayout("wrap, fill"));
    importPanel.add(buttonPanel, "push, grow");
    return importPanel;
  }

  private JFileChooser createFileChooser() {
    final JFileChooser fileChooser = FileChooserUtil.configuredFileChooser();
    ExtensionFileFilter extensionFileFilter = new ExtensionFileFilter();
    extensionFileFilter.addExtension("xml");
    // The filter's description is built from the dialog's title, followed by " XML Files".
    extensionFileFilter.setDescription(getTitle() + " XML Files");
    fileChooser.addChoosableFileFilter(extensionFileFilter);
    return fileChooser;
  }

  // Returns true only if saveConfig completes; a RuntimeException is logged, shown to the user in
  // an error dialog, and turned into false. Other throwables are not caught here.
  protected boolean save() {
    try {
      ctx.saveConfig();
    } catch (RuntimeException exc) {
      logger.log(Level.WARNING, exc.toString(), exc);
      ExtendedJOptionPane.showException(this, exc, "Charles Settings", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }

  private void closeDialog() {
    dispose();
  }

  // Exposes the private closeDialog to other classes in this package.
  static void disposeDialog(ImportExportDialog dialog) {
    dialog.closeDialog();
  }

  // Exposes the private createFileChooser to other classes in this package, returning a chooser
  // with the XML filter added.
  static JFileChooser newXmlFileChooser(ImportExportDialog dialog) {
    return dialog.createFileChooser();
  }

  // Checkbox list with one OptionCheckBox per option from getOptions(), each registered with a
  // "Select all" box. Every box starts disabled until setOptions enables the subset that applies.
  static class MultiSelectListPanel extends EnableAwareJPanel {
    final SelectAllCheckBox selectAll = new SelectAllCheckBox("Select all", true);

    public MultiSelectListPanel(String actionLabel) {
      super(LayoutFactory.layout(null, true, true));
      add(LayoutFactory.boldLabel("Select the settings to " + actionLabel + ":"));
      add(selectAll, "gapy u");

      JPanel innerPanel = new JPanel(new MigLayout("wrap,fill,ins u", "[fill,grow][fill,grow]", "[fill,grow]r[fill,grow]"));
      innerPanel.add(LayoutFactory.boldLabel("Proxy"), "wrap");
      int i = 0;
      // The option is also passed to select-all registration, which sets the new box to the
      // select-all box's current state.
      for (ConfigurationImportExport.Option option : ConfigurationImportExport.getInstance().getOptions()) {
        OptionCheckBox checkBox = new OptionCheckBox(option);
        checkBox.setEnabled(false);
        selectAll.register(checkBox);
        innerPanel.add(checkBox, "gapx i");

        // section headings follow the 7th and 8th option
        switch (++i) {
          // ++i counts from 1, so "Tools" comes after the 7th box and "Preferences" after the 8th;
          // Proxy holds options 1–7, Tools holds only option 8, and Preferences holds the rest.
          case 7:
            innerPanel.add(LayoutFactory.boldLabel("Tools"), "newline u, wrap");
            break;
          case 8:
            innerPanel.add(LayoutFactory.boldLabel("Preferences"), "newline u, wrap");
            break;
          default:
            break;
        }
      }

      add(new JScrollPane(innerPanel), "push, height 256lp");
      // The panel starts disabled and is enabled by setOptions only when it receives a non-empty
      // list.
      setEnabled(false);
    }

    /**
     * Ticks select-all, then enables and ticks each box whose option is in the list (matched with
     * List.contains, i.e. equals). Every other box is disabled and unticked, so an empty list
     * disables the panel and clears every box.
     */
    public void setOptions(List<ConfigurationImportExport.Option<?>> options) {
      setEnabled(!options.isEmpty());
      selectAll.setSelected(true);
      for (final OptionCheckBox child : selectAll.getChildren()) {
        if (options.contains(child.getOption())) {
          child.setEnabled(true);
          child.setSelected(true);
        } else {
          child.setEnabled(false);
          child.setSelected(false);
        }
      }
    }

    /**
     * Skips disabled boxes even if they are ticked; the result follows registration order, which
     * is the order of getOptions().
     */
    public List<ConfigurationImportExport.Option<?>> getSelectedOptions() {
      List<ConfigurationImportExport.Option<?>> selectedOptions = new ArrayList<>();
      for (final OptionCheckBox child : selectAll.children) {
        if (child.isEnabled() && child.isSelected()) {
          selectedOptions.add(child.getOption());
        }
      }
      return selectedOptions;
    }
  }

  // "Select all" box that owns the list of option boxes and restyles itself while their states are
  // mixed.
  static class SelectAllCheckBox extends JCheckBox {

    /**
     * The original font and colour are stored when the box turns dirty, so setClean can restore
     * them.
     */
    private boolean dirty = false;
    private Font font;
    private Color color;

    final List<OptionCheckBox> children = new ArrayList<>();

    public SelectAllCheckBox(String label, boolean selected) {
      super(label, selected);
      addItemListener(new SelectAllListener(this));
    }

    public List<OptionCheckBox> getChildren() {
      return children;
    }

    /**
     * The new box copies the current select-all state before the dirty listener is attached.
     */
    public void register(OptionCheckBox optionCheckBox) {
      children.add(optionCheckBox);
      optionCheckBox.setSelected(isSelected());
      optionCheckBox.addItemListener(new SelectAllDirtyListener(this));
    }

    /**
     * True when any child differs from the select-all state, e.g. select-all ticked and one child
     * unticked; false with no children.
     */
    protected boolean isDirty() {
      boolean state = isSelected();
      for (final OptionCheckBox child : children) {
        if (child.isSelected() != state) {
          return true;
        }
      }
      return false;
    }

    /**
     * Shows the mixed state with an italic font and half alpha, e.g. 255 becomes 127 by integer
     * division. The dirty guard makes sure the originals are captured once and not overwritten by
     * the already dimmed values.
     */
    protected void setDirty() {
      if (!dirty) {
        this.dirty = true;
        font = getFont();
        setFont(font.deriveFont(Font.ITALIC));

        color = getForeground();
        setForeground(new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 2));

      }
    }

    /**
     * Does nothing unless dirty, so font and color are always set before they are restored.
     */
    protected void setClean() {
      if (dirty) {
        this.dirty = false;
        setFont(font);
        setForeground(color);
      }
    }
  }

  // One box per settings option, labelled with the option's name.
  static class OptionCheckBox extends JCheckBox {
    /**
     * Used by setOptions to decide whether this box's option is in the offered list.
     */
    private final ConfigurationImportExport.Option<?> option;

    public OptionCheckBox(ConfigurationImportExport.Option<?> option) {
      super(option.getDisplayName());
      this.option = option;
    }

    public ConfigurationImportExport.Option<?> getOption() {
      return option;
    }
  }
}
