/*
 * Prints a fixed line to standard output for each mouse, key, object-pick, wheel and
 * property-change handler it receives, so the output shows which handlers are dispatched. Every
 * method carries runInEditor = true, and the parameter lists follow the shapes in MethodType, such
 * as (MouseEvent, SimulationObject) for object events.
 */
package no.zenriro.hvrc.vreng.event;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;

public class EventTestComponent extends SimulationComponent {

    @EventMethod(runInEditor = true)
    public void mousePressed(MouseEvent e) {
        System.out.println("AAAAAAA mousePressed");
    }

    @EventMethod(runInEditor = true)
    public void mouseMoved(MouseEvent e) {
        System.out.println("AAAAAAA mouseMoved");
    }

    @EventMethod(runInEditor = true)
    public void mouseDragged(MouseEvent e) {
        System.out.println("AAAAAAA mouseDragged");
    }

    @EventMethod(runInEditor = true)
    public void mouseReleased(MouseEvent e) {
        System.out.println("AAAAAAA mouseReleased");
    }

    @EventMethod(runInEditor = true)
    public void mouseClicked(MouseEvent e) {
        System.out.println("AAAAAAA mouseClicked");
    }

    /**
     * The object argument is not compared with this component's own object, so a line is printed
     * for whatever object was picked.
     */
    @EventMethod(runInEditor = true)
    public void objectPressed(MouseEvent e, SimulationObject obj) {
        System.out.println("AAAAAAA objectPressed");
    }

    @EventMethod(runInEditor = true)
    public void objectDragged(MouseEvent e, SimulationObject obj) {
        System.out.println("AAAAAAA objectDragged");
    }

    @EventMethod(runInEditor = true)
    public void objectReleased(MouseEvent e, SimulationObject obj) {
        System.out.println("AAAAAAA objectReleased");
    }

    @EventMethod(runInEditor = true)
    public void objectClicked(MouseEvent e, SimulationObject obj) {
        System.out.println("AAAAAAA objectClicked");
    }

    @EventMethod(runInEditor = true)
    public void mouseWheel(MouseWheelEvent e) {
        System.out.println("AAAAAAA mouseWheel");
    }

    @EventMethod(runInEditor = true)
    public void keyPressed(KeyEvent e) {
        System.out.println("AAAAAAA keyPressed");
    }

    @EventMethod(runInEditor = true)
    public void keyReleased(KeyEvent e) {
        System.out.println("AAAAAAA keyReleased");
    }

    @EventMethod(runInEditor = true)
    public void keyClicked(KeyEvent e) {
        System.out.println("AAAAAAA keyClicked");
    }

    /**
     * The only handler with an empty body, so per-frame update calls leave no output.
     */
    @EventMethod(runInEditor = true)
    public void update(float elapsedSeconds) {
    }

    @EventMethod(runInEditor = true)
    public void propertyChange(String property, Object oldValue, Object newValue) {
        System.out.println("AAAAAAA propertyChange");
    }
}
