/*
 * Answers matching requests from local files by pointing the proxy at a local server. update()
 * must run first: it keeps only usable mappings, and the event methods read that list.
 * receivedRequestAddress disables HTTP/2 push for matching locations, and receivedRequestURL asks
 * findLocalFile for a file, starts a plain or TLS server for it in the background and redirects
 * the event to the loopback address and that server's port. findLocalFile serves a file
 * destination as is and resolves directory destinations through the path and case checks.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.transaction.viewers.UrlKeyEncoder;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufSupport;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyException;
import com.xk72.proxy.http2.Http2ProxyHandler;
import com.renleto.util.BackgroundTasks;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import lombok.SneakyThrows;

public final class MapLocalToolFilter extends ProxyAdapter implements CharlesToolFilter {
    private static final Logger log = Logger.getLogger("com.xk72.charles.tools.MapLocalTool.MapLocalFilter");
    /**
     * Replaced wholesale by update(); null until the first update().
     */
    private List<MapLocalTool.MapLocalConfiguration.MapLocalMapping> mappings;

    @Override
    public final void update(Configuration config) {
        mappings = new ArrayList<MapLocalTool.MapLocalConfiguration.MapLocalMapping>();

        for(MapLocalTool.MapLocalConfiguration.MapLocalMapping mapping : ((MapLocalTool.MapLocalConfiguration) config).getMappings()) {
            // A mapping counts only if enabled, with a source location and a non-empty
            // destination; others are dropped here and never matched.
            if(mapping.isEnabled() && mapping.getSourceLocation() != null
                    && mapping.getDest() != null && mapping.getDest().length() > 0) {
                mappings.add(mapping);
            }
        }
    }

    /**
     * Tries each matching mapping in the order findAllMatches gives and returns the first usable
     * file. A missing destination, an escape from the directory, a case mismatch or a missing file
     * adds a note to the event and moves on; null means no mapping produced a file.
     */
    private File findLocalFile(ProxyEvent event) throws IOException {
        Collection<?> matches = LocationMatcher.findAllMatches(event.toLocation(), mappings);
        for(Object match : matches) {
            MapLocalTool.MapLocalConfiguration.MapLocalMapping mapping = (MapLocalTool.MapLocalConfiguration.MapLocalMapping) match;
            Location sourceLocation = mapping.getSourceLocation();
            String destPath = mapping.getDest();
            boolean caseSensitive = mapping.isCaseSensitive();
            File localFile = new File(destPath);
            if(localFile.exists()) {
                if(localFile.isDirectory()) {
                    // The request path below the source location is URL-decoded and joined under
                    // the destination directory; decoding can yield ".." elements, which the next
                    // check catches.
                    String filePath = LocationMatcher.relativePath(sourceLocation, true, event.getPath());
                    String file = "/" + (filePath != null ? UrlKeyEncoder.decode(filePath) : "");
                    localFile = new File(localFile, file);
                    if(!isWithinDirectory(new File(destPath), localFile)) {
                        log.warning("Map Local: " + sourceLocation + ": requested file is outside the destination directory so not serving: " + localFile);
                        event.addToListAttribute("com.xk72.charles.NOTES", "Map Local: requested file is outside the destination directory so not serving: " + localFile);
                        localFile = null;
                    } else if(localFile.exists() && localFile.isFile()) {
                        // On file systems that ignore case, exists() succeeds for a differently
                        // cased name, so this rejects it when the mapping asks for exact case.
                        if(caseSensitive && !isExactCase(new File(destPath), localFile)) {
                            log.warning("Map Local: " + sourceLocation + ": requested file doesn't exist case-sensitive so not serving: " + localFile);
                            event.addToListAttribute("com.xk72.charles.NOTES", "Map Local: requested file doesn't exist case-sensitive so not serving: " + localFile);
                            localFile = null;
                        } else {
                            return localFile;
                        }
                    } else {
                        log.warning("Map Local: " + sourceLocation + ": requested file doesn't exist so not serving: " + localFile);
                        event.addToListAttribute("com.xk72.charles.NOTES", "Map Local: requested file doesn't exist so not serving: " + localFile);
                        localFile = null;
                    }
                } else {
                    // A file destination is served for every matching request, whatever the
                    // request path.
                    return localFile;
                }
            } else {
                log.warning("Map Local: " + sourceLocation + ": destination doesn't exist: " + destPath);
                event.addToListAttribute("com.xk72.charles.NOTES", "Map Local: destination doesn't exist: " + destPath);
            }
        }

        return null;
    }

    @Override
    public final void receivedRequestAddress(ProxyEvent event) {
        Http2ProxyHandler.disablePushPromiseFor(event, mappings, "Push promise disabled due to matching Map Local locations.");
    }

    @Override
    @SneakyThrows
    public final void receivedRequestURL(ProxyEvent event) {
        try {
            File localFile = findLocalFile(event);
            if(localFile != null) {
                MapLocalServer server;
                if(ProtobufSupport.isHttpsScheme(event.getProtocol())) {
                    server = new SslMapLocalServerSocket(localFile);
                } else {
                    server = new MapLocalServer(localFile);
                }

                BackgroundTasks.execute(server);

                // getByName(null) yields the loopback address, so the proxy connects to the local
                // server rather than the original host.
                event.setRemoteAddress(InetAddress.getByName(null));
                event.setRemotePort(server.getLocalPort());

                event.addToListAttribute("com.xk72.charles.NOTES", "Mapped to local file: " + localFile);
            }
        } catch(IOException e) {
            throw new ProxyException(e);
        }
    }

    // Checks that the requested file, after resolving "." and ".." elements, lies below the base directory.
    private static boolean isWithinDirectory(final File baseDir, final File requestedFile) {
        // Comparison is per path element: with base /srv/site, /srv/site/../etc/x normalizes to
        // /srv/etc/x and fails, and /srv/site2/x also fails because startsWith does not match
        // partial names.
        Path base = baseDir.toPath().toAbsolutePath().normalize();
        Path requested = requestedFile.toPath().toAbsolutePath().normalize();
        return requested.startsWith(base);
    }

    // Checks that every path element below the base directory has the same case on disk.
    private static boolean isExactCase(final File requiredFile, final File requestedFile) throws IOException {
        File f2 = requestedFile;
        // Each name is compared with its canonical spelling: with destination /data and a request
        // for Img/a.png stored as img/a.png, the canonical name img differs from Img and the check
        // fails. The walk stops at the destination itself, whose own case is not checked.
        while (f2 != null && !f2.equals(requiredFile)) {
            final String f2Name = f2.getName();
            if (!f2Name.equals(f2.getCanonicalFile().getName())) {
                return false;
            }
            f2 = f2.getParentFile();
        }
        return true;
    }

    @Override
    public final int getOrder() {
        return 72;
    }
}
