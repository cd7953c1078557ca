package no.zenriro.hvrc.utils.j3d.clip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.utils.collection.IntList;
import no.zenriro.hvrc.utils.intersection.Intersection;
import no.zenriro.hvrc.utils.intersection.IntersectionType;
import no.zenriro.hvrc.utils.intersection.TupleUtil;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.SceneGraphPath;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point4f;
import org.jogamp.vecmath.TexCoord2f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Takes in a set of Shape3D objects and clips them against a set of planes, creating geometry according to the
 * parameters.
 */
public class ClippedModel {
	
	private final Map<Shape3D, List<GeometryArray>> oldGeomsMap = new HashMap<>();
	
	private boolean connectNonCircularClips = true;
	
	/**
	 * Every Shape3D under sceneGraph is clipped in place when the object is built. A null graph or
	 * plane array does nothing.
	 */
	public ClippedModel(BranchGroup sceneGraph, Point4f[] clipPlanes, Transform3D vworldTrans, boolean inside, boolean capped) {
		if (sceneGraph == null || clipPlanes == null) { return; }
		SGUtils.getPathsToType(sceneGraph, Shape3D.class, new SGUtils.NodeFilter(false, false)).forEach((path) -> {
			clipShape(path, clipPlanes, vworldTrans, inside, capped);
		});
	}
	
	/**
	 * The live map of each altered shape to the geometry that was removed from it.
	 */
	public Map<Shape3D, List<GeometryArray>> getOldGeomsMap() {
		return oldGeomsMap;
	}
	
	private void clipShape(SceneGraphPath shapePath, Point4f[] clipPlanes, Transform3D vworldTrans, boolean inside, boolean capped) {
		if (shapePath == null || !(shapePath.getObject() instanceof Shape3D)) { return; }
		Shape3D shape = (Shape3D)shapePath.getObject();
		Transform3D l2vworld = new Transform3D();
		shape.getLocalToVworld(l2vworld);
		// The result maps local coordinates into the frame of vworldTrans; the clip planes are
		// tested in that same frame.
		l2vworld.mul(vworldTrans, l2vworld);
		List<Point3f> currentCoords = new ArrayList<>();
		List<Vector3f> currentNormals = new ArrayList<>();
		List<TexCoord2f> currentTexCoords = new ArrayList<>();
		
		Appearance appearance = shape.getAppearance();
		boolean hasTexture = (appearance != null && appearance.getTexture() != null);
		
		if (appearance != null && appearance.getTextureUnitCount() > 0) {
			//TODO: implement handling for user texture coordinates?
			Logger.getLogger(getClass().getName()).log(Level.WARNING, ("WARNING - TextureUnitState not supported!"));
		}
		
		if (shape.numGeometries() > 1) {
			//TODO: handle multiple geometries
			Logger.getLogger(getClass().getName()).log(Level.WARNING, ("WARNING - Multiple geometries not supported!"));
		}
		Iterator<Geometry> iter = shape.getAllGeometries();
		while (iter.hasNext()) {
			Geometry geom = iter.next();
			if (!(geom instanceof GeometryArray)) { continue; }
			GeometryArray geomArray = (GeometryArray)geom;
			
			//Is there texture on this thing?
			hasTexture = ((geomArray.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_2) == GeometryArray.TEXTURE_COORDINATE_2);
			if ((geomArray.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_3) == GeometryArray.TEXTURE_COORDINATE_3 ||
					(geomArray.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_4) == GeometryArray.TEXTURE_COORDINATE_4) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, ("WARNING - TEXTURE_COORDINATE_3 or TEXTURE_COORDINATE_4 not supported!"));
			}
				
				// Converting to indexed triangles and then unindexing leaves a flat list where
				// every three coordinates form one triangle. clipAgainstPlane relies on that and
				// steps by 3.
				GeometryInfo info =  new GeometryInfo(geomArray);
				info.convertToIndexedTriangles();
				info.unindexify();
				
				//We can get a Triangle array now, after doing these operations
				if (info.getGeometryArray() instanceof TriangleArray) {
					TriangleArray tArray = (TriangleArray)info.getGeometryArray();

					Point3f[] coords = new Point3f[tArray.getVertexCount()];
					Vector3f[] normals = new Vector3f[coords.length];
					TexCoord2f[] texCoords = new TexCoord2f[coords.length];
					for (int i=0; i < coords.length; ++i) {
						coords[i] = new Point3f();
						normals[i] = new Vector3f();
						texCoords[i] = new TexCoord2f();
					}
					
					// The arrays were filled with new objects first because these getters copy
					// values into existing instances.
					tArray.getCoordinates(0,coords);
					if ((tArray.getVertexFormat() & GeometryArray.NORMALS) == GeometryArray.NORMALS) {
						tArray.getNormals(0,normals);
					}
					if (hasTexture) {
						// Without a texture coordinate set the tex coords stay at the zero values
						// created above.
						if (geomArray.getTexCoordSetCount() > 0) {
							tArray.getTextureCoordinates(0,0,texCoords);
						}
					}
					
					currentCoords.addAll(Arrays.asList(coords));
					currentNormals.addAll(Arrays.asList(normals));
					currentTexCoords.addAll(Arrays.asList(texCoords));
				}
		}
		
		//Transform points
		transformPoints(l2vworld, currentCoords);
		
		//Create map of point infos
		Map<Point3f, PointInfo> pointInfoMap = new HashMap<>();
		// The map is keyed by position value. Vertices that share a position keep only the normal
		// and tex coord of the last one stored.
		for (int i=0; i < currentCoords.size(); ++i) {
			if (hasTexture) {
				pointInfoMap.put(currentCoords.get(i), new PointInfo(currentCoords.get(i), currentNormals.get(i), currentTexCoords.get(i)));
			}
			else {
				pointInfoMap.put(currentCoords.get(i), new PointInfo(currentCoords.get(i), currentNormals.get(i), null));
			}
		}
				
		//No intersection?
		if (Intersection.shapeCoordsIntersectsPlanes(IntersectionType.PARTLY, currentCoords, clipPlanes) == IntersectionType.NONE) {
			//NO SENSE IN CLIPPING AGAINST EVERY SINGLE PLANE
			//BUT WHEN KEEPING THE INSIDE WE DO NEED TO REMOVE THE ORIGINAL GEOMETRY
			if (inside) {
				// A shape with no intersection lies wholly outside, so keeping the inside means
				// dropping all of it.
				removeAndSaveGeometries(shape);
			}
			
			return;
		}
		
		ClipResult result = new ClipResult();
		// Every triangle starts inside. Each plane then keeps only its positive side, so after all
		// planes the inside set is the intersection of the positive half-spaces, and outside
		// collects whatever any plane cut away.
		result.insideTriangleCoords.addAll(currentCoords);
		
		for (Point4f plane : clipPlanes) {
			clipShapeAgainstPlane(result, plane, inside, capped, pointInfoMap);
		}
		
		//Add clip plane stuff to outside when capped and not keeping inside
		if (!inside && capped) {
			// When the outside is kept, the cap closes the cut and is part of the outside
			// geometry.
			result.outsideTriangleCoords.addAll(result.clipPlanesCoords);
		}
		
		//Find the coords we want to build a new geom from
		List<Point3f> toUse = new ArrayList<>();
		if (inside) {
			toUse.addAll(result.insideTriangleCoords);
		}
		else { //Use outside when the user wants that
			toUse.addAll(result.outsideTriangleCoords);
		}

		//If we are keeping the inside and there is something left outside, or if we are getting the inside and we still have stuff inside, we
		//need to create a new geometry. Otherwise the original geometry is kept.
		if ((inside && !result.outsideTriangleCoords.isEmpty()) || (!inside && !result.insideTriangleCoords.isEmpty())) {
			//BUT WE MAY ONLY WANT ONE OR THE OTHER (e.g., if there is NOTHING inside or outside, DON'T ADD ANY NEW GEOMETRY)
			if ((inside && result.insideTriangleCoords.isEmpty()) || (!inside && result.outsideTriangleCoords.isEmpty())) {
				// Everything ended up on the discarded side, so the shape is left with no
				// geometry.
				removeAndSaveGeometries(shape);
			}
			else {
				//We DO have something to add.  So create a new geometry and set the coords, normals, tex coords array.
				removeAndSaveGeometries(shape);
				
				//Set data
				Vector3f[] newNormals = new Vector3f[toUse.size()];
				TexCoord2f[] newTexCoords = hasTexture ? (new TexCoord2f[toUse.size()]) : null;
				for (int i=0; i < toUse.size(); ++i) {
					// Lookups match by coordinate value, not identity, so every point, including
					// clipped and cap points, must be found here before the inverse transform
					// below moves it.
					PointInfo pointInfo = pointInfoMap.get(toUse.get(i));
					if (pointInfo == null) {
						System.err.println(getClass() + " - Missing point info for point: " + toUse.get(i));
						newNormals[i] = new Vector3f();
						continue;
					}
					newNormals[i] = pointInfo.normal;
					if (hasTexture) {
						newTexCoords[i] = pointInfo.texCoord;
					}
				}
				
				//Set coordinates (these were the transformed coords for the shape, so we need to transform back to its own space)
				l2vworld.invert();
				toUse.forEach((point) -> {
					l2vworld.transform(point);
				});
				
				//Now make a new geom and add it to the shape
				Point3f[] coordsArray = toUse.toArray(new Point3f[toUse.size()]);
				TriangleArray newArray = new TriangleArray(coordsArray.length,TriangleArray.COORDINATES | TriangleArray.NORMALS | TriangleArray.TEXTURE_COORDINATE_2);
				newArray.setCoordinates(0, coordsArray);
				newArray.setNormals(0, newNormals);
				if (newTexCoords != null) {
					newArray.setTextureCoordinates(0, 0, newTexCoords);
				}
				GeometryInfo newInfo = new GeometryInfo(newArray);
				newInfo.convertToIndexedTriangles();
				shape.addGeometry(newInfo.getIndexedGeometryArray());
				
				//If not capped, we need to make the
				//polygon visible from every side
				if (!capped) {
					if (appearance == null) {
						appearance = new Appearance();
						shape.setAppearance(appearance);
					}
					PolygonAttributes attribs = appearance.getPolygonAttributes();
					if (attribs == null) {
						attribs = new PolygonAttributes();
					}
					// Without a cap the cut leaves an open surface, so back faces must be drawn as
					// well.
					attribs.setCullFace(PolygonAttributes.CULL_NONE);
					appearance.setPolygonAttributes(attribs);
				}
			}
		}
	}
	
	private void removeAndSaveGeometries(Shape3D shape) {
		//KEEP OLD GEOMETRIES
		List<GeometryArray> geoms = new ArrayList<>();
		for (int i=0; i < shape.numGeometries(); ++i) {
			if (shape.getGeometry(i) instanceof GeometryArray) {
				geoms.add((GeometryArray)shape.getGeometry(i));
			}
		}
		// Only GeometryArray instances are saved, and a second save for the same shape replaces
		// the first.
		oldGeomsMap.put(shape, geoms);
		
		//Now remove the geometry from the shape; we may be adding some new geometry, but we may not
		shape.removeAllGeometries();
	}

	private void clipShapeAgainstPlane(ClipResult result, Point4f plane, boolean inside, boolean capped, Map<Point3f, PointInfo> pointInfoMap) {
		//If we do not keep the inside, we have to care about the previously clipped face
		if (!inside && capped) {
			// In outside mode the cap built for earlier planes is clipped by this plane too. Only
			// its positive part is kept, and capped is passed as false so the cap does not produce
			// a cap of its own.
			if (!result.clipPlanesCoords.isEmpty()) {
				ClipResult intermediate = new ClipResult();
				
				//We need to compute the new face AGAINST the new plane
				intermediate.currentCoords.addAll(result.clipPlanesCoords);
				clipAgainstPlane(intermediate, plane, true, false, pointInfoMap);
				
				result.clipPlanesCoords.clear();
				result.clipPlanesCoords.addAll(intermediate.insideTriangleCoords);
			}
		}
		
		//Set up current coords and begin clipping
		result.currentCoords.clear();
		// The previous inside set becomes the input for this plane. The outside list is not
		// cleared, so cut pieces accumulate across planes.
		result.currentCoords.addAll(result.insideTriangleCoords);
		result.insideTriangleCoords.clear();
		clipAgainstPlane(result, plane, inside, capped, pointInfoMap);
	}
	
	private void clipAgainstPlane(ClipResult result, Point4f plane, boolean inside, boolean capped, Map<Point3f, PointInfo> pointInfoMap) {
		ClipStrip clipStrip;
		
		//Triangle class
		Triangle tri;
		
		//We need some persistent lists of points to hold the values we find during these calculations
		List<Point3f> posPoints = new ArrayList<>();
		List<Point3f> negPoints = new ArrayList<>();
		List<Point3f> planePoints = new ArrayList<>();
		
		//Make a temporary vector too
		Vector3f tmp = new Vector3f();
		
		//Set up clip strip container
		List<ClipStrip> strips = new ArrayList<>();
		
		for (int i=0; i < result.currentCoords.size(); i+=3) {	
			//Get triangle vertices
			tri = new Triangle(result.currentCoords.get(i), result.currentCoords.get(i+1), result.currentCoords.get(i+2));
			
			clipStrip = null;
			
			posPoints.clear();
			negPoints.clear();
			planePoints.clear();
			
			//Check each point
			float p;
			for (Point3f point : tri.vertices) {
				//Use the plane equation for this
				p = Intersection.pointInsidePlane(point, plane);
				// A signed plane value within 0.0001 of zero counts as lying on the plane.
				// Positive values are kept as inside.
				if (MathUtils.isEqual(p, 0.0f, 0.0001f)) {
					planePoints.add(point);
				}
				else {
					if (p > 0.0f) { //Positive
						posPoints.add(point);
					}
					else { //Negative
						negPoints.add(point);
					}
				}
			}
			
			//Is someone on the plane here?  Then we'll add them to one side for the calculations that follow
			if (!planePoints.isEmpty()) {
				// Plane points join whichever side already has points. A triangle lying wholly on
				// the plane has no positive points, so it is treated as outside.
				if (posPoints.isEmpty()) {
					//All points are negative or are on the plane
					negPoints.addAll(planePoints);
				}
				else {
					//All points are positive or are on the plane
					posPoints.addAll(planePoints);
				}

				//Add the edge to the set if we have 2 points here
				if (planePoints.size() == 2) {
					ClipStrip newStrip = new ClipStrip();
					newStrip.add(planePoints.get(0));
					newStrip.add(planePoints.get(1));
					clipStrip = newStrip;
				}
			}
			
			//Fully/partially inside
			if (negPoints.isEmpty()) {
				//FULLY_INSIDE
				result.insideTriangleCoords.add(tri.vertices[0]);
				result.insideTriangleCoords.add(tri.vertices[1]);
				result.insideTriangleCoords.add(tri.vertices[2]);
			}
			else if (posPoints.isEmpty()) {
				//FULLY_OUTSIDE
				result.outsideTriangleCoords.add(tri.vertices[0]);
				result.outsideTriangleCoords.add(tri.vertices[1]);
				result.outsideTriangleCoords.add(tri.vertices[2]);
			}
			else { //PARTIALLY_IN/OUT
				//Compute new points
				Point3f n0 = null;
				Point3f n1 = null;
				
				//Triangles
				Triangle insideA;
				Triangle insideB;
				Triangle outsideTri;
				
				// With one positive point there are always two negative points, and the reverse
				// holds in the else branch, because triangles with no negative point or no
				// positive point were handled above.
				if (posPoints.size() == 1) {
					//One point positive => INSIDE
					//Two points negative => OUTSIDE
					
					//Get first intersection
					tmp.sub(negPoints.get(0),posPoints.get(0));
					// The ray starts at the positive point and runs along the unnormalized edge
					// vector toward the negative point.
					n0 = Intersection.rayPlaneIntersection(plane, posPoints.get(0), tmp); //CALCULATION SHOULD BE OK HERE (NO PARALLEL)
					
					//Calculate t for this point
					float t = n0.distance(negPoints.get(0)) / negPoints.get(0).distance(posPoints.get(0));
					
					//Interpolate normal
					Vector3f n = new Vector3f();
					n.interpolate(
						pointInfoMap.get(negPoints.get(0)).normal,
						pointInfoMap.get(posPoints.get(0)).normal,
						t
					);
					
					//Interpolate uv
					TexCoord2f interpolatedTexCoord = null;
					// The tex coord is interpolated only when the negative endpoint has one; all
					// stored tex coords are null when the shape has no texture.
					if (pointInfoMap.get(negPoints.get(0)).texCoord != null) {
						interpolatedTexCoord = new TexCoord2f();
						interpolatedTexCoord.interpolate(
							pointInfoMap.get(negPoints.get(0)).texCoord,
							pointInfoMap.get(posPoints.get(0)).texCoord,
							t
						);
					}
					
					//Store values
					pointInfoMap.put(n0, new PointInfo(n0, n, interpolatedTexCoord));
					
					//Get second intersection
					tmp.sub(negPoints.get(1),posPoints.get(0));
					n1 = Intersection.rayPlaneIntersection(plane, posPoints.get(0), tmp); //CALCULATION SHOULD BE OK HERE (NO PARALLEL)
					
					//Calculate t for this point
					t = n1.distance(negPoints.get(1)) / negPoints.get(1).distance(posPoints.get(0));
					
					//Interpolate normal
					n = new Vector3f();
					n.interpolate(
						pointInfoMap.get(negPoints.get(1)).normal,
						pointInfoMap.get(posPoints.get(0)).normal,
						t
					);
					
					//Interpolate uv
					interpolatedTexCoord = null;
					if (pointInfoMap.get(negPoints.get(1)).texCoord != null) {
						interpolatedTexCoord = new TexCoord2f();
						interpolatedTexCoord.interpolate(
							pointInfoMap.get(negPoints.get(1)).texCoord,
							pointInfoMap.get(posPoints.get(0)).texCoord,
							t
						);
					}
					
					//Store values
					pointInfoMap.put(n1, new PointInfo(n1, n, interpolatedTexCoord));
					
					//One inside triangle
					insideA = new Triangle(n0, posPoints.get(0), n1);
					insideA.checkVertexOrder(tri);
					result.insideTriangleCoords.addAll(Arrays.asList(insideA.vertices));
					
					//Two outside triangle
					outsideTri = new Triangle(negPoints.get(0), n0, negPoints.get(1));
					outsideTri.checkVertexOrder(tri);
					result.outsideTriangleCoords.addAll(Arrays.asList(outsideTri.vertices));
					
					outsideTri = new Triangle(negPoints.get(1),n0, n1);
					outsideTri.checkVertexOrder(tri);
					result.outsideTriangleCoords.addAll(Arrays.asList(outsideTri.vertices));
				}
				else {
					//Two points positive => INSIDE
					//One point negative => OUTSIDE
					
					//Get first intersection
					tmp.sub(posPoints.get(0),negPoints.get(0));
					n0 = Intersection.rayPlaneIntersection(plane, negPoints.get(0), tmp); //CALCULATION SHOULD BE OK HERE (NO PARALLEL)
					
					//Calculate t for this point
					float t = n0.distance(posPoints.get(0)) / posPoints.get(0).distance(negPoints.get(0));
					
					//Interpolate normal
					Vector3f n = new Vector3f();
					n.interpolate(
						pointInfoMap.get(posPoints.get(0)).normal,
						pointInfoMap.get(negPoints.get(0)).normal,
						t
					);
					
					//Interpolate uv
					TexCoord2f interpolatedTexCoord = null;
					if (pointInfoMap.get(posPoints.get(0)).texCoord != null) {
						interpolatedTexCoord = new TexCoord2f();
						interpolatedTexCoord.interpolate(
							pointInfoMap.get(posPoints.get(0)).texCoord,
							pointInfoMap.get(negPoints.get(0)).texCoord,
							t
						);
					}
					
					//Store values
					pointInfoMap.put(n0, new PointInfo(n0, n, interpolatedTexCoord));

					//Get second intersection
					tmp.sub(posPoints.get(1),negPoints.get(0));
					n1 = Intersection.rayPlaneIntersection(plane, negPoints.get(0), tmp); //CALCULATION SHOULD BE OK HERE (NO PARALLEL)
					
					//Calculate t for this point
					t = n1.distance(posPoints.get(1)) / posPoints.get(1).distance(negPoints.get(0));
					
					//Interpolate normal
					n = new Vector3f();
					n.interpolate(
						pointInfoMap.get(posPoints.get(1)).normal,
						pointInfoMap.get(negPoints.get(0)).normal,
						t
					);
					
					//Interpolate uv
					interpolatedTexCoord = null;
					if (pointInfoMap.get(posPoints.get(1)).texCoord != null) {
						interpolatedTexCoord = new TexCoord2f();
						interpolatedTexCoord.interpolate(
							pointInfoMap.get(posPoints.get(1)).texCoord,
							pointInfoMap.get(negPoints.get(0)).texCoord,
							t
						);
					}
					
					//Store values
					pointInfoMap.put(n1, new PointInfo(n1, n, interpolatedTexCoord));
					
					//One outside triangle
					outsideTri = new Triangle(negPoints.get(0), n0, n1);
					outsideTri.checkVertexOrder(tri);
					result.outsideTriangleCoords.addAll(Arrays.asList(outsideTri.vertices));
					
					//Two inside triangles
					insideA = new Triangle(n1,n0,posPoints.get(0));
					insideA.checkVertexOrder(tri);
					result.insideTriangleCoords.addAll(Arrays.asList(insideA.vertices));
					
					insideB = new Triangle(n1, posPoints.get(0), posPoints.get(1));
					insideB.checkVertexOrder(tri);
					result.insideTriangleCoords.addAll(Arrays.asList(insideB.vertices));
				}	
				
				//Guaranteed 2 intersection points here
				ClipStrip newStrip = new ClipStrip();
				newStrip.add(n0);
				newStrip.add(n1);
				clipStrip = newStrip;
			}
			
			//If a clip strip was computed, we need to handle it
			if (clipStrip != null) {
				//Add strip to set
				if (!strips.isEmpty()) {
					//Join if possible, otherwise add to set
					boolean joined = false;
					// A strip joins the first existing strip that accepts it, in a single pass.
					// Strips that only become connectable later are merged in close().
					for (ClipStrip otherStrip : strips) {
						if (otherStrip.join(clipStrip)) {
							joined = true;
							break;
						}
					}
					if (!joined) {
						strips.add(clipStrip);
					}
				}
				else { //Nothing to join to, just add the strip
					strips.add(clipStrip);
				}
			}
		}
		
		//If TRUE, we need to close the strip(s) and do whatever stuff to actually
		//fill out the polygon.  Otherwise, we keep the strip(s) in the set
		//as we clip against the other planes.  This guarantees that we are not
		//closing anything while only casting SOME set of triangles.
		if (capped && strips.size() > 0) {
			close(result, strips, plane, inside);
		}
	}
	
	private void close(ClipResult result, List<ClipStrip> strips, Point4f plane, boolean inside) {
		//Return if nothing to do
		if (strips.isEmpty()) { return; }
		
		//Plane normal
		Vector3f planeNormal = new Vector3f(plane.x, plane.y, plane.z);
		
		//Make sure all strips are joined together as much as possible
		for (int i=0; i < strips.size(); ++i) {
			ClipStrip toJoin = strips.get(i);
			
			//Join strips with this one
			for (int j=i+1; j < strips.size(); ++j) {
				ClipStrip potential = strips.get(j);
				
				//We don't care about the return value, because each join
				//will happen at most once for each strip.
				potential.join(toJoin);
			}
		}
		
		//Get strips that are actually used
		List<ClipStrip> usedStrips = new ArrayList<>();
		for (ClipStrip strip : strips) {
			if (strip.isEmpty()) { continue; }
			usedStrips.add(strip);
		}
		
		//Map is used for keeping track of inner/outer polygons created
		Map<ClipStrip, Polygon> polyMap = new HashMap<>();
		
		//If we have more than one strip, we need to handle inner/outer polygons.
		//Basically, we want to compute bounding boxes of all the resulting strips and
		//determine which bounding boxes overlap with one another; if they do,
		//we need to check if these strips are within the other.  That and contour direction
		//tells us if we have an outer or inner polygon.  It is a little exhaustive,
		//but this is only done when an external plane causes two distinct strips
		//to be formed meaning this should not happen much in practice.
		if (usedStrips.size() > 1) {
			//Check for outer polygons (possible inner - we can run this loop twice, but keep in mind that
			//this is a special case loop and should probably not be compute-hogging).  For outer polygons,
			//we basically check if some strip was contained by another strip such that the bounding box
			//test is true and the actual strip check is true.  This basically corresponds to an
			//outer polygon having some inner polygons whose bounding boxes and strips are within it.
			for (int t=0; t < usedStrips.size(); ++t) {
				//We want to find all potential outer poly strips, so start with one and see if we
				//should add it as an outer polygon.  Also, we only care about circular strips at
				//this point.  Non-circular strips will be merged into a final box at the end; insides
				//and outsides can join together later.
				ClipStrip outlineCandidate = usedStrips.get(t);
				// Strips already marked as a hole are never used as an outline, so only one level
				// of nesting is built.
				if (outlineCandidate.hole) { continue; }
				if (!outlineCandidate.circular) { continue; }
				Point3f[] bb0 = TupleUtil.getBoundingBox(outlineCandidate);
				for (int u=t+1; u < usedStrips.size(); ++u) {
					//Get next possible hole to compare with, can't be the same as the outline strip
					ClipStrip holeCandidate = usedStrips.get(u);
					if (holeCandidate.hole) { continue; }
					if (!holeCandidate.circular) { continue; }
					Point3f[] bb1 = TupleUtil.getBoundingBox(holeCandidate);
					
					//Check if bounding boxes intersect or touch, and then do the big check
					if (Intersection.boundingBoxesIntersectsOrAreAdjacent(bb0[0], bb0[1], bb1[0], bb1[1])) {
						//We know the bounding boxes intersect at this point, but we need to make sure
						//hole does not extend beyond the outline.  If we just look at the bounding box
						//dimensions of where the hole fits in the outline, the final hole can intersect
						//only the AABB of the outline and not the actual strip itself.  This check goes
						//against our assumption that there can be no intersections between circular strips,
						//so any such intersection is an error condition that would cause a bad render.

						//Check if bb0 is "bigger" than bb1.  If bb0 is bigger, perhaps the hole is
						//inside of it, but we check the strip itself to be sure.
						if (computeBBVolumeOrArea(bb0) > computeBBVolumeOrArea(bb1)) {
							//Check if the hole is inside the outline
							if (checkInside(outlineCandidate, holeCandidate)) {
								//Do create/insert on polygon map
								Polygon poly = null;
								if (polyMap.containsKey(outlineCandidate)) {
									poly = polyMap.get(outlineCandidate);
								}
								else {
									poly = new Polygon();
									poly.outline = outlineCandidate;
									polyMap.put(outlineCandidate, poly);
									outlineCandidate.polygon = true;
								}
								poly.holes.add(holeCandidate);
								holeCandidate.hole = true;
							}
						}
						else {
							//bb1 is "bigger" than bb0.  Again, perhaps the
							//hole is inside of it, but check strips to make sure.
							if (checkInside(holeCandidate, outlineCandidate)) {
								//Do create/insert on polygon map
								Polygon poly = null;
								if (polyMap.containsKey(holeCandidate)) {
									poly = polyMap.get(holeCandidate);
								}
								else {
									poly = new Polygon();
									poly.outline = holeCandidate;
									polyMap.put(holeCandidate, poly);
									holeCandidate.polygon = true;
								}
								poly.holes.add(outlineCandidate);
								outlineCandidate.hole = true;
							}
						}
					}
				}
			}
			
			//Collect the non-hole strips that were not part of another polygon.
			//Connect remaining strips together.
			List<ClipStrip> nonCircularStrips = new ArrayList<>();
			for (ClipStrip strip : usedStrips) {
				//We don't want holes here
				if (strip.polygon || strip.hole) { continue; }
				
				//Non-circular strips are connected together below
				if (!strip.circular && connectNonCircularClips) {
					nonCircularStrips.add(strip);
					continue;
				}
				
				//A circular strip here means we have an outer polygon
				Polygon poly = new Polygon();
				poly.outline = strip;
				polyMap.put(strip, poly);
				strip.polygon = true;
			}	
			
			//Connect non-circular strips
			if (nonCircularStrips.size() >= 2) {
				//Connect strips together
				ClipStrip merged = nonCircularStrips.get(0);
				for (int i=1; i < nonCircularStrips.size(); ++i) {
					ClipStrip next = nonCircularStrips.get(i);
					ClipStrip connect = new ClipStrip();
					connect.add(merged.getLast());
					connect.add(next.getFirst());
					
					float minDist = TupleUtil.distance(merged.getLast(), next.getFirst());

					if (TupleUtil.distance(merged.getLast(),next.getLast()) < minDist) {
						minDist = TupleUtil.distance(merged.getLast(),next.getLast());
						connect.clear();
						connect.add(merged.getLast());
						connect.add(next.getLast());
					}
					if (TupleUtil.distance(merged.getFirst(),next.getFirst()) < minDist) {
						minDist = TupleUtil.distance(merged.getFirst(),next.getFirst());
						connect.clear();
						connect.add(merged.getFirst());
						connect.add(next.getFirst());
					}
					if (TupleUtil.distance(merged.getFirst(),next.getLast()) < minDist) {
						connect.clear();
						connect.add(merged.getFirst());
						connect.add(next.getLast());
					}
					merged.join(connect);

					merged.join(next);
				}
				
				//Create a polygon to hold this new strip; we do not need to check for holes in this case
				Polygon poly = new Polygon();
				poly.outline = merged;
				polyMap.put(merged, poly);
				merged.polygon = true;
			}
			else if (nonCircularStrips.size() == 1) {
				//Make a polygon for this stray strip
				Polygon poly = new Polygon();
				poly.outline = nonCircularStrips.get(0);
				polyMap.put(nonCircularStrips.get(0), poly);
				nonCircularStrips.get(0).polygon = true;
			}
		}
		else if (usedStrips.size() == 1) {
			//Make polygon for this
			Polygon poly = new Polygon();
			poly.outline = usedStrips.get(0);
			polyMap.put(usedStrips.get(0), poly);
			usedStrips.get(0).polygon = true;
		}
		
		//Compute total number of coordinates
		int coordCount = 0;
		for (Polygon poly : polyMap.values()) {
			coordCount += poly.getCoordinateCount();
		}
		
		//Set up front side coords for geom info (using polygon representation now - in theory, we should have ALL of the coordinates)
		Point3f[] clipCoords = new Point3f[coordCount];
		
		//Now set up the rest of the geometry info - contour count is 1 per outline, and 1 per contained holes
		int[] contourCounts = new int[polyMap.size()];
		IntList stripCounts = new IntList();
		int index = 0;
		int i=0;
		// Coordinates, strip counts and contour counts all come from iterating polyMap.values() in
		// the same order with no changes to the map in between, so the three arrays stay aligned.
		for (Polygon poly : polyMap.values()) {
			contourCounts[i] = poly.getContourCounts();
			++i;
			stripCounts.append(poly.getStripCounts());
			
			//## OUTLINE ##
			//Initialize possible flipping by computing normal and directioning this based
			//on the inside value
			Vector3f outlineNormal = TupleUtil.getNormal(poly.outline);
			// The outline is reversed when its normal points the wrong way for the chosen side:
			// away from the plane normal when inside is kept, and along it otherwise.
			if ((inside && TupleUtil.dot(outlineNormal, planeNormal) > 0.0f) ||
					(!inside && TupleUtil.dot(outlineNormal, planeNormal) < 0.0f)) {
				Collections.reverse(poly.outline);
			}
			
			//Set coordinates for this polygon's outline
			for (Tuple3f point : poly.outline) {
				clipCoords[index] = (Point3f) point;
				++index;
			}
			
			//## HOLES ##
			//For holes, we just need to reverse the direction of hole normals based on the
			//plane normal
			for (ClipStrip strip : poly.holes) {
				Vector3f holeNormal = TupleUtil.getNormal(strip);
				if ((inside && TupleUtil.dot(holeNormal, planeNormal) > 0.0f) ||
					(!inside && TupleUtil.dot(holeNormal, planeNormal) < 0.0f)) {
					Collections.reverse(strip);
				}
				
				//Set coordinates for this polygon's hole
				for (Tuple3f point : strip) {
					clipCoords[index] = (Point3f) point;
					++index;
				}
			}
		}
		
		//Create the geometry
		int[] stripCountArray = stripCounts.toArray();
		// GeometryInfo triangulates the polygon array, with holes, when the geometry array is
		// requested.
		GeometryInfo info = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		info.setStripCounts(stripCountArray);
		info.setContourCounts(contourCounts);
		info.setCoordinates(clipCoords);
		GeometryArray geomArray = info.getGeometryArray();
		Point3f[] coords = new Point3f[geomArray.getValidVertexCount()];
		for (i=0; i < coords.length; ++i) {
			coords[i] = new Point3f();
		}
		geomArray.getCoordinates(0,coords);
		
		//Find the normal of the geometry
		Vector3f geomNormal = TupleUtil.getNormal(Arrays.copyOf(coords, 3));
		int n = 3;
		// The loop searches for a triangle whose normal is exactly parallel to the plane normal,
		// trying each group of three in turn. If none matches, the last triangle tried is used.
		while ((geomNormal.length() == 0.0f || Math.abs(TupleUtil.dot(geomNormal, planeNormal)) != 1.0f) && n < coords.length) {
			geomNormal = TupleUtil.getNormal(Arrays.copyOfRange(coords, n, n+3));
			n += 3;
		}
		
		//Get the plane normal.  Depending on inside flag, we need to get the face right
		List<Point3f> addCoords = Arrays.asList(coords);
		// Reversing the whole list reverses the winding of every triangle; Arrays.asList writes
		// the reversal through to coords.
		if (inside) {
			//We're good to go if this is all true
			if (TupleUtil.dot(geomNormal, planeNormal) > 0.0f) {
				//Flip, bro
				Collections.reverse(addCoords);
			}
			result.insideTriangleCoords.addAll(addCoords);
		}
		else {
			//We're good to go if this is all true
			if (TupleUtil.dot(geomNormal, planeNormal) < 0.0f) {
				//Flip, bro
				Collections.reverse(addCoords);
			}
			result.clipPlanesCoords.addAll(addCoords);
			result.insideTriangleCoords.addAll(addCoords); //Need to clip against old stuff too
		}
	}
	
	private float computeBBVolumeOrArea(Point3f[] bbox) {
		if (bbox == null || bbox.length != 2) { return 0.0f; }
		// Extents near zero are skipped, so a box flat against an axis plane returns its area. For
		// example, extents 2, 0 and 3 give 6. If every extent is zero the result is 1.
		float[] dims = new float[] {bbox[1].x-bbox[0].x, bbox[1].y-bbox[0].y, bbox[1].z-bbox[0].z};
		float a = 1.0f;
		for (int i=0; i < dims.length; ++i) {
			if (!MathUtils.isEqual(0.0f, dims[i], 1e-05f)) {
				a *= dims[i];
			}
		}
		return a;
	}
	
	/**
	 * Triangulates the outline; the hole counts as inside only if every one of its points lies in
	 * some outline triangle.
	 */
	private boolean checkInside(ClipStrip outline, ClipStrip hole) {
		//Outline needs at least 3 points
		if (outline == null || hole == null || outline.size() < 3) {
			System.err.println("Warning - couldn't do inside check on clip strips: " + outline + " **AND** " + hole);
			return false;
		}
		
		Point3f[] outlineArray = outline.toArray(new Point3f[outline.size()]);
		GeometryInfo outlineInfo = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		outlineInfo.setStripCounts(new int[] {outline.size()});
		outlineInfo.setContourCounts(new int[] {1});
		outlineInfo.setCoordinates(outlineArray);
		GeometryArray outlineGeomArray = outlineInfo.getGeometryArray();
		//Coords should already be transformed by the world transform (the strips they came from were)
		Point3f[] triCoords = new Point3f[outlineGeomArray.getValidVertexCount()];
		for (int i=0; i < triCoords.length; ++i) {
			triCoords[i] = new Point3f();
		}
		outlineGeomArray.getCoordinates(0,triCoords);
		
		//Check each point of the hole against each tri
		for (Tuple3f hPoint : hole) {
			//Check tris
			boolean inTri = false;
			// The triangulated coordinates come in groups of three.
			for (int i=0; i < triCoords.length; i+=3) {
				Triangle tri = new Triangle(triCoords[i],triCoords[i+1], triCoords[i+2]);
				
				if (Intersection.pointInsideTriangle(hPoint,tri.vertices)) {
					inTri = true;
					break;
				}
			}
			
			//Did we get a point that wasn't in the outline?
			if (!inTri) {
				return false;
			}
		}
		
		return true;
	}
	
	private void transformPoints(Transform3D transform, List<Point3f> points) {
		points.forEach((point) -> {
			transform.transform(point);
		});
	}
	
	//###########
	// INTERNALS
	//###########
	private class ClipStrip extends LinkedList<Tuple3f> {
		private final float epsilon = 0.0001f;
		
		public boolean polygon = false;
		public boolean hole = false;
		public boolean circular = false;
		
		/**
		 * Merges toJoin at a matching endpoint, within epsilon, in one of four orientations,
		 * reversing it when needed. On success toJoin is emptied and true is returned. Flags on
		 * toJoin are not carried over.
		 */
		public boolean join(ClipStrip toJoin) {
			if (toJoin == null || toJoin.size() < 2) { return false; } //need 2 to join
			
			//Check for a degenerate strip
			if (toJoin.size() == 2 && toJoin.get(0).epsilonEquals(toJoin.get(1), epsilon)) {
				toJoin.clear();
				return true;
			}
			
			//Check if already contains
			if (toJoin.size() == 2 && contains(toJoin)) {
				toJoin.clear();
				return true;
			}
			
			//For joining clip strips, we need 1-2 or 2-1
			boolean result = false;
			
			//1-2 joining
			if (toJoin.getFirst().epsilonEquals(getLast(), epsilon)) {
				//Check for circular
				if (toJoin.getLast().epsilonEquals(getFirst(), epsilon)) {
					circular = true;
				}
				
				toJoin.removeFirst();
				addAll(toJoin);
				toJoin.clear();
				result = true;
			}
			else if (toJoin.getLast().epsilonEquals(getFirst(), epsilon)) {
				//Check for circular
				if (toJoin.getFirst().epsilonEquals(getLast(), epsilon)) {
					circular = true;
				}
				
				toJoin.removeLast();
				addAll(0, toJoin);
				toJoin.clear();
				result = true;
			}
			else if (toJoin.getLast().epsilonEquals(getLast(), epsilon)) {
				//Check for circular
				if (toJoin.getFirst().epsilonEquals(getFirst(), epsilon)) {
					circular = true;
				}
				
				toJoin.removeLast();
				Collections.reverse(toJoin);
				addAll(toJoin);
				toJoin.clear();
				result = true;
			}
			else if (toJoin.getFirst().epsilonEquals(getFirst(), epsilon)) {
				//Check for circular
				if (toJoin.getLast().epsilonEquals(getLast(), epsilon)) {
					circular = true;
				}
				
				toJoin.removeFirst();
				Collections.reverse(toJoin);
				addAll(0, toJoin);
				toJoin.clear();
				result = true;
			}
			
			//If we are still in a circle, remove the duplicate coord for opening
			if (result && getFirst().epsilonEquals(getLast(), epsilon)) {
				removeLast();
			}
			
			return result;
		}
		
		/**
		 * Matches the two points as a consecutive pair in either order. The pair that wraps from
		 * the last point to the first is not tested.
		 */
		private boolean contains(ClipStrip strip) {
			if (strip.size() != 2) { return false; }
			for (int i=0; i < size()-1; ++i) {
				if ((strip.get(0).epsilonEquals(get(i), epsilon) &&
						strip.get(1).epsilonEquals(get(i+1), epsilon)) ||
					(strip.get(0).epsilonEquals(get(i+1), epsilon) &&
							strip.get(1).epsilonEquals(get(i), epsilon))) {
					return true;
				}
			}
			
			return false;
		}
	}
	
	private class Polygon {
		public ClipStrip outline;
		public List<ClipStrip> holes = new ArrayList<>();
		
		public int getContourCounts() {
			return holes.size() + 1;
		}
		
		/**
		 * The outline count comes first and then each hole, the same order in which close() writes
		 * the coordinates.
		 */
		public int[] getStripCounts() {
			int[] stripCounts = new int[getContourCounts()];
			stripCounts[0] = outline.size();
			for (int i=0; i < holes.size(); ++i) {
				ClipStrip hole = holes.get(i);
				stripCounts[i+1] = hole.size();
			}
			return stripCounts;
		}
		
		public int getCoordinateCount() {
			int coordCount = 0;
			if (outline != null) {
				coordCount += outline.size();
			}
			for (ClipStrip strip : holes) {
				coordCount += strip.size();
			}
			
			return coordCount;
		}

		@Override
		public String toString() {
			return "Polygon{" + "outline=" + outline + ", holes=" + holes + '}';
		}
	}
	
	/**
	 * currentCoords is the input for the current plane. The inside and outside lists hold flat
	 * triangle lists of three points per triangle.
	 */
	private class ClipResult {
		//These are coords which are actually set via this process
		public List<Point3f> currentCoords = new ArrayList<>();
		public List<Point3f> insideTriangleCoords = new ArrayList<>();
		public List<Point3f> outsideTriangleCoords = new ArrayList<>();
		
		//This is used to keep track of the clip face
		public List<Point3f> clipPlanesCoords = new ArrayList<>();
	}
	
	private class Triangle {
		public final Point3f[] vertices = new Point3f[3];
		
		/**
		 * Vertices are copied, so reordering or reusing them never changes the caller's points.
		 */
		public Triangle(Point3f v0, Point3f v1, Point3f v2) {
			vertices[0] = new Point3f(v0);
			vertices[1] = new Point3f(v1);
			vertices[2] = new Point3f(v2);
		}
		
		public void checkVertexOrder(Triangle orig) {
			//If normals are not parallel, flip vertex 0 and vertex 2
			if (!MathUtils.isEqual(TupleUtil.dot(TupleUtil.getNormal(orig.vertices),TupleUtil.getNormal(vertices)),1.0f,0.0001f)) {
				Point3f[] temp = vertices.clone();
				vertices[0] = temp[2];
				vertices[2] = temp[0];
			}
		}
	
		@Override
		public String toString() {
			return "Triangle: " + vertices[0] + " : " + vertices[1] + " : " + vertices[2];
		}
	}
	
	private class PointInfo {
		public Point3f coord;
		public Vector3f normal;
		public TexCoord2f texCoord;
		
		public PointInfo(Point3f coord, Vector3f normal, TexCoord2f texCoord) {
			this.coord = coord;
			this.normal = normal;
			this.texCoord = texCoord;
		}

		@Override
		public String toString() {
			return "PointInfo{" + "coord=" + coord + ", normal=" + normal + ", texCoord=" + texCoord + '}';
		}
	}
}
