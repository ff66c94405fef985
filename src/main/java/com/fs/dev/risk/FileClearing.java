package com.fs.dev.risk;

import java.io.File;

/**
 * Deletes the files in a folder whose names end with a suffix and that were last modified before
 * a date.
 */
public class FileClearing extends Thread
{
	private String path, suffix;
	private java.util.Date date = new java.util.Date();

	public FileClearing(String path, String suffix)
	{
		this.path = path;
		this.suffix = suffix;
	}

	public void setDate(java.util.Date date)
	{
		this.date = date;
	}

	public void run()
	{
		File[] files = new File(path).listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i].isFile() && files[i].getName().endsWith(suffix) && files[i].lastModified() < date.getTime())
				files[i].delete();
	}
}
