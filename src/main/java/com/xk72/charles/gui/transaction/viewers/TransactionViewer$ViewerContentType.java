package com.xk72.charles.gui.transaction.viewers;

import com.xk72.util.Keep;

@Keep
public enum TransactionViewer$ViewerContentType {
	HTML("HTML"),
	CSS("CSS"),
	IMAGE("Image"),
	XML("XML"),
	JAVASCRIPT("Javascript"),
	JSON("JSON"),
	SWF("SWF"),
	AMF("AMF"),
	/**
	 * The display name is shown in the UI; the stored form uses the constant name.
	 */
	PROTOBUF("Protocol Buffers");
	
	private final String displayName;

	private TransactionViewer$ViewerContentType(final String displayName) {
		this.displayName = displayName;
	}
	
	public final String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Returns the display name, so combo boxes list readable labels.
	 */
	@Override
	public final String toString() {
		return getDisplayName();
	}		
}
