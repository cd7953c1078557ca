package no.zenriro.hvrc.create.layouttool.layout.input;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;

/**
 * Static registries that decide which parametric object types can be picked for editing and which
 * can hold children. Both are keyed by Class.getName(), so callers that pass a String must use
 * that same form.
 */
public class ParametricObjectFilter {
	
	//Static list of parametric objects that should not be interactable .
	private static List<String> NotInteractableParametricObjects = new ArrayList<String>();
	//Static list of parametric objects that not be allowed to be parents.
	private static List<String> NotAllowedToBeParentsParametricObjects = new ArrayList<String>();

	//Method used to add parametric objects to the list of non-interactable parametric objects
	public static void AddNotInteractableParametricObjectType(Class... classes) {
		for (Class c : classes) {
			String name = c.getName();
			// Registering the same class twice leaves a single entry.
			if (!NotInteractableParametricObjects.contains(name))
				NotInteractableParametricObjects.add(name);
		}
	}

	//Method used to add parametric objects to the list of parametric objects not be allowed to be parents
	public static void AddNotAllowedToBeParentParametricObjectType(Class... classes) {
		for (Class c : classes) {
			String name = c.getName();
			if (!NotAllowedToBeParentsParametricObjects.contains(name))
				NotAllowedToBeParentsParametricObjects.add(name);
		}
	}

	//Method used to indicate if a parametric object is interactable 
	public static boolean IsParametricObjectInteractable(ParametricObjectComponent poc) {
		return IsParametricObjectInteractable(poc.className.get());
	}

	//Method used to indicate if a parametric object class is interactable
	public static boolean IsParametricObjectInteractable(Class c) {
		return IsParametricObjectInteractable(c.getName());
	}
	
	//Method used to indicate if a parametric object class name is interactable
	public static boolean IsParametricObjectInteractable(String classname) {
		// Types that were never registered are interactable by default.
		return !IsPresentInList(classname, NotInteractableParametricObjects);
	}
	
	//Method used to indicate if a parametric object can be a parent (can have children)
	public static boolean CanParametricObjectBeParent(ParametricObjectComponent poc) {
		return CanParametricObjectBeParent(poc.className.get());
	}
	
	//Method used to indicate if a parametric object class can be a parent (can have children)
	public static boolean CanParametricObjectBeParent(Class c) {
		return CanParametricObjectBeParent(c.getName());
	}
	
	//Method used to indicate if a parametric object class name can be a parent (can have children)
	public static boolean CanParametricObjectBeParent(String classname) {
		// Types that were never registered may be parents by default.
		return !IsPresentInList(classname, NotAllowedToBeParentsParametricObjects);
	}

	//Method used to indicate if a class name is present in the specified list.
	private static boolean IsPresentInList(String classname, List<String> list) {
		return list.contains(classname);
	}
	
	//Method used to filter the selected object and navigate to a more appropriate object if the selected object cannot be edited.
	public static void filterSelectedObject(Selection sel) {
		// Changes sel in place. A null selection or an allowed object leaves it untouched.
		if(sel == null || isParametricObjectTypeAllowed(sel.selectedObject))
			return;

		sel.selectedObject = SelectionFilter.filter(sel, s -> {
			return isParametricObjectTypeAllowed(s.selectedObject);
		}).selectedObject;

		// If no allowed object is found, the room becomes the target, so the selection never ends
		// on a blocked type.
		if(!isParametricObjectTypeAllowed(sel.selectedObject))
			sel.selectedObject = AddToSceneFactory.getRoomTO();
	}

	//Method used to check if the transform object's poc allows edition on it.
	public static boolean isParametricObjectTypeAllowed(TransformObject to) {
		// Only parametric objects registered as non-interactable are rejected. Null and other
		// objects pass.
		if(to == null || !to.hasComponent(ParametricObjectComponent.class))
			return true;

		ParametricObjectComponent poc = to.getComponent(ParametricObjectComponent.class);
		if (!IsParametricObjectInteractable(poc.className.get()))
			return false;

		return true;
	}


}
