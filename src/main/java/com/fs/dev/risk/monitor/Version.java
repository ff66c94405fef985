package com.fs.dev.risk.monitor;

import com.fs.interfaces.VersionDefinitionInterface;

/**
 * <ul><b>Version History:</b>
 *   <li>FS-20161110-142500 : Initialize definition.
 *   <li>FS-20161118-164500 : TcustinfoMonitor cancel interface FunctionConstanceInterface.
 * </ul>
 */
public class Version implements VersionDefinitionInterface {
	/**
	 * @return Version history.
	 */
	public String fetchDefinition() {
		StringBuffer buffer = new StringBuffer();

		// The first line names the class; each following line is one history entry, matching the
		// list in the class comment.
		buffer.append(Version.class + "\n");
		buffer.append("FS-20161110-142500 : Initialize definition.\n");
		buffer.append("FS-20161118-164500 : TcustinfoMonitor cancel interface FunctionConstanceInterface.\n");

		return buffer.toString();
	}

	/**
	 * @return Version information.
	 */
	public String fetchVersion() {
		// The revision marker is the latest history entry.
		return Version.class + "=$Revision: FS-20161118-164500 $\n";
	}
}
