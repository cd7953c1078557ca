/*
 * Shows the properties of the selected scene object's parametric object in a two-column table and
 * reports edits back to the scene controller. Scene events arrive in modelPropertyChange and go to
 * updateTable, which finds the object's ParametricObject, introspects and filters its bean
 * properties, and loads them into the table model on the event dispatch thread. When the model
 * fires a data event, tableChanged reports the selected object, plus any objects moved through
 * snapping, as changed. The selected field ties the two paths together: updateTable sets it, and
 * tableChanged reads it when edits come back.
 */
package no.zenriro.hvrc.create.layouttool.ui.parametric;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.snapobjects.SnapBoxComponent;
import no.zenriro.hvrc.create.layouttool.layout.snapobjects.SnapObjectsHandler;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.layouttool.room.WallComponent;
import no.zenriro.hvrc.create.util.parametric.neoparametric.GetSnapPoints;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POFrame;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.UnknownParametricObject;
import no.zenriro.hvrc.create.util.parametric.room.POWall;

public class ParametricObjectPanel extends JPanel implements TableModelListener, AbstractView {


	final ParametricObjectTableModel parametricObjectTableModel;
	JParametricTable parametricTable;
	final SceneController sceneController;
	final SceneModel sceneModel;
	/**
	 * Object whose properties the table shows. updateTable sets it as soon as it accepts an
	 * object, before the deferred model update runs, and tableChanged reports edits against it.
	 */
	TransformObject selected;


	public ParametricObjectPanel(final SceneController sceneController, final SceneModel sceneModel) {
		super();
		this.sceneController = sceneController;
		this.sceneModel = sceneModel;

		parametricObjectTableModel = new ParametricObjectTableModel();

		this.setLayout(new BorderLayout());

		parametricTable = new JParametricTable();
		// The table takes its per-row editors and renderers from this RowEditorModel, which the
		// model's setBeanInfo fills, so both must share the same instance.
		parametricTable.setRowEditorModel(parametricObjectTableModel.getRowEditorModel());
		parametricTable.setRowSelectionAllowed(false);
		parametricTable.setColumnSelectionAllowed(false);

		parametricTable.setModel(parametricObjectTableModel);
		// This Swing client property ends an edit in progress when focus leaves the table, so a
		// typed value is not left uncommitted.
		parametricTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		parametricObjectTableModel.fireTableDataChanged();
        // The listener is registered after the initial data event. tableChanged would ignore that
        // event anyway, because nothing is selected yet.
        parametricObjectTableModel.addTableModelListener(this);
        // Colours chosen in colour editors are passed on to the controller as its last used
        // colour.
        parametricObjectTableModel.setColorListener(sceneController::setLastUsedColor);

		JScrollPane scrollPane = new JScrollPane(parametricTable);
		scrollPane.setMinimumSize(new Dimension(100,100));

		this.add(scrollPane, BorderLayout.CENTER);
	}

	public void setOwner(Frame owner) {
		parametricObjectTableModel.setOwner(owner);
	}

	private void updateTable(TransformObject to) {
		// Ending an open edit first writes its value into the object still shown, before the model
		// switches to the new one.
		if (parametricTable.isEditing()) {
			parametricTable.getCellEditor().stopCellEditing();
		}

		// A null object only clears the table when no scene is loaded; with a loaded scene, a null
		// selection leaves both the table and selected as they are.
		if (to != null || !sceneModel.hasLoadedScene()) {
			final ParametricObject obj = getParametricObject(to);
			// The model update is deferred to the event dispatch thread, and the descriptors are
			// read and filtered when it runs, not now.
			SwingUtilities.invokeLater(() -> parametricObjectTableModel.setBeanInfo(obj,
					filterDescriptors(to, getPropertyDescriptors(obj))));
			selected = to;
		}
	}

	/**
	 * Returns every property the Introspector finds on the object's class. It gives an empty list
	 * for null, for an UnknownParametricObject, or when introspection fails.
	 */
	static List<PropertyDescriptor> getPropertyDescriptors(ParametricObject obj) {
		List<PropertyDescriptor> descriptors = new ArrayList<>();

		if (obj != null) {
			if (obj instanceof UnknownParametricObject) return descriptors;
			BeanInfo beanInfo;
			try {
				beanInfo = Introspector.getBeanInfo(obj.getClass());
				descriptors.addAll(Arrays.asList(beanInfo.getPropertyDescriptors()));
			} catch (IntrospectionException ex) {}
		}
		return descriptors;
	}

	/**
	 * Keeps only the descriptors that visiblePropertyDescriptor accepts for the object; with no
	 * object the result is empty.
	 */
	private List<PropertyDescriptor> filterDescriptors(TransformObject to, List<PropertyDescriptor> allDescriptors) {
		List<PropertyDescriptor> descriptors = new ArrayList<>();

		if (to != null) {
			descriptors.addAll(allDescriptors.stream().filter(
					propertyDescriptor -> visiblePropertyDescriptor(to, propertyDescriptor)
			).collect(Collectors.toList()));
		}
		return descriptors;
	}

	/**
	 * Names are matched exactly and case-sensitively: room objects hide Height, and objects
	 * carrying a WallComponent whose wall type is WALL hide HoleHeight and HoleWidth.
	 */
	private boolean visiblePropertyDescriptor(TransformObject to, PropertyDescriptor propertyDescriptor) {
		boolean visible = true;
		if (to.getType() == TransformObject.ObjectType.ROOM) {
			if (propertyDescriptor.getName().equals("Height")) visible = false;
		} else {
			if (to.hasComponent(WallComponent.class) && (propertyDescriptor.getName().equals("HoleHeight") || propertyDescriptor.getName().equals("HoleWidth")) && to.getComponent(WallComponent.class).getPoWall().getType() == POWall.WallType.WALL)
				visible = false;
		}
		return visible;
	}

	/**
	 * A ParametricObjectComponent takes precedence. Otherwise the first component of the object
	 * that is itself a ParametricObject is used, or null if there is none.
	 */
	static ParametricObject getParametricObject(TransformObject to) {
		if (to != null) {
			if (to.hasComponent(ParametricObjectComponent.class)) {
				return to.getComponent(ParametricObjectComponent.class).getParametricObject();
			}
			for (LTComponent component : to) {
				if (component instanceof ParametricObject) return (ParametricObject) component;
			}
		}
		return null;
	}

	public void updateSelection(TransformObject to) {
		updateTable(to);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void tableChanged(TableModelEvent tableModelEvent) {
		// Nothing is reported while no object is selected, or for events that dataWasChanged
		// rejects, such as the structure change fired when the model loads an object.
		if (selected == null || !dataWasChanged(tableModelEvent)) return;

		// The edited object is always reported; objects moved by snapping are appended to the list
		// below.
		List<TransformObject> tos = new ArrayList<>();
		tos.add(selected);

		//Check if the parametric object in selected has other dependencies. If true - update these dependencies
		// poframe
		ParametricObjectComponent content = selected.getComponent(ParametricObjectComponent.class);
		if (content != null) {
			if (content.getParametricObject() instanceof POFrame) {
				// Frame objects also announce a change of dimensions through their component.
				TransformObject.notifyDimensionsChanged(content);
			}

			// Snap points: update the objects snapped to this object and mark them as changed
			if (content.getParametricObject() instanceof GetSnapPoints) {
				// Each snap box on the edited object refreshes whatever is snapped to it. Only
				// boxes that return a snapped box add that box's object to the change list.
				for (Iterator iterator = content.getTransformObject().getComponents(SnapBoxComponent.class).iterator(); iterator.hasNext();) {
					final SnapBoxComponent snapBoxComponent = (SnapBoxComponent) iterator.next();
					SnapBoxComponent snappedObj = SnapObjectsHandler.updateSnappedObjTransformation(snapBoxComponent);
					if (snappedObj != null) {
						tos.add(snappedObj.getTransformObject());
					}
				}
			}

		}

		// All collected objects are reported as one change, labelled with the localized Attribute
		// text.
		sceneController.setChangedObjects(tos, LayoutToolI18N.getString("Attribute"));
	}

	/**
	 * fireTableStructureChanged produces an event whose first row, last row and column are all -1,
	 * so this returns false. A cell update at row 3, column 1 has column 1 and returns true, as
	 * does fireTableDataChanged, which spans rows 0 to Integer.MAX_VALUE.
	 */
	private boolean dataWasChanged(final TableModelEvent tableModelEvent) {
		return tableModelEvent.getColumn() != -1 || tableModelEvent.getFirstRow() != -1 || tableModelEvent.getLastRow() != -1;
	}

	@Override
	public void modelPropertyChange(final PropertyChangeEvent propertyChangeEvent) {
		if (propertyChangeEvent.getPropertyName().equals("POST_ClearScene")) {
			updateSelection(null);
		} else if (propertyChangeEvent.getPropertyName().equals("ObjectSelected")) {
			updateSelection((TransformObject) propertyChangeEvent.getNewValue());
		} else if (propertyChangeEvent.getPropertyName().equals("ChangedObject")) {
			if (propertyChangeEvent.getNewValue() != null && propertyChangeEvent.getNewValue().equals(selected)) {
				updateSelection(selected);
			}
		}
	}
}
