package com.soltator.util;

import java.net.InetSocketAddress;

/**
 * Opens a reverse ssh tunnel from a port on hostname back to a local control address.
 */
public abstract class AbstractSshNetworkForwarder {

	protected String hostname;
	protected final String username;
	protected final String password;

	public AbstractSshNetworkForwarder(String hostname, String username, String password) {
		this.hostname = hostname;
		this.username = username;
		this.password = password;
	}

	/** starts forwarding to controlAddress, unless already active */
	public abstract void makeConnection(InetSocketAddress controlAddress);

	public abstract void dispose();

	/** the local address the tunnel leads to */
	public abstract InetSocketAddress getDestinationAddress();

	/** the remote address on hostname that is forwarded */
	public abstract InetSocketAddress getForwardingProxyAddress();

	public abstract boolean isActive();

	/** stops the tunnel if active; returns whether it was */
	public abstract boolean kill();

	/** blocks until the tunnel ends, returning its exit status */
	public abstract int waitForExit();
}
