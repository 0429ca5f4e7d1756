/*
 * Mutable holder for a server's port, timeout, backlog and maximum connection count, set with no
 * checks; timeout starts at 15 * 1000 = 15000 and the rest start at 0.
 */
package com.nornenex.bookshelf.local;

public class TransferSettings {

	private int timeout = 15 * 1000;
	private int port;
	private int backlog;
	private int maxConnections;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getBacklog() {
		return backlog;
	}

	public void setBacklog(int backlog) {
		this.backlog = backlog;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

}
