/*
 * Wraps an Ant DataType with its RuntimeConfigurable under kind ENT_ANT_DATATYPE. The data type is
 * both the result of getDataType and the effective parent object, while the source, library and
 * destination queries all report nothing.
 */
package com.velriro.ant;

import java.io.File;

import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.types.DataType;

//
// a data type
//

public class KEntityDataType extends KEntity
{

    private RuntimeConfigurable     d_config;
    private DataType                d_object;

    /**
     * The project is taken from the data type itself, so a null dataType throws
     * NullPointerException before any field is set.
     */
    public KEntityDataType( RuntimeConfigurable config, DataType dataType, int parentTargetId )
    {
        super( dataType.getProject(), config, parentTargetId );
        d_config = config;
        d_object = dataType;
    }


    
    public int getKind()
    {
        return KConstants.ENT_ANT_DATATYPE;
    }
    
    
    /**
     * Returns the config that also serves as this entity's key.
     */
    public RuntimeConfigurable getConfig() 
    { 
        return d_config; 
    }


    public DataType getDataType()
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
