/*
 * Sorts the active rules of one RewriteSet into five RuleApplier arrays, once, at construction.
 * The array a rule lands in depends on its rule type and on its request and response flags. The
 * getters then hand out these arrays, while host and location checks are passed straight to the
 * underlying set. A rule whose RuleApplier constructor throws PatternSyntaxException lands in no
 * array, and the rest of the set still applies.
 */
package com.xk72.charles.tools.rewrite;

import com.app.proxy.ProxyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

final class CompiledRewriteSet {

  public CompiledRewriteSet(RewriteFilter filter, RewriteSet rewriteSet) {
    this.rewriteSet = rewriteSet;

    final List<RuleApplier> requestRules = new ArrayList<RuleApplier>();
    final List<RuleApplier> responseRules = new ArrayList<RuleApplier>();
    final List<RuleApplier> bodyRules = new ArrayList<RuleApplier>();
    final List<RuleApplier> requestBodyRules = new ArrayList<RuleApplier>();
    final List<RuleApplier> responseBodyRules = new ArrayList<RuleApplier>();

    // Inactive rules are skipped, so they take no place in any array.
    for (int i = 0; i < rewriteSet.getRules().size(); i++) {
      RewriteRule rule;
      if ((rule = (RewriteRule) rewriteSet.getRules().get(i)).isActive()) {
        try {
          final RuleApplier applier = new RuleApplier(filter, rule);
          // Types 4, 5, 6, 8, 9 and 10 go to bodyRules whatever their flags. Type 7 goes to one or
          // both body arrays by its flags. Type 11 goes to responseRules whatever its flags. Any
          // other type follows its flags: a rule with both flags set lands in requestRules and
          // responseRules, and one with neither lands nowhere.
          switch (rule.getRuleType()) {
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
              bodyRules.add(applier);
              break;
            case 7:
              if (rule.isMatchRequest())
                requestBodyRules.add(applier);
              if (rule.isMatchResponse())
                responseBodyRules.add(applier);
              break;
            case 11:
              responseRules.add(applier);
              break;
            default:
              if (rule.isMatchRequest())
                requestRules.add(applier);
              if (rule.isMatchResponse())
                responseRules.add(applier);
          }
        } catch (PatternSyntaxException ex) {
          // ignore
        }
      }
    }

    // Each array is sized to its list, so toArray fills it in place and keeps the rules in their
    // original order.
    this.requestRules = new RuleApplier[requestRules.size()];
    requestRules.toArray(this.requestRules);

    this.responseRules = new RuleApplier[responseRules.size()];
    responseRules.toArray(this.responseRules);

    this.bodyRules = new RuleApplier[bodyRules.size()];
    bodyRules.toArray(this.bodyRules);

    this.requestBodyRules = new RuleApplier[requestBodyRules.size()];
    requestBodyRules.toArray(this.requestBodyRules);

    this.responseBodyRules = new RuleApplier[responseBodyRules.size()];
    responseBodyRules.toArray(this.responseBodyRules);
  }

  public final boolean matchesLocation(ProxyEvent event) {
    return rewriteSet.matchLocation(event);
  }

  public final boolean matchesHost(ProxyEvent event) {
    return rewriteSet.matchHost(event);
  }

  public final RuleApplier[] getRequestRules() {
    return requestRules;
  }

  public final RuleApplier[] getResponseRules() {
    return responseRules;
  }

  public final RuleApplier[] getResponseBodyRules() {
    return responseBodyRules;
  }

  public final RuleApplier[] getBodyRules() {
    return bodyRules;
  }

  public final RuleApplier[] getRequestBodyRules() {
    return requestBodyRules;
  }

  // instance data

  private final RewriteSet rewriteSet;
  private final RuleApplier[] requestRules;
  private final RuleApplier[] responseRules;
  private final RuleApplier[] bodyRules;
  private final RuleApplier[] requestBodyRules;
  private final RuleApplier[] responseBodyRules;
  private RewriteFilter filter;

}
