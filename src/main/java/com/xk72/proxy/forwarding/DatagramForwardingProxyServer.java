/*
 * A UDP forwarder that listens on a local port and relays each client's datagrams to one
 * configured host and port. A single thread runs a selector over the listening channel plus one
 * channel per client session. A datagram from an unknown client address creates a session, and
 * replies arriving on a session channel are sent back through the listening channel. When
 * throttling is enabled, sends become OutgoingPacket tasks on a thread pool that applies delay and
 * bandwidth pacing. Sessions idle past the timeout are closed by a periodic sweep inside the same
 * loop.
 */
package com.xk72.proxy.forwarding;

import com.xk72.proxy.throttling.ConnectionSettings;
import com.xk72.proxy.throttling.RateLimiter;
import com.xk72.proxy.relay.ProxyConnector;
import com.xk72.throttle.Throttle;
import com.xk72.throttle.BandwidthThrottle;
import com.xk72.throttle.ThrottleSource;
import com.xk72.throttle.strategy.DelayThrottle;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatagramForwardingProxyServer extends ProxyConnector implements ConnectionSettings, Runnable
{
    static final Logger logger = Logger.getLogger("com.xk72.proxy.forwarding.DatagramForwardingProxyServer");
    /**
     * 65536 bytes is at least the largest UDP payload, so one shared buffer holds any single
     * datagram; every receive in the loop reuses it.
     */
    private static final int BUFFER_SIZE = 65536;
    /**
     * 15 minutes, that is 900000 ms, without traffic before a session may be closed.
     */
    private static final int IDLE_TIMEOUT = 15 * 60 * 1000;
    /**
     * A sweep runs every 450000 ms, half the timeout; a session idle since time t is closed at the
     * first sweep after t + 900000 ms.
     */
    private static final int CLEANUP_INTERVAL = (int) (IDLE_TIMEOUT * .5);
    /**
     * 225000 ms: select returns at least this often even with no traffic, so the sweep-time check
     * in run still gets evaluated.
     */
    private static final int SELECT_TIMEOUT = (int) (IDLE_TIMEOUT * .25);
    private String host;
    private int port;
    /**
     * The listening channel; package visible because ClientSession and OutgoingPacket send
     * client-bound replies through it.
     */
    DatagramChannel channel;
    private ByteBuffer buffer;
    private Thread thread;
    /**
     * Read by ClientSession and OutgoingPacket to choose between a direct send and a pooled, paced
     * send.
     */
    boolean throttled;

    // the list is required to shift-through the client sessions for the purpose of removing expired sessions
    // the map resolves the client session from the client address
    private final List<ClientSession> sessions = new ArrayList<>();
    private final Map<SocketAddress, ClientSession> sessionsByAddress = new HashMap<>();
    private Selector selector;

    /**
     * The delay throttle and the two counters are read by OutgoingPacket; setThrottleEnabled and
     * setThrottleConfig configure them together.
     */
    final Throttle throttle;
    final BandwidthThrottle uploadCounter;
    final BandwidthThrottle downloadCounter;

    /** ***************************************************************************************************************
     * the executor that runs the sending of the packets while throttling is
     * applied<br/>
     * at most 100 threads; idle threads end after 60 seconds
     */
    private final ExecutorService executor = new ThreadPoolExecutor(100, 100, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new DatagramThreadFactory(this));

    public DatagramForwardingProxyServer()
    {
        throttle = new DelayThrottle();
        uploadCounter = new RateLimiter();
        downloadCounter = new RateLimiter();
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
    }

    @Override
    public final boolean isListening()
    {
        if (channel != null && channel.socket().isBound())
            return true;

        return false;
    }

    @Override
    public final void start(int localPort) throws IOException
    {
        listen(new InetSocketAddress(localPort));
    }

    public final void listen(SocketAddress localAddress) throws IOException
    {
        // A second listen while already bound throws BindException rather than replacing the
        // channel.
        if (!isListening())
        {
            channel = DatagramChannel.open();
            channel.configureBlocking(false);
            channel.socket().bind(localAddress);

            selector = Selector.open();
            // The listening channel is registered without an attachment, which is how run tells
            // client datagrams apart from target replies.
            channel.register(selector, SelectionKey.OP_READ);

            buffer = ByteBuffer.allocate(BUFFER_SIZE);
            // The thread starts only after the selector, registration and buffer exist, since run
            // uses all three; as a non-daemon thread it keeps the JVM alive.
            thread = new Thread(this, "Datagram Proxy Thread");
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.setDaemon(false);
            thread.start();
        }
        else
            throw new BindException("DatagramForwardingProxyServer is already bound and cannot rebind");
    }

    @Override
    public final void stop()
    {
        // shutdown lets packets already queued finish but accepts no new ones.
        executor.shutdown();
        if (thread != null)
        {
            // Clearing thread ends the run loop at its next check and makes isRunning false; the
            // interrupt and the selector close wake a blocked select.
            thread.interrupt();
            thread = null;
        }

        if (selector != null)
            try
            {
                selector.close();
            }
            catch (IOException e)
            {
                logger.log(Level.WARNING, e.toString(), e);
            }

        if (channel != null)
            try
            {
                channel.close();
            }
            catch (IOException e)
            {
                logger.log(Level.WARNING, e.toString(), e);
            }

        uploadCounter.reset();
        downloadCounter.reset();
    }

    public static void main(String[] args) throws IOException
    {
        // Each argument has the form localPort:host:remotePort; for example, "8000:h:9000" listens
        // on 8000 and forwards to h at port 9000. Each argument starts its own server and thread,
        // and one without exactly three tokens throws.
        for (String config : args)
        {
            // localPort:host:remotePort
            StringTokenizer tokenizer = new StringTokenizer(config, ":");
            if (tokenizer.countTokens() != 3)
                throw new IllegalArgumentException(config);
            int localPort = Integer.parseInt(tokenizer.nextToken());
            String host = tokenizer.nextToken();
            int remotePort = Integer.parseInt(tokenizer.nextToken());
            DatagramForwardingProxyServer server = new DatagramForwardingProxyServer();
            server.setHost(host);
            server.setPort(remotePort);
            server.start(localPort);
            System.out.println("Started UDP forwarding " + localPort + " to " + host + ":" + remotePort);
        }
    }

    @Override
    public void run()
    {
        long nextTime = System.currentTimeMillis() + CLEANUP_INTERVAL;
        while (thread != null)
        {
            try
            {
                int n;
                if ((n = selector.select(SELECT_TIMEOUT)) > 0)
                {
                    Set set = selector.selectedKeys();
                    Iterator it = set.iterator();
                    while (it.hasNext())
                    {
                        SelectionKey selectionKey = (SelectionKey) it.next();
                        // The key is removed from the selected set so it is not handled again
                        // after the next select.
                        it.remove();

                        ClientSession session;
                        // Only session channels carry an attachment, so a non-null one means a
                        // reply from the target for that session.
                        if ((session = (ClientSession) selectionKey.attachment()) != null)
                        {
                            session.relayFromTarget(buffer);
                            continue;
                        }

                        // listen channel
                        buffer.clear();
                        // The sender address returned by receive is the key that maps this
                        // datagram to its session.
                        SocketAddress clientAddress = channel.receive(buffer);

                        // one session per client address
                        if (sessionsByAddress.containsKey(clientAddress))
                            session = sessionsByAddress.get(clientAddress);
                        else
                        {
                            if (logger.isLoggable(Level.FINER))
                                logger.finer("New connection from " + clientAddress + " to " + host + ":" + port);
                            // A separate channel per client gives each client its own local port
                            // toward the target, so replies can be routed back by which channel
                            // they arrive on.
                            DatagramChannel channel = DatagramChannel.open();
                            channel.configureBlocking(false);
                            // The target address is built when the session is created, so later
                            // host or port changes affect only new sessions.
                            SocketAddress targetAddress = new InetSocketAddress(host, port);
                            session = new ClientSession(this, channel, clientAddress, targetAddress);
                            sessionsByAddress.put(clientAddress, session);
                            sessions.add(session);
                            channel.register(selector, SelectionKey.OP_READ, session);
                        }
                        session.relayToTarget(buffer);
                    }
                }

                // The sweep runs only when sessions exist and the cleanup interval has passed
                // since the last sweep.
                if (!sessions.isEmpty() && System.currentTimeMillis() >= nextTime)
                {
                    expireIdleSessions();
                    nextTime = System.currentTimeMillis() + CLEANUP_INTERVAL;
                }
            }
            catch (IOException e)
            {
                // Once stop has cleared thread, an IOException comes from the shutdown and is not
                // logged; either way the loop ends.
                if (thread != null)
                    logger.log(Level.WARNING, e.toString(), e);
                break;
            }
        }
    }

    private void expireIdleSessions() throws IOException
    {
        // Any session whose last activity is more than 900000 ms old is closed and dropped from
        // both the list and the map.
        long expiration = System.currentTimeMillis() - IDLE_TIMEOUT;
        for (int i = 0; i < sessions.size(); i++)
        {
            ClientSession session = sessions.get(i);
            if (session.getLastActivity() < expiration)
            {
                session.close();
                // i-- keeps the index on the element that shifted into slot i; with [A, B] and A
                // expired, i goes to -1, then back to 0, which is B.
                sessions.remove(i--);
                sessionsByAddress.remove(session.getClientAddress());
            }
        }
    }

    /**
     * The pool's queue is unbounded, so sends are queued rather than rejected until stop shuts the
     * pool down.
     */
    public final void execute(OutgoingPacket runnable)
    {
        executor.execute(runnable);
    }

    @Override
    public final boolean isRunning()
    {
        if (thread != null)
            return true;

        return false;
    }

    private String getHost()
    {
        return host;
    }

    public final void setHost(String host)
    {
        this.host = host;
    }

    private int getTargetPort()
    {
        return port;
    }

    public final void setPort(int port)
    {
        this.port = port;
    }

    @Override
    public final void setThrottleEnabled(boolean throttled)
    {
        // The flag and the three throttles switch together, so the choice of send path and the
        // pacing always agree.
        this.throttled = throttled;
        throttle.setEnabled(throttled);
        uploadCounter.setEnabled(throttled);
        downloadCounter.setEnabled(throttled);
    }

    @Override
    public final boolean isThrottleEnabled()
    {
        return throttled;
    }

    @Override
    public final void setThrottleConfig(ThrottleSource throttleSource)
    {
        // The source's jitter value sets the rate of the delay throttle.
        throttle.setRate(throttleSource.getJitter());
        // As in ProxyChain: the upload counter takes the statistics, the download counter the
        // statistics view.
        uploadCounter.setStats(throttleSource.createStatistics());
        downloadCounter.setStats(throttleSource.createStatisticsView());
    }

    @Override
    public final int getPort()
    {
        // Reports the port actually bound, which matters when started on port 0; returns -1 before
        // any start.
        if (channel != null)
            return channel.socket().getLocalPort();
        else
            return -1;
    }
}
