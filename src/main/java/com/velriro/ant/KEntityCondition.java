/*
 * Wraps an Ant Condition and its RuntimeConfigurable under kind ENT_ANT_CONDITION, exposing the
 * condition as the effective parent object. It has no sources, libraries or destination file, so
 * the path queries return new empty arrays and getDestFilePath returns an empty string.
 */
package com.velriro.ant;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.taskdefs.condition.Condition;

//
// a condition
//

public class KEntityCondition extends KEntity
{

    /**
     * Also passed to the base class as the key, so getKey returns this same config.
     */
    private RuntimeConfigurable     d_config;
    private Condition               d_object;

    /**
     * The condition is kept as given and returned by both getCondition and
     * getEffectiveParentObject.
     */
    public KEntityCondition( RuntimeConfigurable config, Condition object, Project project, int parentTargetId )
    {
        super( project, config, parentTargetId );
        d_config = config;
        d_object = object;
    }


    
    public int getKind()
    {
        return KConstants.ENT_ANT_CONDITION;
    }
    
    
    public RuntimeConfigurable getConfig() 
    { 
        return d_config; 
    }


    public Condition getCondition()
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
