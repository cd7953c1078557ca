/*
 * URL stream handler that opens every URL it handles as a ModeldbURLConnection backed by the given
 * resource provider.
 */
package no.zenriro.hvrc.database.modeldb.db.net.protocol.modeldb;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import no.zenriro.hvrc.database.modeldb.db.resource.IResourceProvider;

public class Handler extends URLStreamHandler
{
	private final IResourceProvider resourceProvider;

	public Handler(IResourceProvider resourceProvider)
	{
		this.resourceProvider = resourceProvider;
	}

	@Override
	protected URLConnection openConnection(URL u) throws IOException
	{
		// A fresh connection for each URL, all sharing one provider.
		return new ModeldbURLConnection(u, resourceProvider);
	}
}
