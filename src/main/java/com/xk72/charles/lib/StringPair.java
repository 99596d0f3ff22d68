package com.xk72.charles.lib;

/**
 * A simple class for holding a name and a value.
 */
public final class StringPair {

	/**
	 * Both fields may be null. The no-arg constructor leaves them so, and no setter checks its
	 * argument.
	 */
	private String name;
	private String value;

	/**
	 * Creates a new instance of this class.
	 */
	public StringPair() {

	}

	/**
	 * Creates a new instance of this class.
	 */
	public StringPair(String nameIn, String valueIn) {
		name = nameIn;
		value = valueIn;
	}

	/**
	 * Returns the name.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 */
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the value.
	 */
	public final String getValue() {
		return value;
	}

	/**
	 * Sets the value.
	 */
	public final void setValue(String value) {
		this.value = value;
	}
}
