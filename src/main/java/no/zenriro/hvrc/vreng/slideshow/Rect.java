/*
 * Rect holds a named rectangle as observable properties (name, x, y, width and height). It offers
 * a copy constructor, right and bottom edge helpers, and a point test that includes the edges, and
 * it does nothing itself when one of its properties changes.
 */
package no.zenriro.hvrc.vreng.slideshow;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.keyframe.InterpolationSettings;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;

public class Rect extends DefaultPropertyOwner {
    public final Property<String> name = addObjectProperty("Name", "");
    public final Property<Integer> x = addObjectProperty("X", 0);
    public final Property<Integer> y = addObjectProperty("Y", 0);
    public final Property<Integer> w = addObjectProperty("Width", 100);
    public final Property<Integer> h = addObjectProperty("Height", 100);

	// Interpolation settings
	public final InterpolationSettings interpolateSettings = new InterpolationSettings();

	/** create a rect with values x=0,y=0,w=100,h=100 */
	public Rect() {
 	}

	/** create a copy of a rect */
	public Rect(Rect rect) {
		// The copy writes each value from the source into this rect's own property objects, so no
		// property object is shared between them; interpolateSettings is not copied.
		this.name.set(rect.name.get());
		this.x.set(rect.x.get());
		this.y.set(rect.y.get());
		this.w.set(rect.w.get());
		this.h.set(rect.h.get());
	}

	/** create a rect from dimensions */
	public Rect(String name, int x, int y, int w, int h) {
		this.name.set(name);
		this.x.set(x);
		this.y.set(y);
		this.w.set(w);
		this.h.set(h);
	}

	public int x2() { return x.get()+w.get(); }
	public int y2() { return y.get()+h.get(); }

	public boolean contains(int x1, int y1) {
		// All four edges count as inside. For example, with x=0 and w=100, x2() is 100, so
		// contains(100, 0) is true.
		return x1 >= x.get() && x1 <= x2() && y1 >= y.get() && y1 <= y2();
	}

    @Override
    protected void ownerPropertyChange(PropertyChangeEvent evt) {
    }

	/** return e.g. Rect(0,0) */
	@Override
	public String toString() {
		return "Rect("+x.get()+","+y.get()+")";
	}
}
