package com.fs.dev.risk.monitor;

import com.fs.interfaces.VersionInterface;

/**
 * Monitor fault exception.
 */
public class MonitorException extends Exception implements VersionInterface {

	/**
	 * Construct a monitor exception.
	 */
	public MonitorException(){
	}

	/**
	 * Construct a monitor exception with specified message.
	 */
    public MonitorException(String s){
        // The message is passed to Exception as is.
        super(s);
    }
    
	/**
	 * Gets current version information of class.
	 */
	public String fetchVersion() {
		// Version line of the form class, revision keyword, newline, like the monitors use.
		return MonitorException.class + "=$Revision$" + "\n";
	}
}
