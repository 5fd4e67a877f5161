/*
 * Prints and flushes each line under the instance lock, keeping lines from concurrent callers
 * whole.
 */
package com.velriro.maven;

class KOutputStream
{
    public synchronized void printLine( String str )
    {
        System.out.println( str );
        System.out.flush();
    }
}
