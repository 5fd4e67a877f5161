/*
 * Wraps an arbitrary Object with its RuntimeConfigurable under kind ENT_ANT_GENERIC. getObject and
 * getEffectiveParentObject both return that object unchanged, null included. Source, library and
 * destination queries report nothing: empty arrays and an empty path.
 */
package com.velriro.ant;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.RuntimeConfigurable;

//
// a generic non-task datatype
//

public class KEntityGeneric extends KEntity
{

    /**
     * Passed to the base class as the key as well, so getKey returns this config.
     */
    private RuntimeConfigurable     d_config;
    private Object                  d_object;

    public KEntityGeneric( RuntimeConfigurable config, Object object, Project project, int parentTargetId )
    {
        super( project, config, parentTargetId );
        d_config = config;
        d_object = object;
    }


    
    public int getKind()
    {
        return KConstants.ENT_ANT_GENERIC;
    }
    
    
    public RuntimeConfigurable getConfig() 
    { 
        return d_config; 
    }


    public Object getObject()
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
    
    
    public String[] getSourceDirs()
    {
        return new String[0];
    }

    
    /**
     * thorough is ignored; each call builds a new empty array.
     */
    public File[] getSourcePaths( boolean thorough )
    {
        return new File[0];
    }
    
    
    public String[] getLibraryPaths()
    {
        return new String[0];
    }
    
    
    public String getDestFilePath()
    {
        return "";
    }
    
    
}
