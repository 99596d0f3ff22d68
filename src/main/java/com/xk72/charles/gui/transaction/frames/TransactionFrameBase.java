/*
 * Base of the transaction frames. It keeps the current and previous content and loads new content
 * through setContent, which stores it with setCurrent and then builds the view with setModel. In
 * an unlicensed session, once more than SPLASH_DELAY_MILLIS milliseconds have passed since the
 * class loaded, content is instead parked in the static pendingValue and pendingFrame, and a
 * SplashWindow is shown with a FrameUpdateTask for the frame.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.LicenseUtil;
import com.xk72.charles.gui.SplashWindow;
import com.xk72.charles.gui.lib.ActionRegistry;
import com.xk72.charles.gui.lib.Savable;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.cache.NodeSelectionListener;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

public abstract class TransactionFrameBase implements Savable {

  private static final long SPLASH_DELAY_MILLIS = 240320;

  static Object pendingValue;
  static TransactionFrameBase pendingFrame;
  static long startTime = System.currentTimeMillis();

  protected NodeSelectionListener selectionListener;

  private Object currentValue;
  private Object previousValue;

  public TransactionFrameBase(NodeSelectionListener selectionListener) {
    this.selectionListener = selectionListener;
  }

  public abstract Component getComponent();

  public abstract boolean accepts(Object obj);

  public final void reselect() {
    if (currentValue != null) {
      setContent(currentValue);
    }
  }

  public final void setContent(final Object content) {
    if (currentValue != null) {
      // The outgoing content becomes previousValue and is cleared through setCurrent, which lets
      // subclasses detach from it.
      previousValue = currentValue;
      setCurrent(null);
    }
    // Unlicensed sessions defer the content behind the splash window once the delay has passed
    if (!LicenseUtil.isLicensed() && System.currentTimeMillis() - startTime > SPLASH_DELAY_MILLIS) {
      // Only the first deferred call opens the splash; later calls only replace the parked content
      // and frame, so the last call wins. A null content leaves pendingValue null, so the next
      // call opens the splash again.
      if (pendingValue == null) {
        pendingValue = content;
        pendingFrame = this;
        final Window parentWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        SplashWindow.show(parentWindow, new FrameUpdateTask(this));
      } else {
        pendingValue = content;
        pendingFrame = this;
      }
      return;
    }
    // setCurrent runs before setModel, so the current value is already set while the view is
    // built.
    setCurrent(content);
    setModel(content);
  }

  protected void setCurrent(Object content) {
    currentValue = content;
  }

  public final Object getCurrent() {
    return currentValue;
  }

  private Object getPrevious() {
    return previousValue;
  }

  protected abstract void setModel(Object content);

  public void refresh() {
    if (currentValue != null) {
      setCurrent(null);
    }
    previousValue = null;
  }

  public boolean isReady() {
    return true;
  }

  private static void reportError(String message) {
    CharlesContext.getInstance().error(message);
  }

  @Override
  public void switchActions(ActionRegistry actionRegistry) {
    // The registry's "view" menu must be a ViewMenu, and it is passed to the subclass to fill.
    ViewMenu viewMenu = (ViewMenu) actionRegistry.getMenu("view");
    populateMenu(viewMenu);
  }

  protected abstract void populateMenu(ViewMenu viewMenu);

  // Clears the pending content on behalf of the deferred update task
  static Object access$500(Object value) {
    pendingValue = null;
    return null;
  }

  // Clears the pending frame on behalf of the deferred update task
  static TransactionFrameBase access$600(TransactionFrameBase frame) {
    pendingFrame = null;
    return null;
  }
}
