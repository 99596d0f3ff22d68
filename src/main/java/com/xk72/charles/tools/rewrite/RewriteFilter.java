/*
 * Applies the active rewrite sets to proxied traffic at each stage the proxy reports for an
 * exchange. update compiles the sets into the matchers array that every later callback reads. At
 * URL time each set whose location matches runs the appliers from getBodyRules and is tagged on
 * the event, with the set itself as the attribute key. The header callbacks then run request or
 * response header rules only for tagged sets, and flag the event when that direction has body
 * rules so the body is buffered. The full-body callbacks decode the buffer to text, run the body
 * rules in order and re-encode the result.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.tools.CharlesToolFilter;
import com.app.proxy.Fields;
import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class RewriteFilter extends ProxyAdapter implements CharlesToolFilter {
  static final Logger logger = Logger.getLogger("com.xk72.charles.tools.rewrite.RewriteFilter");
  private static int order = 12;
  /**
   * Compiled forms of the active sets only, in configuration order; they also serve as per-event
   * attribute keys. update must run before any traffic callback, because each callback reads this
   * array's length.
   */
  private CompiledRewriteSet[] matchers;
  /**
   * Copied from the configuration; when true, each rule is logged at INFO before it runs.
   */
  boolean debugging;
  /**
   * Event attribute keys set by applyHeaderRules and checked by applyBodyRules to decide whether a
   * buffered body must be rewritten.
   */
  private static final String REQUEST_BODY_MATCH_KEY = "RewriteFilter.REQUEST_BODY_RULES_MATCH";
  private static final String RESPONSE_BODY_MATCH_KEY = "RewriteFilter.RESPONSE_BODY_RULES_MATCH";

  @Override
  final public void update(Configuration configuration) {
    // The cast requires the configuration passed in to be a RewriteConfiguration.
    RewriteConfiguration rewriteConfiguration = (RewriteConfiguration) configuration;
    List<CompiledRewriteSet> list = new ArrayList<CompiledRewriteSet>();
    List<RewriteSet> list2 = rewriteConfiguration.getSets();
    for (int i = 0; i < list2.size(); i++) {
      RewriteSet set;
      // Inactive sets are never compiled, so they cannot match any later event.
      if ((set = (RewriteSet) list2.get(i)).isActive()) {
        list.add(new CompiledRewriteSet(this, set));
      }
    }
    this.matchers = new CompiledRewriteSet[list.size()];
    list.toArray(this.matchers);
    this.debugging = rewriteConfiguration.isDebugging();
  }

  @Override
  final public int getOrder() {
    return order;
  }

  private void log(ProxyEvent proxyevent, String s) {
    logEvent(proxyevent, s, null);
  }

  /**
   * Writes one tab-separated INFO line with the event and the message, plus the extra text only
   * when it is non-null; with null extra text the line is the event, a tab, then the message.
   */
  static void logEvent(ProxyEvent proxyevent, String s, String s1) {
    if (logger.isLoggable(Level.INFO)) {
      logger.info(proxyevent + "\t" + s + (s1 != null ? "\t" + s1 : ""));
    }
  }

  @Override
  final public void receivedRequestAddress(ProxyEvent proxyevent) {
    CompiledRewriteSet[] sets;
    int i = (sets = this.matchers).length;
    for (int j = 0; j < i; j++) {
      CompiledRewriteSet set;
      // Each set whose host matches and that has getBodyRules appliers sets the push-promise
      // attribute; later matches only overwrite the same message.
      if ((set = sets[j]).matchesHost(proxyevent) && set.getBodyRules().length > 0) {
        proxyevent.setAttribute("Http2ProxyHandler.disablePushPromise", "Push promise disabled due to matching Rewrite URL rules.");
      }
    }
  }

  @Override
  final public void receivedRequestURL(ProxyEvent proxyevent) {
    CompiledRewriteSet[] sets;
    int i = (sets = this.matchers).length;
    for (int j = 0; j < i; j++) {
      CompiledRewriteSet set;
      if ((set = sets[j]).matchesLocation(proxyevent)) {
        // Tagging with the set itself lets the header and body stages find matched sets without
        // matching again.
        proxyevent.setAttribute(set, Boolean.TRUE);
        RuleApplier[] arulerapplier1 = set.getBodyRules();
        RuleApplier[] arulerapplier = arulerapplier1;
        RuleApplier[] rules = arulerapplier1;
        int k = arulerapplier1.length;
        for (int l = 0; l < k; l++) {
          RuleApplier ruleapplier1 = rules[l];
          if (this.debugging) {
            String s = "Testing: " + ruleapplier1;
            ProxyEvent proxyevent1 = proxyevent;
            RewriteFilter rewritefilter = this;
            logEvent(proxyevent1, s, null);
          }
          // Rules may change the URL, which is why location matching is repeated below.
          ruleapplier1.rewrite(proxyevent);
        }
      }
    }
    // Mark the sets that match the possibly rewritten URL
    CompiledRewriteSet[] sets1;
    int j = (sets1 = this.matchers).length;
    for (int k = 0; k < j; k++) {
      CompiledRewriteSet set1;
      // Tags from the first pass are not cleared, so a set that matched before or after the
      // rewrite stays tagged.
      if ((set1 = sets1[k]).matchesLocation(proxyevent)) {
        proxyevent.setAttribute(set1, Boolean.TRUE);
      }
    }
  }

  @Override
  final public void receivedRequestHeader(ProxyEvent proxyevent) {
    applyHeaderRules(proxyevent, true);
  }

  private static boolean isActive2() {
    return true;
  }

  private static boolean isRewritableResponse(ProxyEvent proxyevent) {
    if (proxyevent.getResponseHeader() != null) {
      String s;
      if ((s = BodyDecoder.getContentType(proxyevent.getResponseHeader())) != null && (s.startsWith("image/") || s.startsWith("audio/") || s.startsWith("video/") && !s.endsWith("-asf") || s.equals("application/x-shockwave-flash") || s.equals("application/octet-stream"))) {
        return false;
      }
      return true;
    }
    return true;
  }

  @Override
  final public void receivedResponseHeader(ProxyEvent proxyevent) {
    applyHeaderRules(proxyevent, false);
  }

  /**
   * flag true means request and false means response. i becomes 1 when any tagged set has body
   * rules for this direction. i1 is 1 unless this is a response whose content type is in the
   * binary list below. Body buffering happens only when both are 1.
   */
  private void applyHeaderRules(ProxyEvent proxyevent, boolean flag) {
    int i = 0;
    Fields fields;
    // With no header for this direction no header rules run and i stays 0, so no body buffering is
    // set up.
    if ((fields = flag ? proxyevent.getRequestHeader() : proxyevent.getResponseHeader()) != null) {
      CompiledRewriteSet[] sets;
      int j = (sets = this.matchers).length;
      for (int k = 0; k < j; k++) {
        CompiledRewriteSet set = sets[k];
        if (proxyevent.getAttribute(set) != null) {
          RuleApplier[] arulerapplier1 = flag ? set.getRequestRules() : set.getResponseRules();
          Fields fields1 = fields;
          ProxyEvent proxyevent1 = proxyevent;
          RewriteFilter rewritefilter = this;
          RuleApplier[] rules = arulerapplier1;
          int i1 = arulerapplier1.length;
          for (int j1 = 0; j1 < i1; j1++) {
            RuleApplier ruleapplier1 = rules[j1];
            if (rewritefilter.debugging) {
              String s = "Testing: " + ruleapplier1;
              ProxyEvent proxyevent2 = proxyevent1;
              RewriteFilter rewritefilter1 = rewritefilter;
              logEvent(proxyevent2, s, null);
            }
            // Header fields are rewritten in set order, then rule order.
            ruleapplier1.applyToFields(proxyevent1, fields1, "header");
          }
          RuleApplier[] arulerapplier2 = flag ? set.getRequestBodyRules() : set.getResponseBodyRules();
          if (i == 0 && arulerapplier2.length > 0) {
            i = 1;
          }
        }
      }
    }
    // Binary response content types are not eligible for body rules
    int i1;
    if (!flag) {
      ProxyEvent proxyevent1 = proxyevent;
      if (proxyevent.getResponseHeader() != null) {
        String s1;
        // Example: image/png gives 0; video/x-ms-asf ends with -asf and gives 1; text/html or a
        // missing type gives 1. Because && binds tighter than ||, the -asf exception applies only
        // to video types.
        i1 = (s1 = BodyDecoder.getContentType(proxyevent1.getResponseHeader())) != null && (s1.startsWith("image/") || s1.startsWith("audio/") || s1.startsWith("video/") && !s1.endsWith("-asf") || s1.equals("application/x-shockwave-flash") || s1.equals("application/octet-stream")) ? 0 : 1;
      }
      else {
        i1 = 1;
      }
    }
    else {
      i1 = 1;
    }

    if (i != 0) {
      if (i1 != 0) {
        if (flag) {
          proxyevent.setAttribute(REQUEST_BODY_MATCH_KEY, Boolean.TRUE);
          // Buffering is requested so that applyBodyRules has a whole receiving buffer to rewrite.
          proxyevent.setBufferRequestBody();
        } else {
          // Responses are also asked to be decoded before the body rules run.
          proxyevent.setWantResponseBodyDecoded();
          proxyevent.setAttribute(RESPONSE_BODY_MATCH_KEY, Boolean.TRUE);
          proxyevent.setBufferResponseBody();
        }
      } else if (debugging) {
        String s2 = "Not eligible for body rules";
        ProxyEvent proxyevent2 = proxyevent;
        RewriteFilter rewritefilter1 = this;
        logEvent(proxyevent2, s2, null);
      }
    }
  }

  @Override
  final public void receivedRequest(ProxyEvent proxyevent) {
    applyBodyRules(proxyevent, true);
  }

  @Override
  final public void receivedResponse(ProxyEvent proxyevent) {
    applyBodyRules(proxyevent, false);
  }

  private void applyBodyRules(ProxyEvent proxyevent, boolean flag) {
    // Runs only when the header stage flagged this direction and a receiving buffer exists.
    if (proxyevent.getAttribute(flag ? REQUEST_BODY_MATCH_KEY : RESPONSE_BODY_MATCH_KEY) != null && proxyevent.getReceivingBuffer() != null) {
      Fields fields;
      // Without a header charset, ISO-8859-1 is used; it maps each byte to one char, so bytes no
      // rule touches survive the round trip unchanged.
      String s = (fields = flag ? proxyevent.getRequestHeader() : proxyevent.getResponseHeader()) != null ? BodyDecoder.getHeaderCharset(fields) : null;
      CompiledRewriteSet[] sets;
      int j = (sets = this.matchers).length;
      for (int k = 0; k < j; k++) {
        CompiledRewriteSet set;
        RuleApplier[] arulerapplier1;
        // Each tagged set that has body rules decodes the current buffer afresh, so later sets see
        // the output of earlier sets.
        if (proxyevent.getAttribute(set = sets[k]) != null && (arulerapplier1 = flag ? set.getRequestBodyRules() : set.getResponseBodyRules()).length > 0) {
          String s1;
          if (s != null) {
            try {
              s1 = new String(proxyevent.getReceivingBuffer(), 0, proxyevent.getReceivingBufferLength(), s);
            }
            catch (UnsupportedEncodingException unsupportedencodingexception) {
              try {
                s1 = new String(proxyevent.getReceivingBuffer(), 0, proxyevent.getReceivingBufferLength(), "ISO-8859-1");
              }
              catch (UnsupportedEncodingException unsupportedencodingexception1) {
                s1 = new String(proxyevent.getReceivingBuffer(), 0, proxyevent.getReceivingBufferLength());
              }
            }
          } else {
            try {
              s1 = new String(proxyevent.getReceivingBuffer(), 0, proxyevent.getReceivingBufferLength(), "ISO-8859-1");
            }
            catch (UnsupportedEncodingException unsupportedencodingexception1) {
              s1 = new String(proxyevent.getReceivingBuffer(), 0, proxyevent.getReceivingBufferLength());
            }
          }
          RuleApplier[] rules = arulerapplier1;
          int l = arulerapplier1.length;
          for (int i1 = 0; i1 < l; i1++) {
            RuleApplier rule = rules[i1];
            if (this.debugging) {
              String s2 = "Running: " + rule;
              ProxyEvent proxyevent2 = proxyevent;
              RewriteFilter rewritefilter1 = this;
              logEvent(proxyevent2, s2, null);
            }
            // Each rule receives the previous rule's output.
            s1 = rule.rewriteBody(proxyevent, s1);
          }
          byte abyte0[];
          if (s != null) {
            try {
              // If encoding with the header charset fails, the platform default is used, not
              // ISO-8859-1.
              abyte0 = s1.getBytes(s);
            }
            catch (UnsupportedEncodingException unsupportedencodingexception) {
              abyte0 = s1.getBytes();
            }
          } else {
            try {
              abyte0 = s1.getBytes("ISO-8859-1");
            }
            catch (UnsupportedEncodingException unsupportedencodingexception1) {
              abyte0 = s1.getBytes();
            }
          }
          // Buffer and length are replaced together, because rewriting can change the byte count.
          proxyevent.setReceivingBuffer(abyte0);
          proxyevent.setReceivingBufferLength(abyte0.length);
        }
      }
    }
  }

  private void runHeaderRules(ProxyEvent proxyevent, Fields fields, RuleApplier[] arulerapplier1) {
    RuleApplier[] rules;
    int i = (rules = arulerapplier1).length;
    for (int j = 0; j < i; j++) {
      RuleApplier ruleapplier = rules[j];
      if (debugging) {
        String s = "Testing: " + ruleapplier;
        ProxyEvent proxyevent1 = proxyevent;
        RewriteFilter rewritefilter = this;
        logEvent(proxyevent1, s, null);
      }
      ruleapplier.applyToFields(proxyevent, fields, "header");
    }
  }
}
