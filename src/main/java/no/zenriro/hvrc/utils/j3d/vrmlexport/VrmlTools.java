/*
 * Converts a Java 3D scene graph into VRML97 text and sends it through a Writer. Each toVRML97
 * call puts a fresh Writer over its sink, then writeToWriter resets the per-document state and
 * writes the optional header, lights, viewpoints and then the pruned graph. writePrunedGraph picks
 * the output form by node type and recurses. Groups go through appendChildren, which can turn a
 * group's children into a DEF model_/USE model_ block. Shapes hand their appearance and geometry
 * to the helper writers, all sharing one geometryIdMap per document.
 */
package no.zenriro.hvrc.utils.j3d.vrmlexport;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.appearance.AppearanceUtils;
import no.zenriro.hvrc.utils.j3d.extract.DataArrays;
import no.zenriro.hvrc.utils.j3d.extract.DataConverter;
import no.zenriro.hvrc.utils.j3d.extract.Extractor;
import no.zenriro.hvrc.utils.j3d.extract.Mesh;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.DistanceLOD;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.SharedGroup;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Texture2D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.ViewPlatform;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.java3d.utils.geometry.Cone;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.java3d.utils.geometry.Primitive;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * Converts a Java 3D scene graph to VRML97 text. One instance keeps state between calls: the
 * LOD switch map and the DEF/USE names stay; the shared group list, geometry ids and emitted model
 * names are reset for each write.
 */
public class VrmlTools {
    public final static String VRML97_HEADER = "#VRML V2.0 utf8";
	
    public static void main(String[] args) {
    	Converter.main(args);
    }

	/**
	 * A shared group's position in this list is its step_ number, so the first one seen becomes
	 * step_0. This list is cleared for each document, so the numbers start again at step_0 in
	 * every export.
	 */
	private List<SharedGroup> vrmlDEF = new ArrayList<SharedGroup>();

	private final boolean addHeader;
	private final boolean generateNormals;
	private final boolean useCoordIndexOnly;
	/**
	 * Read only when a new Writer is built, so a change takes effect at the next export.
	 */
	public boolean indent = true;
	/**
	 * Replaced at the start of every toVRML97 call.
	 */
	Writer writer = new Writer(new Writer.StringBuilderSink(), indent);
	/**
	 * Lets writePrunedGraph recognise the Switch driven by a DistanceLOD and write a VRML LOD in
	 * place of a Group.
	 */
	private final Map<Switch, DistanceLOD> distanceLODSwitches = new HashMap<Switch, DistanceLOD>();
	private final User user;
	/**
	 * Handed to GeometryWriter for every shape of one document, then replaced by writeToWriter for
	 * the next one.
	 */
	private Map<GeometryWriter.Key, Integer> geometryIdMap = new HashMap<GeometryWriter.Key, Integer>();

	// Map for optimize DEF/USE 
	private Map<Node, String> defUseMap = new HashMap<Node, String>();
	/**
	 * Names from defUseMap already written as DEF model_ in the current document; a later group
	 * with the same name gets USE instead.
	 */
	private List<String> existingDefs = new ArrayList<String>();
	
    public VrmlTools() {
        // No user, no generated normals, no coord-index-only output and no header.
        this(null, false, false, false);
    }
    
	public VrmlTools(User user, boolean generateNormals, boolean useCoordIndexOnly, boolean addHeader) {
		this.user = user;
		this.generateNormals = generateNormals;
		this.useCoordIndexOnly = useCoordIndexOnly;
		this.addHeader = addHeader;
    }

	/**
	 * Entries are added to any already present and kept across exports; appendChildren looks
	 * groups up here.
	 */
	public void setDefUseMappings(Map<Node,String> map){
		defUseMap.putAll(map);
	}
	
	public String toVRML97(Node n) {
		return toVRML97(n, null, null);
	}

	/**
	 * worldTransforms and definitions may be null, in which case no Viewpoint nodes are written.
	 */
	public String toVRML97(Node n, TransformGroup[] worldTransforms, Map<Object, String> definitions) {
		Writer.StringBuilderSink sink = new Writer.StringBuilderSink();
		writer = new Writer(sink, indent);
		writeToWriter(n, worldTransforms, definitions);
		return sink.getAsString();
	}

	/**
	 * Create text representation of nodes and write it to writer
	 * @param n The J3D content to represent
     * @param worldTransforms The J3D viewpoints to represent
	 * @param definitions Map between J3D TransfomGroups and names (DEF VRML
	 *            node name)
	 * @param printWriter The output writer
	 */
	public void toVRML97(Node n, TransformGroup[] worldTransforms, Map<Object, String> definitions, final PrintWriter printWriter) {
		writer = new Writer(new Writer.Sink() {
			@Override
			public void append(String str) {
				printWriter.print(str);
			}
		}, indent);
		writeToWriter(n, worldTransforms, definitions);
	}
	
	/**
	 * The order matters: the state is reset first, then lights and viewpoints are written before
	 * the scene graph.
	 */
	private void writeToWriter(Node n, TransformGroup[] worldTransforms, Map<Object, String> definitions) {
		geometryIdMap = new HashMap<GeometryWriter.Key, Integer>();
		existingDefs.clear();
		vrmlDEF.clear();
		
		if (addHeader) {
			writer.writeln(VRML97_HEADER);
			writer.newLine();
		}

		// Only a warning; Link nodes are still exported by inlining their shared group.
		if (SGUtils.getNodesByType(n, Link.class).length > 0)
			System.err.println("WARNING: node contains shared groups");

		// Set up DistanceLOD's and their Switches
		for (DistanceLOD lod : SGUtils.getNodesByType(n, DistanceLOD.class)) {
			// Only the first switch of each DistanceLOD is recorded, so only that Switch is
			// written as an LOD.
			Switch s = (Switch) lod.getSwitch(0);
			distanceLODSwitches.put(s, lod);
		}

		// Write lights
		LightWriter.writeLights(writer, user, n);

        writeViewpoints(worldTransforms, definitions);

		// hasName and the LOD switch set are given to the pruning step, which decides from them
		// which nodes the pruned tree keeps.
		PrunedNode prunedGraph = PrunedNode.createPrunedGraph(n, this::hasName, distanceLODSwitches.keySet());
		writePrunedGraph(prunedGraph);
	}

	/**
	 * With a null user, only a non-null defUseMap entry counts as a name.
	 */
	boolean hasName(Node n){
		if (defUseMap.get(n) != null) return true;
		if (user != null && DefWriter.isLegalName(user.getName(n))) return true;
		return false;
	}
	
	private Set<Node> getPruneExceptions() {
		HashSet<Node> exceptions = new HashSet<Node>();
		exceptions.addAll(defUseMap.keySet());
		return exceptions;
	}

    /**
     * Writes one Viewpoint per transform, in array order, using its world transform. The position
     * is left out when the translation is exactly the origin, because the epsilon is 0. The
     * orientation is left out when the axis-angle taken from the rotation quaternion has angle 0.
     */
    private void writeViewpoints(TransformGroup[] worldTransforms, Map<Object, String> definitions) {
        if (worldTransforms == null) return;
        for (TransformGroup wt : worldTransforms) {
            String def = (definitions == null) ? null : definitions.get(wt);
            DefWriter.writeDef(writer, user, def);
            writer.writeln("Viewpoint {");
            Mat4 t = SGUtils.getWorldTransform(wt);

            Vec3 pos = t.getTranslation();
            if (!pos.epsilonEquals(new Vec3(), 0)) {
            	writer.writeln(" position " + pos.x + " " + pos.y + " " + pos.z);
            }

            Quat4f q = new Quat4f();
            AxisAngle4f a = new AxisAngle4f();
            t.get(q);
            a.set(q);
            if (a.angle != 0) {
            	writer.writeln(" orientation " + a.x + " " + a.y + " " + a.z + " " + a.angle);
            }
            writer.writeln("}");
        }
    }

	/**
	 * Primitive, SharedGroup, Switch and TransformGroup are all Group subclasses, so they reach
	 * their own branches only because the Group test below matches the exact class name.
	 */
	private void writePrunedGraph(PrunedNode node) {
		Node n = node.node;
		if (n instanceof BranchGroup) {
			DefWriter.writeDef(writer, user, n);
			writer.start("Group {");
			appendChildren(node);
			writer.end("}");

		} else if (n.getClass().getSimpleName().equals("Group")) {
			DefWriter.writeDef(writer, user, n);
			writer.start("Group {");
			appendChildren(node);
			writer.end("}");

		} else if (n instanceof Primitive) {

			// An invisible primitive is skipped together with all of its children. Shape3D
			// children are dropped because the primitive itself is written as a VRML primitive.
			if ((n instanceof Box) || (n instanceof Cone) || (n instanceof Cylinder) || (n instanceof Sphere)) {
				Primitive prim = (Primitive) n;
				if (AppearanceWriter.isVisible(prim.getAppearance())) {
					DefWriter.writeDef(writer, user, n);
					writer.start("Shape {");

					AppearanceWriter.writeAppearance(writer, user, prim.getAppearance(), null);
					PrimitivesWriter.writePrimitive(writer, n);
					writer.end("}");

					for (PrunedNode ch : node.children) {
						if (!(ch.node instanceof Shape3D)) {
							writePrunedGraph(ch);
						}
					}
				}
			} else {
				// Any other Primitive subclass writes nothing of its own, only its children.
				for (PrunedNode ch : node.children) {
					writePrunedGraph(ch);
				}
			}
		} else if (n instanceof SharedGroup) {
			SharedGroup sg = (SharedGroup) n;
			// The index in vrmlDEF gives the name. The first shared group becomes DEF step_0 and
			// the second DEF step_1, and meeting the first one again writes USE step_0.
			if (!vrmlDEF.contains(sg)) {
				vrmlDEF.add(sg);
				writer.write("DEF step_");
				writer.write(vrmlDEF.indexOf(sg));
				writer.start(" Group {");
				appendChildren(node);
				writer.end("}");
			} else {
				writer.write("USE step_");
				writer.writeln(vrmlDEF.indexOf(sg));
			}

		} else if (n instanceof Switch) {
			// Each level is pruned again from the live Switch child rather than taken from
			// node.children, so every level is written whatever child is selected.
			if (distanceLODSwitches.containsKey(n)) {
				DistanceLOD lod = distanceLODSwitches.get(n);
				writer.start("LOD {");
				writer.start("range [");
				for (int i = 0; i < lod.numDistances(); i++) {
					writer.write(lod.getDistance(i)).write(" ");
				}
				writer.end("]");
				writer.start("level [");
				Group g = (Group) n;
				for (int i = 0; i < g.numChildren(); i++) {
					PrunedNode child = PrunedNode.createPrunedGraph(g.getChild(i), this::hasName, distanceLODSwitches.keySet());
					writePrunedGraph(child);
				}
				writer.end("]");
				writer.end("}");
			} else {
				// A plain Switch becomes a Group holding only the children that
				// SGUtils.isSwitchChildSelected reports.
				writer.start("Group {");
				writer.start("children [");
				for (PrunedNode ch : node.children) {
					if (SGUtils.isSwitchChildSelected(ch.node)) {
						writePrunedGraph(ch);
					}
				}
				writer.end("]");
				writer.end("}");
			}

		} else if (n instanceof TransformGroup) {
			writeTransformGroup(node);

		} else if (n instanceof Shape3D) {
			final Shape3D shape = (Shape3D) n;

			// Shapes in point mode are skipped. In line mode, GeometryArray geometry is turned
			// into lines by ToLines before it is written.
			int pm = AppearanceUtils.getPolygonMode(shape.getAppearance());
			if (AppearanceWriter.isVisible(shape.getAppearance()) && pm != PolygonAttributes.POLYGON_POINT) {
				for (int i = 0; i < shape.numGeometries(); i++) {
					Geometry g = shape.getGeometry(i);
					if (pm == PolygonAttributes.POLYGON_LINE && g instanceof GeometryArray) {
						GeometryArray ga = (GeometryArray) g;
						g = ToLines.toLines(ga);
					}
					// Geometry without per-vertex RGBA colors is written as it is. With them, a
					// mesh that hasUniformColors accepts is split into one Shape per color, and an
					// empty mesh writes nothing.
					if (!MeshPerColor.hasColor4(g)) {
						appendShape(shape, g);
					} else {
						DataArrays da = Extractor.extract((GeometryArray) g);
						Mesh mesh = new DataConverter(da).mesh;

						if (MeshPerColor.hasUniformColors(mesh)) {
							if (mesh.indexes.size() > 0) {
								Map<MeshPerColor.FloatArrayKey, Mesh> mp = MeshPerColor.buildMeshPerColor(mesh);
								DefWriter.writeDef(writer, user, shape);
								writer.start("Group {");
								writer.start("children [");
								for (Map.Entry<MeshPerColor.FloatArrayKey, Mesh> entry : mp.entrySet()) {
									GeometryArray g2 = entry.getValue().createGeometryArray();
										writer.start("Shape {");
										// The clone lets the material and transparency be replaced
										// without changing the scene's own appearance.
										Appearance appearance = (Appearance) shape.getAppearance()
												.cloneNodeComponent(false);
										// For example, c = (1, 0, 0, 0.25) gives diffuse color 1 0
										// 0 and transparency 0.75.
										float[] c = entry.getKey().array;
										appearance.setMaterial(new Material(new Color3f(), new Color3f(c),
												new Color3f(), new Color3f(), 0));
										appearance.setTransparencyAttributes(
												new TransparencyAttributes(TransparencyAttributes.BLENDED, 1 - c[3]));
										AppearanceWriter.writeAppearance(writer, user, appearance, g2);
										// The geometry still takes its AppearanceInformation from
										// the original appearance, not from the clone.
										GeometryWriter.writeGeometry(writer, g2,
												new GeometryWriter.AppearanceInformation(shape.getAppearance()),
										generateNormals, useCoordIndexOnly, geometryIdMap);
										writer.end("}");
								}
								writer.end("]");
								writer.end("}");
							}
						} else {
							appendShape(shape, g);
						}
					}
				}
			}
		} else if (n instanceof Link) {
			// Because the SharedGroup branch tracks vrmlDEF, a second Link to the same group
			// writes USE step_N.
			Link l = (Link) n;
			SharedGroup sg = l.getSharedGroup();
			PrunedNode prunedSG = PrunedNode.createPrunedGraph(sg, this::hasName, distanceLODSwitches.keySet());
			writePrunedGraph(prunedSG);

		} else if (n instanceof ViewPlatform) {
			// A ViewPlatform only gets an empty Viewpoint; the real viewpoints come from
			// writeViewpoints.
			writer.start("Viewpoint {");
			writer.end("}");

		} else if (n instanceof Light) {
			// we handle Lights elsewhere
		} else {
			// Fallback for unknown or unsupported nodes

			System.err.println("Unsupported node: " + n.getClass());
		}

	}

	/**
	 * Wraps the group's children in "children [ ]". When defUseMap names the group, say "a", the
	 * first group seen with that name writes DEF model_a Group with its children. Every later
	 * group named "a" writes only USE model_a and drops its own children.
	 */
	private void appendChildren(PrunedNode node) {
		Node n = node.node;
		Group g = (Group) n;
		writer.start("children [");
		if (defUseMap.containsKey(g)){
			if (existingDefs.contains(defUseMap.get(g))) {
				writer.writeln("USE model_" + defUseMap.get(g));
			} else {
				writer.start("DEF model_" + defUseMap.get(g) + " Group {");
				writer.start("children [");
				for (PrunedNode ch : node.children) {
					writePrunedGraph(ch);
				}
				writer.end("]");
				writer.end("}");
				existingDefs.add(defUseMap.get(g));
			}
			
		} else {
			for (PrunedNode ch : node.children) {
				writePrunedGraph(ch);
			}
		}
		writer.end("]");
	}

	/**
	 * Splits the local transform into translation, rotation and scale, and leaves out each part
	 * that equals the VRML default.
	 */
	private void writeTransformGroup(PrunedNode node) {
		TransformGroup n = (TransformGroup) node.node;
		Mat4 t = SGUtils.getTransform(n);

		boolean handedness = isLeftHanded(t);
		// For a mirrored matrix, y is flipped before the rotation is read so the quaternion comes
		// from an unmirrored basis. The sign is then put back on scale.y.
		if (handedness) {
			t.scale(1, -1, 1);
		}

		Vector3f tr = new Vector3f();
		Quat4f q = new Quat4f();
		AxisAngle4f a = new AxisAngle4f();
		t.get(tr);
		t.get(q);
		a.set(q);
		Vector3d scale = new Vector3d();
		t.getScale(scale);
		if (handedness) {
			scale.y *= -1;
		}

		DefWriter.writeDef(writer, user, n);
		writer.start("Transform {");
		if (!tr.equals(new Vector3f())) {
			writer.writeln("translation " + tr.x + " " + tr.y + " " + tr.z);
		}
		if (a.angle != 0) {
			writer.writeln("rotation " + a.x + " " + a.y + " " + a.z + " " + a.angle);
		}
		if (!scale.equals(new Vector3d(1, 1, 1))) {
			writer.writeln("scale " + scale.x + " " + scale.y + " " + scale.z);
		}
		appendChildren(node);
		writer.end("}");
	}

	/**
	 * Writes one Shape from the shape's own appearance and the given geometry, which may differ
	 * from the shape's stored geometry.
	 */
	private void appendShape(Shape3D shape, Geometry g) {
		DefWriter.writeDef(writer, user, shape);
		writer.start("Shape {");

		AppearanceWriter.writeAppearance(writer, user, shape.getAppearance(), g);
		GeometryWriter.writeGeometry(writer, g,
				new GeometryWriter.AppearanceInformation(shape.getAppearance()), generateNormals, useCoordIndexOnly, geometryIdMap);
		writer.end("}");
	}

	// The basis is mirrored when right x up points along forward
	private boolean isLeftHanded(Mat4 t) {
		Vec3 vA = new Vec3();
		Vec3 vB = new Vec3();
		Vec3 vC = new Vec3();
		vA.set(t.getRight());
		vB.set(t.getUp());
		vC.set(t.getForward());
		Vec3 cross = new Vec3();
		cross.cross_(vA, vB);
		// A zero dot product, as from a degenerate basis, counts as not mirrored.
		return (cross.dot(vC) > 0);
	}

	/**
	 * Gives DEF names and texture URLs to the writers; VrmlTools may hold null in its place.
	 */
	public interface User {
		/**
		 * Get name of shape/group
		 */
		String getName(Node n);

		/**
		 * Get path name of texture file
		 */
		String getTextureUrl(Texture2D t);
	}

	/**
	 * Gives no names and no texture URLs.
	 */
	public static class DefaultUser implements User {
		@Override
		public String getName(Node n) {
			return null;
		}

		@Override
		public String getTextureUrl(Texture2D t) {
			return null;
		}
	}
	
}
