/*
 * Starts a one-shot TCP echo server and a one-shot UDP echo server on loopback. It builds a port
 * forwarding configuration with one rule of each type pointing at them, and starts the program
 * headless with that rule set and two header tools enabled. A proxy listener records the event
 * names. A TCP client round-trips bytes, then the test polls the recording session until the
 * CONNECT transaction completes and checks the order of the events. Last, a UDP datagram
 * round-trips through the other rule.
 */
package com.xk72.charles.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyEventStatus;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A TCP rule and a UDP rule in the settings carry a connection and a datagram to local echo
 * servers, with the tools that rewrite headers switched on; the forwarded connection is recorded
 * as complete, its listeners told of each step once.
 */
class PortForwardingToolTest {

    @Test
    void tcpAndUdpRulesForward(@TempDir File dir) throws Exception {
        try (ServerSocket tcpEcho = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                DatagramSocket udpEcho = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Accepts one connection and copies its input back until the client closes it.
            new Thread(() -> {
                try (Socket s = tcpEcho.accept()) {
                    s.getInputStream().transferTo(s.getOutputStream());
                } catch (Exception ignored) {
                }
            }).start();
            // Echoes one datagram to the sender's address, sending back only the bytes it
            // received.
            new Thread(() -> {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                    udpEcho.receive(packet);
                    udpEcho.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                } catch (Exception ignored) {
                }
            }).start();

            int tcpPort = ToolTestSupport.freePort();
            int udpPort;
            // The free UDP port is found the same way as a free TCP port: bind to 0, read the
            // port, then close.
            try (DatagramSocket free = new DatagramSocket(0)) {
                udpPort = free.getLocalPort();
            }
            PortForwardingTool.PortForwardingConfiguration config = new PortForwardingTool.PortForwardingConfiguration();
            config.setActive(true);
            config.getPortForwardings().add(rule("TCP", tcpPort, tcpEcho.getLocalPort()));
            config.getPortForwardings().add(rule("UDP", udpPort, udpEcho.getLocalPort()));
            // Referer Enhancement and Block Cookies (all locations) act on request and response
            // headers, which a forwarded socket has none of.
            SelectedHostsToolConfiguration allLocations = new SelectedHostsToolConfiguration();
            allLocations.setToolEnabled(true);
            // One enabled configuration object serves both header tools, and each tool's settings
            // are keyed by its name.
            ToolTestSupport.start(dir, Map.of("Port Forwarding", config, "Referer Enhancement", allLocations, "Block Cookies", allLocations));
            // A copy-on-write list, because proxy events can be added from other threads while the
            // test thread reads the list.
            List<String> events = new CopyOnWriteArrayList<>();
            CharlesContext.getInstance().getProxyManager().addProxyListener(new ProxyAdapter() {
                public void receivedRequest(ProxyEvent event) {
                    events.add("request");
                }

                public void receivedResponse(ProxyEvent event) {
                    events.add("response");
                }

                public void transactionComplete(ProxyEvent event) {
                    events.add("complete");
                }
            });

            // The 5000 ms read timeout makes a missing echo fail the test instead of hanging it,
            // and readNBytes(3) waits for all three bytes.
            try (Socket client = new Socket("127.0.0.1", tcpPort)) {
                client.setSoTimeout(5000);
                OutputStream out = client.getOutputStream();
                out.write("tcp".getBytes());
                assertEquals("tcp", new String(client.getInputStream().readNBytes(3)));
            }
            Transaction forwarded = null;
            // Polls every 50 ms for up to 5 seconds, because the transaction can complete after
            // the client socket has closed. The loop stops as soon as a CONNECT transaction
            // reaches COMPLETE.
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && (forwarded == null || forwarded.getStatus() != ProxyEventStatus.COMPLETE); Thread.sleep(50)) {
                forwarded = ToolTestSupport.find(CharlesContext.getInstance().getProxyManager().getRecordingSession(), t -> "CONNECT".equals(t.getMethod()));
            }
            // When polling runs out, the message carries the transaction's exception.
            assertEquals(ProxyEventStatus.COMPLETE, forwarded.getStatus(), "recorded with " + forwarded.getException());
            // Exact list equality means each event fired once and in this order.
            assertEquals(List.of("request", "response", "complete"), events, "each step of the relay is reported once, in order");
            try (DatagramSocket client = new DatagramSocket()) {
                client.setSoTimeout(5000);
                client.send(new DatagramPacket("udp".getBytes(), 3, new InetSocketAddress("127.0.0.1", udpPort)));
                DatagramPacket reply = new DatagramPacket(new byte[16], 16);
                client.receive(reply);
                assertEquals("udp", new String(reply.getData(), 0, reply.getLength()));
            }
        } finally {
            ToolTestSupport.stop();
        }
    }

    private static PortForwardingTool.PortForwardingConfiguration.PortForwarding rule(String type, int sourcePort, int destPort) {
        PortForwardingTool.PortForwardingConfiguration.PortForwarding rule = new PortForwardingTool.PortForwardingConfiguration.PortForwarding();
        rule.setType(type);
        rule.setSourceAddress("127.0.0.1");
        rule.setSourcePort(sourcePort);
        rule.setDestHost("127.0.0.1");
        rule.setDestPort(destPort);
        return rule;
    }
}
