/*
 * Builds the Help menu, whose first items are fixed at construction by the licence check: a
 * licensed menu offers a thank-you message and unregistering, and an unlicensed one offers
 * registering and purchasing. Unregistering clears the stored name and key, re-runs
 * LicenseUtil.init() and asks the frame to rebuild this menu rather than editing it in place. The
 * remaining items add Java and local-address information dialogs, an SSL Proxying submenu for the
 * root certificate and keystore password, and links for the add-on, updates and the website.
 * getProxyAddress turns the first sorted local address and the HTTP port into a display string.
 */
package com.xk72.charles.gui.menus;

import com.xk72.proxy.ssl.SSLContextFactory;
import com.xk72.io.StreamDrainer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.LicenseUtil;
import com.xk72.charles.UpdateChecker;
import com.xk72.charles.network.LocalNetworkAddress;
import com.xk72.charles.network.LocalNetworkAddressComparator;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.HelpJDialog;
import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.macos.MacOSIntegrations;
import com.xk72.charles.mozilla.MozillaProxySettings;
import com.xk72.charles.ssl.CertificateInfo;
import com.xk72.util.BrowserLauncher;
import com.xk72.util.css.SimpleFormatter;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class HelpMenu extends JMenu {

    public HelpMenu(String title, final CharlesFrame frame) {
        super(title);

        // The licence state is checked once here; a later change shows up only when the frame
        // recreates the menu.
        if (LicenseUtil.isLicensed()) {
            // The label captures the admin user name at construction time and is not updated
            // afterwards.
            AbstractAction registeredAction = new AbstractAction("Registered to " + LicenseUtil.getAdminUserName()) {
                public void actionPerformed(ActionEvent e) {
                    ExtendedJOptionPane.showMessageDialog(frame,
                            "Thank you for registering Charles. We really appreciate it.\n" +
                                    "\n" +
                                    "Please visit https://www.proxytool.example/ for more information\n" +
                                    "on Charles or if you need to purchase additional licenses.",
                            "Register Charles", JOptionPane.INFORMATION_MESSAGE);
                }
            };
            add(registeredAction);

            AbstractAction unregisterAction = new AbstractAction("Unregister Charles…") {
                public void actionPerformed(ActionEvent e) {
                    int status = ExtendedJOptionPane.showConfirmDialog(frame,
                            "Are you sure you want to remove your registation information\n" +
                                    "from this installation of Charles?",
                            "Unregister Charles",
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE
                    );
                    // Only OK unregisters; Cancel or closing the dialog leaves the registration
                    // untouched.
                    if (status == JOptionPane.OK_OPTION) {
                        final CharlesContext charlesContext = CharlesContext.getInstance();
                        // The order is: clear the name and key, re-run LicenseUtil.init(), then
                        // rebuild the menu, whose constructor consults LicenseUtil.isLicensed()
                        // again.
                        charlesContext.getConfiguration().getRegistrationConfiguration().setName(null);
                        charlesContext.getConfiguration().getRegistrationConfiguration().setKey(null);
                        LicenseUtil.init();
                        frame.recreateHelpMenu();
                    }
                }
            };
            add(unregisterAction);
        }
        else {
            // HelpMenuClosure4 receives this menu, its label and the frame; purchaseAction is the
            // shared static instance declared below.
            add(new HelpMenuClosure4(this, "Register Charles…", frame));
            add(purchaseAction);
        }

        addSeparator();

        add(new AbstractAction("About Java") {
            public void actionPerformed(ActionEvent e) {
                // Joins five system properties on two lines: runtime vendor and version, then VM
                // vendor, name and version. An unset property prints as "null".
                final String message =
                        System.getProperty("java.vendor") + " " + System.getProperty("java.version") + "\n" +
                                System.getProperty("java.vm.vendor") + " " + System.getProperty("java.vm.name") +
                                " " + System.getProperty("java.vm.version");
                ExtendedJOptionPane.showMessageDialog(frame, message, "Java Version", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        add(new CharlesShowDialogAction("Local IP Address") {
            @Override
            public Window createDialog(ActionEvent e) {
                // The dialog is built fresh on each invocation, so the list reflects the
                // interfaces present at that moment.
                try {
                    final List<LocalNetworkAddress> list = LocalNetworkAddress.listLocalAddresses();
                    // Sorting with LocalNetworkAddressComparator gives the same order that
                    // getProxyAddress uses to pick its first address.
                    Collections.sort(list, new LocalNetworkAddressComparator());

                    // This is a read-only, two-column model over the captured list; rows are not
                    // refreshed if the interfaces change while the dialog is open.
                    JTable table = new JTable(new AbstractTableModel() {
                        @Override
                        public int getColumnCount() {
                            return 2;
                        }

                        @Override
                        public int getRowCount() {
                            return list.size();
                        }

                        @Override
                        public String getColumnName(int column) {
                            switch (column) {
                                case 0:
                                    return "Network Interface";
                                case 1:
                                    return "IP Address";
                            }
                            // getColumnCount reports 2, so the table only asks for columns 0 and 1
                            // and this fallback is not reached through it.
                            return null;
                        }

                        @Override
                        public Class<?> getColumnClass(int columnIndex) {
                            return String.class;
                        }

                        @Override
                        public Object getValueAt(int rowIndex, int columnIndex) {
                            // Column 0 is the interface's display name and column 1 is its textual
                            // address, e.g. 192.168.1.20.
                            final LocalNetworkAddress networkAddress = list.get(rowIndex);
                            switch (columnIndex) {
                                case 0:
                                    return networkAddress.networkInterface.getDisplayName();
                                case 1:
                                    return networkAddress.address.getHostAddress();
                            }
                            return null;
                        }
                    });
                    ContainerUtils.growColumnsWidth(table, new int[]{0, 1}, 10);
                    ContainerUtils.applyTableStyle(table);
                    table.setColumnSelectionAllowed(true);
                    final JPanel panel = new JPanel();
                    panel.setLayout(LayoutFactory.defaultLayout());
                    // The explanatory text is wrapped to the table's preferred width so it lines
                    // up with the table beneath it.
                    panel.add(LayoutFactory.wrappedTextArea(
                            "The available local network interfaces and their IP addresses are listed below.  Excluded from this list are any loopback or link local addresses.",
                            table.getPreferredSize().width));
                    final JScrollPane component = new JScrollPane(table);
                    // The scroll pane keeps its natural width but its preferred height is fixed at
                    // 200 pixels, so a long list scrolls instead of growing the dialog.
                    final Dimension preferredSize = component.getPreferredSize();
                    preferredSize.height = 200;
                    component.setPreferredSize(preferredSize);
                    panel.add(component, "push");

                    // The true flag makes the dialog modal, so it blocks input to the frame until
                    // it is closed.
                    return new InformationJDialog("Local IP Addresses", true, panel);
                } catch (SocketException e1) {
                    // no dialog when the interfaces cannot be read
                }
                return null;
            }
        });

        addSeparator();

        final JMenu sslMenu = new JMenu("SSL Proxying");
        UIUtils.styleMenu(sslMenu);
        add(sslMenu);

        sslMenu.add(new AbstractAction("Charles Root Certificate Help") {
            public void actionPerformed(ActionEvent e) {
                final HelpJDialog dialog = new HelpJDialog(CharlesFrame.getMainFrame(), "Charles Root Certificate Help");
                dialog.setBody(CharlesContext.getInstance().getBundle().getString("ssl.help"));
                dialog.setVisible(true);
            }
        });

        sslMenu.addSeparator();


        sslMenu.add(new AbstractAction("Install Charles Root Certificate") {
            public void actionPerformed(ActionEvent e) {
                // The certificate file is opened through BrowserLauncher only if it exists;
                // otherwise an error is reported and nothing is launched.
                File file = CharlesContext.getInstance().getSSLManager().getCertificateFile();
                if (file.exists()) {
                    BrowserLauncher.openFile(file);
                } else {
                    CharlesContext.getInstance().error("Couldn't find certificate file.");
                }
            }
        });

        // This item is offered only when MacOSIntegrations.isSupported() is true.
        if (MacOSIntegrations.isSupported()) {
            sslMenu.add(new AbstractAction("Install Charles Root Certificate in iOS Simulators") {
                public void actionPerformed(ActionEvent e) {
                    final SimpleFormatter certificateInfo;
                    // Certificate details are gathered first; any exception here reports its
                    // message and returns before the script is looked up.
                    try {
                        CertificateInfo info = new CertificateInfo();
                        X509Certificate certificate = CharlesContext.getInstance().getSSLManager().getRootCertificate();
                        info.withCertificate(certificate);
                        certificateInfo = info.getCertificateInfo();
                    } catch (Exception e1) {
                        CharlesContext.getInstance().error("Cannot find Charles Root Certificate: " + e1.getMessage());
                        return;
                    }

                    // The path is charles.home plus a fixed Resources script. If the property is
                    // unset, string concatenation gives a path starting with "null", which fails
                    // the existence check below.
                    File file = new File(System.getProperty("charles.home") + "/Resources/install-charles-ca-cert-for-iphone-simulator.sh");
                    // The script must both exist and be executable; its absolute path goes to
                    // standard output while the user sees a short error.
                    if (!file.exists() || !file.canExecute()) {
                        System.out.println("Script not found or not executable: " + file.getAbsolutePath());
                        CharlesContext.getInstance().error("Cannot find the required script.");
                        return;
                    }

                    try {
                        // The script gets the SHA-1 fingerprint, the subject, the trust settings and
                        // the certificate, each as hex, in the order of the simulators' trust store.
                        final String[] cmd = new String[]{
                                file.getAbsolutePath(),
                                certificateInfo.getHeader(),
                                certificateInfo.getFooter(),
                                certificateInfo.getDefaultTemplate(),
                                certificateInfo.getLineSeparator()
                        };
                        // The array form of exec passes each element as one argument without shell
                        // parsing, so values containing spaces stay intact.
                        final Process proc = Runtime.getRuntime().exec(cmd);

                        // Both output streams are handed to StreamDrainer before waitFor, because
                        // a child process that fills an unread pipe can block and never exit.
                        StreamDrainer.drain(proc.getInputStream());
                        StreamDrainer.drain(proc.getErrorStream());

                        // This blocks the thread running the action, normally the Swing event
                        // thread, so the UI is unresponsive until the script finishes.
                        final int executionResult = proc.waitFor();
                        proc.destroy();

                        // Exit code 0 is the only success; any other code shows the generic
                        // install failure.
                        if (executionResult == 0) {
                            CharlesContext.getInstance().info("The Charles Root Certificate has been added to your iOS Simulators. You can now use Charles SSL Proxying from the Simulator.\n\nIf Simulator traffic doesn’t appear in Charles, please try running Charles before you run the Simulator.");
                        } else {
                            CharlesContext.getInstance().error("The Charles Root Certificate could not be installed.");
                        }

                        return;
                    } catch (IOException e1) {
                        CharlesContext.getInstance().error(e1);
                    } catch (InterruptedException e1) {
                        CharlesContext.getInstance().error(e1);
                    }
                }
            });
        }

        sslMenu.add(new RemoteDeviceCertificateHelpAction(this, "Install Charles Root Certificate on a Mobile Device or Remote Browser"));
        sslMenu.add(new SaveSSLCACertificateAction());

        sslMenu.addSeparator();


        sslMenu.add(new ExportSSLCACertificateAction());

        sslMenu.add(new AbstractAction("View Generated SSL Certificates Keystore Password") {
            public void actionPerformed(ActionEvent e) {
                final String message = "The password used on the keystore files Charles creates when it generates SSL certificates is:";
                // The password is shown in an input dialog prefilled with it, so the text can be
                // selected and copied; the returned value is ignored.
                JOptionPane.showInputDialog(frame, message, SSLContextFactory.getStorePassword());
            }
        });

        addSeparator();

        add(new AbstractAction("Install Mozilla Firefox Add-on") {
            public void actionPerformed(ActionEvent e) {
                MozillaProxySettings.showInstallInstructions();
            }
        });

        addSeparator();

        add(new AbstractAction("Check for Updates") {
            public void actionPerformed(ActionEvent e) {
                UpdateChecker.checkForUpdates(true);
            }
        });

        add(new AbstractAction("Visit Website") {
            public void actionPerformed(ActionEvent e) {
                BrowserLauncher.openURL("https://www.proxytool.example/");
            }
        });

        if (!MacOSIntegrations.isSupported()) {
            // The About item is added here only when MacOSIntegrations.isSupported() is false,
            // matching the rule for Quit in the File menu.
            add(frame.aboutCharlesAction);
        }
    }

    static String getProxyAddress() {
        String proxyAddress = null;
        try {
            final List<LocalNetworkAddress> list = LocalNetworkAddress.listLocalAddresses();
            Collections.sort(list, new LocalNetworkAddressComparator());
            LocalNetworkAddress address = list.isEmpty() ? null : list.get(0);
            if (address != null) {
                proxyAddress = address.address.getHostAddress() + ":" + CharlesContext.getInstance().getProxyManager().getHttpPort();
            }
        } catch (SocketException e) {
            // fall back to the port alone
        }
        return (proxyAddress != null) ? proxyAddress : "port " + CharlesContext.getInstance().getProxyManager().getHttpPort();
    }

    /**
     * A static bridge to getProxyAddress; the menu argument is not used.
     */
    static String access$000(HelpMenu menu) {
        return getProxyAddress();
    }

    /**
     * Created once when the class loads and shared by every HelpMenu instance, so each unlicensed
     * menu adds the same Action object.
     */
    public static Action purchaseAction = new AbstractAction("Purchase License…") {
        public void actionPerformed(ActionEvent e) {
            BrowserLauncher.openURL("https://www.proxytool.example/buy/");
        }
    };

}
