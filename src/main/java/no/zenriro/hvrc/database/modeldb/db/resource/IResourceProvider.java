/*
 * Declares a source of resource input streams looked up by name.
 */
package no.zenriro.hvrc.database.modeldb.db.resource;

import java.io.IOException;
import java.io.InputStream;

public interface IResourceProvider
{
	public InputStream getResourceInputStream(String name) throws IOException;
}
