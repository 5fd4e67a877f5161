/*
 * Wraps a java.io.FilterReader and its RuntimeConfigurable under kind ENT_ANT_FILTER_READER. The
 * reader is exposed through getFilterReader and as the effective parent object. It reports no
 * sources, libraries or destination file, so its path queries give empty arrays and an empty path.
 */
package com.velriro.ant;

import java.io.File;
import java.io.FilterReader;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.RuntimeConfigurable;

//
// a filter reader
//

public class KEntityFilterReader extends KEntity
{

    /**
     * Passed to the base class as the key as well, so getKey returns this config.
     */
    private RuntimeConfigurable     d_config;
    private FilterReader            d_object;

    public KEntityFilterReader( RuntimeConfigurable config, FilterReader filterReader, Project project, int parentTargetId )
    {
        super( project, config, parentTargetId );
        d_config = config;
        d_object = filterReader;
    }


    
    public int getKind()
    {
        return KConstants.ENT_ANT_FILTER_READER;
    }
    
    
    public RuntimeConfigurable getConfig() 
    { 
        return d_config; 
    }


    public FilterReader getFilterReader()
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
