/*
 * Base for frames that show their views as tabs in one JTabbedPane styled as a scope bar.
 * Subclasses fill the pane through createLayout (chart tab), createActions (summary tab) and
 * addPanel (overview tab). The three actions switch to those tabs, so each action needs its
 * matching method to have run first. Every tab change calls reselect on the frame, which sets the
 * current content again for the newly shown tab.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.gui.transaction.ModelNodeView;
import com.xk72.charles.gui.transaction.chart.TransactionChartPanel;
import com.xk72.charles.gui.transaction.general.DetailViewModel;
import com.xk72.charles.gui.transaction.general.GeneralPanel;
import com.xk72.charles.gui.transaction.general.TreeTableViewPanel;
import com.xk72.charles.gui.transaction.summary.SummaryPanel;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

public abstract class AbstractTabbedModelViewFrame extends ModelTrackingViewFrame {

  public JTabbedPane tabbedPane;

  TransactionChartPanel chartPanel;
  protected TreeTableViewPanel overviewPanel;
  protected SummaryPanel summaryPanel;

  protected final AbstractAction overviewAction = new AbstractAction("Overview") {

    @Override
    public void actionPerformed(ActionEvent e) {
      // Requires addPanel to have run first. Otherwise overviewPanel is null.
      tabbedPane.setSelectedComponent(overviewPanel.getComponent());
    }
  };
  protected final AbstractAction summaryAction = new AbstractAction("Summary") {

    @Override
    public void actionPerformed(ActionEvent e) {
      // Needs createActions to have run, since that is where summaryPanel is created.
      tabbedPane.setSelectedComponent(summaryPanel.getComponent());
    }
  };
  protected final AbstractAction detailsAction = new AbstractAction("Chart") {

    @Override
    public void actionPerformed(ActionEvent e) {
      // Needs createLayout to have run, since that is where chartPanel is created.
      tabbedPane.setSelectedComponent(chartPanel.getComponent());
    }
  };

  public AbstractTabbedModelViewFrame(NodeSelectionListener selectionListener) {
    super(selectionListener);

    tabbedPane = new JTabbedPane();
    UIUtils.setScopeBarStyle(tabbedPane);
    tabbedPane.addChangeListener(new TabChangeListener(this));
  }

  @Override
  public final Component getComponent() {
    return tabbedPane;
  }

  protected final void createLayout() {
    chartPanel = new TransactionChartPanel(selectionListener);
    tabbedPane.add(chartPanel.getComponent(), chartPanel.getTitle());
  }

  protected final void createActions() {
    summaryPanel = new SummaryPanel(selectionListener);
    tabbedPane.add(summaryPanel.getComponent(), summaryPanel.getTitle());
  }

  /**
   * Each call adds another overview tab and replaces overviewPanel, so overviewAction targets the
   * latest one.
   */
  protected final void addPanel(DetailViewModel overviewContent) {
    overviewPanel = new GeneralPanel(overviewContent);
    tabbedPane.add(overviewPanel.getComponent(), overviewPanel.getTitle());
  }

  @Override
  public void refresh() {
    super.refresh();

    // Only panels that already exist are cleared, so refresh can run before any tab is added;
    // chartPanel is not cleared here.
    if (overviewPanel != null) {
      overviewPanel.clear();
    }
    if (summaryPanel != null) {
      summaryPanel.clear();
    }
  }

  protected final void setNodes(ModelNode[] nodes) {
    // The nodes go to the viewer stored under the "myClientProperty" client property of the
    // selected tab's component; a tab without that property throws IllegalArgumentException.
    JComponent currentComponent = (JComponent) tabbedPane.getSelectedComponent();
    final ModelNodeView componentNodeViewer = (ModelNodeView) currentComponent.getClientProperty("myClientProperty");
    if (componentNodeViewer != null) {
      componentNodeViewer.setNodes(nodes);
    } else {
      throw new IllegalArgumentException("Tabbed pane component not created by a TransactionViewerComponent");
    }
  }
}
