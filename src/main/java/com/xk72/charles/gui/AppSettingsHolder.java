/*
 * Swing-side context that sends the shared CharlesContext callbacks (errors, info, status, option
 * prompts) to the event thread and owns the splash window and the host focus registry. Status
 * messages go to the splash window while splashWindow is set. closeSplash queues a SplashCloseTask
 * that closes the window and clears the field, after which StatusMessageTask falls back to the
 * frame. The focus registry exists only once onProxyManagerReady has run.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.CharlesGUIFileManager;
import com.xk72.charles.SessionManager;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.gui.sessionactions.SessionAwareAction;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.session.LocationFilterRegistry;
import com.xk72.charles.gui.ssl.PKCS12CertificateLoaderWithGUI;

import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public final class AppSettingsHolder extends CharlesContext {
  private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.CharlesGUIContext");

  /**
   * Read by StatusMessageTask and cleared by SplashCloseTask; while non-null, status text is shown
   * on the splash.
   */
  SplashWindow splashWindow;
  LocationFilterRegistry sessionContext;
  private final Object optionsLock = new Object();

  /**
   * Casts the shared context instance, so it throws ClassCastException if another CharlesContext
   * subclass was installed.
   */
  public static AppSettingsHolder getInstance() {
    return (AppSettingsHolder) instance;
  }

  final void showSplash() {
    UIUtils.runOnEventThread(new SplashShower(this));
  }

  final void closeSplash() {
    SwingUtilities.invokeLater(new SplashCloseTask(this));
  }

  final SplashWindow getSplashWindow() {
    return splashWindow;
  }

  protected final void onProxyManagerReady() {
    super.onProxyManagerReady();

    // Built only after super has run, seeded with the current focus hosts and then kept current
    // through focusConfiguration changes; getHostFocusManager returns null before this point.
    sessionContext = new LocationFilterRegistry();

    final
    CharlesConfiguration configuration = getConfiguration();
    sessionContext.setConfiguration(configuration.getFocusConfiguration().getHosts());
    configuration.addPropertyChangeListener(
        "focusConfiguration",
        new FocusConfigListener(this)
    );
  }

  protected final com.xk72.charles.handlers.DefaultHandler createDefaultHandler() {
    return new SessionAwareAction();
  }

  protected final void initSslManager() {
    setSslManager(new PKCS12CertificateLoaderWithGUI());
  }

  public final void activate() {
    try {
      CharlesFrame.findCurrent().bringToFront();
    } catch (NoCharlesFrameException e) {
      logger.warning("No CharlesFrame found in activate()");
    }
  }

  public final void error(String error, String title, Throwable cause) {
    UIUtils.runOnEventThread(new ErrorDialogRunner(this, title, cause, error));
  }

  public final void info(String info, String title) {
    UIUtils.runOnEventThread(new InfoDialogRunner(this, title, info));
  }

  public final void status(String message) {
    SwingUtilities.invokeLater(new StatusMessageTask(this, message));
  }

  public final int options(String prompt,
                           String severity,
                           String detail,
                           int defaultOption,
                           String[] controls,
                           String imageName) {
    // The lock allows one prompt at a time; the task writes the chosen option into the one-element
    // array, which is read after runOnEventThread returns.
    synchronized (optionsLock) {
      final int[] option = new int[1];
      UIUtils.runOnEventThread(new ShowOptionPaneTask(this, detail, option, severity, prompt, defaultOption, controls, imageName));

      return option[0];
    }
  }

  protected final SessionManager createFileManager() {
    return new CharlesGUIFileManager();
  }

  public final LocationFilterRegistry getHostFocusManager() {
    return sessionContext;
  }
}
