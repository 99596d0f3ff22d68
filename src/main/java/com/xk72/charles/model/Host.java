/*
 * Represents a host node in the model with protocol, host name, port, the port actually used, and
 * tunnel and HTTP/2 flags. The static formatUrl methods build one key string from either a Host or
 * a Transaction, so both can be matched. toURL uses port, but toLocation uses actualPort.
 */
package com.xk72.charles.model;

import com.xk72.charles.lib.UrlUtil;
import com.xk72.net.Location;

import java.net.MalformedURLException;
import java.net.URL;

public class Host extends Path {

    private static final long serialVersionUID = 4684306040161133314L;

    public static String formatUrl(Host node) {
        return node.getProtocol()+(Boolean.TRUE.equals(node.getTunnel()) ? ":tunnel" : "")+"://"+node.getHostName()+":"+node.getPort();
    }

    public static String formatUrl(Transaction transaction) {
        return transaction.getProtocol()+(Boolean.TRUE.equals(transaction.getTunnel()) ? ":tunnel" : "")+"://"+transaction.getHost()+":"+transaction.getPort();
    }

    private String protocol;
    private String hostName;
    private int port;
    /**
     * -1 marks an actual port that has not been set.
     */
    private int actualPort = -1;
    private Boolean tunnel;
    private Boolean http2;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * A null host name prints "<unknown>". A null protocol drops the scheme prefix, and port -1
     * drops the port.
     */
    public String toString() {
        return hostName == null ? "<unknown>" : (protocol != null ? protocol+"://" : "")+hostName+(port != -1 ? ":"+port : "");
    }

    @Override
    public URL toURL()
        throws MalformedURLException
    {
        // Returns null when the protocol is unknown, rather than building a URL without a scheme.
        return protocol != null ? UrlUtil.newUrl(protocol, hostName, port, "") : null;
    }

    @Override
    public Location toLocation() {
        // The location uses the actual port, which can differ from the port shown in toString and
        // toURL.
        return new Location(protocol, hostName, getActualPort());		
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * A stream written before actualPort existed reads it back as 0; it then falls back to port.
     */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (actualPort == 0) {
            actualPort = port;
        }
    }

    public int getActualPort() {
        return actualPort;
    }

    public void setActualPort(int actualPort) {
        this.actualPort = actualPort;
    }

    public Boolean getTunnel() {
        return tunnel;
    }

    public void setTunnel(Boolean tunnel) {
        this.tunnel = tunnel;
    }

    public Boolean getHttp2() {
        return http2;
    }

    public void setHttp2(Boolean http2) {
        this.http2 = http2;
    }

}
