/*
 * Base window for a paused breakpoint: a tab pane that starts with a general overview tab, above a
 * row of Cancel, Abort and Execute buttons. Subclasses add the request and response editors as
 * further tabs. Each button's listener takes the frame's current hit and completes it, releasing
 * the proxy thread that waits on it. A subclass constructor must set requestEditor, because
 * setModel, isReady and refresh use it without a null check; responseEditor may stay null.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.gui.transaction.CombinedViewPanel;
import com.xk72.charles.gui.transaction.frames.TransactionFrameBase;
import com.xk72.charles.gui.transaction.general.GeneralPanel;
import com.xk72.charles.gui.transaction.general.TransactionOverviewPanel;
import com.xk72.charles.model.ModelNode;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

abstract class BreakpointsBaseFrame extends TransactionFrameBase {
  private final JPanel panel = new JPanel();

  protected JTabbedPane tabbedPane;

  /**
   * Both are assigned by subclass constructors after this constructor has run; a frame that edits
   * only the request leaves responseEditor null.
   */
  protected CombinedViewPanel requestEditor;
  protected CombinedViewPanel responseEditor;
  private final GeneralPanel generalEditor;

  protected BreakpointsBaseFrame(NodeSelectionListener selectionListener) {
    super(selectionListener);
    panel.setLayout(new BorderLayout());

    tabbedPane = new JTabbedPane();
    UIUtils.setScopeBarStyle(tabbedPane);
    generalEditor = new GeneralPanel(new TransactionOverviewPanel());
    tabbedPane.add(generalEditor.getComponent(), generalEditor.getTitle());

    panel.add(tabbedPane, BorderLayout.CENTER);

    JPanel statusPanel = new JPanel(new MigLayout("ins r, center"));
    JButton cancelButton = new JButton("Cancel");
    JButton abortButton = new JButton("Abort");
    JButton executeButton = new JButton("Execute");
    statusPanel.add(cancelButton, "wmin button");
    statusPanel.add(abortButton, "wmin button");
    statusPanel.add(executeButton, "wmin button");
    panel.add(statusPanel, BorderLayout.SOUTH);

    cancelButton.addActionListener(new CancelButtonListener(this));
    abortButton.addActionListener(new AbortButtonListener(this));
    executeButton.addActionListener(new ExecuteButtonListener(this));

    // Allows Execute to serve as the window's default button.
    executeButton.setDefaultCapable(true);
  }

  public boolean accepts(Object object) {
    return object instanceof BreakpointHit;
  }

  private void execute() {
    BreakpointHit breakpoint = (BreakpointHit)getCurrent();
    if (breakpoint != null) {
      // kind 1 is a request breakpoint
      if (breakpoint.getKind() == 1) {
        if (!requestEditor.canShow()) return;
      } else {
        if (!responseEditor.canShow()) return;
      }
      synchronized (breakpoint) {
        breakpoint.setCompleted(true);
        breakpoint.notifyAll();
      }
    }
  }

  /**
   * Breakpoint frames add no entries to the view menu.
   */
  protected final void populateMenu(ViewMenu subMenu) {
  }

  protected final void setModel(Object object) {
    BreakpointHit breakpoint = (BreakpointHit)object;
    // All editors get the same one-element array holding the hit's transaction, so every tab shows
    // the same data.
    ModelNode[] nodes = new ModelNode[] { breakpoint.getTransaction() };
    generalEditor.setNodes(nodes);
    requestEditor.setNodes(nodes);
    if (responseEditor != null) {
      responseEditor.setNodes(nodes);
    }
  }

  public Component getComponent() {
    return panel;
  }

  /**
   * Ready only when the base frame is ready and each editor that is present reports that it can
   * show; a null responseEditor is skipped.
   */
  public boolean isReady() {
    if (super.isReady()) {
      if (!requestEditor.canShow()) return false;
      if (responseEditor != null) {
        if (!responseEditor.canShow()) return false;
      }
      return true;
    }
    return false;
  }

  public void refresh() {
    super.refresh();
    // Edit highlights are cleared only after the content has been dropped.
    requestEditor.clear();
    if (responseEditor != null) {
      responseEditor.clear();
    }
  }
}
