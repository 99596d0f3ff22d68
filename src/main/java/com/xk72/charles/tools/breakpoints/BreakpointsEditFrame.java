/*
 * Breakpoint frame with a request tab and an editable response tab, both added after the overview
 * tab. The request panel is built from the search filter's request and response viewer lists. The
 * response panel gets two lists: header editors, and body viewers and editors.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.session.TransactionSearchFilter;
import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.gui.transaction.CombinedRequestPanel;
import com.xk72.charles.gui.transaction.CombinedResponsePanel;
import com.xk72.charles.gui.transaction.editors.DirtyTrackingEditor;
import com.xk72.charles.gui.transaction.editors.FormEditor;
import com.xk72.charles.gui.transaction.editors.FormFieldsViewer;
import com.xk72.charles.gui.transaction.editors.HeadersEditor;
import com.xk72.charles.gui.transaction.editors.RawEditor;
import com.xk72.charles.gui.transaction.editors.RawTextEditor;
import com.xk72.charles.gui.transaction.editors.SetCookieEditor;
import com.xk72.charles.gui.transaction.editors.WrappedTextViewer;
import com.xk72.charles.gui.transaction.editors.XmlTextViewer;
import com.xk72.charles.gui.transaction.editors.amf.AMFBodyEditor;
import com.xk72.charles.gui.transaction.editors.json.JSONTextBodyEditor;
import com.xk72.charles.gui.transaction.editors.json.JSONTreeBodyEditor;
import com.xk72.charles.gui.transaction.editors.multipart.MultipartBodyEditor;
import com.xk72.charles.gui.transaction.editors.protobuf.ProtocolBuffersBodyEditor;
import com.xk72.charles.gui.transaction.editors.protobuf.ProtocolBuffersTreeBodyEditor;
import com.xk72.charles.gui.transaction.editors.urlencoded.URLEncodedBodyEditor;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import java.util.ArrayList;
import java.util.List;

public final class BreakpointsEditFrame extends BreakpointsBaseFrame {
  public BreakpointsEditFrame(NodeSelectionListener selectionListener) {
    super(selectionListener);

    requestEditor = new CombinedRequestPanel(TransactionSearchFilter.requestViewers(), TransactionSearchFilter.responseViewers(), true);

    // Header-level editors for the response; the first entry is also passed below as the panel's
    // initial choice.
    List<TransactionViewer> headerEditors = new ArrayList<TransactionViewer>();
    headerEditors.add(new HeadersEditor());
    headerEditors.add(new SetCookieEditor());
    headerEditors.add(new FormFieldsViewer());
    List<TransactionViewer> headerEd = headerEditors;

    // Body viewers and editors offered for the response, handed to the panel in this order.
    List<TransactionViewer> solid = new ArrayList<TransactionViewer>();
    solid.add(new WrappedTextViewer());
    solid.add(new URLEncodedBodyEditor());
    solid.add(new MultipartBodyEditor());
    solid.add(new RawTextEditor());
    solid.add(new DirtyTrackingEditor());
    solid.add(new FormEditor());
    solid.add(new XmlTextViewer());
    solid.add(new AMFBodyEditor());
    solid.add(new JSONTextBodyEditor());
    solid.add(new JSONTreeBodyEditor());
    solid.add(new ProtocolBuffersBodyEditor());
    solid.add(new ProtocolBuffersTreeBodyEditor());
    solid.add(new RawEditor());
    // headerEd.get(0) is the HeadersEditor added first, so reordering that list changes which
    // header editor the panel starts with.
    responseEditor = new CombinedResponsePanel(headerEd, solid, headerEd.get(0), true);

    tabbedPane.add(requestEditor.getComponent(), requestEditor.getTitle());
    // Only the response tab carries the Edit prefix on its title.
    tabbedPane.add(responseEditor.getComponent(), "Edit " + responseEditor.getTitle());
  }
}
