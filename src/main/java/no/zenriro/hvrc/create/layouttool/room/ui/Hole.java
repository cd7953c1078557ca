/*
 * Describes an opening as named properties registered through DefaultPropertyOwner: a type, which
 * defaults to WALL, and a rectangle given by x, y, width and height. The second constructor copies
 * a Rectangle2D.Float's bounds into those properties.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.geom.Rectangle2D;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;

public class Hole extends DefaultPropertyOwner  {
	
	public enum Type{
		DOOR, WINDOW, WALL
	}
	
	public final Property<Type> type = addObjectProperty("Type", Type.WALL);
	public final Property<Float> x = addObjectProperty("x", 0.0f);
	public final Property<Float> y = addObjectProperty("y", 0.0f);
	public final Property<Float> width = addObjectProperty("width", 0.0f);
	public final Property<Float> height = addObjectProperty("height", 0.0f);
	
	public Hole(){
		
	}
	
	public Hole(Type type, Rectangle2D.Float r){
		this.type.set(type);
		this.x.set((float)r.getX());
		this.y.set((float)r.getY());
		this.width.set((float)r.getWidth());
		this.height.set((float)r.getHeight());
	}

}
