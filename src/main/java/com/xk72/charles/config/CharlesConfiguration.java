/*
 * Holds one object per settings section and is the root object that is saved and read back. init
 * fills in any null section and initialises each one, so no section getter returns null after it
 * has run. loadLegacyProperties calls init first. It then uses JavaBeans introspection to route
 * each old "section.property" key through the section getter here to that section's own setter.
 * Each section setter here swaps the whole section object rather than merging into it.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All the settings, one section each, as saved in the settings file. Replacing a section tells
 * the listeners registered for its name, e.g. "userInterfaceConfiguration".
 */
@XStreamAlias("configuration")
public class CharlesConfiguration extends AbstractConfiguration {
    /**
     * Used only at FINE level, so skipped legacy keys do not show up in normal logs.
     */
    private static final Logger logger = Logger.getLogger("com.xk72.charles.config.CharlesConfiguration");

    /**
     * Each section field is null until a setter or init puts an object in it.
     */
    private StartupConfiguration startupConfiguration;
    private UserInterfaceConfiguration userInterfaceConfiguration;
    private ProxyConfiguration proxyConfiguration;
    private RecordingConfiguration recordingConfiguration;
    private ProtobufConfiguration protobufConfiguration;
    private ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration;
    private ToolConfiguration toolConfiguration;
    private RegistrationConfiguration registrationConfiguration;
    private GistIntegrationConfiguration gistIntegrationConfiguration;
    private FocusConfiguration focusConfiguration;
    private ThrottlingConfiguration throttlingConfiguration;
    private ExternalProxyConfiguration externalProxyConfiguration;
    private AccessControlConfiguration accessControlConfiguration;

    /**
     * Creates any section that is missing, e.g. one added since the file was written, and
     * prepares every section for use.
     */
    @Override
    public void init() {
        // The base class is initialised before any section. Each section is created only when its
        // field is null, so sections that already hold values keep them, and init is then called
        // on every section, old or new.
        super.init();
        if (startupConfiguration == null) {
            startupConfiguration = new StartupConfiguration();
        }
        startupConfiguration.init();
        if (userInterfaceConfiguration == null) {
            userInterfaceConfiguration = new UserInterfaceConfiguration();
        }
        userInterfaceConfiguration.init();
        if (proxyConfiguration == null) {
            proxyConfiguration = new ProxyConfiguration();
        }
        proxyConfiguration.init();
        if (recordingConfiguration == null) {
            recordingConfiguration = new RecordingConfiguration();
        }
        recordingConfiguration.init();
        if (protobufConfiguration == null) {
            protobufConfiguration = new ProtobufConfiguration();
        }
        protobufConfiguration.init();
        if (clientSSLCertificatesConfiguration == null) {
            clientSSLCertificatesConfiguration = new ClientSSLCertificatesConfiguration();
        }
        clientSSLCertificatesConfiguration.init();
        if (toolConfiguration == null) {
            toolConfiguration = new ToolConfiguration();
        }
        toolConfiguration.init();
        if (registrationConfiguration == null) {
            registrationConfiguration = new RegistrationConfiguration();
        }
        registrationConfiguration.init();
        if (gistIntegrationConfiguration == null) {
            gistIntegrationConfiguration = new GistIntegrationConfiguration();
        }
        gistIntegrationConfiguration.init();
        if (focusConfiguration == null) {
            focusConfiguration = new FocusConfiguration();
        }
        focusConfiguration.init();
        if (throttlingConfiguration == null) {
            throttlingConfiguration = new ThrottlingConfiguration();
        }
        throttlingConfiguration.init();
        if (externalProxyConfiguration == null) {
            externalProxyConfiguration = new ExternalProxyConfiguration();
        }
        externalProxyConfiguration.init();
        // Every section follows this same pattern. A new section field needs its own block here or
        // it stays null after init.
        if (accessControlConfiguration == null) {
            accessControlConfiguration = new AccessControlConfiguration();
        }
        accessControlConfiguration.init();
    }

    /**
     * Takes the values of an old properties file. A key names a section and one of its
     * properties, e.g. "proxy.port=8888" or "startup.checkUpdates=false"; keys that do not fit a
     * section property, and values that cannot be converted, are skipped.
     */
    public void loadLegacyProperties(Properties props) {
        // init runs first so that the section getter reached through reflection returns an object.
        // Without it, a missing section would give null, and section.getClass() would throw a
        // NullPointerException, which is caught and logged for each of that section's keys.
        init();
        // stringPropertyNames also includes keys that come only from the defaults of props.
        for (String key : props.stringPropertyNames()) {
            int dot = key.indexOf('.');
            // -1 means there is no dot and 0 means the key starts with one; in both cases there is
            // no section name. Example: "proxy.port" gives dot 5, section "proxy" and property
            // "port".
            if (dot <= 0) {
                continue;
            }
            try {
                // The section name plus "Configuration" must be a readable and writable property
                // of this class: "proxy" becomes "proxyConfiguration", whose getter returns the
                // section. An unknown name such as "foo" makes the PropertyDescriptor constructor
                // throw IntrospectionException, which the catch below handles.
                Object section = new PropertyDescriptor(key.substring(0, dot) + "Configuration", CharlesConfiguration.class).getReadMethod().invoke(this);
                // Everything after the first dot is taken as one property name, so "a.b.c" looks
                // for a property "b.c" and fails. PropertyDescriptor needs both a getter and a
                // setter on the section's runtime class.
                PropertyDescriptor property = new PropertyDescriptor(key.substring(dot + 1), section.getClass());
                Method setter = property.getWriteMethod();
                // The raw text is trimmed first, so "proxy.port= 8888 " still yields 8888 for an
                // int property.
                Object value = convert(props.getProperty(key).trim(), property.getPropertyType());
                // null here means convert does not handle the property's type. Such keys are
                // skipped without any log entry.
                if (value != null) {
                    // The value goes through the section's setter rather than its field.
                    setter.invoke(section, value);
                }
            } catch (Exception e) {
                // Any failure skips only this key, and the remaining keys are still read. This
                // covers introspection errors, NumberFormatException from convert, and
                // InvocationTargetException from the setter.
                logger.log(Level.FINE, "Ignoring legacy property " + key, e);
            }
        }
    }

    /**
     * Turns trimmed text into a boxed value of the setter's parameter type, which Method.invoke
     * unboxes for primitive setters. Integer.valueOf and Long.valueOf throw NumberFormatException
     * on text such as "8,888" or "", and the caller catches it. Boolean.valueOf never throws: it
     * gives true only for "true" in any letter case, so "yes" sets false. Any other type, such as
     * double or an enum, returns null.
     */
    private static Object convert(String value, Class<?> type) {
        if (type == String.class) {
            return value;
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        }
        return null;
    }

    /**
     * Returns the live section, not a copy, so changes made through it do not pass through
     * setStartupConfiguration.
     */
    public StartupConfiguration getStartupConfiguration() {
        return startupConfiguration;
    }

    /**
     * Stores the object as given and does not call init on it; readExport initialises sections
     * before importOptions hands them to setters like this one. Passing null is allowed, and a
     * later init replaces it with a fresh section.
     */
    public void setStartupConfiguration(StartupConfiguration startupConfiguration) {
        StartupConfiguration old = this.startupConfiguration;
        this.startupConfiguration = startupConfiguration;
        firePropertyChange("startupConfiguration", old, startupConfiguration);
    }

    public UserInterfaceConfiguration getUserInterfaceConfiguration() {
        return userInterfaceConfiguration;
    }

    public void setUserInterfaceConfiguration(UserInterfaceConfiguration userInterfaceConfiguration) {
        UserInterfaceConfiguration old = this.userInterfaceConfiguration;
        this.userInterfaceConfiguration = userInterfaceConfiguration;
        firePropertyChange("userInterfaceConfiguration", old, userInterfaceConfiguration);
    }

    public ProxyConfiguration getProxyConfiguration() {
        return proxyConfiguration;
    }

    public void setProxyConfiguration(ProxyConfiguration proxyConfiguration) {
        ProxyConfiguration old = this.proxyConfiguration;
        this.proxyConfiguration = proxyConfiguration;
        firePropertyChange("proxyConfiguration", old, proxyConfiguration);
    }

    public RecordingConfiguration getRecordingConfiguration() {
        return recordingConfiguration;
    }

    public void setRecordingConfiguration(RecordingConfiguration recordingConfiguration) {
        RecordingConfiguration old = this.recordingConfiguration;
        this.recordingConfiguration = recordingConfiguration;
        firePropertyChange("recordingConfiguration", old, recordingConfiguration);
    }

    public ProtobufConfiguration getProtobufConfiguration() {
        return protobufConfiguration;
    }

    public void setProtobufConfiguration(ProtobufConfiguration protobufConfiguration) {
        ProtobufConfiguration old = this.protobufConfiguration;
        this.protobufConfiguration = protobufConfiguration;
        firePropertyChange("protobufConfiguration", old, protobufConfiguration);
    }

    public ClientSSLCertificatesConfiguration getClientSSLCertificatesConfiguration() {
        return clientSSLCertificatesConfiguration;
    }

    public void setClientSSLCertificatesConfiguration(ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration) {
        ClientSSLCertificatesConfiguration old = this.clientSSLCertificatesConfiguration;
        this.clientSSLCertificatesConfiguration = clientSSLCertificatesConfiguration;
        firePropertyChange("clientSSLCertificatesConfiguration", old, clientSSLCertificatesConfiguration);
    }

    public ToolConfiguration getToolConfiguration() {
        return toolConfiguration;
    }

    public void setToolConfiguration(ToolConfiguration toolConfiguration) {
        ToolConfiguration old = this.toolConfiguration;
        this.toolConfiguration = toolConfiguration;
        firePropertyChange("toolConfiguration", old, toolConfiguration);
    }

    /**
     * No option in ConfigurationImportExport is built with RegistrationConfiguration.class, and
     * CharlesExport has no field for it, so this section never takes part in exports or imports.
     */
    public RegistrationConfiguration getRegistrationConfiguration() {
        return registrationConfiguration;
    }

    public void setRegistrationConfiguration(RegistrationConfiguration registrationConfiguration) {
        RegistrationConfiguration old = this.registrationConfiguration;
        this.registrationConfiguration = registrationConfiguration;
        firePropertyChange("registrationConfiguration", old, registrationConfiguration);
    }

    public GistIntegrationConfiguration getGistIntegrationConfiguration() {
        return gistIntegrationConfiguration;
    }

    public void setGistIntegrationConfiguration(GistIntegrationConfiguration gistIntegrationConfiguration) {
        GistIntegrationConfiguration old = this.gistIntegrationConfiguration;
        this.gistIntegrationConfiguration = gistIntegrationConfiguration;
        firePropertyChange("gistIntegrationConfiguration", old, gistIntegrationConfiguration);
    }

    public FocusConfiguration getFocusConfiguration() {
        return focusConfiguration;
    }

    public void setFocusConfiguration(FocusConfiguration focusConfiguration) {
        FocusConfiguration old = this.focusConfiguration;
        this.focusConfiguration = focusConfiguration;
        firePropertyChange("focusConfiguration", old, focusConfiguration);
    }

    public ThrottlingConfiguration getThrottlingConfiguration() {
        return throttlingConfiguration;
    }

    public void setThrottlingConfiguration(ThrottlingConfiguration throttlingConfiguration) {
        ThrottlingConfiguration old = this.throttlingConfiguration;
        this.throttlingConfiguration = throttlingConfiguration;
        firePropertyChange("throttlingConfiguration", old, throttlingConfiguration);
    }

    public ExternalProxyConfiguration getExternalProxyConfiguration() {
        return externalProxyConfiguration;
    }

    /**
     * The external proxy section is replaced whole; its per-protocol entries are not merged with
     * the old ones.
     */
    public void setExternalProxyConfiguration(ExternalProxyConfiguration externalProxyConfiguration) {
        ExternalProxyConfiguration old = this.externalProxyConfiguration;
        this.externalProxyConfiguration = externalProxyConfiguration;
        firePropertyChange("externalProxyConfiguration", old, externalProxyConfiguration);
    }

    public AccessControlConfiguration getAccessControlConfiguration() {
        return accessControlConfiguration;
    }

    public void setAccessControlConfiguration(AccessControlConfiguration accessControlConfiguration) {
        AccessControlConfiguration old = this.accessControlConfiguration;
        this.accessControlConfiguration = accessControlConfiguration;
        firePropertyChange("accessControlConfiguration", old, accessControlConfiguration);
    }
}
