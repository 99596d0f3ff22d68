/*
 * Detail frame for Path nodes in a validation session. It accepts only Path objects and shows them
 * in a ValidatorPathPanel, which puts host and path rows above the validation summary.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.gui.transaction.frames.AbstractTransactionFrame;
import com.xk72.charles.gui.transaction.general.DetailViewModel;
import com.xk72.charles.model.Path;

/**
 * <p>Shows basic details about a given host or path in the validation
 * results.</p>
 */
public final class ValidatorPathFrame extends AbstractTransactionFrame {
  public ValidatorPathFrame(NodeSelectionListener navigator) {
    super(navigator);
  }

  @Override
  public final boolean accepts(Object object) {
    return object instanceof Path;
  }

  @Override
  protected final DetailViewModel getPrevious() {
    return new ValidatorPathPanel();
  }
}
