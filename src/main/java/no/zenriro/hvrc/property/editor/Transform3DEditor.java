/*
 * Edits a Transform3D property as three Vec3 child properties (position, rotation in degrees and
 * scale), each with its own editor inside a collapsible pane. A change to the transform splits it
 * into the child values. An edit on a child is stored in that child, and a rebuilt transform is
 * then forwarded to the outer listener. The inner owner class both holds the child properties and
 * listens to their editors, so every child edit passes through it.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.swing.collapse.CollapsableHeader;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePane;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePanes;
import no.zenriro.hvrc.utils.swing.collapse.HasCollapsableChildren;

import org.jogamp.java3d.Transform3D;

public class Transform3DEditor extends EditorPanel implements PropertyChangeListener, PropertyEditor, HasCollapsableChildren {
	private PropertyEditorListener listener;
	private Property<Transform3D> property;
	/**
	 * Initialised before the constructor body runs, which calls update and builds the child
	 * editors from these properties.
	 */
	private Transform3DProperties properties = new Transform3DProperties();
	private final CollapsablePane collapsablePane;
	
	public Transform3DEditor(PropertyEditorListener listener, Property<Transform3D> property) {
		this.listener = listener;
		this.property = property;
		property.addWeakListener(this);
		CollapsableHeader collapsableHeader = new CollapsableHeader(property.getDisplayName());
		collapsableHeader.setOpaque(false);
		CollapsablePanes collapsablePanes = new CollapsablePanes();
		collapsablePanes.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 4));
		properties.update();
		// Each child editor gets the inner owner as its listener, so its edits come back through
		// requestPropertyAdjust and requestPropertyChange below.
		for (Property property2: properties) {
			collapsablePanes.add(property2.getPropertyType().createEditor(properties, null, property2).getEditorUI(), "growx, wrap 0");
		}
		collapsablePane = new CollapsablePane(collapsableHeader, collapsablePanes, true);
		setLayout(new BorderLayout());
		add(collapsablePane, BorderLayout.CENTER);
	}
	
	public void removeListeners() {
		property.removeListener(this);
	}
	
	public JComponent getEditorUI() {
		return this;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		properties.update();
	}

	/**
	 * Saves "true" while expanded and "false" while collapsed; restoreCollapsedState collapses
	 * only on "false", so any other object, null included, expands the pane.
	 */
	public Object saveCollapsedState() {
		return "" + !collapsablePane.isCollapsed();
	}

	public void restoreCollapsedState(Object restoreObject) {
		collapsablePane.setCollapsed("false".equals(restoreObject));
	}
	
	/** Remember old value for possible "Undo" */ 
	private Transform3D oldTransform3D = null;
	
	/** This is just a dummy for displaying properties of its parent the transform3d */ 
	class Transform3DProperties extends DefaultPropertyOwner implements PropertyEditorListener {
		Property<Vec3> position = addObjectProperty("Position", new Vec3());
		Property<Vec3> rotation = addObjectProperty("Rotation", new Vec3());
		Property<Vec3> scale = addObjectProperty("Scale", new Vec3());
		/**
		 * True while update copies the transform into the children, so requests raised during that
		 * copy are not passed to the outer listener.
		 */
		boolean updating = false;
		
		/**
		 * Builds the transform from the current child values by chaining translate, scale and a
		 * rotation in Euler degrees on a fresh Mat4.
		 */
		Transform3D createNewTransform3D() {
			return new Mat4().translate(position.get())
			 .scale(scale.get())
			 .rotateEulerDeg(rotation.get());
		}
		
		void update() {
			updating = true;
			Mat4 mat = new Mat4(property.get());
			properties.position.set(mat.getTranslation());
			properties.rotation.set(mat.getEulerDeg());
			properties.scale.set(mat.getScale3());
			updating = false;
			// The enabled state follows the property's read-only flag and is applied on the Swing
			// event thread.
			UIUtils.invokeInEDT(new Runnable() {
				public void run() {
					Transform3DEditor.this.setEnabled(!property.isReadOnly());
				}
			});
		}
		
		public void requestPropertyAdjust(Property property, Object oldValue, Object newValue) {
			if (oldTransform3D == null) {
				oldTransform3D = Transform3DEditor.this.property.get();
			}
			property.set(newValue);
			if (!updating) {
				listener.requestPropertyAdjust(Transform3DEditor.this.property, Transform3DEditor.this.property.get(), createNewTransform3D());
			}
		}

		public void requestPropertyChange(Property property, Object oldValues, Object newValues) {
			property.set(newValues);
			if (!updating) {
				Transform3D oldValue = oldTransform3D != null ? oldTransform3D: Transform3DEditor.this.property.get();
				oldTransform3D = null;
				listener.requestPropertyChange(Transform3DEditor.this.property, oldValue, createNewTransform3D());
			}
		}
		
	}
	
}
