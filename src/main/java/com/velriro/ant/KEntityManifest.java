/*
 * Wraps an Ant Manifest and its RuntimeConfigurable under kind ENT_ANT_MANIFEST. The manifest is
 * exposed through getManifest and as the effective parent object. It reports no sources, libraries
 * or destination file, so its path queries yield empty arrays and an empty path.
 */
package com.velriro.ant;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.taskdefs.Manifest;

//
// a manifest
//

public class KEntityManifest extends KEntity
{

    /**
     * Passed to the base class as the key as well, so getKey returns this config.
     */
    private RuntimeConfigurable     d_config;
    private Manifest                d_object;

    public KEntityManifest( RuntimeConfigurable config, Manifest object, Project project, int parentTargetId )
    {
        super( project, config, parentTargetId );
        d_config = config;
        d_object = object;
    }


    
    public int getKind()
    {
        return KConstants.ENT_ANT_MANIFEST;
    }
    
    
    public RuntimeConfigurable getConfig() 
    { 
        return d_config; 
    }


    public Manifest getManifest()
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
