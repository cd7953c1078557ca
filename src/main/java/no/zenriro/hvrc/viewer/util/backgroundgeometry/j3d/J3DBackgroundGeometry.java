/*
 * Turns a loaded scene graph into Java 3D background geometry and installs it on the Background
 * node given at construction. setBackgroundGeometry hands a Node to createBackground. That method
 * gathers every Shape3D by walking the graph with traversInorder, which also follows Link nodes
 * into their SharedGroup. It then clones each shape, turns face culling off and moves each
 * GeometryArray's vertices into world coordinates projected onto the unit sphere. A null argument
 * clears the background geometry; a non-null argument that is not a Node is ignored and leaves the
 * current geometry in place.
 */
package no.zenriro.hvrc.viewer.util.backgroundgeometry.j3d;

import java.util.ArrayList;
import java.util.Iterator;

import no.zenriro.hvrc.viewer.util.backgroundgeometry.BackgroundGeometry;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.SharedGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class J3DBackgroundGeometry extends BackgroundGeometry {
    private Background background = null; 

    public J3DBackgroundGeometry(Background background) {
	super();
	this.background = background;
    }

    public void setBackgroundGeometry(Object backgroundGeometry) {
	if(backgroundGeometry != null) {
	    if(backgroundGeometry instanceof Node) {
                background.setGeometry(createBackground((Node) backgroundGeometry));
	    }
	} else {
	    background.setGeometry(null);
	}
    }
    
    /**
     * Returns a new group holding a processed copy of every Shape3D under node; geometries that
     * are not GeometryArrays are copied but not moved.
     */
    public static BranchGroup createBackground(Node node) {
        BranchGroup ret = new BranchGroup();
        
        // Shared culling-off attributes, used as the whole appearance for shapes that have none
        // and as the attributes for appearances that lack them, so faces stay visible whichever
        // way they wind.
        PolygonAttributes pa = new PolygonAttributes();
        pa.setCullFace(PolygonAttributes.CULL_NONE);
        Appearance bgApp = new Appearance();
        bgApp.setPolygonAttributes(pa);

        // Reused for every shape and overwritten with that shape's local-to-virtual-world
        // transform before its vertices are moved.
        Transform3D scene2World = new Transform3D(); 
                
        Object shapes[] = getNodesByType(node, Shape3D.class);
        
        for(int i=0;i<shapes.length;i++) {
            Shape3D shape = (Shape3D)shapes[i]; 
            
            shape.getLocalToVworld(scene2World); 
            
            // With forceDuplicate true, appearance and geometry components are copied from the
            // source, so the edits below do not reach the source shape.
            Shape3D shape2 = (Shape3D)shape.cloneNode(true);
            ret.addChild(shape2);
            
            Appearance app = shape2.getAppearance();
            if(app == null) {
                shape2.setAppearance(bgApp);
            } else {
                // Existing attributes are changed in place rather than replaced, so their other
                // settings survive.
                PolygonAttributes pa2 = app.getPolygonAttributes();
                if(pa2 != null) {
                    pa2.setCullFace(PolygonAttributes.CULL_NONE);
                } else {
                    app.setPolygonAttributes(pa);
                }
            }
            
            Point3f cv = new Point3f();
            Vector3f raw = new Vector3f();
            for(int j=0;j<shape2.numGeometries();j++) {
                Geometry geometry = shape2.getGeometry(j);
                if( geometry instanceof GeometryArray ) {
                    GeometryArray ga = (GeometryArray) geometry;
                    int vc = ga.getVertexCount();
                    // Three floats per vertex (x, y, z), read from vertex 0, so the array covers
                    // the whole geometry.
                    float coords[] = new float[3 * vc];
                    ga.getCoordinates(0, coords);

                    // Transform the coord positions to world coordinates
                    int stride = 0;
                    int ls = 3;
                    // Steps through the flat array one vertex (three floats) at a time.
                    for (int l = stride; l < coords.length; l += ls) {
                        cv.x = coords[l + 0];
                        cv.y = coords[l + 1];
                        cv.z = coords[l + 2];

                        scene2World.transform(cv);

                        // Now project it, ensure the distance is 1.0
    			raw.set(cv);
        		// A vertex at the world origin has zero length and is left there, because
        		// normalizing it would give NaN; for example (3,0,4) has length 5 and becomes
        		// (0.6,0,0.8).
        		if(raw.lengthSquared() != 0) {
            		    raw.normalize();
        		    cv.set(raw);
        		}
        		
        		coords[l + 0] = cv.x;
        		coords[l + 1] = cv.y;
        		coords[l + 2] = cv.z;
                    }                        
                    ga.setCoordinates(0, coords);
                }
            }
        }
        return ret;
    }
    
    /**
     * Flattens the graph with traversInorder, then keeps the nodes that are instances of clazz,
     * subclasses included, in visit order; returns an empty array when none match.
     */
    protected static Object[] getNodesByType(Node node, Class clazz) {
        ArrayList nodes = new ArrayList();
        traversInorder(node, nodes);
        
        ArrayList al = new ArrayList();
        for(Iterator i = nodes.iterator(); i.hasNext(); ) {
            Node n = (Node) i.next();
            
            if(clazz.isInstance(n)) {
                al.add(n);
            }
        }
        Object objs[] = al.toArray(new Object[al.size()]);
        return objs;
    }

    /**
     * Appends each node before its children, then recurses into Group children in index order or
     * into a Link's SharedGroup when one is set; a SharedGroup reached through several Links is
     * visited once per Link, so its shapes are collected more than once.
     */
    protected static void traversInorder(Node node, ArrayList<Node> nodes) {
        nodes.add(node);
        if(node instanceof Group) { 
            Group g = (Group) node;

            for(int i=0;i<g.numChildren();++i) {
                traversInorder(g.getChild(i) , nodes);
            }
        } else if(node instanceof Link) {
            Link l = (Link) node;

            SharedGroup sg = l.getSharedGroup(); 
            if(sg != null) {
                traversInorder(sg, nodes);
            }
        }
    }    
}
