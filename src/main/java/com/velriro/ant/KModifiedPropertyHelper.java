/*
 * A PropertyHelper whose static switch, when on, makes every getProperty and getUserProperty
 * lookup return null for all instances. setNewProperty goes through setProperty, which replaces an
 * existing value.
 */
package com.velriro.ant;

import org.apache.tools.ant.PropertyHelper;

class KModifiedPropertyHelper extends PropertyHelper
{
	public static void setForceOverwrite(boolean doForceOverwriteMode)
	{
		s_bForceOverwrite = doForceOverwriteMode;
	}

	public KModifiedPropertyHelper()
	{
	}

	public void setNewProperty(String name, Object value)
	{
		setProperty(name, value, false);
	}
	
	
	public Object getUserProperty(String name)
	{
		if (s_bForceOverwrite)
		{
			return null;
		}		

		else
		{
			return super.getUserProperty(name);
		}
	}

	public Object getProperty(String name)
	{
		if (s_bForceOverwrite)
		{
			return null;
		}		
		
		else
		{
			return super.getProperty(name);
		}
	}
	
	private static boolean s_bForceOverwrite = false;
}
