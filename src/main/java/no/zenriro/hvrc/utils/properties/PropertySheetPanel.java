/*
 * Builds a panel of labelled editing rows for the properties of one JavaBean found by
 * introspection, or shows the bean's own customizer instead. Each row pairs a PropertyEditor with
 * an EditorComponent chosen from the editor's abilities and value type. An edit travels from the
 * component to the editor, whose change event reaches applyPropertyChange and the bean's write
 * method. Events from the bean return through propertyChange and update, which rebuild all rows
 * for a new bean or only refresh values for the same one. The shared blockUpdate flag drops bean
 * events while the panel writes or while an edit is in progress.
 */
package no.zenriro.hvrc.utils.properties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.Customizer;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.beans.PropertyEditorSupport;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.utils.swing.UIUtils;

/**
 * Listens both to the bean it shows (propertyChange) and to every editor component it creates
 * (setEditorComponentEvent).
 */
public class PropertySheetPanel extends JPanel implements PropertyChangeListener, EditorComponentListener
{

    private JPanel mainPropertyPanel;
    /**
     * Per-row panels and name labels, indexed like the visible descriptors; a slot stays null when
     * its property has no read method.
     */
    private JPanel[] propertyPanel;
    private JLabel[] propertyNameLabels;
    private Object propertyOwner;
    /**
     * Default label color taken from a fresh button, used for every name that has no entry in the
     * color map.
     */
    private final Color foregroundColor = new JButton().getForeground();
    /**
     * Lets applyPropertyChange find the descriptor, and so the write method, of the editor that
     * fired; only editable rows have an entry.
     */
    private final Map<PropertyEditor, PropertyDescriptor> editorToPropertyMap;
    private final Map<PropertyDescriptor, PropertyEditor> propertyToEditorMap;
    /**
     * Used by refreshUI to update a row in place. Keys come from the last full rebuild, and
     * read-only rows appear here but not in the two editor maps.
     */
    private final Map<PropertyDescriptor, EditorComponent> propertyToComponentMap;
    /**
     * When set, the customizer replaces every row and refreshUI does nothing for that owner.
     */
    private Customizer customizer = null;

    // Holds last "in focus" editor component
    private EditorComponent activeEditorComponent;

    // Holds listeners that need to be added to new EditorComponent
    private final List<EditorComponentListener> listeners;

    /**
     * List of PropertyColors
     */
    private final Map<String, java.awt.Color> propertyColorMap;

    /**
     * True once the add method was invoked and the remove method found on the current owner; it
     * decides whether a rebuild first unregisters from the old owner.
     */
    private boolean supportsBoundProperties;
    /**
     * Set while the panel writes to the bean and between an editor's in-progress and finished
     * events; propertyChange ignores bean events while it is set.
     */
    private boolean blockUpdate;

    // Focus tracking listener, registered only while the panel is displayable
    private final PropertyChangeListener focusListener;

    /**
     * The maps exist before init runs, and the focus listener is only stored here; it is attached
     * in addNotify.
     */
    public PropertySheetPanel()
    {
        editorToPropertyMap = new HashMap<>();
        propertyToEditorMap = new HashMap<>();
        propertyToComponentMap = new HashMap<>();
        init();
        listeners = new ArrayList<>();
        propertyColorMap = Collections.synchronizedMap(new HashMap<>());

        // Add a dynamic listener for newly focused editor components
        focusListener = (e)
            ->
        {
            // The focus manager reports many properties and only focus-owner changes matter here.
            // A null new owner, meaning focus left, keeps the last active component.
            if ("focusOwner".equals(e.getPropertyName()))
            {
                if (e.getNewValue() != null)
                {
                    // Traverse components
                    Component c = (Component)e.getNewValue();
                    if (SwingUtilities.isDescendingFrom(c, PropertySheetPanel.this))
                    {
                        EditorComponent newEC = null;
                        if (c instanceof EditorComponent)
                        {
                            newEC = (EditorComponent)c;
                        }

                        // Check if containing EditorComponent is found by traversing
                        Component cc = c;
                        // The walk goes on to the root and overwrites newEC at each match, so the
                        // outermost EditorComponent wins: a text field inside a PropertyTextField
                        // yields the PropertyTextField.
                        while (cc.getParent() != null)
                        {
                            cc = cc.getParent();
                            if (cc instanceof EditorComponent)
                            {
                                newEC = (EditorComponent)cc;
                            }
                        }

                        // Update last active
                        if (newEC != null && newEC != activeEditorComponent)
                        {
                            activeEditorComponent = newEC;
                        }
                    }
                }
            }
        };
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        // The focus manager is shared by the whole application, so the listener is attached only
        // while the panel is displayable and removed in removeNotify. Otherwise the manager would
        // keep a reference to a discarded panel.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(focusListener);
    }

    @Override
    public void removeNotify()
    {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(focusListener);
        super.removeNotify();
    }

    /**
     * The lock covers only the scheduling. On the EDT doUpdate runs at once; from any other thread
     * it is queued and runs after this method has returned.
     */
    public synchronized void update(Object propertyOwner)
    {
        //
        // If running on the Event Dispatch Thread, just run
        //
        doInEDT(() ->
        {
            doUpdate(propertyOwner);
        });
    }

    /**
     * Colors are applied only on a full rebuild, so they do not recolor the rows of a bean already
     * shown. Mismatched lengths or a null array leave the map empty after clearing: names {"a",
     * "b"} with colors {RED} give no colors at all. Null entries are skipped, and a repeated name
     * keeps its last color.
     */
    public synchronized void setPropertiesColors(String[] propertyNames, java.awt.Color[] colors)
    {
        propertyColorMap.clear();
        if (propertyNames != null && colors != null && propertyNames.length == colors.length)
        {
            for (int i = 0; i < propertyNames.length; i++)
            {
                if (propertyNames[i] != null && colors[i] != null)
                {
                    propertyColorMap.put(propertyNames[i], colors[i]);
                }
            }
        }
    }

    /**
     * Ignores null and duplicates. A listener added here is attached only to components created by
     * the next full rebuild, not to rows already shown.
     */
    public void addListener(EditorComponentListener listener)
    {
        if (listener != null && !listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void removeListener(EditorComponentListener listener)
    {
        listeners.remove(listener); //Does nothing if not registered
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce)
    {
        /**
         * If the source is our owner, update the UI (called by JavaBeans
         * PropertyManagers)
         */
        if (pce.getSource() == propertyOwner && !blockUpdate)
        {
            // Events that arrive while blockUpdate is set are dropped, not deferred, and events
            // from any object other than the current owner are ignored.
            update(propertyOwner);
        }
    }

    // EditorComponentListener implementation method
    @Override
    public void setEditorComponentEvent(EditorComponentEvent ece)
    {
        // An in-progress edit blocks bean-driven refreshes until the matching finished event
        // arrives; if it never does, refreshes stay blocked. applyPropertyChange also clears the
        // flag after each write.
        if (ece.getCommand() == EditorComponentEvent.PROPERTY_IN_PROGRESS_CHANGE_WILL_BE_DONE)
        {
            blockUpdate = true;
        }
        else if (ece.getCommand() == EditorComponentEvent.PROPERTY_IN_PROGRESS_CHANGE_FINISHED)
        {
            blockUpdate = false;
        }
    }

    // Initialisation method called by constructor
    private void init()
    {
        setLayout(new BorderLayout());
        mainPropertyPanel = new JPanel();
        mainPropertyPanel.setBackground(Color.WHITE);
        // The rows panel sits in NORTH so it keeps its preferred height instead of stretching to
        // fill the sheet.
        add(mainPropertyPanel, BorderLayout.NORTH);
    }

    /**
     * Sample bean with int, float, double and float-array properties, shown by main.
     */
    private static class Dummy
    {

        // Properties of various types, for testing
        private int intValue;
        private float floatValue;
        private double doubleValue;
        private float[] floatArray;

        /**
         * Its add and remove listener methods let doUpdate register the panel by reflection, so
         * that setter calls refresh the sheet.
         */
        private final PropertyChangeSupport pcs; // Connection to JavaBeans event system

        public Dummy()
        {
            floatArray = new float[3];
            pcs = new PropertyChangeSupport(this);
        }

        /**
         * Get the value of floatArray
         *
         * @return the value of floatArray
         */
        public float[] getFloatArray()
        {
            return floatArray;
        }

        /**
         * Set the value of floatArray
         *
         * @param floatArray new value of floatArray
         */
        public void setFloatArray(float[] floatArray)
        {
            float[] oldFloatArray = this.floatArray;
            this.floatArray = floatArray;
            // PropertyChangeSupport skips firing when old and new values are equal and non-null,
            // and arrays compare by identity, so passing the same array again sends no event.
            pcs.firePropertyChange("floatArray", oldFloatArray, floatArray);
        }

        /**
         * Get the value of intValue
         *
         * @return the value of intValue
         */
        public int getIntValue()
        {
            return intValue;
        }

        /**
         * Set the value of intValue
         *
         * @param intValue new value of intValue
         */
        public void setIntValue(int intValue)
        {
            int oldIntValue = this.intValue;
            this.intValue = intValue;
            // Setting 5 when the value is already 5 fires nothing, because the boxed old and new
            // values are equal.
            pcs.firePropertyChange("intValue", oldIntValue, intValue);
        }

        /**
         * Get the value of floatValue
         *
         * @return the value of floatValue
         */
        public float getFloatValue()
        {
            return floatValue;
        }

        /**
         * Set the value of floatValue
         *
         * @param floatValue new value of floatValue
         */
        public void setFloatValue(float floatValue)
        {
            float oldFloatValue = this.floatValue;
            this.floatValue = floatValue;
            pcs.firePropertyChange("floatValue", oldFloatValue, floatValue);
        }

        /**
         * Get the value of doubleValue
         *
         * @return the value of doubleValue
         */
        public double getDoubleValue()
        {
            return doubleValue;
        }

        /**
         * Set the value of doubleValue
         *
         * @param doubleValue new value of doubleValue
         */
        public void setDoubleValue(double doubleValue)
        {
            double oldDoubleValue = this.doubleValue;
            this.doubleValue = doubleValue;
            pcs.firePropertyChange("doubleValue", oldDoubleValue, doubleValue);
        }

        public void addPropertyChangeListener(PropertyChangeListener listener)
        {
            pcs.addPropertyChangeListener(listener);
        }

        public void removePropertyChangeListener(PropertyChangeListener listener)
        {
            pcs.removePropertyChangeListener(listener);
        }
    }

    /**
     * Updates the PropertySheetPanel
     *
     * @param propertyOwner
     */
    private void doUpdate(Object propertyOwner)
    {
        BeanInfo bi = null;
        BeanDescriptor bd = null;

        //
        // Read BeanInfo if we have an owner 
        //
        if (propertyOwner != null)
        {
            try
            {
                // An introspection failure leaves bi and bd null; for a new owner this ends in the
                // branch that empties the sheet.
                bi = Introspector.getBeanInfo(propertyOwner.getClass());
                bd = bi.getBeanDescriptor();
            }
            catch (Exception e)
            {
                System.out.println("PropertySheetPanel: Couldn't introspect! " + propertyOwner.getClass());
                e.printStackTrace();
            }
        }

        //
        // If we got a property owner, and it hasn't changed, do a quick refresh
        // of property values and return. 
        // (If property owner is null, we always rebuild the UI..)
        //
        if ((propertyOwner != null) && (propertyOwner == this.propertyOwner))
        {
            // Same owner: only the values are refreshed, and the rows, editors and listeners are
            // kept.
            refreshUI(propertyOwner, bi, customizer);
            return;
        }
        else
        {
            if (bd == null || bd.getCustomizerClass() == null)
            {
                customizer = null;
            }
            else
            {
                // Try to instantiate the customizer class for this bean
                customizer = null;
                try
                {
                    // Needs a public no-argument constructor. The instance is used only if it is
                    // both a Customizer and a JComponent; otherwise the grid of rows is built.
                    Object o = bd.getCustomizerClass().getDeclaredConstructor().newInstance();
                    if (o instanceof Customizer && o instanceof JComponent)
                    {
                        customizer = (Customizer)o;
                    }
                }
                catch (NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException | InstantiationException | IllegalAccessException ex)
                {
                    System.getLogger(PropertySheetPanel.class.getName()).log(System.Logger.Level.ERROR, (String)null, ex);
                }
            }
        }

        // Set custom property editor types
        PropertyEditorManager.registerEditor(Color.class, ColorPropertyEditor.class);
        // Registration is global to PropertyEditorManager, so findEditor anywhere in the
        // application also returns these editors; repeating it on each rebuild maps the same types
        // again.
        PropertyEditorManager.registerEditor(Date.class, DatePropertyEditor.class);
        PropertyEditorManager.registerEditor(File.class, FilePropertyEditor.class);
        PropertyEditorManager.registerEditor(double[].class, DoubleArrayPropertyEditor.class);
        PropertyEditorManager.registerEditor(float[].class, FloatArrayPropertyEditor.class);
        PropertyEditorManager.registerEditor(URL.class, URLPropertyEditor.class);

        // Refresh main panel
        mainPropertyPanel.removeAll();

        // Remove current listener if needed
        if (this.propertyOwner != null && supportsBoundProperties)
        {
            try
            {
                // Unregisters from the previous owner before switching so that it stops sending
                // events here; any reflection failure is ignored.
                Method addListener = this.propertyOwner.getClass().getMethod("removePropertyChangeListener", PropertyChangeListener.class);
                addListener.invoke(this.propertyOwner, this);
            }
            catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
            {
            }
        }

        if (propertyOwner != null && bi != null)
        {
            // Keep track of whether our object supports bound properties
            supportsBoundProperties = false;

            // See if we can get an addPropertyChangeListener method
            try
            {
                // Registering on the new owner makes its setters reach propertyChange. If either
                // lookup or the invoke throws, supportsBoundProperties stays false.
                Method addListener = propertyOwner.getClass().getMethod("addPropertyChangeListener", PropertyChangeListener.class);
                // If no exception is thrown, we're good
                addListener.invoke(propertyOwner, this);
                // Try to get a remove method too
                Method removeListener = propertyOwner.getClass().getMethod("removePropertyChangeListener", PropertyChangeListener.class);
                // If it didn't throw an exception, we have both methods 
                supportsBoundProperties = true;
            }
            catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex)
            {
                // Silent catch
            }

            // If we found a customizer lets use that instead of our UI..
            if (customizer != null)
            {
                // The customizer takes the whole sheet, and the method returns before any rows are
                // built.
                customizer.setObject(propertyOwner);
                mainPropertyPanel.setLayout(new GridLayout(1, 1, 0, 0));
                mainPropertyPanel.add((JComponent)customizer, BorderLayout.CENTER);
                mainPropertyPanel.revalidate();
                mainPropertyPanel.repaint();
                this.propertyOwner = propertyOwner;
                return;
            }

            // Set the new target object
            this.propertyOwner = propertyOwner;

            // Drops the previous rows' listeners and map entries before the new rows are
            // registered.
            detachRows();

            PropertyDescriptor[] propertyDescriptors = bi.getPropertyDescriptors();

            if (propertyDescriptors != null && propertyDescriptors.length > 0)
            {
                // Build a list of not hidden proerty descriptors
                List<PropertyDescriptor> unhiddenDesciriptorList = new ArrayList<>();
                for (PropertyDescriptor p : propertyDescriptors)
                {
                    if (!p.isHidden())
                    {
                        unhiddenDesciriptorList.add(p);
                    }
                }
                int count = unhiddenDesciriptorList.size();
                propertyDescriptors = new PropertyDescriptor[count];
                unhiddenDesciriptorList.toArray(propertyDescriptors);
                // The row count includes non-hidden descriptors only; the grid is one column with
                // a 1-pixel gap between rows.
                mainPropertyPanel.setLayout(new GridLayout(count, 1, 0, 1));
                propertyNameLabels = new JLabel[count];
                propertyPanel = new JPanel[count];

                for (int i = 0; i < count; i++)
                {
                    if (propertyDescriptors[i].isHidden())
                    {
                        continue;
                    }

                    Class<?> c = propertyDescriptors[i].getPropertyType();
                    Class<?> ec = propertyDescriptors[i].getPropertyEditorClass();
                    Method rm = propertyDescriptors[i].getReadMethod();
                    Method wm = propertyDescriptors[i].getWriteMethod();

                    // Only show properties with read methods
                    if (rm == null)
                    {
                        // A property without a getter gets no row, and its slots in the row arrays
                        // stay null.
                        continue;
                    }

                    //
                    // Get the value..
                    //
                    Object value = null;
                    try
                    {
                        value = rm.invoke(propertyOwner);
                    }
                    catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
                    {
                        System.out.println("PropertySheetPanel: Couldn't get property value!");
                        e.printStackTrace();
                    }

                    // Make sure we don't get null values..
                    if (value == null)
                    {
                        // A null value or a failed read is replaced by the bundle's "Unknown"
                        // text, so labels and editors never receive null.
                        value = ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Unknown");
                    }

                    //
                    // Add the current property to the panel
                    //
                    propertyPanel[i] = new JPanel();
                    propertyPanel[i].setLayout(new GridLayout(1, 2));

                    // Check if it should be a different color
                    Color labelColor = foregroundColor;
                    // Colors are keyed by the programmatic property name, not by the display name.
                    if (propertyColorMap.containsKey(propertyDescriptors[i].getName()))
                    {
                        labelColor = propertyColorMap.get(propertyDescriptors[i].getName());
                    }
                    // Add name
                    propertyNameLabels[i] = new JLabel(propertyDescriptors[i].getDisplayName() + ":");
                    propertyNameLabels[i].setToolTipText(propertyDescriptors[i].getShortDescription());
                    propertyNameLabels[i].setForeground(labelColor);
                    propertyPanel[i].add(propertyNameLabels[i]);

                    // If the property is read only, disable the property name
                    if (wm == null)
                    {
                        // A read-only property is shown with a greyed-out name.
                        propertyNameLabels[i].setEnabled(false);
                    }

                    //
                    // Find PropertyEditor and associate with editors
                    //
                    PropertyEditor editor = null;

                    // Try bean info..
                    if (ec != null)
                    {
                        try
                        {
                            // An editor class named by the descriptor needs a public no-argument
                            // constructor. If creation fails, the error is logged and the lookup
                            // by type below is used.
                            editor = (PropertyEditor)ec.getDeclaredConstructor().newInstance();
                        }
                        catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
                        {
                            System.getLogger(PropertySheetPanel.class.getName()).log(System.Logger.Level.ERROR, (String)null, ex);
                        }
                    }

                    // Try registered..
                    if (editor == null)
                    {
                        // findEditor searches by property type, including the editors registered
                        // above.
                        editor = PropertyEditorManager.findEditor(c);
                    }

                    // If no editor was found or no write method is available, display the property read-only
                    EditorComponent ecomp;
                    if (editor == null || wm == null)
                    {
                        ecomp = new ReadOnlyPropertyComponent(value);
                    }
                    else
                    {
                        // If editor knows about its source, set it..
                        if (editor instanceof PropertyEditorSupport)
                        {
                            PropertyEditorSupport es = (PropertyEditorSupport)editor;
                            // PropertyEditorSupport sends its change events with this source, so
                            // those events name the bean, not the editor; the per-editor listener
                            // below therefore keeps its own editor.
                            es.setSource(propertyOwner);
                        }

                        editor.setValue(value);
                        // The listener is added after setValue. In the other order, the initial
                        // value would go through applyPropertyChange straight back into the bean's
                        // setter.
                        editor.addPropertyChangeListener(new PropertyEditorPropertyChangeListener(editor));

                        // Add to hashmap
                        editorToPropertyMap.put(editor, propertyDescriptors[i]);
                        propertyToEditorMap.put(propertyDescriptors[i], editor);

                        // If the property is "paintable" only use a custom editor
                        if (editor.isPaintable() && editor.supportsCustomEditor())
                        {
                            // If the custom editor is already an EditorComponent use that
                            if (editor.getCustomEditor() instanceof EditorComponent)
                            {
                                // A paintable editor with a custom editor is used only if that
                                // custom editor is itself an EditorComponent; otherwise a
                                // read-only label shows the value.
                                ecomp = (EditorComponent)editor.getCustomEditor();
                            }
                            else
                            {
                                ecomp = new ReadOnlyPropertyComponent(value);
                            }
                        }
                        else
                        {
                            // Display state variable as text if no tags or combo box
                            if (editor.getTags() != null)
                            {                                // Check if we need to have a checkbox instead of combo box
                                // A tagged editor with a Boolean value gets a check box; any other
                                // tagged editor gets a combo box of its tags.
                                if (editor.getValue() instanceof Boolean)
                                {
                                    ecomp = new BooleanPropertyComponent(editor);
                                }
                                else
                                {
                                    ecomp = new PropertyComboBox(editor);
                                }
                            }
                            // Primitive type: return string with text field
                            else if (editor.getAsText() != null)
                            {
                                if (editor.getValue() instanceof Float)
                                {
                                    float minValue = Float.NEGATIVE_INFINITY;
                                    float maxValue = Float.POSITIVE_INFINITY;
                                    float stepSize = 0.01f;
                                    int numFractionDigits = 2;

                                    // Limits come from descriptor attributes and count only when
                                    // stored with the exact boxed type: MIN_VALUE stored as
                                    // Integer 0 for a float property is ignored, and the minimum
                                    // stays negative infinity. The defaults are no bounds, a step
                                    // of 0.01 and two fraction digits.
                                    if (propertyDescriptors[i].getValue("MIN_VALUE") instanceof Float)
                                    {
                                        minValue = (Float)propertyDescriptors[i].getValue("MIN_VALUE");
                                    }
                                    if (propertyDescriptors[i].getValue("MAX_VALUE") instanceof Float)
                                    {
                                        maxValue = (Float)propertyDescriptors[i].getValue("MAX_VALUE");
                                    }
                                    if (propertyDescriptors[i].getValue("STEP_SIZE") instanceof Float)
                                    {
                                        stepSize = (Float)propertyDescriptors[i].getValue("STEP_SIZE");
                                    }
                                    if (propertyDescriptors[i].getValue("NUM_FRACTION_DIGITS") instanceof Integer)
                                    {
                                        numFractionDigits = (Integer)propertyDescriptors[i].getValue("NUM_FRACTION_DIGITS");
                                    }
                                    ecomp = new FloatPropertyComponent(editor, propertyDescriptors[i], propertyOwner, minValue, maxValue, stepSize, numFractionDigits);
                                }
                                else if (editor.getValue() instanceof Double)
                                {
                                    double minValue = Double.NEGATIVE_INFINITY;
                                    double maxValue = Double.POSITIVE_INFINITY;
                                    double stepSize = 0.01;
                                    int numFractionDigits = 2;

                                    // Same rules as for Float, except that these attributes must
                                    // be Double.
                                    if (propertyDescriptors[i].getValue("MIN_VALUE") instanceof Double)
                                    {
                                        minValue = (Double)propertyDescriptors[i].getValue("MIN_VALUE");
                                    }
                                    if (propertyDescriptors[i].getValue("MAX_VALUE") instanceof Double)
                                    {
                                        maxValue = (Double)propertyDescriptors[i].getValue("MAX_VALUE");
                                    }
                                    if (propertyDescriptors[i].getValue("STEP_SIZE") instanceof Double)
                                    {
                                        stepSize = (Double)propertyDescriptors[i].getValue("STEP_SIZE");
                                    }
                                    if (propertyDescriptors[i].getValue("NUM_FRACTION_DIGITS") instanceof Integer)
                                    {
                                        numFractionDigits = (Integer)propertyDescriptors[i].getValue("NUM_FRACTION_DIGITS");
                                    }
                                    ecomp = new DoublePropertyComponent(editor, propertyDescriptors[i], propertyOwner, minValue, maxValue, stepSize, numFractionDigits);
                                }
                                else if (editor.getValue() instanceof Integer)
                                {
                                    int minValue = Integer.MIN_VALUE;
                                    int maxValue = Integer.MAX_VALUE;
                                    // Integer rows take bounds only, which default to the whole
                                    // int range.
                                    if (propertyDescriptors[i].getValue("MIN_VALUE") instanceof Integer)
                                    {
                                        minValue = (Integer)propertyDescriptors[i].getValue("MIN_VALUE");
                                    }
                                    if (propertyDescriptors[i].getValue("MAX_VALUE") instanceof Integer)
                                    {
                                        maxValue = (Integer)propertyDescriptors[i].getValue("MAX_VALUE");
                                    }
                                    ecomp = new IntPropertyComponent(editor, propertyDescriptors[i], propertyOwner, minValue, maxValue);
                                }
                                else
                                {
                                    // Any other value with a text form, such as a String, goes
                                    // into a formatted text field.
                                    ecomp = new PropertyTextField(editor);
                                }
                            }
                            else
                            {
                                // An editor with no tags and no text form gets a read-only label.
                                ecomp = new ReadOnlyPropertyComponent(value);
                            }
                        }

                        // Add listener
                        if (ecomp instanceof EditorComponent)
                        {
                            // The panel is added before the external listeners, which follow in
                            // registration order.
                            ecomp.addListener(this);
                            listeners.stream().forEach((listener) ->
                            {
                                ecomp.addListener(listener);
                            });
                        }
                    }

                    // We have a component for this property..
                    propertyToComponentMap.put(propertyDescriptors[i], ecomp);

                    // Add to property sheet
                    propertyPanel[i].add(ecomp);
                    // Read-only rows are also recorded in the component map, so refreshUI updates
                    // their labels like the editable rows.
                    mainPropertyPanel.add(propertyPanel[i]);
                }
            }

            // Revalidate and repaint are needed because the rows are swapped after the panel was
            // laid out.
            mainPropertyPanel.revalidate();
            mainPropertyPanel.repaint();
        }
        else
        {
            // No property owner: don't allow updates
            this.propertyOwner = null;
            // mainPropertyPanel was already emptied above, so a null owner or a failed
            // introspection leaves a blank sheet with no owner, and later bean events are ignored.
            detachRows();
            mainPropertyPanel.revalidate();
            mainPropertyPanel.repaint();
        }
    }

    /**
     * Detaches this panel and the external listeners from the shown rows and forgets them.
     */
    private void detachRows()
    {
        // Detach listeners from the old components
        propertyToComponentMap.values().forEach((ec) ->
        {
            // Each old component loses the panel and every external listener, so it stops
            // reporting to them once it has been replaced.
            ec.removeListener(this);
            listeners.forEach((listener) ->
            {
                ec.removeListener(listener);
            });
        });

        // Remove old listeners
        for (PropertyEditor pe : editorToPropertyMap.keySet())
        {
            pe.removePropertyChangeListener(this);
        }

        // Clear maps
        editorToPropertyMap.clear();
        // With editorToPropertyMap cleared, applyPropertyChange returns false for any later event
        // from an old editor, so that editor cannot write into the new owner.
        propertyToEditorMap.clear();
        propertyToComponentMap.clear();
    }

    /**
     * Runs only for the owner already shown. Hidden or getterless properties have no component and
     * are skipped by the null check.
     */
    private void refreshUI(Object propertyOwner, BeanInfo bi, Customizer customizer)
    {
        // Sanity check
        if (propertyOwner != null && propertyOwner == this.propertyOwner)
        {
            // Skip full update when customizer is used
            if (customizer != null)
            {
                return;
            }

            // Update code for each property
            for (PropertyDescriptor pd : bi.getPropertyDescriptors())
            {
                Method rm = pd.getReadMethod();
                if (rm != null)
                {
                    // Invoke the read method    
                    Object newValue = null;
                    try
                    {
                        // The descriptors come from a new getBeanInfo call and are looked up as
                        // keys in the maps filled at the last rebuild.
                        newValue = rm.invoke(propertyOwner);

                        // Update field for property
                        EditorComponent pc = propertyToComponentMap.get(pd);
                        // These checks compare identity, not equals. A getter that returns a new
                        // Integer 1000 each time makes setValue run on every refresh; a getter
                        // that returns the same object skips it.
                        if (pc != null)
                        {
                            // Check if it is necessary to set the value
                            if (pc.getValue() != newValue)
                            {
                                // Set the value
                                pc.setValue(newValue);

                                // If the value is different, update the editor
                                PropertyEditor pe = propertyToEditorMap.get(pd);
                                if (pe != null)
                                {
                                    if (pe.getValue() != newValue)
                                    {
                                        // Setting the editor can fire its change event and write
                                        // the value back through applyPropertyChange. That write
                                        // sets blockUpdate, so the bean's own resulting event does
                                        // not start another refresh.
                                        pe.setValue(newValue);
                                    }
                                }
                            }
                        }
                    }
                    catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
                    {
                        System.out.println("PropertySheetPanel: Couldn't get property value!");
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns false without writing for a null editor, for an editor missing from the current map
     * (for example after a rebuild) or for a property with no setter. The shown caller ignores the
     * result.
     */
    private boolean applyPropertyChange(PropertyEditor pe)
    {
        if (pe == null)
        {
            return false;
        }

        // Get associated property
        PropertyDescriptor pd = editorToPropertyMap.get(pe);
        if (pd == null)
        {
            return false;
        }

        // Get the value from the editor
        Object value = pe.getValue();

        // Get the write method for the associated property
        Method wm = pd.getWriteMethod();
        if (wm == null)
        {
            return false;
        }

        try
        {
            Object[] args = new Object[1];
            args[0] = value;

            // Ugly workaround for loop where updates cause updates...
            blockUpdate = true;
            try
            {
                // While the setter runs, any event the bean fires reaches propertyChange with
                // blockUpdate set and is dropped.
                wm.invoke(propertyOwner, args);
            }
            finally
            {
                // The finally clears the flag even when the setter throws, so later bean events
                // are not blocked.
                blockUpdate = false;
            }
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private void doInEDT(Runnable runnable)
    {
        // On the EDT the task runs now, and any exception is logged instead of reaching the
        // caller. Otherwise it is queued, and its exceptions then surface on the EDT, not here.
        if (SwingUtilities.isEventDispatchThread())
        {
            try
            {
                runnable.run();
            }
            catch (Exception ex)
            {
                Logger.getLogger(PropertySheetPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else
        {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Demo entry point: builds the panel on the EDT, shows a Dummy bean in it and packs the window
     * returned by the UI helper.
     */
    public static void main(String[] args)
    {
        // Initiate the GUI on the EDT
        SwingUtilities.invokeLater(() ->
        {
            // Create a property sheet panel
            PropertySheetPanel psp = new PropertySheetPanel();
            // Display a dummy object in the panel
            psp.update(new Dummy());
            // Show the property sheet in our frame window
            UIUtils.showComponentInJFrame(psp).pack();
        });
    }

    // Private internal listener class to listen for property editor events..
    private class PropertyEditorPropertyChangeListener implements PropertyChangeListener
    {

        private final PropertyEditor propertyEditor;

        public PropertyEditorPropertyChangeListener(PropertyEditor pe)
        {
            propertyEditor = pe;
        }

        @Override
        public void propertyChange(PropertyChangeEvent pce)
        {
            // The event's contents are not read; applyPropertyChange takes the editor's current
            // value itself.
            applyPropertyChange(propertyEditor);
        }
    }
}
