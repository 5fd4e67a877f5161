/*
 * Wraps an Ant TaskAdapter, which runs an object that is not a Task through its proxy, as a
 * KEntity of the same task kind as KEntityTask. It reports no sources, libraries or destination
 * file. The parent object, class name and entity class all come from the adapted proxy rather than
 * from the adapter.
 */
package com.velriro.ant;

import java.io.File;

import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.TaskAdapter;

/*
	ant task object
*/

public class KEntityTaskAdapter extends KEntity
{
	public KEntityTaskAdapter(TaskAdapter adapter, Object key, int parentTargetId)
	{
		super(adapter.getProject(), key, parentTargetId);
		d_config = adapter.getRuntimeConfigurableWrapper();
		d_object = adapter;
	}

	public int getKind()
	{
		return KConstants.ENT_ANT_TASK;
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
	 * Returns the proxy, not the adapter, so callers work with the object the adapter runs.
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
	 * Gives "<unknown>" when no proxy is set yet.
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
	 * Returns null when no proxy is set.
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
