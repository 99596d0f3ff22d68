/*
 * Panel counterpart to the savable internal frame, for documents shown as plain panels that still
 * need title, closed and selected properties. setClosed and setSelected fire a vetoable change
 * first, so the UnsavedChangesGuard added in the constructor, or any other vetoable listener, can
 * throw PropertyVetoException and leave the state unchanged. Only after that is the field set and
 * an ordinary property change fired. Saving goes through FileChooserUtil.saveFileNamed with a
 * per-panel chooser and a PanelSaveTask target, and switchActions redirects the shared "save",
 * "saveas" and "close" actions to this panel's own actions.
 */
package com.xk72.charles.gui.lib;

import com.renleto.util.Strings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

public abstract class SavableJPanel extends JPanel implements Savable, ClosableComponent {
    private static Logger log = Logger.getLogger(SavableJPanel.class.getName());
    private static int instanceCount;

    private boolean dirty;
    private Action saveAction;
    private Action closeAction;
    File file;
    private String title;
    private boolean closed;
    private boolean selected;
    private JFileChooser fileChooser;
    private Action saveAsAction;

    public SavableJPanel() {
        setLayout(new BorderLayout());
        // The guard receives the vetoable changes fired by setClosed and setSelected.
        addVetoableChangeListener(new UnsavedChangesGuard(this));
        instanceCount++;
    }

    public SavableJPanel(String title) {
        // Runs the no-argument constructor first so the layout, guard and counter are in place
        // before the title is set.
        this();
        setTitle(title);
    }

    public void switchActions(ActionRegistry actionRegistry) {
        Action saveAction = getSaveAction();
        if (saveAction != null) {
            actionRegistry.getAction("save").setDelegate(saveAction);
        }
        Action saveAsAction = getSaveAsAction();
        if (saveAsAction != null) {
            actionRegistry.getAction("saveas").setDelegate(saveAsAction);
        }
        Action closeAction = getCloseAction();
        if (closeAction != null) {
            actionRegistry.getAction("close").setDelegate(closeAction);
        }
    }

    public boolean save(boolean force) {
        // The suggested name is the current file's name without its extension, or none when there
        // is no file. The result is true only when saveFileNamed completed a write.
        return FileChooserUtil.saveFileNamed(fileChooser(), getFile() != null ? Strings.removeExtension(getFile().getName()) : null, new PanelSaveTask(this, force));
    }

    protected File approveFile(File file) {
        // default do nothing
        return file;
    }

    protected boolean close() {
        return true;
    }

    protected boolean isPromptToSave() {
        return true;
    }

    protected boolean showDontShowPrompt() {
        return false;
    }

    /**
     * Calling this base version always throws UnsupportedOperationException, so only a subclass
     * override can change the setting.
     */
    protected void setPromptToSave(boolean promptToSave) {
        throw new UnsupportedOperationException();
    }

    /**
     * Created on first use and kept for the panel's lifetime, separate from FileChooserUtil's
     * shared chooser.
     */
    protected JFileChooser fileChooser() {
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
        }
        return fileChooser;
    }

    protected abstract void saveToFile(File file);

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public Action getSaveAction() {
        return saveAction;
    }

    public void setSaveAction(Action saveAction) {
        this.saveAction = saveAction;
    }

    public Action getCloseAction() {
        return closeAction;
    }

    public void setCloseAction(Action closeAction) {
        this.closeAction = closeAction;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Action getSaveAsAction() {
        return saveAsAction;
    }

    public void setSaveAsAction(Action saveAsAction) {
        this.saveAsAction = saveAsAction;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        String oldTitle = this.title;
        this.title = title;
        // Fired after the field changes so listeners that call getTitle see the new value. No
        // event goes out when the old and new titles are equal and non-null.
        firePropertyChange("title", oldTitle, title);
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) throws PropertyVetoException {
        boolean oldClosed = this.closed;
        // The veto check runs before the field changes. If a listener throws
        // PropertyVetoException, the method exits with closed unchanged and no property change
        // fired.
        fireVetoableChange("closed", oldClosed ? Boolean.TRUE : Boolean.FALSE, closed ? Boolean.TRUE : Boolean.FALSE);
        this.closed = closed;
        // The boolean overload of firePropertyChange sends nothing when the value did not change.
        firePropertyChange("closed", oldClosed, closed);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) throws PropertyVetoException {
        boolean oldSelected = this.selected;
        // Uses the same veto-then-commit order as setClosed, so a veto leaves selected unchanged.
        fireVetoableChange("selected", oldSelected ? Boolean.TRUE : Boolean.FALSE, selected ? Boolean.TRUE : Boolean.FALSE);
        this.selected = selected;
        firePropertyChange("selected", oldSelected, selected);
    }

    public Component getComponent() {
        return this;
    }
}
