/*
 * Tracks which MouseOver component lies under the mouse pointer by picking scene objects and the
 * HUD on each move. Through its own updates, it keeps at most one flag raised.
 */
package no.zenriro.hvrc.vreng.event;

import java.awt.event.MouseEvent;

import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

@I18N
public class MouseOverManager extends SimulationComponent {

    /**
     * The component whose flag this manager last set true, or null.
     */
    private MouseOver currentMouseOver = null;

    @EventMethod
    public void mouseMoved(MouseEvent e) {
        Pick pick = getWorld().getSystem(SceneGraphSystem.class).getViewer().pickObjectsAndHUD(e);
        MouseOver newMouseOver = null;
        // A miss, a pick without a simulation object, or an object lacking MouseOver all give
        // null, which clears the previous flag.
        if (pick.foundIntersection()) {
            SimulationObject simulationObject = pick.getSimulationObject();
            if (simulationObject != null) {
                newMouseOver = simulationObject.getComponent(MouseOver.class);
            }
        }
        // Flags are only written on a change, so moving within one object writes nothing.
        if (newMouseOver != currentMouseOver) {
            if (currentMouseOver != null) {
                currentMouseOver.isOver.set(false);
            }
            if (newMouseOver != null) {
                newMouseOver.isOver.set(true);
            }
            currentMouseOver = newMouseOver;
        }
    }
}
