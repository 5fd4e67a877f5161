/*
 * Checked exception that carries only a message.
 */
package com.velriro.maven;

public class XExecutionError
extends Exception
{
    public XExecutionError( String message )
    {
        super( message );
    }
}
