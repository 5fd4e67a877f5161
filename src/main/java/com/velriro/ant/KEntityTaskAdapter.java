package com.velriro.ant;

import java.io.File;

import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.TaskAdapter;

/*
	ant task object
*/

public class KEntityTaskAdapter extends KEntity
{
	/**
	 * Wraps an Ant TaskAdapter. It reports the same kind as a plain task, but has no sources,
	 * libraries or destination file.
	 */
	public KEntityTaskAdapter(TaskAdapter obj, Object parent, int objectId)
	{
		super(obj.getProject(), parent, objectId);
		d_config = obj.getRuntimeConfigurableWrapper();
		d_object = obj;
	}

	public int getKind()
	{
		return 1;
	}

	public RuntimeConfigurable getConfig()
	{
		return d_config;
	}

	public TaskAdapter getTaskAdapter()
	{
		return d_object;
	}

	public boolean hasSources()
	{
		return false;
	}

	public boolean hasLibraries()
	{		
		return false;
	}
	
	public boolean hasDestFile()
	{
		return false;
	}
	
	/**
	 * Children attach to the adapted proxy object rather than to the adapter.
	 */
	public Object getEffectiveParentObject()
	{
		return d_object.getProxy();
	}

	public String [] getSourceDirs()
	{
		return new String[0];
	}

	public File [] getSourcePaths(boolean systemDirsAsGeneric) throws XProjectError
	{
		return new File[0];
	}

	public String [] getLibraryPaths()
	{
		return new String[0];
	}
	
	public String getDestFilePath()
	{
		return "";
	}

	/**
	 * Name of the proxy's class, or "<unknown>" when no proxy is set.
	 */
	public String getClassName()
	{
		Object obj = d_object.getProxy();
		if (obj == null)
		{
			return "<unknown>";
		}
		else
		{			
			return obj.getClass().getName();
		}
	}

	/**
	 * Null when no proxy is set.
	 */
	public Class getEntityClass()
	{
		Object obj = d_object.getProxy();
		if (obj != null)
		{			
			return obj.getClass();
		}
		
		return null;	
	}	

	private RuntimeConfigurable d_config;
	private TaskAdapter d_object;	
}
