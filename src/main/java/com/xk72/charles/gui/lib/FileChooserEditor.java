/*
 * Edits File cells in a table through a borderless button. getTableCellEditorComponent loads the
 * cell's File and returns the button; clicking the button opens a configured file chooser with
 * that file preselected, stores an approved selection, and stops editing either way.
 * getCellEditorValue then hands back the new file, or the original one after a cancel. Selection
 * mode defaults to files and directories, and the title and approve text are applied only when
 * set.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class FileChooserEditor extends AbstractCellEditor implements ActionListener, TableCellEditor {
  private File currentFile;
  private final JButton button = new JButton();
  private int fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES;
  private String dialogTitle;
  private String approveButtonText;

  public FileChooserEditor() {
    super();
    button.addActionListener(this);
    button.setBorderPainted(false);
  }

  public FileChooserEditor(int fileSelectionMode) {
    this();
    this.fileSelectionMode = fileSelectionMode;
  }

  public FileChooserEditor(int fileSelectionMode, String dialogTitle, String approveButtonText) {
    this();
    this.fileSelectionMode = fileSelectionMode;
    this.dialogTitle = dialogTitle;
    this.approveButtonText = approveButtonText;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    JFileChooser chooser = FileChooserUtil.configuredFileChooser();
    chooser.setFileSelectionMode(this.fileSelectionMode);
    chooser.setSelectedFile(currentFile);

    if (this.dialogTitle != null) {
      chooser.setDialogTitle(this.dialogTitle);
    }
    if (this.approveButtonText != null) {
      chooser.setApproveButtonText(this.approveButtonText);
    }

    int result = chooser.showOpenDialog(button);

    // Any result other than approval leaves currentFile as the cell's old value, so stopping the
    // edit writes that value back unchanged.
    if (result == JFileChooser.APPROVE_OPTION) {
      currentFile = chooser.getSelectedFile();
    }
    fireEditingStopped();
  }

  @Override
  public Object getCellEditorValue() {
    return currentFile;
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex,
      int vColIndex) {
    // The cast throws ClassCastException when the cell holds anything other than a File or null.
    currentFile = (File) value;
    return button;
  }

  /**
   * @see javax.swing.JFileChooser#FILES_ONLY
   * @see javax.swing.JFileChooser#FILES_AND_DIRECTORIES
   * @see javax.swing.JFileChooser#DIRECTORIES_ONLY
   */
  public int getFileSelectionMode() {
    return this.fileSelectionMode;
  }

  /**
   * @see javax.swing.JFileChooser#FILES_ONLY
   * @see javax.swing.JFileChooser#FILES_AND_DIRECTORIES
   * @see javax.swing.JFileChooser#DIRECTORIES_ONLY
   */
  public void setFileSelectionMode(int fileSelectionMode) {
    // The mode is read on each button click, so a change applies to the next chooser opened.
    this.fileSelectionMode = fileSelectionMode;
  }
}
