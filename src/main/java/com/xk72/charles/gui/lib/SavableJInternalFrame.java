/*
 * Internal-frame base for documents that can be saved, closed and wired to shared save, save-as
 * and close actions. Each new frame is offset diagonally from the previous one by a static
 * counter, and a FrameCloseVetoer listens to its vetoable property changes. Saving goes through
 * FileChooserUtil.saveFileNamed with the frame's own lazily created chooser, suggesting the
 * current file name without its extension, and uses a ContainerUtils target built from this frame
 * and the force flag. Subclasses supply saveToFile and may override approveFile, close and
 * isPromptToSave.
 */
package com.xk72.charles.gui.lib;

import com.renleto.util.Strings;

import java.awt.Component;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;

public abstract class SavableJInternalFrame extends JInternalFrame implements Savable, ClosableComponent {
    private static Logger log = Logger.getLogger(SavableJInternalFrame.class.getName());
    /**
     * Counts every frame created and is never decremented, so offsets keep growing. For example,
     * the third frame (count 2) is placed at (20, 10).
     */
    private static int frameCount;
    private static int cascadeStepX = 10;
    private static int cascadeStepY = 5;

    private boolean dirty;
    private Action saveAction;
    private Action closeAction;
    /**
     * Package-visible, so classes in this package can read or set it without going through
     * setFile.
     */
    File file;
    private JFileChooser fileChooser;
    private Action saveAsAction;

    public SavableJInternalFrame(String title, File initialFile) {
        super(title, true, true, true, true);
        setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
        addVetoableChangeListener(new FrameCloseVetoer(this, (byte) 0));
        setLocation(frameCount * cascadeStepX, frameCount * cascadeStepY);
        frameCount++;
        // A null initial file leaves the frame with no suggested name for its first save.
        setFile(initialFile);
    }

    /**
     * Points the registry's shared "save", "saveas" and "close" actions at this frame's own
     * actions. A null action leaves the matching shared action delegating to whatever it had
     * before.
     */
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

    protected boolean save(boolean force) {
        // Returns the saveFileNamed result, so it is true only after a successful write.
        return FileChooserUtil.saveFileNamed(fileChooser(), getFile() != null ? Strings.removeExtension(getFile().getName()) : null, new ContainerUtils(this, force));
    }

    /**
     * The default hook returns the chosen file unchanged.
     */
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

    /**
     * Each frame gets its own chooser, separate from FileChooserUtil's shared one, so its
     * directory and filters persist per frame.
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

    public Component getComponent() {
        return this;
    }
}
