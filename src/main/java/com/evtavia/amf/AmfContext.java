package com.evtavia.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * The reference tables of an AMF stream: AMF0 objects, and AMF3 strings, objects and traits.
 * They are cleared at the start of each header and body.
 */
public class AmfContext
{
	/**
	 * The index in each list is the reference number later values use, so entries must be added in
	 * read order.
	 */
	final List<Object> amf0Objects = new ArrayList<Object>();
	final List<String> strings = new ArrayList<String>();
	final List<Object> objects = new ArrayList<Object>();
	final List<Traits> traits = new ArrayList<Traits>();

	public AmfContext()
	{
	}

	public void reset()
	{
		this.amf0Objects.clear();
		this.strings.clear();
		this.objects.clear();
		this.traits.clear();
	}
}
