/*
 * Carries one change notice from ViewpointIOHandler: a command code from the three constants and,
 * for add and remove notices, the ViewpointData concerned.
 */
package no.zenriro.hvrc.navigation.viewpoints.io;

import no.zenriro.hvrc.navigation.ViewpointData;

public class ViewpointIOHandlerEvent {
    public static final int VIEWPOINTS_CLEARED = 1300;
    public static final int NEW_VIEWPOINT_ADDED = 1301;
    public static final int NEW_VIEWPOINT_REMOVED = 1302;

    int command;
    ViewpointData viewpointData;

    /**
     * Leaves command at 0, which matches none of the constants, and the data null until the
     * setters are called.
     */
    public ViewpointIOHandlerEvent() {
    }

    public ViewpointIOHandlerEvent(int command, ViewpointData viewpointData) {
       this.command = command;
       this.viewpointData = viewpointData;
    }

    public void setCommand(int command) {
       this.command = command;
    }

    public int getCommand() {
       return command;
    }

    public void setViewpointData(ViewpointData viewpointData) {
       this.viewpointData = viewpointData;
    }

    public ViewpointData getViewpointData() {
       return viewpointData;
    }
}
