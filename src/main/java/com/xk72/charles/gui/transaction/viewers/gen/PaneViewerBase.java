/*
 * Base for tabs that render text in an EditorPaneViewer: subclasses pass their text to createView,
 * which hands it to setContent and returns that result. Search hits whose getWhere is 2 or 8 map
 * to index 0. The matching selection runs later on the event dispatch thread through a
 * SearchHitSelector. Mouse listeners are attached to the editor pane itself.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.EditorPaneViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;

import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;

public abstract class PaneViewerBase extends AbstractScrollPaneTransactionViewer {
  protected EditorPaneViewer viewer;
  
  public PaneViewerBase(EditorPaneViewer viewer) {
    this.viewer = viewer;
  }
  
  protected final ViewResult createView(String text) {
    return this.viewer.setContent(text);
  }


  @Override
  public final Integer getHitIndex(ModelNodeHit hit) {
    if (hit.getWhere() == 2 || hit.getWhere() == 8)
      return new Integer(0); 
    return null;
  }
  
  @Override
  public final void onSearchHit(ModelNodeHit hit) {
    SwingUtilities.invokeLater(new SearchHitSelector(this, hit));
  }


  @Override
  public final void addMouseListener(MouseListener listener) {
    this.viewer.getEditorPane().addMouseListener(listener);
  }

}
