/*
 * Opens a reverse SSH tunnel by running the ssh command line as a child process, so a remote port
 * forwards back to a local control address. makeConnection starts the process and two threads that
 * copy its stdout and stderr into the log. waitForExit blocks until the process ends, kill
 * destroys it, and dispose also clears the stored state. The active flag stops a second process
 * from being started while one runs.
 */
package com.soltator.util;

import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.io.StreamGobblerToLogger;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommandLineSshNetworkForwarder extends AbstractSshNetworkForwarder {

	public CommandLineSshNetworkForwarder(String hostname, String username, String password) {
		super(hostname, username, password);
	}

	private static final Logger LOG = Loggers.getLogger(CommandLineSshNetworkForwarder.class);

	private boolean active = false;

	Process process = null;

	private InetSocketAddress destinationAddress;

	
	private InetSocketAddress forwardingProxyAddress;

	private String[] command;
	
	@Override
	public void makeConnection(InetSocketAddress controlAddress) {
		if (!active) {
			int port = controlAddress.getPort();
			destinationAddress = controlAddress;
			// The remote side listens on the same port number as the control address, so the proxy
			// address is the remote hostname with that port.
			forwardingProxyAddress = new InetSocketAddress(hostname,port);
			// The "*" bind address asks the remote sshd to listen on all interfaces; for example
			// port 8080 and control host ctl give "*:8080:ctl:8080".
			command = new String[]{"ssh", (username+"@"+hostname).toString(), "-R", ("*:"+port+":"+controlAddress.getHostName()+":"+port).toString(),
					// keeps the remote command, and so the tunnel, running
					"while [ 1 ]; do date; sleep 36000; done"
					};

			try {
				LOG.info("starting ssh network forwarder at "
						+ hostname
						+ " to "
						+ controlAddress
						+ " (cmd line `"+StringUtils.join(command, " ")+"`)");
				process = Runtime.getRuntime().exec(command);
				
				// Draining both streams keeps the child from blocking on a full pipe; the loop's
				// date output shows up as ssh-heartbeat lines.
				CloudsoftThreadFactory.createThread("ssh-forwarder: stdin",
						new StreamGobblerToLogger(process.getInputStream(), LOG, Level.INFO, "ssh-heartbeat:"), true);
				CloudsoftThreadFactory.createThread("ssh-forwarder: stderr",
						new StreamGobblerToLogger(process.getErrorStream(), LOG, Level.INFO, "ssh-heartbeat.ERR:"), true);
				
				active = true;
			} catch (Exception e) {
				LOG.log(Level.WARNING, "unable to create ssh network forwarder: "+e, e);
				active = false;
			}
		}
	}

    /** Waits for the ssh process to exit and returns its exit status. */ 
    public int waitForExit() {
        // Stays MIN_VALUE, and is logged as a failure, when waitFor throws anything other than
        // InterruptedException.
        int exitStatus = Integer.MIN_VALUE;
        try {
            exitStatus = process.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing unchecked, so code further up can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeInterruptedException("interrupted waiting for the ssh forwarder for machine '"+hostname+"'", e);
        } catch (Exception e) {} // no process was started: reported as a failure below
		LOG.log(exitStatus == 0 ? Level.FINE : Level.WARNING,
                MessageFormat.format("the ssh forwarder returned {0} ({1}) for machine ''{2}''",
                        exitStatus,
                        (exitStatus == 0 ? "success" : "failure"),
                        hostname));
        return exitStatus;
    }

	public void dispose() {
		// Unlike kill, this does not check active first, and it also clears hostname, the
		// destination and the process.
		process.destroy();
		active = false;
		destinationAddress = null;
		hostname = null;
		process = null;
	}

	public boolean isActive() {
		return active;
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
	public boolean kill() {
		// Destroys the process only when the connection is marked active and reports whether it
		// stopped anything; the addresses stay readable afterwards.
		if (isActive()) {
			process.destroy();
			active = false;
			return true;
		} else {
			return false;
		}
	}
}
