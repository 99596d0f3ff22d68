/*
 * Saves copies of successful responses to disk under a directory tree named from host, port and
 * path. update sets the save directory, or null if the path is not an existing directory, which
 * turns mirroring off. For a 200 or 206 response from a selected host, receivedResponseHeader
 * picks the target file and stores a writer on the event, keyed by this filter.
 * receivingResponseBody passes body chunks to that writer, and receivedResponse closes it.
 * Failures are logged with the URL, falling back to the event's text when no URL can be formed.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.lib.StringUtils;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpFields;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.logging.Level;

final class MirrorFilter extends ProxyAdapter implements CharlesToolFilter
{
    /**
     * Read on every response for its current selected-hosts settings.
     */
    private MirrorTool tool;
    private File saveDir;

    MirrorFilter(MirrorTool mirrorTool)
    { this.tool = mirrorTool; }

    @Override
    public final void update(Configuration configuration)
    {
        this.saveDir = new File(((MirrorTool.MirrorConfiguration)configuration).getSavePath());
        // A missing directory is not created; mirroring simply stays off until the path exists.
        if (!this.saveDir.exists() || !this.saveDir.isDirectory())
            this.saveDir = null;
    }

    private static boolean isMirrorableStatus(ProxyEvent proxyEvent)
    {
        int status = ((HttpFields)proxyEvent.getResponseHeader()).getResponseStatus();
        if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_PARTIAL)
            return true;
        else
            return false;
    }

    private static boolean isPartialContent(ProxyEvent proxyEvent)
    {
        int status = ((HttpFields)proxyEvent.getResponseHeader()).getResponseStatus();
        if (status == HttpURLConnection.HTTP_PARTIAL)
            return true;
        else
            return false;
    }

    @Override
    public final void receivedResponseHeader(ProxyEvent proxyEvent)
    {
        Location location = proxyEvent.toLocation();
        SelectedHostsToolConfiguration config = (SelectedHostsToolConfiguration)this.tool.getConfiguration();
        // Hosts are checked here directly: outside selected-hosts mode every host passes.
        boolean selected = !config.isUseSelectedLocations() || LocationMatcher.matches(location, config.getLocations().getLocationPatterns());

        if (selected && this.saveDir != null && isMirrorableStatus(proxyEvent))
        {
            proxyEvent.setWantResponseBodyDecoded();

            String file = proxyEvent.getPath();
            // Splits after the last slash; for example "/img/a/logo.png" gives directory "/img/a/"
            // and name "logo.png", while "/docs/" gives an empty name that becomes "index.html".
            int pos = file.lastIndexOf('/') + 1;

            String directory = file.substring(0, pos);

            String name = proxyEvent.getFile().substring(pos);
            if (name.length() == 0)
                name = "index.html";

            // Port -1 adds nothing, otherwise for example "_8080", so host, port and directory
            // form one encoded folder path under the save directory.
            String port = proxyEvent.getPort() != -1 ? "_" + proxyEvent.getPort() : "";
            String host = StringUtils.encodeFileName(proxyEvent.getHost() + port + directory, true);
            String theName = StringUtils.encodeFileName(name, false);

            // Long names are cut to 255 characters after encoding.
            if (theName.length() > 255)
                theName = theName.substring(0, 255);

            try
            {
                File dir = new File(this.saveDir, host);
                dir.mkdirs();

                File newFile = new File(dir, theName);

                if (isPartialContent(proxyEvent))
                {
                    // For a 206, an existing file is kept so the received range can be written
                    // into it.
                    if (!newFile.exists())
                        newFile.createNewFile();
                    proxyEvent.setAttribute(this, new RangeResponseWriter(proxyEvent, newFile));
                }
                else
                {
                    // A full response replaces any earlier copy of the file.
                    newFile.delete();
                    newFile.createNewFile();
                    proxyEvent.setAttribute(this, new FileSink(newFile));
                }
            }
            catch (IOException ex)
            {
                try
                { MirrorTool.logger.log(Level.SEVERE, "Mirror failed for \"" + proxyEvent.toURL() + "\": " + ex); }
                catch (MalformedURLException ex1)
                { MirrorTool.logger.log(Level.SEVERE, "Mirror failed for \"" + proxyEvent.toString() + "\": " + ex); }
            }
        }
    }

    @Override
    public final void receivingResponseBody(ProxyEvent proxyEvent, byte[] bytes, int numCharsRead)
    {
        ResponseBodyWriter writer = (ResponseBodyWriter)proxyEvent.getAttribute(this);
        // Events without a writer were not selected, had another status, or failed during setup,
        // so their bodies are ignored.
        if (writer != null)
        {
            try
            { writer.write(bytes, numCharsRead); }
            catch (IOException ex)
            {
                try
                { MirrorTool.logger.log(Level.SEVERE, "Mirror failed for \"" + proxyEvent.toURL() + "\": " + ex); }
                catch (MalformedURLException ex1)
                { MirrorTool.logger.log(Level.SEVERE, "Mirror failed for \"" + proxyEvent.toString() + "\": " + ex); }

            }
        }
    }

    @Override
    public final void receivedResponse(ProxyEvent proxyEvent)
    {
        ResponseBodyWriter writer = (ResponseBodyWriter)proxyEvent.getAttribute(this);
        // The writer is closed once the whole response has arrived; a failure is only logged.
        if (writer != null)
        {
            try
            { writer.close(); }
            catch (IOException ex)
            {
                try
                { MirrorTool.logger.log(Level.SEVERE, "Mirror failed for \"" + proxyEvent.toURL() + "\": " + ex); }
                catch (MalformedURLException ex1)
                { MirrorTool.logger.log(Level.SEVERE, "Mirror failed for \"" + proxyEvent.toString() + "\": " + ex); }
            }
        }
    }

    @Override
    public final int getOrder()
    {
        return 200;
    }

    MirrorFilter(MirrorTool mirrorTool, byte b)
    { this(mirrorTool); }
}
