package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.gui.transaction.general.AbstractGeneralPanel;
import com.xk72.charles.gui.transaction.general.GeneralViewer;
import com.xk72.charles.gui.transaction.general.PathGeneralPanel;
import com.xk72.charles.model.Path;

public final class PathViewFrame extends AbstractTransactionFrame
{
  public PathViewFrame(NodeSelectionListener nodeSelectionListener)
  {
    super(nodeSelectionListener);
  }

  // Overrides of AbstractTransactionFrame

  @Override
  protected final AbstractGeneralPanel getPrevious()
  {
    // Called from the superclass constructor, so this returns a new panel and does not touch
    // fields of this class.
    return new PathGeneralPanel();
  }

  @Override
  public final boolean accepts(Object model)
  {
    // Only Path models are shown in this frame; other models are left to other frames.
    return model instanceof Path;
  }

  // private methods

  private static GeneralViewer createTransactionPanel()
  {
    PathGeneralPanel previousPanel = new PathGeneralPanel();
    return previousPanel;
  }
}
