/*
 * Drives the keyframe classes against a single Box component. Keyframes snapshot the box's
 * properties at chosen frames, and Playback turns seconds into frames and sets the properties. The
 * editors wrap their changes as edits that are handed to a User. Each test builds its own object
 * and model, because JUnit makes a new instance for every test, and frame 5 is reached at 0.5 s.
 */
package no.zenriro.hvrc.keyframe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.keyframe.AnimateableObject;
import no.zenriro.hvrc.vreng.keyframe.KeyframeAnimation;
import no.zenriro.hvrc.vreng.primitives.Box;
import no.zenriro.hvrc.vreng.slideshow.SlideshowEditor;

/** Keyframe interpolation, playback timing and events, and keyframe and slide edits with undo. */
class KeyframeTest {

    private final SimulationObject object = SimulationObject.create(Box.class);
    private final Box box = object.getComponent(Box.class);
    private final KeyframeModel model = new KeyframeModel();

    /**
     * Reuses the object's animateable in the model if it has one, so the property argument only
     * counts for the first key; the value is set before createKeyframe so that the snapshot holds
     * it.
     */
    private AnimateableObject key(Property property, int frame, Object value) {
        AnimateableObject ao = AnimateableObject.getExistingAnimateable(object, model);
        if (ao == null) {
            ao = new AnimateableObject(object, Collections.singletonList(property));
        }
        property.set(value);
        model.addKeyframe(ao, ao.createKeyframe(), frame);
        return ao;
    }

    @Test
    void interpolatesLinearDiscreteAndHermite() {
        key(box.width, 0, 0f);
        AnimateableObject ao = key(box.width, 20, 10f);
        Playback playback = new Playback(model);

        ao.getInterpolationSettings().type.set(InterpolationSettings.Type.LINEAR);
        playback.apply(0.5f);
        // 0.5 s is frame 5, a quarter of the way from frame 0 to frame 20, so 0.25 × 10 = 2.5.
        assertEquals(2.5f, box.width.get(), 1e-5);
        playback.apply(5f); // after the last keyframe the value holds
        assertEquals(10f, box.width.get(), 1e-5);

        ao.getInterpolationSettings().type.set(InterpolationSettings.Type.DISCRETE);
        playback.apply(1.5f);
        // At 1.5 s, which is frame 15, discrete keeps the earlier key's value until the next key
        // is reached.
        assertEquals(0f, box.width.get(), 1e-5);

        KeyframeModel curve = new KeyframeModel();
        AnimateableObject c = new AnimateableObject(object, Collections.singletonList((Property) box.center));
        for (float[] fx : new float[][] { { 0, 0 }, { 10, 10 }, { 20, 40 } }) {
            box.center.set(new Vec3(fx[1], 0, 0));
            curve.addKeyframe(c, c.createKeyframe(), (int) fx[0]);
        }
        new Playback(curve).apply(0.5f); // halfway between the first two keys, tension 0.5
        // No type is set on c, so this is its default curve. A straight line would give 5; 3.125
        // is 0.5·0 + 0.5·10 + 0.125·(5 − 20), the Hermite midpoint for tangents of 5 and 20.
        assertEquals(3.125f, box.center.get().x, 1e-4);
        new Playback(curve).apply(1.0f);
        // At 1 s the time lands exactly on the middle key, so the curve passes through its value.
        assertEquals(10f, box.center.get().x, 1e-4);
    }

    @Test
    void keyframeLackingAPropertyLeavesItsValue() {
        AnimateableObject ao = key(box.width, 0, 4f);
        // The keyframe at 0 was taken with width; the one added next, at 20, holds only height.
        ao.removeProperties(Collections.singletonList((Property) box.width));
        ao.addProperties(Collections.singletonList((Property) box.height));
        model.addKeyframe(ao, ao.createKeyframe(), 20);
        new Playback(model).apply(0.5f);
        // At frame 5 width must not be pulled toward the second key, which has no width, so it
        // stays at 4.
        assertEquals(4f, box.width.get(), 1e-6);
    }

    @Test
    void editsOfTheInitialModelReachTheAnimationsListeners() {
        KeyframeAnimation animation = new KeyframeAnimation();
        int[] changes = new int[1];
        animation.addPropertyListener(e -> changes[0]++);
        // The add on the model the animation starts with must surface as one property change on
        // the animation.
        animation.keyframeModel.get().addEvent(new EventWrapper(animation.keyframeModel.get(), 10, () -> { }));
        assertEquals(1, changes[0]);
    }

    @Test
    void playbackReachesEndOnTimeAndInvokesEventsOnce() {
        key(box.width, 0, 0f);
        key(box.width, 20, 10f); // 2 s at 10 frames a second
        int[] invoked = new int[1];
        model.addEvent(new EventWrapper(model, 10, () -> invoked[0]++));
        Playback playback = new Playback(model);
        // With looping off, reaching the end stops playback instead of wrapping back to the start.
        playback.loop = false;
        playback.playing = true;

        // Time goes 0.6, 1.2, 1.8 and then 2.4, which is held at 2.0; update returns true only on
        // the step that reaches the end. The event at frame 10 (1.0 s) fires in the step from 0.6
        // to 1.2.
        assertFalse(playback.update(0.6f));
        assertEquals(0, invoked[0]);
        assertFalse(playback.update(0.6f));
        assertEquals(1, invoked[0]);
        assertFalse(playback.update(0.6f));
        assertTrue(playback.update(0.6f));
        assertEquals(2f, playback.getTime(), 1e-5);
        assertFalse(playback.playing);
        // Stopping at the end does not fire the event a second time.
        assertEquals(1, invoked[0]);

        playback.forward = false;
        playback.playing = true;
        // Backward from 2.0 the time goes to 0.5, which crosses 1.0 so the event fires again, and
        // then to −1.0, which is held at 0.
        assertFalse(playback.update(1.5f));
        assertEquals(2, invoked[0]);
        assertTrue(playback.update(1.5f));
        assertEquals(0f, playback.getTime(), 1e-5);
    }

    @Test
    void keyframeEditorAddsKeyframeAsUndoableEdit() {
        AnimateableObject ao = key(box.width, 0, 0f);
        int[] sizeAfterUndo = new int[1];
        KeyframeEditor editor = new KeyframeEditor(model, new KeyframeEditor.User() {
            public java.util.List<Animateable> getSelectedAnimateables(KeyframeModel m) {
                return Arrays.asList(ao);
            }

            public void doEdit(no.zenriro.hvrc.vred.edit.Edit edit) {
                // The User applies the edit itself with redo, undo and redo again, so the size
                // read in between shows that undo removes only the new key.
                edit.redo();
                edit.undo();
                sizeAfterUndo[0] = model.getWrapper(ao).size();
                edit.redo();
            }
        });
        editor.setFrame(30);
        box.width.set(7f);
        editor.addKeyframeToSelection();
        AnimateableWrapper wrapper = model.getWrapper(ao);
        assertEquals(2, wrapper.size());
        assertEquals(1, sizeAfterUndo[0]);
        // The key added at frame 30 is now the last one, at 3 s.
        assertEquals(30, model.getLastFrame());
        assertEquals(3f, model.getLastFrameTime(), 1e-6);
        assertFalse(editor.inRecMode());
        // Outside record mode no keyframe is made and null comes back.
        assertEquals(null, editor.createKeyframeIfInRecMode(ao, ao.createKeyframe()));
    }

    @Test
    void removingTheFirstSlideMakesTheNextOneCurrent() {
        SlideshowEditor slides = new SlideshowEditor(new SlideshowEditor.User() {
            public void doEdit(no.zenriro.hvrc.vred.edit.Edit edit) {
                // This User only applies each edit and never undoes it.
                edit.redo();
            }

            public void updateInfo() {
            }
        });
        slides.model.setProperties(Collections.singletonList((Property) box.width));
        box.width.set(1f);
        slides.insert();
        box.width.set(2f);
        slides.insert();
        // prev moves back to the first slide, so that remove takes that one.
        slides.prev();
        slides.remove();
        assertEquals(0, slides.getSlideIndex());
        // Index 0 now holds what was the second slide, and width shows its value of 2.
        assertEquals(2f, box.width.get(), 1e-6);
    }
}
