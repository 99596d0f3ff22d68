/*
 * Chooses icon names for model nodes. Transactions are sorted by proxy status, then by websocket
 * or tunnel flags, HTTP status and content type; hosts are sorted by protocol and flags; validator
 * results by outcome. Transaction and content-type keys are resolved through a properties table
 * loaded once from the classpath. nodeIcon is the entry point: it returns map values for
 * transactions but plain key strings for hosts, validator results and other fixed node types.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.session.trees.OtherHostsNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufSupport;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.validator.ValidatorTransaction;
import com.app.proxy.ProxyEventStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IconManager {
   private final static Logger log = Logger.getLogger(IconManager.class.getName());
   
   /**
    * Filled once during class initialisation and only read afterwards. Its keys include names like
    * "upload", status codes such as "404", class patterns like "4xx", and content types.
    */
   private static Properties iconMap = new Properties();

   static {
      // Without the icon map every lookup yields null, and nodes are drawn without icons.
      try (InputStream in = IconManager.class.getResourceAsStream("/iconmap.properties")) {
         // getResourceAsStream returns null for a missing resource, so that case is logged instead
         // of being loaded.
         if (in != null) {
            iconMap.load(in);
         } else {
            log.warning("Icon map /iconmap.properties not found");
         }
      } catch (IOException e) {
         log.log(Level.WARNING, e.toString(), e);
      }
   }

   /**
    * Resolves a content-type-style key. For example, "text/html; charset=UTF-8" is cut to
    * "text/html", and if that has no entry, "text/" is tried. A null key returns null.
    */
   public static String lookupIcon(String key) {
      String icon = null;
      if (key != null) {
         // ignore any parameters after ';'
         int semi;
         if ((semi = key.indexOf(";")) != -1) {
            key = key.substring(0, semi).trim();
         }

         icon = iconMap.getProperty(key);
         if (icon == null) {
            // fall back to the part up to and including '/'
            int slash;
            // A key without '/' is looked up unchanged a second time, so it still yields null.
            if ((slash = key.indexOf("/")) != -1)
               key = key.substring(0, slash + 1);

            icon = iconMap.getProperty(key);
         }
      }

      return icon;
   }

   /**
    * Request phases map to upload, a complete request with no response yet to waiting, and
    * response phases to download. Finished transactions are classified further. If no icon
    * results, the exception icon is used when the transaction holds an exception.
    */
   public static String transactionIcon(Transaction transaction) {
      String icon = null;
      ProxyEventStatus status = transaction.getStatus();
      // The status must not be null, because switching on a null enum throws NullPointerException.
      switch (status) {
         case BEFORE:
         case RECEIVED_REQUEST_FIRST_LINE:
         case RECEIVED_REQUEST_URL:
         case RECEIVED_REQUEST_HEADER:
         case RESOLVING:
         case CONNECTING:
         case CONNECTED:
         case RECEIVING_REQUEST_BODY:
            icon = iconMap.getProperty("upload");
            break;
         case RECEIVED_REQUEST_BODY:
            icon = iconMap.getProperty("waiting");
            break;
         case RECEIVED_RESPONSE_HEADER:
         case RECEIVING_RESPONSE_BODY:
            icon = iconMap.getProperty("download");
            break;
         case RECEIVED_RESPONSE_BODY:
         case COMPLETE:
            // The websocket check comes before the tunnel check, and Boolean.TRUE.equals treats a
            // null flag as false.
            if (Boolean.TRUE.equals(transaction.getWebSocket())) {
               icon = iconMap.getProperty("websocket");
            } else if (Boolean.TRUE.equals(transaction.getTunnel())) {
               // A tunnel with protocol "https" gets the ssl icon, and any other tunnel protocol
               // gets the tunnel icon.
               if ("https".equals(transaction.getProtocol())) {
                  icon = iconMap.getProperty("ssl");
               } else {
                  icon = iconMap.getProperty("tunnel");
               }
            } else {
               // Without a response header no icon is set here, which leaves only the exception
               // fallback below.
               if (transaction.getResponseHeader() != null) {
                  int respStatus;
                  icon = iconMap.getProperty((respStatus = transaction.getResponseStatus()) + "");
                  // The exact status is tried first, then its hundreds class, then the content
                  // type. For 404 the keys tried are "404", then "4xx" (404 / 100 = 4), then the
                  // resolved content type through lookupIcon.
                  if (icon == null && (icon = iconMap.getProperty(respStatus / 100 + "xx")) == null) {
                     String iconKey = BodyDecoder.resolveContentType(transaction.getResponseHeader(), false, transaction.getPath());
                     icon = lookupIcon(iconKey);
                  }
               }
            }
            break;
         case EXCEPTION:
            icon = iconMap.getProperty("exception");
            break;
         case BLOCKED:
            icon = iconMap.getProperty("blocked");
            break;
         default:
            break;
      }

      if (icon == null && transaction.getException() != null) {
         icon = iconMap.getProperty("exception");
      }

      return icon;
   }

   /**
    * Returns a fixed key string without consulting the icon map. Under an HTTPS-like scheme the
    * checks run in order: "wss", HTTP/2 with tunnel, tunnel alone, then HTTP/2 alone.
    */
   private static String hostIcon(Host host) {
      String icon;
      if (ProtobufSupport.isHttpsScheme(host.getProtocol())) {
         if ("wss".equals(host.getProtocol())) {
            icon = "host-websocket";
         } else if (Boolean.TRUE.equals(host.getHttp2()) && Boolean.TRUE.equals(host.getTunnel())) {
            icon = "host-http2-secure";
         } else if (Boolean.TRUE.equals(host.getTunnel())) {
            icon = "host-secure";
         } else if (Boolean.TRUE.equals(host.getHttp2())) {
            icon = "host-http2";
         } else if (Boolean.FALSE.equals(host.getTunnel())) {
            icon = "host-http";
         } else {
            icon = "host-http";
         }
      } else if ("http".equals(host.getProtocol())) {
         icon = "host-http";
      } else if ("ws".equals(host.getProtocol())) {
         icon = "host-websocket";
      } else {
         icon = "host-socket";
      }

      return icon;
   }

   /**
    * Types are tested in order, so a node that is both a Transaction and an EditableTransaction
    * gets the transaction icon. A null node or an unmatched type returns null.
    */
   public static String nodeIcon(ModelNode node) {
      String iconKey = null;
      if (node instanceof Transaction) {
         iconKey = transactionIcon((Transaction) node);
      } else if (node instanceof EditableTransaction) {
         iconKey = "edit";
      } else if (node instanceof ValidatorTransaction) {
         ValidatorTransaction validatorTransaction = (ValidatorTransaction) node;
         // An incomplete result shows waiting and a failed one shows unknown. Otherwise it is
         // valid, exception when errors were counted, or valid-warnings when it is invalid with
         // zero errors.
         if (validatorTransaction.isComplete()) {
            if (!validatorTransaction.isFailed()) {
               if (validatorTransaction.isValid()) {
                  iconKey = "valid";
               } else if (validatorTransaction.getErrorCount() > 0) {
                  iconKey = "exception";
               } else {
                  iconKey = "valid-warnings";
               }
            } else {
               iconKey = "unknown";
            }
         } else {
            iconKey = "waiting";
         }
      } else if (node instanceof Host) {
         iconKey = hostIcon((Host) node);
      } else if (node instanceof OtherHostsNode) {
         iconKey = "otherhosts";
      }

      return iconKey;
   }
}
