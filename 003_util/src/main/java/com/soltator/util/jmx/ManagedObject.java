package com.soltator.util.jmx;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public interface ManagedObject<T> {
	
	/**
	 * The <code>ManagementInterface</code> for this object.
	 */
	public Class<T> getManagementInterface();
	
	/**
	 * The actual Java Object that is delegate for this managed object and whose exposed functions
	 * are the <code>ManagementInterface</code> <em>T</em>.
	 */
	public T getManagedObject();
	
	public ObjectName getObjectName(String domain) throws MalformedObjectNameException;
}
