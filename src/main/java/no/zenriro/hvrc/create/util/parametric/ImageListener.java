package no.zenriro.hvrc.create.util.parametric;

import java.net.URL;

@Deprecated
public interface ImageListener {
    
	/**
	 * reset is passed through to the implementation; the interface gives it no fixed meaning.
	 */
	public void setImage(URL url, boolean reset);
	/** Get the URL to the image */
    public URL getImageURL();
    
}
