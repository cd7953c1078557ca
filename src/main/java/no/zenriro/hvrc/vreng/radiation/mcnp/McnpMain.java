/*
 * Runs one MCNP calculation end to end from a hard-coded test scene. main builds the scene and has
 * McnpExporter write an input deck with a mesh tally and run limits. It then saves the deck,
 * launches MCNP on it and waits for the process to end. Next it reads the newest output and mesh
 * tally files in the same folder and turns the tally into a DosemapAnimation, which it prints. The
 * steps must run in this order, because the file lookups take whatever is newest in the input
 * folder only after the process has finished.
 */
package no.zenriro.hvrc.vreng.radiation.mcnp;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.rad.calc.dosemap.DosemapAnimation;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapIO;
import no.zenriro.hvrc.rad.calc.intersect.csg.SegmentsProducer;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.AABBCreator;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.CsgNodeToNode;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Node;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.SegmentsCreator;
import no.zenriro.hvrc.rad.calc.model.Scene;
import no.zenriro.hvrc.rad.calc.model.Shield;
import no.zenriro.hvrc.rad.calc.model.Source;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableCsgShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutablePointSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.calc.model.impl.ImutableActivities;
import no.zenriro.hvrc.rad.calc.model.impl.ImutableShielding;
import no.zenriro.hvrc.rad.dosim.pointkernel1.PointKernel1DatabaseImpl;
import no.zenriro.hvrc.rad.dosim.utils.Quantity;
import no.zenriro.hvrc.rad.dosim.utils.RadIsotopeDatabase;
import no.zenriro.hvrc.rad.dosim.utils.SceneBBoxCalculator;
import no.zenriro.hvrc.rad.mcnp.McnpAnalyser;
import no.zenriro.hvrc.rad.mcnp.McnpExporter;
import no.zenriro.hvrc.rad.mcnp.McnpMeshtalParser;
import no.zenriro.hvrc.utils.csg.CsgIO;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.IOUtils;

import org.jogamp.vecmath.Point3i;

public class McnpMain {
	public static void main(String[] args) {
		try {
			// The scene holds one Co-60 point source and one water CSG shield read from disk; see
			// createSingleSourceSingleShieldScene.
			Scene scene = createSingleSourceSingleShieldScene();
			Shield sceneShield = null;
			
			// The bounding box from the scene is also passed to the exporter below, so it sets the
			// extent of the geometry written to the deck.
			BBox bboxMeter = McnpExporter.calculateBBoxMeter(scene, new Vec3( 1, 1, 1));
			if( sceneShield != null) {
				SceneBBoxCalculator.combine( bboxMeter, sceneShield);
			}
			
			Quantity quantity = new PointKernel1DatabaseImpl().getQuantities()[5];
			
			McnpExporter exp = new McnpExporter(scene, bboxMeter, RadIsotopeDatabase::getIsotope, quantity, new Shield[] {sceneShield});
			// The mesh tally spans -1 to 1 on each axis with 10 cells per axis, so each cell is 2
			// / 10 = 0.2 wide, 1000 cells in all.
			exp.exportFMesh( new Vec3( -1, -1, -1), new Vec3( 1, 1, 1), new Point3i( 10, 10, 10), quantity);
			// CTME and NPS are the MCNP cards that cap the run by computer time and by the number
			// of particle histories, here 10 and 100000.
			exp.appendCtme( 10f);
			exp.appendNps( 1E5f);
			String inp = exp.out.toString();
			System.out.println( inp);
			
			File path = new File( "c:\\mcnp\\input\\inp");
			McnpExporter.saveToFile( inp, path);
			Process proc = McnpExporter.run( path);
			McnpExporter.writeProcessOutputToSystemOut( proc);
			// waitFor blocks until MCNP exits and returns its exit code; the output files read
			// next exist only after this point.
			System.out.println( proc.waitFor());
			McnpAnalyser.analyseNewestInFolder(path.getParentFile(), "out");
			// The newest file whose name matches "meshta" is parsed as ASCII, and the tally is
			// scaled using the scene's particle count and the ps_TO_mh factor.
			DosemapAnimation animation = McnpMeshtalParser.toDosemapAnimation(McnpAnalyser.getAsciiFrom(McnpAnalyser.getNewestFile(path.getParentFile(), "meshta")), McnpExporter.getParticleCount(scene, RadIsotopeDatabase::getIsotope), McnpMeshtalParser.ps_TO_mh);
			System.out.println( DosemapIO.write( animation));
			// Samples the first radiation value at the origin at time 0, as a single-point check
			// of the parsed dose map.
			System.out.println( animation.getCalculatorAtTime( 0L).getRadiation( new float[] { 0, 0, 0})[0]);
		}
		catch( Exception e) {
			e.printStackTrace();
		}
	}

	private static Scene createSingleSourceSingleShieldScene() throws Exception {
		List<Source> sources = new ArrayList<>();
		// Source index 0 with activity 1 of Co-60, no self-shielding, placed at (-1, -0.5, 0).
		sources.add( new ImmutablePointSource( 0, new ImutableActivities().set( "Co-60", 1), new ImutableShielding(), new Vec3( -1, -.5, 0)));

		List<Shield> shields = new ArrayList<>();

		File path = new File( "C:\\Users\\jdoe\\Documents\\vrdev\\trainingeditor\\examples\\tub.csg");
		// The CSG file is read as UTF-8 XML and built into a node tree with an identity matrix, so
		// the geometry stays in its file coordinates.
		Node root = CsgNodeToNode.toNode( CsgIO.fromXml( new String( IOUtils.readFully( new FileInputStream(path)), "UTF-8")), new Mat4());
		SegmentsProducer producer = SegmentsCreator.createSegmentsProducer( root);
		BBox aabb = AABBCreator.createAABB( root);
		Mat4 m = new Mat4();
		// The same matrix m transforms the AABB and is passed as the shield transform below, which
		// keeps the box and the shield in one frame; with identity both stay unchanged.
		aabb.transform( m);
		
		shields.add( new ImmutableCsgShield( "Water", true, producer, aabb, m.getMatrix4f()));

		Scene scene = new ImmutableScene( sources, shields);
		return scene;
	}
}
