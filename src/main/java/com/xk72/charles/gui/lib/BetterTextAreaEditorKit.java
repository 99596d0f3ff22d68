/*
 * Styled editor kit that returns a single StyledViewFactory, built once per kit from the kit
 * itself, and that keeps a reference to its owning text area.
 */
package com.xk72.charles.gui.lib;

import javax.swing.text.StyledEditorKit;
import javax.swing.text.ViewFactory;

class BetterTextAreaEditorKit extends StyledEditorKit {
  final ViewFactory viewFactory;  
  final BetterTextArea owner;
  BetterTextAreaEditorKit(BetterTextArea owner) {
    super();
    this.owner = owner;
    this.viewFactory = new StyledViewFactory(this);
  }
  @Override
  public ViewFactory getViewFactory() {
    return viewFactory;
  }
}
