/*
 * Lets one monitor find another by name, as an Object.
 */
package com.fs.dev.risk;

public interface MonitorDiscoverInterface
{
	Object getMonitorByName(String name);
}
