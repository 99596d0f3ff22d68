/*
 * Starts the application from the command line. Options are parsed into flags, an optional
 * subcommand and a list of files. A fixed sequence then sets up logging, decides headless mode,
 * creates and initialises the context, runs any subcommand, looks up the licence, starts the
 * context, applies the startup configuration and opens the files. Subclasses can hook in by
 * overriding createContext, beforeInit, beforeStart, showRegistration and showSharewareNotice,
 * which execute calls at fixed points around init and start.
 */
package com.xk72.charles;

import com.xk72.charles.command.Command;
import com.xk72.charles.command.ConvertCommand;
import com.xk72.charles.command.SSLCertificateCommand;
import com.xk72.charles.command.VersionCommand;
import com.xk72.charles.config.RegistrationConfiguration;
import com.xk72.charles.config.StartupConfiguration;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class Main {
    /**
     * Set true by -headless, -version, convert or ssl; otherwise execute fills it from the AWT
     * environment.
     */
    protected boolean headless;
    /**
     * Set by -throttling and combined by OR with the saved throttling setting in
     * applyStartupConfiguration.
     */
    private boolean throttling;
    /**
     * Arguments that are not options, opened as files at the end of execute.
     */
    private List<String> positionalArgs;

    /**
     * Logger for the com.xk72 namespace; its level, set from the startup configuration, also
     * governs child loggers that have no level of their own.
     */
    static final Logger LOG = Logger.getLogger("com.xk72");

    /**
     * Subcommand chosen by -version, convert or ssl; null means a normal start.
     */
    private Command command;

    protected Main() {
    }

    private void parseArgs(String[] args) {
        positionalArgs = new ArrayList<String>();
        // After --, arguments starting with - are taken as positional, e.g. -headless -- -x a.chls
        // gives headless and positional [-x, a.chls]; convert and ssl are still recognised after
        // it.
        boolean optionTerminator = false;
        for (int i = 0; i < args.length; i++) {
            final String arg = args[i];
            if (arg.startsWith("-") && !optionTerminator) {
                if ("--".equals(arg)) {
                    optionTerminator = true;
                } else if ("-config".equals(arg)) {
                    // -config consumes the next argument as its path; without one the process
                    // exits with status 1, as it does for any unknown option.
                    if (i + 1 < args.length) {
                        System.setProperty("charles.config", args[i + 1]);
                        i++;
                    } else {
                        System.err.println("Invalid command line arguments: -config must be followed by the path to a config file");
                        System.exit(1);
                    }
                } else if ("-headless".equals(arg)) {
                    headless = true;
                } else if ("-throttling".equals(arg)) {
                    throttling = true;
                } else if ("-version".equals(arg) || "-v".equals(arg)) {
                    headless = true;
                    command = new VersionCommand();
                    // Any arguments after -version are ignored.
                    break;
                } else {
                    System.err.println("Unsupported command line argument: " + arg);
                    System.exit(1);
                }
            } else {
                if ("convert".equals(arg)) {
                    headless = true;
                    // Everything after convert goes to the command, e.g. a.chls convert x y gives
                    // positional [a.chls] and command arguments [x, y]; ssl splits the same way.
                    command = new ConvertCommand(Arrays.copyOfRange(args, i + 1, args.length));
                    break;
                } else if ("ssl".equals(arg)) {
                    headless = true;
                    command = new SSLCertificateCommand(Arrays.copyOfRange(args, i + 1, args.length));
                    break;
                }
                positionalArgs.add(args[i]);
            }
        }
    }

    protected CharlesContext createContext() {
        return new CharlesContext();
    }

    public static void main(String[] args) {
        new Main().execute(args);
    }

    protected final void execute(String[] args) {
        configureLogging();
        parseArgs(args);

        // The AWT headless property is set before the context is created and initialised; with no
        // option asking for it, the flag instead reflects whether the environment is already
        // headless.
        if (headless) {
            System.setProperty("java.awt.headless", "true");
        } else {
            headless = GraphicsEnvironment.isHeadless();
        }

        CharlesContext context = createContext();

        beforeInit();

        context.init();

        // The subcommand runs against an initialised but not yet started context; when run
        // returns, startup goes on as normal.
        if (command != null) {
            command.setContext(context);
            command.run();
        }

        RegistrationConfiguration registrationConfiguration = context.getConfiguration().getRegistrationConfiguration();
        String adminUser = registrationConfiguration.getName();
        String licenseKey = registrationConfiguration.getKey();
        // A lookup happens only when both the registered name and key are non-null and non-empty;
        // isLicensed below then picks which notice is shown.
        if (adminUser != null && licenseKey != null && adminUser.length() > 0 && licenseKey.length() > 0) {
            LicenseUtil.lookup(adminUser, licenseKey);
        }

        beforeStart(context);

        if (!LicenseUtil.isLicensed()) {
            showSharewareNotice();
        } else {
            showRegistration();
        }

        context.start();

        applyStartupConfiguration(context);

        // Files are opened last, after the context has started and the startup configuration is
        // applied.
        openFiles(context, positionalArgs);
    }

    public void openFiles(CharlesContext context, List<String> files) {
        // Each file is opened on its own: an IOException is printed to stderr and the loop goes
        // on, while any other exception ends it.
        for (String filename : files) {
            try {
                context.getFileManager().openFile(new File(filename));
            } catch (IOException ex) {
                System.err.println(ex);
            }
        }
    }

    private static void configureLogging() {
        // The bundled charles-logging.properties is read only when neither standard logging
        // configuration property is set; if the resource is absent the default configuration
        // stays.
        if (System.getProperty("java.util.logging.config.class") == null &&
                System.getProperty("java.util.logging.config.file") == null) {
            try (InputStream in = ClassLoader.getSystemResourceAsStream("charles-logging.properties")) {
                if (in != null) {
                    LogManager.getLogManager().readConfiguration(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    protected void beforeInit() {
    }

    protected void beforeStart(CharlesContext context) {
    }

    /**
     * Initialize Charles with the startup configuration from the context
     */
    public void applyStartupConfiguration(CharlesContext context) {
        StartupConfiguration startupConfiguration = context.getConfiguration().getStartupConfiguration();

        if (startupConfiguration.getLoggingLevel() != null) {
            LOG.setLevel(startupConfiguration.getLoggingLevel());
        }

        // Add the logging level listener
        startupConfiguration.addPropertyChangeListener("loggingLevel", new LoggingLevelListener(this));
        // Throttling is switched on if either the saved setting or -throttling asks for it;
        // neither of them turns it off here.
        if (startupConfiguration.isThrottling() || throttling) {
            context.getProxyManager().setThrottling(true);
        }

        if (startupConfiguration.isCheckUpdates()) {
            checkForUpdates(startupConfiguration);
        }
    }

    /**
     * If we haven't checked for updates in 4 days, check now.
     */
    private static void checkForUpdates(StartupConfiguration startupConfiguration) {
        // 4 * 24 * 60 * 60 * 1000 is 345,600,000 ms, four days, which still fits in an int.
        Date xdaysAgo = new Date(System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000);
        // A missing last-check date counts as overdue.
        if (startupConfiguration.getLastCheckUpdates() == null || startupConfiguration.getLastCheckUpdates().before(xdaysAgo)) {
            UpdateChecker.checkForUpdates(false);
            // The time is recorded as soon as the background check is submitted, without waiting
            // for its result.
            startupConfiguration.setLastCheckUpdates(new Date());
        }
    }

    protected void showRegistration() {
        System.out.println("Registered to: " + LicenseUtil.getAdminUserName());
    }

    protected void showSharewareNotice() {
        System.out.println("Charles is shareware. If you continue using Charles you must pay the shareware fee.");
        try {
            // Blocks the calling thread, and so startup, for about ten seconds; an interrupt ends
            // the wait early and is otherwise ignored.
            Thread.sleep(10123);
        } catch (InterruptedException ignored) {
        }
    }
}
