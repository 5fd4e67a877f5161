/*
 * Wraps the Maven index of one remote repository and answers browse queries on it. The constructor
 * builds an indexing context with the min, jarContent and maven-plugin creators under a temporary
 * directory. Index updates are delegated to one lazily created KIndexUpdater, which runs them on
 * its own thread. The dump methods build Lucene queries from group, artifact, version and
 * classifier, search only this context, and print results one per line through KOutput.
 */
package com.velriro.maven;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.maven.index.ArtifactInfo;
import org.apache.maven.index.IteratorSearchRequest;
import org.apache.maven.index.IteratorSearchResponse;
import org.apache.maven.index.MAVEN;
import org.apache.maven.index.context.IndexCreator;
import org.apache.maven.index.context.IndexingContext;
import org.apache.maven.index.expr.SourcedSearchExpression;
import org.codehaus.plexus.PlexusContainerException;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;
import org.codehaus.plexus.util.StringUtils;

/**
 * The browser id is also the indexing context id and the tag on this browser's asynchronous update
 * lines.
 */
public class KRepositoryBrowser
{
    public KRepositoryBrowser( 
            String browserId, 
            String repositoryId, String repositoryURL, 
            String tempDirPath, 
            KExecutionContext context )
    throws PlexusContainerException, ComponentLookupException, IOException
    {
        d_context = context;
        
        d_browserId = browserId;
        d_repositoryId = repositoryId;
        d_repositoryURL = repositoryURL;
        
        d_cachePath = tempDirPath;
        // Both directories sit under the temp path, e.g. "/tmp/b1" gives "/tmp/b1/cache" and
        // "/tmp/b1/index".
        d_localCache = new File( d_cachePath + "/cache" );
        d_indexDir = new File( d_cachePath + "/index" );
        
        // These creators decide which artifact fields the index holds; a missing creator aborts
        // construction with ComponentLookupException.
        List<IndexCreator> indexers = new ArrayList<IndexCreator>();
        indexers.add( d_context.d_plexusContainer.lookup( IndexCreator.class, "min" ) );
        indexers.add( d_context.d_plexusContainer.lookup( IndexCreator.class, "jarContent" ) );
        indexers.add( d_context.d_plexusContainer.lookup( IndexCreator.class, "maven-plugin" ) );
        
        // Arguments are context id, repository id, local cache, index directory, repository URL, a
        // null update URL, and searchable and reclaim both set to true.
        d_repositoryContext =
            d_context.d_indexer.createIndexingContext( browserId, repositoryId, d_localCache, d_indexDir, repositoryURL, null, true, true,
                indexers );
    }
    
    /**
     * Runs only if the garbage collector finalizes the object; false keeps the index files on
     * disk, and any close error is ignored.
     */
    public void finalize( )
    {
        try
        {
            d_context.d_indexer.closeIndexingContext( d_repositoryContext, false );
        }
        catch( Exception e )
        {
        }
    }
    
    public String getBrowserId( )
    {
        return d_browserId;
    }

    public String getRepositoryId( )
    {
        return d_repositoryId;
    }
    
    public String getRepositoryURL( )
    {
        return d_repositoryURL;
    }
    
    /**
     * Both start methods share one updater, so a later start reuses it and replaces its thread
     * reference.
     */
    public void startUpdatingIndex( )
    throws Exception
    {
        if( d_indexUpdater == null )
        {
            d_indexUpdater = new KIndexUpdater( d_browserId, d_repositoryContext, d_context );
        }
        
        d_indexUpdater.start( false );
    }
    
    public void startFullUpdatingIndex( )
    throws Exception
    {
        if( d_indexUpdater == null )
        {
            d_indexUpdater = new KIndexUpdater( d_browserId, d_repositoryContext, d_context );
        }
        
        d_indexUpdater.start( true );
    }

    /**
     * Blocks for up to 8 s and then, after an interrupt, until the thread ends; does nothing if no
     * update was ever started.
     */
    public void endUpdatingIndex( )
    throws Exception
    {
        if( d_indexUpdater != null )
        {
            d_indexUpdater.stop();
        }
    }

    /**
     * Returns without waiting for the update thread.
     */
    public void forceEndUpdatingIndex( )
    throws Exception
    {
        if( d_indexUpdater != null )
        {
            d_indexUpdater.kill();
        }
    }
    
    /**
     * Prints nothing when the context reports no group set.
     */
    public void dumpGroups( )
    throws Exception
    {
        Set<String> groupsList = d_repositoryContext.getAllGroups();
        
        if( groupsList != null )
        {
            for( String group : groupsList )
            {
                KOutput.printLine( group );
            }
        }
    }

    public void dumpGroupArtifacts( String group )
    throws Exception
    {
        Query groupQ = d_context.d_indexer.constructQuery( MAVEN.GROUP_ID, new SourcedSearchExpression( group ) );
        
        IteratorSearchRequest request =
            new IteratorSearchRequest( groupQ, Collections.singletonList( d_repositoryContext ) );

        IteratorSearchResponse response = d_context.d_indexer.searchIterator( request );

        // Each version and classifier of an artifact is a separate hit, so the set keeps each
        // artifact id once; printing order follows the HashSet, not the index.
        Set<String> artifacts = new HashSet<String>();
        
        Iterator<ArtifactInfo> i = response.iterator();
        while( i.hasNext() )
        {
            artifacts.add( i.next().artifactId );
        }
        
        for( String artifact : artifacts )
        {
            KOutput.printLine( artifact );
        }
    }

    public void dumpArtifactVersions( String group, String artifact )
    throws Exception
    {
        Query groupQ = d_context.d_indexer.constructQuery( MAVEN.GROUP_ID, new SourcedSearchExpression( group ) );
        Query artifactQ = d_context.d_indexer.constructQuery( MAVEN.ARTIFACT_ID, new SourcedSearchExpression( artifact ) );

        BooleanQuery bq = new BooleanQuery();
        bq.add( groupQ, BooleanClause.Occur.MUST );
        bq.add( artifactQ, BooleanClause.Occur.MUST );

        IteratorSearchRequest request =
            new IteratorSearchRequest( bq, Collections.singletonList( d_repositoryContext ) );
        IteratorSearchResponse response = d_context.d_indexer.searchIterator( request );

        // Deduplicated the same way, so a version with several classifiers prints once.
        Set<String> versions = new HashSet<String>();
        
        Iterator<ArtifactInfo> i = response.iterator();
        while( i.hasNext() )
        {
            versions.add( i.next().version );
        }
        
        for( String version : versions )
        {
            KOutput.printLine( version );
        }
    }

    public void dumpArtifactClassifiers( String group, String artifact, String version )
    throws Exception
    {
        Query groupQ = d_context.d_indexer.constructQuery( MAVEN.GROUP_ID, new SourcedSearchExpression( group ) );
        Query artifactQ = d_context.d_indexer.constructQuery( MAVEN.ARTIFACT_ID, new SourcedSearchExpression( artifact ) );
        Query versionQ = d_context.d_indexer.constructQuery( MAVEN.VERSION, new SourcedSearchExpression( version ) );

        BooleanQuery bq = new BooleanQuery();
        bq.add( groupQ, BooleanClause.Occur.MUST );
        bq.add( artifactQ, BooleanClause.Occur.MUST );
        bq.add( versionQ, BooleanClause.Occur.MUST );

        IteratorSearchRequest request =
            new IteratorSearchRequest( bq, Collections.singletonList( d_repositoryContext ) );
        IteratorSearchResponse response = d_context.d_indexer.searchIterator( request );
        
        // Not deduplicated: every hit prints one line, a null or blank classifier as "<empty>", so
        // a version with a main jar and a "sources" jar prints "<empty>" and "sources".
        Iterator<ArtifactInfo> i = response.iterator();
        while( i.hasNext() )
        {
            ArtifactInfo artifactInfo = i.next();
            
            if( (artifactInfo.classifier != null) && !StringUtils.isBlank( artifactInfo.classifier ) )
            {
                KOutput.printLine( artifactInfo.classifier );
            }
            else
            {
                KOutput.printLine( "<empty>" );
            }
        }
    }

    public void dumpArtifactDescription( String group, String artifact, String version )
    throws Exception
    {
        Query groupQ = d_context.d_indexer.constructQuery( MAVEN.GROUP_ID, new SourcedSearchExpression( group ) );
        Query artifactQ = d_context.d_indexer.constructQuery( MAVEN.ARTIFACT_ID, new SourcedSearchExpression( artifact ) );
        Query versionQ = d_context.d_indexer.constructQuery( MAVEN.VERSION, new SourcedSearchExpression( version ) );

        BooleanQuery bq = new BooleanQuery();
        bq.add( groupQ, BooleanClause.Occur.MUST );
        bq.add( artifactQ, BooleanClause.Occur.MUST );
        bq.add( versionQ, BooleanClause.Occur.MUST );

        IteratorSearchRequest request =
            new IteratorSearchRequest( bq, Collections.singletonList( d_repositoryContext ) );
        IteratorSearchResponse response = d_context.d_indexer.searchIterator( request );
        Iterator<ArtifactInfo> i = response.iterator();
        while( i.hasNext() )
        {
            ArtifactInfo artifactInfo = i.next();
            
            // Only the first hit is used because of the break below; with no hit nothing is
            // printed.
            if( StringUtils.isBlank( artifactInfo.description ) )
            {
                KOutput.printLine( "No description available." );
            }
            else
            {
                KOutput.printLine( artifactInfo.description );
            }
            
            break;
        }
        // Closing releases the index searcher that an unfinished iteration still holds.
        response.close();
    }

    public void dumpArtifactPackaging( String group, String artifact, String version, String classifier )
    throws Exception
    {
        Query groupQ = d_context.d_indexer.constructQuery( MAVEN.GROUP_ID, new SourcedSearchExpression( group ) );
        Query artifactQ = d_context.d_indexer.constructQuery( MAVEN.ARTIFACT_ID, new SourcedSearchExpression( artifact ) );
        Query versionQ = d_context.d_indexer.constructQuery( MAVEN.VERSION, new SourcedSearchExpression( version ) );
        // classifier must not be null; an empty one adds no classifier clause, so any classifier
        // of the version may match.
        Query classifierQ = (classifier.length() > 0) ? 
            d_context.d_indexer.constructQuery( MAVEN.CLASSIFIER, new SourcedSearchExpression( classifier ) ) : null;

        BooleanQuery bq = new BooleanQuery();
        bq.add( groupQ, BooleanClause.Occur.MUST );
        bq.add( artifactQ, BooleanClause.Occur.MUST );
        bq.add( versionQ, BooleanClause.Occur.MUST );
        if( classifierQ != null )
        {
            bq.add( classifierQ, BooleanClause.Occur.MUST );
        }
        
        IteratorSearchRequest request = new IteratorSearchRequest( bq, Collections.singletonList( d_repositoryContext ) );
        IteratorSearchResponse response = d_context.d_indexer.searchIterator( request );
        Iterator<ArtifactInfo> i = response.iterator();
        // Prints the packaging of the first hit only, and nothing when no artifact matches.
        if( i.hasNext() )
        {
            ArtifactInfo artifactInfo = i.next();
            KOutput.printLine( artifactInfo.packaging );
        }
        response.close();
    }
    
    private final KExecutionContext d_context;
    
    private IndexingContext d_repositoryContext;
    
    private final String d_browserId;
    private final String d_repositoryId;
    private final String d_repositoryURL;
    
    private final String d_cachePath;
    private final File d_localCache;
    private final File d_indexDir;
    
    /**
     * Created on the first start call and kept for the browser's lifetime.
     */
    private KIndexUpdater d_indexUpdater = null;
}
