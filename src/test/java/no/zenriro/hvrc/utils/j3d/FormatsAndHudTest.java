/*
 * Tests the readers for point cloud text, URDF and SDF files, and the PLY, OBJ and IFC JSON
 * loaders and exporter, and checks where the hud anchor groups sit on the screen. Each test builds
 * its input as an inline string or a small scene graph, writes files into a JUnit temporary folder
 * where a reader needs a path, and asserts on the parsed element tree or the produced scene. The
 * tests share no state and can run in any order.
 */
package no.zenriro.hvrc.utils.j3d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.hud.AnchorGroups;
import no.zenriro.hvrc.utils.j3d.hud.ViewData;
import no.zenriro.hvrc.utils.j3d.ifcjson.IfcJsonExporter;
import no.zenriro.hvrc.utils.j3d.obj.ObjLoader;
import no.zenriro.hvrc.utils.j3d.ply.PlyLoader;
import no.zenriro.hvrc.utils.j3d.ptx.PtsToPtx;
import no.zenriro.hvrc.utils.j3d.sdf.SDFFormat.SDFSensor;
import no.zenriro.hvrc.utils.j3d.sdf.SDFXMLParser;
import no.zenriro.hvrc.utils.j3d.urdf.URDFModelXMLParser;
import no.zenriro.hvrc.utils.j3d.urdf.robot.URDFRobotElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.joint.URDFJointElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.link.URDFLinkElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.link.URDFMeshElement;
import no.zenriro.hvrc.utils.j3d.vrmlexport.VrmlTools;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Point cloud text, URDF and SDF reading, PLY, OBJ and IFC JSON files, and the placing of hud anchors. */
class FormatsAndHudTest {

	@Test
	void pointColumnsFollowTheFormat() throws Exception {
		// The leading "2" line yields no values in the expected output. "1, 2 ,3" has a comma and
		// a space next to each other, so splitting on "[, ]" gives empty tokens, and the expected
		// array shows they are skipped.
		String pts = "2\n1, 2 ,3,0.5\n4,5,6,7\n";
		// Trace of the first row: X=1, z=2, Y=3, A=0.5 are read in "XzYA" order and written in
		// "XYZA" order. The lower-case z comes back negated, giving 1, 3, -2, 0.5; the second row
		// gives 4, 6, -5, 7.
		double[] xyza = PtsToPtx.readDoubles(new BufferedReader(new StringReader(pts)), "[, ]", "XzYA", "XYZA");
		assertArrayEquals(new double[] { 1, 3, -2, 0.5, 4, 6, -5, 7 }, xyza);

		List<PtsToPtx.Point> points = PtsToPtx.readPoints(new BufferedReader(new StringReader("1 2 3 10 20 30")), "[, ]", "XYZRGB");
		// With no intensity column in "XYZRGB", the point's intensity i is expected to default to
		// 1.
		assertEquals(20, points.get(0).g);
		assertEquals(1f, points.get(0).i);
	}

	@Test
	void urdfLinksJointsAndPackages(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("robot.urdf");
		Files.writeString(file, "<robot name='r'>"
				+ "<material name='red'><color rgba='1 0 0 1'/></material>"
				+ "<link name='base'><visual><geometry><mesh filename='package://parts/arm.stl' scale='1 1 1'/></geometry>"
				+ "<material name='red'/></visual><collision/></link>"
				+ "<link name='arm'/>"
				+ "<joint name='j' type='revolute'><parent link='base'/><child link='arm'/>"
				+ "<origin xyz='0 0 1'/><axis xyz='0 1 0'/><limit lower='-1' upper='2'/></joint></robot>");
		URDFModelXMLParser parser = new URDFModelXMLParser();
		parser.addPackage("parts", dir.resolve("meshes"));
		URDFRobotElement robot = parser.parseXML(file.toUri());

		// The top-level material is kept apart from elements. Index 0 is therefore the base link,
		// 1 the arm link and 2 the joint, in document order.
		URDFLinkElement base = (URDFLinkElement) robot.elements.get(0);
		assertEquals(dir.resolve("meshes/arm.stl"), ((URDFMeshElement) base.visualElements.get(0).geometryElement.shapeElement).meshPath);
		// A material that only names "red" inside the visual keeps rgba null; the colour lives
		// only in the robot-wide materials map.
		assertNull(base.visualElements.get(0).materialElement.rgba);
		assertArrayEquals(new double[] { 1, 0, 0, 1 }, robot.materials.get("red").rgba);
		URDFJointElement joint = (URDFJointElement) robot.elements.get(2);
		assertEquals("arm", joint.child);
		assertArrayEquals(new double[] { 0, 0, 1 }, joint.originElement.xyz);
		// The origin has no rpy attribute, and the parsed field stays null rather than being
		// filled with zeros.
		assertNull(joint.originElement.rpy);
		assertEquals(2, joint.limitElement.upper);
		// A plain relative name with no package prefix resolves against the given folder.
		assertEquals(dir.resolve("tex.png"), parser.getResourcePath("tex.png", dir));
	}

	@Test
	void sdfLinkKeepsItsSensors(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("room.sdf");
		Files.writeString(file, "<sdf version='1.6'><model name='m'><link name='l'>"
				+ "<sensor name='cam' type='camera'><topic>/cam</topic></sensor></link></model></sdf>");
		// The sensor must be kept on its link: the first sensor of the first link of the model.
		SDFSensor sensor = new SDFXMLParser().parseXML(file.toUri()).model.links.get(0).sensors.get(0);
		assertEquals("cam", sensor.name);
		assertEquals("camera", sensor.type);
		assertEquals("/cam", sensor.topic);
	}

	@Test
	void anchorsSitOnTheScreenEdges() {
		AnchorGroups groups = new AnchorGroups();
		// The assertions treat the two vectors as opposite screen corners at depth -1. A 4-unit
		// width over 800 pixels and a 2-unit height over 400 pixels both give 0.005 units per
		// pixel, which is also the tolerance used below.
		groups.update(new ViewData(1, 0.1, 10, 1, 1, new Point(), 800, 400, new Vec3(-2, 1, -1), new Vec3(2, -1, -1)));
		Mat4 m = new Mat4();
		((TransformGroup) groups.getGroup(AnchorGroups.Anchor.BOTTOM_RIGHT)).getTransform(m);
		// Pixel (0, 0) of the bottom right group is that corner (within a pixel); 10 pixels down
		// from the top centre is 0.05 below the top edge.
		Vec3 corner = m.transformAsPoint(new Vec3());
		assertEquals(2, corner.x, 0.005);
		assertEquals(-1, corner.y, 0.005);
		// The anchor lies in the plane of the given corners, so depth is checked far tighter than
		// x and y.
		assertEquals(-1, corner.z, 1e-6);
		((TransformGroup) groups.getGroup(AnchorGroups.Anchor.TOP_CENTER)).getTransform(m);
		// A positive pixel y gives a lower world y, so the group's pixel axis points down the
		// screen.
		Vec3 below = m.transformAsPoint(new Vec3(0, 10, 0));
		assertEquals(0, below.x, 0.005);
		assertEquals(0.95, below.y, 0.005);
	}

	@Test
	void plyWithoutEndHeaderFailsInsteadOfHanging() {
		String ply = "ply\nformat ascii 1.0\nelement vertex 1\nproperty float x\n";
		// The preemptive timeout turns a reader that loops forever on the missing end_header into
		// a failure. The load itself must throw ParsingErrorException.
		assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertThrows(ParsingErrorException.class, () -> new PlyLoader().load(new StringReader(ply))));
	}

	@Test
	void objMaterialWithTrZeroStaysOpaque(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("m.mtl"), "newmtl red\nKd 1 0 0\nTr 0\n");
		Files.writeString(dir.resolve("t.obj"), "mtllib m.mtl\nv 0 0 0\nv 1 0 0\nv 0 1 0\nusemtl red\nf 1 2 3\n");
		Shape3D shape = SGUtils.getNodesByType(new ObjLoader().load(dir.resolve("t.obj").toString()).getSceneGroup(), Shape3D.class)[0];
		// No TransparencyAttributes on the appearance means the shape is drawn opaque, as the "Tr
		// 0" line requires here.
		assertNull(shape.getAppearance().getTransparencyAttributes());
	}

	@Test
	void ifcJsonKeepsShapesThatFollowAnEmptyGroup(@TempDir Path dir) throws Exception {
		TriangleArray triangle = new TriangleArray(3, TriangleArray.COORDINATES);
		triangle.setCoordinates(0, new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 });
		BranchGroup root = new BranchGroup();
		// An empty Group comes before the shape, so the exporter has to carry on past a child with
		// nothing to write.
		root.addChild(new Group());
		root.addChild(new Shape3D(triangle));
		Path json = dir.resolve("model.json");
		IfcJsonExporter.export(root, json.toFile(), new VrmlTools.DefaultUser());
		// The "coordinates" key appears only if the triangle after the empty group was written.
		assertTrue(Files.readString(json).contains("\"coordinates\""));
	}
}
