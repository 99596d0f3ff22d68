/*
 * Holds the rewrite tool's saved state, serialized by XStream under the alias rewrite: a debug
 * flag and an ordered list of rewrite sets. init repairs the list after loading, and
 * getUsedLocations gathers the host location patterns of every set, active or not.
 */
package com.xk72.charles.tools.rewrite;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.tools.AbstractEnabledToolConfiguration;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.net.ProxyHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

@XStreamAlias("rewrite")
public class RewriteConfiguration extends AbstractEnabledToolConfiguration implements LocationUsingToolConfiguration {
  private boolean debugging;
  private List<RewriteSet> sets = new ArrayList();

  @Override
  public void init() {
    super.init();
    // A loaded list may be null or hold null entries. Nulls are dropped through the iterator,
    // which allows removal during traversal, and each remaining set is initialized.
    if (this.sets != null) {
      Iterator iterator = this.sets.iterator();
      while (iterator.hasNext()) {
        RewriteSet set;
        if ((set = (RewriteSet) iterator.next()) != null) {
          set.init();
        }
        else {
          iterator.remove();
        }
      }
    }
    else {
      this.sets = new ArrayList();
    }
  }

  public List<RewriteSet> getSets() {
    return this.sets;
  }

  public void setSets(List<RewriteSet> list) {
    this.sets = list;
  }

  public boolean isDebugging() {
    return this.debugging;
  }

  public void setDebugging(boolean flag) {
    this.debugging = flag;
  }

  public void addSet(RewriteSet set) {
    this.sets.add(set);
  }

  @Override
  public Collection<? extends ProxyHost> getUsedLocations() {
    List<ProxyHost> list = new ArrayList<ProxyHost>();
    for (RewriteSet set : getSets()) {
      list.addAll(set.getHosts().getLocationPatterns());
    }
    return list;
  }
}
