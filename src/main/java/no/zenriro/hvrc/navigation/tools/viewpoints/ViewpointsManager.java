package no.zenriro.hvrc.navigation.tools.viewpoints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLUtils;

/**
 * A class to manage the Viewpoints for a plug-in. If predefined viewpoints are requested
 * in the constructor, the viewpoints top, bottom, front, back, left and right are added.
 * <p>
 * Custom Viewpoints may be added by calling addViewpoint(). The class stores the Viewpoints in an internal
 * List, and the method getViewpoints() returns an unmodifiable List of the current Viewpoints.
 * Custom Viewpoints may be removed, but not the predefined ones.
 * <p>
 * It is possible to create Viewpoints that haven't been added to the internal List by calling
 * createViewpoint().
 * <p>
 * If a Viewpoint is selected the ViewpointsManager calls doSelectViewpoint(). The implementing sub-class
 * should decide what to do then, e.g. move to a new viewpoint in a 3d view.
 * <p>
 * Objects may register as listeners to events that mean the content of the ViewpointsManager has
 * changed, or that a viewpoint has been selected.
 *
 */
public abstract class ViewpointsManager {

    /**
     * Loaded once per class, so a missing bundle makes class initialization fail.
     */
    protected static final ResourceBundle BUNDLE =  ResourceBundle.getBundle("no/zenriro/hvrc/navigation/tools/tools");

    // the viewpoints
    protected List<Viewpoint> viewpoints;

    // the listeners to this manager
    private List<ViewpointsManagerListener> listeners;

    // the currently selected Viewpoint
    private Viewpoint selectedViewpoint;

    private boolean predefinedViewpoints;

    /**
     * Creates a new ViewpointsManager initialized with the default predefined viewpoints.
     */
    public ViewpointsManager() {
        this(true);
    }

    /**
     * Creates a new ViewpointsManager and if predefinedViewpoints is true
     * initializes it with the default predefined viewpoints.
     *
     * @param predefinedViewpoints true if the default predefined viewpoints should be initialized
     */
    public ViewpointsManager(boolean predefinedViewpoints) {

        this.predefinedViewpoints = predefinedViewpoints;

        viewpoints = Collections.synchronizedList(new ArrayList<Viewpoint>());
        // Listeners must exist before the predefined viewpoints are added below, because
        // addViewpoint notifies them. No listener can be registered yet, so those adds notify an
        // empty list.
        listeners = Collections.synchronizedList(new ArrayList<ViewpointsManagerListener>());

        if (this.predefinedViewpoints) {

            // ids and names are parallel arrays and must keep the same length and order.
            Object[] ids = {
                    no.zenriro.hvrc.navigation.tools.predefinedviewpoints.Viewpoint.TOP,
                    no.zenriro.hvrc.navigation.tools.predefinedviewpoints.Viewpoint.BOTTOM,
                    no.zenriro.hvrc.navigation.tools.predefinedviewpoints.Viewpoint.FRONT,
                    no.zenriro.hvrc.navigation.tools.predefinedviewpoints.Viewpoint.BACK,
                    no.zenriro.hvrc.navigation.tools.predefinedviewpoints.Viewpoint.LEFT,
                    no.zenriro.hvrc.navigation.tools.predefinedviewpoints.Viewpoint.RIGHT
            };

            String[] names = {
                BUNDLE.getString("Top"),
                BUNDLE.getString("Bottom"),
                BUNDLE.getString("Front"),
                BUNDLE.getString("Back"),
                BUNDLE.getString("Left"),
                BUNDLE.getString("Right")
            };

            for (int i=0 ; i<ids.length ; i++) {
                // Predefined viewpoints have no transform and a NaN distance.
                addViewpoint(new Viewpoint(ids[i], Viewpoint.PREDEFINED, names[i], null, Float.NaN));
            }
        }
    }

    /**
     * Returns true iff this ViewpointsManager was initialized with predefined
     * viewpoints.
     *
     * @return
     */
    public boolean hasPredefinedViewpoints() {
        return predefinedViewpoints;
    }

    /**
     * Add a listener to changes in the content of this ViewpointsManager.
     *
     * @param listener
     */
    public void addListener(ViewpointsManagerListener listener) {
        // A listener equal to one already registered is ignored, so each listener is called once
        // per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a previously registered listener.
     *
     * @param listener
     */
    public void removeListener(ViewpointsManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Adds the specified viewpoint to the internal list of viewpoints.
     *
     * @param viewpoint the Viewpoint to be added
     */
    public void addViewpoint(Viewpoint viewpoint) {
        if (viewpoint == null) {
            return;
        }

        // A viewpoint equal to one already present is skipped and no event fires.
        if (!viewpoints.contains(viewpoint)) {
            viewpoints.add(viewpoint);
            notifyListeners(new ViewpointsManagerEvent(this, ViewpointsManagerEvent.VIEWPOINTS_CHANGED));
        }
    }

    /**
     * Removes the specified viewpoint from the internal list of viewpoints.
     * Note that predefined viewpoints cannot be removed.
     *
     * @param viewpoint the Viewpoint to be removed
     * @return true, if removal was successful
     */
    public boolean removeViewpoint(Viewpoint viewpoint) {
        // Predefined viewpoints are refused by their type, whatever instance is passed.
        if (viewpoint == null ||
                viewpoint.type == Viewpoint.PREDEFINED || !viewpoints.contains(viewpoint)) {
            return false;
        }

        viewpoints.remove(viewpoint);
        // The change event fires before any deselection. Deselection below checks identity, not
        // equals, so an equal but distinct selected instance stays selected.
        notifyListeners(new ViewpointsManagerEvent(this, ViewpointsManagerEvent.VIEWPOINTS_CHANGED));

        // The selected viewpoint was removed
        if (selectedViewpoint == viewpoint) {
            selectViewpoint(null);
        }

        return true;
    }

    /**
     * Removes all custom (i.e. not predefined) viewpoints.
     */
    public void clear() {
        // Collected first and removed in a second pass, because removing from the list while
        // iterating it would throw ConcurrentModificationException.
        List removables = new ArrayList();
        for (Iterator iterator = viewpoints.iterator(); iterator.hasNext();) {
            Viewpoint viewpoint = (Viewpoint) iterator.next();
            if (viewpoint.type != Viewpoint.PREDEFINED) {
                removables.add(viewpoint);
            }
        }
        for (Iterator iterator = removables.iterator(); iterator.hasNext();) {
            viewpoints.remove(iterator.next());
        }
        // Fires even when there were no custom viewpoints to remove. The check below uses equals,
        // unlike removeViewpoint.
        notifyListeners(new ViewpointsManagerEvent(this, ViewpointsManagerEvent.VIEWPOINTS_CHANGED));

        // The selected viewpoint was removed
        if (selectedViewpoint != null && !viewpoints.contains(selectedViewpoint)) {
            selectViewpoint(null);
        }
    }

    /**
     * Returns an unmodifiable list of the current viewpoints.
     *
     * @return an unmodifiable list of the current viewpoints
     */
    public List<Viewpoint> getViewpoints() {
        // A read-only view of the live list, so it reflects later additions and removals.
        return Collections.unmodifiableList(viewpoints);
    }

    /**
     * Selects the viewpoint specified. The ViewpointsManager fires an event that other
     * objects can listen to.
     *
     * @param viewpoint the viewpoint to select
     */
    public void selectViewpoint(Viewpoint viewpoint) {
        // null clears the selection, and the viewpoint need not be in the list. The subclass acts
        // before listeners hear of it, and the event carries the viewpoint as its only user data
        // item.
        selectedViewpoint = viewpoint;
        doSelectViewpoint(viewpoint);
        notifyListeners(new ViewpointsManagerEvent(this, ViewpointsManagerEvent.VIEWPOINT_SELECTED, new Object[]{viewpoint}));
    }

    /**
     * Returns the currently selected viewpoint.
     * @return selected viewpoint
     */
    public Viewpoint getSelectedViewpoint() {
        return selectedViewpoint;
    }

    /**
     * Creates a new Viewpoint with the given name.
     * @param name
     * @return the created Viewpoint
     */
    public abstract Viewpoint createViewpoint(String name);

    /**
     * Returns an XML String representation of the Viewpoints added to this manager with
     * the requested viewpoint type, enclosed in an outermost &lt;Viewpoints&gt;-tag.
     *
     * @param type a type defined in Viewpoint, or -1 to get all types except PREDEFINED
     * @return the XML string, or null if no viewpoint matched
     */
    public String getViewpointsXML(int type) {
        StringBuilder xml = new StringBuilder();

        xml.append("<Viewpoints>\n");

        int nbrSaved = 0;
        for (Iterator iterator = viewpoints.iterator(); iterator.hasNext();) {
            Viewpoint viewpoint = (Viewpoint) iterator.next();

            // -1 selects every non-predefined type. Any other value must match exactly, so
            // PREDEFINED can be asked for explicitly.
            if ((viewpoint.type != Viewpoint.PREDEFINED && type == -1) || type == viewpoint.type) {
                xml.append(viewpointToXml(viewpoint));
                nbrSaved++;
            }
        }

        // No match gives null rather than an empty Viewpoints element.
        if (nbrSaved == 0) {
            return null;
        }

        xml.append("</Viewpoints>");

        return xml.toString();
    }

    /**
     * Returns an XML String representation of the viewpoint
     *
     * @param viewpoint the Viewpoint to represent in XML
     * @return XML representation of the viewpoint
     */
    private static String viewpointToXml(Viewpoint viewpoint) {
        StringBuilder xml = new StringBuilder();

        xml.append("<Viewpoint>\n");

        xml.append("<type>" + viewpoint.type + "</type>\n");

        xml.append("<name>" + XMLUtils.escape(viewpoint.name) + "</name>\n");

        xml.append("<position>\n");
        float[] floats = viewpoint.getTransform().toFloats();
        for (int i = 0; i < floats.length; i++) {
            // Index i becomes tag m{i/4}{i%4}, e.g. index 6 becomes m12. viewpointFromXml uses the
            // same mapping, so the two must change together.
            String tagName = "m" + (i / 4) + (i % 4);
            xml.append("<" + tagName + ">" + floats[i] + "</" + tagName +">\n");
        }
        xml.append("</position>\n");

        // Float.toString output, including NaN, is read back by Float.parseFloat.
        xml.append("<distanceToTarget>" + viewpoint.distanceToTarget + "</distanceToTarget>\n");

        xml.append("</Viewpoint>\n");

        return xml.toString();
    }

    /**
     * Reads Viewpoint objects from an XML string, creates the Viewpoints, and optionally
     * adds them to this manager. The XML string is expected to be in the form
     * returned by getViewpointsXML().
     * If an exception is caught, the stacktrace is printed, and the Viewpoints up until
     * the exception occurred are returned (and added, if addToManager is true).
     *
     * @param xml the XML string containing Viewpoint data
     * @param addToManager if true, the Viewpoints are added to this manager
     * @return Array of Viewpoint objects. Null if no Viewpoints were found.
     */
    public Viewpoint[] viewpointsFromXML(String xml, boolean addToManager) {
        // Null and empty input return null without parsing.
        if (xml == null || xml.equals("")) {
            return null;
        }

        List viewpointList = new ArrayList();

        try {
            XMLElement root = new XMLElement(xml);
            XMLElement viewpoints = root.getFirstChildWithName("Viewpoints");

            for (Iterator iterator = viewpoints.getChildrenWithName("Viewpoint").iterator(); iterator.hasNext();) {
                XMLElement viewpointXML = (XMLElement) iterator.next();
                Viewpoint viewpoint = viewpointFromXml(viewpointXML);
                if  (viewpoint != null) {
                    viewpointList.add(viewpoint);
                    if (addToManager) {
                        // addViewpoint skips viewpoints equal to existing entries, but they still
                        // appear in the returned array.
                        this.addViewpoint(viewpoint);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure ends the loop. Viewpoints read before it are kept and, if requested,
            // have already been added.
            e.printStackTrace();
        }

        Viewpoint[] vps = null;
        // An input with no viewpoints yields null, not an empty array.
        if (viewpointList.size() > 0) {
            vps = (Viewpoint[])viewpointList.toArray(new Viewpoint[viewpointList.size()]);
        }
        return vps;
    }

    /**
     * Initializes a Viewpoint instance based on the specified XML element. The id
     * of the Viewpoint is set to Viewpoint.CUSTOM.
     *
     * @param xml the XML element containing a Viewpoint
     * @return the Viewpoint
     */
    private static Viewpoint viewpointFromXml(XMLElement xml) {
        // distanceToTarget is optional
        float distanceToTarget = Float.NaN;
        XMLElement distanceElement = xml.getFirstChildWithName("distanceToTarget");
        if (distanceElement != null) {
            // A missing distanceToTarget leaves NaN, as predefined viewpoints have.
            distanceToTarget = Float.parseFloat(distanceElement.text);
        }

        // type, name, position and all sixteen m tags are required. A missing one makes this
        // throw, and viewpointsFromXML catches it.
        int type = Integer.parseInt(xml.getFirstChildWithName("type").text);

        String name = xml.getFirstChildWithName("name").text;

        XMLElement position = xml.getFirstChildWithName("position");
        float[] matrix = new float[16];
        for (int i = 0; i < matrix.length; i++) {
            String tagName = "m" + (i / 4) + (i % 4);
            matrix[i] = Float.parseFloat(position.getFirstChildWithName(tagName).text);
        }
        Mat4 mat4 = new Mat4(matrix);

        // Every restored viewpoint gets the same id, so ids cannot tell restored viewpoints apart.
        // The type is kept from the XML.
        return new Viewpoint(Viewpoint.CUSTOM, type, name, mat4, distanceToTarget);
    }

    /**
     * Implement to let a selected Viewpoint be used by the ViewpointsManager, e.g. by setting the
     * position of the camera in a 3d view .
     *
     * @param viewpoint the Viewpoint that has been selected
     */
    protected abstract void doSelectViewpoint(Viewpoint viewpoint);

    /**
     * Passes the event to all registered listeners.
     */
    protected void notifyListeners(ViewpointsManagerEvent event) {
        // Listeners run in registration order on the caller's thread, over a copy of the list.
        for (Iterator iterator = new ArrayList(listeners).iterator(); iterator.hasNext();) {
            ViewpointsManagerListener listener = (ViewpointsManagerListener) iterator.next();
            listener.setViewpointsManagerEvent(event);
        }
    }
}
