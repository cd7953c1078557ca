/*
 * Exposes the bean properties of one ParametricObject as table rows: column 0 holds a property's
 * display name and column 1 its current value. Values are read and written by method name through
 * java.beans Expression and Statement. setBeanInfo loads the descriptor list, registers an editor
 * and renderer for each row in the shared RowEditorModel, and then fires a structure change. Edits
 * arrive through setValueAt, which writes only a different value and fires a cell update only when
 * the re-read value differs. setOwner and setColorListener affect only colour editors created by
 * later loads.
 */
package no.zenriro.hvrc.create.layouttool.ui.parametric;

import java.awt.Frame;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.Expression;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.table.BooleanEditor;
import no.zenriro.hvrc.create.core.table.BooleanRenderer;
import no.zenriro.hvrc.create.core.table.DistanceEditor;
import no.zenriro.hvrc.create.core.table.DistanceRenderer;
import no.zenriro.hvrc.create.core.table.FloatEditor;
import no.zenriro.hvrc.create.core.table.FloatRenderer;
import no.zenriro.hvrc.create.core.table.IntegerEditor;
import no.zenriro.hvrc.create.core.table.RowEditorModel;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.util.parametric.neoparametric.PODoor;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.room.POWall;
import no.zenriro.hvrc.utils.table.Color3fEditor;
import no.zenriro.hvrc.utils.table.Color3fRenderer;
import no.zenriro.hvrc.utils.table.ColorListener;
import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.vecmath.Color3f;

public class ParametricObjectTableModel extends AbstractTableModel {

	//the parametric object shown in the table
	private ParametricObject paramObj = null ;
	private RowEditorModel rowEditorModel; // Describes the "strategy" for handling the different types of objects for their cells
	private final ArrayList<PropertyDescriptor> descriptors = new ArrayList<>(); // the list of descriptors of each parametric object
	private static final int NUMBER_OF_COLUMNS = 2; // the number of columns
	/**
	 * Row count reported while an object is set. setBeanInfo sets it to the descriptor count, and
	 * handleBeanDescriptor also writes it during lookup.
	 */
	private int rowCount = 0;
	private ColorListener colorListener = null;
	/**
	 * Frame that colour editors are positioned relative to; only editors created after setOwner
	 * use it.
	 */
	private Frame owner = null;

	public ParametricObjectTableModel() {
		super();
		rowEditorModel = new RowEditorModel();
	}

	public void setOwner(Frame owner) {
		this.owner = owner;
	}

	/**
	 * Looks up the descriptors with this model's own method, which can drop wall hole properties,
	 * and then loads them.
	 */
	public void setBeanInfo(ParametricObject parametricObject) {
		setBeanInfo(parametricObject, getPropertyDescriptors(parametricObject));
	}

	public void setColorListener(ColorListener colorListener) {
		// Only Color3f editors created after this call receive the listener.
		this.colorListener = colorListener;
	}

	/**
	 * Returns all introspected properties. The list is replaced by handleBeanDescriptor's result
	 * when the BeanInfo has a bean descriptor and that result is non-null; null objects and
	 * introspection failures give an empty list.
	 */
	private List<PropertyDescriptor> getPropertyDescriptors(ParametricObject obj) {
		List<PropertyDescriptor> descriptors = new ArrayList<>();
		if (obj != null) {
			BeanInfo beanInfo;
			try {
				beanInfo = Introspector.getBeanInfo(obj.getClass());
				PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();

				//Filter out unused descriptors if a bean descriptor is available:
				if (beanInfo.getBeanDescriptor() != null) {
					PropertyDescriptor[] filtered = handleBeanDescriptor(obj, beanInfo);
					propertyDescriptors = filtered != null ? filtered : propertyDescriptors;
				}

				descriptors.addAll(Arrays.asList(propertyDescriptors));

			} catch (IntrospectionException ignored) {}
		}
		return descriptors;
	}

	/**
	 * Only POWall objects are filtered; any other object gives null, so the caller keeps the full
	 * list.
	 */
	private PropertyDescriptor[] handleBeanDescriptor(ParametricObject obj, BeanInfo beanInfo) {
		List<PropertyDescriptor> descriptors = new ArrayList<>();
		PropertyDescriptor[] filteredDescriptors = null;

		if (obj instanceof POWall) {
			// rowCount starts at 4 here and becomes 2 once a hole property is dropped; the
			// two-argument setBeanInfo later overwrites it with the list size.
			rowCount = 4;
			final BeanDescriptor beanDescriptor = beanInfo.getBeanDescriptor();
			POWall wall = (POWall) obj;

			for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
				beanDescriptor.getValue(pd.getName());
				descriptors.add(pd);

				// plain walls have no hole properties
				if (wall.type.get() == POWall.WallType.WALL) {
					// The match is a case-sensitive contains, so a property named holeWidth is
					// dropped but one named HoleWidth is kept.
					if (pd.getName().contains("hole")) {
						descriptors.remove(pd);
						rowCount = 2;
					}
				}
			}

			filteredDescriptors = descriptors.toArray(new PropertyDescriptor[rowCount]);
		}


		return filteredDescriptors;
	}

	/**
	 * Replaces the shown object and its rows. The list's order becomes the row order, so
	 * descriptor i is read, written and edited at row i.
	 */
	public void setBeanInfo(final ParametricObject obj, final List<PropertyDescriptor> descriptors) {
        this.paramObj = obj;

			this.descriptors.clear();
			this.descriptors.addAll(descriptors);

			if (obj != null) { // create beans
				// Row i gets an editor and renderer chosen from the type of descriptor i.
				rowCount = descriptors.size();

				for(int i = 0; i < descriptors.size(); i++) {
					addEditor(descriptors.get(i), i);
				}
			} else {
				// With no object, the per-row editors are cleared and getRowCount returns 0.
				rowEditorModel.reset();
			}

			// Update the change in the descriptors to the table
        fireTableStructureChanged();
    }

	@SuppressWarnings("unchecked")
	private void addEditor(PropertyDescriptor descriptor, int i) {
		if (descriptor.getPropertyType() == Color3f.class) {
            // Color3f Editor
            Color3fEditor editor = new Color3fEditor();
            editor.setColorListener(colorListener);
            editor.setLocationRelativeTo(owner);
			rowEditorModel.addEditorForRow(i, editor);
			rowEditorModel.addRendererForRow(i, new Color3fRenderer(false));
		} else if (descriptor.getPropertyType() == POWall.WallType.class) {
			// Drop-down list (combobox) Editor (when type of wall changes)
			final JComboBox<Object> comboBox = new JComboBox<>();
			// The drop-down offers every WallType constant.
			comboBox.setModel(new DefaultComboBoxModel<>(POWall.WallType.values()));
			comboBox.putClientProperty( "JComboBox.isSquare", Boolean.TRUE );
			rowEditorModel.addEditorForRow(i, new DefaultCellEditor(comboBox));
			rowEditorModel.addRendererForRow(i, new DefaultTableCellRenderer());
		} else if (descriptor.getPropertyType() == PODoor.DoorType.class) {
			//Drop-down list (combobox) Editor (when type of door changes)
			final JComboBox<Object> comboBox = new JComboBox<>();
			comboBox.setModel(new DefaultComboBoxModel<>(PODoor.DoorType.values()));
			comboBox.putClientProperty("JComboBox.isSquare", Boolean.TRUE );
			rowEditorModel.addEditorForRow(i, new DefaultCellEditor(comboBox));
			rowEditorModel.addRendererForRow(i, new DefaultTableCellRenderer());
			// Boolean editor
		} else if (descriptor.getPropertyType() == boolean.class || descriptor.getPropertyType() == Boolean.class) {
			rowEditorModel.addEditorForRow(i, new BooleanEditor());
			rowEditorModel.addRendererForRow(i, new BooleanRenderer(false));
		} else if (descriptor.getPropertyType() == String.class) {
			rowEditorModel.addEditorForRow(i, new DefaultCellEditor(new JTextField()));
			rowEditorModel.addRendererForRow(i, new DefaultTableCellRenderer());
			// Integer editor
		} else if (descriptor.getPropertyType() == int.class || descriptor.getPropertyType() == Integer.class) {
			rowEditorModel.addEditorForRow(i, new IntegerEditor());
			rowEditorModel.addRendererForRow(i, new DefaultTableCellRenderer());
		} else {
			// Standard Float editor, or Distance editor if the distance attribute is available
			if (Objects.isNull(descriptor.getValue("distance"))) {
				rowEditorModel.addEditorForRow(i, new FloatEditor());
				rowEditorModel.addRendererForRow(i, new FloatRenderer());
			} else {
				rowEditorModel.addEditorForRow(i, new DistanceEditor());
				rowEditorModel.addRendererForRow(i, new DistanceRenderer());
			}
		}
	}

	@Override
	public int getColumnCount() {
		return NUMBER_OF_COLUMNS;
	}

	@Override
	public int getRowCount() {
		// Without an object the table has no rows, whatever rowCount holds.
		if (paramObj == null) return 0;

		return rowCount;
	}

	@Override
	public Class getColumnClass(int column) {
		// The class comes from the first row's value: column 0 is a display-name String, and
		// column 1 takes the type of whichever property is listed first.
		return getValueAt(0, column).getClass();
	}

	@Override
	public Object getValueAt(int row, int column) {
		if (column == 0) {
			return descriptors.get(row).getDisplayName();
		} else if (column == 1) {
			try {
				// Calls the read method by name on the shown object. Any failure, such as a
				// property with no read method, makes the cell null and is printed only when DEBUG
				// is set.
				final Expression expression = new Expression(paramObj, descriptors.get(row).getReadMethod().getName(), new Object[0]);
				expression.execute();
				return expression.getValue();
			} catch (Exception ignored) {
			    if (CREATEVersion.DEBUG) System.err.println(ignored.getMessage());
			}
		}

		return null;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		// Only the value column is written; property names cannot change.
		if (column == 1) {
			PropertyDescriptor pd = descriptors.get(row);
			if (pd != null) {
				try {
					// A property without a write method fails here, and the catch swallows the
					// error, leaving the object unchanged.
					String methodName = pd.getWriteMethod().getName();
					final Object oldValue = getValueAt(row, column);

					//Only set the value if it differs from the current one
					if (hasChanged(oldValue, value)) {
						// Statement finds the setter by its name and by the runtime type of the
						// value.
						final Statement statement = new Statement(paramObj, methodName, new Object[]{value});
						statement.execute();

						//Only refresh the cell if the stored value actually changed
						if (hasChanged(oldValue, getValueAt(row, column))) {
							fireTableCellUpdated(row, column);
						}
					}
				} catch (Exception ex) {
				    if (CREATEVersion.DEBUG) {
                        ex.printStackTrace();
                        System.err.println("set value at parametric object table : " + ex.getMessage());
                    }
				}
			}
		}
	}

	/**
	 * Two Float values count as equal within 0.001, so 2.0 to 2.0005 is no change but 2.0 to 2.002
	 * is. All other values use equals, and a null old value throws, which setValueAt catches.
	 */
	private boolean hasChanged(final Object oldValue, final Object newValue) {
		if (oldValue.getClass().isAssignableFrom(Float.class) && newValue.getClass().isAssignableFrom(Float.class)) {
			return !MathUtils.isEqual((Float)oldValue, (Float)newValue, 0.001f);
		} else {
			return !oldValue.equals(newValue);
		}
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return 	column > 0;
	}

	public final RowEditorModel getRowEditorModel() {
		return this.rowEditorModel;
	}

	@Override
	public String getColumnName(int columnIndex) {
		String columnName;

		switch (columnIndex) {
			case 0:
				columnName = LayoutToolI18N.getString("Attribute");
				break;
			case 1:
				columnName = LayoutToolI18N.getString("Value");
				break;
			default:
				columnName = "";
				System.err.println("parametricObjectTableNModel: getColumnName() requested illegal column id " + columnIndex);
		}

		return columnName;
	}

}
