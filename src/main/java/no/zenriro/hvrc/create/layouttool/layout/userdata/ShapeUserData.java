/*
 * Wraps a single Java 3D TransformGroup, set at construction and handed back unchanged by one
 * getter.
 */
package no.zenriro.hvrc.create.layouttool.layout.userdata;

import org.jogamp.java3d.TransformGroup;

@Deprecated
public class ShapeUserData {

	TransformGroup objectTG;

	public ShapeUserData(TransformGroup objectTG){
		this.objectTG = objectTG;
	}

	public TransformGroup getObjectTransformGroup() {
		return objectTG;
	}
}
