/*
 * Carries the MonitorTable settings plus per-job flags for threading, auto-commit and an error
 * state with its message; run is empty here, so a thread started on this class alone ends at once.
 */
package com.fs.dev.risk;

import com.fs.bean.misc.Trace;

/**
 * Base of the cube jobs: the monitor settings plus threading, commit mode and error state.
 */
public class CubeConcrete extends MonitorTable implements Runnable
{
	private boolean threading, autoCommit, error;
	private String errorMessage;

	public CubeConcrete(String name)
	{
		super(name);
	}

	public void setThreading(boolean threading) { this.threading = threading; }
	public boolean isAutoCommit() { return autoCommit; }
	public void setAutoCommit(boolean autoCommit) { this.autoCommit = autoCommit; }
	public void setError(boolean error) { this.error = error; }
	public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

	/**
	 * Logs the milliseconds between start and now under the given label.
	 */
	public void showTimer(long start, String label)
	{
		Trace.info(this, label + " elapsed " + (System.currentTimeMillis() - start) + " msecs.");
	}

	public void run()
	{
	}
}
