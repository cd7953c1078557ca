/*
 * Converts a Java 3D scene graph into Ogre-style XML: one scene document, one mesh document for
 * each supported shape geometry, and material script text. The constructor runs the whole export.
 * It starts the scene root, then walks the graph recursively. TransformGroups become nested nodes
 * carrying position, quaternion and scale. Each Shape3D gets a new material from generateMaterial
 * and, for each of its geometries, a mesh built by generateGeometry and appendTriangles; point,
 * spot and directional lights become light elements. Results collect in sceneElem, meshFiles and
 * materials, and the static write saves them to a folder; the name and material counters are
 * shared across one walk.
 */
package no.zenriro.hvrc.utils.j3d.ogreexport;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.ExamineBehavior;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.extract.Combiner;
import no.zenriro.hvrc.utils.j3d.vrmlexport.TextureWriterUser;
import no.zenriro.hvrc.utils.j3d.vrmlexport.VrmlTools;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.xml.XMLAttribute;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLElementWriter;

import org.jdesktop.j3d.loaders.vrml97.VrmlLoader;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.DistanceLOD;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.IndexedQuadArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.IndexedTriangleFanArray;
import org.jogamp.java3d.IndexedTriangleStripArray;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PointLight;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.SpotLight;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.Texture2D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.TriangleFanArray;
import org.jogamp.java3d.TriangleStripArray;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Color4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.TexCoord2f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

public class OgreExporter {

	/**
	 * Ends every line of the material script text, so the written model.material uses the
	 * platform's line separator.
	 */
	private static final String NEWLINE = System.getProperties()
			.getProperty("line.separator");
	/**
	 * When true, appendTriangles computes normals for geometry whose vertex format has no NORMALS
	 * bit.
	 */
	private final boolean generateNormals;
	private static final boolean useCoordIndexOnly = true;
	private final Map<Switch, int[]> switchChoices = new HashMap<Switch, int[]>();
	private final Map<Switch, DistanceLOD> distanceLODSwitches = new HashMap<Switch, DistanceLOD>();
	/**
	 * Supplies node names and texture URLs; it is null for the one-argument constructor, so names
	 * fall back to "NameN" and no texture_unit is ever written.
	 */
	private final VrmlTools.User user;

	// xml
	private int nextName = 1;
	/**
	 * Numbers material names as "Material.1", "Material.2" and so on; it advances on every
	 * generateMaterial call, so each Shape3D gets its own material even when appearances are
	 * shared.
	 */
	private int nextMaterial = 1;

	// ogre
	public XMLElement sceneElem = null;
	/**
	 * Key is the mesh base name, written out as key + ".mesh.xml"; the value is that mesh's root
	 * element.
	 */
	public final Map<String, XMLElement> meshFiles = new HashMap<String, XMLElement>();
	/**
	 * Material name to full script text; write concatenates every value into model.material.
	 */
	public final Map<String, String> materials = new HashMap<String, String>();
	/**
	 * A cache where geometry and appearance are stored to detect reuse
	 */
	private Map<Geometry, Object> cache = new HashMap<Geometry, Object>();
	/**
	 * Filled by generateMaterial, mapping an appearance to the last material name made for it.
	 */
	Map<Appearance, String> appCache = new HashMap<Appearance, String>();

	/**
	 * Exports with no source of names or textures and without normal generation.
	 */
	public OgreExporter(Node node) {
		this(node, null, false);
	}

	// generate normals on the fly from the given geometry.
	public OgreExporter(Node node, VrmlTools.User user, boolean generateNormals) {
		this.user = user;
		this.generateNormals = generateNormals;
		// The export runs here, after user and generateNormals are assigned, because the walk
		// reads both; sceneElem, meshFiles and materials are complete once the constructor
		// returns.
		generate(node);
	}

	/**
	 * The graph's top node hangs under a plain unnamed "node" element inside "nodes", followed by
	 * the externals and environment sections.
	 */
	private void generate(Node node) {
		sceneElem = XMLElement.create("scene", "",
				"formatVersion=1.0.0");
		XMLElement nodesElem = sceneElem.createChild("nodes");
		Node startNode = node;
		Node childNode = startNode;
		XMLElement startNodeElem = nodesElem.createChild("node");

		// Only a warning: Link is not a Group, so getChildren gives it no children and generate
		// has no branch for it, meaning content reached only through a Link is not exported.
		if (SGUtils.getNodesByType(node, Link.class).length > 0){
			System.err.println("WARNING: node contains shared groups");
		}
		
		generate(startNodeElem, childNode, 0);
		
		XMLElement externalsElem = sceneElem.createChild("externals");
		// Points the scene at model.material, the file write produces, where the submesh material
		// names are defined.
		externalsElem.createChild("item", "", "type=material")
			.createChild("file", "", "name=model.material");
		
		XMLElement environmentElem = sceneElem.createChild("environment");
		environmentElem.createChild("colourAmbient", "", "r=0.0 g=0.0 b=0.0");
		environmentElem.createChild("colourBackground", "", "r=0.05 g=0.22 b=0.4");
	}

	/**
	 * Returns the children that would be rendered: for a Switch only the selected ones, for any
	 * other Group all of them, and for a leaf an empty list.
	 */
	private List<Node> getChildren(Node node) {
		ArrayList<Node> children = new ArrayList<Node>();

		if (node instanceof Switch) {
			Switch s = (Switch) node;
			BitSet mask = s.getChildMask();
			// When the switch is not driven by its child mask, a mask is built that is all set
			// (CHILD_ALL), all clear (CHILD_NONE) or holds only the chosen child's bit.
			if (s.getWhichChild() != Switch.CHILD_MASK) {
				mask = new BitSet(s.numChildren());
				mask.set(0, mask.size(), s.getWhichChild() == Switch.CHILD_ALL);
				// Example: whichChild 2 with four children leaves the mask all clear after the
				// CHILD_ALL test and then sets bit 2, so only child 2 is exported; CHILD_NONE is
				// negative and sets no bit. The mask may be longer than numChildren, but the loop
				// reads only up to numChildren.
				if (s.getWhichChild() >= 0) {
					mask.set(s.getWhichChild());
				}
			}

			for (int i = 0; i < s.numChildren(); i++) {
				if (mask.get(i)) {
					children.add(s.getChild(i));
				}
			}
		} else if (node instanceof Group) {
			Group s = (Group) node;
			for (int i = 0; i < s.numChildren(); i++) {
				children.add(s.getChild(i));
			}
		}
		return children;
	}

	/**
	 * Writes an entity naming shapeName.mesh under the given element and returns a new mesh root;
	 * for any other geometry type, such as lines or points, it returns null, which the caller
	 * skips.
	 */
	private XMLElement generateGeometry(XMLElement xmlParentNode,
			Geometry geom, String shapeName, String shapeMaterial,
			Appearance app) {
		XMLElement xmlMesh = null; // result!

		// generate entity
		if (cache.containsKey(geom)) {
			System.out.println("cache hit");
		} else {
			// A repeated geometry is still exported again as a separate mesh; the cache only
			// prints that it has been seen.
			cache.put(geom, app); // remember geometry and appearance
		}

		if (geom instanceof IndexedTriangleArray
				|| geom instanceof IndexedQuadArray
				|| geom instanceof IndexedTriangleStripArray
				|| geom instanceof IndexedTriangleFanArray
				|| geom instanceof TriangleStripArray
				|| geom instanceof TriangleFanArray
				|| geom instanceof TriangleArray || geom instanceof QuadArray) {

			xmlParentNode.createChild("entity", "",
					"name=" + shapeName + " meshFile=" + shapeName + ".mesh");
			xmlMesh = XMLElement.create("mesh");
			
			// Each mesh holds exactly one submesh, and usesharedvertices=false puts the vertex
			// buffer inside that submesh.
			appendTriangles(xmlMesh.createChild("submeshes").createChild("submesh", "","material=" + shapeMaterial + " usesharedvertices=false"), (GeometryArray) geom, app);

		} else {
			System.err.println("unsupported geometry : " + geom);
		}
		return xmlMesh;
	}

	private void appendTriangles(XMLElement xmlSubMesh, GeometryArray geom,
			Appearance app) {
		// extract points from "geom" here
		Mat4 texTransform = new Mat4();

		GeometryInfo gi = new GeometryInfo(geom);
		// Unindexing first makes every attribute per-corner, so that converting to indexed
		// triangles can merge strips, fans and quads into one triangle list; a quad, for example,
		// becomes two triangles with six indices.
		gi.unindexify();
		gi.convertToIndexedTriangles();

		// NormalGenerator writes its normals into gi, so they are present in the array fetched
		// next.
		if (generateNormals && (geom.getVertexFormat() & GeometryArray.NORMALS) == 0) {
			NormalGenerator ng = new NormalGenerator();
			ng.generateNormals(gi);
			System.out.println("generateing normals");
		}

		IndexedTriangleArray vgeom = null;
		// The fourth argument, useCoordIndexOnly, gives all attributes the single coordinate index
		// array. Vertex i's position, colour, normal and uv therefore all sit at index i, so faces
		// can use coordinate indices alone and the vertex loop can read every attribute by i.
		vgeom = (IndexedTriangleArray) gi.getIndexedGeometryArray(false,
				false,
				false,
				true,
				false);

		int numVerts = vgeom.getValidVertexCount();
		float[] coords = new float[numVerts * 3];
		vgeom.getCoordinates(vgeom.getInitialVertexIndex(), coords);
		
		int numCoordIndices = vgeom.getValidIndexCount();

		// write triangles to XMLElement
		int[] coordinateIndices = new int[numCoordIndices];
		vgeom.getCoordinateIndices (
				vgeom.getInitialIndexIndex(), coordinateIndices);

		String vbDeclaration = "positions=true";
		// Each face uses three consecutive indices, so twelve indices give count=4.
		XMLElement faces = xmlSubMesh.createChild("faces", "", "count=" + (numCoordIndices/3));
		for (int i = 0; i < coordinateIndices.length; i+=3){
			faces.createChild("face", "", "v1=" + coordinateIndices[i] + " v2=" + coordinateIndices[i+1] + " v3=" + coordinateIndices[i+2]);
		}

		// write vertices to XMLElement
		boolean useColor3 = (vgeom.getVertexFormat() & GeometryArray.COLOR_4) == GeometryArray.COLOR_3;
		// COLOR_4's bits include COLOR_3's, so masking with COLOR_4 gives exactly COLOR_3 only for
		// RGB data; at most one of useColor3 and useColor4 holds, and colours_diffuse is declared
		// at most once.
		Color3f col = new Color3f();
		if (useColor3)
			vbDeclaration += " colours_diffuse=true";

		boolean useColor4 = (vgeom.getVertexFormat() & GeometryArray.COLOR_4) == GeometryArray.COLOR_4;
		Color4f col4 = new Color4f();
		if (useColor4)
			vbDeclaration += " colours_diffuse=true";

		boolean useNormal = (vgeom.getVertexFormat() & GeometryArray.NORMALS) != 0;
		Vec3 normal = new Vec3();
		if (useNormal)
			vbDeclaration += " normals=true";

		boolean useUV = (vgeom.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_2) != 0;
		TexCoord2f uv = new TexCoord2f();

		if (useUV) {
			// One texture coordinate set is declared, and only set 0 is read for each vertex.
			vbDeclaration += " texture_coords=1";
			// If the appearance has no TextureAttributes, texTransform stays at its default value.
			if (app != null && app.getTextureAttributes() != null)
				app.getTextureAttributes().getTextureTransform(texTransform);
		}
		// An identity transform is dropped so that no multiplication is done for each vertex.
		if (new Mat4().equals(texTransform))
			texTransform = null; // make future compaires faster.

		float u, v;

		
		Vec3 texPoint = new Vec3();
		// vertexcount equals numVerts, the number of vertex elements the loop below adds.
		XMLElement vb = xmlSubMesh.createChild("geometry", "", "vertexcount=" + numVerts)
				.createChild("vertexbuffer", "", vbDeclaration);
		
		
		// for each vertex
		for (int i = 0; i < numVerts; i++) {
			XMLElement vertex = vb.createChild("vertex");

			// "positions="
			vertex.createChild("position", "", "x=" + coords[i * 3 + 0]
					+ " y=" + coords[i * 3 + 1] + " z=" + coords[i * 3 + 2]);

			// RGB colours are written with an alpha of 1.0 so both colour cases give four
			// components.
			if (useColor3) {
				vgeom.getColor(i, col);
				vertex.createChild("colour_diffuse").addAttribute(
						new XMLAttribute("value", col.x + " " + col.y + " "
								+ col.z + " 1.0"));
			} else if (useColor4) {
				vgeom.getColor(i, col4);
				vertex.createChild("colour_diffuse").addAttribute(
						new XMLAttribute("value", col4.x + " " + col4.y + " "
								+ col4.z + " " + col4.w));
			}

			// "normals="
			if (useNormal) {
				vgeom.getNormal(i, normal);
				vertex.createChild("normal", "",
						"x=" + normal.x + " y=" + normal.y + " z=" + normal.z);
			}

			// "texture_coords=1"
			if (useUV) {
				// :coord_set=0
				vgeom.getTextureCoordinate(0, i, uv);
				
				// transform using the VRML texture matrix
				if (texTransform != null) {
					// The uv is lifted to a point with z 0 so that the matrix's translation
					// applies, then brought back to 2D.
					texPoint.set(uv.x, uv.y, 0f);
					texTransform.transformAsPoint(texPoint);
					uv.set(texPoint.x, texPoint.y);
				}

				// invert v to move the uv origin to the top left corner,
				// where u is successively increased to the right and v
				// successively lower down the image.
				u = uv.x;
				// Example: v 0.25 in the source becomes 0.75 here.
				v = 1f - uv.y;
				vertex.createChild("texcoord", "", "u=" + u + " v=" + v);
			}
		}

	}

	/*
	 * <material name = "m14"> <ambient>0.05496 0.03473 0.036398</ambient>
	 * <diffuse>0.05496 0.03473 0.036398</diffuse>
	 * <specular>0.233 0.148 0.155</specular> <shininess>0.07</shininess>
	 * <emission>0 0 0</emission>
	 * <texture>DefaultAppearance_texImage.rgb</texture> </material> ...
	 */
	private String generateMaterial(Appearance appearance) {
		// Builds nested material, technique and pass blocks, closed by the three braces at the
		// end; a null appearance gives an empty pass. Every call makes a new name, even for an
		// appearance it has already seen.
		StringBuilder sb = new StringBuilder();

		String mname = getNextMaterial();
		sb.append("material ").append(mname).append(NEWLINE);
		sb.append("{").append(NEWLINE);
		sb.append("receive_shadows on").append(NEWLINE);
		sb.append("technique").append(NEWLINE);
		sb.append("{").append(NEWLINE);
		sb.append("pass").append(NEWLINE);
		sb.append("{").append(NEWLINE);

		if (appearance != null) {
			// Transparency
			TransparencyAttributes ta = appearance.getTransparencyAttributes();
			boolean isAlphaMaterial = ta != null
					&& ta.getTransparencyMode() != TransparencyAttributes.NONE;
			// Example: transparency 0.3 gives alpha 0.7, which becomes the fourth value of every
			// colour line below.
			float alpha = isAlphaMaterial ? (1f - ta.getTransparency()) : 1f;

			// Material is used to set color of shape
			Material m = appearance.getMaterial();
			// Without a Material, the colours come from a newly constructed default Material.
			if (m == null)
				m = new Material();
			Color3f color = new Color3f();

			m.getAmbientColor(color);
			sb.append("   ambient " + color.x + " " + color.y + " " + color.z
					+ " " + alpha).append(NEWLINE);

			m.getDiffuseColor(color);
			// Only when there is no Material does the ColoringAttributes colour replace the
			// diffuse colour; ambient, specular and emissive still use the default Material.
			if (appearance.getMaterial() == null
					&& appearance.getColoringAttributes() != null)
				appearance.getColoringAttributes().getColor(color);
			sb.append("   diffuse " + color.x + " " + color.y + " " + color.z
					+ " " + alpha).append(NEWLINE);

			m.getSpecularColor(color);
			// Specular carries shininess as a fifth value after the alpha.
			sb.append(
					"   specular " + color.x + " " + color.y + " " + color.z
							+ " " + alpha + " " + m.getShininess()).append(
					NEWLINE);

			m.getEmissiveColor(color);
			sb.append("   emissive " + color.x + " " + color.y + " " + color.z
					+ " " + alpha).append(NEWLINE);

			sb.append("   " + "normalise_normals on").append(NEWLINE);
			sb.append("   " + "cull_hardware " + getCullHardware(appearance))
					.append(NEWLINE);
			if (isAlphaMaterial)
				sb.append("   " + "scene_blend alpha_blend").append(NEWLINE);

			// Texture filtering is written only when a URL is found, which needs a user and a
			// Texture2D.
			String texture = appearance != null ? getTextureURL(appearance
					.getTexture()) : null;
			if (texture != null) {
				sb.append("   texture_unit").append(NEWLINE);
				sb.append("   {").append(NEWLINE);
				sb.append("      texture ").append(texture).append(NEWLINE);
				sb.append("      ").append(generateFiltering(appearance))
						.append(NEWLINE);
				sb.append("   }").append(NEWLINE);
			}
		}

		sb.append("}").append(NEWLINE);
		sb.append("}").append(NEWLINE);
		sb.append("}").append(NEWLINE);

		materials.put(mname, sb.toString());
		appCache.put(appearance, mname);
		return mname;
	}

	/**
	 * CULL_FRONT maps to anticlockwise and CULL_NONE to none; CULL_BACK, and an appearance with no
	 * PolygonAttributes, give clockwise.
	 */
	private String getCullHardware(Appearance appearance) {
		String result = "clockwise";
		if (appearance.getPolygonAttributes() != null) {
			PolygonAttributes p = appearance.getPolygonAttributes();
			if (p.getCullFace() == PolygonAttributes.CULL_FRONT) {
				result = "anticlockwise";
			} else if (p.getCullFace() == PolygonAttributes.CULL_NONE) {
				result = "none";
			}
		}
		return result;
	}

	/**
	 * Produces "filtering" followed by three words: minification, magnification and mip filter.
	 * For example, min MULTI_LEVEL_LINEAR with mag BASE_LEVEL_LINEAR gives "filtering linear
	 * linear linear". The texture is non-null here because the caller needs a Texture2D to get a
	 * URL.
	 */
	private String generateFiltering(Appearance appearance) {
		Texture texture = appearance.getTexture();
		String txt = "filtering";
		int minFilter = texture.getMinFilter();
		// minification
		switch (minFilter) {
		case Texture.FASTEST:
		case Texture.BASE_LEVEL_POINT:
		case Texture.MULTI_LEVEL_POINT:
			txt += " point";
			break;
		default:
			txt += " linear";
		}
		// magnification
		switch (texture.getMagFilter()) {
		case Texture.FASTEST:
		case Texture.BASE_LEVEL_POINT:
			txt += " point";
			break;
		default:
			txt += " linear";
		}
		// mipmapping
		switch (minFilter) {
		case Texture.NICEST:
		case Texture.MULTI_LEVEL_POINT:
		case Texture.MULTI_LEVEL_LINEAR:
			txt += " linear";
			break;
		default:
			txt += " none";
		}
		return txt;
	}

	/**
	 * Null when there is no user or the texture is not a Texture2D, which includes a null texture.
	 */
	private String getTextureURL(Texture texture) {
		String textureUrl = null;
		if (user != null) {
			if (texture instanceof Texture2D) {
				textureUrl = user.getTextureUrl((Texture2D) texture);
			}
		}
		return textureUrl;
	}

	/**
	 * nodeElem is the element that this node's content and children attach to. TransformGroups and
	 * user-named Groups open a new child node, while shapes, lights and unnamed Groups attach to
	 * the parent's element. childIndex is the node's position among its parent's selected children
	 * and becomes part of mesh names.
	 */
	private void generate(XMLElement parentElem, Node node, int childIndex) {
		boolean ignoreChildNodes = false;
		XMLElement nodeElem = parentElem;
		if (node instanceof TransformGroup) {
			nodeElem = parentElem.createChild("node", "",
					"name=" + getNextName(node));
			TransformGroup tg = (TransformGroup) node;
			Mat4 m = SGUtils.getTransform(tg);
			// For a mirrored basis, m.scale(1, -1, 1) is applied before position and rotation are
			// read, and scale.y is negated afterwards, so the exported scale carries the mirror.
			boolean leftHanded = isLeftHanded(m);
			if (leftHanded)
				m.scale(1, -1, 1);

			Vector3f pos = new Vector3f();
			Quat4f rot = new Quat4f();

			m.get(pos);
			m.get(rot);

			Vector3d scale = new Vector3d();
			m.getScale(scale);
			if (leftHanded) {
				System.err.println("LeftHanded");
				scale.y *= -1;
			}

			
			XMLElement position = nodeElem.createChild("position", "", toXYZ(pos));
			XMLElement rotation = nodeElem.createChild("quaternion", "", "x="
					+ rot.x + " y=" + rot.y + " z=" + rot.z + " w=" + rot.w);
			XMLElement scaleElem = nodeElem.createChild("scale", "", toXYZ(new Vec3(scale)));

		} else if (node instanceof Shape3D) {
			Shape3D shape = (Shape3D) node;
			Appearance shapeAppearance = shape.getAppearance();

			// generate material
			String shapeMaterial = generateMaterial(shapeAppearance);

			for (int s = 0; s < shape.numGeometries(); s++) {
				// A shape directly under a TransformGroup takes that node's name; otherwise
				// getNextName supplies one, which uses up a counter value when the user has none.
				String meshPart = nodeElem.attributeValue("name");
				if (meshPart == null)
					meshPart = getNextName(node);

				// the mesh file name
				String shapeName = meshPart + "_" + childIndex + "_" + s;
				for (int n = 1; meshFiles.containsKey(shapeName); n++)
					shapeName = meshPart + "_" + childIndex + "_" + s + "_" + n;
				XMLElement xmlMesh = generateGeometry(nodeElem, shape.getGeometry(s), shapeName, shapeMaterial, shapeAppearance);
				if (xmlMesh != null)
					meshFiles.put(shapeName, xmlMesh);
			}
		} else if (node instanceof Light) {
			// <light id = "l0" type = "POINT">
			// <normal x = "0.0" y = "0.0" z = "-1.0" />
			// <colourDiffuse r = "0.5" g = "1.0" b = "1.0" a = "1.0" />
			// <colourSpecular r = "0.5" g = "1.0" b = "1.0" a = "1.0" />
			// <lightAttenuation range = "200" constant = "1" linear = "0.0"
			// quadric = "0.0" />
			Light light = (Light) node;
			// visible follows the light's enable flag, and castShadows is always false.
			XMLElement lightElem = XMLElement.create("light","","castShadows=false visible="
					+ light.getEnable());

			Color3f color = new Color3f();
			light.getColor(color);
			lightElem.createChild("colourDiffuse", "", toRGB(color));
			lightElem.createChild("colourSpecular", "", toRGB(color));

			// SpotLight extends PointLight, so spot lights also get a position and attenuation;
			// the range is fixed at 200.
			if (light instanceof PointLight) {
				PointLight pointLight = (PointLight) light;

				Point3f position = new Point3f();
				pointLight.getPosition(position);
				lightElem.createChild("position", "", toXYZ(position));

				Point3f attenuation = new Point3f();
				pointLight.getAttenuation(attenuation);
				lightElem.createChild(
						"lightAttenuation",
						"",
						"range=200 constant=" + attenuation.x + " linear="
								+ attenuation.y + " quadric=" + attenuation.z);
			}
			// SpotLight is tested before PointLight because every SpotLight is also a PointLight;
			// other light types, such as ambient lights, end with lightElem null and are not
			// exported.
			if (node instanceof SpotLight) {
				lightElem.addAttribute(new XMLAttribute("type", "spot"));
				SpotLight spotLight = (SpotLight) node;
				Vector3f direction = new Vector3f();
				spotLight.getDirection(direction);
				lightElem.createChild("normal", "", toXYZ(direction));
			} else if (node instanceof DirectionalLight) {
				DirectionalLight directionalLight = (DirectionalLight) light;
				Vec3 direction = new Vec3();
				directionalLight.getDirection(direction);
				direction.normalize();
				lightElem.createChild("normal", "", toXYZ(direction));
				lightElem.addAttribute(new XMLAttribute("type", "directional"));
			} else if (node instanceof PointLight) {
				lightElem.addAttribute(new XMLAttribute("type", "point"));
			} else {
				lightElem = null; // Unsupported light
			}

			// Each exported light is wrapped in its own unnamed child node.
			if (lightElem != null)
				nodeElem.createChild("node").children.add(lightElem);
		} else if (node instanceof Group) {
			// A Group without a user name adds no element, so its children attach to the parent's
			// element.
			String nodeName = user != null ? user.getName(node) : null;
			if (nodeName != null)
				nodeElem = parentElem.createChild("node", "", "name="+user.getName(node));
		}

		if (!ignoreChildNodes) {
			int i = 0;
			for (Node c : getChildren(node))
				generate(nodeElem, c, i++);
		}
	}
	
	private String toXYZ(Tuple3f p){
		return "x=" + p.x + " y=" + p.y + " z=" + p.z;
	}
	
	private String toRGB(Tuple3f p){
		return "r=" + p.x + " g=" + p.y + " b=" + p.z;
	}
	
	/**
	 * Uses the user's name when isLegalName accepts it, otherwise "Name1", "Name2" and so on; the
	 * counter advances only when it falls back.
	 */
	private String getNextName(Node node) {
		String name = getLegalName(node);
		if (name == null)
			name = "Name" + nextName++;
		return name;
	}

	/**
	 * A rejected user name is reported on standard error, and null is returned so the caller falls
	 * back.
	 */
	private String getLegalName(Node node) {
		if (user != null) {
			String name = user.getName(node);
			if (name != null && isLegalName(name)) {
				return name;
			} else {
				if (name != null) {
					System.err.println(getClass().getSimpleName()
							+ " found illegal name: " + name);
				}
			}
		}
		return null;
	}

	private String getNextMaterial() {
		return "Material." + nextMaterial++;
	}

	/**
	 * The sign of (right × up) · forward is the handedness test; a positive value marks the basis
	 * as left-handed.
	 */
	private boolean isLeftHanded(Mat4 m) {
		Vec3 r = m.getRight();
		Vec3 u = m.getUp();
		Vec3 f = m.getForward();

		Vec3 tmp = new Vec3();
		return tmp.cross_(r, u).dot(f) > 0;
	}

	/**
	 * Rejects any character from 0 to 32 (control characters and space), any listed punctuation,
	 * or a leading digit. For example, "2nd floor" fails and "floor_2" passes.
	 */
	private boolean isLegalName(String name) {
		int[] illegalCharacters = { '"', '#', '\'', ',', '.', '[', '\\', ']',
				'{', '}' };
		// white spaces and control characters are also not allowed
		int maxIllegalChar = ' ';
		int minIllegalChar = 0;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c >= minIllegalChar && c <= maxIllegalChar)
				return false;
			for (int illegalChar = 0; illegalChar < illegalCharacters.length; illegalChar++)
				if (illegalCharacters[illegalChar] == c)
					return false;
			if (i == 0 && (c >= '0' && c <= '9'))
				return false;
		}

		return true;
	}

	/**
	 * Writes the scene file under the given name, one .mesh.xml for each entry in meshFiles, and
	 * model.material with the materials in HashMap order. Failures are printed, not thrown.
	 */
	public static void write(OgreExporter ov, File path, String name) {
		path.mkdirs();
		writeElementTo(ov.sceneElem, new File(path, name));

		for (Map.Entry<String, XMLElement> mesh : ov.meshFiles.entrySet()) {
			writeElementTo(mesh.getValue(), new File(path, mesh.getKey()
					+ ".mesh.xml"));
		}

		try {
			PrintWriter materialFile = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(new File(path, "model.material")), StandardCharsets.UTF_8));
			for (Map.Entry<String, String> material : ov.materials.entrySet()) {
				materialFile.write(material.getValue() + NEWLINE);
			}
			materialFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one element tree as UTF-8 text through XMLElementWriter, then flushes and closes the
	 * file.
	 */
	private static void writeElementTo(XMLElement elem, File file) {
		try {

			if (elem == null)
				System.out.println("AAAAAAA " + file);
			PrintWriter sceneFile = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(file), StandardCharsets.UTF_8));
			XMLElementWriter.write(sceneFile, elem);
			sceneFile.flush();
			sceneFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads a VRML scene, exports it to Ogre format and shows it.
	 */
	public static void main(String[] args) {
		try {
			VrmlLoader loader = null;
			Scene scene = null;

			VrmlTools.User user = null;

			// Set texture loadings properties
			System.setProperty("org.jdesktop.j3d.loaders.vrml97.modulate",
					"true");
			// These loader properties are set before the VrmlLoader is created.
			System.setProperty("org.jdesktop.j3d.loaders.vrml97.mipmap", "true");
			System.setProperty("org.jdesktop.j3d.loaders.vrml97.nonpowtwo",
					"true");
			System.setProperty(
					"org.jdesktop.j3d.loaders.vrml97.inline.relativebase",
					"true");

			// Load scene
			String hbwr = "C:/Documents and Settings/user/My Documents/models/hbwr/hbwr.WRL";
			String input = hbwr;

			loader = new VrmlLoader();
			scene = loader.load(input);

			BranchGroup contentBranch = scene.getSceneGroup();

			// The graph is prepared before export; the exporter itself only warns about Link
			// nodes.
			SGUtils.replaceSharedGroupsWithClones(contentBranch);

			// combine all shapes and split according to material
			Combiner.flatten(contentBranch);

			boolean generateNormals = true;

			File folderForModelAndTextures = new File(
					"C:\\vrdev\\jme3_projects\\OgreExportTest\\assets\\Models\\hbwr");
			folderForModelAndTextures.mkdirs();
			// Built from the output folder and the loader's named objects, this is the exporter's
			// source of node names and texture URLs.
			user = new TextureWriterUser(folderForModelAndTextures, scene.getNamedObjects());

			final OgreExporter ov = new OgreExporter(contentBranch, user, generateNormals);
			OgreExporter.write(ov, folderForModelAndTextures, "hbwr.scene");

			System.out.println("done");
			// The viewer opens after the files are written.
			viewScene(contentBranch);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void viewScene(BranchGroup bg) {
		// The view platform's transform group carries the light and the camera; the
		// ExamineBehavior is added to bg before bg is made live.
		Canvas3D canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
		
		SimpleUniverse su = new SimpleUniverse(canvas);

		// Create view
		canvas.getView().setFrontClipDistance(0.01f);
		canvas.getView().setBackClipDistance(10000);

		// Add background
		TransformGroup vp = su.getViewingPlatform().getMultiTransformGroup()
				.getTransformGroup(0);
		BranchGroup background = SGUtils.wrapInBrancGroup(SGUtils
				.createBackground(0.5f, 0.5f, 0.6f));
		su.addBranchGraph(background);

		// Add light
		vp.addChild(SGUtils.wrapInBrancGroup(SGUtils.createDirectionalLight(
				new Vec3(.5f, .5f, .5f), new Vec3(0f, 0f, -1f))));

		// Add user interaction
		ExamineBehavior viewer = new ExamineBehavior(canvas, vp);
		// Added while bg is not yet attached to the universe; that happens at addBranchGraph
		// below.
		bg.addChild(viewer);

		BBox bounds = new BBox(bg.getBounds());
		// The camera stands back by the bounding box's diagonal length plus 0.1. The transform
		// moves to the box centre, rotates, then translates along z by that distance.
		viewer.distance = bounds.getSize().length() + .1f;
		vp.setTransform(new Mat4().translate(bounds.getCenter())
				.rotateEuler(-0.7f, -0.2f, 0f)
				.translate(0d, 0d, viewer.distance));

		su.addBranchGraph(bg);
		canvas.setPreferredSize(new Dimension(640, 480));

		// Forwards mouse events to the ExamineBehavior, which drives the view platform transform.
		canvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				viewer.processMouseEvent(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				viewer.processMouseEvent(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				viewer.processMouseEvent(e);
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				viewer.processMouseEvent(e);
			}
		});

		// Shows the canvas at its preferred 640 by 480 size in a frame.
		UIUtils.showComponentInJFrame(canvas);

	}

}
