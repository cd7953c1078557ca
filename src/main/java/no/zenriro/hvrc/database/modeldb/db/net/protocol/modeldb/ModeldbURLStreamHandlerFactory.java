/*
 * Supplies the shared Handler for the modeldb protocol only; returning null for other protocols
 * lets java.net.URL fall back to its built-in handlers.
 */
package no.zenriro.hvrc.database.modeldb.db.net.protocol.modeldb;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import no.zenriro.hvrc.database.modeldb.db.resource.IResourceProvider;

public final class ModeldbURLStreamHandlerFactory implements URLStreamHandlerFactory
{
	private final IResourceProvider resourceProvider;
	private final Handler handler;

	public ModeldbURLStreamHandlerFactory(IResourceProvider resourceProvider)
	{
		this.resourceProvider = resourceProvider;
		// One handler is made up front and handed out for every modeldb request.
		handler = new Handler(resourceProvider);
	}

	public URLStreamHandler createURLStreamHandler(String protocol)
	{
		System.out.println(this.getClass()+".createURLStreamHandler: "+protocol);

		if (protocol.equals("modeldb"))
			return handler;
		else
			return null;
	}
}
