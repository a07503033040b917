/*
 * Connects to a remote JMX agent over RMI and turns its registered MBeans into typed local
 * proxies. open builds the service URL from host and port and sends the user and password as a
 * two-element credentials array. It runs the blocking connect on a worker thread so that it can
 * stop waiting after the timeout. A shared connected flag gates every query or proxy call, so open
 * must succeed before queryObjects or getManagedObject, and close clears the flag again.
 */
package com.soltator.util.jmx.client;

import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JmxClient {

	private static final Logger LOG = Loggers.getLogger(JmxClient.class);

	private static final String JMX_URI_FMT = "service:jmx:rmi:///jndi/rmi://%s:%d/jmxrmi";
	private static final long DEFAULT_TIMEOUT_MS = 1000;
	
	private MBeanServerConnection server;
	private JMXConnector connector;
	private String user;
	private String password;
	private int port = 45099;
	private String host;
	private AtomicBoolean connected = new AtomicBoolean(false);
	/**
	 * Milliseconds open waits for the connect; setTimeout only affects later open calls.
	 */
	private long timeout = DEFAULT_TIMEOUT_MS;

	public JmxClient(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}
	
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
	private JMXServiceURL getJmxServiceUrl() {
		String url = String.format(JMX_URI_FMT, host, port);
		try {
			return new JMXServiceURL(url);
		} catch (MalformedURLException mue) {
			ExceptionUtils.throwRuntime(String.format("Malformed JMX URL for host %s and port %d", host, port), mue);
			return null; // unreachable
		}

	}
	
	public boolean isConnected() {
		return connected.get();
	}

	public void open() {

		// The flag is claimed before connecting so a concurrent second open fails at once; every
		// failure path below resets it.
		if(!connected.compareAndSet(false, true))
			throw new IllegalStateException(String.format("JMX client already connected to \"%s\"", getJmxServiceUrl()));
		
		final JMXServiceURL url = getJmxServiceUrl();
		Map<String,Object> env = new HashMap<String,Object>();
		// A two-element String array is the credential format JMXPasswordAuthenticator accepts.
		env.put(JMXConnector.CREDENTIALS, new String[] { user, password });
		Callable<JMXConnector> connect = new Callable<JMXConnector>() {
			@Override
			public JMXConnector call() throws Exception {
				return JMXConnectorFactory.connect(url, env);
			}
		};
		// JMX client won't timeout, so run on separate thread so we can make a timed get
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<JMXConnector> future = executor.submit(connect);
		// the executor's thread ends once the connect has finished
		executor.shutdown();

		try {
			connector = future.get(timeout, TimeUnit.MILLISECONDS);
			
		} catch (ExecutionException ee) {
			connected.set(false);
			ExceptionUtils.throwRuntime(String.format("JMX connection to %s:%d failed", host, port), ee.getCause());
		} catch (TimeoutException te) {
			connected.set(false);
			// Interrupts the worker thread so an abandoned connect attempt does not keep running.
			future.cancel(true);
			ExceptionUtils.throwRuntime(String.format("JMX connection to %s:%d timed out", host, port), te);
		} catch (InterruptedException e){
			connected.set(false);
			// Restores the interrupt status that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
			future.cancel(true);
			ExceptionUtils.throwRuntime(String.format("JMX connection to %s:%d interrupted", host, port), e);
		}
		
		try {
			server = connector.getMBeanServerConnection();
		} catch (IOException ioe) {
			// also closes the connector
			close();
			ExceptionUtils.throwRuntime(String.format("Cannot load remote MBean server from JMX connection to %s:%d timed out", host, port), ioe);
		}
		
	}
	
	public void close() {
		// The compare-and-set makes close a no-op when it is called again or before any open.
		if(connected.compareAndSet(true, false)) {
			if (connector != null) {
				try {
					connector.close();
				} catch (IOException ioe) {
					LOG.log(Level.WARNING, String.format("Failed to close JMX connection to %s:%d", host, port), ioe);
				}
			}
		}
	}

	public <T> T getManagedObject(Class<T> managedClass, String query) {
		Set<ObjectName> objectNames = queryObjects(query);
		// The first name the set's iterator yields is used; with several matches the choice is not
		// defined, and with none next() throws NoSuchElementException.
		ObjectName objectName = objectNames.iterator().next();
		return getManagedObject(managedClass, objectName);
	}
	
	public <T> T getManagedObject(Class<T> managedClass, ObjectName objectName) {
		checkConnected();
		// Each method call on the proxy becomes a remote attribute read or operation on this
		// connection, so the proxy stops working after close; false means it is not a notification
		// broadcaster.
		return MBeanServerInvocationHandler.newProxyInstance(server, objectName, managedClass, false);
	}

	public <T> List<T> getManagedObjectList(Class<T> managedClass, Set<ObjectName> objectNames) {
		List<T> objects = new ArrayList<T>();
		// Builds one proxy per name, in the set's iteration order.
		for(ObjectName name : objectNames) {
			objects.add(getManagedObject(managedClass, name));
		}
		return objects;
	}

	public Set<ObjectName> queryObjects(String query) {
		checkConnected();
		Preconditions.checkNotNull(query, "Query string must not be null");
		try {
			// The query is an ObjectName pattern such as "com.soltator.monterey.x:*", and the null
			// filter means every matching name is returned.
			return server.queryNames(new ObjectName(query), null);
		} catch (Exception e) {
			LOG.log(Level.WARNING, String.format("Error querying JMX connection %s:%d", host, port), e);
			throw ExceptionUtils.throwRuntime(String.format("Error querying JMX connection %s:%d", host, port), e);
		}
	}

	private void checkConnected() {
		if(!isConnected()) {
			throw new IllegalStateException("JMX Client is not connected");
		}
	}

}
