/*
 * Shows a Vec3List property as a collapsible Swing pane. The pane holds an editor for the list's
 * closed flag and one collapsible sub-pane per point, each with X, Y and Z number fields and split
 * and remove buttons. Edits are not written to the property here. Buttons and number fields change
 * a working copy (vec3List), then pass clones of the earlier and new lists to the listener,
 * through requestPropertyAdjust for previews and requestPropertyChange for commits. When the
 * property fires a change, propertyChange clones it again and update() matches the point panes to
 * the new list by index.
 */
package no.zenriro.hvrc.vreng.primitives;

import java.awt.BorderLayout;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.BooleanEditor;
import no.zenriro.hvrc.property.editor.EditorPanel;
import no.zenriro.hvrc.property.editor.NumberEditor;
import no.zenriro.hvrc.property.editor.NumberPropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.PropertyEditorUI;
import no.zenriro.hvrc.utils.i18n.CommonI18N;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.swing.closetab.CloseButton;
import no.zenriro.hvrc.utils.swing.collapse.CollapsableHeader;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePane;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePanes;
import no.zenriro.hvrc.utils.swing.collapse.HasCollapsableChildren;
import no.zenriro.hvrc.utils.util.SafeBundle;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.ui.inspector.HeaderButton;

import org.jogamp.vecmath.Tuple3f;

public class Vec3ListEditor extends EditorPanel implements PropertyChangeListener, PropertyEditor, HasCollapsableChildren {
	private static final SafeBundle BUNDLE = new SafeBundle("no/zenriro/hvrc/vreng/primitives/primitives");
	
	private PropertyEditorListener listener;
	private Property<Vec3List> property;
	private final Vec3ListUI vec3ListUI;
	/**
	 * Working copy, cloned from the property. Buttons and editors change it in place and report
	 * clones of it, so the listener never gets this object itself.
	 */
	private Vec3List vec3List;

	public Vec3ListEditor(PropertyEditorListener listener, Property<Vec3List> property) {
		this.listener = listener;
		this.property = property;
		// Lets propertyChange resync when the property changes; removeListeners unregisters it.
		property.addWeakListener(this);
		vec3List = property.get().cloneVec3List();
		
		vec3ListUI = new Vec3ListUI();
		setLayout(new BorderLayout());

		add(vec3ListUI, BorderLayout.CENTER);
	}
	
	/**
	 * Handles the closed-flag editor, whose property belongs to the working copy. It applies the
	 * new value to the copy and reports the whole list as an adjust or change of the outer
	 * property. prevLineStrips is captured at the first adjust, so a run of adjusts and the change
	 * that ends it all report the same earlier list; the change then clears it.
	 */
	PropertyEditorListener subPropertyListener = new PropertyEditorListener() {
		Vec3List prevLineStrips = null;
		
		@Override
		public void requestPropertyAdjust(Property property, Object prevValue, Object nextValue) {
			if (prevLineStrips == null) {
				prevLineStrips = Vec3ListEditor.this.property.get().cloneVec3List();
			}
			property.set(nextValue);
			listener.requestPropertyAdjust(Vec3ListEditor.this.property, prevLineStrips, vec3List.cloneVec3List());
		}
		
		@Override
		public void requestPropertyChange(Property property, Object prevValue, Object nextValue) {
			// A change with no adjusts before it takes its earlier value from the property as it
			// is now.
			Vec3List prevLineStripsBackup = prevLineStrips != null ? prevLineStrips : Vec3ListEditor.this.property.get().cloneVec3List();
			property.set(nextValue);
			prevLineStrips = null;
			listener.requestPropertyChange(Vec3ListEditor.this.property, prevLineStripsBackup, vec3List.cloneVec3List());
		}
	};
	
	@Override
	public void removeListeners() {
		property.removeListener(this);
	}

	@Override
	public JComponent getEditorUI() {
		return this;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Replaces the working copy with a new clone, which also gives it a new closed property;
		// update rebinds the closed editor to that property.
		vec3List = property.get().cloneVec3List();
		vec3ListUI.update();
		setEnabled(!property.isReadOnly());
	}
	
	@Override
	public Object saveCollapsedState() {
		return vec3ListUI.isCollapsed();
	}
	
	@Override
	public void restoreCollapsedState(Object data) {
		// Data that is not a Boolean, such as null, leaves the collapsed state as it is.
		if (data instanceof Boolean) {
			vec3ListUI.setCollapsed((Boolean) data);
		}
	}
	
	/**
	 * No bounds check: vec3Idx must be a valid index into the working copy.
	 */
	private Vec3 getVec3(int vec3Idx) {
		return vec3List.list.get(vec3Idx);
	}

	private String i18n(String key, String def) {
		// Reads labels from the property value's own i18n map and falls back to def.
		return property.get().i18n.getOrDefault(key, def);
	}

	class Vec3ListUI extends CollapsablePane {
		CollapsablePanes content = new CollapsablePanes();
		BooleanEditor closedEditor;
		List<Vec3UI> vec3UIs = new ArrayList<>();
		
		Vec3ListUI() {
			CollapsableHeader header = new CollapsableHeader(i18n("header", BUNDLE.get("Vec3List")));
			header.setOpaque(false);
			header.add(createAddCornerButton());
			
			content.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 4));
			init(header, content, null, true);
			// At first bound to the closed flag of the first working copy; update() rebinds it
			// after each resync.
			closedEditor = new BooleanEditor(subPropertyListener, vec3List.closed);
			content.add(closedEditor);
			update();
		}

		void update() {
			boolean updated = false; 
			closedEditor.setProperty(vec3List.closed);
			
			// Reconciles by index: a pane is created for each index that has none, every pane is
			// updated, and extra panes are dropped from the end. Going from 3 points to 1 removes
			// the panes for points 2 and 1. Each header keeps its construction-time number, so
			// removing only from the end keeps the labels right.
			for (int vec3Idx = 0; vec3Idx < vec3List.list.size(); vec3Idx++) {
				if (vec3UIs.size() <= vec3Idx) {
					updated = true;
					Vec3UI vec3UI = new Vec3UI(vec3Idx);
					vec3UIs.add(vec3UI);
					content.add(vec3UI, "growx, wrap 0");
				}
				
				// Vec3UI.update always returns true, so any non-empty list leads to a revalidate.
				updated |= vec3UIs.get(vec3Idx).update(vec3Idx);
			}
			
			while (vec3UIs.size() > vec3List.list.size()) {
				updated = true;
				vec3UIs.remove(vec3UIs.size() - 1).remove();
			}
			
			if (updated) {
				revalidate();
				repaint();
			}
		}

		public void removeListeners() {
			closedEditor.removeListeners();
		}
		
		private JButton createAddCornerButton() {
			JButton button = new HeaderButton(event -> {
				Vec3List prevLineStrips = property.get().cloneVec3List();
				// Each branch changes only the working copy; the panes are rebuilt later by
				// update(), which runs only from propertyChange and the constructor.
				if (vec3List.list.isEmpty()) {
					vec3List.list.add(new Vec3());
				}
				else if (vec3List.list.size() == 1) {
					// just add second point
					Vec3 firstPos = vec3List.list.get(0);
					vec3List.list.add(new Vec3(firstPos.x+1f, firstPos.y, firstPos.z));
				}
				else if (vec3List.closed.get()) {
					// insert halfway point between the last two points
					Vec3 p1 = vec3List.list.get(vec3List.list.size()-2);
					Vec3 p2 = vec3List.list.get(vec3List.list.size()-1);
					Vec3 halfwayPoint = new Vec3().interpolate_(p1, p2, 0.5f);
					
					vec3List.list.add(vec3List.list.size()-1,  halfwayPoint);
				}
				else {
					// extend by one unit in the direction from the last but one point to the last point
					Vec3 p1 = vec3List.list.get(vec3List.list.size()-2);
					Vec3 p2 = vec3List.list.get(vec3List.list.size()-1);
					Vec3 deltaDirection = new Vec3().sub_(p2, p1);
					// Two identical last points give a zero vector, so its x is set to 1 and the
					// step runs along the x axis. Otherwise the step has unit length:
					// (0,0,0),(0,3,0) adds (0,4,0).
					if (deltaDirection.lengthSquared() == 0.0f) {
						deltaDirection.x = 1;
					}
					else {
						deltaDirection.normalize_();
					}
					
					Vec3 newPoint = new Vec3(p2).add_(deltaDirection);
					vec3List.list.add(newPoint);
				}
					
				listener.requestPropertyChange(property, prevLineStrips, vec3List.cloneVec3List());
			}, "+");
			
			button.setToolTipText(CommonI18N.get("Add"));
			return button;
		}
	}
	
	class Vec3UI extends CollapsablePane {
		CollapsableHeader header;
		private FloatUser x, y, z;
		private JButton splitButton;
		
		Vec3UI(int vec3Idx) {
			x = new FloatUser(vec3Idx, 0);
			y = new FloatUser(vec3Idx, 1);
			z = new FloatUser(vec3Idx, 2);

			header = new CollapsableHeader(BUNDLE.get("Point") + " " + vec3Idx);
			splitButton = createSplitButton();
			header.add(splitButton);
			header.add(createRemoveCornerButton());
			header.setOpaque(false);
			
			JPanel content = new JPanel();
			content.setLayout(new MigLayout("insets 0 0 0 0", "[100%]", ""));
			content.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
			content.add(x.floatEditor, "growx, wrap 0");
			content.add(y.floatEditor, "growx, wrap 0");
			content.add(z.floatEditor, "growx, wrap 0");

			init(header, content, null, true);
		}
		
		boolean update(int vec3Idx) {
			Vec3 vec3 = getVec3(x.vec3Idx);
			// All three coordinate editors share the point index.
			x.vec3Idx = y.vec3Idx = z.vec3Idx = vec3Idx;
			x.floatEditor.setValue(vec3.x);
			y.floatEditor.setValue(vec3.y);
			z.floatEditor.setValue(vec3.z);

			setEnabled(!property.isReadOnly());
			// A split needs a following point, so it is disabled on the last point; with 3 points
			// it is enabled only for indices 0 and 1.
			splitButton.setEnabled(vec3Idx < (vec3List.list.size()-1));
			return true;
		}
		
		void remove() {
			// also remove from parent
			Container parent = getParent();
			// Detaches the pane from the content panel, then unregisters the three number editors.
			if (parent != null) parent.remove(this);
			
			x.floatEditor.removeListeners();
			y.floatEditor.removeListeners();
			z.floatEditor.removeListeners();
		}
	  
		private JButton createSplitButton() {
			JButton button = new HeaderButton(event -> {
				Vec3List prevLineStrips = property.get().cloneVec3List();
				int vec3Idx = x.vec3Idx;
				Vec3 p1 = vec3List.list.get(vec3Idx);
				// Inserts the midpoint after this point: (0,0,0) and (4,0,0) give (2,0,0) at
				// vec3Idx+1.
				Vec3 p2 = vec3List.list.get(vec3Idx+1);
				Vec3 p3 = new Vec3().interpolate_(p1, p2, 0.5f);
				
				vec3List.list.add(vec3Idx+1, p3);
				listener.requestPropertyChange(property, prevLineStrips, vec3List.cloneVec3List());
			}, "/");
			
			button.setToolTipText(VREditorI18N.get("Split"));
			button.setEnabled(x.vec3Idx < (vec3List.list.size()-1));
			return button;
		}
		
		private CloseButton createRemoveCornerButton() {
			CloseButton button = new CloseButton();
			button.setToolTipText(CommonI18N.get("Remove"));
			button.addActionListener(event -> {
				Vec3List prevLineStrips = property.get().cloneVec3List();
				// Removes the point at this pane's current index.
				vec3List.list.remove(x.vec3Idx);
				listener.requestPropertyChange(property, prevLineStrips, vec3List.cloneVec3List());
			});

			return button;
		}
	}
	
	/**
	 * Binds one coordinate of one point to a NumberEditor: xyzIdx 0 is x, 1 is y, and any other
	 * value is z.
	 */
	class FloatUser implements NumberEditor.User {
		NumberEditor floatEditor;
		int vec3Idx;
		int xyzIdx;
		Vec3List prevLineStrips = null;

		FloatUser(int vec3Idx, int xyzIdx) {
			this.vec3Idx = vec3Idx;
			this.xyzIdx = xyzIdx;
			floatEditor = new NumberEditor(this);
		}
		
		@Override
		public void set(Number prev, Number num, boolean preview) {
			// For previews, the earlier list is captured only once, so every adjust in a drag
			// reports the same earlier list.
			if (preview) {
				if (prevLineStrips == null) {
					prevLineStrips = property.get().cloneVec3List();
				}
				getVec3(vec3Idx).set(xyzIdx, num.floatValue());
				listener.requestPropertyAdjust(property, prevLineStrips, vec3List.cloneVec3List());
			}
			else {
				// On commit, the value captured during preview is used, or a new clone if there
				// was no preview, and the capture is then cleared.
				Vec3List prevLineStripsBackup = prevLineStrips != null ? prevLineStrips : property.get().cloneVec3List();
				prevLineStrips = null;
				getVec3(vec3Idx).set(xyzIdx, num.floatValue());
				// Committing a value equal to the earlier one reports nothing.
				if (!prevLineStripsBackup.equals(vec3List)) {
					listener.requestPropertyChange(property, prevLineStripsBackup.cloneVec3List(), vec3List.cloneVec3List());
				}
			}
		}

		@Override
		public Number get() {
			Tuple3f vec3 = getVec3(vec3Idx);
			return xyzIdx == 0 ? vec3.x : xyzIdx == 1 ? vec3.y : vec3.z;
		}

		@Override
		public boolean isReadOnly() {
			return property.isReadOnly();
		}

		@Override
		public Number mutate(Number value, int direction) {
			// Steps the value by direction through NumberPropertyEditor.pow and narrows the result
			// to float.
			return (float)NumberPropertyEditor.pow(value.doubleValue(), direction);
		}

		@Override
		public JLabel createLabel() {
			String label = "Z";
			if (xyzIdx == 0) {
				label = "X";
			} else if (xyzIdx == 1) {
				label = "Y";
			}

			return PropertyEditorUI.createLabel(label, Float.class);
		}

		@Override
		public JTextField createInput() {
			return PropertyEditorUI.createInput();
		}

		@Override
		public Number parse(String text) throws NumberFormatException {
			// Text that is not a float throws NumberFormatException to the caller.
			return Float.parseFloat(text);
		}
	}
}
