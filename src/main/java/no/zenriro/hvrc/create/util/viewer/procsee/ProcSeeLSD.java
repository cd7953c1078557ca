/*
 * A display whose image location and shapes come from the window set through setProcSeeWindow.
 * Setting the window copies its image path into imageUrl, and getShapes reads the window's shapes
 * each time it is called. An empty, "null" or malformed path gives no image URL.
 */
package no.zenriro.hvrc.create.util.viewer.procsee;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDDisplay;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDShape;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDWindow;
import no.zenriro.hvrc.property.Property;

/**
 * LSD subclass for ProcSee
 */
public class ProcSeeLSD extends LSDDisplay {

	/*
	 * returns the image url, or null if it is empty, "null" or malformed
	 */
	@Override
	public URL getImageUrl() {
		URL url = null;
		// The check ignores case, so "NULL" is also treated as no image.
		if (!imageUrl.get().isEmpty() && !imageUrl.get().equalsIgnoreCase("null")) {
			try {
				url = URLUtils.createURL(imageUrl.get());
			} catch (MalformedURLException e) {
				// A malformed URL returns null, and the stack trace is printed only in debug
				// builds.
				if (CREATEVersion.DEBUG) {
					e.printStackTrace();
				}
			}
		}
		return url;
	}

	
    public static final String CURRENT_DISPLAYED_IMAGE = "CURRENT_DISPLAYED_IMAGE";
	/**
	 * A property for storing an indication of the picture to display.
	 */
	public final Property<String> pictureName = addObjectProperty("pictureName", CURRENT_DISPLAYED_IMAGE);
	
    
    LSDWindow window = null;
    
	public void setProcSeeWindow(LSDWindow w) {
		this.window = w;
		// The image path is copied into imageUrl at this point, so getImageUrl reflects this
		// window from then on.
		imageUrl.set(w.imagePath);
	}
	
	@Override
	public List<LSDShape> getShapes()
	{
		// A new list is built on each call, so changing the result does not change the window.
		// With no window set, the list is empty.
		List<LSDShape> shapes = new ArrayList<LSDShape>();
		if (null != window) {
			shapes.addAll(window.getShapes());
		}
		return shapes;
	}
	
}
