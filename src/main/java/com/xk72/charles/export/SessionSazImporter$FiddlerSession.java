package com.xk72.charles.export;

import com.xk72.util.Keep;
import com.xk72.util.KeepMembers;

import java.util.HashMap;
import java.util.Map;

@Keep
@KeepMembers
public class SessionSazImporter$FiddlerSession {
	private final Map<String,String> flags = new HashMap<String, String>();
	private boolean pipeReused = false;
	private SessionSazImporter$FiddlerSessionTimers sessionTimers;
	

	public SessionSazImporter$FiddlerSession() {
	}

	public SessionSazImporter$FiddlerSessionTimers getSessionTimers() {
		return this.sessionTimers;
	}

	public void setSessionTimers(SessionSazImporter$FiddlerSessionTimers sessionTimers) {
		this.sessionTimers = sessionTimers;
	}

	/**
	 * Returns null when the flag was never set; callers use null to mean absent.
	 */
	public String getFlag(String flag) {
		return this.flags.get(flag);
	}

	public void setFlag(String flag, String value) {
		this.flags.put(flag, value);
	}

	public boolean isPipeReused() {
		return this.pipeReused;
	}

	/**
	 * Any text other than "true" (ignoring case), including null, gives false.
	 */
	public void setPipeReused(String pipeReused) {
		this.pipeReused = Boolean.valueOf(pipeReused);
	}

	public String toString() {
		return "sessionTimers: " + this.sessionTimers + " flags: " + this.flags;
	}
}
