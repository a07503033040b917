/*
 * Wraps a delegate object as a standard MBean whose exposed attributes and operations are the ones
 * declared by its management interface. It also keeps the interface and a display name, and uses
 * them to build an ObjectName when a JMX server registers the object under a domain. Notification
 * listener calls are handed to a NotificationBroadcasterSupport held by the instance.
 */
package com.soltator.util.jmx;

import com.soltator.util.exception.ExceptionUtils;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class DefaultManagedObject<T> extends StandardMBean implements ManagedObject<T> {


	/**
	 * Listener add and remove calls are delegated here rather than handled by StandardMBean.
	 */
	protected NotificationBroadcasterSupport broadcaster = new NotificationBroadcasterSupport();
	protected AtomicLong notificationSequenceNumber = new AtomicLong(0);

	private T managedObject;
	private Class<T> managementInterface;
	private String name;

	public DefaultManagedObject(T managedObject, Class<T> managementInterface, String name) throws NotCompliantMBeanException {
		// StandardMBean checks here that the delegate implements the given interface and throws
		// NotCompliantMBeanException if it does not.
		super(managedObject, managementInterface);
		this.managedObject = managedObject;
		this.managementInterface = managementInterface;
		this.name = name;
	}

	@Override
	public Class<T> getManagementInterface() {
		return managementInterface;
	}

	@Override
	public T getManagedObject() {
		return managedObject;
	}

	@Override
	public ObjectName getObjectName(String domain) {
		// For domain "d", interface Foo and name "x", the result is "d:type=Foo,name=x"; the name
		// is appended as given, without quoting.
		StringBuilder objectName = new StringBuilder(domain)
			.append(":type=")
			.append(managementInterface.getSimpleName())
			.append(",")
			.append("name=")
			.append(name);
		try {
			return new ObjectName(objectName.toString());
		} catch (Exception e) {
			// A malformed name surfaces through ExceptionUtils as an unchecked exception, so
			// callers need not handle the checked exception the interface allows.
			ExceptionUtils.throwRuntime(e);
		}
		return null;//unreachable
	}

	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
		broadcaster.addNotificationListener(listener, filter, handback);
	}

	public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
		broadcaster.removeNotificationListener(listener);
	}

	public MBeanNotificationInfo[] getNotificationInfo() {
		return null;
	}

	@Override
	public String toString() {
		return String.format("Managed %s [name=%s; type=%s]", managementInterface.getName(), name, managementInterface.getSimpleName());
	}
}
