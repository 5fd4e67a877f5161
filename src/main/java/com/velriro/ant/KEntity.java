/*
 * Wraps one Ant RuntimeConfigurable so a caller can read and change a task or type's tag, class,
 * attributes and text. Subclasses supply the config, a kind constant from KConstants and the
 * source, library and destination queries. The base class holds the project, the identifying key
 * and the parent target id. Attribute writes go through setPropertyValue, which turns some empty
 * values into a reset, then writes the attribute and reconfigures against the stored project so
 * the proxy object picks up the change. The empty hooks let subclasses react before a write or
 * report effects on libraries.
 */
package com.velriro.ant;

import java.io.File;
import java.util.Map;

import org.apache.tools.ant.IntrospectionHelper;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.taskdefs.Property;

//
// basic task/type 
//

public abstract class KEntity
{
    
    /**
     * Project handed to IntrospectionHelper and to every reconfigure call made here.
     */
    private final Project       d_project;         // project owner
    /**
     * Returned unchanged by getKey; the subclasses shown pass their RuntimeConfigurable here, so
     * identity follows the config object itself.
     */
    private final Object        d_key;             // an object that unique identifies the config
    /**
     * Stored only to be returned by getParentTargetId.
     */
    private final int           d_parentTargetId;  // parent target instance id


    public KEntity( 
        Project         project,            // the current project
        Object          key,                // key object identifyng this config (any object - usually RuntimeConfigurable)
        int             parentTargetId      // parent target (taskdef/target) instance id
        )
    {
        d_project       = project;
        d_key           = key;
        d_parentTargetId= parentTargetId;
    }

    
    // various info
    
    public abstract int getKind();                     // see constants file
    public int getParentTargetId() { return d_parentTargetId; }
    public abstract RuntimeConfigurable getConfig();   
    public abstract boolean hasSources();
    public abstract boolean hasLibraries();
    public abstract boolean hasDestFile();
    public abstract Object getEffectiveParentObject();
    public abstract String[] getSourceDirs();
    public abstract File[] getSourcePaths(boolean thorough) throws XProjectError;
    public abstract String[] getLibraryPaths();              
    public abstract String getDestFilePath();                
    

    /**
     * Falls back to "unknown" when the config has no element tag, while getClassName uses
     * "<unknown>" for a missing proxy.
     */
    public String getTagName()
    {
        String  tagName = getConfig().getElementTag();
        return (tagName != null)  ?  tagName  :  "unknown";
    }


    public String getClassName()
    {
        Object  proxy = getConfig().getProxy();
        return (proxy == null)  ?  "<unknown>"  :  proxy.getClass().getName();
    }


    /**
     * Null while the config has no proxy; setPropertyValue compares this with Property.class to
     * special-case its location attribute.
     */
    public Class getEntityClass()
    {
        Object  proxy = getConfig().getProxy();
        return (proxy == null)  ?  null  :  proxy.getClass();
    }


    /**
     * An absent attribute and one mapped to null both come back as "", so callers cannot tell
     * unset from empty.
     */
    public String getPropertyValue( String name )
    {
        Map         attributes = getConfig().getAttributeMap();
        Object      value = attributes.get( name );
        return (value == null)  ?  ""  :  value.toString();
    }


    public Object getKey()
    {
        return d_key;
    }


    public void setPropertyValue( String name, String value )
    {
        RuntimeConfigurable config = getConfig();

        // This runs for every refid write, so with an empty value the attribute is already gone
        // before the reset below.
        if ( name.equalsIgnoreCase( "refid" ) )
        {
            // remove the previous reference first
            config.removeAttribute( name );
        }

        // A null value throws NullPointerException here, after a refid has already been removed
        // but before anything else changes.
        if ( value.isEmpty() )
        {
            // reset to default
            if ( name.equalsIgnoreCase( "id" )  ||  name.equalsIgnoreCase( "refid" ) )
            {
                setPropertyDefault( name );
                return;
            }

            if ( this.getEntityClass() == Property.class  &&  name.equalsIgnoreCase( "location" ) )
            {
                setPropertyDefault( name );
                return;
            }

            Object          proxy = config.getProxy();
            if ( proxy != null )
            {
                Class           proxyClass = proxy.getClass();
                IntrospectionHelper helper = IntrospectionHelper.getHelper( d_project, proxyClass );
                if ( helper != null )
                {
                    Class           type = helper.getAttributeType( name );
                    if ( type != null )
                    {
                        // For a primitive, Class.getName gives its keyword. An int attribute
                        // yields "int", matches case 'i' and erases. An Integer attribute yields
                        // "java.lang.Integer", matches no case, and the empty string is stored as
                        // the value.
                        String          typeName = type.getName();
                        boolean         erase = false;
                        if ( !typeName.isEmpty() )
                        {
                            // primitive attributes cannot take an empty value
                            switch ( typeName.charAt(0) )
                            {
                                case 'b':       erase = typeName.equals( "byte" ) || typeName.equals( "boolean" ); break;
                                case 's':       erase = typeName.equals( "short" ); break; 
                                case 'i':       erase = typeName.equals( "int" ); break; 
                                case 'l':       erase = typeName.equals( "long" ); break;
                                case 'f':       erase = typeName.equals( "float" ); break;
                                case 'd':       erase = typeName.equals( "double" ); break;
                                case 'c':       erase = typeName.equals( "char" ); break;
                            }
                            if ( erase )
                            {
                                setPropertyDefault( name );
                                return;
                            }
                        }
                    }
                }
            }
        }

        // The subclass hook sees the value before the attribute map changes; reconfigure then
        // applies the attributes to the proxy again using the stored project.
        onBeforeSetPropertyValue( name, value );        // virtual
        config.setAttribute( name, value );
        config.reconfigure( d_project );
    }


    /**
     * Removes the attribute only when KProject reports the config's attributes initialized, but
     * reconfigures in either case.
     */
    public void setPropertyDefault( String name )
    {
        RuntimeConfigurable config = getConfig();
        if ( KProject.isConfigAttributesInitialized( config ) )
        {
            config.removeAttribute( name );
        }
        config.reconfigure( d_project );
    }



    /**
     * Empty by default; setPropertyValue calls it just before writing a non-reset value.
     */
    public void onBeforeSetPropertyValue( String name, String value )
    {
    }

    
    /**
     * Default reports that no property change touches libraries.
     */
    public boolean affectsLibraries( String propertyName )
    {
        return false;
    }
    

    /**
     * No-op unless a subclass overrides it.
     */
    public void synchronizeProperties()
    {
    }
    
    
    public String getTextData()
    {
        // Converts the config's live text buffer; setTextData empties that same buffer before
        // adding new text.
        StringBuffer    buffer = getConfig().getText();
        return buffer.toString();
    }
    
    
    /**
     * The text is trimmed and replaces the config's text: the buffer that getText returns is
     * emptied, and the text is added to the config, which makes its own buffer when it has none.
     * A null text throws after the old text is emptied.
     */
    public void setTextData( String text )
    {
        StringBuffer    buffer = getConfig().getText();
        buffer.setLength( 0 );
        getConfig().addText( text.trim() );
    }

    
    /**
     * Ignores the path unless a subclass overrides it.
     */
    public void addLibraryPath( String libraryPath )
    {
    }
}
