/*
 * Tree model for the RPC viewer. The root is a "Methods" node over an AMFMethodList, each method
 * shows its name and has two children (its parameters and its result), and every other value is
 * handled by AMFTreeModel.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.evtavia.amf.AmfArray;
import com.xk72.amf.rpc.AMFMethod;
import com.xk72.amf.rpc.AMFRPC.AMFMethodList;
import com.xk72.charles.gui.transaction.viewers.lib.NamedTreeNode;

final class AMFRPCTreeModel
	extends AMFTreeModel
{

	public AMFRPCTreeModel(final AMFMethodList list)
	{
		super(new NamedTreeNode("Methods", list));
	}

	protected final String getTypeName(final Object obj)
	{
		if (obj instanceof AMFMethod) {
			return "Method";
		} else {
			return super.getTypeName(obj);
		}
	}

	protected final Object formatValue(final Object val)
	{
		if (val instanceof AMFMethod) {
			return ((AMFMethod) val).getName();
		} else {
			return super.formatValue(val);
		}
	}

	protected final Object createChild(final Object comp, final int index)
	{
		if (comp instanceof AMFMethodList) {
			return ((AMFMethodList) comp).get(index);
		} else if (comp instanceof AMFMethod) {
			switch (index) {
				case 0:
					return new NamedTreeNode("Parameters", ((AMFMethod) comp).getParameters());
				// An AmfArray result is labelled "Results" and built with the four-argument
				// NamedTreeNode constructor; any other result, including null, becomes a single
				// "Result" node.
				case 1: {
					final Object result = ((AMFMethod) comp).getResult();
					if (result instanceof AmfArray) {
						return new NamedTreeNode("Results", result, "", null);
					}
					return new NamedTreeNode("Result", result);
				}
			}
		}
		// Any method index other than 0 or 1 also falls through to the base model.
		return super.createChild(comp, index);
	}

	/**
	 * Must agree with createChild: a method list has one child per method, and a method has two.
	 */
	protected final int countChildren(final Object comp)
	{
		if (comp instanceof AMFMethodList) {
			return ((AMFMethodList) comp).size();
		} else if (comp instanceof AMFMethod) {
			return 2;
		} else {
			return super.countChildren(comp);
		}
	}

}
