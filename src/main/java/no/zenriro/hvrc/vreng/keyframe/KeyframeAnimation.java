package no.zenriro.hvrc.vreng.keyframe;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.keyframe.KeyframeModel;
import no.zenriro.hvrc.keyframe.KeyframeModelListener;
import no.zenriro.hvrc.keyframe.Playback;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.event.EventOut;

/**
 * Plays back a keyframe model on simulation objects.
 * Typical usage is to animate AnimateableObjects.
 */
@I18N
public class KeyframeAnimation
        extends SimulationComponent
{
    public final Property<KeyframeModel> keyframeModel = addObjectProperty("KeyframeModel", new KeyframeModel());
    public final Property<Float> currentTime = addObjectProperty("CurrentTime", 0f);

    public final Property<EventOut> completed = addObjectProperty("Completed", new EventOut());
    public final Property<EventOut> reversed = addObjectProperty("Reversed", new EventOut());

    Playback playback;
    
    /**
     * When the model reports a change, the property is re-set to its own current value through
     * forceSet, so edits inside the model reach this property's listeners even though the
     * reference is unchanged.
     */
    private final KeyframeModelListener keyframeModelListener = (model) -> keyframeModel.forceSet(keyframeModel.get());

    /** Default constructor. */
    public KeyframeAnimation() {
        keyframeModel.get().addListener(keyframeModelListener);
        recreatePlayback();
    }


    @Override
    protected void propertyChange(PropertyChangeEvent e) {
        // Only a change of the model itself matters here. The listener moves from the old model to
        // the new one, so a replaced model no longer drives this component.
        if (e.getSource() == keyframeModel) {
            if (e.getOldValue() instanceof KeyframeModel)
                ((KeyframeModel) e.getOldValue()).removeListener(keyframeModelListener);
            if (e.getNewValue() instanceof KeyframeModel)
                ((KeyframeModel) e.getNewValue()).addListener(keyframeModelListener);

            // The old Playback still points at the previous model, so a new one is built, starting
            // at the current CurrentTime.
            recreatePlayback();
        }
    }

    private void recreatePlayback() {
        KeyframeModel model = keyframeModel.get();
        playback = new Playback(model);
        // Playback does not loop, so a run ends at the last frame going forward, or at the first
        // frame going back.
        playback.loop = false;
        playback.setTime(currentTime.get());
    }
    
    public Playback getPlayback() {
        return playback;
    }
    
    /**
     * Resets time to zero and starts animation in forward mode.
     */
    @EventMethod(runInEditor = true)
    public void play() {
        currentTime.set(0f);
        playback.setFrame(0);
        playback.forward = true;
        playback.playing = true;
    }

    /**
     * Jumps to the last frame and starts animation in reverse mode.
     */
    @EventMethod(runInEditor = true)
    public void playReverse() {
        playback.setFrame(playback.animModel.getLastFrame());
        // CurrentTime is copied from the playback, so it matches the last frame's time rather than
        // keeping a stale value.
        currentTime.set(playback.getTime());
        playback.forward = false;
        playback.playing = true;
    }

    /**
     * Pauses the animation.
     */
    @EventMethod(runInEditor = true)
    public void pause() {
        playback.playing = false;
    }

    /**
     * Continues stepping in the forward direction from the currentTime value.
     * Useful to create interactive controllable animations.
     */
    @EventMethod(runInEditor = true)
    public void resume() {
        // CurrentTime is read back in here, so a value set from outside while paused becomes the
        // new start point.
        playback.setTime(currentTime.get());
        playback.forward = true;
        playback.playing = true;
    }

    /**
     * Continues stepping in the reverse direction from the currentTime value.
     * Useful to create interactive controllable animations.
     */
    @EventMethod(runInEditor = true)
    public void resumeReverse() {
        playback.setTime(currentTime.get());
        playback.forward = false;
        playback.playing = true;
    }
    
    /**
     * Applies the animation state at currentTime.value.
     */
    @EventMethod(runInEditor = true)
    public void applyCurrentTime() {
        playback.apply(currentTime.get());
    }

    @EventMethod(runInEditor = true)
    public void update(float dt) {
        // While paused, CurrentTime is left alone, so it can be driven from outside and then
        // resumed from.
        if (!playback.playing)
            return;

        // When update returns true, the direction decides which event fires: Completed going
        // forward, Reversed going back.
        if (playback.update(dt)) {
            if (playback.forward)
                completed.get().invoke();
            else
                reversed.get().invoke();
        }
        currentTime.set(playback.getTime());
    }
}
