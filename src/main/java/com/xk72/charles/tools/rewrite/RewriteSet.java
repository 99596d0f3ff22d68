/*
 * A named group of rewrite rules that can be switched on and off, plus the host patterns that
 * limit where the rules apply; XStream stores it under the rewriteSet alias. The match checks,
 * pattern setup through init and deep copying for editors all work on the same hosts and rules
 * fields.
 */
package com.xk72.charles.tools.rewrite;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.net.LocationMatcher;
import com.app.proxy.ProxyEvent;
import com.xk72.util.KeepBeanProperties;
import com.xk72.util.Keep;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("rewriteSet")
@Keep
@KeepBeanProperties
public class RewriteSet implements Cloneable {

  private boolean active;
  private String name;
  private LocationPatternConfiguration hosts = new LocationPatternConfiguration();
  private List<RewriteRule> rules = new ArrayList<RewriteRule>();

  public boolean matchLocation(ProxyEvent event) {
    // An empty pattern list means the set applies to every event.
    if (hosts.getLocationPatterns().isEmpty())
      return true;
    return LocationMatcher.matches(event.toLocation(), hosts.getLocationPatterns());
  }

  public boolean matchHost(ProxyEvent event) {
    if (hosts.getLocationPatterns().isEmpty())
      return true;
    // Same as matchLocation, except that both extra LocationMatcher flags are passed as true.
    return LocationMatcher.matches(event.toLocation(), hosts.getLocationPatterns(), true, true);
  }

  /**
   * Prepares the host patterns first, then each rule in list order.
   */
  public void init() {
    hosts.initPatterns();
    for (RewriteRule rule : rules) {
      rule.init();
    }
  }

  public RewriteSet deepClone() {
    try {
      // clone() alone is shallow and would share hosts and rules with the original. Both are
      // therefore replaced, so the clone gets its own hosts configuration and its own list of
      // cloned rules.
      RewriteSet rewriteSet = (RewriteSet) clone();
      rewriteSet.setHosts(rewriteSet.getHosts().copy());
      List<RewriteRule> rules = new ArrayList<RewriteRule>(rewriteSet.getRules().size());
      for (RewriteRule rule : rewriteSet.getRules()) {
        rules.add((RewriteRule) rule.clone());
      }
      rewriteSet.setRules(rules);
      return rewriteSet;
    } catch (CloneNotSupportedException ex) {
      // Cannot occur in practice, since the class implements Cloneable.
      throw new RuntimeException(ex.getMessage());
    }
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Fluent setter that returns this for chaining, as in new RewriteSet().name(...).active(true).
   */
  public RewriteSet name(String _name) {
    setName(_name);
    return this;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public RewriteSet active(boolean _active) {
    setActive(_active);
    return this;
  }

  public LocationPatternConfiguration getHosts() {
    return hosts;
  }

  public void setHosts(LocationPatternConfiguration hosts) {
    this.hosts = hosts;
  }

  public List<RewriteRule> getRules() {
    return rules;
  }

  public void setRules(List<RewriteRule> rules) {
    this.rules = rules;
  }

  public void addRule(RewriteRule rule) {
    rules.add(rule);
  }

}
