/*
 * Turns a pair of client streams into a real loopback socket connection. The constructor binds a
 * server socket on a free port, starts run in the background, then connects a local socket to it;
 * run accepts that one connection and pumps clientIn into the local socket and the local socket's
 * replies into clientOut. The accepted socket is the end that other code can read from and write
 * to.
 */
package com.xk72.proxy.io;

import com.renleto.util.BackgroundTasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Sets up an input/output stream bridge
 */
public final class SocketBridge implements Runnable {
	
	private final InputStream clientIn;
	
	private final OutputStream clientOut;
	
	private final ServerSocket serverSocket;

	private Socket localSocket, acceptedSocket;
	
	private IOException failure;
	
	private SocketBridge(InputStream in, OutputStream out) throws IOException {
		this.clientIn = in;
		this.clientOut = out;
		this.serverSocket = new ServerSocket();
		// A null bind address picks a free ephemeral port on the wildcard address.
		this.serverSocket.bind(null);
		BackgroundTasks.submit(this);
		
		final InetAddress local = InetAddress.getByName(null);
		try {
			// The connect runs outside the lock, which lets the accept in run return while that
			// thread holds the monitor; only then can localSocket be stored.
			Socket socket = new Socket(local, serverSocket.getLocalPort());
			synchronized (this) {
				this.localSocket = socket;
				notifyAll();
			}
		} catch (IOException e) {
			try {
				serverSocket.close();
			} catch (IOException ignored) {}
			throw new IOException("Failed to connect to local portal " + local + ": " + e);
		}
	}
	
	private Socket awaitAccepted() {
		synchronized (this) {
			while (acceptedSocket == null) {
				try {
					wait();
				} catch (InterruptedException e) {}
			}
			return acceptedSocket;
		}
	}
	
	private IOException getFailure() {
		return failure;
	}
	
	private SocketBridge(Socket socket) throws IOException {
		this(socket.getInputStream(), socket.getOutputStream());
	}
	
	@Override
	public final void run() {
		try {
			synchronized (this) {
				try {
					this.acceptedSocket = this.serverSocket.accept();
				} finally {
					this.serverSocket.close();
				}
				notifyAll();
			}
			synchronized (this) {
				while (localSocket == null) {
					try {
						wait();
					} catch (InterruptedException e) {}
				}
			}
			InputStream localIn = localSocket.getInputStream();
			OutputStream localOut = localSocket.getOutputStream();
			
			StreamCopier in = new StreamCopier(clientIn, localOut);
			StreamCopier out = new StreamCopier(localIn, clientOut);
			in.start();
			out.start();
			
			// wait until the reply has been copied back; the client input may end first
			synchronized (out) {
				synchronized (in) {
					while (out.isActive()) {
						// wait for activity on either
						try {
							out.wait(100);
						} catch (InterruptedException e) {
						}
						try {
							in.wait(100);
						} catch (InterruptedException e) {
						}
					}
				}
			}
			// Example: a reply that fails after 500 bytes still counts as success; only a failure
			// with nothing copied is stored in failure.
			if (out.getError() != null && out.getBytesCopied() == 0) {
				// only report the error if nothing was copied
				throw out.getError();
			}
			localOut.flush();
			localOut.close();
			localIn.close();
			clientOut.flush();
		} catch (IOException e) {
			this.failure = e;
		}
	}
	
}
