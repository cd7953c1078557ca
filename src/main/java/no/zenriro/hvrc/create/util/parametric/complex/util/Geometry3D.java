/*
 * Base for 3D results built from a 2D outline: subclasses fill the shapes array, and callers read
 * it by index through getShape and numShapes.
 */
package no.zenriro.hvrc.create.util.parametric.complex.util;

import java.awt.Color;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;

public abstract class Geometry3D {
    	
    protected Shape3D[] shapes;
        
    protected Geometry2D geom2D = null; // the 2D shape this Geometry3D is built from
    
    protected Geometry3D() {
    }
    
    public void setDefaultAppearance() {
        if (shapes == null) return;
        
        Appearance defApp;    
        Material     material;
        PolygonAttributes     polyAttrib;
        // Each shape gets its own Appearance: light grey diffuse material, drawn as wireframe with
        // no face culling so both sides show.
        for (int i=0; i<shapes.length; i++) {
            if (shapes[i] == null) continue;
            
            defApp = new Appearance();
            material = new Material();
            material.setDiffuseColor(new Color3f(Color.LIGHT_GRAY.getColorComponents(null)));
            defApp.setMaterial(material);
            
            polyAttrib = new PolygonAttributes();
            polyAttrib.setCullFace(PolygonAttributes.CULL_NONE);           
            polyAttrib.setPolygonMode(PolygonAttributes.POLYGON_LINE);
            defApp.setPolygonAttributes(polyAttrib);
            
            shapes[i].setAppearance(defApp);
        }       
    }
    
    public Geometry2D getGeometry2D() {
        return geom2D;
    }
    
    public void setGeometry2D(Geometry2D geom2D) {
    	// A null or too-short outline is ignored and the previous one is kept.
    	if (geom2D!=null && geom2D.isComplete()) {
            this.geom2D = geom2D;
    	}
    }
    
    public Shape3D getShape(int index) {
        // Out-of-range indices and a missing array both return null rather than throwing.
        if (shapes == null || index < 0 || index >= shapes.length) {
            return null;
        }
        return shapes[index];
    }
    
    public int numShapes() {
    	if (shapes != null) {
            return shapes.length;
    	}
    	// -1 tells callers that no shapes have been built yet, unlike 0 for an empty array.
    	return -1;
    }
}
