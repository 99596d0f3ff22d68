/*
 * Keeps the gist publishing options as bean properties, each setter capturing the old value before
 * storing the new one and reporting the pair as a property change under the field's name. The
 * enterprise location is kept as typed text and is turned into a URI only on demand, by
 * getEnterpriseURI through parseURL.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Settings for publishing transactions as a GitHub gist.
 */
@XStreamAlias("gistIntegrationConfiguration")
public class GistIntegrationConfiguration extends AbstractConfiguration {
    private String authToken;
    /**
     * This flag and openGist both start true.
     */
    private boolean secret = true;
    private boolean openGist = true;
    /** The largest upload, in megabytes. */
    private int publishLimit = 1;
    private boolean enterpriseGitHub;
    private String enterpriseURL;

    /**
     * A location typed without a scheme, e.g. "github.example.com", is taken as https.
     */
    public static URI parseURL(String url) throws URISyntaxException {
        if (url.indexOf("://") < 0) {
            url = "https://" + url;
        }
        return new URI(url);
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        String old = this.authToken;
        this.authToken = authToken;
        firePropertyChange("authToken", old, authToken);
    }

    public boolean isSecret() {
        return secret;
    }

    public void setSecret(boolean secret) {
        boolean old = this.secret;
        this.secret = secret;
        firePropertyChange("secret", old, secret);
    }

    public boolean isOpenGist() {
        return openGist;
    }

    public void setOpenGist(boolean openGist) {
        boolean old = this.openGist;
        this.openGist = openGist;
        firePropertyChange("openGist", old, openGist);
    }

    public int getPublishLimit() {
        return publishLimit;
    }

    public void setPublishLimit(int publishLimit) {
        int old = this.publishLimit;
        this.publishLimit = publishLimit;
        firePropertyChange("publishLimit", old, publishLimit);
    }

    public boolean isEnterpriseGitHub() {
        return enterpriseGitHub;
    }

    public void setEnterpriseGitHub(boolean enterpriseGitHub) {
        boolean old = this.enterpriseGitHub;
        this.enterpriseGitHub = enterpriseGitHub;
        firePropertyChange("enterpriseGitHub", old, enterpriseGitHub);
    }

    public String getEnterpriseURL() {
        return enterpriseURL;
    }

    public void setEnterpriseURL(String enterpriseURL) {
        String old = this.enterpriseURL;
        this.enterpriseURL = enterpriseURL;
        firePropertyChange("enterpriseURL", old, enterpriseURL);
    }

    /**
     * The enterprise location as a URI, or null when none is set or it cannot be parsed.
     */
    public URI getEnterpriseURI() {
        // The null check is needed because parseURL would throw NullPointerException on null.
        if (enterpriseURL == null) {
            return null;
        }
        try {
            return parseURL(enterpriseURL);
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
