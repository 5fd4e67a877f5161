/*
 * Wraps an Ant Path.PathElement and its RuntimeConfigurable under kind ENT_ANT_PATH_ELEMENT. The
 * stored element is reachable only through getPathElement, because getEffectiveParentObject
 * returns null. Source, library and destination queries report nothing: empty arrays and an empty
 * path.
 */
package com.velriro.ant;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.types.Path;

//
// a path element
//

public class KEntityPathElement extends KEntity
{

    /**
     * Passed to the base class as the key as well, so getKey returns this config.
     */
    private RuntimeConfigurable     d_config;
    private Path.PathElement        d_object;

    public KEntityPathElement( RuntimeConfigurable config, Path.PathElement pathElement, Project project, int parentTargetId )
    {
        super( project, config, parentTargetId );
        d_config = config;
        d_object = pathElement;
    }


    
    public int getKind()
    {
        return KConstants.ENT_ANT_PATH_ELEMENT;
    }
    
    
    public RuntimeConfigurable getConfig() 
    { 
        return d_config; 
    }


    public Path.PathElement getPathElement()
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
        return null; 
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
