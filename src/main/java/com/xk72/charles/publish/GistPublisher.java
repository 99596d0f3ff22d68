/*
 * Publishes a selection of transactions as a GitHub gist. The public constructor gathers the
 * transactions from model nodes and sorts them. publish checks the configuration, may ask the user
 * to confirm an anonymous upload, and enforces the size limit. It then builds a GitHubClient and a
 * Gist whose description and files come from GistContentBuilder, sets a wait cursor, and passes
 * the upload to GistUploader as a background task. putFile and buildHeadersAndBody are helpers
 * that GistContentBuilder uses to build each file's text.
 */
package com.xk72.charles.publish;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.GistIntegrationConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionComparator;
import com.xk72.charles.model.TransactionCollection;
import com.app.proxy.Fields;
import com.renleto.util.BackgroundTasks;

import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.eclipse.egit.github.core.Gist;
import org.eclipse.egit.github.core.GistFile;
import org.eclipse.egit.github.core.client.GitHubClient;

/**
* Handles publishing of Transactions to GitHub Gists.
* 
*/
public final class GistPublisher
{
	private static final long BYTES_PER_MEGABYTE = 1024 * 1024;
	
    static final Logger LOG = Logger.getLogger("com.xk72.charles.publish.Publisher");
    private static final String ANONYMOUS_WARNED_KEY = "publish.gist.anonymous";
    private static final String URL_WARNED_KEY = "publish.gist.url";

    private List <Transaction> transactions;
    
    /**
     * Creates a new GistPublisher for the given Transactions.
     * @param nodes the ModelNodes whose Transactions are to be published
     */
    public GistPublisher(ModelNode[] nodes)
    {
        TransactionCollection collection = new TransactionCollection();
        collection.addNodes(nodes);
        List <Transaction> transactions = collection.getTransactions();
        // The sort order decides the numbering of the gist's files.
        Collections.sort(transactions, new TransactionComparator());
        this.transactions = transactions;
    }
    
    private GistPublisher(Transaction transaction)
    {
        this(Collections.singletonList(transaction));
    }
    
    private GistPublisher(List <Transaction> transactions)
    {
        this.transactions = transactions;
    }
       
    /**
     * Publishes the Transactions as a Gist on GitHub, either as an Anonymous Gist using the public API, or authenticated with OAuth.
     * Shows a confirmation window if no auth token is configured and the user has not been warned before.
     * Returns without publishing if there are no transactions, the user cancels, or the transactions are too large.
     */
    public final void publish()
    {
        // An empty selection publishes nothing and shows no prompt.
        if (transactions.isEmpty())
            return;
	    
	    GistIntegrationConfiguration configuration = CharlesContext.getInstance().getConfiguration().getGistIntegrationConfiguration();
        
        boolean promptForNotify;
        
	    // promptForNotify is true whenever no auth token is set, even if the anonymous warning was
	    // seen before. It reaches GistUploader as forceNotify, so an anonymous upload shows the
	    // published URL every time unless the gist is opened in the browser. The confirmation
	    // dialog itself appears only when there is no token and no earlier warning.
	    if ((promptForNotify = (configuration.getAuthToken() == null)) && !CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().alreadyWarned(
        		GistPublisher.ANONYMOUS_WARNED_KEY))
	    {
		    // anonymous publish
		    Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		    
		    int result = ExtendedJOptionPane.showOptionDialogWithCallback(window,
		    		"This Gist will be published anonymously, which means you will not be " +
		    		"able to delete it. You may authorize Charles to publish using your GitHub " +
		    		"account in the Publish Gist Settings in the Tools menu.",
		            "Publish Gist", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
		            new String[] { "Publish Anonymously", "Don't Publish" }, "Publish Anonymously",
		            new AnonymousWarningCallback(this));
		    
		    // Result 0 is the first option, "Publish Anonymously". Any other result, such as
		    // "Don't Publish", stops the publish.
		    if (result != 0)
		        return;
        }
        
        long totalSize = 0L;
        
        // check that size is small enough to publish
        for (Transaction transaction : transactions)
        {
        	// total up request and response size
        	totalSize = totalSize + transaction.getRequestSize() + transaction.getResponseSize();
        	
        	// if too large, abort
        	if (totalSize > configuration.getPublishLimit() * BYTES_PER_MEGABYTE)
        	{
        		CharlesContext.getInstance().info("Gist publish aborted", "The size of the selected transaction(s) was greater than the configured maximum publish size");
        		return;
        	}
        }
        
        GitHubClient client;
        
        if (configuration.isEnterpriseGitHub())
        {
        	URI enterpriseURI = configuration.getEnterpriseURI();
        	// When the enterprise URI has no scheme, https is used.
        	client = new GitHubClient(enterpriseURI.getHost(), enterpriseURI.getPort(), enterpriseURI.getScheme() == null ? "https" : enterpriseURI.getScheme());
        }
        else
        {
        	client = new GitHubClient();
        }
        
        // Without a token no OAuth credential is set, so the gist is created anonymously.
        if (configuration.getAuthToken() != null)
        	client.setOAuth2Token(configuration.getAuthToken());
        
        client.setUserAgent("Charles Proxy");
        
        Gist gist = new Gist();
        gist.setPublic(!configuration.isSecret());
        GistContentBuilder gistBuilder = new GistContentBuilder(this.transactions);
        gist.setDescription(gistBuilder.describe());
        gist.setFiles(gistBuilder.buildFiles());
        
		// The wait cursor is set before the background task starts. GistUploader queues a
		// CursorResetTask in its finally block, so the cursor is cleared on success and on
		// failure.
		CharlesFrame.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		BackgroundTasks.execute(new GistUploader(this, client, gist, configuration, promptForNotify));
	}
    
    /**
     * Null or empty content adds no entry. A transaction with no response header and no body
     * therefore gets no response file.
     */
    static void putFile(Map<String, GistFile> files, String name, String value)
    {
        if ((value != null) && (value.length() > 0))
        {
            GistFile file = new GistFile();
            file.setContent(value);
            files.put(name, file);
        }
    }    

    /**
     * Appends the header text and then the body with nothing added between them. Either part may
     * be null, and if both are null the result is an empty string.
     */
    static String buildHeadersAndBody(Fields f, String body)
    {
        StringBuilder sb = new StringBuilder();
        
        if (f != null)
            sb.append(f.toString());
        
        if (body != null)
            sb.append(body);
        
        return sb.toString();
    }
}
