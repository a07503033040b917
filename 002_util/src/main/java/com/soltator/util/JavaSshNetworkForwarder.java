/*
 * Opens a reverse SSH tunnel in-process with JSch, forwarding a random remote port back to a local
 * control address. makeConnection connects a password-authenticated session and registers the
 * remote forward; kill and dispose disconnect it. After one failed attempt a flag makes later
 * makeConnection calls return without trying again.
 */
package com.soltator.util;

import com.soltator.util.exception.KnownRuntimeException;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.net.InetSocketAddress;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JavaSshNetworkForwarder extends AbstractSshNetworkForwarder {

	private static final Logger LOG = Loggers.getLogger(JavaSshNetworkForwarder.class);
	private static Random random = new Random();

	private JSch jsch;
	private Session session;
	boolean active = false;
	/**
	 * Set when a connection attempt throws and never reset, so this instance makes no further
	 * attempts.
	 */
	boolean failed = false;
	private InetSocketAddress destinationAddress;
	private InetSocketAddress forwardingProxyAddress;

	public JavaSshNetworkForwarder(String hostname, String username, String password) {
		super(hostname, username, password);
		jsch = new JSch();
	}

	@Override
	public void makeConnection(InetSocketAddress controlAddress) {
		if (!active && !failed) {
			int localPort = controlAddress.getPort();
			// nextInt(35000) gives 0..34999, so the remote port falls in 30000..64999;
			// getForwardingProxyAddress reports it.
			int remotePort = random.nextInt(35000) + 30000;
			destinationAddress = controlAddress;
			forwardingProxyAddress = new InetSocketAddress(hostname, remotePort);
			try {
				LOG.info("starting ssh network forwarder at " + username + "@" + hostname + " to " + controlAddress
						+ " (jsch)");
				// host keys are checked against the user's known_hosts, as the ssh command line does
				jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
				session = jsch.getSession(username, hostname, 22);
				// With strict checking, a host missing from known_hosts, or one whose key has
				// changed, makes connect throw instead of being accepted.
				session.setConfig("StrictHostKeyChecking", "yes");
				session.setPassword(password);
				session.connect();
				// Binds on all remote interfaces and forwards remotePort to the control host's own
				// port.
				session.setPortForwardingR("*", remotePort, controlAddress.getHostName(), localPort);
				active = true;
				LOG.info("started ssh network forwarder at " + username + "@" + hostname + ":" + remotePort + " to "
						+ controlAddress + " (jsch)");
			} catch (Exception e) {
				failed = true;
				// session stays null when the failure came before getSession returned; otherwise
				// it is disconnected so no half-open connection is left.
				if (session != null) session.disconnect();
				LOG.log(Level.WARNING, "SSH Forward failed to " + username + "@" + hostname + " (rethrowing as known runtime): ", e);
				throw new KnownRuntimeException("Unable to open SSH connection to " + username + "@" + hostname);
			}
		}
	}

	@Override
	public void dispose() {
		session.disconnect();
		active = false;
	}

	@Override
	public InetSocketAddress getDestinationAddress() {
		return destinationAddress;
	}

	@Override
	public InetSocketAddress getForwardingProxyAddress() {
		return forwardingProxyAddress;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public boolean kill() {
        if (isActive()) {
            dispose();
            return true;
        } else {
            return false;
        }
	}

    @Override
    public int waitForExit() {
        // There is no child process to wait for, so success (0) is returned at once.
        return 0;
    }
    
}
