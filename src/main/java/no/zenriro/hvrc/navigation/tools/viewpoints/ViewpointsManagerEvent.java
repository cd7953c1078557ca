package no.zenriro.hvrc.navigation.tools.viewpoints;

import java.util.EventObject;

/**
 * ViewpointsManager sends these with itself as source, and the command says what happened.
 */
public class ViewpointsManagerEvent extends EventObject {

    /** Indicating that the content of the ViewpointsManager has changed. */
    public static final int VIEWPOINTS_CHANGED = 100;

    /** Indicating that a viewpoint has been selected. */
    public static final int VIEWPOINT_SELECTED = 110;

    // the command, a static int defined in this class
    private int command;

    // the user data, a array of objects, may be null
    private Object[] userData;

    /**
     * A convenience constructor, equivalent to ViewpointsManagerEvent(source, command, null).
     *
     * @param source the event producer
     * @param command a command defined in this class
     *
     */
    public ViewpointsManagerEvent(Object source, int command) {
        this(source, command, null);
    }

    /**
     * Creates a new ViewpointsManagerEvent.
     *
     * @param source the event producer
     * @param command a command defined in this class
     * @param userData an array of data, may be null
     */
    public ViewpointsManagerEvent(Object source, int command, Object[] userData) {
        super(source);
        // The command is not checked against the constants defined here.
        this.command = command;
        this.userData = userData;
    }

    public int getCommand() {
        return command;
    }

    /**
     * Returns the array of data in this message.
     *
     * @return possibly null
     */
    public Object[] getUserData() {
        // For VIEWPOINT_SELECTED the manager sends one element, the selected viewpoint, which is
        // null when the selection was cleared. VIEWPOINTS_CHANGED sends null.
        return userData;
    }

}
