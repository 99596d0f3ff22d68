/*
 * Each test opens a loopback echo server on an OS-chosen port and points a forwarding proxy at it,
 * ConnectProxy for TCP and DatagramForwardingProxyServer for UDP. Host and port are set before
 * listen(), and the proxy binds port 0, so getPort() after listen() gives the port clients must
 * use. The client then expects its own bytes back, which proves traffic went both ways through the
 * proxy.
 */
package com.xk72.proxy.forwarding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * A TCP connection and a UDP datagram sent to the forwarding port reach an echo server behind it.
 */
class ForwardingTest {

    @Test
    void tcpConnectionIsForwarded() throws Exception {
        // Bound to loopback only, with a backlog of 50, and accepting a single connection.
        try (ServerSocket echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread echoThread = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    // Copies every byte straight back until the proxy closes its side.
                    s.getInputStream().transferTo(s.getOutputStream());
                } catch (Exception ignored) {
                }
            });
            echoThread.start();
            ConnectProxy proxy = new ConnectProxy();
            proxy.setHost("127.0.0.1");
            proxy.setPort(echo.getLocalPort());
            // Port 0 lets the OS choose, so the client asks the proxy for the real port.
            proxy.listen(new InetSocketAddress("127.0.0.1", 0));
            try (Socket client = new Socket("127.0.0.1", proxy.getPort())) {
                // A five-second timeout turns a forward that never arrives into a test failure
                // rather than a hang.
                client.setSoTimeout(5000);
                OutputStream out = client.getOutputStream();
                out.write("hello over tcp".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                InputStream in = client.getInputStream();
                // 14 is the length of "hello over tcp" in ASCII, so readNBytes waits for the whole
                // echo.
                assertEquals("hello over tcp", new String(in.readNBytes(14), StandardCharsets.US_ASCII));
            } finally {
                // Runs even when the assertion fails, so the listening port is released.
                proxy.stop();
            }
        }
    }

    @Test
    void udpDatagramIsForwarded() throws Exception {
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread echoThread = new Thread(() -> {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                    // The echo replies to whatever address sent the packet. That is the proxy's
                    // socket, so the proxy must relay the reply back to the client.
                    echo.receive(packet);
                    echo.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            echoThread.start();
            DatagramForwardingProxyServer proxy = new DatagramForwardingProxyServer();
            proxy.setHost("127.0.0.1");
            proxy.setPort(echo.getLocalPort());
            proxy.listen(new InetSocketAddress("127.0.0.1", 0));
            try (DatagramSocket client = new DatagramSocket()) {
                // Without this, receive would block forever if the datagram is lost.
                client.setSoTimeout(5000);
                byte[] data = "hello over udp".getBytes(StandardCharsets.US_ASCII);
                client.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", proxy.getPort())));
                DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
                client.receive(reply);
                // Only getLength() bytes are decoded, since the 1024-byte buffer is mostly unused.
                assertEquals("hello over udp", new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII));
            } finally {
                proxy.stop();
            }
        }
    }
}
