package no.zenriro.hvrc.create.layouttool.layout.io.world;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioSystem;

import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.NeoViewer;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.GroupComponent;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.RoomComponent;
import no.zenriro.hvrc.vreng.bullet.PhysicsSystem;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.io.Out;
import no.zenriro.hvrc.vreng.io.OutTarget;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.radiation.RadiationSystem;

import org.jogamp.java3d.Transform3D;

/**
 * Convert SceneModel objects to Vreng objects and write them to a string.
 */
public class WorldExport extends SimulationComponent {
	private static final Logger log = Logger.getLogger(WorldExport.class.getName());

	/**
	 * Export a list of objects to a String.
	 * All objects are included in the export.
	 * @param objectsToExport
	 * @return export string, or null if an error occurred
	 */
	public static String export(List<TransformObject> objectsToExport)  {
		// 1. Convert SceneModel objects to Vreng objects
		// 2. Write Vreng objects to a string
		NeoViewer.registerVrengClasses();
		// Unregister systems which are not relevant for the export
		World.unregisterSystem(AudioSystem.class);
		// These systems are unregistered before toWorld builds the World, and nothing here
		// registers them again, so they stay unregistered after the export.
		World.unregisterSystem(PhysicsSystem.class);
		World.unregisterSystem(RadiationSystem.class);
		World world = null;
		try {            
			// 1. Convert SceneModel objects to Vreng objects
			world = toWorld(objectsToExport);
			// 2. Write Vreng objects to a string
			return Out.writeObjectsToString(world.getAllSimulationObjects(), OutTarget.SAVE);			
		} catch (Throwable t) {
			log.log(Level.SEVERE, t.toString(), t);
			return null;
		} finally {
			// The world is destroyed whether or not writing succeeded; the string has already been
			// produced by then.
			if (world!=null) {
				world.destroy();
			}
		}
	}

	/**
	 * Create World from a list of objects.
	 * 
	 * How handle visibility: 
	 * - create the complete object tree (including objects flagged as invisble)
	 * - afterwards, for each hidden object, force invisible children to be hidden.
	 * 
	 * How handle missing object tree nodes, for example a missing parent of an invisible child:
	 * - At the moment not a problem, complete object tree is converted
	 * - To do: a tidy way to convert partial object trees
	 * 
	 * @param objectsToExport Objects to convert
	 * @return Converted world
	 */
	@SuppressFBWarnings(value="UC_USELESS_OBJECT", justification="")
	private static World toWorld(List<TransformObject> objectsToExport) {
		// This maps each source object to its simulation object. Parent linking and verification
		// both look up through it, so every parent must also be in objectsToExport.
		Map<TransformObject,SimulationObject> otoMap = new HashMap<>();
		World world = new World(new Project(null, null , new File[] {new File(".")}));
		log.log(Level.FINE, "Number of objects to convert = {0}", objectsToExport.size());
		List<SimulationObject> hiddenSimObjects = new ArrayList<>();

		log.log(Level.FINE, "Converting objects");
		for(TransformObject to : objectsToExport) {
			log.log(Level.FINER, "Convert {0}", to);

			// Create SimulationObject and add components
			SimulationObject simObject = SimulationObject.create();
			world.addSimulationObject(simObject);
			simObject.getTransform().name.set(to.getName());
			otoMap.put(to, simObject);

			// Put rotation in transform, set as local transform
			Transform3D fullTransform = new Transform3D(to.getTransform().transform.get());
			fullTransform.mul(to.getTransform().rotationTransform.get());
			simObject.getTransform().localTransform.set(fullTransform);

			// Add LTComponents
			LTComponentConverter.convert(to.getComponents(LTComponent.class))
			.forEach(simObject::addComponent);
			
			// Add RoomComponent or GroupComponent
			if(to.getType() == no.zenriro.hvrc.create.layouttool.application.model.TransformObject.ObjectType.ROOM)
				simObject.addComponent(RoomComponent.class);
			else if(to.getType() == no.zenriro.hvrc.create.layouttool.application.model.TransformObject.ObjectType.GROUP)
				simObject.addComponent(GroupComponent.class);
			
			// Collect invisible objects - all children must be set invisible
			simObject.getTransform().visible.forceSet(to.isVisible());
			if (!simObject.getTransform().visible.get()) {
				hiddenSimObjects.add(simObject);
			}
		}
		log.log(Level.FINE, "Finished converting objects");
		
		// Set parent objects
		objectsToExport.stream()
		.filter(to -> to.getParentTransformObject()!=null)
		.forEach(to -> {
			SimulationObject simObjectParent = otoMap.get(to.getParentTransformObject());
			SimulationObject simObject = otoMap.get(to);
			simObject.getTransform().parentLocal.set(simObjectParent.getTransform());
			});

		log.log(Level.FINE, "Number of converted objects = {0}", world.getAllSimulationObjects().size());
		
		// Verify
		// TODO further verification, for example of parent objects
		for(TransformObject to : objectsToExport) {
			SimulationObject simObject = otoMap.get(to);
			if(!to.getName().equals(simObject.getName())) {
				log.log(Level.WARNING, "Incorrect name {0} (original) != {1} (converted)", new Object[] {to,simObject});
			}
			if(to.getParentTransformObject() != null) {
				SimulationObject simObjectParent = otoMap.get(to.getParentTransformObject());
				if(!to.getParentTransformObject().getName().equals(simObjectParent.getName())) {
					log.log(Level.WARNING, "Incorrect name for parent {0} (original) != {1} (converted)", new Object[] {to.getParentTransformObject(),simObjectParent});
				}
			}
		}
		
		// Set visibility: hide all visible children of hidden objects
		hiddenSimObjects.forEach((hiddenObject) -> {
			hiddenObject.getTransform().getChildObjectsInTree().parallelStream()
			.filter(ch -> { return (ch.getTransform().visible.get()); })
			.forEach(visibleChild -> visibleChild.getTransform().visible.forceSet(false));
		});
		log.log(Level.FINE, "Completed");
		return world;
	}
}
