/*
 * Lets an image source be set from a string, URI or URL, and read back as a URI, along with a
 * Property.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.net.URI;
import java.net.URL;

import no.zenriro.hvrc.property.Property;

public interface SetImageUrl
{
    void setImageUrl(String url);
    void setImageUrl(URI uri);
    void setImageUrl(URL url);
    URI getImageUrl();
    Property getProperty();
}
