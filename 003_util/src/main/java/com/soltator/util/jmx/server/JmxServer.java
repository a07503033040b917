package com.soltator.util.jmx.server;

import com.soltator.util.jmx.ManagedObject;

import javax.management.JMException;

/**
 * A JMX server that publishes managed objects under its domain.
 */
public interface JmxServer {

	int getPort();

	String getAddress();

	String getDomain();

	boolean isStarted();

	String getJmxUrl();

	void start();

	<T> void registerObject(ManagedObject<T> managedObject) throws JMException;

	<T> void unregisterObject(ManagedObject<T> managedObject) throws JMException;

	/**
	 * Number of registered objects, not counting the MBean server delegate.
	 */
	int getManagedObjectCount();

	void stop();
}
