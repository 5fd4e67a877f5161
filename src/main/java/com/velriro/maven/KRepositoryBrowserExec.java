/*
 * Process entry point: prints "<OK>", runs KCommandExecutor's loop with the arguments over a
 * shared KExecutionContext, then prints "<EXIT>".
 */
package com.velriro.maven;

public class KRepositoryBrowserExec
{
    KRepositoryBrowserExec( )
    {
    }
    
    public void run( String[] args )
    {
        d_executor.runExecutionLoop( args );
    }

    
    /**
     * Exceptions are swallowed, so a missing "<EXIT>" line is the only sign the loop ended
     * abnormally.
     */
    public static void main( String[] args )
    {
        try
        {
            KRepositoryBrowserExec browserExec = new KRepositoryBrowserExec();
            KOutput.printLine( "<OK>" );
            browserExec.run( args );
            KOutput.printLine( "<EXIT>" );
        }
        catch( Exception e )
        {
        }
    }

    /**
     * Field initializers run in declaration order, so the context exists when the executor
     * receives it.
     */
    private final KExecutionContext d_context = new KExecutionContext();
    private final KCommandExecutor d_executor = new KCommandExecutor( d_context );

}
