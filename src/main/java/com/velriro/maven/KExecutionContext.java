/*
 * Holds the state every command shares: repository browsers by name, the exit flag read by the
 * command loop, and Maven indexing components looked up from a Plexus container.
 */
package com.velriro.maven;

import java.util.HashMap;
import java.util.Map;

import org.apache.maven.index.Indexer;
import org.apache.maven.index.updater.IndexUpdater;
import org.apache.maven.wagon.Wagon;
import org.codehaus.plexus.DefaultPlexusContainer;
import org.codehaus.plexus.PlexusContainer;
import org.codehaus.plexus.PlexusContainerException;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;

public class KExecutionContext
{
	/**
	 * If creating the container or a lookup throws, the exception is swallowed and that field and
	 * the later ones stay null.
	 */
	KExecutionContext()
	{
		try
		{
			d_plexusContainer = new DefaultPlexusContainer();	
			d_indexer = d_plexusContainer.lookup(Indexer.class);
			d_indexUpdater = d_plexusContainer.lookup(IndexUpdater.class);
			d_httpWagon = d_plexusContainer.lookup(Wagon.class, "http");
		}
		catch (PlexusContainerException e)
		{
		}
		catch (ComponentLookupException e)
		{
		}
	}

	public final Map<String, KRepositoryBrowser> d_name2browser = new HashMap<String, KRepositoryBrowser>();
	public boolean d_bExit = false;
	public PlexusContainer d_plexusContainer = null;
	public Indexer d_indexer = null;
	public IndexUpdater d_indexUpdater = null;
	public Wagon d_httpWagon = null;
}
