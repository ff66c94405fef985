/*
 * Gathers monitors through obtain, which also copies each one's settings into this monitor, so the
 * last obtained wins. reading merges their property maps into a new map, later monitors overriding
 * earlier keys; building registers a fresh Structure under each function name they list;
 * getMonitorByName searches them in the order obtained.
 */
package com.fs.dev.risk;

import com.fs.dev.parse.Structure;
import com.fs.dev.parse.StructureManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the monitors of one evaluation: gathers their properties, registers a Structure for each
 * of their functions and hands one monitor to another by name.
 */
public class RiskMonitor extends MonitorTable implements MonitorDiscoverInterface
{
	private List monitors = new ArrayList();

	public RiskMonitor()
	{
		super("RiskMonitor");
	}

	public void obtain(MonitorTable monitor)
	{
		super.obtain(monitor);
		if (monitor != null)
			monitors.add(monitor);
	}

	public void reading()
	{
		Map properties = new HashMap();
		for (int i = 0; i < monitors.size(); i++)
		{
			Map map = ((MonitorTable)monitors.get(i)).getProperties();
			if (map != null)
				properties.putAll(map);
		}
		setProperties(properties);
	}

	public void building()
	{
		for (int i = 0; i < monitors.size(); i++)
		{
			String[] names = ((MonitorTable)monitors.get(i)).getFunctions();
			for (int j = 0; names != null && j < names.length; j++)
				StructureManager.register(names[j], new Structure(names[j]));
		}
	}

	public Object getMonitorByName(String name)
	{
		for (int i = 0; i < monitors.size(); i++)
		{
			MonitorTable monitor = (MonitorTable)monitors.get(i);
			// Class simple name or getName, first match in obtain order; a null name can still
			// match by class name only if the simple name equals null, which it never does.
			if (monitor.getClass().getSimpleName().equals(name) || (name != null && name.equals(monitor.getName())))
				return monitor;
		}
		return null;
	}
}
