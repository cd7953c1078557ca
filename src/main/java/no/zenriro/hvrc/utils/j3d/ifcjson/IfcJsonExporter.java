/*
 * Converts a Java 3D scene graph into a JSON document shaped like an IFC spatial hierarchy and
 * writes it to a file. export builds one fixed project, site, building and storey.
 * recursiveShapeGroup then splits the scene's Shape3D leaves into groups by their nearest named
 * ancestor, and each group becomes one proxy element under the storey. extractorToIfcMesh turns
 * each group's triangles into per-vertex and per-triangle rows, taking RGBA colors from one
 * ShapeToColor shared by all groups. Gson writes the nested classes by their field names.
 */
package no.zenriro.hvrc.utils.j3d.ifcjson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.vrmlexport.VrmlTools;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.SceneGraphPath;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.Texture2D;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Color4f;

public class IfcJsonExporter {
	/**
	 * Shared pretty-printing serializer. By Gson's default, null fields are left out of the
	 * output, including the site, building and storey meshes that export never sets.
	 */
	final static private Gson gson = new GsonBuilder().setPrettyPrinting().create();
	static class IfcJsonProject {
		public String guid;
		public String name;
		public ArrayList<IfcJsonSite> sites = new ArrayList<IfcJsonSite>();
		public IfcJsonProject(String guid, String name) {
			this.guid = guid;
			this.name = name;
		}
	}
	static class IfcJsonSite {
		public String guid;
		public String name;
		public IfcJsonMesh mesh;
		public ArrayList<IfcJsonBuilding> buildings = new ArrayList<IfcJsonBuilding>();
		public IfcJsonSite(String guid, String name) {
			this.guid = guid;
			this.name = name;
		}
	}
	static class IfcJsonBuilding {
		public String guid;
		public String name;
		public IfcJsonMesh mesh;
		public ArrayList<IfcJsonBuildingStorey> buildingStoreys = new ArrayList<IfcJsonBuildingStorey>();
		public IfcJsonBuilding(String guid, String name) {
			this.guid = guid;
			this.name = name;
		}
	}
	static class IfcJsonBuildingStorey {
		public String guid;
		public String name;
		public IfcJsonMesh mesh;
		public ArrayList<IfcBuildingElementProxy> buildingElementProxies = new ArrayList<IfcBuildingElementProxy>();
		public IfcJsonBuildingStorey(String guid, String name) {
			this.guid = guid;
			this.name = name;
		}
	}

	static class IfcBuildingElementProxy {
		public String guid;
		public String name;
		public IfcJsonMesh mesh;
		public IfcBuildingElementProxy(String guid, String name) {
			this.guid = guid;
			this.name = name;
		}
	}
	/**
	 * Collects the Shape3D leaves that share one nearest named ancestor; name stays null for the
	 * group opened at an unnamed root.
	 */
	private static class NamedNodeGroup {
		public String name;
		public List<Shape3D> nodes = new ArrayList<Shape3D>();
		public NamedNodeGroup(String name) {
			this.name = name;
		}
	}
	static class IfcJsonRoot {
		public IfcJsonProject project;

	}
	/**
	 * coordinates holds one x, y, z row per vertex, triangles holds three indices into coordinates
	 * per row, and faceColors holds one RGBA row per triangle with components 0 to 255.
	 */
	static class IfcJsonMesh {
		public float[][] coordinates;
		public int[][] triangles;
		public int[][] faceColors;
	}
	/**
	 * Walks the subtree depth first and opens a new group whenever a node has a name, or at the
	 * very top, so every Shape3D lands in the group of its nearest named ancestor. For example, an
	 * unnamed root whose only child is named A and holds one shape yields just [A], because the
	 * root's group got no shape of its own and is removed.
	 */
	private static void recursiveShapeGroup(List<NamedNodeGroup> groups, Node node, VrmlTools.User userData, NamedNodeGroup currentGroup) {
		NamedNodeGroup parentGroup = currentGroup;
		if (userData.getName(node) != null || currentGroup == null) {
			// Group name at this level has changed or we have no group yet, create a new group
			currentGroup = new NamedNodeGroup(userData.getName(node));
			groups.add(currentGroup);
		}

		if (node instanceof Group) {
			for (Iterator<?> iter = ((Group) node).getAllChildren(); iter.hasNext();) {
				recursiveShapeGroup(groups, (Node) iter.next(), userData, currentGroup);
			}
		} else if (node instanceof Shape3D) {
			currentGroup.nodes.add((Shape3D) node);
		}

		// Remove empty groups opened at this level
		if (currentGroup != parentGroup && currentGroup.nodes.size() == 0) {
			groups.remove(currentGroup);
		}
	}
	/**
	 * Returns 22 random characters: the first 21 come from the whole 64-character alphabet and the
	 * last only from its first four entries, '0' to '3'.
	 */
	public static String guid() {
		String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_$";
		StringBuilder stringBuilder = new StringBuilder(22);
		for (int i = 0; i < 22; i++) {
			stringBuilder.append(alphabet.charAt((int) Math.floor(Math.random() * (i < 21 ? 64 : 4))));
		}
		return stringBuilder.toString();
	}

	/**
	 * Overwrites file with the JSON. Each group becomes one proxy with a fresh guid and the
	 * group's name. An IOException while writing is only printed, so the method returns normally
	 * even when nothing was written.
	 */
	public static void export(Node rootNode, File file, VrmlTools.User userData) {
		// Create IFC hierarchy
		IfcJsonRoot root = new IfcJsonRoot();
		root.project = new IfcJsonProject(guid(), "Model Converter Project");
		IfcJsonSite site = new IfcJsonSite(guid(), "Model Converter Site");
		root.project.sites.add(site);
		IfcJsonBuilding building = new IfcJsonBuilding(guid(), "Model Converter Building");
		site.buildings.add(building);
		IfcJsonBuildingStorey buildingStorey = new IfcJsonBuildingStorey(guid(), "Model Converter Storey");
		building.buildingStoreys.add(buildingStorey);

		// Find top level groups from rootNode
		List<NamedNodeGroup> topLevelNamedNodeGroups = new ArrayList<NamedNodeGroup>();
		recursiveShapeGroup(topLevelNamedNodeGroups, rootNode, userData, null);

		// Extract triangles from parts of model defined by groups
		Locale locale = rootNode.getLocale();
		Mat4 rootTransform = SGUtils.getWorldTransform(rootNode);
		ShapeToColor shapeColor = new ShapeToColor();
		for (NamedNodeGroup namedNodeGroup : topLevelNamedNodeGroups) {
			List<SceneGraphPath> paths = namedNodeGroup.nodes.stream().map(shape -> new SceneGraphPath(locale, shape)).collect(Collectors.toList());
			IfcBuildingElementProxy buildingElementProxy = new IfcBuildingElementProxy(guid(), namedNodeGroup.name);
			buildingElementProxy.mesh = extractorToIfcMesh(new GeometryExtractor(paths, rootTransform), shapeColor);
			buildingStorey.buildingElementProxies.add(buildingElementProxy);
		}

		// Write to file
		try (FileWriter fileWriter = new FileWriter(file)) {
			fileWriter.write(gson.toJson(root));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reshapes the flat arrays into rows of three: 9 coordinate floats become 3 vertices and 6
	 * indices become 2 triangles, and the integer division drops any remainder. Row i of
	 * faceColors comes from the color of getTriangleShapes()[i], scaled from 0..1 to 0..255 and
	 * rounded, so alpha 0.75 becomes 191.
	 */
	private static IfcJsonMesh extractorToIfcMesh(GeometryExtractor geometry, Function<Shape3D, Color4f> shapeColor) {
		IfcJsonMesh mesh = new IfcJsonMesh();
		float[] coords = geometry.getCoords();
		mesh.coordinates = new float[coords.length/3][3];
		for (int i = 0; i < coords.length/3; i++) {
			mesh.coordinates[i][0] = coords[i*3 + 0];
			mesh.coordinates[i][1] = coords[i*3 + 1];
			mesh.coordinates[i][2] = coords[i*3 + 2];
		}
		int[] indices = geometry.getIndices();
		mesh.triangles = new int[indices.length/3][3];
		for (int i = 0; i < indices.length/3; i++) {
			mesh.triangles[i][0] = indices[i*3 + 0];
			mesh.triangles[i][1] = indices[i*3 + 1];
			mesh.triangles[i][2] = indices[i*3 + 2];
		}
		Shape3D[] shapes = geometry.getTriangleShapes();
		mesh.faceColors = new int[indices.length/3][4];
		for (int i = 0; i < shapes.length; i++) {
			Color4f color = shapeColor.apply(shapes[i]);
			mesh.faceColors[i][0] = Math.round(color.x * 255);
			mesh.faceColors[i][1] = Math.round(color.y * 255);
			mesh.faceColors[i][2] = Math.round(color.z * 255);
			mesh.faceColors[i][3] = Math.round(color.w * 255);
		}
		return mesh;
	}

	/**
	 * The diffuse color starts as white and is multiplied by the average color of a Texture2D's
	 * first image. Averages are cached per Texture, so a texture shared by many shapes is scanned
	 * once.
	 */
	private static class ShapeToColor implements Function<Shape3D, Color4f> {
		HashMap<Texture, Color3f> textureColorMap = new HashMap<>();

		@Override
		public Color4f apply(Shape3D shape) {
			Color3f diffuse = new Color3f(1, 1, 1);
			float transparency = 1.f;

			Appearance appearance = shape.getAppearance();

			if (appearance != null) {
				TransparencyAttributes transparencyAttributes = appearance.getTransparencyAttributes();
				// Alpha stays 1 unless the mode is BLENDED; transparency 0.25 then gives alpha
				// 0.75.
				if (transparencyAttributes != null && transparencyAttributes.getTransparencyMode() == TransparencyAttributes.BLENDED) {
					transparency = 1.f - transparencyAttributes.getTransparency();
				}

				Material material = appearance.getMaterial();
				if (material != null) {
					material.getDiffuseColor(diffuse);
				}

				// A missing texture is looked up as a null key, finds nothing and fails the
				// instanceof test, so such shapes keep their plain diffuse color.
				Color3f averageColor = textureColorMap.get(appearance.getTexture());
				if (averageColor == null && appearance.getTexture() instanceof Texture2D) {
					if (((Texture2D) appearance.getTexture()).getImage(0) instanceof ImageComponent2D) {
						ImageComponent2D imageComponent = (ImageComponent2D) ((Texture2D) appearance.getTexture()).getImage(0);
						BufferedImage image = imageComponent.getImage();
						int[] pixels = new int[image.getWidth()*image.getHeight()];
						image.getRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());
						float red = 0.f;
						float green = 0.f;
						float blue = 0.f;
						// Sums the red, green and blue bytes of each ARGB pixel; the alpha byte is
						// ignored.
						for (int j = 0; j < pixels.length; j++) {
							red +=   (pixels[j] >>> 16) & 0xFF;
							green += (pixels[j] >>>  8) & 0xFF;
							blue +=  (pixels[j] >>>  0) & 0xFF;
						}
						// Dividing by pixel count times 255 keeps the average in 0..1. One white
						// pixel and one black pixel give 255 / (2 × 255) = 0.5 per channel.
						float s = 1.f/(pixels.length*255.f);
						averageColor = new Color3f(red*s, green*s, blue*s);

						textureColorMap.put(appearance.getTexture(), averageColor);
					}
				}
				// A diffuse of 0.8 times a texture average of 0.5 gives 0.4, which export scales
				// to 102.
				if (averageColor != null) {
					diffuse.x *= averageColor.x;
					diffuse.y *= averageColor.y;
					diffuse.z *= averageColor.z;
				}
			}

			return new Color4f(diffuse.x, diffuse.y, diffuse.z, transparency);
		}
	}
}
