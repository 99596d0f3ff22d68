/*
 * Displays an XML body as an expandable tree-table. buildView gets a cleaned DOM from
 * parseDocument and wraps it in a DomTreeAdapter model and an XMLJTreeTable. configureTable then
 * sets up the tree, and the first row is expanded. Checked parse exceptions become error views,
 * and a missing body gives a null view.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.TableClickListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TreeExpansionHandler;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.StructuredViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.model.Transaction;

import java.io.IOException;
import java.util.EnumSet;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XMLTreeBodyViewer extends AbstractXMLViewer implements StructuredViewer {
    public XMLTreeBodyViewer() {
    }

    @Override
    public final String getTitle() {
        return "XML";
    }

    /**
     * With a base order of 5 this returns 6 when contentMatched is true and 4 when it is false.
     */
    @Override
    public final int getTabOrder() {
        // Adds one to the rank when the content matched and takes one off when it did not.
        return super.getTabOrder() + (contentMatched ? 1 : -1);
    }

    @Override
    public boolean acceptsTransaction(Transaction transaction, int index) {
        return hasBody(transaction, index) && super.acceptsTransaction(transaction, index);
    }

    @Override
    public ViewResult buildView(Transaction transaction, int index) {
        Document doc;
        try {
            doc = parseDocument(transaction, index);
        } catch (ParserConfigurationException e) {
            return createErrorView(transaction, index, e);
        } catch (IOException e) {
            return createErrorView(transaction, index, e);
        } catch (SAXException e) {
            return createErrorView(transaction, index, e);
        }
        // parseDocument returns null without a body, which leads to a null view.
        if (doc != null) {
            DomTreeAdapter treeModel = new DomTreeAdapter(doc);
            JTreeTable treeTable = new XMLJTreeTable(this, treeModel);
            configureTable(treeTable);
            // Because the Document root is hidden, row 0 is the first visible node, and expanding
            // it opens the top level.
            treeTable.getTree().expandRow(0);

            return new ViewResult(treeTable);
        }
        return null;

    }

    /**
     * Static and protected, so other viewers can apply the same tree setup to their own tables.
     */
    protected static void configureTable(JTreeTable treeTable) {
        // The root is hidden and handles are shown instead, so top-level nodes can still be
        // collapsed.
        treeTable.getTree().setRootVisible(false);
        treeTable.getTree().setShowsRootHandles(true);
        treeTable.getTree().addTreeExpansionListener(new TreeExpansionHandler());
        treeTable.getTree().setCellRenderer(new XMLTreeCellRenderer());
        ContainerUtils.applyTableStyleOptions(treeTable, EnumSet.noneOf(TableUtils.TableOptions.class));
        treeTable.addMouseListener(new TableClickListener(2));
    }

}
