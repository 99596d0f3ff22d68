/*
 * Detail frame for a group of selected nodes. It accepts any List and shows it in a new
 * ValidatorSummaryPanel with request, warning and error counts.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.gui.transaction.frames.AbstractTransactionFrame;
import com.xk72.charles.gui.transaction.general.DetailViewModel;

import java.util.List;

/**
 * <p>This frame shows a summary of validation results for a list of
 * nodes.</p>
 */
public final class ValidatorSummaryFrame extends AbstractTransactionFrame {
  public ValidatorSummaryFrame(NodeSelectionListener navigator) {
    super(navigator);
  }

  @Override
  public final boolean accepts(Object object) {
    return object instanceof List;
  }

  @Override
  protected final DetailViewModel getPrevious() {
    return new ValidatorSummaryPanel();
  }
}
