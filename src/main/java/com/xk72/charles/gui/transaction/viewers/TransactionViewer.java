/*
 * Contract for a pluggable view of a transaction. A viewer states its content type, decides
 * whether it accepts a transaction for given flags, renders it, and handles search hits,
 * activation, tab order, mouse listeners and a popup menu. The nested enum lists the content types
 * a viewer can be tied to.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.model.Transaction;
import com.xk72.util.Keep;

import java.awt.event.MouseListener;

import javax.swing.JComponent;

public interface TransactionViewer {
    /**
     * Bit flags OR-ed together in the flags argument. For example, FLAG_REQUEST | FLAG_PRIMARY is
     * 0x05, and the content type manager tests only bit 0x01 to choose the request mapping over
     * the response one.
     */
    int FLAG_REQUEST = 0x01;
    int FLAG_RESPONSE = 0x02;
    int FLAG_PRIMARY = 0x04;
    int FLAG_EXTRA = 0x08;

    ViewerContentType getContentType();

    boolean acceptsTransaction(final Transaction tx, final int flags);

    void displayTransaction(final Transaction tx, final int flags);

    Integer getHitIndex(final ModelNodeHit hit);

    void selectHit(final ModelNodeHit hit);

    boolean setActive(final boolean active);

    void reset();

    int getTabOrder();

    void addMouseListener(final MouseListener mouseListener);

    String getTitle();

    JComponent getComponent();

    int getCapabilities();

    TransactionViewerPopupMenu getPopupMenu(final Transaction tx);

	/**
	 * Each constant carries a label shown to users; for example, PROTOBUF shows as "Protocol
	 * Buffers". toString returns that label, so combo boxes and table cells that render these
	 * values show the label and not the constant name.
	 */
	@Keep
	enum ViewerContentType {
		HTML("HTML"),
		CSS("CSS"),
		IMAGE("Image"),
		XML("XML"),
		JAVASCRIPT("Javascript"),
		JSON("JSON"),
		SWF("SWF"),
		AMF("AMF"),
		PROTOBUF("Protocol Buffers");
	
		private final String displayName;

		private ViewerContentType(final String displayName) {
			this.displayName = displayName;
		}
	
		public final String getDisplayName() {
			return displayName;
		}
	
		@Override
		public final String toString() {
			return getDisplayName();
		}		
	}
}
