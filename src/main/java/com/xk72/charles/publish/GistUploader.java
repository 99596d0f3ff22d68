/*
 * Background task that creates the gist through GistService. If configured, it opens the gist's
 * URL in the browser. Otherwise it queues GistPublishedNotifier on the Swing thread when
 * forceNotify is set or the URL notice has not been marked as seen. Exceptions are logged and
 * shown as an error through the context, and a CursorResetTask is always queued to clear the wait
 * cursor that GistPublisher set.
 */
package com.xk72.charles.publish;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.GistIntegrationConfiguration;
import com.xk72.util.BrowserLauncher;

import java.util.logging.Level;

import javax.swing.SwingUtilities;

import org.eclipse.egit.github.core.Gist;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.GistService;

final class GistUploader implements Runnable
{
    /**
     * Package-visible so that GistPublishedNotifier can read it and decide whether its dialog gets
     * a callback.
     */
    final boolean forceNotify;
    private GistIntegrationConfiguration configuration;
    private GitHubClient client;
    private Gist gist;
    private GistPublisher publisher;
    
    GistUploader(GistPublisher publisher, GitHubClient client, Gist gist, GistIntegrationConfiguration configuration, boolean forceNotify)
    {
        this.client = client;
        this.gist = gist;
        this.configuration = configuration;
        this.forceNotify = forceNotify;
    }
    
    @Override
    public final void run()
    {
        CharlesContext context = CharlesContext.getInstance();
        
	    try
	    {
	    	GistService gistService = new GistService(client);
	        Gist createdGist = gistService.createGist(gist);
	        
	        // Opening in the browser takes priority, and no dialog is shown in that case.
	        if (configuration.isOpenGist())
	        	BrowserLauncher.openURL(createdGist.getHtmlUrl());
            else if (forceNotify || !context.getConfiguration().getUserInterfaceConfiguration().alreadyWarned("publish.gist.url"))
		        SwingUtilities.invokeLater(new GistPublishedNotifier(this, context, createdGist));
		}
        catch (final Exception e)
        {
        	// Any Exception from creating the gist, network failures included, ends up here.
        	GistPublisher.LOG.log(Level.WARNING, "Failed to publish Gist", e);
        	context.error("Failed to publish Gist.\nPlease check you are connected to the internet and your Gist integration settings are correct.");
        }
        finally
        {
            SwingUtilities.invokeLater(new CursorResetTask(this));
        }
    }
}
