/*
 * Basic LSD display that keeps its image location in the inherited imageUrl string property and
 * offers no shapes.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric.lsd;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.URLUtils;

public class DefaultLSD extends LSDDisplay {

    public DefaultLSD() {

    }

    public void setUrl(URL url) {
        try {
            // A URL that is not a valid URI leaves the property unchanged.
            setImageUrl(url.toURI());
        } catch (URISyntaxException ex) {
            if (CREATEVersion.DEBUG) {
                ex.printStackTrace();
            }
        }
    }

    public void setImageUrl(URI url) {
        // Stored in ASCII form, so the property holds an encoded string.
        imageUrl.set(url.toASCIIString());
    }

    @Override
    public URL getImageUrl() {
        URL url = null;
        // The default value "null" and an empty string both mean no image, and then null is
        // returned.
        if (!imageUrl.get().isEmpty() && !imageUrl.get().equalsIgnoreCase("null")) {
            try {
                url = URLUtils.createURL(imageUrl.get());
            } catch (MalformedURLException ex) {
                if (CREATEVersion.DEBUG) {
                    ex.printStackTrace();
                }
            }
        }
        return url;
    }

    @Override
    public List<LSDShape> getShapes() {
        // Returns a new empty list on each call, so callers share no state.
        return new ArrayList<LSDShape>();
    }
}
