/*
 * Holds the web server settings: whether the web server is enabled, its port, protocol, preferred
 * address and optional SSL keystore values. Construction rejects an out-of-range port when the web
 * server is enabled.
 */
package com.soltator.util.web.server;

import com.soltator.util.Loggers;

import java.util.logging.Logger;

/**
 * Specifies basic configuration for the server.
 *
 */
public class WebConfig {

    /**
     * Logs under the WebApiServer class, not under WebConfig.
     */
    protected static final Logger LOG = Loggers.getLogger(WebApiServer.class);

	public final boolean hasWeb;
    public final int port;
    public final String protocol;
    public final String preferredAddress;
    
    private String sslKeystore = null;
    private String sslKeystorePassword = null;
    private String sslKeyPassword = null;
	
    /**
     * Delegates first so the port check runs, and only then stores the SSL values.
     */
    public WebConfig(boolean hasWeb, int port, String protocol, String sslKeystore, String sslKeystorePassword, String sslKeyPassword, String preferredAddress) {
        this(hasWeb, port, protocol, preferredAddress);
        setSslKeystore(sslKeystore);
        setSslKeystorePassword(sslKeystorePassword);
        setSslKeyPassword(sslKeyPassword);
    }
    
	public WebConfig(boolean hasWeb, int port, String protocol, String preferredAddress) {
		this.hasWeb = hasWeb;
        this.port = port;
        this.protocol = protocol;
        this.preferredAddress = preferredAddress;
        
        // The port is checked only when hasWeb is true. Port 0 with hasWeb false is accepted,
        // while 70000 with hasWeb true throws.
        if (hasWeb && (port<1 || port>65535)) {
            throw new IllegalArgumentException("Invalid web configuration: "+toString());
        }
        
        // Ports 1 to 1023 are accepted, and only a log line is written for them.
        if (hasWeb && port<1024) {
            LOG.info("Web configuration: "+toString()+" specified port that may need root access");
        }
    }

    public String getSslKeystore() {
		return sslKeystore;
	}

	public void setSslKeystore(String sslKeystore) {
		this.sslKeystore = sslKeystore;
	}

	public String getSslKeystorePassword() {
		return sslKeystorePassword;
	}

	public void setSslKeystorePassword(String sslKeystorePassword) {
		this.sslKeystorePassword = sslKeystorePassword;
	}

	public String getSslKeyPassword() {
		return sslKeyPassword;
	}

	public void setSslKeyPassword(String sslKeyPassword) {
		this.sslKeyPassword = sslKeyPassword;
	}

	@Override
	public String toString() {
		// Leaves out the SSL values and the preferred address, so the keystore passwords never
		// appear in the exception or log text built from this.
		return "hasWeb="+hasWeb+"; port="+port+"; protocol="+protocol;
	}
}
