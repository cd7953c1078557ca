/*
 * URL connection that reads its content from an IResourceProvider, using the URL path as the
 * resource name.
 */
package no.zenriro.hvrc.database.modeldb.db.net.protocol.modeldb;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import no.zenriro.hvrc.database.modeldb.db.resource.IResourceProvider;

public class ModeldbURLConnection extends URLConnection
{
	private IResourceProvider resourceProvider;
	private InputStream inputStream;

	public ModeldbURLConnection(URL url, IResourceProvider resourceProvider)
	{
		super(url);
		this.resourceProvider = resourceProvider;
	}

	/**
	 * There is nothing to open in advance; all the work happens in getInputStream.
	 */
	public void connect() throws IOException
	{
	}

	public InputStream getInputStream() throws IOException
	{
		if (resourceProvider != null)
			inputStream = resourceProvider.getResourceInputStream(URLDecoder.decode(url.getPath(), "UTF-8"));

		return inputStream;
	}
}
