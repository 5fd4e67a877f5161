/*
 * Runs one Maven index fetch-and-update on a background thread and reports transfer progress and
 * the outcome as tagged lines through KOutput. start records whether a full update is wanted and
 * launches a thread whose run calls updateIndex. stop waits for that thread and only then
 * interrupts it, while kill interrupts it and returns at once. The constructor hands this object,
 * as transfer listener, to a WagonFetcher over the http wagon, and both run and kill detach it
 * from that wagon again. The thread is held in d_thread, which stop and kill set back to null.
 */
package com.velriro.maven;

import java.util.Date;

import org.apache.maven.index.context.IndexingContext;
import org.apache.maven.index.updater.IndexUpdateRequest;
import org.apache.maven.index.updater.IndexUpdateResult;
import org.apache.maven.index.updater.ResourceFetcher;
import org.apache.maven.index.updater.WagonHelper;
import org.apache.maven.wagon.Wagon;
import org.apache.maven.wagon.events.TransferEvent;
import org.apache.maven.wagon.observers.AbstractTransferListener;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;

/**
 * Runs one index update on its own thread and reports progress as "<ASYNC ...>" lines on stdout.
 * It is also the transfer listener for its own HTTP wagon, so that updates of other browsers
 * running at the same time neither share its transfers nor print under its id.
 */
public class KIndexUpdater
extends AbstractTransferListener implements Runnable
{
    
    /**
     * Throws ComponentLookupException when the container has no http wagon, so a browser cannot
     * get an updater without one.
     */
    public KIndexUpdater( String browserId, IndexingContext repositoryContext, KExecutionContext context )
    throws ComponentLookupException
    {
        d_browserId = browserId;
        
        d_repositoryContext = repositoryContext;
        d_context = context;
        // The http wagon is created anew on each lookup.
        d_httpWagon = d_context.d_plexusContainer.lookup( Wagon.class, "http" );
        
        // Passing this as the listener sends the fetcher's transfer events to transferStarted,
        // transferProgress and transferCompleted below; the two nulls stand for authentication and
        // proxy information.
        d_resourceFetcher = new WagonHelper.WagonFetcher( d_httpWagon, this, null, null );
    }
    
    /**
     * The flag is stored before the thread starts because updateIndex reads it on the new thread;
     * each call replaces d_thread with a new thread.
     */
    public void start( boolean bForceFullUpdate )
    {
        d_bForceFullUpdate = bForceFullUpdate;
        
        d_thread = new Thread( this );
        d_thread.start();
    }
    
    /**
     * Waits up to 8000 ms for the update to end by itself, then interrupts and waits with no
     * limit; exceptions from join are ignored, and nothing happens if no thread is held.
     */
    public void stop( )
    {
        if( d_thread == null )
        {
            return;
        }
        
        try
        {
            d_thread.join( 8000 );
        }
        catch( Exception e )
        {
        }
        
        if( d_thread.isAlive() )
        {
            d_thread.interrupt();
            
            try
            {
                d_thread.join();
            }
            catch( Exception e )
            {
            }
        }
        
        d_thread = null;
    }
    
    /**
     * Unlike stop this never waits; the cancel message and listener removal happen only while the
     * thread is still alive, and the reference is dropped either way.
     */
    public void kill( )
    {
        if( d_thread == null )
        {
            return;
        }
        
        if( d_thread.isAlive() )
        {
            d_thread.interrupt();
            
            printAsyncMessage( "Index update has been canceled.", "" );
            d_httpWagon.removeTransferListener( this );
        }
        
        d_thread = null;
    }
    
    /**
     * Any exception from updateIndex, including the null-result case, becomes a URX line followed
     * by an M line holding the exception's toString text.
     */
    public void run( )
    {
        try
        {
            updateIndex();
        }
        catch( Exception e )
        {
            StringBuilder sb = new StringBuilder( 256 );
            sb.append( "<ASYNC URX " );
            sb.append( d_browserId );
            sb.append( " " );
            sb.append( ">" );
            KOutput.printLine( sb.toString() );
            
            printAsyncMessage( "Error during index update: ", e.toString() );
        }
        
        // Reached after both success and failure, so the listener is detached whenever the thread
        // ends normally.
        d_httpWagon.removeTransferListener( this );
    }
    
    /**
     * Reports the resource's content length, e.g. "<ASYNC UTS b1 2048>" for a 2048-byte download
     * by browser b1.
     */
    public void transferStarted( TransferEvent transferEvent )
    {
        StringBuilder sb = new StringBuilder( 256 );
        sb.append( "<ASYNC UTS " );
        sb.append( d_browserId );
        sb.append( " " );
        sb.append( transferEvent.getResource().getContentLength() );
        sb.append( ">" );
        KOutput.printLine( sb.toString() );
    }
    
    /**
     * length is the size of this chunk only, not a running total, so a reader must add up the UTP
     * values to follow progress.
     */
    public void transferProgress( TransferEvent transferEvent, byte[] buffer, int length )
    {
        StringBuilder sb = new StringBuilder( 256 );
        sb.append( "<ASYNC UTP " );
        sb.append( d_browserId );
        sb.append( " " );
        sb.append( length );
        sb.append( ">" );
        KOutput.printLine( sb.toString() );
    }
    
    public void transferCompleted( TransferEvent transferEvent )
    {
        StringBuilder sb = new StringBuilder( 256 );
        sb.append( "<ASYNC UTC " );
        sb.append( d_browserId );
        sb.append( " " );
        sb.append( ">" );
        KOutput.printLine( sb.toString() );
    }
    
    private void updateIndex( )
    throws Exception
    {
        // Captured before fetching so the result's timestamp can show whether the index changed.
        Date contextCurrentTimestamp = d_repositoryContext.getTimestamp();
        
        IndexUpdateRequest updateRequest = 
            new IndexUpdateRequest( d_repositoryContext, d_resourceFetcher );
        
        if( d_bForceFullUpdate )
        {
            printAsyncMessage( "Starting full index update.", "" );
            updateRequest.setForceFullUpdate( true );
        }
        else
        {
            printAsyncMessage( "Starting incremental index update.", "" );
        }
        
        // A null result is turned into an exception below, which run reports as URX.
        IndexUpdateResult updateResult = d_context.d_indexUpdater.fetchAndUpdateIndex( updateRequest );

        if( updateResult == null )
        {
            throw new RuntimeException( "Update index operation has failed" );
        }
        
        StringBuilder sb = new StringBuilder( 256 );
        
        // Three outcomes: URF after a full update, URI when the timestamp moved, URU when it did
        // not or is unknown.
        if( updateResult.isFullUpdate() )
        {
            sb.append( "<ASYNC URF " );
            sb.append( d_browserId );
            sb.append( " " );
            sb.append( ">" );
        }
        else if( (updateResult.getTimestamp() != null) &&
                 !updateResult.getTimestamp().equals( contextCurrentTimestamp ))
        {
            sb.append( "<ASYNC URI " );
            sb.append( d_browserId );
            sb.append( " " );
            // Both timestamps are printed with Date.toString, which itself contains spaces, so a
            // URI line has more space-separated tokens than the others; a null old timestamp
            // prints as "null".
            sb.append( contextCurrentTimestamp );
            sb.append( " " );
            sb.append( updateResult.getTimestamp());
            sb.append( ">" );
        }
        else // (updateResult.getTimestamp() == null) || (updateResult.getTimestamp().equals( contextCurrentTimestamp ))
        {
            sb.append( "<ASYNC URU " );
            sb.append( d_browserId );
            sb.append( " " );
            sb.append( ">" );
        }
        
        KOutput.printLine( sb.toString() );
        
        printAsyncMessage( "Index update has finished.", "" );
    }
    
    /**
     * M lines carry no browser id and end with the text itself rather than a '>', e.g. "<ASYNC M
     * Error during index update: java.io.IOException: ...".
     */
    private void printAsyncMessage( String text, String dwldResourceName )
    {
        StringBuilder sb = new StringBuilder( 256 );
        sb.append( "<ASYNC M " );
        sb.append( text );
        sb.append( dwldResourceName );
        KOutput.printLine( sb.toString() );
    }
    
    private final String d_browserId;
    
    private final IndexingContext d_repositoryContext;

    private final KExecutionContext d_context;
    
    private final ResourceFetcher d_resourceFetcher;
    
    private final Wagon d_httpWagon;
		
	/**
	 * Written by start on the caller's thread and read by updateIndex on the worker thread.
	 */
	private boolean d_bForceFullUpdate = false;
	
	/**
	 * Null before the first start and after stop or kill.
	 */
	private Thread d_thread = null;
}
