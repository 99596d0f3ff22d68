/*
 * A Socket whose every overridden operation is forwarded to another socket, except that reads come
 * from a separately supplied input stream. The inherited Socket state is never connected or used,
 * so connection state, options, addresses and closing all reflect the delegate. Writes use the
 * delegate's own output stream, so the two directions can come from different sources.
 */
package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

/**
 * Wraps a socket and delegates calls to it, unless overridden.
 * 
 */
public final class DelegatingSocket extends Socket {
	/**
	 * Receives all socket calls other than getInputStream; it must be non-null, since every
	 * forwarding method dereferences it.
	 */
	private final Socket delegate;
	
	/**
	 * Returned as-is from getInputStream, so reads may differ from what the delegate's own input
	 * stream would yield.
	 */
	private final InputStream delegateInput;
	
	/**
	 * The implicit no-argument superclass constructor leaves this object's own Socket state
	 * unconnected; only the two fields matter afterwards.
	 */
	public DelegatingSocket(Socket delegate, InputStream delegateInput) {
		this.delegate = delegate;
		this.delegateInput = delegateInput;
	}
	
	/**
	 * The only operation not forwarded: each call returns the same stream given to the
	 * constructor.
	 */
	@Override
	public final InputStream getInputStream() {
		return delegateInput;
	}

	@Override
	public final void connect(SocketAddress remoteaddr) throws IOException {
		delegate.connect(remoteaddr);
	}

	@Override
	public final void connect(SocketAddress remoteaddr, int timeout) throws IOException {
		delegate.connect(remoteaddr, timeout);
	}

	@Override
	public final void bind(SocketAddress bindpoint) throws IOException {
		delegate.bind(bindpoint);
	}

	@Override
	public final InetAddress getInetAddress() {
		return delegate.getInetAddress();
	}

	@Override
	public final InetAddress getLocalAddress() {
		return delegate.getLocalAddress();
	}

	@Override
	public final int getPort() {
		return delegate.getPort();
	}

	@Override
	public final int getLocalPort() {
		return delegate.getLocalPort();
	}

	@Override
	public final SocketAddress getRemoteSocketAddress() {
		return delegate.getRemoteSocketAddress();
	}

	@Override
	public final SocketAddress getLocalSocketAddress() {
		return delegate.getLocalSocketAddress();
	}

	@Override
	public final SocketChannel getChannel() {
		return delegate.getChannel();
	}

	/**
	 * Writes bypass delegateInput entirely and go to the delegate's output stream.
	 */
	@Override
	public final OutputStream getOutputStream() throws IOException {
		return delegate.getOutputStream();
	}

	@Override
	public final void setTcpNoDelay(boolean on) throws SocketException {
		delegate.setTcpNoDelay(on);
	}

	@Override
	public final boolean getTcpNoDelay() throws SocketException {
		return delegate.getTcpNoDelay();
	}

	@Override
	public final void setSoLinger(boolean on, int linger) throws SocketException {
		delegate.setSoLinger(on, linger);
	}

	@Override
	public final int getSoLinger() throws SocketException {
		return delegate.getSoLinger();
	}

	@Override
	public final void sendUrgentData(int data) throws IOException {
		delegate.sendUrgentData(data);
	}

	@Override
	public final void setOOBInline(boolean on) throws SocketException {
		delegate.setOOBInline(on);
	}

	@Override
	public final boolean getOOBInline() throws SocketException {
		return delegate.getOOBInline();
	}

	/**
	 * The timeout is set on the delegate, so it governs reads from delegateInput only when that
	 * stream reads from the delegate socket.
	 */
	@Override
	public final void setSoTimeout(int timeout) throws SocketException {
		delegate.setSoTimeout(timeout);
	}

	@Override
	public final int getSoTimeout() throws SocketException {
		return delegate.getSoTimeout();
	}

	@Override
	public final void setSendBufferSize(int size) throws SocketException {
		delegate.setSendBufferSize(size);
	}

	@Override
	public final int getSendBufferSize() throws SocketException {
		return delegate.getSendBufferSize();
	}

	@Override
	public final void setReceiveBufferSize(int size) throws SocketException {
		delegate.setReceiveBufferSize(size);
	}

	@Override
	public final int getReceiveBufferSize() throws SocketException {
		return delegate.getReceiveBufferSize();
	}

	@Override
	public final void setKeepAlive(boolean on) throws SocketException {
		delegate.setKeepAlive(on);
	}

	@Override
	public final boolean getKeepAlive() throws SocketException {
		return delegate.getKeepAlive();
	}

	@Override
	public final void setTrafficClass(int tc) throws SocketException {
		delegate.setTrafficClass(tc);
	}

	@Override
	public final int getTrafficClass() throws SocketException {
		return delegate.getTrafficClass();
	}

	@Override
	public final void setReuseAddress(boolean on) throws SocketException {
		delegate.setReuseAddress(on);
	}

	@Override
	public final boolean getReuseAddress() throws SocketException {
		return delegate.getReuseAddress();
	}

	/**
	 * Closes the delegate only; close is not called on delegateInput here.
	 */
	@Override
	public final void close() throws IOException {
		delegate.close();
	}

	/**
	 * Shuts down input on the delegate; whether delegateInput then reports end of stream depends
	 * on what that stream reads from.
	 */
	@Override
	public final void shutdownInput() throws IOException {
		delegate.shutdownInput();
	}

	@Override
	public final void shutdownOutput() throws IOException {
		delegate.shutdownOutput();
	}

	/**
	 * Shows the delegate's description, so logs name the underlying connection rather than this
	 * unconnected wrapper.
	 */
	@Override
	public final String toString() {
		return delegate.toString();
	}

	/**
	 * Connection and closed state come from the delegate, never from this object's inherited
	 * Socket state.
	 */
	@Override
	public final boolean isConnected() {
		return delegate.isConnected();
	}

	@Override
	public final boolean isBound() {
		return delegate.isBound();
	}

	@Override
	public final boolean isClosed() {
		return delegate.isClosed();
	}

	@Override
	public final boolean isInputShutdown() {
		return delegate.isInputShutdown();
	}

	@Override
	public final boolean isOutputShutdown() {
		return delegate.isOutputShutdown();
	}

	@Override
	public final void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		delegate.setPerformancePreferences(connectionTime, latency, bandwidth);
	}

}
