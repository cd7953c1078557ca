/*
 * Toggle action that keeps the editor's built-in lighting object in the world in step with its
 * selected state, which lives in the action's SELECTED_KEY value. applyLightingToWorld finds the
 * object holding DefaultLighting, or creates it if absent, hides it from the transform tree and
 * sets its transform visibility from that value. useLightingInWorld works in the other direction:
 * it reads the value from an existing object, or switches lighting on and creates the object if
 * there is none.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.light.DefaultLighting;
import no.zenriro.hvrc.vreng.sg.Transform;

/**
 * Action to turn on and off built-in lighting of VR Editor
 */
public class BuiltInLightingAction extends AbstractAction {

    private final Editor editor;

    public BuiltInLightingAction(Editor editor) {
        this(editor, true, false);
    }

    public BuiltInLightingAction(Editor editor, boolean nameIt, boolean withSmallIcon) {
        super(nameIt ? VREditorI18N.get("BuiltInLighting") : "");
        super.putValue(SHORT_DESCRIPTION, VREditorI18N.get("BuildInLightingActionTooltip"));
        this.editor = editor;
        // The constructor already applies lighting, so a world that exists at this point gets the
        // lighting object at once.
        setLightingOn(true);

        if (withSmallIcon) {
            try {
                // The path starts with a slash, so it is resolved from the classpath root. A
                // failure only prints the exception and leaves the action without an icon.
                putValue(SMALL_ICON, new ImageIcon(BuiltInLightingAction.class.getResource("/no/zenriro/hvrc/viewer/util/ambientlight/ui/images/ButtonAmbientLight.gif").toURI().toURL()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only re-applies the stored SELECTED_KEY value to the world; this method does not flip
        // it.
        applyLightingToWorld();
    }

    public void setLightingOn(boolean on) {
        this.putValue(SELECTED_KEY, on);
        applyLightingToWorld();
    }

    public boolean isLightingOn() {
        // The cast unboxes the value. It is non-null once the constructor has called
        // setLightingOn.
        return (boolean) this.getValue(SELECTED_KEY);
    }

    /**
     * Use lighting on or off
     */
    public void applyLightingToWorld() {
        World world = editor.getWorld();

        if (world != null) {
            SimulationObject simObj = world.search(DefaultLighting.class, null).object();

            // When no object holds DefaultLighting, one is built with a Transform and added to the
            // world.
            if (simObj == null) {
                simObj = new SimulationObject();
                simObj.addComponent(Transform.class);
                simObj.addComponent(DefaultLighting.class);
                simObj.getTransform().name.set(VREditorI18N.get("BuiltInLighting"));
                simObj.getTransform().setShowInTransformTree(false);
                world.addSimulationObject(simObj);
            }

            // The name and tree visibility are set again on every call, so a lighting object
            // loaded from a file is also relabelled and kept out of the transform tree.
            simObj.getTransform().name.set(VREditorI18N.get("BuiltInLighting"));
            simObj.getTransform().setShowInTransformTree(false);

            simObj.getTransform().visible.set(this.isLightingOn());
        }
    }

    public void useLightingInWorld() {
        // Set the action status to the property status of the project
        World world = editor.getWorld();

        if (world != null) {
            SimulationObject simObj = world.search(DefaultLighting.class, null).object();

            if (simObj != null) {
                simObj.getTransform().setShowInTransformTree(false);
                // The action adopts the saved visibility of the existing object rather than
                // forcing its own state onto it.
                this.putValue(SELECTED_KEY, simObj.getTransform().visible.get());
            } else {
                // Turn on built-in lighting if the object does not exist
                this.putValue(SELECTED_KEY, true);
                applyLightingToWorld();
            }
        }
    }

}
