/*
 * Keeps one action per navigation tool for each viewer, with align actions kept once per mode. A
 * tool's action is created and coupled to the viewer on the first request, and the same instance
 * is returned afterwards. All four getters share one static Hashtable from viewer to a list of
 * that viewer's actions. Whichever getter first sees a viewer creates its list. Each getter finds
 * its action by a linear type search over the list, and this code never removes entries.
 */
package no.zenriro.hvrc.navigation.tools.ui;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import no.zenriro.hvrc.navigation.tools.align.ui.AlignAction;
import no.zenriro.hvrc.navigation.tools.align.ui.AlignActionViewerCoupling;
import no.zenriro.hvrc.navigation.tools.fittoview.ui.FitToViewAction;
import no.zenriro.hvrc.navigation.tools.fittoview.ui.FitToViewActionViewerCoupling;
import no.zenriro.hvrc.navigation.tools.seek.ui.SeekAction;
import no.zenriro.hvrc.navigation.tools.seek.ui.SeekActionViewerCoupling;
import no.zenriro.hvrc.navigation.tools.straighten.ui.StraightenAction;
import no.zenriro.hvrc.navigation.tools.straighten.ui.StraightenActionViewerCoupling;
import no.zenriro.hvrc.viewer.GenericViewerInterface;

public class NavigationToolsActionFactory {

    /**
     * Raw List holding mixed action types, told apart by instanceof. Viewers are matched through
     * their equals and hashCode.
     */
    private static Hashtable<GenericViewerInterface, List> viewerActionsHash = new Hashtable<GenericViewerInterface, List>();


    /**
     * A repeated AVATAR request returns the first AVATAR action. A CAMERA request after it adds a
     * second AlignAction to the same list.
     */
    public static AlignAction getAlignAction(GenericViewerInterface viewer, AlignAction.AlignMode alignMode) {
        // Returning early keeps a null key away from the Hashtable, whose get throws
        // NullPointerException on null.
        if (viewer==null) {
            return null;
        }

        List list = viewerActionsHash.get(viewer);
        if (list!=null) {
            for (int i=0 ; i < list.size() ; i++) {
                if (list.get(i) instanceof AlignAction) {
                    AlignAction action = (AlignAction)list.get(i);
                    if (action.getAlignMode().equals(alignMode)) {
                        return action;
                    }
                }
            }
        } else {
            // On a viewer's first request, an empty list is stored before falling through to
            // create the action.
            list = new ArrayList();
            viewerActionsHash.put(viewer,list);
        }

        AlignAction action = new AlignAction(alignMode);
        // The coupling is built for its constructor's effect on the action and viewer; this code
        // keeps no reference to it.
        new AlignActionViewerCoupling(action, viewer);

        // Storing the action makes later calls for this viewer and mode return this same instance.
        list.add(action);

        return action;
    }


    /**
     * Only the first FitToViewAction in the viewer's list is ever returned, so there is at most
     * one per viewer.
     */
    public static FitToViewAction getFitToViewAction(GenericViewerInterface viewer) {
        if (viewer==null) {
            return null;
        }

        List list = viewerActionsHash.get(viewer);
        if (list!=null) {
            for (int i=0 ; i < list.size() ; i++) {
                if (list.get(i) instanceof FitToViewAction) {
                    return (FitToViewAction)list.get(i);
                }
            }
        } else {
            list = new ArrayList();
            viewerActionsHash.put(viewer,list);
        }

        FitToViewAction action = new FitToViewAction();
        new FitToViewActionViewerCoupling(action, viewer);

        list.add(action);

        return action;
    }


    public static SeekAction getSeekAction(GenericViewerInterface viewer) {
        if (viewer==null) {
            return null;
        }

        List list = viewerActionsHash.get(viewer);
        if (list!=null) {
            for (int i=0 ; i < list.size() ; i++) {
                if (list.get(i) instanceof SeekAction) {
                    return (SeekAction)list.get(i);
                }
            }
        } else {
            list = new ArrayList();
            viewerActionsHash.put(viewer,list);
        }

        SeekAction action = new SeekAction();
        // Unlike the other couplings here, this one takes a third argument, passed as true.
        new SeekActionViewerCoupling(action, viewer, true);

        list.add(action);

        return action;
    }


    /**
     * Same lookup-or-create pattern as getFitToViewAction, keyed on StraightenAction.
     */
    public static StraightenAction getStraightenAction(GenericViewerInterface viewer) {
        if (viewer==null) {
            return null;
        }

        List list = viewerActionsHash.get(viewer);
        if (list!=null) {
            for (int i=0 ; i < list.size() ; i++) {
                if (list.get(i) instanceof StraightenAction) {
                    return (StraightenAction)list.get(i);
                }
            }
        } else {
            list = new ArrayList();
            viewerActionsHash.put(viewer,list);
        }

        StraightenAction action = new StraightenAction();
        new StraightenActionViewerCoupling(action, viewer);

        list.add(action);

        return action;
    }
}
