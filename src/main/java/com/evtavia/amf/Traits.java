/*
 * Describes a class layout: a name kept by NamedDefinition, dynamic and externalizable flags, and
 * an ordered list of sealed member names that is appended to and read by position or name.
 */
package com.evtavia.amf;

import java.util.ArrayList;
import java.util.List;

public final class Traits extends NamedDefinition
{
	private boolean dynamic;
	private boolean externalizable;
	
	/**
	 * Insertion order is kept and duplicates are allowed; getSealedMember(idx) indexes this order
	 * and throws IndexOutOfBoundsException when idx is out of range.
	 */
	private final List<String> sealedMembers = new ArrayList<String>();
	
	public Traits(String name, boolean dynamic, boolean externalizable)
	{
		super(name);
		this.dynamic = dynamic;
		this.externalizable = externalizable;
	}
	
	private List<String> getSealedMembers()
	{
		return this.sealedMembers;
	}
	
	public final void addSealedMember(String memberName)
	{
		this.sealedMembers.add(memberName);
	}
	
	@Override
	public final boolean isExternalizable()
	{
		return this.externalizable;
	}

	private void setExternalizable(boolean externalizable)
	{
		this.externalizable = externalizable;
	}

	public final boolean isDynamic()
	{
		return this.dynamic;
	}

	private void setDynamic(boolean dynamic)
	{
		this.dynamic = dynamic;
	}
	
	public final int getSealedMemberCount()
	{
		return this.sealedMembers.size();
	}
	
	public final String getSealedMember(int idx)
	{
		return this.sealedMembers.get(idx);
	}
	
	public final boolean hasSealedMember(String sealedMemberName)
	{
		// Linear search using equals, so the cost grows with the member count.
		return this.sealedMembers.contains(sealedMemberName);
	}

	@Override
	public final int hashCode()
	{
		int result = super.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false; the list hash
		// depends on member order, matching equals.
		result = 31 * result + (this.externalizable ? 1231 : 1237);
		result = 31 * result + (this.dynamic ? 1231 : 1237);
		result = 31 * result + this.sealedMembers.hashCode();
		
		return result;
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		if(this == obj)
		{
			return true;
		}
			
		if(!super.equals(obj))
		{
			return false;
		}
			
		if(getClass() != obj.getClass())
		{
			return false;
		}
			
		Traits other = (Traits)obj;
		
		if(this.externalizable != other.externalizable)
		{
			return false;
		}
			
		if(this.dynamic != other.dynamic)
		{
			return false;
		}
			
		// List equality compares element by element, so the same names in a different order make
		// two Traits unequal.
		if(!this.sealedMembers.equals(other.sealedMembers))
		{
			return false;
		}
			
		return true;
	}
}
