/*
 * Applies one rewrite rule to a proxy event, with the rule's settings and regexes read once in the
 * constructor. rewrite handles host, path and URL types by matching a target string and writing
 * the result back. For query types it splits the query into fields, runs applyToFields over them
 * and rebuilds the query. applyToFields selects fields by header name (empty, regex or exact) and
 * passes each to rewriteField, which checks the value with findMatch and then adds, replaces or
 * removes the field according to the type. rewriteBody applies the value match to a whole body,
 * and the changes made are noted on the event.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.transaction.viewers.UrlKeyEncoder;
import com.xk72.charles.lib.UrlUtil;
import com.app.proxy.Fields;
import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.renleto.util.Strings;
import com.renleto.util.ObjectUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RuleApplier {
	private static String buildUrl(ProxyEvent event) {
		return event.getProtocol() + "://" + event.getHost() + (event.getPort() != -1 ? ":" + event.getPort() : "") + event.getPath();
	}

	private final int ruleType;
	private final boolean matchHeaderEmpty;
	private final boolean matchValueEmpty;
	private final boolean newHeaderEmpty;
	private final boolean newValueEmpty;
	private final boolean matchHeaderRegex;
	private final boolean matchValueRegex;
	private final boolean caseSensitive;
	private Pattern headerPattern;
	private Pattern valuePattern;
	private final String matchHeader;
	private final String matchValue;
	private final String newHeader;
	private final String newValue;
	private final RewriteRule rule;
	private RewriteFilter handler;

	public RuleApplier(RewriteFilter handler, RewriteRule rule) {
		this.handler = handler;
		this.rule = rule;
		this.ruleType = rule.getRuleType();
		// The Empty flags treat null and "" alike, and the regex flags are false whenever the
		// matching text is empty, so no pattern is compiled from empty text.
		this.matchHeaderEmpty = (rule.getMatchHeader() == null || rule.getMatchHeader().length() == 0);
		this.matchValueEmpty = (rule.getMatchValue() == null || rule.getMatchValue().length() == 0);
		newHeaderEmpty = (rule.getNewHeader() == null || rule.getNewHeader().length() == 0);
		newValueEmpty = (rule.getNewValue() == null || rule.getNewValue().length() == 0);
		matchHeaderRegex = (!matchHeaderEmpty && rule.isMatchHeaderRegex());
		matchValueRegex = (!matchValueEmpty && rule.isMatchValueRegex());
		matchHeader = rule.getMatchHeader();
		matchValue = rule.getMatchValue();
		newHeader = rule.getNewHeader();
		newValue = rule.getNewValue();
		caseSensitive = rule.isCaseSensitive();

		// Both patterns share the case flag and are compiled once here, so a malformed regex
		// throws when the applier is created, not per event.
		int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE;
		if (matchHeaderRegex) {
			headerPattern = Pattern.compile(rule.getMatchHeader(), flags);
		}

		if (matchValueRegex) {
			valuePattern = Pattern.compile(rule.getMatchValue(), flags);
		}
	}

	public final void rewrite(ProxyEvent event) {
		String target = null;
		// Types 4, 5 and 6 pick a target string for matching below. Types 8, 9 and 10 rewrite the
		// query and return early, and any other type leaves the event untouched.
		if (ruleType == 4) {
			target = event.getHost();
		} else if (ruleType == 5) {
			target = event.getPath();
		} else if (ruleType == 6) {
			target = buildUrl(event);
		} else if (ruleType == 8 || ruleType == 9 || ruleType == 10) {
			// the query is split into fields, the rule is applied to them and the query is rebuilt
			String query = event.getQuery();
			Fields params = new Fields();
			if (query != null) {
				StringTokenizer tokenizer = new StringTokenizer(query, "&");
				while (tokenizer.hasMoreTokens()) {
					String keyValue = tokenizer.nextToken();
					// Each token is split at its first '=' and the value is URL-decoded. A token
					// with no '=' keeps a null value, so "a=1&b" becomes the fields (a,"1") and
					// (b,null).
					int pos = keyValue.indexOf('=');
					if (pos != -1) {
						params.addField(keyValue.substring(0, pos), UrlKeyEncoder.decode(keyValue.substring(pos + 1)));
					} else {
						params.addField(keyValue, null);
					}
				}
			}
			applyToFields(event, params, "query");
			// Rebuilding writes name=encoded-value pairs joined by '&', and a null value gives a
			// bare name, so "a=1&b" comes back unchanged when no rule touches it. If every field
			// was removed, a query that existed is cleared to null.
			if (params.getFieldCount() != 0) {
				StringBuffer buffer = new StringBuffer();
        int fieldCount = params.getFieldCount();
        for (int i = 0; i < fieldCount; ++i) {
          buffer.append(params.getFieldName(i));
          String fieldValue = params.getFieldValue(i);
          if (fieldValue != null) {
            buffer.append('=');
            buffer.append(UrlKeyEncoder.encode(fieldValue));
          }
          if (i < fieldCount - 1) {
            buffer.append('&');
          }
        }
        event.setQuery(buffer.toString());
			} else {
        if (query != null) {
          event.setQuery(null);
        }
			}
			return;
		} else {
			return;
		}

		if (target != null) {
			MatchOutcome outcome = findMatch(target);
			if (outcome.isMatched()) {
				rewriteTarget(event, outcome.getMatcher(), target);
			}
		}
	}

	/**
	 * With an empty new value, the rewrite is the current host, path or URL, so the event is
	 * written back with what it already has.
	 */
	private void rewriteTarget(ProxyEvent event, Matcher matcher, String target) {
		String rewrite;

		if (!newValueEmpty) {
			rewrite = replaceMatch(matcher, target);
		} else {
			if (ruleType == 4) {
				rewrite = event.getHost();
			} else if (ruleType == 5) {
				rewrite = event.getPath();
			} else if (ruleType == 6) {
				rewrite = buildUrl(event);
			} else {
				rewrite = null; // to satisfy compiler
			}
		}

		if (handler.debugging) {
			RewriteFilter.logEvent(event, "Matched: " + rule, "Rewrite: " + rewrite);
		}

		// The note is built before setHost so it records the old host, and the remote address is
		// cleared only when the host text really changes.
		if (ruleType == 4) {
			addNote(event, "Rewrite Tool: host \"" + event.getHost() + "\" => \"" + rewrite + "\"");

			// a changed host invalidates the previously resolved remote address
			if (!ObjectUtils.equalsSafe(rewrite, event.getHost())) {
				event.setRemoteAddress(null);
			}
			try {
				// The rewrite is parsed as a URL authority, so "newhost:8443" sets host "newhost"
				// and port 8443. Without a port, the event's port is kept.
				URL url = UrlUtil.parseUrl("http://" + rewrite + "/");
				event.setHost(url.getHost());
				if (url.getPort() != -1) {
					event.setPort(url.getPort());
				}
			} catch (MalformedURLException e) {
				RewriteFilter.logger.log(Level.WARNING, "Rewrite Headers: URL host rewrite made bad URL: " + rewrite, e);
				// On a parse failure the raw text is used as the host as it stands.
				event.setHost(rewrite);
			}
			// the host header should reflect the new host
			Fields fields;
			// The Host header is changed only when the request already has one; it gets the full
			// rewrite text, port included.
			if ((fields = event.getRequestHeader()) != null && fields.getHost() != null) {
				fields.setHost(rewrite);
			}
		} else if (ruleType == 5) {
			addNote(event, "Rewrite Tool: path \"" + event.getPath() + "\" => \"" + rewrite + "\"");

			event.setPath(rewrite);
		} else if (ruleType == 6) {
			try {
				URL url = UrlUtil.parseUrl(rewrite);
				addNote(event, "Rewrite Tool: URL \"" + event.toURL() + "\" => \"" + rewrite + "\"");

				// a changed host invalidates the previously resolved remote address
				if (!ObjectUtils.equalsSafe(event.getHost(), url.getHost())) {
					event.setRemoteAddress(null);
				}
				// The remote port is reset when the port changes, or when no port is given and the
				// protocol changes, because the default port then differs.
				if (url.getPort() != event.getPort() || (url.getPort() < 0 && !ObjectUtils.equalsSafe(event.getProtocol(), url.getProtocol()))) {
					event.setRemotePort(0);
				}

				event.setProtocol(url.getProtocol());
				event.setHost(url.getHost());
				event.setPort(url.getPort());
				event.setDefaultPort(UrlUtil.getPort(url));
				// With a query, setFile replaces path and query together; otherwise only the path
				// is set, and the event's existing query is not touched here.
				if (url.getQuery() != null) {
					event.setFile(url.getFile());
				} else {
					event.setPath(url.getPath());
				}
				Fields fields;
				if ((fields = event.getRequestHeader()) != null && fields.getHost() != null) {
					fields.setHost(event.getHost());
				}
			} catch (MalformedURLException e) {
				RewriteFilter.logger.log(Level.WARNING, "Rewrite Headers: URL rewrite made bad URL: " + rewrite, e);
				// A rewrite that is not a valid URL leaves the event unchanged and is only logged.
				return;
			}
		}
	}

	private static void addNote(ProxyEvent event, String note) {
		event.addToListAttribute("com.xk72.charles.NOTES", note);
	}

	private void rewriteQuery(ProxyEvent event) {
		String query = event.getQuery();
		Fields params = new Fields();
		if (query != null) {
			StringTokenizer tokenizer = new StringTokenizer(query, "&");
			while (tokenizer.hasMoreTokens()) {
				String keyValue = tokenizer.nextToken();
				int pos = keyValue.indexOf('=');
				if (pos != -1) {
					params.addField(keyValue.substring(0, pos), UrlKeyEncoder.decode(keyValue.substring(pos + 1)));
				} else {
					params.addField(keyValue, null);
				}
			}
		}
		applyToFields(event, params, "query");
		if (params.getFieldCount() != 0) {
			StringBuffer buffer = new StringBuffer();
      int fieldCount = params.getFieldCount();
      for (int i = 0; i < fieldCount; ++i) {
        buffer.append(params.getFieldName(i));
        String fieldValue = params.getFieldValue(i);
        if (fieldValue != null) {
          buffer.append('=');
          buffer.append(UrlKeyEncoder.encode(fieldValue));
        }
        if (i < fieldCount - 1) {
          buffer.append('&');
        }
      }
      event.setQuery(buffer.toString());
		} else {
      if (query != null) {
        event.setQuery(null);
      }
		}
	}

	public final void applyToFields(ProxyEvent event, Fields fields, String requestResponse) {
		// With no header match, types 1 and 8 with only a new header and value add one field:
		// rewriteField gets null, findMatch sees an empty match and succeeds, and replaceMatch
		// returns newValue. Index -1 is never read on that path.
		if (matchHeaderEmpty) {
			if ((ruleType == 1 || ruleType == 8) && matchValueEmpty && !newHeaderEmpty && !newValueEmpty) {
				rewriteField(event, fields, -1, null, null, null, requestResponse);
			} else if (ruleType == 11) {
				rewriteStatus(event, fields);
			} else {
				// Snapshots are taken because the loop adds, replaces or removes fields, and it
				// visits only the fields present when it started. This branch passes a null
				// header.
				List headers = new ArrayList(fields.getFieldValues());
				for (int i = 0; i < headers.size(); ++i) {
					rewriteField(event, fields, currentIndex(i, headers.size(), fields), null, null, (String) headers.get(i), requestResponse);
				}
			}
		} else if (matchHeaderRegex) {
			List headers = new ArrayList(fields.getFieldNames());
			List values = new ArrayList(fields.getFieldValues());
			for (int i = 0; i < headers.size(); ++i) {
				String header = (String) headers.get(i);
				Matcher headerMatcher = headerPattern.matcher(header);
				if (headerMatcher.matches()) {
					rewriteField(event, fields, currentIndex(i, headers.size(), fields), headerMatcher, header, (String) values.get(i), requestResponse);
				}
			}
		} else {
			List headers = new ArrayList(fields.getFieldNames());
			List values = new ArrayList(fields.getFieldValues());
			for (int i = 0; i < headers.size(); ++i) {
				String header = (String) headers.get(i);
				if (caseSensitive ? header.equals(matchHeader) : header.equalsIgnoreCase(matchHeader)) {
					rewriteField(event, fields, currentIndex(i, headers.size(), fields), null, header, (String) values.get(i), requestResponse);
				}
			}
		}
	}

	/**
	 * Maps a snapshot index to the current field index. Only remove types shrink the fields, so
	 * the fields removed so far are subtracted for those types.
	 */
	private int currentIndex(int i, int snapshotSize, Fields fields) {
		// Worked example: fields a,b,c,d,e with b removed at i=1 leave 4 fields; for c at i=2 this
		// returns 2-(5-4)=1, which is c's new position.
		return (ruleType == 2 || ruleType == 10) ? i - (snapshotSize - fields.getFieldCount()) : i;
	}

	/**
	 * Rewrites the response status of the event.
	 *
	 * @param event
	 * @param fields
	 */
	private void rewriteStatus(ProxyEvent event, Fields fields) {
		if (fields instanceof HttpFields) {
			HttpFields headers = (HttpFields) fields;
			try {
				// Status 200 "OK" becomes "200 OK" for matching. A rewrite to "404 Not Found" is
				// split at the first space into 404 and "Not Found". A result with no space is
				// only noted, and a non-numeric code ends in the NumberFormatException note.
				String status = headers.getResponseStatus() + " " + headers.getResponseStatusDescription();
				String newStatus = rewriteValue(status);
				if (!status.equals(newStatus)) {
					int pos = newStatus.indexOf(' ');
					if (pos != -1) {
						headers.setResponseStatus(Integer.parseInt(newStatus.substring(0, pos)), newStatus.substring(pos + 1));
						addNote(event, "Rewrite Tool: status changed to \"" + newStatus + "\"");
					} else {
						addNote(event, "Rewrite Tool: status change resulted in invalid status \"" + newStatus + "\"");
					}
				}
			} catch (ProxyException e) {
				addNote(event, "Rewrite Tool: status parsing failed: " + e);
			} catch (NumberFormatException e) {
				addNote(event, "Rewrite Tool: status change resulted in invalid status: " + e);
			}
		}
	}

	private void rewriteField(ProxyEvent event, Fields fields, int index, Matcher headerMatcher, String header, String value, String requestResponse) {
		// A null value is matched as "", so a rule with an empty match value still applies to
		// fields with no value.
		if (value == null) {
			value = "";
		}

		MatchOutcome outcome = findMatch(value);
		if (outcome.isMatched()) {
			rewriteFieldValue(event, fields, index, headerMatcher, header, outcome.getMatcher(), value, requestResponse);
		}
	}

	private void rewriteFieldValue(ProxyEvent event, Fields fields, int index, Matcher headerMatcher, String header, Matcher valueMatcher, String value, String requestResponse) {
		// Types 2 and 10 remove the field. Types 1 and 8 add a field, types 3 and 9 replace the
		// name and value in place, and any other type reaching this point throws.
		if (ruleType == 2 || ruleType == 10) {
			RewriteFilter.logEvent(event, "Matched: " + rule, "Removing: " + header);
			addNote(event, "Rewrite Tool: " + requestResponse + " removed \"" + header + "\"");
			fields.removeField(index);
		} else {
			String newHeader;
			if (!newHeaderEmpty) {
				// With a regex header match, the new header may use groups from the header match
				// through replaceFirst.
				if (headerPattern != null) {
					newHeader = headerMatcher.replaceFirst(this.newHeader);
				} else {
					newHeader = this.newHeader;
				}
			} else {
				newHeader = header;
			}
			String newValue;
			if (!newValueEmpty) {
				newValue = replaceMatch(valueMatcher, value);
			} else {
				newValue = fields.getFieldValue(index);
			}
			if (handler.debugging) {
				RewriteFilter.logEvent(event, "Matched: " + rule, "Rewrite: " + newValue);
			}
			if (ruleType == 1 || ruleType == 8) {
				addNote(event, "Rewrite Tool: " + requestResponse + " added \"" + newHeader + ": " + newValue + "\"");
				fields.addField(newHeader, newValue);
			} else if (ruleType == 3 || ruleType == 9) {
				// The note appears only when the name or value really changes, but setField runs
				// in every case.
				if ((newHeader != null && header != null && !newHeader.equals(header)) || (newValue != null && value != null && !newValue.equals(value))) {
					addNote(event, "Rewrite Tool: " + requestResponse + " \"" + header + ": " + fields.getFieldValue(index) + "\" => \"" + newHeader + ": " + newValue + "\"");
				}
				fields.setField(index, newHeader, newValue);
			} else {
				throw new IllegalStateException("Unsupported rewrite rule type in actionHeadersAndNext: " + ruleType);
			}
		}
	}

	/**
	 * With an empty match value, the whole body becomes the new value and a note is always added;
	 * otherwise a note is added only if the text changed.
	 */
	public final String rewriteBody(ProxyEvent event, String string) {
		String rewrite = rewriteValue(string);
		if (matchValueEmpty) {
			addNote(event, "Rewrite Tool: body replaced \"" + newValue + "\"");
		} else if (!rewrite.equals(string)) {
			if (matchValueRegex) {
				addNote(event, "Rewrite Tool: body regex match \"" + matchValue + "\" replacement \"" + newValue + "\"");
			} else {
				addNote(event, "Rewrite Tool: body match \"" + matchValue + "\" replacement \"" + newValue + "\"");
			}
		}
		return rewrite;
	}

	private String rewriteValue(String value) {
		MatchOutcome outcome = findMatch(value);
		if (outcome.isMatched()) {
			return replaceMatch(outcome.getMatcher(), value);
		}
		return value;
	}

	/**
	 * A plain-text match returns the shared ALWAYS outcome with no matcher of its own;
	 * replaceMatch reads the matcher only for regex rules, so this is enough.
	 */
	private MatchOutcome findMatch(String value) {
		if (matchValueEmpty) {
			return MatchOutcome.ALWAYS;
		}
		if (matchValueRegex) {
			boolean matchWholeTarget = rule.isMatchWholeValue();
			Matcher matcher = findPattern(value, matchWholeTarget);
			if (matcher != null) {
				return new MatchOutcome(matcher);
			}
		} else {
			boolean matchWholeValue = rule.isMatchWholeValue();
			if (matchesText(value, matchWholeValue)) {
				return MatchOutcome.ALWAYS;
			}
		}
		return MatchOutcome.NEVER;
	}

	/**
	 * matchAll requires the whole value to match; otherwise any occurrence counts, and find leaves
	 * the matcher positioned for the replace that follows.
	 */
	private Matcher findPattern(String value, boolean matchAll) {
		Matcher matcher = valuePattern.matcher(value);
		if (matchAll) {
			if (matcher.matches()) {
				return matcher;
			}
			return null;
		}
		if (matcher.find()) {
			return matcher;
		}
		return null;
	}

	private boolean matchesText(String value, boolean matchAll) {
		if (matchAll) {
			return caseSensitive ? matchValue.equals(value) : matchValue.equalsIgnoreCase(value);
		}
		// The contains test lower-cases both sides when the rule is not case sensitive.
		return caseSensitive ? value.indexOf(matchValue) != -1 : value.toLowerCase().indexOf(matchValue.toLowerCase()) != -1;
	}

	private String replaceMatch(Matcher matcher, String value) {
		if (matchValueEmpty) {
			return newValue;
		}
		if (matchValueRegex) {
			// Replace type 1 changes only the first occurrence; any other type changes all of
			// them. This holds for regex rules and for plain-text rules alike.
			if (rule.getReplaceType() == 1) {
				return matcher.replaceFirst(newValue);
			}
			return matcher.replaceAll(newValue);
		}
		if (rule.getReplaceType() == 1) {
			return replaceIgnoreCase(value, matchValue, newValue);
		}
		if (caseSensitive) {
			return Strings.replace(value, matchValue, newValue);
		}

		return Strings.replaceIgnoreCase(value, matchValue, newValue);
	}

	/**
	 * Replaces only the first occurrence. The search is case-folded unless the rule is case
	 * sensitive, and the text around the match keeps its original case.
	 */
	private String replaceIgnoreCase(String source, String match, String newValue) {
		String comparableSource = caseSensitive ? source : source.toLowerCase();
		String comparableMatch = caseSensitive ? match : match.toLowerCase();
		int pos = comparableSource.indexOf(comparableMatch);
		if (pos == -1) {
			return source;
		}
		return source.substring(0, pos) + newValue + source.substring(pos + comparableMatch.length());
	}

	@Override
	public final String toString() {
		return rule.toString();
	}
}
