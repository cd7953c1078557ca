/*
 * Binds one named snap node of its owning object to a SnapBox and records which object and node it
 * is snapped to, as the properties snappedTo and snappedToNodeName. The SnapBox is built lazily
 * from the owner's model named objects or parametric snap points. Links are then kept in step both
 * ways: property changes clear the box link, and a box link cleared through the listener clears
 * the property. The snap methods write the references on both components at once.
 */
package no.zenriro.hvrc.create.layouttool.layout.snapobjects;

import java.beans.PropertyChangeEvent;
import java.util.HashMap;

import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.create.layouttool.application.model.ModelComponent;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.util.parametric.neoparametric.GetSnapPoints;
import no.zenriro.hvrc.create.util.viewer.snapobject.SnapBox;
import no.zenriro.hvrc.property.Property;

import org.jogamp.java3d.Node;

public class SnapBoxComponent extends LTComponent implements SnapBox.SnapBoxListener {
		public final Property<String> nodeName;
		public final Property<String> snappedTo; 
		public final Property<String> snappedToNodeName;
		private SnapBox snapBox;

		public SnapBoxComponent() {
			super();
		 // All three properties start as the text "null". isOccupied treats that value, or an
		 // empty string, as free.
		 nodeName= addObjectProperty("nodeName", "null");
		 snappedTo= addObjectProperty("snappedTo", "null");
		 snappedToNodeName= addObjectProperty("snappedToNodeName", "null");
		}

		@Override
		public void update() {
			// The box is built only once here. After that it is rebuilt only when nodeName
			// changes.
			if(snapBox == null)
				loadSnapBox();
		}

		private void setSnapBox(SnapBox newSnapBox) {
			// The old box is detached so that it stops reporting into this component.
			if(snapBox != null)
				snapBox.setSnapBoxListener(null);
			this.snapBox = newSnapBox;
			snapBox.setSnapBoxListener(this);
		}

		public SnapBox getSnapBox() {
			return snapBox;
		}

		/**
		 * Refuses without changing anything if either side is already occupied. Otherwise it moves
		 * this object onto other and then records the references.
		 */
		public boolean snapTo(SnapBoxComponent other) {
			// This SnapBoxComponent or other has already been snapped to something
			if(isOccupied() || other.isOccupied())
				return false;

			SnapObjectsHandler.snap(this, other);
			updateSnappedToReferences(other);

			return true;
		}

		public boolean snapToReferenceOnly(SnapBoxComponent other) {
			// This SnapBoxComponent or other has already been snapped to something
			if(isOccupied() || other.isOccupied())
				return false;

			updateSnappedToReferences(other);

			return true;
		}

		/**
		 * The references are written on both components. The SnapBox links are set only when both
		 * boxes are loaded, so unloaded boxes keep property references only.
		 */
		private void updateSnappedToReferences(SnapBoxComponent other) {
			// Update references in SnapBoxComponent
			snappedTo.set(other.getTransformObject().getUUID());
			snappedToNodeName.set(other.nodeName.get());

			other.snappedTo.set(getTransformObject().getUUID());
			other.snappedToNodeName.set(nodeName.get());

			SnapBox thisSnap = getSnapBox();
			SnapBox otherSnap = other.getSnapBox();
			if(thisSnap != null && otherSnap != null) {
				thisSnap.setSnappedTo(otherSnap);
				otherSnap.setSnappedTo(thisSnap);
			}
		}

		public boolean isOccupied() {
			// The check ignores case, so "NULL" also counts as free.
			return !(snappedTo.get().equalsIgnoreCase("") || snappedTo.get().equalsIgnoreCase("null"));
		}

		public void setVisible(boolean visible) {
			if(transformObject != null && snapBox != null)
				no.zenriro.hvrc.create.util.viewer.snapobject.SnapObjectsHandler.setSnapBoxVisible(snapBox.getSnapBox(), visible);
		}

		protected void ownerPropertyChange(PropertyChangeEvent evt) {
			if(evt.getSource() == snappedTo) {
				// Clearing snappedTo also drops the box link and the node name, which fully
				// unsnaps this side.
				if(snappedTo.get().equalsIgnoreCase("") || snappedTo.get().equalsIgnoreCase("null")) {
					if(getSnapBox() != null)
						getSnapBox().setSnappedTo(null);
					snappedToNodeName.set("null");
				}
			}
			else if(evt.getSource() == nodeName) {
				loadSnapBox();
			}
		}

		/**
		 * A ModelComponent takes precedence. The parametric object is used only when there is no
		 * model component and it implements GetSnapPoints.
		 */
		private void loadSnapBox() {
			if(transformObject != null) {
				ModelComponent mc = transformObject.getComponent(ModelComponent.class);
				if(mc != null) {
					initSnapBoxesForNodes(mc.namedObjects);
				}
				else {
					ParametricObjectComponent poc = transformObject.getComponent(ParametricObjectComponent.class);
					if(poc.getParametricObject() != null) {
						if(poc.getParametricObject() instanceof GetSnapPoints)
							initSnapBoxesForNodes(((GetSnapPoints)poc.getParametricObject()).getSnapPoints());
					}
				}
			}
		}

		private void initSnapBoxesForNodes(HashMap<String, Object> namedObjects) {
			Node node = (Node) namedObjects.get(nodeName.get());
			int type = SnapBox.getSnapBoxType(nodeName.get());
			// A type of -1 means the name is not a snap box name, so no box is created.
			if(node != null && type != -1) {
				SnapBox.setSnapBoxNodeCapabilities(node);
				setSnapBox(new SnapBox(node, type));
			}
		}

		@Override
		public void notifySnappedToHasChanged(SnapBox snapBox) {
			// Only a cleared link is mirrored into the properties. A new partner set on the box is
			// not.
			if(snapBox == null) {
				snappedTo.set("null");
			}
		}

		@Override
		public void delete() {
			// The partner's box link is cleared directly when it is known. Otherwise
			// removeSnapReference finds the partner by UUID and force-clears it. After the if
			// block, snappedTo refers to the property again.
			if(isOccupied()) {
				boolean updatedReferences = false;
				if(snapBox != null) {
					SnapBox snappedTo = getSnapBox().getSnappedTo();
					if(snappedTo != null) {
						snappedTo.setSnappedTo(null);
						updatedReferences = true;
					}
				}
				if(!updatedReferences)
					SnapObjectsHandler.removeSnapReference(this, true);

				snappedTo.set("null");
			}
		}
	}
