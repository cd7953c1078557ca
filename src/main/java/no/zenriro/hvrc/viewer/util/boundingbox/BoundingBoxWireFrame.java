/*
 * Draws the twelve edges of an axis-aligned box as a line shape whose corners and colour can
 * change after the shape is live. The constructor builds an eight-vertex, 24-index line array and
 * a coloured appearance, then calls update to place the corners. setColor and update later rewrite
 * the colour and the corners in place.
 */
package no.zenriro.hvrc.viewer.util.boundingbox;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;

public class BoundingBoxWireFrame extends Shape3D {

	/**
	 * Corners from the last box read; update with null reuses them, and before any box has been
	 * read they sit at the origin.
	 */
	private Point3d upperP3d=new Point3d();
	private Point3d lowerP3d=new Point3d();
	IndexedLineArray geom;
	double[] coordinates = new double[24];

	/**
	 * Pairs of corner numbers: the first eight close the ring at the lower y, the next eight close
	 * the ring at the upper y, and the last eight join corner i to corner i + 4.
	 */
	int[] indices = {0, 1, 1, 2, 2, 3, 3, 0, 4, 5, 5, 6, 6, 7, 7, 4, 0, 4, 1, 5, 2, 6, 3, 7};

   public BoundingBoxWireFrame(BoundingBox bbox, Color3f color) {
      // This set the coordinates to all (0,0,0) by default
      geom = new IndexedLineArray(8, GeometryArray.COORDINATES, 24);
      geom.setCapability(IndexedLineArray.ALLOW_COORDINATE_WRITE);
      geom.setCapability(GeometryArray.ALLOW_COUNT_WRITE);
      geom.setCoordinates(0, coordinates);
      geom.setCoordinateIndices(0, indices);
      setGeometry(geom);
      
      Appearance geomApp = new Appearance();
      // Together with ALLOW_COLOR_WRITE and ALLOW_APPEARANCE_READ, this lets setColor change the
      // colour on a live shape.
      geomApp.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
  		ColoringAttributes colorAtt = new ColoringAttributes(color, ColoringAttributes.SHADE_GOURAUD);  		
  		colorAtt.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);

  		geomApp.setColoringAttributes(colorAtt);

 		RenderingAttributes ra = new RenderingAttributes();   		
    	ra.setDepthTestFunction(RenderingAttributes.LESS_OR_EQUAL);

    	geomApp.setRenderingAttributes(ra);  	            
		geomApp.setLineAttributes(new LineAttributes(2.0f, LineAttributes.PATTERN_SOLID, true));			   						   																		  							  	 			  			
  		setAppearance(geomApp);

		update(bbox);		
		setCapability(Shape3D.ALLOW_APPEARANCE_READ);
   }
   
  public void setColor(Color3f color){
  		this.getAppearance().getColoringAttributes().setColor(color);    	  		
  }		


  public void update(BoundingBox bbox) {
     if (bbox != null) {
       bbox.getUpper(upperP3d);
       bbox.getLower(lowerP3d);
     }
	
	 // Example: a box from (0,0,0) to (1,2,3) puts corner 0 at (0,0,3) and corner 3 at (0,0,0),
	 // and corners 4 to 7 repeat corners 0 to 3 at y = 2.
	 coordinates = new double[]{lowerP3d.x, lowerP3d.y, upperP3d.z,
								upperP3d.x, lowerP3d.y, upperP3d.z,
								upperP3d.x, lowerP3d.y, lowerP3d.z,
								lowerP3d.x, lowerP3d.y, lowerP3d.z,
								lowerP3d.x, upperP3d.y, upperP3d.z,
								upperP3d.x, upperP3d.y, upperP3d.z,
								upperP3d.x, upperP3d.y, lowerP3d.z,
								lowerP3d.x, upperP3d.y, lowerP3d.z};
	geom.setCoordinates(0, coordinates);
  }

}
