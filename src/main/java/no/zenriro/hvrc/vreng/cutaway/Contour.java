package no.zenriro.hvrc.vreng.cutaway;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.tools.Polygon.Point;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineStripArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.vecmath.Color3f;

/**
 * Polygon made of strips. The first strip is the outer boundary and the rest are its holes.
 */
public class Contour {	
	public List<Strip> holes = new ArrayList<Strip>();
	
	// TODO Pooling of GeometryInfo and Interleaved data array?
	public GeometryInfo createGeometryInfo(VertexFormat vertexFormat, Vec3 normal) {
		// Component 2 of the vertex format holds the normals
		boolean hasNormals = vertexFormat.has(2);

		// XXX Can we safely pool the contigousPoints list?
		List<Point> contigousPoints = new ArrayList<Point>();
		// Points are appended in strip order, so stripCounts below matches the vertex order in the
		// interleaved array.
		for (Strip strip:holes) {
			contigousPoints.addAll(strip.points);
		}
		
		// XXX Pooling large arrays is an unfunny exercise but it could make a lot of sense
		float[] interleaved = EdgeSoup.createInterleaved(contigousPoints);
		
		if (hasNormals) { // XXX Make these local to this contour?
			int normalOffset = vertexFormat.getInterleavedOffset(2);
			int stride = vertexFormat.getComponentCount();
			// Writes the same normal into every vertex, starting at the normal offset and stepping
			// one vertex at a time. With stride 6 and offset 3 it fills indices 3-5, 9-11 and so
			// on.
			for (int i=normalOffset; i<interleaved.length; i+=stride) {
				interleaved[i+0] = normal.x;
				interleaved[i+1] = normal.y;
				interleaved[i+2] = normal.z;
			}
		}
		
		GeometryInfo info = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		int[] stripCounts=new int[holes.size()];
		for (int i=0; i<holes.size(); i++) stripCounts[i]=holes.get(i).size();
		info.setStripCounts(stripCounts);
		// A single contour holds all strips, so GeometryInfo treats strip 0 as the outline and
		// strips 1..n-1 as holes.
		info.setContourCounts(new int[]{holes.size()});
		vertexFormat.set(info, interleaved);
		
		// Prints the whole vertex array to stderr on every call.
		System.err.println("Contour.createGeometryInfo "+holes.size());
		System.err.println("  stripCounts: "+Arrays.toString(stripCounts));
		System.err.println("  interleaved: "+interleaved.length+" "+Arrays.toString(interleaved));
		return info;
	}
	
	public void createVis() {
		Shape3D s3d = new Shape3D();
		Color[] c = new Color[]{Color.WHITE, Color.RED, Color.GREEN, Color.BLUE}; 
		int i = 0;
		for (Strip strip:holes) {
			// Strips are coloured white, red, green and blue, in list order, repeating after blue.
			Color3f colf = new Color3f((c[i++ % c.length]).getColorComponents(null));
			LineStripArray lsa = new LineStripArray(strip.size(), GeometryArray.COORDINATES|GeometryArray.COLOR_3, new int[]{strip.size()});
			float[] coord = new float[strip.size()*3];
			float[] color = new float[strip.size()*3];
			for (int j=0; j<strip.size(); j++) {
				Point p = strip.points.get(j);
				coord[j*3+0]=p.coord.x;
				coord[j*3+1]=p.coord.y;
				coord[j*3+2]=p.coord.z;
				color[j*3+0]=colf.x;
				color[j*3+1]=colf.y;
				color[j*3+2]=colf.z;
			}
			lsa.setCoordinates(0, coord);
			lsa.setColors(0, color);
			s3d.addGeometry(lsa);
		}
		// The strips go into the shared static debug group, which only CutAwayModel.main attaches
		// to a universe.
		CutAwayModel.debugBG.addChild(SGUtils.wrapInBrancGroup(new Node[]{s3d}));
	}
	
	public static void main(String[] args) {
		CutAwayModel.main(args);
	}
}
