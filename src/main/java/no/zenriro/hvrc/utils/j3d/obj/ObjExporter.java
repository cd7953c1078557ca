/*
 * Walks every Shape3D under a root node and writes it to one sink as an OBJ group of world-space
 * vertices, normals, texture coordinates and triangle faces, while writing a material entry for it
 * to a second sink when it has a Material. One Indexes object is shared across all shapes and
 * geometries, so the running 1-based offsets keep absolute face indices valid within the single
 * output. The File overload opens both writers, writes the mtllib line first and delegates to the
 * Sink overloads. Options selects texture clamping, T flipping, and absolute or negative face
 * indices.
 */
package no.zenriro.hvrc.utils.j3d.obj;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.extract.DataArrays;
import no.zenriro.hvrc.utils.j3d.extract.DataConverter;
import no.zenriro.hvrc.utils.j3d.extract.Extractor;
import no.zenriro.hvrc.utils.j3d.vrmlexport.TextureWriterUser;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.utils.xml.XMLUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.Texture2D;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.vecmath.Color3f;

/**
 * Exports Java3D scene graphs as Wavefront OBJ geometry with an MTL material file.
 */
public class ObjExporter {

	/**
	 * Default settings give no clamp flag, unflipped T coordinates and absolute face indices.
	 */
	public static class Options {
		public boolean exportTextureClamp = false;
		public boolean flipTextureCoordT = false;
		public boolean useAbsoluteIndexes = true;
	}
	
	/**
	 * Lets export write to a PrintWriter through pw::write or to any other string collector.
	 */
	interface Sink { void append(String str); }
	
	
	/**
	 * Exports a VRML scene to OBJ with a ".map" material library, then registers an OBJ loader and
	 * loads the written file into a viewer so the round trip can be checked by eye.
	 */
	public static void main(String[] args) {
		try {
			Scene scene = no.zenriro.hvrc.utils.j3d.PluggableLoader.load(new File("C:\\temp\\fuelBunkerBLDGRoom\\fuelBunkerBLDGRoom.wrl").toURI().toURL());
			File file = new File("C:\\temp\\obj\\bunker\\obj_exported.obj");
			file.getParentFile().mkdirs();
			TextureWriterUser textureUser = new no.zenriro.hvrc.utils.j3d.vrmlexport.TextureWriterUser(file.getParentFile(), scene.getNamedObjects(), true);
			
			// The mtllib line has to come before any geometry, and it names the material file that
			// pw2 writes.
			PrintWriter pw = new PrintWriter(file, StandardCharsets.US_ASCII.name());
			pw.write("mtllib obj_exported.map\n");
			PrintWriter pw2 = new PrintWriter(new File("C:\\temp\\obj\\bunker\\obj_exported.map"), StandardCharsets.US_ASCII.name());
			export(scene.getSceneGroup(), pw::write, pw2::write, textureUser);
			pw.close();
			pw2.close();

			no.zenriro.hvrc.utils.j3d.PluggableLoader.addLoader("org.jogamp.java3d.loaders.objectfile.ObjectFile", null, "obj");
			Scene scene2 = no.zenriro.hvrc.utils.j3d.PluggableLoader.load(new File("C:\\temp\\obj\\bunker\\obj_exported.obj").toURI().toURL());
			no.zenriro.hvrc.utils.j3d.ObjectViewer.view(scene2.getSceneGroup());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The material file takes the OBJ file's base name with an "mtl" extension, and only its bare
	 * name goes into mtllib, so it has to stay next to the OBJ file.
	 */
	public static void export(Node node, File file, no.zenriro.hvrc.utils.j3d.vrmlexport.VrmlTools.User user) {
		file.getParentFile().mkdirs();
		File file_mtl = FileUtils.toNewExtension(file, "mtl");
		PrintWriter pw = null;
		PrintWriter pw_mtl = null;
		try {
			pw = new PrintWriter(file, StandardCharsets.US_ASCII.name());
			pw.write("mtllib " + file_mtl.getName() + "\n");
			pw_mtl = new PrintWriter(file_mtl, StandardCharsets.US_ASCII.name());
			export(node, pw::write, pw_mtl::write, user);
			pw.close();
			pw_mtl.close();
			// PrintWriter hides write errors, so checkError after close is the only way they
			// surface; the IOException is then wrapped by the catch below, and the second close in
			// finally does no harm.
			if (pw.checkError() || pw_mtl.checkError()) throw new java.io.IOException("Could not write " + file + " or " + file_mtl);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (pw != null) pw.close();
			if (pw_mtl != null) pw_mtl.close();
		}
	}

	public static void export(Node root, Sink out, Sink out_mtl, no.zenriro.hvrc.utils.j3d.vrmlexport.VrmlTools.User texUser) {
		// Uses default Options.
		export(root, out, out_mtl, texUser, new Options());
	}
	
	public static void export(Node root, Sink out, Sink out_mtl, no.zenriro.hvrc.utils.j3d.vrmlexport.VrmlTools.User texUser, Options options) {
		int currentMaterial = 0;
		// material0 comes from a fresh Material and is written before any shape, so shapes without
		// a material still have a usemtl target.
		out_mtl.append("newmtl material" + (currentMaterial++) + "\n");
		writeMaterial(out_mtl, new Material());
	
		// Created once per export, so indices keep counting up across every shape.
		Indexes indexes = new Indexes();
		for (Shape3D shape3D : SGUtils.getNodesByType(root, Shape3D.class)) {
			out.append("g " + getObjectName(shape3D, texUser) + "\n");
			// Each vertex is baked into world space, so the OBJ output holds no transform
			// hierarchy.
			Mat4 worldTrans = SGUtils.getWorldTransform(shape3D);
			
			String materialName = "material0";  // default material, used when the shape has none
			Appearance appearance = shape3D.getAppearance();
			if (appearance != null && appearance.getMaterial() != null) {
				// Each shape with a Material gets its own numbered entry, even when two shapes use
				// identical materials.
				materialName = "material" + (currentMaterial++);
				out_mtl.append("newmtl " + materialName + "\n");
				Material material = appearance.getMaterial();
				writeMaterial(out_mtl, material);
				writeTransparency(out_mtl, appearance);
				if (appearance.getTexture() instanceof Texture2D) {
					Texture2D tex = (Texture2D) appearance.getTexture();
					String url = texUser.getTextureUrl(tex);
					if (url != null) {
						out_mtl.append("map_Kd ");
						// The clamp flag depends only on the S boundary mode; the T mode is not
						// checked.
						if (options.exportTextureClamp && tex.getBoundaryModeS() != Texture.WRAP) out_mtl.append("-clamp on ");
						out_mtl.append(url + "\n");
					}
				}
			}

			for (int geometryIndex = 0; geometryIndex < shape3D.numGeometries(); geometryIndex++) {
				Geometry g = shape3D.getGeometry(geometryIndex);
				if (g instanceof GeometryArray) {
					DataArrays dataArrays = Extractor.extract((GeometryArray) g);
					DataConverter converter = new DataConverter(dataArrays);
					IndexedGeometryArray indexedArray = converter.mesh.createIndexedGeometryArray();
					// Line arrays are skipped before anything is written, so they never move the
					// index counters.
					if (indexedArray instanceof IndexedLineArray) continue;  // lines are not exported
					generateGeometryFromIndexedArray(out, indexes, indexedArray, worldTrans, materialName, appearance, options);
				}
			}
		}
	}

	/**
	 * Climbs the parent chain until the user returns a name, so an unnamed shape under a named
	 * group takes the group's name; "default_object" is used if nothing on the path has a name.
	 */
	private static String getObjectName(Node n, no.zenriro.hvrc.utils.j3d.vrmlexport.VrmlTools.User user) {
		String name = null;
		while (n != null && name == null) {
			name = user.getName(n);
			n = n.getParent();
		}
		if (name == null) name = "default_object";
		return name;
	}

	/**
	 * Writes the ambient, diffuse and specular colours as three floats each, and the Java3D
	 * shininess value unchanged as Ns.
	 */
	private static void writeMaterial(Sink out_mtl, Material material) {
		Color3f color3 = new Color3f();
		material.getAmbientColor(color3);
		out_mtl.append("Ka " + XMLUtils.fromFloats((new no.zenriro.hvrc.utils.j3d.Vec3(color3)).toFloats()) + "\n");
		material.getDiffuseColor(color3);
		out_mtl.append("Kd " + XMLUtils.fromFloats((new no.zenriro.hvrc.utils.j3d.Vec3(color3)).toFloats()) + "\n");
		material.getSpecularColor(color3);
		out_mtl.append("Ks " + XMLUtils.fromFloats((new no.zenriro.hvrc.utils.j3d.Vec3(color3)).toFloats()) + "\n");
		out_mtl.append("Ns " + material.getShininess() + "\n");
	}

	private static void writeTransparency(Sink out_mtl, Appearance app) {
		TransparencyAttributes ta = app.getTransparencyAttributes();
		if (ta != null) {
			// A d line is written only for an enabled, non-zero transparency; for example,
			// transparency 0.25 becomes "d 0.75".
			if (ta.getTransparencyMode() != TransparencyAttributes.NONE && ta.getTransparency() > 0) {
				// 0 - opaque, 1 - transparent
				// d 0 - transparent, 1 - opaque
				out_mtl.append("d " + (1 - ta.getTransparency()) + "\n");
			}
		}
	}
	
	/**
	 * OBJ indices start at 1, and each counter holds the index the next written element of its
	 * list will receive.
	 */
	static class Indexes {
		int vertexIndex = 1;
		int texCoordIndex = 1;
		int normalIndex = 1;
	}
	private static void generateGeometryFromIndexedArray(Sink out, Indexes v, IndexedGeometryArray g, no.zenriro.hvrc.utils.j3d.Mat4 worldTrans, String materialName, Appearance appearance, Options options) {
		int nCoordinates = g.getValidVertexCount();
		float[] coordinateData = new float[nCoordinates * 3];
		float[] normals = null;
		float[] texCoords = null;
		g.getCoordinates(g.getInitialVertexIndex(), coordinateData);

		no.zenriro.hvrc.utils.j3d.Vec3 tmpV = new no.zenriro.hvrc.utils.j3d.Vec3();
		for (int i = 0; i < nCoordinates; i++) {
			// Each xyz triple is transformed as a point, so the translation part of the world
			// transform is applied.
			tmpV.set(Arrays.copyOfRange(coordinateData, i * 3, ((i + 1) * 3)));
			worldTrans.transformAsPoint(tmpV);
			out.append("v " + XMLUtils.fromFloats( tmpV.toFloats() ) + "\n");
		}

		// Generate normals
		boolean hasNormals = (g.getVertexFormat() & GeometryArray.NORMALS) != 0;
		if (hasNormals) {
			normals = new float[nCoordinates * 3];
			g.getNormals(0, normals);
			// One vn is written per vertex, so normal indices line up with vertex indices.
			for (int i = 0; i < nCoordinates; i++) {
				out.append("vn " + normals[i * 3] + " " + normals[i * 3 + 1] + " " + normals[i * 3 + 2] + "\n");
			}
		}

		// Generate texcoords
		boolean hasTexCoords = (g.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_2) != 0;
		if (hasTexCoords) {
			texCoords = new float[nCoordinates * 2];
			g.getTextureCoordinates(0, 0, texCoords);
			
			// apply the texture transform to the coordinates
			if (appearance != null && appearance.getTextureAttributes() != null) {
				TextureAttributes ta = appearance.getTextureAttributes();
				Mat4 m = new no.zenriro.hvrc.utils.j3d.Mat4();
				ta.getTextureTransform(m);
				no.zenriro.hvrc.utils.j3d.Vec3 vec3 = new no.zenriro.hvrc.utils.j3d.Vec3();
				// When the texture transform is the identity, the per-coordinate work is skipped.
				boolean isIdentity = m.equals(new no.zenriro.hvrc.utils.j3d.Mat4());
				if (!isIdentity) {
					// Each (s,t) pair is transformed as the point (s,t,0), and the resulting z is
					// dropped.
					for (int i = 0; i < texCoords.length - 1; i += 2) {
						vec3.set(texCoords[i], texCoords[i + 1], 0);
						m.transformAsPoint(vec3);
						texCoords[i] = vec3.x;
						texCoords[i + 1] = vec3.y;
					}
				}
			}
			
			for (int i = 0; i < nCoordinates; i++) {
				float t = texCoords[i * 2 + 1];
				// With the flip option, t=0.2 is written as 0.8.
				if (options.flipTextureCoordT) t = 1 - t;
				out.append("vt " + texCoords[i * 2] + " " + t + "\n");
			}
		}

		int nIndices = g.getValidIndexCount();
		int[] coordinateIndices = new int[nIndices];
		g.getCoordinateIndices(g.getInitialIndexIndex(), coordinateIndices);

		out.append("usemtl " + materialName + "\n");
		// Only triangle arrays produce f lines; any other indexed type still writes its v, vn and
		// vt lines.
		if (g instanceof IndexedTriangleArray) {
			int cullFace = no.zenriro.hvrc.utils.j3d.appearance.AppearanceUtils.getCullFace(appearance);
			// Reversing the whole index array reverses both the order of the triangles and each
			// triangle's winding: for 0 1 2 3 4 5, the appended part gives the triangles (5,4,3)
			// and (2,1,0).
			if (cullFace == PolygonAttributes.CULL_NONE) {
				// emit both windings so the faces are double sided
				coordinateIndices = ArrayUtils.concat(coordinateIndices, ArrayUtils.reverse(coordinateIndices));
				nIndices *= 2;
			} else if (cullFace == PolygonAttributes.CULL_FRONT) {
				// Flips every winding so that the faces which are not culled face forward in OBJ.
				ArrayUtils.reverseInPlace(coordinateIndices);
			}
			
			for (int i = 0; i < nIndices / 3; i++) {
				if (options.useAbsoluteIndexes) {
					StringBuilder sb = new StringBuilder();
					sb.append("f");
					for (int index : new int[] {coordinateIndices[i * 3 + 0], coordinateIndices[i * 3 + 1], coordinateIndices[i * 3 + 2]}) {
						// Adds the block's starting offset to the local index: with vertexIndex 9
						// and local index 2 this gives 11, or "11//11" when there are no texture
						// coordinates but there are normals.
						sb.append(" " + (v.vertexIndex + index));
						sb.append("/");
						if (hasTexCoords) sb.append("" + (v.texCoordIndex + index));
						sb.append("/");
						if (hasNormals) sb.append("" + (v.normalIndex + index));
					}
					sb.append("\n");
					out.append(sb.toString());
				} else {
					// relative (negative) indexing from the last written vertex
					int i1 = coordinateIndices[i * 3 + 0] - nCoordinates;
					int i2 = coordinateIndices[i * 3 + 1] - nCoordinates;
					int i3 = coordinateIndices[i * 3 + 2] - nCoordinates;
					String vt1 = "" + i1 + "/" + (hasTexCoords ? i1 : "") + "/" + (hasNormals ? i1 : "");
					String vt2 = "" + i2 + "/" + (hasTexCoords ? i2 : "") + "/" + (hasNormals ? i2 : "");
					String vt3 = "" + i3 + "/" + (hasTexCoords ? i3 : "") + "/" + (hasNormals ? i3 : "");
					out.append("f " + vt1 + " " + vt2 + " " + vt3 + "\n");
				}
			}
		}
		
		if (g instanceof IndexedLineArray) {
			// lines are not exported
		}

		// Advances the counters only after the faces are written, and only for the lists this
		// block added to, because OBJ numbers v, vt and vn separately.
		v.vertexIndex += nCoordinates;
		if (hasTexCoords) v.texCoordIndex += nCoordinates;
		if (hasNormals) v.normalIndex += nCoordinates;
	}

}
