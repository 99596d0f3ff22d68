/*
 * Stacks two ModelNodeHitListener views in one split pane titled "Contents" and acts as one view
 * over both. setNodes, clear and canShow go to both views, while onHit sends a search hit to only
 * one of them, chosen by its location code. getHeader is the only method that puts the two views'
 * components into the split pane, so it must run before the pane shows anything. removeContents
 * empties the pane again.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.MemoryJSplitPane;
import com.xk72.charles.model.ModelNode;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

public final class CombinedTransactionPanel extends TitledViewPanel
    implements ModelNodeHitListener
{

    public CombinedTransactionPanel(ModelNodeHitListener modelnodeview, ModelNodeHitListener modelnodeview1)
    {
        title = "Contents";
        topPanel = modelnodeview;
        bottomPanel = modelnodeview1;
        // Orientation 0 is JSplitPane.VERTICAL_SPLIT, so the first view sits above the second.
        splitPane = new MemoryJSplitPane(0, "RequestResponsePanel.DIVIDER_LOCATON", 150);
        splitPane.putClientProperty(ModelNodeView.CLIENT_PROPERTY, this);
    }

    public final void getHeader()
    {
        splitPane.setTopComponent(topPanel.getComponent());
        splitPane.setBottomComponent(bottomPanel.getComponent());
    }

    public final void removeContents()
    {
        splitPane.removeAll();
    }

    @Override
    public final void clear()
    {
        topPanel.clear();
        bottomPanel.clear();
    }

    @Override
    public final Component getComponent()
    {
        // A Swing component can have only one parent. Each call with a header therefore moves the
        // shared split pane into a new wrapper panel.
        if(header != null)
        {
            JPanel jpanel = new JPanel(new BorderLayout());
            jpanel.add(header, "North");
            jpanel.add(splitPane, "Center");
            jpanel.putClientProperty(ModelNodeView.CLIENT_PROPERTY, this);
            return jpanel;
        } else
        {
            return splitPane;
        }
    }

    @Override
    public final void setNodes(ModelNode amodelnode[])
    {
        topPanel.setNodes(amodelnode);
        bottomPanel.setNodes(amodelnode);
    }

    @Override
    public final void onHit(ModelNodeHit modelnodehit)
    {
        // Hands the hit to whichever of the two panels shows the matched part
        switch(modelnodehit.getWhere())
        {
        // Codes 16, 1 and 2 go to the top view and 4 and 8 go to the bottom view; any other code
        // is dropped.
        case 16:
        case 1:
        case 2:
            topPanel.onHit(modelnodehit);
            break;

        case 4:
        case 8:
            bottomPanel.onHit(modelnodehit);
            break;
        }
    }

    @Override
    public final boolean canShow()
    {
        // Both views must be able to show. The bottom view is not asked once the top view says no.
        if(!topPanel.canShow())
            return false;
        return bottomPanel.canShow();
    }

    private static final String DIVIDER_LOCATION_KEY = "RequestResponsePanel.DIVIDER_LOCATON";
    private final JSplitPane splitPane;
    private final ModelNodeHitListener topPanel;
    private final ModelNodeHitListener bottomPanel;
}
