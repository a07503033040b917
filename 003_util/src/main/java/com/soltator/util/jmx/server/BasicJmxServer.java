/*
 * Runs a JMX agent that remote clients reach through an RMI registry and connector server, both
 * bound to one address and port. The constructor fixes the domain and the service URL. start
 * creates the registry, a private MBeanServer and the connector, and sets up a password
 * authenticator from any credentials given beforehand. Registering, unregistering and counting
 * objects require the server to be started. stop tears the pieces down and unregisters every MBean
 * in the domain. An atomic started flag guards the start and stop transitions and the calls in
 * between.
 */
package com.soltator.util.jmx.server;

import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.jmx.JMXPasswordAuthenticator;
import com.soltator.util.jmx.ManagedObject;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public class BasicJmxServer implements JmxServer {

	private static final Logger LOG = Loggers.getLogger(BasicJmxServer.class);

	/**
	 * The connector's own RMI objects and the registry lookup both use the same host and port.
	 */
	private static final String JMX_URI_FMT = "service:jmx:rmi://%s:%d/jndi/rmi://%s:%d/jmxrmi";
	private static final String LOCALHOST = "127.0.0.1";

	public static final String PARENT_DOMAIN = "com.soltator.monterey";
	public static final String NOT_STARTED = "The JMX server has not been started.";

	private MBeanServer	mbeanServer;
	private JMXConnectorServer connectorServer;
	private Registry registry;
	private String			domain;
	private int				port;
	private String			address;
	private JMXServiceURL	url;
	private String			username;
	private String			password;
	
	private AtomicBoolean started = new AtomicBoolean(false);

	public BasicJmxServer(String subDomain) {
		this(subDomain, 45099, LOCALHOST);
	}

	public BasicJmxServer(String subDomain, int port, String address) {
		// A sub-domain "cache" yields the domain "com.soltator.monterey.cache".
		domain = new StringBuilder(PARENT_DOMAIN).append(".").append(subDomain).toString();
		this.port = port;
		if (Strings.isNullOrEmpty(address)) {
			try {
				this.address = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				this.address = LOCALHOST;
			}
		} else {
			this.address = address;
		}
			
		try {
			this.url = new JMXServiceURL(String.format(JMX_URI_FMT, this.address, port, this.address, port));
		} catch (MalformedURLException mue) {
			ExceptionUtils.throwRuntime(String.format("Invalid JMX Server URL for host '%s' and port '%d'", this.address, port), mue);
		}
	}
	
	public void setCredentials(String username, String password) {
		// Credentials are read only in start, so changes after it would have no effect and are
		// refused.
		if(isStarted()) {
			throw new IllegalStateException("Cannot change JMX credentials after the server has been started.");
		}
		this.username = username;
		this.password = password;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public String getDomain() {
		return domain;
	}

	@Override
	public boolean isStarted() {
		return started.get();
	}

	@Override
	public String getJmxUrl() {
		if(url != null) {
			return url.toString();
		}
		return null;
	}
	
	@Override
	public void start() {
		
		if(!started.compareAndSet(false, true))
			throw new IllegalStateException(String.format("JMX Server already listening on %s", getJmxUrl()));
		
		try {
			Map<String, Object> env = new HashMap<String, Object>();
			// With a null or empty username the authenticator accepts any two-string credential as
			// anonymous.
			JMXAuthenticator authenticator = new JMXPasswordAuthenticator(username, password);
			env.put(JMXConnectorServer.AUTHENTICATOR, authenticator);
			
			// Makes RMI object identifiers use random numbers, and is set before any object is
			// exported.
			System.setProperty("java.rmi.server.randomIDs", "true");
			registry = LocateRegistry.createRegistry(port);
			
			// A new server is created for this instance rather than using the platform
			// MBeanServer, and stop releases it.
			mbeanServer = MBeanServerFactory.createMBeanServer(domain);
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbeanServer);
			connectorServer.start();

		} catch (Exception e) {
			// Resets the flag so that start can be retried after a failure.
			started.set(false);
			if (registry != null) {
				try {
					// frees the port for a later start
					UnicastRemoteObject.unexportObject(registry, true);
				} catch (NoSuchObjectException nsoe) {
					// not exported: nothing to free
				}
			}
			ExceptionUtils.throwRuntime(String.format("Failed to start JMX server for %s", getJmxUrl()), e);			
		}
		
		LOG.info(String.format("Started JMX Server for domain %s on URL %s", domain, getJmxUrl()));

	}

	@Override
	public <T> void registerObject(ManagedObject<T> managedObject) throws JMException {
		checkStarted();
		// The ObjectName is built from this server's domain, so unregisterObject must see the same
		// domain to find the object again.
		mbeanServer.registerMBean(managedObject, managedObject.getObjectName(domain));
	}

	@Override
	public <T> void unregisterObject(ManagedObject<T> managedObject) throws JMException {
		checkStarted();
		mbeanServer.unregisterMBean(managedObject.getObjectName(domain));
	}

	@Override
	public int getManagedObjectCount() {
		checkStarted();
		// Every MBeanServer also holds its own delegate MBean, so an empty server reports 0 here.
		return mbeanServer.getMBeanCount() - 1; // don't count the delegate
	}

	@Override
	public void stop() {
		// Only the call that actually changes the flag from started to stopped does the teardown;
		// later calls do nothing.
		if (started.compareAndSet(true, false)) {
			if (connectorServer != null) {
				try {
					connectorServer.stop();
				} catch (IOException e) {
					LOG.warning("Exception while closing the JMX ConnectorServer: " + e.getMessage());
				}
			}
			
			if(registry != null) {
				boolean success = false;
				int attempts = 1;
				// The post-increment check allows at most five unexport attempts: after the fifth
				// try, 5 < 5 is false.
				do {
					try {
						success = UnicastRemoteObject.unexportObject(registry, true);
						if (!success) {
							LOG.info("Failed to unexport RMI Registry; attempt " + attempts + " of " + 5);
						}
					} catch (NoSuchObjectException e) {
						LOG.warning("Exception while closing the RMI Registry: " + e.getMessage());
					}
				} while (!success && attempts++ < 5);
				
				if(!success) {
					LOG.warning("Failed to unexport RMI Registry after 5 attempts");
				}
			}
			
			ObjectName mbeanNameQuery = null;
			
			try {
				// The pattern "domain:*" matches every MBean registered under this server's
				// domain.
				mbeanNameQuery = new ObjectName(domain + ":*");
			} catch (Exception e) {
				LOG.warning(new StringBuilder("Unable to generate MBean ObjectName query for ").append(
						"close operation: ").append(e.getMessage()).toString()
						);
			}
			
			Set<ObjectName> objects = mbeanServer.queryNames(mbeanNameQuery, null);
			// Each failure to unregister is logged and the loop continues, so the server is still
			// released afterwards.
			for (ObjectName name : objects) {
				try {
					mbeanServer.unregisterMBean(name);
				} catch (JMException e) {
					LOG.warning(new StringBuilder("Exception unregistering MBean '").append(name).append(
							"': ").append(e.getMessage()).toString()
							);
				}
			}
			MBeanServerFactory.releaseMBeanServer(mbeanServer);
			LOG.info(String.format("Stopped JMX Server for domain %s on URL %s", domain, getJmxUrl()));
		}
	}

	private void checkStarted() {
		if(!isStarted())
			throw new IllegalStateException(BasicJmxServer.NOT_STARTED);
	}
	
	@Override
	public String toString() {
		return String.format("JMX Server [domain=%s; port=%d; address=%s; started=%s; managedObjects=%d]", 
				domain, port, address, Boolean.toString(isStarted()), isStarted() ? getManagedObjectCount() : 0);
	}
}
