/*
 * Builds the main window. The constructor assembles the menus, the tabbed desktop and the status
 * bar, and ties listeners to the interface and startup settings and to the proxy and file
 * managers. It then shows the window and, if startup asks, opens a new recording session. The
 * constructor stores the frame in a static field, so the static accessors give null before it runs
 * (getCharlesFrame throws instead) and give the last frame built after it. Session windows follow
 * the file manager's callbacks, and updateDesktop hands the shared session actions to whichever
 * window is selected. Each settings menu item builds fresh panels for a new dialog every time it
 * runs.
 */
package com.xk72.charles.gui;

import com.ixvedor.session.SessionActions;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.SessionFileHandler;
import com.xk72.charles.config.StartupConfiguration;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.frames.ActiveConnectionsFrame;
import com.xk72.charles.gui.frames.ErrorLogFrame;
import com.xk72.charles.gui.lib.ClosableComponent;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.Savable;
import com.xk72.charles.gui.lib.TabbedDesktopPane;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.menus.AbstractWindowMenu;
import com.xk72.charles.gui.menus.EditMenu;
import com.xk72.charles.gui.menus.FileMenu;
import com.xk72.charles.gui.menus.HelpMenu;
import com.xk72.charles.gui.menus.ProxyMenu;
import com.xk72.charles.gui.menus.ToolsMenu;
import com.xk72.charles.gui.session.AbstractSessionFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.settings.ACLSettingsPanel;
import com.xk72.charles.gui.settings.ExternalProxySettingsPanel;
import com.xk72.charles.gui.settings.PromptsSettingsPanel;
import com.xk72.charles.gui.settings.ProxySettingsPanel;
import com.xk72.charles.gui.settings.RecordingSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.gui.settings.SslSettingsController;
import com.xk72.charles.gui.settings.StartupSettingsPanel;
import com.xk72.charles.gui.settings.UISettingsPanel;
import com.xk72.charles.gui.settings.ViewersSettingsPanel;
import com.xk72.charles.macos.MacOSIntegrations;
import com.xk72.charles.model.Session;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * The main window: menu bar, toolbar, the tabbed desktop holding the session and tool windows,
 * and the status bar. There is one per program; the static accessors return it.
 */
public final class CharlesFrame extends JFrame {
   /**
    * Written only by the constructor; every static accessor below reads it.
    */
   private static CharlesFrame instance;

   /**
    * These fields are package-private, so other classes in this package can read them.
    */
   final CharlesContext ctx;
   final TabbedDesktopPane desktop;
   final StatusPanelLabel statusLabel;
   final StatusPanelLabel memoryIndicatorLabel;
   final StatusPanelLabel webInterfaceIndicatorLabel;
   final StatusPanelLabel loggingLevelLabel;
   /**
    * Its viewMenu goes into the menu bar, and updateDesktop resets it and hands it to the selected
    * window.
    */
   private final SessionActions actionSwitchboard;
   private final SessionPane sessionPane;
   private final JMenuBar menuBar;
   private HelpMenu helpMenu;
   /**
    * The last selection passed to updateDesktop, kept as the old value for the next
    * "selectedFrame" event.
    */
   private ClosableComponent selectedFrame;
   private final ErrorLogFrame errorLogFrame;
   /**
    * Stays null until the Active Connections item is first used; after that the same frame is
    * reused.
    */
   private ActiveConnectionsFrame activeConnectionsFrame;

   public final Action newSessionAction = new AbstractAction("New Session") {
      public void actionPerformed(ActionEvent e) {
         ctx.getFileManager().createSession();
      }
   };

   public final Action quitAction = new AbstractAction("Quit") {
      public void actionPerformed(ActionEvent e) {
         ctx.exit(0, false);
      }
   };

   /**
    * Fresh panels are built on every run, because actionPerformed calls createPanels each time the
    * item is chosen.
    */
   public final Action preferencesAction = new SettingsAction("Preferences\u2026") {
      SettingsPanel[] createPanels() {
         return new SettingsPanel[]{new UISettingsPanel(), new StartupSettingsPanel(), new PromptsSettingsPanel(), new ViewersSettingsPanel()};
      }
   };

   public final Action aboutCharlesAction = new AbstractAction("About Charles") {
      public void actionPerformed(ActionEvent e) {
         ExtendedJOptionPane.showMessageDialog(CharlesFrame.this,
               "Charles " + ctx.getVersionName() + "\nAn HTTP and HTTPS debugging proxy.",
               "About Charles", JOptionPane.INFORMATION_MESSAGE);
      }
   };

   public final Action recordingSettingsAction = new SettingsAction("Recording Settings\u2026") {
      SettingsPanel[] createPanels() {
         return new RecordingSettingsPanel().getPanels();
      }
   };

   public final Action proxySettingsAction = new SettingsAction("Proxy Settings\u2026") {
      SettingsPanel[] createPanels() {
         return new ProxySettingsPanel().getPanels();
      }
   };

   public final Action sslSettingsAction = new SettingsAction("SSL Proxying Settings\u2026") {
      SettingsPanel[] createPanels() {
         return new SslSettingsController().getPanels();
      }
   };

   public final Action accessControlSettingsAction = new SettingsAction("Access Control Settings\u2026") {
      SettingsPanel[] createPanels() {
         return new SettingsPanel[]{new ACLSettingsPanel()};
      }
   };

   public final Action externalProxySettingsAction = new SettingsAction("External Proxy Settings\u2026") {
      SettingsPanel[] createPanels() {
         return new SettingsPanel[]{new ExternalProxySettingsPanel()};
      }
   };

   public CharlesFrame(CharlesContext ctx) {
      super("Charles " + ctx.getVersionName());
      this.ctx = ctx;
      // Set before anything else is built, so a static accessor called during construction already
      // returns this partly built frame.
      instance = this;

      // Built before the menu bar, which takes this object's View menu.
      actionSwitchboard = new SessionActions(this);
      desktop = new TabbedDesktopPane(JTabbedPane.TOP);

      // The one Error Log window, which the Window menu shows on demand.
      errorLogFrame = new ErrorLogFrame();
      errorLogFrame.attachToStdOutAndErr();

      statusLabel = new StatusPanelLabel(" ", true);
      memoryIndicatorLabel = new StatusPanelLabel("", true);
      webInterfaceIndicatorLabel = new StatusPanelLabel("Web Interface", true);
      loggingLevelLabel = new StatusPanelLabel("", true);

      menuBar = new JMenuBar();
      UIUtils.styleMenuBar(menuBar);
      menuBar.add(new FileMenu("File", this));
      menuBar.add(new EditMenu("Edit", this));
      menuBar.add(actionSwitchboard.viewMenu);
      menuBar.add(new ProxyMenu("Proxy", this));
      menuBar.add(new ToolsMenu("Tools", this));
      AbstractWindowMenu windowMenu = new AbstractWindowMenu("Window") {
      };
      windowMenu.addSeparator();
      // The frame is registered with the proxy manager once, when it is created; later uses only
      // show it again.
      windowMenu.add(new AbstractAction("Active Connections") {
         public void actionPerformed(ActionEvent e) {
            if (activeConnectionsFrame == null) {
               activeConnectionsFrame = new ActiveConnectionsFrame();
               CharlesFrame.this.ctx.getProxyManager().addProxyListener(activeConnectionsFrame);
            }
            showFrame(activeConnectionsFrame);
         }
      });
      windowMenu.add(new AbstractAction("Error Log") {
         public void actionPerformed(ActionEvent e) {
            showFrame(errorLogFrame);
         }
      });
      // As a container listener, the Window menu hears frames being added to and removed from the
      // desktop.
      desktop.addContainerListener(windowMenu);
      menuBar.add(windowMenu);
      helpMenu = new HelpMenu("Help", this);
      menuBar.add(helpMenu);
      // Runs after every menu is added, so the View and Window menus are styled too;
      // recreateHelpMenu styles its replacement itself.
      for (int i = 0; i < menuBar.getMenuCount(); i++) {
         UIUtils.styleMenu(menuBar.getMenu(i));
      }
      setJMenuBar(menuBar);

      sessionPane = new SessionPane(this, ctx);

      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(sessionPane, BorderLayout.NORTH);
      getContentPane().add(desktop.getPanel(), BorderLayout.CENTER);
      getContentPane().add(createStatusBar(), BorderLayout.SOUTH);

      desktop.addChangeListener(new DesktopChangeListener(this));
      // Starts the actions in the same reset state that updateDesktop sets before each selection.
      actionSwitchboard.reset();

      UserInterfaceConfiguration uiConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();
      StartupConfiguration startupConfiguration = ctx.getConfiguration().getStartupConfiguration();
      // Each setting is applied now and then listened to, so the window matches the current value
      // and follows later changes.
      setAlwaysOnTop(uiConfiguration.isAlwaysOnTop());
      uiConfiguration.addPropertyChangeListener("alwaysOnTop", new AlwaysOnTopListener(this));
      memoryIndicatorLabel.setVisible(uiConfiguration.isShowMemoryUsage());
      uiConfiguration.addPropertyChangeListener("showMemoryUsage", new MemoryIndicatorListener(this));
      startupConfiguration.addPropertyChangeListener("loggingLevel", new FrameRefreshListener(this));
      ctx.getProxyManager().addProxyListener(new RequestStatusListener(this, ctx));
      ctx.getFileManager().addListener(new SessionFrameOpener());

      // Closing the window does not dispose it; the window adapter added next decides what a close
      // does.
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      addWindowListener(new MainWindowAdapter(this, ctx));

      Rectangle screenBounds = getScreenBounds();
      // The size is capped at 1100 by 760 but never exceeds the usable screen: a 1024 by 740 area
      // gives exactly 1024 by 740.
      setSize(Math.min(1100, screenBounds.width), Math.min(760, screenBounds.height));
      // A null argument centres the window on the screen.
      setLocationRelativeTo(null);
      // Run before the window is shown, so the logging label is right when the window first
      // appears.
      refresh();
      setVisible(true);

      // The instance is type-checked before the cast to the GUI integration class.
      if (MacOSIntegrations.isSupported() && MacOSIntegrations.getInstance() instanceof com.xk72.charles.macos.gui.MacOSIntegration) {
         ((com.xk72.charles.macos.gui.MacOSIntegration) MacOSIntegrations.getInstance()).installHandlers(this);
         MacOSIntegrations.getInstance().enableFullScreen(this, startupConfiguration);
      }

      // Read once here; this constructor registers no listener for later changes of showTrayIcon.
      if (uiConfiguration.isShowTrayIcon()) {
         TrayIconSupport.install(this, ctx);
      }

      // The new session is also made the one the proxy records into.
      if (startupConfiguration.isNewSession()) {
         Session session = ctx.getFileManager().createSession();
         ctx.getProxyManager().setRecordingSession(session);
      }
   }

   private JPanel createStatusBar() {
      JPanel statusBar = new JPanel();
      statusBar.setLayout(new BoxLayout(statusBar, BoxLayout.X_AXIS));
      statusBar.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
      statusBar.add(statusLabel);
      // The glue keeps the status text on the left and pushes the indicators after it to the right
      // edge.
      statusBar.add(Box.createHorizontalGlue());

      loggingLevelLabel.setEtched(true);
      loggingLevelLabel.setToolTipText("Double-click to reset the logging level");
      loggingLevelLabel.addMouseListener(new LoggingLevelMouseListener(this));
      statusBar.add(loggingLevelLabel);

      webInterfaceIndicatorLabel.setEtched(true);
      webInterfaceIndicatorLabel.setVisible(false);
      statusBar.add(webInterfaceIndicatorLabel);

      memoryIndicatorLabel.setEtched(true);
      memoryIndicatorLabel.setToolTipText("Memory in use; click to collect garbage");
      memoryIndicatorLabel.addMouseListener(new GcMouseListener(this));
      statusBar.add(memoryIndicatorLabel);
      // Ticks every 2000 ms, and with an initial delay of 0 the first reading appears at once. A
      // Swing Timer fires on the event thread, and a tick does nothing while the label is hidden.
      Timer memoryTimer = new Timer(2000, new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            if (memoryIndicatorLabel.isVisible()) {
               Runtime runtime = Runtime.getRuntime();
               // Used memory is allocated minus free, cut down to whole megabytes: 512 MiB
               // allocated with 200 MiB free shows 312 MB.
               long usedMegabytes = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
               memoryIndicatorLabel.setText(usedMegabytes + " MB / " + runtime.maxMemory() / (1024 * 1024) + " MB");
            }
         }
      });
      memoryTimer.setInitialDelay(0);
      memoryTimer.start();
      return statusBar;
   }

   /**
    * Opens a session window for each session the file manager creates or reads; a new session
    * is also kept within the recording limit.
    */
   private final class SessionFrameOpener implements SessionFileHandler {
      public void onSessionOpened(final Session session) {
         new ApplicationWindow(session);
         // File manager callbacks may come from any thread, so the desktop is changed only on the
         // event thread.
         runOnEventThread(new Runnable() {
            public void run() {
               addFrame(new SessionFrame(session));
            }
         });
      }

      public void onSessionSavedAs(final Session session, final File file) {
         runOnEventThread(new Runnable() {
            public void run() {
               addFrame(new SessionFrame(session, file));
            }
         });
      }

      public void onSessionClosed(final Session session) {
         runOnEventThread(new Runnable() {
            public void run() {
               // The frame is found by session identity; if no frame shows the session, nothing is
               // removed.
               SessionFrame sessionFrame = findSessionFrame(session);
               if (sessionFrame != null) {
                  desktop.removeFrame(sessionFrame);
               }
            }
         });
      }
   }

   /**
    * Opens a settings dialog over the main window with the panels it creates.
    */
   private abstract class SettingsAction extends AbstractAction {
      SettingsAction(String name) {
         super(name);
      }

      abstract SettingsPanel[] createPanels();

      public void actionPerformed(ActionEvent e) {
         // The menu name without its ellipsis becomes the dialog title: "Proxy Settings…" gives
         // "Proxy Settings".
         String title = ((String) getValue(NAME)).replace("\u2026", "");
         new SettingsDialog(CharlesFrame.this, title, createPanels()).setVisible(true);
      }
   }

   private static void runOnEventThread(Runnable runnable) {
      // Already on the event thread, the task runs at once and in order; from any other thread it
      // is queued to run there later.
      if (SwingUtilities.isEventDispatchThread()) {
         runnable.run();
      } else {
         SwingUtilities.invokeLater(runnable);
      }
   }

   /**
    * These four accessors all return the same field, null before the constructor runs;
    * getCharlesFrame throws instead.
    */
   public static CharlesFrame getInstance() {
      return instance;
   }

   public static CharlesFrame getMainFrame() {
      return instance;
   }

   public static CharlesFrame getMainWindow() {
      return instance;
   }

   public static CharlesFrame getFrame() {
      return instance;
   }

   public static CharlesFrame getCharlesFrame() throws NoCharlesFrameException {
      if (instance == null) {
         throw new NoCharlesFrameException();
      }
      return instance;
   }

   public static CharlesFrame findCurrent() throws NoCharlesFrameException {
      return getCharlesFrame();
   }

   /**
    * The usable area of the screen the main window is on, or of the default screen before it
    * exists.
    */
   public static Rectangle getScreenBounds() {
      // The screen insets, such as a taskbar or a menu bar, are taken off each edge: a 1920 by
      // 1080 screen at 0,0 with a top inset of 25 gives 0, 25, 1920, 1055.
      if (instance != null && instance.getGraphicsConfiguration() != null) {
         Rectangle bounds = instance.getGraphicsConfiguration().getBounds();
         Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(instance.getGraphicsConfiguration());
         return new Rectangle(bounds.x + insets.left, bounds.y + insets.top, bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
      }
      return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
   }

   /**
    * Called when the desktop's selection changes: the shared actions and the View menu are handed
    * to the newly selected window, and "selectedFrame" listeners are told.
    */
   static void updateDesktop(CharlesFrame frame, ClosableComponent selected) {
      // Reset comes first, so when the new window is not Savable, no action stays bound to the
      // window that was selected before.
      frame.actionSwitchboard.reset();
      if (selected instanceof Savable) {
         ((Savable) selected).switchActions(frame.actionSwitchboard);
      }
      // The old value is read before the field is overwritten, so the event carries both values.
      ClosableComponent old = frame.selectedFrame;
      frame.selectedFrame = selected;
      frame.firePropertyChange("selectedFrame", old, selected);
   }

   public SessionActions getActionSwitchboard() {
      return actionSwitchboard;
   }

   public ClosableComponent getSelectedFrame() {
      // Reads the desktop directly, not the selectedFrame field.
      return (ClosableComponent) desktop.getSelectedComponent();
   }

   /**
    * Unlike showFrame, this adds the frame without first checking whether the desktop already
    * holds it.
    */
   public void addFrame(ClosableComponent frame) {
      desktop.addFrame(frame);
      desktop.selectFrame(frame);
   }

   /**
    * Selects the frame, adding it to the desktop first if it is not open.
    */
   private void showFrame(ClosableComponent frame) {
      // The check means a frame that is already open is only selected, never added a second time.
      if (!desktop.getFrames().contains(frame)) {
         desktop.addFrame(frame);
      }
      desktop.selectFrame(frame);
   }

   public SessionFrame findSessionFrame(Session session) {
      for (ClosableComponent frame : desktop.getFrames()) {
         // Sessions are compared by identity, not equals; null is returned when no frame matches.
         if (frame instanceof SessionFrame && ((SessionFrame) frame).getSession() == session) {
            return (SessionFrame) frame;
         }
      }
      return null;
   }

   public void bringToFront() {
      if (!isVisible()) {
         setVisible(true);
      }
      // Only the ICONIFIED bit is cleared, so other state bits survive: MAXIMIZED_BOTH with
      // ICONIFIED becomes just MAXIMIZED_BOTH.
      if ((getExtendedState() & ICONIFIED) != 0) {
         setExtendedState(getExtendedState() & ~ICONIFIED);
      }
      toFront();
      requestFocus();
   }

   public void bringToFront(AbstractSessionFrame sessionFrame) {
      desktop.selectFrame(sessionFrame);
      bringToFront();
   }

   public void status(String text) {
      // Callable from any thread; the text is set on the event thread.
      runOnEventThread(new StatusTextUpdater(this, text));
   }

   /**
    * Shows the logging level in the status bar while one is set at startup.
    */
   public void refresh() {
      Level level = ctx.getConfiguration().getStartupConfiguration().getLoggingLevel();
      loggingLevelLabel.setText(level != null ? "Logging: " + level.getName() : "");
      // The label is hidden when no logging level is set, rather than left showing an empty box.
      loggingLevelLabel.setVisible(level != null);
   }

   public void recreateHelpMenu() {
      // The old position is kept so the new menu goes back in the same place; with File, Edit,
      // View, Proxy, Tools, Window and Help that is index 6.
      int index = menuBar.getComponentIndex(helpMenu);
      menuBar.remove(helpMenu);
      helpMenu = new HelpMenu("Help", this);
      UIUtils.styleMenu(helpMenu);
      menuBar.add(helpMenu, index);
      // The menu bar is laid out and redrawn after the swap.
      menuBar.revalidate();
      menuBar.repaint();
   }
}
