/*
 * Keeps the request and response views of a transaction in a caller-supplied tabbed pane and
 * rearranges them when two layout preferences change. Split and combined panels are built for each
 * side, plus one panel that merges request and response. The constructor reads both flags from the
 * user interface configuration and registers for their changes; propertyChange routes each change
 * to a setter, which calls updateLayout only when the value actually flips. updateLayout swaps
 * tabs while keeping their position and the selection, records which panels are showing, and then
 * calls the subclass hook afterLayoutUpdate.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.session.TransactionSearchFilter;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.amf.AMFRPCBodyViewer;
import com.xk72.charles.gui.transaction.viewers.amf.AMFBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.SWFBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.AuthenticationViewer;
import com.xk72.charles.gui.transaction.viewers.gen.CompressedBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.FLVBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.ImageBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.JavaScriptBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.SetCookieViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HeadersViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HexBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HtmlViewer;
import com.xk72.charles.gui.transaction.viewers.gen.RawViewer;
import com.xk72.charles.gui.transaction.viewers.gen.StatefulViewer;
import com.xk72.charles.gui.transaction.viewers.gen.TextViewer;
import com.xk72.charles.gui.transaction.viewers.json.JsonHeaderViewer;
import com.xk72.charles.gui.transaction.viewers.json.JSONTextViewer;
import com.xk72.charles.gui.transaction.viewers.json.JSONTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.json.JsonRpcViewer;
import com.xk72.charles.gui.transaction.viewers.multipart.MultipartBodyViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTextViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTreeViewer;
import com.xk72.charles.gui.transaction.viewers.urlencoded.URLEncodedBodyViewer;
import com.xk72.charles.gui.transaction.viewers.websocket.WebSocketBodyViewer;
import com.xk72.charles.gui.transaction.viewers.xml.XMLTextViewer;
import com.xk72.charles.gui.transaction.viewers.xml.XMLTreeBodyViewer;
import com.xk72.lib.ConfigPropertyBinding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;

public abstract class TransactionViewPanel implements PropertyChangeListener {

   private final JTabbedPane tabbedPane;

   /**
    * Panels shown as the left and right tabs; both point to combinedPanel while request and
    * response are merged, and both are null until the first updateLayout.
    */
   private ModelNodeHitListener currentLeftPanel;
   private ModelNodeHitListener currentRightPanel;

   private SplitViewPanel separateRequestPanel;
   private SplitViewPanel separateResponsePanel;

   private CombinedViewPanel combinedRequestPanel;
   private CombinedViewPanel combinedResponsePanel;

   private CombinedTransactionPanel combinedPanel;

   private boolean combineHeadersAndBody;
   private boolean combineRequestAndResponse;

   public TransactionViewPanel(JTabbedPane tabbedPane) {

      this.tabbedPane = tabbedPane;

      final CharlesContext context;
      context = CharlesContext.getInstance();

      final UserInterfaceConfiguration uiConfig;
      uiConfig = context.getConfiguration().getUserInterfaceConfiguration();

      // Both flags must be set before the updateLayout call at the end of the constructor, which
      // chooses the tabs from them.
      combineHeadersAndBody = uiConfig.isCombineHeadersAndBody();
      combineRequestAndResponse = uiConfig.isCombineRequestAndResponse();

      // Each property gets its own binding, and both bindings deliver changes to this object's
      // propertyChange.
      uiConfig.addPropertyChangeListener("combineHeadersAndBody", new ConfigPropertyBinding(uiConfig, this));
      uiConfig.addPropertyChangeListener("combineRequestAndResponse", new ConfigPropertyBinding(uiConfig, this));

      // createHeaderViewers and createBodyViewers are called again for each response panel, so
      // those panels get their own viewer instances.
      separateRequestPanel = new RequestSplitPanel(getResponseViewers(), getRequestViewers(), false);
      separateResponsePanel = new SeparateResponsePanel(createHeaderViewers(), createBodyViewers(), false);

      combinedRequestPanel = new CombinedRequestPanel(getResponseViewers(), getRequestViewers(), false);
      combinedResponsePanel = new CombinedResponsePanel(createHeaderViewers(), createBodyViewers(), false);

      // The merged panel is built from the two combined side panels created just above.
      combinedPanel = new CombinedTransactionPanel(combinedRequestPanel, combinedResponsePanel);

      // Runs while currentLeftPanel and currentRightPanel are still null, so in either mode the
      // tabs are appended at the end of the pane.
      updateLayout();

   }

   /**
    * Rebuilds all five panels the same way the constructor does, but does not touch the tabbed
    * pane or call updateLayout.
    */
   private void recreatePanels() {

      separateRequestPanel = new RequestSplitPanel(getResponseViewers(), getRequestViewers(), false);
      separateResponsePanel = new SeparateResponsePanel(createHeaderViewers(), createBodyViewers(), false);

      combinedRequestPanel = new CombinedRequestPanel(getResponseViewers(), getRequestViewers(), false);
      combinedResponsePanel = new CombinedResponsePanel(createHeaderViewers(), createBodyViewers(), false);

      combinedPanel = new CombinedTransactionPanel(combinedRequestPanel, combinedResponsePanel);

   }

   /**
    * List position matters: CombinedViewPanel turns a body viewer's position plus the header count
    * into its default tab index. The method is protected, so subclasses can change the set.
    */
   protected List<TransactionViewer> createBodyViewers() {

      final List<TransactionViewer> result = new ArrayList<>();

      // General
      result.add(new TextViewer());
      result.add(new HexBodyViewer());
      result.add(new CompressedBodyViewer());
      result.add(new HtmlViewer());
      result.add(new StatefulViewer());
      result.add(new ImageBodyViewer());
      result.add(new JavaScriptBodyViewer());

      // XML
      result.add(new XMLTreeBodyViewer());
      result.add(new XMLTextViewer());

      // AMF
      result.add(new AMFBodyViewer());
      result.add(new AMFRPCBodyViewer());

      // Others
      result.add(new URLEncodedBodyViewer());
      result.add(new MultipartBodyViewer());
      result.add(new SWFBodyViewer());
      result.add(new FLVBodyViewer());

      // JSON
      result.add(new JsonRpcViewer());
      result.add(new JSONTransactionViewer());
      result.add(new JSONTextViewer());

      // SOAP
      result.add(new com.xk72.charles.gui.transaction.viewers.xml.SOAPBodyViewer());

      // PROTO
      result.add(new ProtobufTreeViewer());
      result.add(new ProtobufTextViewer());

      // WS
      result.add(new WebSocketBodyViewer());

      // Raw
      result.add(new RawViewer());

      return result;

   }

   /**
    * Each call returns a new list of new viewer instances, so callers never share them.
    */
   protected List<TransactionViewer> createHeaderViewers() {

      final List<TransactionViewer> result = new ArrayList<>();
      result.add(new HeadersViewer());
      result.add(new SetCookieViewer());
      result.add(new AuthenticationViewer());
      result.add(new JsonHeaderViewer());

      return result;

   }

   protected List<TransactionViewer> getRequestViewers() {
      return TransactionSearchFilter.responseViewers();
   }

   protected List<TransactionViewer> getResponseViewers() {
      return TransactionSearchFilter.requestViewers();
   }

   @Override
   public void propertyChange(PropertyChangeEvent event) {
      // Property names other than these two are ignored; the new value is unboxed as a Boolean, so
      // a null value throws NullPointerException.
      if (event.getPropertyName().equals("combineHeadersAndBody")) {
         setCombineHeadersAndBody(((Boolean)event.getNewValue()).booleanValue());
      } else if (event.getPropertyName().equals("combineRequestAndResponse")) {
         setCombineRequestAndResponse(((Boolean)event.getNewValue()).booleanValue());
      }
   }

   /**
    * All three panels are cleared whether or not they are currently in the tabbed pane.
    */
   public final void clearHighlights() {
      separateRequestPanel.clear();
      separateResponsePanel.clear();
      combinedPanel.clear();
   }

   public final void setCombineHeadersAndBody(boolean combineHeadersAndBody) {
      final boolean oldValue = this.combineHeadersAndBody;
      this.combineHeadersAndBody = combineHeadersAndBody;
      // A relayout happens only on a real change, so repeated events carrying the same value do
      // nothing.
      if (oldValue != combineHeadersAndBody) {
         updateLayout();
      }
   }

   /**
    * Private; in this class it is reached only through propertyChange.
    */
   private void setCombineRequestAndResponse(boolean combineRequestAndResponse) {
      final boolean oldValue = this.combineRequestAndResponse;
      this.combineRequestAndResponse = combineRequestAndResponse;
      if (oldValue != combineRequestAndResponse) {
         updateLayout();
      }
   }

   private void updateLayout() {

      // The selection is captured before any tab is removed or inserted, because those calls shift
      // indices.
      final int modelSelectedIndex = tabbedPane.getSelectedIndex();

      if (combineRequestAndResponse && (combinedPanel != null)) {

         // If the merged tab is already in the pane, the tabs are left as they are and only the
         // current-panel fields are refreshed.
         int combinedIndex = tabbedPane.indexOfComponent(combinedPanel.getComponent());
         if (combinedIndex == -1) {

            int leftIndex = -1;
            int rightIndex = -1;

            if (currentLeftPanel != null) {
               leftIndex = tabbedPane.indexOfComponent(currentLeftPanel.getComponent());
            }
            if (currentRightPanel != null) {
               rightIndex = tabbedPane.indexOfComponent(currentRightPanel.getComponent());
            }

            // If both side tabs are present, the merged tab takes the left tab's slot; for
            // example, with sides at 2 and 3 and tab 3 selected, both are removed, the merged tab
            // is inserted at 2 and selected.
            if ((leftIndex != -1) && (rightIndex != -1)) {

               tabbedPane.remove(currentLeftPanel.getComponent());
               tabbedPane.remove(currentRightPanel.getComponent());

               combinedPanel.getHeader();
               tabbedPane.insertTab(combinedPanel.getTitle(), null, combinedPanel.getComponent(), null, leftIndex);

               if ((modelSelectedIndex == leftIndex) || (modelSelectedIndex == rightIndex)) {
                  tabbedPane.setSelectedIndex(leftIndex);
               }

            } else {

               combinedPanel.getHeader();
               // Without both side tabs, the merged tab is appended at the end.
               tabbedPane.add(combinedPanel.getComponent(), combinedPanel.getTitle());

            }
            
         }
         
         currentLeftPanel = combinedPanel;
         currentRightPanel = combinedPanel;
         
      } else {
         
         int combinedModelIndex = -1;
         int leftModelIndex = -1;
         int rightModelIndex = -1;

         if (combinedPanel != null) {
            combinedModelIndex = tabbedPane.indexOfComponent(combinedPanel.getComponent());
         }
         if (currentLeftPanel != null) {
            leftModelIndex = tabbedPane.indexOfComponent(currentLeftPanel.getComponent());
         }
         if (currentRightPanel != null) {
            rightModelIndex = tabbedPane.indexOfComponent(currentRightPanel.getComponent());
         }

         // The headers-and-body flag picks which pair becomes current: the combined panels or the
         // split panels.
         currentLeftPanel = combineHeadersAndBody ? combinedRequestPanel : separateRequestPanel;
         currentRightPanel = combineHeadersAndBody ? combinedResponsePanel : separateResponsePanel;

         // Leaving the merged layout: its tab is replaced in place by two tabs; for example, with
         // the merged tab at 2 and selected, left goes to 2, right goes to 3, and 2 stays
         // selected.
         if (combinedModelIndex != -1) {
            tabbedPane.removeTabAt(combinedModelIndex);
            // Shut off the combinedPanel when going from combined to separate, but not vice versa
            if (combinedPanel != null) {
               combinedPanel.removeContents();
            }
            tabbedPane.insertTab(currentLeftPanel.getTitle(), null, currentLeftPanel.getComponent(), null, combinedModelIndex);
            tabbedPane.insertTab(currentRightPanel.getTitle(), null, currentRightPanel.getComponent(), null, combinedModelIndex + 1);
            if (modelSelectedIndex == (combinedModelIndex)) {
               tabbedPane.setSelectedIndex(combinedModelIndex);
            }
         } else if ((leftModelIndex != -1) && (rightModelIndex != -1)) {
            // If both old side tabs are present, their components are swapped in place so
            // positions hold; setComponentAt leaves the tab titles unchanged.
            tabbedPane.setComponentAt(leftModelIndex, currentLeftPanel.getComponent());
            tabbedPane.setComponentAt(rightModelIndex, currentRightPanel.getComponent());
         } else {
            // If neither case applies, the current panels are appended at the end.
            if (currentLeftPanel != null) {
               tabbedPane.add(currentLeftPanel.getComponent(), currentLeftPanel.getTitle());
            }
            if (currentRightPanel != null) {
               tabbedPane.add(currentRightPanel.getComponent(), currentRightPanel.getTitle());
            }
         }

      }

      // The hook runs after every layout pass, including the one made from the constructor.
      afterLayoutUpdate();

   }

   protected abstract void afterLayoutUpdate();

   /**
    * While request and response are merged, this returns the same combinedPanel as
    * getCurrentRightPanel.
    */
   public final ModelNodeHitListener getCurrentLeftPanel() {
      return currentLeftPanel;
   }

   public final ModelNodeHitListener getCurrentRightPanel() {
      return currentRightPanel;
   }

}
