package no.zenriro.hvrc.utils.properties;

import java.util.EventObject;

/**
 * Editor component event.
 */
public class EditorComponentEvent extends EventObject {

    /** Property change event starts */
    public final static int PROPERTY_IN_PROGRESS_CHANGE_WILL_BE_DONE = 10000;
    /** Property change event finished */
    public final static int PROPERTY_IN_PROGRESS_CHANGE_FINISHED = 10010;
    
    /** Command */
    private int command;
    /** Optional user data related to event */
    private Object[] userData;

    /**
     * Constructor.
     *
     * @param  source    Source.
     * @param  command   Command.
     * @param  userData  Optional user data.
     */
    public EditorComponentEvent(Object source, int command, Object[] userData) {
        super(source);
        // The user data array is copied, so later changes to the caller's array do not reach the
        // event. The elements themselves are shared.
        this.command = command;
        if (userData != null) {
            this.userData = new Object[userData.length];
            System.arraycopy(userData, 0, this.userData, 0, userData.length);
        } else {
            this.userData = null;
        }
    }

    /**
     * Constructor.
     *
     * @param  source   Source.
     * @param  command  Command.
     */
    public EditorComponentEvent(Object source, int command) {
        this(source, command, null);
    }
    
    /**
     * Get command.
     *
     * @return  Command.
     */
    public int getCommand() {
        return command;
    }
    
    /**
     * Get optional user data.
     *
     * @return  Optional user data.
     */
    public Object[] getUserData() {
        // Returns a fresh copy on each call, or null when no user data was given. Callers can
        // never alter the event's own array.
        Object[] copy = null;
        if (userData != null) {
            copy = new Object[userData.length];
            System.arraycopy(userData, 0, copy, 0, userData.length);
        }
        return copy;
    }
}
