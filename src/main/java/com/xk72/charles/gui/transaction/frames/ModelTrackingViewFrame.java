/*
 * Keeps the frame registered as a model listener and a descendant listener on its current content,
 * which is a single ModelNode or an array of them. setCurrent moves the listeners from the old
 * content to the new one before storing it. Every listener callback goes to scheduleUpdate, which
 * gathers change events into updates posted to the Swing event thread and works with
 * PendingUpdateRunnable through the pending, scheduled and dirty flags.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelListener;
import com.xk72.charles.model.ModelNode;

import javax.swing.SwingUtilities;

public abstract class ModelTrackingViewFrame extends TransactionFrameBase implements ModelDescendantListener, ModelListener {

  boolean pending;
  boolean scheduled;
  boolean dirty;

  public ModelTrackingViewFrame(NodeSelectionListener selectionListener) {
    super(selectionListener);
  }

  @Override
  protected final void setCurrent(Object content) {
    Object current = getCurrent();
    // Content that is not a ModelNode array is cast to ModelNode, so any other type fails with a
    // ClassCastException.
    if (current != null) {
      if (current instanceof ModelNode[]) {
        removeListeners((ModelNode[]) current);
      } else {
        ((ModelNode) current).removeModelListener(this);
        ((ModelNode) current).removeModelDescendantListener(this);
      }
    }
    if (content != null) {
      if (content instanceof ModelNode[]) {
        // Listeners are removed before they are added, so content that already has this frame
        // registered does not rely on add ignoring duplicates.
        removeListeners((ModelNode[]) content);
        addListeners((ModelNode[]) content);
      } else {
        ((ModelNode) content).removeModelListener(this);
        ((ModelNode) content).removeModelDescendantListener(this);

        ((ModelNode) content).addModelListener(this);
        ((ModelNode) content).addModelDescendantListener(this);
      }
    }
    super.setCurrent(content);
  }

  private void addListeners(ModelNode[] nodes) {
    for (ModelNode node : nodes) {
      node.addModelListener(this);
      node.addModelDescendantListener(this);
    }
  }

  private void removeListeners(ModelNode[] nodes) {
    for (ModelNode node : nodes) {
      node.removeModelListener(this);
      node.removeModelDescendantListener(this);
    }
  }

  private synchronized void scheduleUpdate() {
    // The first event posts one runnable and sets scheduled. Later events post nothing, and they
    // mark dirty only while pending is set.
    if (!scheduled) {
      scheduled = true;
      SwingUtilities.invokeLater(new PendingUpdateRunnable(this));
    } else if (pending) {
      dirty = true;
    }
  }

  @Override
  public void modelChanged(ModelEvent modelEvent) {
    scheduleUpdate();
  }

  @Override
  public void modelChildAdded(ModelEvent modelEvent) {
    scheduleUpdate();
  }

  @Override
  public void modelChildRemoved(ModelEvent modelEvent) {
    scheduleUpdate();
  }

  @Override
  public void modelDescendantAdded(ModelEvent modelEvent) {
    scheduleUpdate();
  }

  @Override
  public void modelDescendantChanged(ModelEvent modelEvent) {
    scheduleUpdate();
  }

  @Override
  public void modelDescendantRemoved(ModelEvent modelEvent) {
    scheduleUpdate();
  }

  // Clears the dirty flag on behalf of the scheduled update runnable
  static boolean clearDirty(ModelTrackingViewFrame frame, boolean value) {
    // The argument is ignored and false is always returned.
    frame.dirty = false;
    return false;
  }
}
