/*
 * Menu tool whose filter tags traffic with the name of the client process, plus two static lookups
 * that run an external command and parse its text output. findProcessByAddress asks lsof about one
 * endpoint. findProcessByConnection scans netstat's TCP table for a row whose two endpoints both
 * match. Both lookups block until the child process exits, return null on any failure, and destroy
 * the child before returning.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

public class ClientProcessTool extends AbstractSimpleFilterTool {

	private static final Logger LOG = Logger.getLogger(ClientProcessTool.class.getName());
	private static int order = 100;

	public ClientProcessTool() {
		super(CharlesContext.getInstance().getBundle().getString("tools.ClientProcess.name"));
	}

	@Override
	public KeyStroke getAccelerator() {
		return null;
	}

	@Override
	protected final CharlesToolFilter createFilter() {
		return new ClientProcessFilter(this);
	}

	@Override
	protected final String getBlurb() {
		return context.getBundle().getString("tools.ClientProcess.blurb");
	}

	@Override
	protected final String getHelp() {
		return context.getBundle().getString("tools.ClientProcess.help");
	}

	public static String findProcessByAddress(String address) {
		try {
			long start = System.currentTimeMillis();
			Process process = Runtime.getRuntime().exec(new String[] {
  					"lsof",
  					"+c",
  					"0",
  					"-i",
  					"@" + address,
  					"-n",
  					"-l",
  					"-M",
  					"-P",
  					"-F",
  					"cn"
			});
			String processName = null;
			BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Standard error goes to StreamDrainer, so only standard output is parsed here.
			com.xk72.io.StreamDrainer.drain(process.getErrorStream());
			String line = r.readLine();
			while (line != null) {
      // 'c' lines carry the command name; the matching 'n' line follows it
        if ( line.startsWith("c") )
        {
          processName = line.substring(1);
        }
        else if (line.startsWith("n") && (line.indexOf(address) == 1) )
        {
          break;
        }
			  line = r.readLine();
			}
			// Reaching the end without a matching 'n' line discards any command name seen along
			// the way, so only a name tied to the address is returned.
			if (line == null) {
				processName = null;
			}
			r.close();
			try {
				int rc;
				// A nonzero exit is only logged; a name already parsed is still returned.
				if ( (rc = process.waitFor()) != 0) {
					if (LOG.isLoggable(Level.WARNING)) {
						 LOG.warning("ClientExecutableTool: Exit status from lsof was: " + rc);
					}
				}
				if (LOG.isLoggable(Level.FINER)) {
					LOG.finer("Exit status from lsof was: " + rc + " took " + (System.currentTimeMillis() - start) + " ms");
				}
			} catch (InterruptedException e) {
				// If interrupted while waiting, the parsed name is returned as is, and the finally
				// block still destroys the child.
				return processName;
			} finally {
				process.destroy();
			}
			return processName;
		} catch (Throwable t) {
			if (LOG.isLoggable(Level.WARNING)) {
				LOG.log(Level.WARNING, t.toString(), t);
			}
			return null;
		}
	}

	/**
	 * Only rows with exactly five tokens (protocol, local, foreign, state, PID) are compared. For
	 * a row that matches, the following lines up to a blank line or the next TCP row are joined
	 * into the executable name. If several rows match, the last one wins, because scanning goes on
	 * after each match.
	 */
	public static String findProcessByConnection(String localAddress, String remoteAddress) {
		try {
			long start = System.currentTimeMillis();
			Process process = Runtime.getRuntime().exec(new String[] {
					"netstat",
					"-nbo",
					"-p",
					"TCP"
			});
			String result = null;
			BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));
			com.xk72.io.StreamDrainer.drain(process.getErrorStream());
			String line = r.readLine();
			while (line != null) {
				StringTokenizer st = new StringTokenizer(line);
				if (st.countTokens() == 5) {
					st.nextToken();
					String localAddr = st.nextToken();
					String remoteAddr = st.nextToken();
					st.nextToken();
					st.nextToken();
					if (localAddr.equals(localAddress)) {
						if (remoteAddr.equals(remoteAddress)) {
							// the executable name follows on the next non-blank lines
							StringBuffer buf = new StringBuffer();
							line = r.readLine();
							// Collection stops at the first blank line, the next connection row or
							// end of output; the pieces are joined with single spaces.
							while (line != null && line.trim().length() > 0 && !line.trim().startsWith("TCP")) {
								buf.append(line);
								buf.append(" ");
								line = r.readLine();
							}
							result = buf.toString().trim();
							// netstat -b brackets the executable, so "[java.exe]" becomes
							// "java.exe".
							if (result.startsWith("[") && result.endsWith("]")) {
								result = result.substring(1, result.length() - 1);
							}
							// line already holds the next unread line, so the readLine at the
							// bottom of the loop is skipped to avoid losing a row.
							continue;
						}
					}
				}
				line = r.readLine();
			}
			r.close();
			try {
				int rc;
				if ( (rc = process.waitFor()) != 0) {
					if (LOG.isLoggable(Level.WARNING)) {
						 LOG.warning("ClientExecutableTool: Exit status from netstat was: " + rc);
					}
				}
				if (LOG.isLoggable(Level.FINER)) {
					LOG.finer("Exit status from netstat was: " + rc + " took " + (System.currentTimeMillis() - start) + " ms");
				}
			} catch (InterruptedException e) {
			}
			process.destroy();
			return result;
		} catch (Throwable t) {
			if (LOG.isLoggable(Level.WARNING)) {
				LOG.log(Level.WARNING, t.toString(), t);
			}
			return null;
		}
	}
}
