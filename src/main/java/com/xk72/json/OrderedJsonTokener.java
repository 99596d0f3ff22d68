package com.xk72.json;

import org.json.JSONTokener;

/**
 * Builds every nested object as an OrderedJsonObject so key order is kept at all depths.
 */
public final class OrderedJsonTokener extends JSONTokener {

	public OrderedJsonTokener(String source) {
		super(source);
	}

	@Override
	public final Object nextValue() {
		final char c = nextClean();
		// Peeks at the next significant character without consuming it, so either parser sees the
		// full value.
		back();

		if (c != '{') {
			return super.nextValue();
		}

		return new OrderedJsonObject(this);
	}

}
