package com.xk72.json;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject that remembers key order in a separate list, so iteration follows insertion or
 * explicit placement rather than the hash order of the base class.
 */
public final class OrderedJsonObject extends JSONObject {

	/**
	 * Left without an initializer on purpose. The base constructors call put before this class's
	 * field initializers would run, so an initializer would then wipe the keys they had just
	 * added.
	 */
	private List<String> order;

	public OrderedJsonObject() {
	}

	public OrderedJsonObject(String source) {
		super(new OrderedJsonTokener(source));
	}

	public OrderedJsonObject(OrderedJsonTokener parser) {
		super(parser);
	}

	private OrderedJsonObject(OrderedJsonObject jo, String[] names) {
		super(jo, names);
	}

	private OrderedJsonObject(Object bean, String[] names) {
		super(bean, names);
	}

	@Override
	public final Iterator<String> keys() {
		// An object with no keys yet has no order list, so an empty iterator is returned instead
		// of null.
		return order != null ? order.iterator() : Collections.<String>emptyList().iterator();
	}

	/**
	 * The keys in their kept order; a copy, so changing it leaves the object as it is.
	 */
	@Override
	public final Set<String> keySet() {
		return order != null ? new LinkedHashSet<String>(order) : Collections.<String>emptySet();
	}

	/**
	 * The base class writes its text from these entries, so they follow the kept order too.
	 */
	@Override
	protected final Set<Map.Entry<String, Object>> entrySet() {
		final Set<Map.Entry<String, Object>> entries = new LinkedHashSet<Map.Entry<String, Object>>();
		if (order != null) {
			for (String key : order) {
				// Each entry holds the value read now; later puts do not change a set already
				// returned.
				entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(key, opt(key)));
			}
		}
		return entries;
	}

	public final JSONArray names() {
		if (order != null) {
			JSONArray ja = new JSONArray();
			for (String key : order) {
				ja.put(key);
			}
			return ja;
		}
		// Returns null rather than an empty array when no key was ever added.
		return null;
	}

	@Override
	public final JSONObject put(String name, Object value) {
		return insertKey(name, -1, value);
	}

	/**
	 * A negative index appends new keys and leaves existing keys where they are; a non-negative
	 * index moves or inserts the key at that position.
	 */
	public final JSONObject insertKey(String name, int index, Object value) {
		if (order == null) {
			order = new ArrayList<String>();
		}

		// A linear search, so each put costs time in proportion to the number of keys.
		final int existingIndex = order.indexOf(name);

		if (existingIndex < 0 && index < 0) {
			order.add(name);
		} else if (existingIndex < 0) {
			// An index past the end throws IndexOutOfBoundsException before the value is stored;
			// an index equal to the size appends.
			order.add(index, name);
		} else if (existingIndex != index && index >= 0) {
			// A key moving to a later index is inserted one further on, since removing its earlier
			// copy then shifts it left onto index.
			final int insertAt = index > existingIndex && index < order.size() ? index + 1 : index;
			order.add(insertAt, name);
			// After inserting, the old entry shifts right by one if it was at or after
			// index. Example: order [a,b,c], move c (2) to 0 gives [c,a,b,c], so the stale copy is
			// removed at 3.
			order.remove(index > existingIndex ? existingIndex : existingIndex + 1);
		}
		// Every route through this method ends here, so the base class always holds the value even
		// when the order list did not change.
		return super.put(name, value);
	}

	private int indexOfKey(String name) {
		if (order == null) {
			return -1;
		}
		return order.indexOf(name);
	}

	@Override
	public final Object remove(String name) {
		if (order != null) {
			order.remove(name);
		}
		return super.remove(name);
	}

	public final void renameKey(String oldName, String newName) {
		if (oldName.equals(newName)) {
			return;
		}
		// The same name is allowed through by the check above, so renaming a key to itself never
		// throws.
		if (has(newName)) {
			throw new JSONException("Name '" + newName + "' already exists.");
		}
		// The value moves under the new name before the order list changes, so the key keeps its
		// position.
		super.put(newName, super.remove(oldName));
		if (order != null) {
			int index = order.indexOf(oldName);
			if (newName != null && index >= 0) {
				order.set(index, newName);
			}
		}
	}

	/**
	 * Only reorders keys; values are untouched. Throws if no key was ever added, since order is
	 * still null.
	 */
	public final void swapKeys(int i, int j) {
		final String key1 = order.get(i);
		final String key2 = order.get(j);
		order.set(j, key1);
		order.set(i, key2);
	}
}
