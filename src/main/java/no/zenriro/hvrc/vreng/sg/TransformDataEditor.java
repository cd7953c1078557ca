/*
 * Edits a TransformData property through a nested property owner, Proxy. Proxy splits the value
 * into parent, translation, Euler degrees, scale and pivot, plus world-space versions, and each of
 * these gets its own editor in a Local or a World tab. Edits from those editors pass through an
 * inner listener, which rebuilds a whole TransformData from a snapshot taken at the first edit and
 * forwards it to the outer listener as a change of the wrapped property. Proxy is refreshed from
 * the wrapped property when that property changes, and also from update when the owner is a
 * Transform whose path changed after Proxy last did. removeListeners undoes the registrations made
 * in the constructor.
 */
package no.zenriro.hvrc.vreng.sg;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.AnnotationUtils;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePanes;
import no.zenriro.hvrc.utils.swing.collapse.HasCollapsableChildren;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.event.EventSystem;
import no.zenriro.hvrc.vreng.event.HasMethodsHelper;
import no.zenriro.hvrc.vreng.event.SortedMethods;
import no.zenriro.hvrc.vreng.property.SimulationBaseEditor;

public class TransformDataEditor extends CollapsablePanes implements PropertyChangeListener, PropertyEditor,
		HasCollapsableChildren {

	private final Property<TransformData> property;
	private Proxy proxy = new Proxy();
	/**
	 * Registered with the owner's EventSystem in the constructor, so the annotated update method
	 * below is called by that system.
	 */
	private final SortedMethods methods = HasMethodsHelper.createMethods(this);
	private Transform transform;
	/**
	 * Keyed by the Proxy property names; used for the tab layout and as the keys of the saved
	 * collapse state.
	 */
	private final Map<String, PropertyEditor> propertyEditors = new HashMap<>();

	public TransformDataEditor(PropertyEditorListener listener, Object context, Property<TransformData> property) {
		this.property = property;
		// Property changes reach propertyChange, which reloads Proxy from the wrapped value.
		property.addWeakListener(this);
		AnnotationUtils.i18n(proxy);

		// Only a Transform owner gets update calls; otherwise transform stays null and update does
		// nothing.
		if (property.owner instanceof Transform) {
			transform = (Transform) property.owner;
			EventSystem eventSystem = transform.getSystem(EventSystem.class);
			if (eventSystem != null)
				eventSystem.addWeakSortedMethods(methods);
		}

		PropertyEditorListener proxyListener = new PropertyEditorListener() {

			// firstAdjust and oldTd keep one snapshot for a whole edit gesture: each adjust, and
			// the change that ends the gesture, is computed from that same snapshot and reported
			// with it as the old value.
			boolean firstAdjust = true;
			TransformData oldTd = null;

			@Override
			public void requestPropertyAdjust(Property p, Object oldValue, Object newValue) {
				TransformData newTd = getNewTd(p, newValue);
				firstAdjust = false;
				listener.requestPropertyAdjust(property, oldTd, newTd);
			}

			@Override
			public void requestPropertyChange(Property p, Object oldValue, Object newValue) {
				TransformData newTd = getNewTd(p, newValue);
				// Reset after a change, so the next edit takes a fresh snapshot of the property.
				firstAdjust = true;
				listener.requestPropertyChange(property, oldTd, newTd);
			}

			TransformData getNewTd(Property p, Object newValue) {
				if (firstAdjust) {
					firstAdjust = false;
					// The snapshot is built from the property's current value and is not replaced
					// until the next change resets firstAdjust.
					oldTd = new TransformData(property.get());
				}
				TransformData newTd = proxy.setPropertyValue(p, oldTd, newValue);
				return newTd;
			}
		};

		for (Property proxyProperty : proxy) {
			PropertyEditor propertyEditor = proxyProperty.getPropertyType().createEditor(proxyListener, context,
					proxyProperty);
			if (propertyEditor instanceof SimulationBaseEditor) {
				SimulationBaseEditor objectEditor = (SimulationBaseEditor) propertyEditor;
				// Hides the wrapped property's owner from the object choices of object-valued
				// editors such as the parent pickers.
				objectEditor.setShowObjectFilter(o -> o != this.property.owner);
			}
			propertyEditors.put(proxyProperty.getName(), propertyEditor);
		}

		CollapsablePanes cp = new CollapsablePanes();
		cp.add(propertyEditors.get(Proxy.LOCAL_PARENT).getEditorUI());
		cp.add(propertyEditors.get(Proxy.LOCAL_TRANSLATION).getEditorUI());
		cp.add(propertyEditors.get(Proxy.LOCAL_EULER).getEditorUI());
		cp.add(propertyEditors.get(Proxy.PIVOT).getEditorUI());
		cp.add(propertyEditors.get(Proxy.SCALE).getEditorUI());

		// The World tab has no scale editor; scale is edited only in local space.
		CollapsablePanes wcp = new CollapsablePanes();
		wcp.add(propertyEditors.get(Proxy.WORLD_PARENT).getEditorUI());
		wcp.add(propertyEditors.get(Proxy.WORLD_TRANSLATION).getEditorUI());
		wcp.add(propertyEditors.get(Proxy.WORLD_EULER).getEditorUI());
		wcp.add(propertyEditors.get(Proxy.WORLD_PIVOT).getEditorUI());

		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setBorder(BorderFactory.createEmptyBorder());
		tabbedPane.addTab("Local", cp);
		tabbedPane.addTab("World", wcp);

		add(tabbedPane);

		// Filled only after every sub-editor exists, so all editors show the starting value.
		proxy.set(property.get());
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Change events may arrive on any thread; the Proxy refresh and the enabled state are
		// applied on the Swing event thread.
		UIUtils.invokeInEDT(() -> {
			proxy.set(property.get());
			setEnabled(!property.isReadOnly());
		});
	}

	@Override
	public JComponent getEditorUI() {
		return this;
	}

	@Override
	public void removeListeners() {
		property.removeListener(this);
		for (PropertyEditor propertyEditor : propertyEditors.values()) {
			propertyEditor.removeListeners();
		}
		if (property.owner instanceof Transform) {
			EventSystem eventSystem = ((Transform) property.owner).getSystem(EventSystem.class);
			if (eventSystem != null)
				eventSystem.removeSortedMethods(methods);
		}
	}

	@EventMethod(runInEditor = true)
	public void update(float dt) {
		// Reloads only when the transform's last path change is newer than Proxy's last change;
		// marking Proxy changed afterwards makes the next comparison start from this refresh.
		if (transform != null && transform.getLastChangeToPath() > proxy.getLastChange()) {
			proxy.set(property.get());
			proxy.markAsChanged();
		}
	}

	@Override
	public Object saveCollapsedState() {
		// Only sub-editors that implement HasCollapsableChildren are recorded, each under its
		// Proxy property name.
		Map<String, Object> fieldStates = new HashMap<>();
		for (Map.Entry<String, PropertyEditor> field : propertyEditors.entrySet()) {
			if (field.getValue() instanceof HasCollapsableChildren) {
				HasCollapsableChildren value = (HasCollapsableChildren) field.getValue();
				fieldStates.put(field.getKey(), value.saveCollapsedState());
			}
		}
		return new CollapsedState(fieldStates);
	}

	/**
	 * Wraps the map so restoreCollapsedState can recognise its own state by type; any other object
	 * is ignored there.
	 */
	class CollapsedState {
		Map<String, Object> fieldStates;

		public CollapsedState(Map<String, Object> fieldStates) {
			this.fieldStates = fieldStates;
		}
	}

	@Override
	public void restoreCollapsedState(Object state) {
		if (state instanceof CollapsedState) {
			CollapsedState collapsedState = (CollapsedState) state;
			for (Map.Entry<String, Object> field : collapsedState.fieldStates.entrySet()) {
				// Names with no editor, or whose editor is not collapsible, are skipped.
				PropertyEditor propertyEditor = propertyEditors.get(field.getKey());
				if (propertyEditor instanceof HasCollapsableChildren) {
					HasCollapsableChildren collapsable = (HasCollapsableChildren) propertyEditor;
					collapsable.restoreCollapsedState(field.getValue());
				}
			}
		}
	}

	@I18N(bundle = "no/zenriro/hvrc/vreng/sg/sg")
	public class Proxy extends DefaultPropertyOwner {

		/**
		 * These names serve both as Proxy property names and as the keys into propertyEditors.
		 */
		private static final String LOCAL_PARENT = "LocalParent", WORLD_PARENT = "WorldParent",
				LOCAL_TRANSLATION = "LocalTranslation", WORLD_TRANSLATION = "WorldTranslation", LOCAL_EULER =
						"LocalEuler", WORLD_EULER =
				"WorldEuler", SCALE = "Scale", PIVOT = "Pivot", WORLD_PIVOT = "WorldPivot";

		/**
		 * The world properties reuse the local I18N keys, so the two tabs show the same labels.
		 */
		@I18N(key = "Parent")
		public final Property<Transform> parent;
		@I18N(key = "Parent")
		public final Property<Transform> worldParent;
		public final Property<Vec3> localTranslation;
		@I18N(key = "LocalTranslation")
		public final Property<Vec3> worldTranslation;
		public final Property<Vec3> localEulerDeg;
		@I18N(key = "LocalEuler")
		public final Property<Vec3> worldEulerDeg;
		public final Property<Vec3> scale;
		public final Property<Vec3> pivot;
		@I18N(key = "Pivot")
		public final Property<Vec3> worldPivot;

		{
			parent = addObjectProperty(LOCAL_PARENT, Transform.class);
			worldParent = addObjectProperty(WORLD_PARENT, Transform.class);
			localTranslation = addObjectProperty(LOCAL_TRANSLATION, new Vec3());
			worldTranslation = addObjectProperty(WORLD_TRANSLATION, new Vec3());
			localEulerDeg = addObjectProperty(LOCAL_EULER, new Vec3());
			worldEulerDeg = addObjectProperty(WORLD_EULER, new Vec3());
			scale = addObjectProperty(SCALE, new Vec3());
			pivot = addObjectProperty(PIVOT, new Vec3());
			worldPivot = addObjectProperty(WORLD_PIVOT, new Vec3());
		}

		/**
		 * Local fields come straight from td. World translation and Euler angles are read from
		 * td's world matrix, and the world pivot is the local pivot mapped through that matrix as
		 * a point. Both parent fields get the same value.
		 */
		void set(TransformData td) {
			parent.set(td.parent instanceof Transform ? (Transform) td.parent : null);
			localTranslation.set(new Vec3(td.getTranslation()));
			localEulerDeg.set(td.getEulerDeg());
			scale.set(td.getScale());
			pivot.set(td.getPivot());

			worldParent.set(td.parent instanceof Transform ? (Transform) td.parent : null);
			Mat4 wt = td.getWorldTransform();
			worldTranslation.set(wt.getTranslation());
			worldEulerDeg.set(wt.getEulerDeg());
			worldPivot.set(wt.transformAsPoint(td.getPivot()));
		}

		/**
		 * Stores newValue in the Proxy property, then derives a new TransformData from oldTd
		 * according to which property changed.
		 */
		TransformData setPropertyValue(Property changedProperty, TransformData oldTd, Object newValue) {
			changedProperty.set(newValue);
			TransformData newTd;
			// Keeps oldTd's world matrix, with its translation replaced when world translation
			// changed. The parent is assigned before setWorldTransform, so the world matrix is
			// applied against the chosen parent.
			if (changedProperty == worldTranslation || changedProperty == worldParent) {
				Mat4 world = oldTd.getWorldTransform();
				if (changedProperty == worldTranslation) {
					world.setTranslation(proxy.worldTranslation.get());
				}
				newTd = new TransformData(oldTd);
				newTd.parent = worldParent.get();
				newTd.setWorldTransform(world);
			} else if (changedProperty == worldEulerDeg) {
				// The rotation is set on the world matrix taken at the pivot, and the translation
				// by minus the pivot then moves it back to the transform's origin. The object
				// therefore turns about its pivot.
				Mat4 world = oldTd.getWorldTransformAtPivot();
				world.setEulerDeg(proxy.worldEulerDeg.get());
				world.translate(oldTd.getPivot().scale_(-1));
				newTd = new TransformData(oldTd);
				newTd.setWorldTransform(world);
			} else if (changedProperty == worldPivot) {
				Mat4 world = oldTd.getWorldTransform();
				// Brings the new world pivot into local space through the inverse world matrix.
				// Reapplying oldTd's world transform afterwards keeps the object in place while
				// only the pivot moves.
				Vec3 newPivot = new Mat4(world).invert_().transformAsPoint(new Vec3(worldPivot.get()));
				newTd = new TransformData(oldTd);
				newTd.setPivot(newPivot);
				newTd.setWorldTransform(oldTd.getWorldTransform());
			} else {
				// Any local field rebuilds the whole value from all of the local Proxy properties.
				newTd = new TransformData();
				newTd.parent = parent.get();
				newTd.set(parent.get(), localTranslation.get(), localEulerDeg.get(), scale.get());
				newTd.setPivot(pivot.get());
			}
			return newTd;
		}
	}
}
