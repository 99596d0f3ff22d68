/*
 * Saves one transaction's body to a file the user picks in a save dialog. Subclasses choose the
 * bytes through getBody: Request returns the decoded request body and Response returns the decoded
 * response body. actionPerformed reads the body, suggests a name from fileNameFor in the chooser's
 * current directory, confirms before replacing an existing file, and then writes the bytes. An
 * IOException from reading or writing is shown in a "Save Error" dialog. fileNameFor is public and
 * static, and SaveTransactionsAction also uses it to name the files it writes.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserUtil;
import com.xk72.charles.gui.transaction.viewers.UrlKeyEncoder;
import com.xk72.charles.lib.StringUtils;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public abstract class SaveBodyAction extends AbstractAction {
    protected Transaction transaction;

//---------------------------------------------------------------------
    public SaveBodyAction(String name, Transaction transaction) {
        super(name);
        this.transaction = transaction;
    }

//---------------------------------------------------------------------
    protected abstract byte[] getBody() throws IOException;

//---------------------------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent e) {
        if (transaction != null) {
            try {
                JFileChooser chooser = FileChooserUtil.configuredFileChooser();
                // The body is read before the dialog opens, so a failure in getBody reports the
                // error without ever showing the chooser.
                byte[] b = getBody();
                File dir = chooser.getCurrentDirectory();

                // Prefills the chooser with a name derived from the last segment of the
                // transaction's path.
                chooser.setSelectedFile(new File(dir, fileNameFor(transaction)));

                if (chooser.showSaveDialog((Component)e.getSource()) == JFileChooser.APPROVE_OPTION) {
                    File file = chooser.getSelectedFile();
                    boolean saveFile = true;

                    if (file.exists()) {
                        int selectedOption = ExtendedJOptionPane.showOptionDialog((Component)e.getSource(), "A file named \"" + file.getName() + "\" already exists.", "Replace Existing File",
                                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, new String[] {"Replace", "Cancel"}, "Replace");

                        // Only option index 0, "Replace", lets the write go ahead; Cancel and any
                        // other result leave the existing file untouched.
                        if (selectedOption != 0) {
                            saveFile = false;
                        }
                    }

                    if (saveFile) {
                        // Try-with-resources closes the stream even if write fails, and the
                        // IOException then reaches the catch below.
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            fos.write(b);
                            fos.flush();
                        }
                    }
                }
            } catch (IOException ex) {
                ExtendedJOptionPane.showException((Component)e.getSource(), ex, "Save Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

//---------------------------------------------------------------------
    public static final String fileNameFor(Transaction transaction) {
        // Builds a file name from the text after the last '/' of the transaction's path.
        String pathName = transaction.getPath();

        // For "/images/logo.png" this gives "logo.png". For a path ending in '/' it gives an empty
        // string, which relativePathBetween turns into "index.html". With no '/', lastIndexOf
        // returns -1 and the whole path is kept.
        pathName = pathName.substring(pathName.lastIndexOf('/') + 1);
        pathName = UrlKeyEncoder.encode(pathName);
        // Encoded in two steps, first by UrlKeyEncoder and then by StringUtils.encodeFileName with
        // false.
        pathName = StringUtils.encodeFileName(pathName, false);

        return pathName;
    }

//---------------------------------------------------------------------
    /**
     * Saves the decoded request body.
     */
    public static class Request extends SaveBodyAction {
        public Request(Transaction transaction) {
            super("Save Request...", transaction);
        }

        @Override
        protected byte[] getBody() throws IOException {
            return transaction.getDecodedRequestBody();
        }
    }

    /**
     * Saves the decoded response body.
     */
    public static class Response extends SaveBodyAction {
        public Response(Transaction transaction) {
            super("Save Response...", transaction);
        }

        @Override
        protected byte[] getBody() throws IOException {
            return transaction.getDecodedResponseBody();
        }
    }
}
