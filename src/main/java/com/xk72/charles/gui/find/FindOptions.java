package com.xk72.charles.gui.find;

@SuppressWarnings("hiding")
public final class FindOptions {
    private final boolean caseSensitive, wholeWord, regex;
    private final int where;
    private final String text;
    private final Scope scope;
    private final String path;
    
    /**
     * No argument is checked; text and path may be null, and where is stored as given.
     */
    public FindOptions(boolean caseSensitive, boolean wholeWord, boolean regex, int where, String text, Scope scope, String path) {
    	this.caseSensitive = caseSensitive;
    	this.wholeWord = wholeWord;
    	this.regex = regex;
    	this.where = where;
    	this.text = text;
    	this.scope = scope;
    	this.path = path;
    }

	/**
	 * @return true if case should be observed, false otherwise
	 */
	public final boolean getCaseSensitive() {
		return caseSensitive;
	}

	/**
	 * @return true if text should be treated as a regex pattern, false if literal text.
	 */
	public final boolean isRegex() {
		return regex;
	}

	/**
	 * @return the text to find
	 */
	public final String getText() {
		return text;
	}

	/**
	 * @return true if matches must be whole words, false otherwise
	 */
	public final boolean isWholeWord() {
		return wholeWord;
	}

	/**
	 * @return the maximum number of hits to find.
	 */
	public final int getWhere() {
		return where;
	}

	/**
	 * @return the scope to search
	 */
	public final Scope getScope() {
		return scope;
	}

	/**
	 * @return the regex to match against paths
	 */
	public final String getPath() {
		return path;
	}
	
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (caseSensitive ? 1231 : 1237);
		result = prime * result + (regex ? 1231 : 1237);
		result = prime * result + (wholeWord ? 1231 : 1237);
		result = prime * result + (text == null ? 0 : text.hashCode());
		result = prime * result + (scope == null ? 0 : scope.hashCode());
		result = prime * result + (path == null ? 0 : path.hashCode());
		result = prime * result + where;
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof FindOptions))
			return false;
		FindOptions other = (FindOptions) obj;
		if (caseSensitive != other.caseSensitive)
			return false;
		if (regex != other.regex)
			return false;
		if (wholeWord != other.wholeWord)
			return false;
		// Enum constants are singletons, so an identity check is enough and handles null on either
		// side.
		if (scope != other.scope)
			return false;
		if (where != other.where)
			return false;
		// A null path or text equals only another null.
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		return true;
	}

	/**
	 * Where a search looks: the whole session, the selected nodes, or one path.
	 */
	public enum Scope {
		SESSION, SELECTION, PATH
	}
}
