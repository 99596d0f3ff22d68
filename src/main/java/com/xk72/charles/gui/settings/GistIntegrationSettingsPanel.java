/*
 * Provides the settings page for publishing gists: visibility, size limit, opening after publish,
 * an optional GitHub Enterprise location, and a stored authorization token. The constructor builds
 * the form and then loads the live configuration through setImportedConfiguration. The token area
 * switches between an authorized state (showToken) and an unauthorized state (showRequestToken).
 * preSave validates the limit and location before save copies every field into the shared
 * configuration. saveAuth is separate: it writes and persists only the token, straight away,
 * whenever the token is removed.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.GistIntegrationConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.LayoutFactory;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class GistIntegrationSettingsPanel extends SettingsPanel implements ImportExportPanel<GistIntegrationConfiguration> {
    private static final Logger logger = Logger.getLogger(GistIntegrationSettingsPanel.class.getName());
    /**
     * Assigned once in the static block; a malformed literal there would make the class fail to
     * initialise rather than leave this null.
     */
    static final URI authUri;
    private static final String tokenWarning = "You have a saved authorisation token for your current GitHub server.  This token will not be valid for other GitHub installations.";
    private static final String enterpriseTokenHelp = "You need to manually generate a personal access token from your enterprise GitHub account. You can then copy and paste that token below to allow Charles to publish gists on your behalf.";
    private final JCheckBox openGist = new JCheckBox("Open Gist after publishing");
    private final JRadioButton secret;
    private final JRadioButton pub;
    private final JTextField publishLimit = new JTextField(7);

    private final JComponent tokenMessage;
    private final JComponent requestTokenMessage;
    private final JButton requestToken;
    private final JButton clearToken;
    final JLabel token = new JLabel();

    final JCheckBox enterpriseGitHub = new JCheckBox("Use GitHub Enterprise");
    final JTextField enterpriseURL = new JTextField(20);

    static {
        try {
            authUri = new URI("http://www.gist-auth.example/github/auth.do");
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public GistIntegrationSettingsPanel() {
        super("Publish");
        secret = new JRadioButton("Secret", true);
        pub = new JRadioButton("Public", false);

        tokenMessage = LayoutFactory.wrappedText("Charles is authorized to publish to your GitHub account.");
        requestTokenMessage = LayoutFactory.wrappedText(
                "Gists will be published anonymously, as you have not authorized Charles to use a GitHub account.\n\n" +
                        "Anonymous Gists are not associated with any account and cannot be deleted.\n\n" +
                        "Authorize Charles to publish Gists using your GitHub account. This will open " +
                        "GitHub.com where you can grant Charles access to publish with your account.");

        JPanel p = new JPanel(LayoutFactory.labelLayout(null));
        ButtonGroup bg = new ButtonGroup();
        bg.add(secret);
        bg.add(pub);
        p.add(new JLabel("Publish as:"));
        p.add(secret, "split 2, grow 0");
        p.add(pub);
        p.add(new JLabel("Publish limit (MB):"));
        p.add(publishLimit, "grow 0");
        p.add(openGist, "skip");

        p.add(enterpriseGitHub, "skip");
        // The enabled state is synced by hand here because the item listener is attached only
        // afterwards. Since that listener is already registered when setImportedConfiguration runs
        // at the end of the constructor, the loaded selection also goes through it.
        enterpriseURL.setEnabled(enterpriseGitHub.isSelected());
        enterpriseGitHub.addItemListener(new GistTokenItemListener(this));

        p.add(new EnableAwareJLabel("GitHub location:", enterpriseURL));
        p.add(enterpriseURL);


        LayoutFactory.addSeparator(p);

        JPanel tokenPanel = new JPanel(LayoutFactory.layoutNoInset(null, false, false));
        p.add(tokenPanel, "span, growx");

        Font defaultFont = token.getFont();
        // The token text uses a font two points smaller than the label default, for example 13pt
        // becomes 11pt. The pasted token field in the Authorize dialog reuses this font.
        Font smallFont = defaultFont.deriveFont(defaultFont.getSize2D() - 2f);
        token.setFont(smallFont);

        // "hidemode 3" lets the authorized and unauthorized components swap visibility without
        // leaving empty space where the hidden ones were.
        tokenPanel.add(tokenMessage, "hidemode 3,left,width 500lp!");
        tokenPanel.add(token, "split 2,hidemode 3");
        tokenPanel.add(clearToken = new JButton(new AbstractAction("Remove") {
            public void actionPerformed(ActionEvent actionEvent) {
                // Order matters. showRequestToken clears the label first, so saveAuth reads an
                // empty text, stores a null token and persists it. Reversing the two calls would
                // save the old token again.
                showRequestToken();
                saveAuth();
            }
        }), "hidemode 3, wmin button, growx 0");
        tokenPanel.add(requestTokenMessage, "hidemode 3,left, width 500lp!");
        tokenPanel.add(requestToken = new JButton(new AbstractAction("Authorize") {
            public void actionPerformed(ActionEvent actionEvent) {
                try {
                    boolean useEnterprise = enterpriseGitHub.isSelected();
                    // Only the public GitHub flow opens the browser. Enterprise users instead get
                    // help text and a "More Info" button. If browse throws IOException, the catch
                    // below reports it and no dialog is shown.
                    if (!useEnterprise) {
                        Desktop.getDesktop().browse(authUri);
                    }
                    JPanel panel = new JPanel(LayoutFactory.columnLayout(400));
                    // Stays null on the non-enterprise path, meaning the dialog gets no extra
                    // buttons.
                    JButton[] buttons = null;
                    String t;

                    if (useEnterprise) {
                        t = enterpriseTokenHelp;
                        panel.add(LayoutFactory.wrappedText(t), "width 400lp!");
                        JButton b = new JButton("More Info");
                        b.addActionListener(new GithubTokenHelpListener(GistIntegrationSettingsPanel.this));
                        buttons = new JButton[]{b};
                    } else {
                        t = "Paste the GitHub authorization token below.\n\nYou may revoke this access at any time from your GitHub account.";
                        panel.add(LayoutFactory.wrappedText(t), "width 400lp!");
                    }
                    JTextField tokenField = new JTextField();
                    tokenField.setFont(smallFont);

                    panel.add(tokenField);
                    // The token field and a GistAuthSaveListener built on it go to a dialog owned
                    // by the main window.
                    DialogPlacement.showDialogWithButtons("GitHub Authorization", panel, tokenField,
                            new GistAuthSaveListener(GistIntegrationSettingsPanel.this, tokenField), buttons, CharlesFrame.getMainWindow());
                } catch (IOException e) {
                    CharlesContext.getInstance().error("Unable to open OAuth token URI", e);
                }
            }
        }), "hidemode 3, grow 0, wmin button");
        add(p);
        // Must come last, because showToken toggles clearToken and requestToken, which are only
        // assigned in the add calls above.
        setImportedConfiguration(ctx.getConfiguration().getGistIntegrationConfiguration());
    }

    /**
     * A null or empty token switches the panel to the request state; any other value shows it
     * along with the Remove button.
     */
    void showToken(String t) {
        if (t != null && !t.isEmpty()) {
            token.setText(t);
            tokenMessage.setVisible(true);
            token.setVisible(true);
            clearToken.setVisible(true);
            requestTokenMessage.setVisible(false);
            requestToken.setVisible(false);
            revalidate();
            // The enclosing dialog is repacked so it fits the newly visible parts. While the panel
            // is not inside a Dialog (for example during construction), the lookup yields null and
            // packing is skipped.
            Dialog d = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, this);
            if (d != null) {
                d.pack();
            }
        } else {
            showRequestToken();
        }
    }

    final void showRequestToken() {
        token.setText("");
        tokenMessage.setVisible(false);
        token.setVisible(false);
        clearToken.setVisible(false);
        requestTokenMessage.setVisible(true);
        requestToken.setVisible(true);
        revalidate();
        Dialog d = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, this);
        if (d != null) {
            d.pack();
        }
    }

    /**
     * Builds a fresh configuration from the current form values, leaving the live configuration
     * untouched.
     */
    public GistIntegrationConfiguration getExportConfiguration() {
        GistIntegrationConfiguration c = new GistIntegrationConfiguration();
        saveToConfiguration(c);
        return c;
    }

    public void setImportedConfiguration(GistIntegrationConfiguration configuration) {
        openGist.setSelected(configuration.isOpenGist());
        if (configuration.isSecret()) {
            secret.setSelected(true);
        } else {
            pub.setSelected(true);
        }
        // A stored limit of 10 shows as "10"; preSave parses it back.
        publishLimit.setText(String.valueOf(configuration.getPublishLimit()));
        // A null token becomes "", which showToken treats as the unauthorized state.
        showToken(emptyIfNull(configuration.getAuthToken()));

        enterpriseGitHub.setSelected(configuration.isEnterpriseGitHub());
        enterpriseURL.setText(emptyIfNull(configuration.getEnterpriseURL()));
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Zero is an accepted limit; only negative numbers are rejected. The location is checked only
     * while the enterprise box is ticked; otherwise whatever text is in the field is still saved
     * unvalidated.
     */
    public boolean preSave() throws SettingsException {
        int intVal = prefToInt("Publish Limit", publishLimit.getText());
        if (intVal < 0) {
            throw new SettingsException("Publish Limit", "Please enter a non-negative number.");
        }
        if (enterpriseGitHub.isSelected()) {
            String url = nullIfEmpty(enterpriseURL.getText());
            if (url == null) {
                throw new SettingsException("GitHub Location", "Please enter a location for your installation e.g. https://api.github.com");
            }
            // Only a bare server location is accepted: no path, query or fragment.
            try {
                URI uri = GistIntegrationConfiguration.parseURL(url);
                String path;
                if ((path = uri.getPath()) != null &&
                        !path.equals("/") && path.length() > 0) {
                    throw new SettingsException("GitHub Location", "Please enter a valid location e.g. https://api.github.com");
                }
                String query;
                if (((query = uri.getQuery()) != null) && query.length() > 0) {
                    throw new SettingsException("GitHub Location", "Please enter a valid location e.g. https://api.github.com");
                }
                String fragment;
                if ((fragment = uri.getFragment()) != null && fragment.length() > 0) {
                    throw new SettingsException("GitHub Location", "Please enter a valid location e.g. https://api.github.com");
                }
            } catch (URISyntaxException e) {
                logger.log(Level.WARNING, "Error parsing URI: " + e.getMessage(), e);
                throw new SettingsException("GitHub Location", "Please enter a valid location e.g. https://api.github.com");
            }
        }
        return super.preSave();
    }

    private static String nullIfEmpty(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    /**
     * Updates only the token in the live configuration and persists it immediately through
     * ctx.saveConfig. Other unsaved edits on this panel are not written.
     */
    public void saveAuth() {
        GistIntegrationConfiguration config = ctx.getConfiguration().getGistIntegrationConfiguration();
        config.setAuthToken(nullIfEmpty(token.getText()));
        ctx.saveConfig();
    }

    @Override
    public boolean save() {
        // Edits the shared configuration object in place and always reports success, since preSave
        // has already done the validation.
        GistIntegrationConfiguration config = ctx.getConfiguration().getGistIntegrationConfiguration();
        saveToConfiguration(config);
        return true;
    }

    private void saveToConfiguration(GistIntegrationConfiguration config) {
        config.setOpenGist(openGist.isSelected());
        config.setSecret(secret.isSelected());
        // prefToIntSafe is used here, unlike prefToInt in preSave, so turning the text into a
        // number at save time is left to that helper.
        config.setPublishLimit(prefToIntSafe(publishLimit.getText()));
        // Empty texts are stored as null, so a cleared token or location is held as absent rather
        // than as "".
        config.setAuthToken(nullIfEmpty(token.getText()));
        config.setEnterpriseGitHub(enterpriseGitHub.isSelected());
        config.setEnterpriseURL(nullIfEmpty(enterpriseURL.getText()));
    }
}
