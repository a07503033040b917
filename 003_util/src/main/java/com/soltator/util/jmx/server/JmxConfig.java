/*
 * Holds JMX settings: whether JMX is on, the port, a preferred address and optional credentials.
 * The port is checked only when JMX is enabled.
 */
package com.soltator.util.jmx.server;

import com.soltator.util.Loggers;
import com.google.common.base.Strings;

import java.util.logging.Logger;

public class JmxConfig {
	
	protected static final Logger LOG = Loggers.getLogger(JmxServer.class);
	
	public final boolean hasJmx;
	public final int port;				// default=45099
	public final String preferredAddress;
	public boolean hasAuth;				// default=false
	public String username;
	public String password;
	public final boolean hasSecurity = false;	// unused in this impl.
	
	public JmxConfig(boolean hasJmx) {
		this(hasJmx, 45099, null);
	}
	
	public JmxConfig(boolean hasJmx, int port, String preferredAddress) {
		this.hasJmx = hasJmx;
		this.port = port;
		this.preferredAddress = preferredAddress;
		this.hasAuth = false;
		
		// The port must lie in 1 to 65535 when JMX is on; 0 or 70000 throws, while a disabled
		// configuration keeps any value.
		if ((hasJmx) && ((port <= 0) || (port > 65535)))
			throw new IllegalArgumentException("Invalid JMX port: " + port);
		
		if ((hasJmx) && (port < 1024))
			LOG.fine("JMX configuration specified port that may need root access: " + port);

	}
	
	public void setCredentials(String username, String password) {
		this.username = username;
		this.password = password;
		// Calling setCredentials turns authentication on even when the values passed are null.
		this.hasAuth = true;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("hasJmx=").append(hasJmx);
		
		if (hasJmx) {
			builder.append("; port=").append(port);
			// A config with JMX on and no credentials prints "hasJmx=true; port=45099;
			// hasAuth=false".
			if (!Strings.isNullOrEmpty(preferredAddress)) builder.append("; address=").append(preferredAddress);
			builder.append("; hasAuth=").append(hasAuth);

			if (hasAuth) {
				builder.append("; credentials=").append(username); 
				// The password is appended after a slash only when it is non-empty.
				if (!Strings.isNullOrEmpty(password)) builder.append('/').append(password);
			}
		}
		
		return builder.toString();
	}

}
