/*
 * Moves radiation scenes between XML files and editor simulation objects. importScene lets the
 * user pick a file, parses it with SceneXmlInput, turns each source and shield into a
 * SimulationObject through convert, and adds them all in a single AddObjectsEdit. exportScene goes
 * the other way: it takes the scene from the world's RadiationSystem and writes it out as UTF-8
 * XML. Both file dialogs start from the path remembered under one preferences key, which only
 * importScene writes. convert is also used on its own by SceneVisualisation.
 */
package no.zenriro.hvrc.vreng.radiation.mcnp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.rad.calc.intersect.csg.model.Node;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.NodeToCsgNode;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.SegmentsCreator;
import no.zenriro.hvrc.rad.calc.model.Activities;
import no.zenriro.hvrc.rad.calc.model.BoxShield;
import no.zenriro.hvrc.rad.calc.model.ConeShield;
import no.zenriro.hvrc.rad.calc.model.CsgShield;
import no.zenriro.hvrc.rad.calc.model.CylinderShield;
import no.zenriro.hvrc.rad.calc.model.HollowCylinderShield;
import no.zenriro.hvrc.rad.calc.model.IsotopeActivity;
import no.zenriro.hvrc.rad.calc.model.LineSource;
import no.zenriro.hvrc.rad.calc.model.PointSource;
import no.zenriro.hvrc.rad.calc.model.QuadSource;
import no.zenriro.hvrc.rad.calc.model.Scene;
import no.zenriro.hvrc.rad.calc.model.SceneXmlInput;
import no.zenriro.hvrc.rad.calc.model.SceneXmlOutput;
import no.zenriro.hvrc.rad.calc.model.Shield;
import no.zenriro.hvrc.rad.calc.model.Source;
import no.zenriro.hvrc.rad.calc.model.SphereShield;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.file.FileFactory;
import no.zenriro.hvrc.utils.i18n.CommonI18N;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.IOUtils;
import no.zenriro.hvrc.vred.edit.AddObjectsEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.radiation.CalculatorFactoryComponent;
import no.zenriro.hvrc.vreng.radiation.IsotopeSource;
import no.zenriro.hvrc.vreng.radiation.Isotopes;
import no.zenriro.hvrc.vreng.radiation.NodeCsgShield;
import no.zenriro.hvrc.vreng.radiation.PointKernelComponentInterface;
import no.zenriro.hvrc.vreng.radiation.RadiationSystem;

import org.jogamp.vecmath.Point3f;

public class SceneToSimulationObjects {
	private static final String LAST_SCENE_FILE_KEY = "LastSceneFile";
	/**
	 * Both keys hold the same string, so the save dialog starts at the last imported file.
	 */
	private static final String LAST_EXPORT_SCENE_FILE_KEY = LAST_SCENE_FILE_KEY;
	
	public static void importScene( Editor editor) {
		File src = chooseOpenFile(editor, CommonI18N.get("Open"));
		if( src != null) {
			try {
				// The whole file is read into memory and decoded as UTF-8 before parsing.
				Scene scene = SceneXmlInput.fromXml( new String( IOUtils.readFully( new FileInputStream( src)), "UTF-8"));
				List<SimulationObject> objects = convert(scene);
				editor.doEdit(new AddObjectsEdit(editor.getSelection(), editor.getWorld(), objects));
				// The path is stored only after parsing and the edit succeed; on an exception the
				// stack trace is printed and the remembered path stays as it was.
				editor.getPreferences().put(LAST_SCENE_FILE_KEY, src.getPath());
			}
			catch( Exception e) {
				e.printStackTrace();
			}
		}
	}
	
    private static File chooseOpenFile(Editor editor, String title) {
        // With no stored path the key gives "", and new File("").getParentFile() is null, so the
        // dialog gets no start directory.
        File srcFile = new File(editor.getPreferences().get(LAST_SCENE_FILE_KEY, ""));
        File lastDir = srcFile.getParentFile();
        File ret = FileFactory.getSourceFile(editor.getFrame(), title, lastDir, srcFile, null);
        return ret;
    }

	/**
	 * Sources are handled first and shields second, so the list holds all converted sources before
	 * any shield. Each match creates an object with the matching component, copies the geometry or
	 * activities, sets the transform and a fixed name. A source or shield of a type not tested
	 * here produces no object. An empty scene gives an empty list.
	 */
	public static List<SimulationObject> convert( Scene scene) {
		List<SimulationObject> objects = new ArrayList<>();
		for( Source source : scene.getSources()) {
			if( source instanceof PointSource) {
				SimulationObject obj = SimulationObject.create( no.zenriro.hvrc.vreng.radiation.PointSource.class);
				PointSource src = (PointSource) source;
				copyActivitiesToComponent(obj.getComponent(IsotopeSource.class), src);
				obj.getTransform().setWorldTranslation( src.getPosition());
				obj.getTransform().name.set( "PointSource");
				objects.add( obj);
			}
			else if( source instanceof LineSource) {
				SimulationObject obj = SimulationObject.create( no.zenriro.hvrc.vreng.radiation.LineSource.class);
				LineSource src = (LineSource) source;
				copyActivitiesToComponent(obj.getComponent(IsotopeSource.class), src);
				Point3f start = src.getStartPos();
				Point3f end = src.getEndPos();
				// The object sits at the segment midpoint: start (0,0,0) and end (2,0,0) give
				// position (1,0,0).
				Vec3 pos = new Vec3( start).add_(end).scale_(.5f);
				// The transform points along end - start and is then moved to the midpoint; the
				// length comes from the distance between the ends, 2 in the example above.
				Mat4 tf = new Mat4().lookAtDir(new Vec3( end).sub_(start)).setTranslation_( pos);
				obj.getComponent(no.zenriro.hvrc.vreng.radiation.LineSource.class).length.set( start.distance(end));
				obj.getTransform().setWorldTransform(tf);
				obj.getTransform().name.set( "LineSource");
				objects.add( obj);
			}
			else if (source instanceof QuadSource) {
				SimulationObject obj = SimulationObject.create( no.zenriro.hvrc.vreng.radiation.QuadSource.class);
				QuadSource src = (QuadSource) source;
				copyActivitiesToComponent(obj.getComponent(IsotopeSource.class), src);
				no.zenriro.hvrc.vreng.radiation.QuadSource comp = obj.getComponent( no.zenriro.hvrc.vreng.radiation.QuadSource.class);
				comp.width.set( src.getWidth());
				comp.height.set( src.getHeight());
				// The quad's local-to-world matrix is used as is; only width and height go into
				// the component.
				obj.getTransform().setWorldTransform( new Mat4( src.getLocal2world()));
				obj.getTransform().name.set( "QuadSource");
				objects.add( obj);
			}
		}
		
		for( Shield shield : scene.getShields()) {
			if (shield instanceof BoxShield) {
				SimulationObject obj = SimulationObject.create(no.zenriro.hvrc.vreng.radiation.BoxShield.class);
				no.zenriro.hvrc.vreng.radiation.BoxShield comp = obj.getComponent(no.zenriro.hvrc.vreng.radiation.BoxShield.class);
				copyMaterialAndUseBuildupToComponent( comp, shield);
				BoxShield src = (BoxShield) shield;
				// The box keeps only its size; its position comes from the transform, which
				// applies the local-to-world matrix and then moves to getLowerCenter of the box in
				// local space.
				BBox bbox = new BBox( src.getMinMax());
				comp.size.set( new Point3f( bbox.getSize()));
				obj.getTransform().setWorldTransform( new Mat4( src.getLocalToWorld()).translate( bbox.getLowerCenter()));
				obj.getTransform().name.set( "BoxShield");
				objects.add( obj);
			}
			else if (shield instanceof SphereShield) {
				SimulationObject obj = SimulationObject.create(no.zenriro.hvrc.vreng.radiation.SphereShield.class);
				no.zenriro.hvrc.vreng.radiation.SphereShield comp = obj.getComponent(no.zenriro.hvrc.vreng.radiation.SphereShield.class);
				copyMaterialAndUseBuildupToComponent( comp, shield);
				SphereShield src = (SphereShield) shield;
				comp.radius.set( src.getRadius());
				// A sphere takes a translation only; it has no rotation to carry.
				obj.getTransform().setWorldTranslation( src.getPosition());
				obj.getTransform().name.set( "SphereShield");
				objects.add( obj);
			}
			else if (shield instanceof CylinderShield) {
				SimulationObject obj = SimulationObject.create(no.zenriro.hvrc.vreng.radiation.CylinderShield.class);
				no.zenriro.hvrc.vreng.radiation.CylinderShield comp = obj.getComponent(no.zenriro.hvrc.vreng.radiation.CylinderShield.class);
				copyMaterialAndUseBuildupToComponent( comp, shield);
				CylinderShield src = (CylinderShield) shield;
				comp.radius.set( src.getRadius());
				comp.height.set( src.getHeight());
				obj.getTransform().setWorldTransform( new Mat4( src.getLocalToWorld()));
				obj.getTransform().name.set( "CylinderShield");
				objects.add( obj);
			}
			else if (shield instanceof HollowCylinderShield) {
				// The hollow cylinder reuses the plain CylinderShield component, filling the inner
				// radius and inner height next to the outer ones.
				SimulationObject obj = SimulationObject.create(no.zenriro.hvrc.vreng.radiation.CylinderShield.class);
				no.zenriro.hvrc.vreng.radiation.CylinderShield comp = obj.getComponent(no.zenriro.hvrc.vreng.radiation.CylinderShield.class);
				copyMaterialAndUseBuildupToComponent( comp, shield);
				HollowCylinderShield src = (HollowCylinderShield) shield;
				comp.radius.set( src.getRadius());
				comp.height.set( src.getHeight());
				comp.innerRadius.set( src.getInnerRadius());
				comp.innerHeight.set( src.getInnerHeight());
				obj.getTransform().setWorldTransform( new Mat4( src.getLocalToWorld()));
				obj.getTransform().name.set( "HollowCylinderShield");
				objects.add( obj);
			}
			else if( shield instanceof ConeShield) {
				SimulationObject obj = SimulationObject.create(no.zenriro.hvrc.vreng.radiation.ConeShield.class);
				no.zenriro.hvrc.vreng.radiation.ConeShield comp = obj.getComponent(no.zenriro.hvrc.vreng.radiation.ConeShield.class);
				copyMaterialAndUseBuildupToComponent( comp, shield);
				ConeShield src = (ConeShield) shield;
				comp.radius.set( src.getRadius());
				comp.height.set( src.getHeight());
				obj.getTransform().setWorldTransform( new Mat4( src.getLocalToWorld()));
				obj.getTransform().name.set( "ConeShield");
				objects.add( obj);
			}
			else if( shield instanceof CsgShield) {
				CsgShield src = (CsgShield) shield;
				// The segments producer is turned back into a node tree and then into the CsgNode
				// form the component stores.
				Node node = SegmentsCreator.toNode( src.getSegmentsProducer());
				CsgNode csgNode = NodeToCsgNode.toCsgNode( node);
				SimulationObject obj = SimulationObject.create( NodeCsgShield.class);
				obj.getTransform().setWorldTransform( new Mat4( src.getLocalToWorld()));
				obj.getTransform().name.set( "CsgShield");
				NodeCsgShield comp = obj.getComponent( NodeCsgShield.class);
				copyMaterialAndUseBuildupToComponent( comp, shield);
				comp.csgNode.set( csgNode);
				objects.add( obj);
			}
		}
			
		return objects;
	}

	private static void copyMaterialAndUseBuildupToComponent(no.zenriro.hvrc.vreng.radiation.Shield comp, Shield shield) {
		comp.material.set( shield.getMaterial());
		comp.useBuildup.set( shield.getUseBuildup());
	}

	/**
	 * The isotope name list is set first; the second loop then looks up each per-isotope property
	 * by the same name and sets it.
	 */
	private static void copyActivitiesToComponent(IsotopeSource dest, Source src) {
		Activities activities = src.getActivities();
		List<String> names = new ArrayList<>();
		for( IsotopeActivity isotope : activities.getIsotopeActivities()) {
			names.add( isotope.name);
		}
		dest.isotopes.set( new Isotopes( names));
		for( IsotopeActivity isotope : activities.getIsotopeActivities()) {
			// Each activity is divided by 1e9 before it is stored, so 3.7e10 becomes 37.
			dest.getProperty( isotope.name).set( isotope.activity / 1e9f);
		}
	}
	
	public static void exportScene( Editor editor) {
		File dst = chooseSaveFile(editor, CommonI18N.get("Save"));
		if( dst != null) {
			// try-with-resources closes the stream whether the write succeeds or throws.
			try(FileOutputStream out = new FileOutputStream(dst)) {
				// The scene is rebuilt from the RadiationSystem's factory component at export
				// time, so it reflects the world's current state.
				out.write(SceneXmlOutput.toXml(PointKernelComponentInterface.getScene(editor.getWorld().getSystem( RadiationSystem.class).factoryComponent.get())).toString().getBytes(Charset.forName("UTF-8")));
				out.flush();
			}
			catch( Exception e) {
				e.printStackTrace();
			}
		}
	}
	
    private static File chooseSaveFile(Editor editor, String title) {
        File srcFile = new File(editor.getPreferences().get(LAST_EXPORT_SCENE_FILE_KEY, ""));
        File lastDir = srcFile.getParentFile();
        File targetFile = FileFactory.getTargetFile(editor.getFrame(), title, lastDir, srcFile, null);
        return targetFile;
    }
}
