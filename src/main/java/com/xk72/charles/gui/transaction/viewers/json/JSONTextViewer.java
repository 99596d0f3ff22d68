/*
 * Shows a message body as raw text in a JavaScript editor pane and selects search hits in it.
 * buildView feeds the prepared body text to that pane. onSearchHit queues a SelectHitRunnable so
 * the selection is made later on the Swing event thread.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.EditorPaneViewer;
import com.xk72.charles.gui.transaction.viewers.gen.JavaScriptViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.model.Transaction;
import com.renleto.util.TextUtils;

import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;

public class JSONTextViewer extends AbstractJsonViewer
{
  protected EditorPaneViewer textViewer;

  public JSONTextViewer()
  {
    this(false);
  }

  public JSONTextViewer(boolean creatingHeaderViewer)
  {
    textViewer = new JavaScriptViewer(creatingHeaderViewer);    
  }

  @Override
  public final String getTitle()
  {
    return "JSON Text";
  }

  @Override
  public ViewResult buildView(Transaction transaction, int messageType)
  {

    String content = getBodyText(transaction, messageType);
    // A null result from TextUtils.prepareText produces no view.
    if ((content = TextUtils.prepareText(content)) != null)
      return textViewer.setContent(content);
    else
      return null;
  }

  @Override
  public final Integer getHitIndex(ModelNodeHit matchHit)
  {
    // Only hits whose where value is 2 or 8 map to this viewer, and they map to index 0.
    int where = matchHit.getWhere();
    if (where != 2 && where != 8)
      return null;
    else
      return new Integer(0);
  }

  @Override
  public final void onSearchHit(ModelNodeHit hit)
  {
    // Deferred so that focus and selection happen on the event thread after the work already
    // queued there.
    SwingUtilities.invokeLater(new SelectHitRunnable(this, hit));
  }

  @Override
  public final void addMouseListener(MouseListener listener)
  {
    textViewer.getEditorPane().addMouseListener(listener);
  }
}
