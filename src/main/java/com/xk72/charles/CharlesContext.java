/*
 * Holds the single application context that loads settings, profiles, credential stores and SSL
 * setup, then starts the proxy, its handlers and its tools. The constructor registers the instance
 * for getInstance and refuses a second one. Callers must run init before start, because start's
 * tool loading needs the tool class names and the configuration that init reads. stop restores the
 * system proxy settings and saves, and exit asks every registered Confirmable before it calls stop
 * and System.exit. Subclasses change behaviour through the protected factory and hook methods and
 * by overriding the three-argument error method.
 */
package com.xk72.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.RegistrationConfiguration;
import com.xk72.charles.ssl.PKCS12CertificateLoader;
import com.xk72.charles.ssl.SSLManager;
import com.xk72.charles.store.CharlesPasswordStoreException;
import com.xk72.charles.tools.CharlesToolProvider;
import com.xk72.charles.tools.lib.CharlesTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CharlesContext {
   private static final Logger logger = Logger.getLogger("com.xk72.charles.CharlesContext");

   /**
    * Added to java.protocol.handler.pkgs in start so that the JVM also searches this package for
    * URL protocol handlers.
    */
   private static final String protocolsPackage = "com.xk72.charles.protocols";

   private CharlesConfiguration configuration;
   private String versionName;
   private String userToolClassNames;
   private String proxyToolClassNames;
   /**
    * Every tool that was created, from both class-name lists and from all providers, without the
    * null separators that userTools and proxyTools may hold; it stays null until start runs
    * initTools.
    */
   private List<CharlesTool> allTools;
   private List<CharlesTool> userTools;
   private List<CharlesTool> proxyTools;
   private ProxyManager proxyManager;
   /**
    * Built by the overridable createFileManager while the field initialisers run, before the
    * constructor body and before any subclass field is set, so an override must not read its own
    * fields.
    */
   private final SessionManager fileManager = createFileManager();
   protected static CharlesContext instance;
   private ResourceBundle bundle;
   /**
    * Set while an exit is in progress, so a second exit call returns false instead of asking the
    * listeners again.
    */
   private boolean exiting;
   private List<Confirmable> listeners;
   private SSLManager sslManager;
   private com.xk72.charles.store.PasswordStore passwordStore;
   private com.xk72.charles.store.FileStore fileStore;

   protected CharlesContext() {
      // getInstance returns null until the first construction; a second construction throws here,
      // after the field initialisers have already run.
      if (instance != null) {
         throw new IllegalStateException("CharlesContext has already been constructed");
      }
      instance = this;
   }

   protected SessionManager createFileManager() {
      return new DefaultFileManager();
   }

   /**
    * Properties come first because they supply the tool class names, then the configuration, which
    * readDeploymentFile writes into, then the password and file stores and the SSL manager.
    */
   public void init() {
      status("Loading Configuration");
      loadInitProperties();

      status("Loading Preferences");
      loadConfiguration();

      initPasswordStore();
      initFileStore();

      initSslManager();
   }

   /**
    * The system proxy settings are restored before the configuration is saved, and background
    * tasks are finished last.
    */
   public void stop() {
      status("Disabling System Proxies Configuration");
      ProxyIntegration.restoreProxySettings(this);

      status("Saving Preferences");
      saveConfig();

      status("Finishing background tasks");
      com.renleto.util.BackgroundTasks.finish();
   }

   /**
    * Returns false when an exit is already under way or a listener refuses; on refusal the flag is
    * cleared so a later request can try again. force is passed unchanged to each listener's
    * accept.
    */
   public boolean exit(int status, boolean force) {
      if (exiting) {
         return false;
      }
      exiting = true;
      if (fireExitRequested(force)) {
         stop();
      }
      else {
         exiting = false;
         return false;
      }
      status("Exiting with status " + status);
      System.exit(status);
      return true;
   }

   public void saveConfig() {
      try {
         // Writes the main configuration, then the current profile; any failure is reported
         // through error and not thrown, so callers never see it.
         CharlesHome.saveConfiguration(configuration);
         CharlesHome.saveProfile(configuration, configuration.getStartupConfiguration().getCurrentProfile(), true);
      }
      catch (Exception ex) {
         error("Failed to save the Charles configuration file. Please check the Error Log.");
      }
   }

   public void restoreProfile(String profileName) throws IOException {
      // The profile is loaded into the live configuration first, and only then recorded as current
      // and saved.
      CharlesHome.loadProfile(profileName, configuration);
      configuration.getStartupConfiguration().setCurrentProfile(profileName);
      CharlesHome.saveConfiguration(configuration);
   }

   public void createProfile(String profileName) throws IOException {
      CharlesHome.saveProfile(configuration, profileName, false);
   }

   public void deleteProfile(String profileName) throws IOException {
      if (profileName.equals(configuration.getStartupConfiguration().getCurrentProfile())) {
         throw new IOException("Not permitted to delete the current profile, switch to another profile first.");
      }
      CharlesHome.deleteProfile(profileName);
   }

   public void renameProfile(String oldProfileName, String newProfileName) throws IOException {
      // The profile is renamed before the current-profile setting changes, so that setting is
      // updated and saved only when the rename did not throw.
      CharlesHome.renameProfile(oldProfileName, newProfileName);
      if (oldProfileName.equals(configuration.getStartupConfiguration().getCurrentProfile())) {
         configuration.getStartupConfiguration().setCurrentProfile(newProfileName);
         CharlesHome.saveConfiguration(configuration);
      }
   }

   public List<String> getProfiles() {
      return CharlesHome.getProfiles();
   }

   public String getCurrentProfile() {
      String current = configuration.getStartupConfiguration().getCurrentProfile();
      // A missing current profile is reported as "default".
      return (current == null) ? "default" : current;
   }

   public void start() {
      String handlers = System.getProperty("java.protocol.handler.pkgs");
      // Keeps any existing handler packages and joins with "|": for example "a.b" becomes
      // "a.b|com.xk72.charles.protocols", and an unset property becomes just the package.
      System.setProperty("java.protocol.handler.pkgs", (handlers == null) ? protocolsPackage : handlers + "|" + protocolsPackage);

      // clear any SOCKS proxy configured for the JVM
      System.getProperties().remove("socksProxyHost");
      System.getProperties().remove("socksProxyPort");

      // A TTL of 0 stops successful DNS lookups from being cached, and failed lookups are cached
      // for 2 seconds.
      Security.setProperty("networkaddress.cache.ttl", "0");
      Security.setProperty("networkaddress.cache.negative.ttl", "2");

      com.renleto.util.BackgroundTasks.start();

      initProxyManager();

      // Subclass hook that runs once the proxy manager is started and its listeners are attached,
      // before any tool is loaded.
      onProxyManagerReady();

      status("Loading Tools");
      initTools();

      status("Starting Tools");
      // update is called only after every tool has been created and initialised.
      updateTools();

      status("Configuring Proxies");
      // The system proxy settings are changed only once the proxy manager and the tools are
      // running.
      ProxyIntegration.applyProxySettings(this);

      status("Ready");

      startBackgroundTasks();
   }

   private void initProxyManager() {
      // The manager is started first, then listeners are added in this order, with the default
      // handler from the overridable factory first.
      proxyManager = new ProxyManager(this);
      proxyManager.start();
      proxyManager.addProxyListener(createDefaultHandler());
      proxyManager.addProxyListener(new com.xk72.charles.handlers.RequestHandler());
      proxyManager.addProxyListener(new com.xk72.charles.handlers.ResponseHandler());
      proxyManager.addProxyListener(new com.xk72.charles.handlers.ConnectHandler());
      proxyManager.addProxyListener(new com.xk72.charles.handlers.TunnelHandler());
      proxyManager.addProxyListener(new com.xk72.charles.handlers.WebSocketHandler());
   }

   protected com.xk72.charles.handlers.DefaultHandler createDefaultHandler() {
      return new com.xk72.charles.handlers.DefaultHandler();
   }

   protected void onProxyManagerReady() {
   }

   private void startBackgroundTasks() {
      // The hook runs ContextThread when the JVM shuts down, which includes the System.exit call
      // in exit.
      Runtime.getRuntime().addShutdownHook(new ContextThread(this, "Charles Shutdown"));
      TerminationHooks.installTerminateHook(new EdtConfirmer(this));
      if (!LicenseUtil.isLicensed()) {
         Timer timer = new Timer();
         timer.schedule(new EdtCheckTask(this), 1800301L);   // about 30 minutes
      }
   }

   private void initPasswordStore() {
      File keystoreFile = new File(CharlesHome.getSettingsDirectory(), "passwords.keystore");
      try {
         // If the keystore-backed store cannot be created, a memory store is used instead, so
         // passwords then last only for this run.
         passwordStore = new com.xk72.charles.store.KeyStorePasswordStore(keystoreFile);
      }
      catch (CharlesPasswordStoreException ex) {
         logger.log(Level.WARNING, "Could not create keystore file based password store", ex);
         passwordStore = new com.xk72.charles.store.MemoryPasswordStore();
      }
   }

   private void initFileStore() {
      File filesDir = new File(CharlesHome.getSettingsDirectory(), "files");
      fileStore = new com.xk72.charles.store.FileStore(filesDir);
   }

   protected void initSslManager() {
      setSslManager(new PKCS12CertificateLoader());
   }

   /**
    * Final, so subclasses can change only the loader, by overriding initSslManager.
    */
   protected final void setSslManager(PKCS12CertificateLoader loader) {
      sslManager = new SSLManager(loader);
   }

   public static CharlesContext getInstance() {
      return instance;
   }

   public static int getJavaVersion() {
      // Multiplies the specification version by ten and rounds down: "1.8" gives 18, while "11"
      // gives 110 and "17" gives 170.
      return (int) Math.floor(Double.parseDouble(System.getProperty("java.specification.version")) * 10.0);
   }

   public SSLManager getSSLManager() {
      return sslManager;
   }

   public com.xk72.charles.store.PasswordStore getPasswordStore() {
      return passwordStore;
   }

   public com.xk72.charles.store.FileStore getFileStore() {
      return fileStore;
   }

   public ProxyManager getProxyManager() {
      return proxyManager;
   }

   public void info(String message) {
      info("Charles", message);
   }

   public void info(String title, String message) {
      System.out.println(title + ": " + message);
   }

   public final void error(Throwable throwable) {
      error("Charles Error", throwable);
   }

   public final void error(String title, Throwable throwable) {
      error(title, null, throwable);
   }

   public final void error(String title) {
      error("Charles Error", title);
   }

   public final void error(String title, String message) {
      error(title, message, null);
   }

   /**
    * Every other error overload ends here, so overriding this one method redirects all error
    * reporting; the ": message" part is left out when message is null.
    */
   public void error(String title, String message, Throwable throwable) {
      System.err.println(title + (message != null ? (": " + message) : ""));
      if (throwable != null) {
         throwable.printStackTrace();
      }
   }

   public void status(String message) {
      // Logged at FINE, so progress messages are hidden at the default INFO logging level.
      logger.fine(message);
   }

   /**
    * Cannot prompt, so it returns the index of the first option equal to defaultOption, or -1 when
    * defaultOption is null or absent; for example {"Yes","No"} with default "No" gives 1. options
    * must be non-null whenever defaultOption is given.
    */
   public int options(String title, String message, String details, int type, String[] options, String defaultOption) {
      logger.info(title + ": " + message);
      logger.warning("Unable to prompt for options. Choosing default option.");
      if (defaultOption != null) {
         for (int i = 0; i < options.length; i++) {
            if (options[i].equals(defaultOption)) {
               return i;
            }
         }
      }
      return -1;
   }

   private void initTool(CharlesTool tool) {
      tool.init();
      // Listens on the tool's name, so only changes to that tool's entry in the tool configuration
      // reach it; configuration must already be loaded.
      configuration.getToolConfiguration().addPropertyChangeListener(tool.getName(), new ToolUpdateListener(this, tool));
   }

   /**
    * Splits on commas and spaces. "-" adds a null separator to the returned list only: "a.B, -,
    * c.D" gives [B, null, D], while allTools gains B and D. A class that fails to load or
    * initialise is reported and left out.
    */
   private List<CharlesTool> loadTools(String classNames) {
      List<CharlesTool> tools = new ArrayList<CharlesTool>();
      if (classNames != null) {
         StringTokenizer st = new StringTokenizer(classNames, ", ");
         while (st.hasMoreTokens()) {
            String className = st.nextToken();
            if (className.equals("-")) {
               tools.add(null);
               continue;
            }
            try {
               Class<CharlesTool> toolClass = (Class<CharlesTool>)Class.forName(className);
               CharlesTool tool = toolClass.newInstance();
               initTool(tool);
               tools.add(tool);
               allTools.add(tool);
            }
            catch (Exception e) {
               Throwable throwable = e;
               if (e instanceof InvocationTargetException) {
                  // Unwraps the cause so that the message names the tool's own exception.
                  throwable = ((InvocationTargetException)throwable).getCause();
               }
               error("Failed to load tool class \"" + className + "\": " + throwable, throwable);
            }
         }
      }
      return tools;
   }

   private void initTools() {
      // allTools is reset first because loadTools appends to it; proxy tools come before user
      // tools in allTools.
      allTools = new ArrayList<CharlesTool>();
      proxyTools = loadTools(proxyToolClassNames);
      userTools = loadTools(userToolClassNames);

      List<CharlesToolProvider> toolProviders = PluginManager.loadToolProviders();
      if (!toolProviders.isEmpty()) {
         // A null separator is placed before the provider tools only when at least one provider
         // exists.
         userTools.add(null);
      }
      for (CharlesToolProvider provider : toolProviders) {
         try {
            List<CharlesTool> tools = provider.getTools();
            for (CharlesTool tool : tools) {
               // Null entries from a provider stay in userTools as separators but are neither
               // initialised nor added to allTools.
               if (tool != null) {
                  initTool(tool);
                  allTools.add(tool);
               }
               userTools.add(tool);
            }
         }
         catch (Exception ex) {
            // A failing provider is reported and the loop moves on; any tools already added from
            // that provider stay.
            error("Failed to initialise tool provider \"" + provider.getClass().getName() + "\": " + ex, ex);
         }
      }
   }

   private void updateTools() {
      for (CharlesTool tool : allTools) {
         tool.update();
      }
   }

   private void loadInitProperties() {
      Properties initProps = new Properties();
      try {
         initProps.load(CharlesContext.class.getResourceAsStream("/com/xk72/charles/init.properties"));
      }
      catch (IOException e) {
         // A load failure becomes an InternalError, which stops init, since the version and the
         // tool class names come from this file.
         throw new InternalError(e.toString());
      }
      versionName = initProps.getProperty("charlesVersion");
      userToolClassNames = initProps.getProperty("userTools");
      proxyToolClassNames = initProps.getProperty("proxyTools");
   }

   private void loadConfiguration() {
      configuration = CharlesHome.loadConfiguration();
      // The settings directory is checked only when the application directory has no deployment
      // file.
      if (!readDeploymentFile(CharlesHome.getApplicationDirectory())) {
         if (!readDeploymentFile(CharlesHome.getSettingsDirectory())) {
            // Ignore
         }
      }
   }

   private void checkDeployment() {
      // read deployment
      if (readDeploymentFile(CharlesHome.getApplicationDirectory())) {
         return;
      }
      if (readDeploymentFile(CharlesHome.getSettingsDirectory())) {
         return;
      }
   }

   /**
    * Prefers ".deployment" over "deployment.txt". Returns true whenever a file exists, even if
    * reading it failed, so the caller does not search any further folder.
    */
   private boolean readDeploymentFile(String deploymentFolder) {
      File deploymentFile = new File(deploymentFolder, ".deployment");
      if (!deploymentFile.exists()) {
         deploymentFile = new File(deploymentFolder, "deployment.txt");
      }
      if (deploymentFile.exists()) {
         try {
            try (BufferedReader reader = new BufferedReader(new FileReader(deploymentFile))) {
               // The first line is the name and the second the key; both are trimmed and written
               // only when the configuration lacks a name or a key, and they replace both
               // together.
               String recipientName = reader.readLine();
               String recipientKey = reader.readLine();
               RegistrationConfiguration registrationConfig = configuration.getRegistrationConfiguration();
               if (registrationConfig.getName() == null || registrationConfig.getKey() == null) {
                  registrationConfig.setName(recipientName.trim());
                  registrationConfig.setKey(recipientKey.trim());
               }
            }
         }
         catch (IOException ex) {
            logger.warning("Failed to load .deployment file: " + ex);
         }
         return true;
      }
      return false;
   }

   public ResourceBundle getBundle() {
      // Created on first use and then reused.
      if (bundle == null) {
         bundle = new com.xk72.lib.ResourceBundleWrapper(ResourceBundle.getBundle("com.xk72.charles.strings"));
      }
      return bundle;
   }

   public List<CharlesTool> getAllTools() {
      return allTools;
   }

   public List<CharlesTool> getUserTools() {
      return userTools;
   }

   public List<CharlesTool> getProxyTools() {
      return proxyTools;
   }

   /**
    * Returns the first match in allTools order, or null when none matches; it can be used only
    * after start, because allTools is null before that.
    */
   public <L extends CharlesTool> L getTool(Class<L> toolClass) {
      for (CharlesTool tool : getAllTools()) {
         if (toolClass.isInstance(tool)) {
            return toolClass.cast(tool);
         }
      }
      return null;
   }

   public String getVersionName() {
      return versionName;
   }

   public CharlesConfiguration getConfiguration() {
      return configuration;
   }

   public SessionManager getFileManager() {
      return fileManager;
   }

   public void activate() {
   }

   /**
    * The list is created on the first add; duplicates are kept and each is asked separately on
    * exit, while removeListener removes one occurrence.
    */
   public synchronized void addListener(Confirmable listener) {
      if (listeners == null) {
         listeners = new ArrayList<Confirmable>();
      }
      listeners.add(listener);
   }

   public synchronized void removeListener(Confirmable listener) {
      if (listeners != null) {
         listeners.remove(listener);
      }
   }

   private boolean fireExitRequested(boolean force) {
      List<? extends Confirmable> listeners;
      synchronized (this) {
         // A snapshot taken under the lock lets listeners add or remove themselves during accept
         // without changing the list being iterated, and accept runs without holding the lock.
         listeners = this.listeners != null ? new ArrayList<Confirmable>(this.listeners) : null;
      }
      if (listeners != null) {
         for (Confirmable listener : listeners) {
            // The first refusal stops the loop, so later listeners are not asked; with no
            // listeners the exit goes ahead.
            if (!listener.accept(force)) {
               return false;
            }
         }
      }
      return true;
   }
}
