package com.xk72.charles.model;

import com.xk72.charles.lib.UrlUtil;
import com.xk72.net.Location;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A folder in the traffic tree: one segment of a URL path under a Host. Its children are the
 * sub-folders and the transactions whose path ends here.
 */
public class Path extends ModelNode {
	private static final long serialVersionUID = -2380585412906437153L;

	private String pathName;

	public Path() {
	}

	public Path(String pathName) {
		this.pathName = pathName;
	}

	public String getPathName() {
		return pathName;
	}

	/**
	 * Returns the child folder with this name, adding it first if there is none.
	 */
	public synchronized Path getOrConstructPathByName(String name) {
		// The lookup and the add run under one lock on this folder, so concurrent calls with the
		// same name add it only once.
		for (ModelNode child : getChildren()) {
			// The name must not be null; a child whose pathName is null never matches.
			if (child instanceof Path && name.equals(((Path) child).pathName)) {
				return (Path) child;
			}
		}
		Path path = new Path(name);
		addChild(path);
		return path;
	}

	/**
	 * The Host this folder belongs to (a Host is its own), or null when detached.
	 */
	public Host getHost() {
		ModelNode node = this;
		while (node != null && !(node instanceof Host)) {
			node = node.getParent();
		}
		return (Host) node;
	}

	/**
	 * The path from the host down to this folder, with a slash before and after each segment, e.g.
	 * "/a/b/"; "/" for the host itself.
	 */
	public String getFullPathName() {
		StringBuilder sb = new StringBuilder("/");
		// Builds from this folder up, inserting each segment in front and stopping at the Host, so
		// the host's own name is left out. For b under a: "/" becomes "/b/" and then "/a/b/".
		for (ModelNode node = this; node instanceof Path && !(node instanceof Host); node = node.getParent()) {
			sb.insert(0, "/" + ((Path) node).pathName);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return pathName;
	}

	public URL toURL() throws MalformedURLException {
		Host host = getHost();
		// Null when detached or when the host has no protocol.
		return host != null && host.getProtocol() != null ? UrlUtil.newUrl(host.getProtocol(), host.getHostName(), host.getPort(), getFullPathName()) : null;
	}

	@Override
	public Location toLocation() {
		Host host = getHost();
		// Uses the actual port, unlike toURL, and is null only when detached.
		return host != null ? new Location(host.getProtocol(), host.getHostName(), host.getActualPort(), getFullPathName()) : null;
	}
}
