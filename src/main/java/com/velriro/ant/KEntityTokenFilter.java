package com.velriro.ant;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.filters.TokenFilter;

/*
	token filter object
*/

public class KEntityTokenFilter extends KEntity
{
	/**
	 * The runtime configuration is passed to KEntity as the key and is also kept as this
	 * entity's configuration. The owning project comes in separately because a filter carries
	 * none.
	 */
	public KEntityTokenFilter(RuntimeConfigurable config, TokenFilter.Filter filter, Project owner, int parentTargetId)
	{
		super(owner, config, parentTargetId);
		d_config = config;
		d_object = filter;
	}

	/**
	 * The entity has no sources, libraries or destination file.
	 */
	public int getKind()
	{
		return KConstants.ENT_ANT_TOKEN_FILTER;
	}

	public RuntimeConfigurable getConfig()
	{
		return d_config;
	}

	public TokenFilter.Filter getFilter()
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
	
	public Object getEffectiveParentObject()
	{
		return d_object;
	}

	public String [] getSourceDirs()
	{
		return new String[0];
	}

	public File [] getSourcePaths(boolean systemDirsAsGeneric)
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

	private RuntimeConfigurable d_config;
	private TokenFilter.Filter d_object;	
}
