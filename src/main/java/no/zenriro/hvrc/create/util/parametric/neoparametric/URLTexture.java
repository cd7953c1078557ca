/*
 * Holds an image location as a string and turns it into a Java 3D texture on demand. A string is
 * first resolved as a relative image path through the optional ArchiveLoader. If that fails it is
 * parsed directly as a URI. getTexture then loads the result through ImageBoxGeometry and logs bad
 * input instead of throwing.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.util.viewer.archive.ArchiveLoader;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

import org.jogamp.java3d.Texture;

public class URLTexture {

    public ArchiveLoader loader;
    public Logger log;
    private String imageUrl;

    public URLTexture(ArchiveLoader loader, Logger log) {
        this.loader = loader;
        this.log = log;
    }

    public void setImageUrlString(String url) {
        imageUrl = url;
    }

    public void setImageUri(URI uri) {
        if (uri != null) {
            // The ASCII form percent-encodes non-ASCII characters, so the stored string holds only
            // ASCII.
            imageUrl = uri.toASCIIString();
        } else {
            imageUrl = null;
        }
    }

    public void setImageUrl(URL url) {
        try {
            setImageUri(url.toURI());
        } catch (URISyntaxException e) {
            // On failure the previous imageUrl is kept.
            if (CREATEVersion.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    public Texture getTexture() {
        Texture texture = null;
        // An empty string, null or the literal "null" in any case means no image and yields a null
        // texture.
        if (imageUrl != null && !imageUrl.equals("") && !imageUrl.equalsIgnoreCase("null")) {
            URI uri = getImageUri();
            if (uri == null) {
                log.log(Level.SEVERE, "Malformed url: {0}", imageUrl);
                return texture;
            }
            try {
                texture = ImageBoxGeometry.loadTexture(uri.toURL());
            } catch (IllegalArgumentException ex) {
                log.log(Level.SEVERE, "Malformed url: {0}", imageUrl);
                log.log(Level.SEVERE, ex.toString(), ex);
            } catch (MalformedURLException ex) {
                // Here the URI is absolute but no URL handler knows its scheme. With no loader and
                // a scheme other than http, ftp or file, this is logged as a missing loader
                // instead of a bad address.
                String scheme = uri.getScheme();
                if (loader == null && !scheme.startsWith("http") && !scheme.startsWith("https") && !scheme.startsWith("file") && !scheme.startsWith(
                        "ftp")) {
                    log.log(Level.WARNING, "Missing ArchiveLoader for loading url with scheme: {0} ({1})", new Object[]{scheme, imageUrl});
                } else {
                    log.log(Level.SEVERE, "Malformed url: {0}", imageUrl);
                    log.log(Level.SEVERE, ex.toString(), ex);
                }
            }
        }
        return texture;
    }

    URI getImageUri() {

        return getImageUri(imageUrl);
    }

    URI getImageUri(String imageUrlString) {

        URI url = null;
        if (imageUrlString != null && !imageUrlString.isEmpty()
                && !imageUrlString.equalsIgnoreCase("null")) {
            try {
                // The loader gets the first chance to map the string as a relative image path,
                // with a direct URI parse as the fallback. A syntax error from either leaves the
                // result null.
                url = loadUrl(loader, imageUrlString);
                if (url == null) {
                    url = new URI(imageUrlString);
                }
            } catch (URISyntaxException ex) {
                if (CREATEVersion.DEBUG) {
                    ex.printStackTrace();
                }
            }

        }
        return url;
    }

    public String getImageUrlString() {
        return imageUrl;
    }

    /**
     * Returns null when there is no loader or it cannot resolve the path, so the caller falls back
     * to parsing.
     */
    URI loadUrl(ArchiveLoader loader, String relUrl) throws URISyntaxException {
        if (loader != null) {
            URL url = loader.toURL(new RelativePath(relUrl, FileType.IMAGE));
            if (url != null) {
                return (url.toURI());
            }
        }
        return null;
    }
}
