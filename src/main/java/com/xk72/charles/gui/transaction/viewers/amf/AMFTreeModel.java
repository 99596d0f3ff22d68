/*
 * Swing tree model over parsed AMF values, built on AbstractPropertyTreeModel. countChildren and
 * createChild set the tree's shape from each value's type. Messages, header parts and body parts
 * get fixed children; mixed arrays and typed objects get one ValueNode per key; lists get indexed
 * ListProperty nodes; value nodes and externalized objects pass through to what they wrap.
 * getChildValue caches each child in childArrays, so repeated calls return the same node object,
 * which findPath needs because it matches nodes by identity. getTypeName and formatValue supply
 * the type and value columns.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.evtavia.amf.AMFExternalizedObject;
import com.evtavia.amf.AMFMixedArray;
import com.evtavia.amf.AMFTypedObject;
import com.evtavia.amf.AmfArray;
import com.evtavia.amf.AmfBody;
import com.evtavia.amf.AmfHeader;
import com.evtavia.amf.AmfMessage;
import com.evtavia.amf.AmfPrimitive;
import com.evtavia.amf.AmfReference;
import com.evtavia.amf.AmfStream;
import com.evtavia.amf.AmfValueNode;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractPropertyTreeModel;
import com.xk72.charles.gui.transaction.viewers.lib.BeanProperty;
import com.xk72.charles.gui.transaction.viewers.lib.ListProperty;
import com.xk72.charles.gui.transaction.viewers.lib.NamedTreeNode;
import com.xk72.charles.gui.transaction.viewers.lib.ValueNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.TreePath;

public class AMFTreeModel
	extends AbstractPropertyTreeModel
{

	/**
	 * Per parent object, an array of lazily created children, sized by the child count on first
	 * access and never cleared.
	 */
	private final Map<Object, Object[]> childArrays;

	public AMFTreeModel(final Object root)
	{
		super(root);
		this.childArrays = new HashMap<Object, Object[]>();
	}

	/**
	 * Returns null when node cannot be reached from the root. findPathList yields the path leaf
	 * first, so it is reversed here: for example, [leaf, parent, root] becomes root, parent, leaf.
	 */
	public final TreePath findPath(final Object node)
	{
		List l;
		if ((l = findPathList(this.getRoot(), node, new HashSet<Object>())) != null) {
			final Object[] ary = new Object[l.size()];
			for (int i = 0; i < ary.length; i++) {
				ary[i] = l.get(l.size() - i - 1);
			}
			return new TreePath(ary);
		} else {
			return null;
		}
	}

	/**
	 * Depth-first search. swept records visited parents, so shared or cyclic AMF references are
	 * not searched twice. A child matches when it is node, when its NamedTreeNode value is node,
	 * or when that value is an AMFExternalizedObject whose data is node.
	 */
	private List<Object> findPathList(final Object root, final Object node, final Set<Object> swept)
	{
		swept.add(root);
		final int childCount = this.getChildCount(root);
		for (int i = 0; i < childCount; i++) {
			final Object arg1 = this.getChild(root, i);
			Object deNamed = arg1;
			if (arg1 instanceof NamedTreeNode) {
				deNamed = ((NamedTreeNode) deNamed).getValue();
			}
			// The externalized object itself is compared first; its inner data is compared only
			// when the object is not the target.
			if (deNamed != node && deNamed instanceof AMFExternalizedObject) {
				deNamed = ((AMFExternalizedObject) deNamed).getData();
			}
			if (deNamed == node) {
				final List arg11;
				(arg11 = new ArrayList()).add(arg1);
				arg11.add(root);
				return arg11;
			} else {
				final List k;
				// On a match further down, the current parent is appended, building the list from
				// leaf to root.
				if ( ! swept.contains(arg1) && (k = this.findPathList(arg1, node, swept)) != null) {
					k.add(root);
					return k;
				}
			}
		}
		return null;
	}

	@Override
	protected String getTypeName(final Object val)
	{
		// References report their own type string before any other check, so a reference is never
		// labelled as a Collection or a base type.
		if (val instanceof AmfReference) {
			return ((AmfReference) val).getType();
		} else if (val instanceof AmfStream) {
			return "Stream";
		} else if (val instanceof AmfMessage) {
			return "Message";
		} else if (val instanceof AmfHeader) {
			return "Body Part";
		} else if (val instanceof AmfBody) {
			return "Header Part";
		} else if (val instanceof Collection) {
			return "";
		} else {
			return super.getTypeName(val);
		}
	}

	@Override
	protected Object formatValue(final Object val)
	{
		if (val instanceof AMFTypedObject) {
			return ((AMFTypedObject) val).getName();
		} else if (val instanceof AmfHeader || val instanceof AmfBody || val instanceof AmfMessage || val instanceof AmfArray || val instanceof AmfPrimitive) {
			return null;
		} else if (val instanceof AmfValueNode) {
			AmfReference refed;
			// A value node that points at a reference is formatted as the referenced value, so it
			// shows the target's name or text.
			if ( (refed = ((AmfValueNode) val).getReference()) != null) {
				return this.formatValue(refed);
			} else {
				return super.formatValue(val);
			}
		} else {
			return super.formatValue(val);
		}
	}

	@Override
	protected final Object getChildValue(final Object comp, final int index)
	{
		Object[] ary;
		// The array gets getChildCount(comp) slots; an index outside that count throws
		// ArrayIndexOutOfBoundsException.
		if ( (ary = this.childArrays.get(comp)) == null) {
			ary = new Object[this.getChildCount(comp)];
			this.childArrays.put(comp, ary);
		}
		// A child that createChild returns as null is not cached and is rebuilt on every call.
		if (ary[index] == null) {
			ary[index] = this.createChild(comp, index);
		}
		return ary[index];
	}

	protected Object createChild(final Object comp, final int x)
	{
		if (comp instanceof AmfMessage) {
			switch (x) {
				case 0:
					return new NamedTreeNode("Header", ((AmfMessage) comp).getBodies());
				case 1:
					return new NamedTreeNode("Body", ((AmfMessage) comp).getHeaders());
				default:
					return null;
			}
		} else if (comp instanceof AmfHeader) {
			switch (x) {
				case 0:
					return new BeanProperty("Target", comp, "target");
				case 1:
					return new BeanProperty("Response", comp, "response");
				// Index 2 and any higher index map to Content.
				default:
					return new BeanProperty("Content", comp, "data");
			}
		} else if (comp instanceof AmfBody) {
			switch (x) {
				case 0:
					return new BeanProperty("Name", comp, "name");
				case 1:
					return new BeanProperty("Must Understand", comp, "mustUnderstand");
				default:
					return new BeanProperty("Content", comp, "content");
			}
		} else if (comp instanceof AMFMixedArray) {
			Object comped;
			// An externalized object whose data is an array borrows that array's children. Other
			// data becomes one unnamed node, matching countChildren's count of 1.
			if (comp instanceof AMFExternalizedObject) {
				if ( (comped = ((AMFExternalizedObject) comp).getData()) instanceof AmfArray) {
					return this.getChild(comped, x);
				} else {
					return new NamedTreeNode("", comped);
				}
			} else {
				// Values of a typed object whose class definition is not dynamic get false as the
				// ValueNode flag; plain mixed arrays and dynamic typed objects get true.
				boolean flag = true;
				if (comp instanceof AMFTypedObject && !((AMFTypedObject) comp).getClassDefinition().isDynamic()) {
					flag = false;
				}
				// The x-th key in insertion order names the x-th child, so child order follows
				// getKeysInOrder.
				String k = (String) ((AMFMixedArray) comp).getKeysInOrder().get(x);
				return new ValueNode(k, (AMFMixedArray) comp, flag);
			}
		} else if (comp instanceof List) {
			// The label is the index in brackets, for example "[3]" for x = 3.
			return new ListProperty("[" + x + "]", (List) comp, x);
		} else if (comp instanceof AmfValueNode) {
			// countChildren gives 0 when there is no reference, so this branch is reached only for
			// indexes of a referenced value.
			return this.getChild(((AmfValueNode) comp).getReference(), x);
		} else {
			return null;
		}
	}

	protected int countChildren(final Object comp)
	{
		if (comp instanceof AmfMessage) {
			return 2;
		} else if (comp instanceof AmfHeader) {
			return 3;
		} else if (comp instanceof AmfBody) {
			return 3;
		} else if (comp instanceof AmfArray) {
			Object comped;
			// Mirrors createChild: array data contributes its own child count, and non-array data
			// counts as one child.
			if (comp instanceof AMFExternalizedObject) {
				if ( (comped = ((AMFExternalizedObject) comp).getData()) instanceof AmfArray) {
					return this.getChildCount(comped);
				} else {
					return 1;
				}
			} else {
				return ((AmfArray) comp).size();
			}
		} else if (comp instanceof Collection) {
			return ((Collection) comp).size();
		} else if (comp instanceof AmfValueNode) {
			AmfReference refed;
			if ( (refed = ((AmfValueNode) comp).getReference()) != null) {
				return this.getChildCount(refed);
			} else {
				return 0;
			}
		} else {
			// Any other value is a leaf.
			return 0;
		}
	}

}
