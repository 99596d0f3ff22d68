/*
 * Holds one rewrite rule's settings as a mutable bean: which kind of change it makes, where it
 * applies, what to match and what to put in its place. Numeric type codes map to display names
 * through two parallel arrays, and the description methods build short summaries from the match
 * and new fields. The getters for request/response direction and for case sensitivity derive their
 * values from the rule type rather than only returning stored fields. Each setter has a chainable
 * twin that returns this, and init should run after a rule is loaded so that a never-set replace
 * type becomes a concrete mode.
 */
package com.xk72.charles.tools.rewrite;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.util.KeepBeanProperties;
import com.xk72.util.Keep;

@XStreamAlias("rewriteRule")
@Keep
@KeepBeanProperties
public class RewriteRule implements Cloneable {

	/**
	 * Type codes are stored in ruleType; their numeric order 1 to 11 is not the display order,
	 * which comes from ruleTypes below.
	 */
	final public static int TYPE_HEADER_ADD = 1;
	final public static String NAME_HEADER_ADD = "Add Header";
	final public static int TYPE_HEADER_REMOVE = 2;
	final public static String NAME_HEADER_REMOVE = "Remove Header";
	final public static int TYPE_HEADER_MODIFY = 3;
	final public static String NAME_HEADER_MODIFY = "Modify Header";
	final public static int TYPE_URL_HOST = 4;
	final public static String NAME_URL_HOST = "Host";
	final public static int TYPE_URL_PATH = 5;
	final public static String NAME_URL_PATH = "Path";
	final public static int TYPE_URL = 6;
	final public static String NAME_URL = "URL";
	final public static int TYPE_BODY = 7;
	final public static String NAME_BODY = "Body";
	final public static int TYPE_URL_QUERY_ADD = 8;
	final public static String NAME_URL_QUERY_ADD = "Add Query Param";
	final public static int TYPE_URL_QUERY_MODIFY = 9;
	final public static String NAME_URL_QUERY_MODIFY = "Modify Query Param";
	final public static int TYPE_URL_QUERY_REMOVE = 10;
	final public static String NAME_URL_QUERY_REMOVE = "Remove Query Param";
	final public static int TYPE_RESPONSE_STATUS = 11;
	final public static String NAME_RESPONSE_STATUS = "Response Status";

	/**
	 * REPLACE_LEGACY is 0, the default int value, so a rule whose replace type was never set reads
	 * as legacy until init converts it.
	 */
	final public static int REPLACE_LEGACY = 0;
	final public static int REPLACE_FIRST = 1;
	final public static int REPLACE_ALL = 2;

	/**
	 * Display order of the types, paired index for index with ruleTypeNames; a new type must go
	 * into both arrays at the same position, or name lookups return the wrong partner.
	 */
	private static final int[] ruleTypes = new int[]{
		TYPE_HEADER_ADD,
		TYPE_HEADER_MODIFY,
		TYPE_HEADER_REMOVE,
		TYPE_URL_HOST,
		TYPE_URL_PATH,
		TYPE_URL,
		TYPE_URL_QUERY_ADD,
		TYPE_URL_QUERY_MODIFY,
		TYPE_URL_QUERY_REMOVE,
		TYPE_RESPONSE_STATUS,
		TYPE_BODY};
	private static final String[] ruleTypeNames = new String[]{
		NAME_HEADER_ADD,
		NAME_HEADER_MODIFY,
		NAME_HEADER_REMOVE,
		NAME_URL_HOST,
		NAME_URL_PATH,
		NAME_URL,
		NAME_URL_QUERY_ADD,
		NAME_URL_QUERY_MODIFY,
		NAME_URL_QUERY_REMOVE,
		NAME_RESPONSE_STATUS,
		NAME_BODY};

	private boolean active;
	private int ruleType;
	private String matchHeader;
	private String matchValue;
	private boolean matchHeaderRegex;
	private boolean matchValueRegex;
	private boolean matchRequest;
	private boolean matchResponse;
	private String newHeader;
	private String newValue;
	private boolean newHeaderRegex;
	private boolean newValueRegex;
	private boolean matchWholeValue;
	/**
	 * Boxed so that null can mean no choice made yet; isCaseSensitive then fills in a default.
	 */
	private Boolean caseSensitive;
	private int replaceType;

	/**
	 * Call after a rule is created or loaded and before reading getReplaceType, which otherwise
	 * may still return 0.
	 */
	public void init() {
		correctForLegacy();
	}

	/**
	 * Short label for list display: the header types, query types and status type get their own
	 * wording, any other known type falls back to its full name, and an unknown code gives
	 * Unknown.
	 */
	public String getRuleTypeDescription() {
		switch (ruleType) {
			case TYPE_HEADER_ADD:
				return "Append";
			case TYPE_HEADER_MODIFY:
				return "Modify";
			case TYPE_HEADER_REMOVE:
				return "Remove";
			case TYPE_URL_QUERY_ADD:
				return "Append Query";
			case TYPE_URL_QUERY_MODIFY:
				return "Modify Query";
			case TYPE_URL_QUERY_REMOVE:
				return "Remove Query";
			case TYPE_RESPONSE_STATUS:
				return "Status";
			default:
				String name;
				if ((name = ruleTypeToName(ruleType)) != null) return name;
				return "Unknown";
		}
	}

	/**
	 * Builds a summary as the match, then an arrow, then the replacement, leaving out empty parts.
	 * In the header branch, names carry a colon: a header modify rule with matchHeader Accept, an
	 * empty matchValue and newValue text yields "Accept: -> text". A header remove rule stops
	 * after "Accept:" because it has no replacement. The arrow appears only when some match text
	 * was written.
	 */
	public String getMatchAndNewDescription() {
		StringBuffer buff = new StringBuffer();
		boolean spacer;
		if (ruleType == TYPE_URL_HOST || ruleType == TYPE_URL_PATH || ruleType == TYPE_URL) {
			spacer = false;
			if (matchValue != null && matchValue.length() > 0) {
				buff.append(matchValue);
				spacer = true;
			}
			if (spacer) buff.append(" -> ");
			if (newValue != null && newValue.length() > 0) buff.append(newValue);
		} else if (ruleType == TYPE_BODY) {
			spacer = false;
			if (matchValue != null && matchValue.length() > 0) {
				buff.append(matchValue);
				spacer = true;
			}
			if (spacer) buff.append(" -> ");
			if (newValue != null && newValue.length() > 0) buff.append(newValue);
		} else {
			spacer = false;
			if (matchHeader != null && matchHeader.length() > 0) {
				buff.append(matchHeader);
				buff.append(':');
				spacer = true;
			}
			if (matchValue != null && matchValue.length() > 0) {
				buff.append(matchValue);
				spacer = true;
			}
			if (ruleType != TYPE_HEADER_REMOVE) {
				if (spacer) buff.append(" -> ");
				if (newHeader != null && newHeader.length() > 0) {
					buff.append(newHeader);
					buff.append(':');
				}
				if (newValue != null && newValue.length() > 0) buff.append(newValue);
			}
		}
		return buff.toString();
	}

	/**
	 * Same layout as the header branch of getMatchAndNewDescription, but prefixed with the type's
	 * full name and a colon, whatever the rule type.
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append(ruleTypeToName(ruleType));
		buff.append(": ");
		boolean spacer = false;
		if (matchHeader != null && matchHeader.length() > 0) {
			buff.append(matchHeader);
			buff.append(':');
			spacer = true;
		}
		if (matchValue != null && matchValue.length() > 0) {
			buff.append(matchValue);
			spacer = true;
		}
		if (ruleType != TYPE_HEADER_REMOVE) {
			if (spacer) buff.append(" -> ");
			if (newHeader != null && newHeader.length() > 0) {
				buff.append(newHeader);
				buff.append(':');
			}
			if (newValue != null && newValue.length() > 0) buff.append(newValue);
		}
		if (buff.length() == 0) buff.append("<Empty Rule>");
		return buff.toString();
	}

	public static String[] getRuleTypeNames() {
		return ruleTypeNames;
	}

	/**
	 * Reverse lookup by position in the parallel arrays; returns -1 when the name is not among
	 * ruleTypeNames, which the panel treats as no type chosen.
	 */
	public static int ruleNameToType(String name) {
		for (int i = 0; i < ruleTypeNames.length; i++) {
			if (name == ruleTypeNames[i]) return ruleTypes[i];
		}
		return -1;
	}

	/**
	 * Returns null for a code absent from ruleTypes.
	 */
	public static String ruleTypeToName(int type) {
		for (int i = 0; i < ruleTypes.length; i++) {
			if (type == ruleTypes[i]) return ruleTypeNames[i];
		}
		return null;
	}

	/**
	 * Field-by-field copy from Object.clone; every field is a primitive, a String or a Boolean, so
	 * setters on the copy do not affect the original.
	 */
	public RewriteRule clone() {
		try {
			return (RewriteRule) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Chainable form of setActive that returns this; every property below has the same getter,
	 * setter and chainable trio.
	 */
	public RewriteRule active(boolean active) {
		setActive(active);
		return this;
	}

	public String getMatchHeader() {
		return matchHeader;
	}

	public void setMatchHeader(String matchHeader) {
		this.matchHeader = matchHeader;
	}

	public RewriteRule matchHeader(String matchHeader) {
		setMatchHeader(matchHeader);
		return this;
	}

	public boolean isMatchHeaderRegex() {
		return matchHeaderRegex;
	}

	public void setMatchHeaderRegex(boolean matchHeaderRegex) {
		this.matchHeaderRegex = matchHeaderRegex;
	}

	public RewriteRule matchHeaderRegex(boolean matchHeaderRegex) {
		setMatchHeaderRegex(matchHeaderRegex);
		return this;
	}

	/**
	 * URL-based types always act on requests and the status type never does, whatever matchRequest
	 * holds; only the remaining types return the stored flag.
	 */
	public boolean isMatchRequest() {
		switch (ruleType) {
			case TYPE_URL_HOST:
			case TYPE_URL_PATH:
			case TYPE_URL:
			case TYPE_URL_QUERY_ADD:
			case TYPE_URL_QUERY_MODIFY:
			case TYPE_URL_QUERY_REMOVE:
				return true;
			case TYPE_RESPONSE_STATUS:
				return false;
			default:
				return matchRequest;
		}
	}

	public void setMatchRequest(boolean matchRequest) {
		this.matchRequest = matchRequest;
	}

	public RewriteRule matchRequest(boolean matchRequest) {
		setMatchRequest(matchRequest);
		return this;
	}

	/**
	 * Mirror of isMatchRequest: URL-based types never match responses, the status type always
	 * does, and the others use the stored flag.
	 */
	public boolean isMatchResponse() {
		switch (ruleType) {
			case TYPE_URL_HOST:
			case TYPE_URL_PATH:
			case TYPE_URL:
			case TYPE_URL_QUERY_ADD:
			case TYPE_URL_QUERY_MODIFY:
			case TYPE_URL_QUERY_REMOVE:
				return false;
			case TYPE_RESPONSE_STATUS:
				return true;
			default:
				return matchResponse;
		}
	}

	public void setMatchResponse(boolean matchResponse) {
		this.matchResponse = matchResponse;
	}

	public RewriteRule matchResponse(boolean matchResponse) {
		setMatchResponse(matchResponse);
		return this;
	}

	public String getMatchValue() {
		return matchValue;
	}

	public void setMatchValue(String matchValue) {
		this.matchValue = matchValue;
	}

	public RewriteRule matchValue(String matchValue) {
		setMatchValue(matchValue);
		return this;
	}

	public boolean isMatchValueRegex() {
		return matchValueRegex;
	}

	public void setMatchValueRegex(boolean matchValueRegex) {
		this.matchValueRegex = matchValueRegex;
	}

	public RewriteRule matchValueRegex(boolean matchValueRegex) {
		setMatchValueRegex(matchValueRegex);
		return this;
	}

	public String getNewHeader() {
		return newHeader;
	}

	public void setNewHeader(String newHeader) {
		this.newHeader = newHeader;
	}

	public RewriteRule newHeader(String newHeader) {
		setNewHeader(newHeader);
		return this;
	}

	public boolean isNewHeaderRegex() {
		return newHeaderRegex;
	}

	public void setNewHeaderRegex(boolean newHeaderRegex) {
		this.newHeaderRegex = newHeaderRegex;
	}

	public RewriteRule newHeaderRegex(boolean newHeaderRegex) {
		setNewHeaderRegex(newHeaderRegex);
		return this;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	public RewriteRule newValue(String newValue) {
		setNewValue(newValue);
		return this;
	}

	public boolean isNewValueRegex() {
		return newValueRegex;
	}

	public void setNewValueRegex(boolean newValueRegex) {
		this.newValueRegex = newValueRegex;
	}

	public RewriteRule newValueRegex(boolean newValueRegex) {
		setNewValueRegex(newValueRegex);
		return this;
	}

	public int getRuleType() {
		return ruleType;
	}

	public void setRuleType(int ruleType) {
		this.ruleType = ruleType;
	}

	public RewriteRule ruleType(int ruleType) {
		setRuleType(ruleType);
		return this;
	}

	public boolean isMatchWholeValue() {
		return matchWholeValue;
	}

	public void setMatchWholeValue(boolean matchWholeValue) {
		this.matchWholeValue = matchWholeValue;
	}

	public RewriteRule matchWholeValue(boolean matchWholeValue) {
		setMatchWholeValue(matchWholeValue);
		return this;
	}

	/**
	 * Picks a default on first read and stores it, so later changes to ruleType or matchValueRegex
	 * do not alter it. Body rules, and URL rules with a plain-text value, default to true. A URL
	 * rule with a regex value, or any header or status rule, defaults to false.
	 */
	public boolean isCaseSensitive() {
		if (caseSensitive == null) {
			if (ruleType == TYPE_BODY || (isURLRule() && !matchValueRegex)) {
				caseSensitive = Boolean.TRUE;
			} else {
				caseSensitive = Boolean.FALSE;
			}
		}
		return caseSensitive;
	}

	/**
	 * Same six types that isMatchRequest forces to the request side.
	 */
	private boolean isURLRule() {
		switch (ruleType) {
			case TYPE_URL_HOST:
			case TYPE_URL_PATH:
			case TYPE_URL:
			case TYPE_URL_QUERY_ADD:
			case TYPE_URL_QUERY_MODIFY:
			case TYPE_URL_QUERY_REMOVE:
				return true;
			default:
				return false;
		}
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public RewriteRule caseSensitive(boolean caseSensitive) {
		setCaseSensitive(caseSensitive);
		return this;
	}

	// Rules without a replace type get one: body rules replace all, others the first match
	private void correctForLegacy() {
		// Runs only while replaceType is still 0, so calling init again, or on a rule that already
		// has an explicit mode, changes nothing.
		if(replaceType == REPLACE_LEGACY) {
			if(ruleType == TYPE_BODY) replaceType = REPLACE_ALL;
			else replaceType = REPLACE_FIRST;
			// A non-body rule that matched its value by regex has whole-value matching switched on
			// during this conversion.
			if (matchValueRegex && ruleType != TYPE_BODY) matchWholeValue = true;
		}
	}

	public int getReplaceType() {
		return replaceType;
	}

	public void setReplaceType(int replaceType) {
		this.replaceType = replaceType;
	}

	public RewriteRule replaceType(int replaceType) {
		setReplaceType(replaceType);
		return this;
	}
}
