/*
 * Exports the transactions under the selected nodes. doExport collects them into a
 * TransactionCollection and hands it, with the target file, to the given Exporter. Any IOException
 * from writing propagates to the caller, and the suggested file name is "Untitled".
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.export.Exporter;
import com.xk72.charles.gui.session.actions.AbstractExportAction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.TransactionCollection;

import java.io.File;
import java.io.IOException;

public class ExportAction extends AbstractExportAction
{
    private final ModelNode[] nodes;

    public ExportAction(ModelNode[] nodes)
    {
        super("Export…");
        this.nodes = nodes;
    }

    public ExportAction(ModelNode node)
    {
        this(new ModelNode[]{node});
    }

    public void doExport(Exporter writer, File file) throws IOException
    {
        final TransactionCollection collector = new TransactionCollection();
        collector.addNodes(nodes);
        writer.writeToFile(collector, file);
    }

    protected String defaultFilename() { return "Untitled"; }

}
