/*
 * Drives a keyframe animation from two button objects: pressing the first resumes it forward,
 * pressing the second resumes it in reverse, and releasing either pauses it. With no animation
 * set, both handlers do nothing.
 */
package no.zenriro.hvrc.vreng.event;

import java.awt.event.MouseEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.keyframe.KeyframeAnimation;

@I18N
public class PlayWhenPressed extends SimulationComponent {

    public final Property<SimulationObject> button1 = addObjectProperty("Button1", SimulationObject.class);
    public final Property<SimulationObject> button2 = addObjectProperty("Button2", SimulationObject.class);
    public final Property<KeyframeAnimation> animation = addObjectProperty("Animation", KeyframeAnimation.class);

    @EventMethod(runInEditor = true)
    public void objectPressed(MouseEvent e, SimulationObject obj) {
        KeyframeAnimation animationObject = animation.get();
        if (animationObject == null) return;
        // If both properties hold the same object, the forward branch wins because it is checked
        // first.
        if (obj == button1.get()) {
            animationObject.resume();
        } else if (obj == button2.get()) {
            animationObject.resumeReverse();
        }
    }

    @EventMethod(runInEditor = true)
    public void objectReleased(MouseEvent e, SimulationObject obj) {
        KeyframeAnimation animationObject = animation.get();
        if (animationObject == null) return;
        // Releasing any other object leaves the animation running.
        if (obj == button1.get() || obj == button2.get()) {
            animationObject.pause();
        }
    }
}
