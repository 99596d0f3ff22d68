package com.xk72.charles.model;

import com.xk72.charles.lib.UrlUtil;
import com.xk72.proxy.http.HttpUtils;

import java.net.URL;

final class UrlFormatter {

  /**
   * java.net.URL reports -1 when no port is given, so buildUrl then fills in a default; a
   * malformed string throws.
   */
  public static String formatUrlString(String url) throws java.net.MalformedURLException {
    URL net = UrlUtil.parseUrl(url);
    return formatUrl(net);
  }

  private static String formatUrl(URL net) {
    return buildUrl(net.getProtocol(), net.getHost(), net.getPort(), net.getFile());
  }

  public static String formatTransactionUrl(Transaction transaction) {
      return buildUrl(transaction.getProtocol(), transaction.getHost(), transaction.getPort(), transaction.getFile());
  }

  public static String buildUrl(String protocol, String host, int port, String file) {
	  try {
          // If the protocol is not supported, the exception is ignored and the negative port is
          // printed as is.
          if (port < 0)
              port = com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufSupport.defaultPort(protocol);
	  } catch (HttpUtils.UnsupportedProtocolException e) {
	    // ignore
	  }
	  
	  // These digit counts only size the buffer; it grows if the port text is longer.
	  final int portLen = (port == 80 ? 2 : (port == 443 ? 3 : 5));
	  final String actualFile = file == null || file.isEmpty() ? "/" : file;

	  StringBuffer buf = new StringBuffer(4 + protocol.length() + host.length() + portLen + actualFile.length());
	  buf.append(protocol).append("://").append(host).append(":").append(port).append(actualFile);
	  
	  return buf.toString();
	}

}
