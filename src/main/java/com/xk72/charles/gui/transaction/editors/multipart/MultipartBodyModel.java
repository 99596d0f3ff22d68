/*
 * Makes the multipart tree model editable and structurally changeable. isCellEditable and
 * setValueAt send edits of name/value parts and Property rows to their setters. removeValue and
 * addPart change the part list of the MultipartBody root and fire node events with the root as
 * parent, so the tree table redraws. Each structural method casts the root to MultipartBody, so it
 * relies on the constructor's body being the root.
 */
package com.xk72.charles.gui.transaction.editors.multipart;

import com.xk72.charles.gui.transaction.editors.EditorException;
import com.xk72.charles.gui.transaction.viewers.lib.Property;
import com.xk72.charles.gui.transaction.viewers.multipart.MultipartTreeModel;
import com.xk72.charles.lib.multipart.MultipartAttachment;
import com.xk72.charles.lib.multipart.MultipartBody;
import com.xk72.charles.lib.multipart.MultipartNameValue;

public final class MultipartBodyModel extends MultipartTreeModel {

    public MultipartBodyModel(MultipartBody body) {
        super(body);
    }

    @Override
    public final boolean isCellEditable(Object object, int column) {
        // Name/value rows are editable in every column. Property rows are editable only in
        // column 1.
        return
                object instanceof MultipartNameValue ||
                (object instanceof Property && column == 1) ||
                super.isCellEditable(object, column);
    }

    @Override
    public final void setValueAt(Object aValue, Object object, int column) {
        if (object instanceof MultipartNameValue) {
            MultipartNameValue nv = (MultipartNameValue)object;
            // column 0 holds the part name, column 1 its value or attachment file name
            switch (column) {
                case 0 :
                    // A null value stays null, and any other value is stored through toString.
                    nv.setName((aValue == null) ? null : aValue.toString());
                    break;
                case 1 :
                    // For an attachment, column 1 renames only the client file name; the attached
                    // content is untouched.
                    if (nv.isAttachment()) {
                        ((MultipartAttachment)nv.getValue()).setClientFileName((aValue == null) ? null : aValue.toString());
                    } else {
                        nv.setValue((aValue == null) ? null : aValue.toString());
                    }
                    break;
            }

        } else if (object instanceof Property) {
            Property ve = (Property)object;
            try {
                // A value that the property rejects with an EditorException is discarded without
                // notice.
                ve.setValue(aValue);
            } catch (EditorException ignored) {
            }
        }
    }

    public final void removeValue(MultipartNameValue nv) {
        int index;
        // A negative index means the part is not in the body, so nothing is removed and no event
        // fires.
        if ((index = ((MultipartBody)getRoot()).indexOf(nv)) >= 0) {
            ((MultipartBody)getRoot()).getParts().remove(index);
            // The list is changed before the event fires, and the event carries the old index and
            // the removed object so listeners drop the right row.
            fireNodesRemoved(this, new Object[] { getRoot() }, new int[] { index }, new Object[] { nv });
        }
    }

    public final void addPart() {
        int index;
        // addValue appends a part named "name" with value "value" and returns its index. valueAt
        // then gives the new node, which is reported as inserted under the root.
        fireNodesInserted(this, new Object[] { getRoot() }, new int[] { index = ((MultipartBody)getRoot()).addValue("name", "value", null) }, new Object[] { ((MultipartBody)getRoot()).valueAt(index) });
    }
}
