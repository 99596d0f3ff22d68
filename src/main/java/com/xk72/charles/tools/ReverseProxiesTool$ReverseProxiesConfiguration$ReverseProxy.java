package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.lib.Toggleable;
import com.renleto.util.Copyable;
import com.renleto.util.DeclarationAnnotation;
import com.renleto.util.TypeAnnotation;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.logging.Level;

/**
 * One reverse proxy entry. It listens on sourcePort, optionally bound to sourceAddress, and
 * forwards to destHost:destPort. It is stored in the configuration under the "reverseProxy" alias.
 */
@XStreamAlias("reverseProxy")
@DeclarationAnnotation
@TypeAnnotation
public class ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy implements Toggleable, Copyable {
    /**
     * The standard HTTP port. It is used when no destination port has been set.
     */
    private static final int DEFAULT_DEST_PORT = 80;

    private Integer sourcePort;
    private Integer destPort;
    private String destHost;
    private String sourceAddress;
    /**
     * New entries rewrite redirects and do not preserve the Host header unless told otherwise.
     */
    private boolean rewriteRedirects = true;
    private boolean preserveHostHeader = false;

    private boolean enabled = true;

    @Override
    public ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy clone() {
        try {
            return (ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy) super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    public void setAvailableSourcePort() {
        try {
            // Port 0 asks the operating system for any free port. The socket is closed once its
            // number has been read, so a proxy can bind that port later. On failure the source
            // port is left unchanged.
            ServerSocket ss = new ServerSocket(0);
            setSourcePort(new Integer(ss.getLocalPort()));
            ss.close();
        } catch (IOException ex) {
            ReverseProxiesTool.log.log(Level.WARNING, ex.toString(), ex);
        }
    }

    public void setDefaultDestPort() {
        setDestPort(new Integer(DEFAULT_DEST_PORT));
    }

    /**
     * Get the destination port or the default if not set.
     */
    public int getDestPortOrDefault() {
        return destPort != null ? destPort.intValue() : DEFAULT_DEST_PORT;
    }

    public String getDestHost() {
        return destHost;
    }

    public void setDestHost(String destHost) {
        this.destHost = destHost;
    }

    /**
     * Destination port (the remote server)
     */
    public Integer getDestPort() {
        return destPort;
    }

    public void setDestPort(Integer destPort) {
        this.destPort = destPort;
    }

    /**
     * Source port (where this proxy listens for connections)
     */
    public Integer getSourcePort() {
        return sourcePort;
    }

    public void setSourcePort(Integer sourcePort) {
        this.sourcePort = sourcePort;
    }

    public boolean isRewriteRedirects() {
        return rewriteRedirects;
    }

    public void setRewriteRedirects(boolean rewriteRedirects) {
        this.rewriteRedirects = rewriteRedirects;
    }

    /**
     * @deprecated Sets both the preserve Host header and rewrite redirects flags.
     */
    @Deprecated
    public void setDontRewriteHostHeader(boolean preserveHostHeader) {
        setPreserveHostHeader(preserveHostHeader);
        setRewriteRedirects(preserveHostHeader);
    }

    public boolean isPreserveHostHeader() {
        return preserveHostHeader;
    }

    public void setPreserveHostHeader(boolean preserveHostHeader) {
        this.preserveHostHeader = preserveHostHeader;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Fields are joined with ':' and a null field leaves an empty slot. For example, no
        // address, source port 8080, host h and port 80 gives ":8080:h:80".
        if (sourceAddress != null) sb.append(sourceAddress);
        sb.append(':');
        if (sourcePort != null) sb.append(sourcePort);
        sb.append(':');
        if (destHost != null) sb.append(destHost);
        sb.append(':');
        if (destPort != null) sb.append(destPort);
        return sb.toString();
    }
}
