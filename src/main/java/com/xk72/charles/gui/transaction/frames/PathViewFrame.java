/*
 * Transaction frame for Path models: its first tab is a PathInfoPanel supplied through
 * getPrevious(), and accepts() limits the frame to Path instances.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.gui.transaction.general.DetailViewModel;
import com.xk72.charles.gui.transaction.general.PathInfoPanel;
import com.xk72.charles.model.Path;

public final class PathViewFrame extends AbstractTransactionFrame
{
  public PathViewFrame(NodeSelectionListener nodeSelectionListener)
  {
    super(nodeSelectionListener);
  }

  // Overrides of AbstractTransactionFrame

  @Override
  protected final DetailViewModel getPrevious()
  {
    // Creates a new panel on every call; the superclass constructor calls this once per frame.
    return new PathInfoPanel();
  }

  @Override
  public final boolean accepts(Object model)
  {
    return model instanceof Path;
  }

  // private methods

  private static PathInfoPanel createTransactionPanel()
  {
    PathInfoPanel previousPanel = new PathInfoPanel();
    return previousPanel;
  }
}
