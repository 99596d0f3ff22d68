/*
 * Saves the decoded response bodies of the selected nodes into a chosen directory, mirroring the
 * host and path tree below the nodes' nearest common ancestor. actionPerformed first climbs from
 * the first node's parent to an ancestor shared by every selected node. collectResponses then
 * gathers completed 2xx transactions depth-first, and relativePathBetween turns each one into a
 * relative file path. Name clashes are resolved first by appending the query and then by a user
 * choice of first, last or numbered copies. fileList keeps the write order and fileMap maps each
 * file to the transaction whose body goes into it; files are written under a ProgressMonitor with
 * prompts before overwriting.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserUtil;
import com.xk72.charles.lib.StringUtils;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;
import com.app.proxy.ProxyEventStatus;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

public class SaveTransactionsAction extends AbstractAction {
    /**
     * May be null or empty, in which case actionPerformed does nothing; the single-node
     * constructor wraps its node in a one-element array.
     */
    private final ModelNode[] nodes;
    /**
     * Duplicate policy for one save run. It stays ASK until the user answers the first unresolved
     * clash, and the chosen policy then applies to every later clash in that run.
     */
    private static final int DUPLICATE_ASK = 0;
    private static final int DUPLICATE_SAVE_LAST = 1;
    private static final int DUPLICATE_SAVE_FIRST = 2;
    private static final int DUPLICATE_SAVE_ALL = 3;

//---------------------------------------------------------------------
    public SaveTransactionsAction(ModelNode node) {
        this(new ModelNode[] {node});
    }

//---------------------------------------------------------------------
    public SaveTransactionsAction(ModelNode[] nodes) {
        super("Save All\u2026");
        this.nodes = nodes;
    }

//---------------------------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent e) {
        if (nodes != null && nodes.length > 0) {
            // Starts at the parent of the first node, so the anchor is always a strict ancestor of
            // nodes[0] and that node's own name becomes part of its path.
            ModelNode anchor = nodes[0].getParent();

            // find a common parent
            // build a map of file name --> transaction
            // for duplicate names that are in different branches of the tree, extend the file name with the query
            // if extended name is still duplicate, ask!

            // Finds a common ancestor to all selected nodes...
            outer:
            while (anchor != null) {
                // Checks every other node against the current anchor. On the first node that is
                // not below it, the anchor moves up one level and the check restarts. For nodes
                // "A/x" and "A/B/y" the anchor stays at A. If no shared ancestor exists the anchor
                // becomes null, and relativePathBetween then builds paths up to the root.
                for (int i = 1; i < nodes.length; i++) {
                    ModelNode node = nodes[i];
                    if (!isDescendantOf(anchor, node)) {
                        anchor = anchor.getParent();
                        continue outer;
                    }
                }
                // Reached only when every node from index 1 on descends from the anchor or is the
                // anchor itself.
                break; // common ancestor found, break out of outer loop
            }
            List<Transaction> allTransactions = new ArrayList<>();
            // Marks visited nodes so that selecting both a Path and something inside it does not
            // collect the same transactions twice.
            Map<ModelNode,Boolean> processed = new HashMap<>();
            for (ModelNode node : nodes) {
                collectResponses(allTransactions, processed, node);
            }
            try {
                JFileChooser fileChooser = FileChooserUtil.configuredFileChooser();
                fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fileChooser.setDialogTitle("Select a directory to save into");
                fileChooser.setApproveButtonText("Select");

                if (fileChooser.showOpenDialog((Component)e.getSource()) == JFileChooser.APPROVE_OPTION) {
                    File directory = fileChooser.getSelectedFile();
                    // The chooser is limited to directories, but the result is still checked;
                    // anything that is not an existing directory gets the error message below.
                    if (directory.isDirectory()) {
                        List<File> fileList = new ArrayList<>();
                        Map<File, Transaction> fileMap = new HashMap<>();
                        int duplicateBehaviour = DUPLICATE_ASK;

                        for (Iterator<Transaction> i = allTransactions.iterator(); i.hasNext();) {
                            Transaction transaction = i.next();
                            String relativePath;
                            File file;

                            // Transactions without a decoded response body get no file. If reading
                            // a body throws IOException, the whole save ends in the catch at the
                            // bottom before any file is written.
                            if (transaction.getDecodedResponseBody() != null) {
                                relativePath = relativePathBetween(anchor, transaction);
                                file = new File(directory, relativePath);

                                // The first transaction for a relative path claims that file.
                                if (!fileMap.containsKey(file)) {
                                    fileList.add(file);
                                    fileMap.put(file, transaction);
                                } else {
                                    // On a clash, the holder of the plain name is moved to the
                                    // name plus its query, if it has one. Its list slot is swapped
                                    // for the renamed file, and the plain name stays in the map
                                    // with a null value. For "/a?x=1" followed by "/a?x=2", the
                                    // first ends up at "a" plus the encoded "?x=1" and the second
                                    // at "a" plus the encoded "?x=2". A null holder means the name
                                    // was already freed this way, so nothing is renamed.
                                    Transaction originalTransaction = fileMap.get(file);
                                    if (originalTransaction != null && originalTransaction.getQuery() != null) {
                                        File renamedFile = new File(directory, appendQueryToName(relativePath, originalTransaction));
                                        fileList.set(fileList.indexOf(file), renamedFile);
                                        fileMap.put(renamedFile, originalTransaction);
                                        fileMap.put(file, null);
                                    }
                                    // The current transaction also gets its query appended when it
                                    // has one. A query-less one keeps the plain name and can claim
                                    // it if it was freed above.
                                    if (transaction.getQuery() != null) {
                                        file = new File(directory, appendQueryToName(relativePath, transaction));
                                    }

                                    // A null lookup covers both a name never used and a plain name
                                    // freed by the rename above.
                                    if (fileMap.get(file) == null) {
                                        fileList.add(file);
                                        fileMap.put(file, transaction);
                                    } else {
                                        // Options 0, 1 and 2 map to Save Last, Save First and Save
                                        // All. Any other result, including Cancel, returns before
                                        // any file is written.
                                        if (duplicateBehaviour == DUPLICATE_ASK) {
                                            int selectedOption = ExtendedJOptionPane.showOptionDialog((Component)e.getSource(), "Multiple responses for the same file exist."
                                                                    + "\"" + file.getAbsolutePath() + "\" already exists.", "Duplicate Responses",
                                                            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, new String[] {"Save Last", "Save First", "Save All", "Cancel"}, "Save Last");

                                            if (selectedOption == 0) {
                                                duplicateBehaviour = DUPLICATE_SAVE_LAST;
                                            } else if (selectedOption == 1) {
                                                duplicateBehaviour = DUPLICATE_SAVE_FIRST;
                                            } else if (selectedOption == 2) {
                                                duplicateBehaviour = DUPLICATE_SAVE_ALL;
                                            } else {
                                                return;
                                            }
                                        }
                                        switch (duplicateBehaviour) {
                                            case DUPLICATE_SAVE_FIRST:
                                                // Save First leaves the earlier transaction mapped
                                                // to this file and drops the current one.
                                                continue; // since we're going forwards through the list they're already in place.
                                            case DUPLICATE_SAVE_LAST:
                                                // Save Last keeps the single list entry, so the file
                                                // is written once, with the body of the latest
                                                // clashing transaction.
                                                fileMap.put(file, transaction); // overwrites original entry keeping it in place in list
                                                continue;
                                            case DUPLICATE_SAVE_ALL: {
                                                String name;
                                                String ext;
                                                // Splits at the last dot so that the extension keeps
                                                // its dot. If "logo.png" is taken, the loop tries
                                                // "logo1.png", then "logo2.png", and so on, each
                                                // time from the same base name. A name without a
                                                // dot, such as "index", becomes "index1".
                                                int dotPos = (name = file.getName()).lastIndexOf('.');
                                                int appendCount = 1;

                                                if (dotPos != -1) {
                                                    ext = name.substring(dotPos);
                                                    name = name.substring(0, dotPos);
                                                } else {
                                                    ext = "";
                                                }
                                                // Freed names still hold a key with a null value, so
                                                // they also count as taken here.
                                                while (fileMap.containsKey(file)) {
                                                    file = new File(file.getParentFile(), name + appendCount + ext);
                                                    appendCount++;
                                                }
                                                fileList.add(file);
                                                fileMap.put(file, transaction);
                                                continue;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        int fileCount = 0;
                        boolean replaceAll = false;
                        int filesSaved = 0;
                        // The range runs from 0 to the number of files. Progress is advanced
                        // before each file, so it reaches the maximum as the last file is handled.
                        ProgressMonitor monitor = new ProgressMonitor((Component)e.getSource(), "Saving files\u2026", "", 0, fileList.size());
                        try {
                            // Stops as soon as the user cancels the progress monitor; files
                            // already written stay on disk.
                            for (Iterator<File> i = fileList.iterator(); i.hasNext() && !monitor.isCanceled();) {
                                File file = i.next();
                                Transaction transaction = fileMap.get(file);

                                monitor.setProgress(++fileCount);
                                monitor.setNote(transaction.getFileName());

                                // Once "Replace All" is chosen, existing files are overwritten
                                // without further prompts for the rest of this run.
                                if (!replaceAll && file.exists()) {
                                    int selectedOption = ExtendedJOptionPane.showOptionDialog((Component)e.getSource(), "A file named \"" + file.getAbsolutePath() + "\" already exists.",
                                                    "Replace Existing File", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, new String[] {"Replace All", "Replace", "Skip", "Cancel"},
                                                    "Replace All");

                                    // Option 0 replaces this and all later files, 1 replaces only
                                    // this one, and 2 skips it. Any other result stops writing the
                                    // remaining files.
                                    if (selectedOption == 0) {
                                        replaceAll = true;
                                    } else if (selectedOption == 1) {
                                        // pass
                                    } else if (selectedOption == 2) {
                                        continue;
                                    } else {
                                        break;
                                    }
                                }
                                // The body is read again here rather than kept from the mapping
                                // phase.
                                byte[] decodedResponseBody = transaction.getDecodedResponseBody();

                                // Creates the host and path subdirectories that the relative path
                                // introduced below the chosen directory.
                                file.getParentFile().mkdirs();
                                try (FileOutputStream fos = new FileOutputStream(file)) {
                                    fos.write(decodedResponseBody);
                                    fos.flush();
                                }
                                filesSaved++;
                            }
                        } finally {
                            // Closes the monitor whether the loop ends normally, breaks, or throws
                            // an IOException.
                            monitor.close();
                        }

                        // filesSaved counts only files actually written, so this message also
                        // shows when every file was skipped or writing stopped before the first
                        // one.
                        if (filesSaved == 0) {
                            ExtendedJOptionPane.showMessageDialog((Component)e.getSource(), "No responses were found to save.", "Save All", JOptionPane.ERROR_MESSAGE);
                        }
                    } else {
                        ExtendedJOptionPane.showMessageDialog((Component)e.getSource(), "Invalid directory selected. Please select a directory to save into.", "Save All", JOptionPane.ERROR_MESSAGE);
                    }
                }
            } catch (IOException ex) {
                ExtendedJOptionPane.showException((Component)e.getSource(), ex, "Save All", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

//---------------------------------------------------------------------
    private static void collectResponses(List<Transaction> responses, Map<ModelNode,Boolean> processed, ModelNode node) {
        // Walks a Path's children depth-first and keeps a Transaction only when its status is
        // COMPLETE and its response code is in the 200s. With integer division 204 / 100 is 2 and
        // is kept, while 304 / 100 is 3 and is left out. Nodes of any other type add nothing.
        if (!processed.containsKey(node)) {
            processed.put(node, Boolean.TRUE);
            if (node instanceof Path) {
                List<? extends ModelNode> children = ((Path)node).getChildren();

                for (Iterator<? extends ModelNode> i = children.iterator(); i.hasNext();) {
                    ModelNode child = i.next();
                    collectResponses(responses, processed, child);
                }
            } else if (node instanceof Transaction) {
                Transaction transaction = (Transaction)node;
                if (transaction.getStatus() == ProxyEventStatus.COMPLETE) {
                    if (transaction.getResponseStatus() / 100 == 2) {
                        responses.add(transaction);
                    }
                }
            }
        }
    }

//---------------------------------------------------------------------
    private static String relativePathBetween(ModelNode anchor, ModelNode node) {
        // Builds the path from the node up to the anchor, stopping before the anchor itself, by
        // prepending one segment per level. For a host "example.com" on port 8080 with path "img"
        // and transaction "/img/logo.png", it produces "example.com_8080/img/logo.png" before
        // encoding. With a null anchor the walk continues until getParent returns null.
        StringBuffer buffer = new StringBuffer();

        while (node != anchor) {
            if (node instanceof Transaction) {
                Transaction transaction = (Transaction)node;
                String name = SaveBodyAction.fileNameFor(transaction);

                // An empty name comes from a path that ends in '/'.
                if (name.length() == 0) {
                    name = "index.html"; // if the URL ends with a /
                }
                // Capped at 200 characters. Names cut to the same prefix then clash, and
                // actionPerformed treats that like any other duplicate.
                if (name.length() > 200) {
                    name = name.substring(0, 200); // ignore name clashes here
                }

                buffer.insert(0, name);
            } else if (node instanceof Host) {
                Host host = (Host)node;
                // The port suffix is added only when a port is set (not -1), and the trailing "/"
                // makes the host a directory level.
                String name = StringUtils.encodeFileName(host.getHostName() + (host.getPort() != -1 ? "_" + host.getPort() : "") + "/", true);
                buffer.insert(0, name);
            } else if (node instanceof Path) {
                Path path = (Path)node;
                String name = StringUtils.encodeFileName(path.getPathName() + "/", true);
                buffer.insert(0, name);
            }

            node = node.getParent();
        }

        return buffer.toString();
    }

//---------------------------------------------------------------------
    private static boolean isDescendantOf(ModelNode parent, ModelNode child) {
        // Walks up from the child. It returns true when the parent is reached, which includes
        // child == parent, and false when it runs past the root to null.
        while (child != parent && child != null) {
            child = child.getParent();
        }
        return child != null;
    }

//---------------------------------------------------------------------
    private static String appendQueryToName(String name, Transaction transaction) {
        // Appends "?" plus the transaction's query, passed through encodeFileName, to the end of
        // the relative path.
        return name + StringUtils.encodeFileName("?" + transaction.getQuery(), false);
    }
}
