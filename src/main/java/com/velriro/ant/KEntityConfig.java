/*
 * Stands for a config whose object kind is unknown, reporting ENT_ANT_UNKNOWN and using its
 * RuntimeConfigurable as the key. It holds no object, so getEffectiveParentObject returns null and
 * every source, library and destination query reports nothing.
 */
package com.velriro.ant;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.RuntimeConfigurable;

//
// default/invalid (or not yet initialized) configuration
//

public class KEntityConfig extends KEntity
{

    /**
     * Same object the base class keeps as its key.
     */
    private RuntimeConfigurable     d_config;

    public KEntityConfig( RuntimeConfigurable config, Project project, int parentTargetId )
    {
        super( project, config, parentTargetId );
        d_config = config;
    }


    
    public int getKind()
    {
        return KConstants.ENT_ANT_UNKNOWN;
    }
    
    
    public RuntimeConfigurable getConfig() 
    { 
        return d_config; 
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
