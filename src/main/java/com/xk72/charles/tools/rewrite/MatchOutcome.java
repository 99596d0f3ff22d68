/*
 * Holds whether a match succeeded and, for a real match, the regex Matcher that produced it.
 */
package com.xk72.charles.tools.rewrite;

import java.util.regex.Matcher;

final class MatchOutcome {
  /**
   * ALWAYS and NEVER carry a null matcher, so getMatcher returns null for them and callers must
   * check before reading groups.
   */
  public static MatchOutcome ALWAYS = new MatchOutcome(true, null);
  public static MatchOutcome NEVER = new MatchOutcome(false, null);

  /**
   * Creates new MatchOutcome
   */
  public MatchOutcome(Matcher matcher) {
    this(true, matcher);
  }

  private MatchOutcome(boolean matched, Matcher matcher) {
    this.matched = matched;
    this.matcher = matcher;
  }

  public final boolean isMatched() {
    return matched;
  }

  public final Matcher getMatcher() {
    return matcher;
  }

  // instance data

  private final boolean matched;
  private final Matcher matcher;
}
