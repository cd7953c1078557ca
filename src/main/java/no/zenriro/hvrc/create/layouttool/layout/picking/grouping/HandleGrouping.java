package no.zenriro.hvrc.create.layouttool.layout.picking.grouping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.delete.DeleteFactory;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

public class HandleGrouping {

	private static final Logger log = Logger.getLogger(HandleGrouping.class
			.getName());

	public static void unGroup(final SceneController sceneControler,
			List<TransformObject> objects, final boolean isMultiSelect) {
		log.log(Level.FINE, "Ungroup {0}, (multiSelect = {1}", new Object[] {
				Arrays.toString(objects.toArray()), isMultiSelect });
		final List<TransformObject> toSelect = new ArrayList<>();
		final List<TransformObject> ungrouped = new ArrayList<>();

		objects.stream().forEach(tr -> {
			unGroup(tr, toSelect, ungrouped);
			// The group's children have already moved to its parent, so only the emptied group
			// node is deleted. Non-group objects stay.
			if (tr.getType().equals(TransformObject.ObjectType.GROUP)) {
				DeleteFactory.deleteObject(tr);
			}
		});

		// Changes are registered before the selection is rebuilt, as one change labelled Ungroup.
		sceneControler.setChangedObjects(ungrouped, true,
				LayoutToolI18N.getString("Ungroup"));

		sceneControler.setClearSelection();
		// Multi-select is forced on so that each setObjectSelected call adds to the selection
		// instead of replacing it. The caller's mode is restored afterwards.
		sceneControler.setMultiSelect(true);
		AddToSceneFactory.filterToTopParents(toSelect).forEach(
				sceneControler::setObjectSelected);
		sceneControler.setMultiSelect(isMultiSelect);
	}

	private static void unGroup(TransformObject tr,
			List<TransformObject> toSelect, List<TransformObject> ungrouped) {
		// A group is dissolved into its own parent. Any other object is lifted out to the room
		// object, and its former parent is recorded as changed.
		if (tr.getType().equals(TransformObject.ObjectType.GROUP)) {
			log.log(Level.FINE, "Ungroup children of {0}", tr);
			final TransformObject unGroupedParent = tr
					.getParentTransformObject();

			// add children of tr to toSelect and add them to the parent of tr
			Arrays.asList(tr.getChildrenList()).forEach(t -> {
				toSelect.add(t);
				unGroupedParent.addChildObj(t);
				ungrouped.add(t);
			});

			ungrouped.add(tr);

		} else {
			log.log(Level.FINE, "Ungroup {0} child of a Group object", tr);
			final TransformObject parent = tr.getParentTransformObject();
			final TransformObject roomTO = AddToSceneFactory.getRoomTO();

			toSelect.add(tr);
			roomTO.addChildObj(tr);
			ungrouped.add(tr);
			ungrouped.add(parent);
		}
	}

	public static void createGroup(final SceneController scl, List<TransformObject> toGroup, TransformObject parent) {

		TransformObject group = groupObjects(toGroup, parent);
		// The group is put first in the changed list. This writes into the caller's list, so that
		// list must be modifiable.
		toGroup.add(0, group);

		// register the grouping as changed objects and clear the selection
		scl.setClearSelection();

		scl.setChangedObjects(toGroup, true,
				LayoutToolI18N.getString("Group"));

		scl.setObjectSelected(group);

	}


	/**
	 * group the given objects; the group object is added to the parent.
	 * 
	 * @param objects
	 *            objects to put into the group
	 * @param parent
	 *            parent object the group is attached to
	 */
	public static TransformObject groupObjects(List<TransformObject> objects, TransformObject parent) {
		TransformObject tgParent = new TransformObject(TransformObject.ObjectType.GROUP);
		tgParent.setName(UniqueIdFactory.generateUniqueName(LayoutToolI18N
				.getString("Group")));

		// recalculate translation of group
		tgParent.setTransform(getGroupTransform(objects));

		log.log(Level.FINE, "Group {0} to parent {1} (parent of group is ({2})", new Object[] { Arrays.toString(objects.toArray()),tgParent,parent });

		/* group item TO */
		parent.addChildObj(tgParent);

		/* add objects */
		objects.forEach(v -> tgParent.addChildObj(v));
		return tgParent;
	}

	/**
	 * calculate the transform for the group object
	 * 
	 * @param objects
	 */
	private static Mat4 getGroupTransform(List<TransformObject> objects) {

		Mat4 result = new Mat4();
		if (!objects.isEmpty()) {
				// The group takes its rotation from the last object's world transform; with an
				// empty list it keeps a default Mat4.
				result.set(objects.get(objects.size()-1).getTransform().getWorldTransform());
		}
		// The translation is replaced by the centre, which is computed in that rotation's frame.
		result.setTranslation_(getCenter(objects,new Mat4().setEuler(result.getEuler())));
		return result;
	}
	
	/**
	 * calculate the center of the object, use the Y offsets as ground
	 * @param objects
	 * @param rotation
	 * @return
	 */
	private static Vec3 getCenter(List<TransformObject> objects, Mat4 rotation){
		
		// The centre is averaged in x and z, but y takes the lowest point, so the group origin
		// sits at the base. For example, translations (0,0,0) and (2,4,2) with no rotation give
		// (1,0,1).
		float yMin = Float.MAX_VALUE;
		
		Vec3 result = new Vec3();
		Vec3 tmp = new Vec3(); 
		
		for (TransformObject tr : objects) {
			tmp.set(tr.getTransform().getWorldTransform().getTranslation());
			// Positions are rotated first so that the minimum y is measured along the group's own
			// up axis.
			rotation.transformAsPoint(tmp);
			if (tmp.y < yMin) {
				yMin = tmp.y;
			}
			//add the accumulation
			result.add(tmp);
		}
		// calculate the new location
		result.x /= objects.size();
		result.y = yMin;
		result.z /= objects.size();
		
		// transform back with the inverted rotation
		rotation.invert_().transformAsPoint(result);
		return result;
	}
}
