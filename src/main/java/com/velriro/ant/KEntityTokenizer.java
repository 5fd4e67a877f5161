package com.velriro.ant;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.util.Tokenizer;

/*
	tokenizer object
*/

public class KEntityTokenizer extends KEntity
{
	/**
	 * The runtime configuration is passed to KEntity as the key and is also kept as this
	 * entity's configuration. The owning project is given explicitly.
	 */
	public KEntityTokenizer(RuntimeConfigurable config, Tokenizer tokenizer, Project owner, int parentTargetId)
	{
		super(owner, config, parentTargetId);
		d_config = config;
		d_object = tokenizer;
	}

	/**
	 * The entity has no sources, libraries or destination file.
	 */
	public int getKind()
	{
		return KConstants.ENT_ANT_TOKENIZER;
	}

	public RuntimeConfigurable getConfig()
	{
		return d_config;
	}

	public Tokenizer getTokenizer()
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
	private Tokenizer d_object;
}
