/*
 * Loads a small VRML scene and exports it with Converter to each format. It loads the result back
 * with PluggableLoader and compares triangle counts, counted by triangles() below. Further tests
 * cover exporting the shown Switch choice, bare output names, scene files naming a missing DTD,
 * flattening under transforms, and IFC loading with remapped ids. The loaders are registered once,
 * before any test runs.
 */
package no.zenriro.hvrc.utils.j3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import no.zenriro.hvrc.utils.j3d.extract.Combiner;
import no.zenriro.hvrc.utils.j3d.ifc.IfcLoader;
import no.zenriro.hvrc.utils.j3d.ogreexport.Converter;
import no.zenriro.hvrc.utils.j3d.ogreimport.OgreLoader;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.GeometryStripArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedGeometryStripArray;
import org.jogamp.java3d.IndexedQuadArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.loaders.Scene;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** What the converters write with the suite's exporters, the suite's loaders read back whole. */
class ConverterRoundTripTest {

	/**
	 * A 4 x 0.1 x 4 box, a textured face set of one quad and one triangle, and a sphere. The box
	 * and face set give 12 + 3 triangles, so the sphere supplies the rest that push the count past
	 * 100.
	 */
	static final String WRL = "#VRML V2.0 utf8\n"
			+ "DEF Floor Transform { translation 0 -0.05 0 children Shape { appearance Appearance { material Material { diffuseColor 0.6 0.6 0.6 } }"
			+ " geometry Box { size 4 0.1 4 } } }\n"
			+ "DEF Crate Transform { translation 0.5 0 0 children Shape { appearance Appearance { material Material { } texture ImageTexture { url \"tex.png\" } }"
			+ " geometry IndexedFaceSet { coord Coordinate { point [ 0 0 0, 1 0 0, 1 1 0, 0 1 0, 0 0 -1 ] } coordIndex [ 0 1 2 3 -1, 0 4 1 -1 ]"
			+ " texCoord TextureCoordinate { point [ 0 0, 1 0, 1 1, 0 1, 0.5 0.5 ] } } } }\n"
			+ "DEF Ball Transform { translation -1 0.4 0.5 children Shape { appearance Appearance { material Material { diffuseColor 1 0 0 } }"
			+ " geometry Sphere { radius 0.4 } } }\n";

	/**
	 * Each loader is registered by class name for its file extension, so PluggableLoader.load can
	 * pick one from a URL.
	 */
	@BeforeAll
	static void loaders() {
		PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.obj.ObjLoader", null, "obj");
		PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.collada.SAXLoader", null, "dae");
		PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.ogreimport.OgreLoader", null, "scene");
		PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.kmz.KmzLoader", null, "kmz");
	}

	/** kmz: the COLLADA file packed with its texture under a doc.kml, in a folder whose name has a space. */
	@ParameterizedTest
	@ValueSource(strings = { "wrl", "obj", "dae", "scene", "kmz" })
	void exportedSceneLoadsBackWithItsTriangles(String format, @TempDir Path dir) throws Exception {
		// The Crate's ImageTexture names tex.png relative to the scene, so the image must be
		// written beside scene.wrl.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("tex.png").toFile());
		Files.writeString(dir.resolve("scene.wrl"), WRL);
		Scene scene = PluggableLoader.load(dir.resolve("scene.wrl").toUri().toURL());
		int triangles = triangles(scene.getSceneGroup());

		// The folder name has a space, to test URLs built from such paths. kmz is exported as dae
		// first and packed afterwards.
		File out = dir.resolve("out dir/model." + (format.equals("kmz") ? "dae" : format)).toFile();
		Converter.save(scene.getNamedObjects(), scene.getSceneGroup(), out, false);
		URL url = out.toURI().toURL();
		if (format.equals("kmz")) {
			File kmz = new File(out.getParentFile(), "model.kmz");
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
				zip.putNextEntry(new ZipEntry("doc.kml"));
				// The href points at files/model.dae inside the archive. The texture is packed as
				// texture1.png, the name the test expects the exporter to give it.
				zip.write("<kml><Placemark><Model><Link><href>files/model.dae</href></Link></Model></Placemark></kml>".getBytes());
				for (String name : new String[] { "model.dae", "texture1.png" }) {
					zip.putNextEntry(new ZipEntry("files/" + name));
					zip.write(Files.readAllBytes(new File(out.getParentFile(), name).toPath()));
				}
			}
			url = kmz.toURI().toURL();
		}
		Scene back = PluggableLoader.load(url);

		// Failures come back as a PluggableLoader.Error scene rather than an exception, so the
		// description is shown when the check fails.
		assertFalse(back instanceof PluggableLoader.Error, back.getDescription());
		assertTrue(triangles > 100);
		assertEquals(triangles, triangles(back.getSceneGroup()));
	}

	/** The choice a Switch shows is exported. */
	@ParameterizedTest
	@ValueSource(strings = { "dae", "scene" })
	void shownSwitchChoiceIsExported(String format, @TempDir Path dir) throws Exception {
		// The only choice is a default box, which is 6 faces of 2 triangles, so 12 triangles are
		// expected.
		Files.writeString(dir.resolve("switch.wrl"), "#VRML V2.0 utf8\nSwitch { whichChoice 0 choice [ Shape { geometry Box { } } ] }\n");
		Scene scene = PluggableLoader.load(dir.resolve("switch.wrl").toUri().toURL());
		File out = dir.resolve("model." + format).toFile();
		Converter.save(scene.getNamedObjects(), scene.getSceneGroup(), out, false);
		assertEquals(12, triangles(PluggableLoader.load(out.toURI().toURL()).getSceneGroup()));
	}

	/** A name without a folder, like the window's default out.scene, is written in the working folder. */
	@Test
	void bareOutputNameIsWrittenInTheWorkingFolder(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("box.wrl"), "#VRML V2.0 utf8\nShape { geometry Box { } }\n");
		Scene scene = PluggableLoader.load(dir.resolve("box.wrl").toUri().toURL());
		// A relative name with no parent folder, resolved against the working directory and
		// deleted in finally.
		File out = new File("converter-bare-name.dae");
		try {
			Converter.save(scene.getNamedObjects(), scene.getSceneGroup(), out, false);
			assertTrue(out.length() > 0);
		} finally {
			out.delete();
		}
	}

	/** A scene file that names its DTD loads, though the DTD is not beside it. */
	@Test
	void sceneNamingItsDtdLoads(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("room.scene");
		// The DOCTYPE names dotScene.dtd, which does not exist in the temporary folder.
		Files.writeString(file, "<?xml version='1.0'?>\n<!DOCTYPE scene SYSTEM 'dotScene.dtd'>\n"
				+ "<scene><nodes><node name='n'><position x='1' y='2' z='3'/></node></nodes></scene>");
		assertNotNull(new OgreLoader().load(file.toString()).getSceneGroup());
	}

	/** Shapes flattened in a group below a moved transform stay where they were. */
	@Test
	void flattenBelowATransformKeepsThePlace() {
		// The triangle spans y 0..1. It sits under a (0,1,0) transform inside group, and group
		// sits under a (2,0,0) transform inside a branch group.
		TriangleArray t = new TriangleArray(3, GeometryArray.COORDINATES);
		t.setCoordinates(0, new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 });
		Group group = new Group();
		group.addChild(SGUtils.createTransformGroup(new Vec3(0, 1, 0), new Shape3D(t)));
		SGUtils.wrapInBrancGroup(SGUtils.createTransformGroup(new Vec3(2, 0, 0), group));
		Combiner.flatten(group);
		GeometryArray g = (GeometryArray) SGUtils.getNodesByType(group, Shape3D.class)[0].getGeometry(0);
		float[] coords = new float[3 * g.getVertexCount()];
		g.getCoordinates(0, coords);
		// Only the inner (0,1,0) translation is folded into the coordinates, giving lower (0,1,0).
		// The outer (2,0,0) stays above group.
		assertEquals(new Vec3(0, 1, 0), new BBox(coords).getLower());
	}

	/** IfcConvert (the stand-in on Linux) turns the IFC into glTF; GlobalIds illegal as DEF names get new ids. */
	@Test
	void ifcProductsLoadUnderLegalNames(@TempDir Path dir) throws Exception {
		Path ifc = dir.resolve("wall.ifc");
		// A wall extruded from a 4 x 0.2 rectangle to a height of 2.5 is a box, so 12 triangles.
		// Its GlobalId contains '$'.
		Files.writeString(ifc, "ISO-10303-21;\nHEADER;\nFILE_SCHEMA(('IFC4'));\nENDSEC;\nDATA;\n#1=IFCCARTESIANPOINT((0.,0.,0.));\n"
				+ "#2=IFCAXIS2PLACEMENT3D(#1,$,$);\n#3=IFCLOCALPLACEMENT($,#2);\n#4=IFCRECTANGLEPROFILEDEF(.AREA.,'a;b',$,4.,0.2);\n"
				+ "#5=IFCDIRECTION((0.,0.,1.));\n#6=IFCEXTRUDEDAREASOLID(#4,$,#5,2.5);\n#7=IFCSHAPEREPRESENTATION($,'Body','SweptSolid',(#6));\n"
				+ "#8=IFCPRODUCTDEFINITIONSHAPE($,$,(#7));\n#9=IFCWALL('2O2Fr$t4X7Zf8NOew3FLOH',$,'Wall',$,$,#3,#8,$,$);\nENDSEC;\nEND-ISO-10303-21;\n");
		IfcLoader loader = new IfcLoader();
		Scene scene = loader.load(ifc.toString());

		// The GlobalId maps to a new id starting with "_", and that id maps to the wall's node.
		Object id = scene.getNamedObjects().get("2O2Fr$t4X7Zf8NOew3FLOH");
		assertTrue(id instanceof String && ((String) id).startsWith("_"), String.valueOf(id));
		assertEquals(12, triangles((Node) scene.getNamedObjects().get(id)));
		// The resource zip holds the original IFC and an id mapping file whose values include the
		// new id.
		try (ZipFile zip = new ZipFile(loader.getResourceZip())) {
			assertNotNull(zip.getEntry("wall.ifc"));
			assertTrue(new String(zip.getInputStream(zip.getEntry("idmappings.properties")).readAllBytes()).contains("=" + id));
		}
	}

	/**
	 * Counts triangles under a node, skipping null geometries. A strip of k vertices or indices
	 * gives k - 2 triangles, so 5 gives 3. Quads give count/2, since 4 vertices make 2 triangles.
	 * Other arrays give count/3, using the valid index count for indexed ones.
	 */
	static int triangles(Node root) {
		int n = 0;
		for (Shape3D shape : SGUtils.getNodesByType(root, Shape3D.class)) {
			for (int i = 0; i < shape.numGeometries(); i++) {
				GeometryArray g = (GeometryArray) shape.getGeometry(i);
				if (g == null) {
					continue;
				}
				// The array has one slot per strip for strip geometries and is empty otherwise,
				// which picks the branch taken below.
				int[] strips = new int[g instanceof GeometryStripArray ? ((GeometryStripArray) g).getNumStrips()
						: g instanceof IndexedGeometryStripArray ? ((IndexedGeometryStripArray) g).getNumStrips() : 0];
				if (g instanceof GeometryStripArray) {
					((GeometryStripArray) g).getStripVertexCounts(strips);
				} else if (g instanceof IndexedGeometryStripArray) {
					((IndexedGeometryStripArray) g).getStripIndexCounts(strips);
				}
				int count = g instanceof IndexedGeometryArray ? ((IndexedGeometryArray) g).getValidIndexCount() : g.getValidVertexCount();
				n += strips.length > 0 ? IntStream.of(strips).sum() - 2 * strips.length
						: g instanceof QuadArray || g instanceof IndexedQuadArray ? count / 2 : count / 3;
			}
		}
		return n;
	}
}
