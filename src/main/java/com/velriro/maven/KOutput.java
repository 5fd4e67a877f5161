/*
 * Static entry point that sends each line to one shared, synchronized KOutputStream.
 */
package com.velriro.maven;

public class KOutput
{
    public static void printLine( String str )
    {
        d_stream.printLine( str );
    }
    
    private static KOutputStream d_stream = new KOutputStream();
}
