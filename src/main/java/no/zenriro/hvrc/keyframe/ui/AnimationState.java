package no.zenriro.hvrc.keyframe.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.zenriro.hvrc.keyframe.AnimateableWrapper;
import no.zenriro.hvrc.keyframe.EventWrapper;
import no.zenriro.hvrc.keyframe.Keyframe;
import no.zenriro.hvrc.keyframe.KeyframeModel;

/**
 * A record of which keyframes and events a model holds and at which frames, put back with
 * KeyframeModel.setState. The keyframes' contents are shared, not copied.
 */
public class AnimationState {

    /** The wrappers of the model, in order. */
    public final List<AnimateableWrapper> objects;
    /** For each wrapper, its keyframes in frame order. */
    public final List<List<Keyframe>> keyframes;
    /** For each wrapper, the frames of its keyframes. */
    public final List<int[]> keyframeFrames;
    public final List<EventWrapper> events;
    public final int[] eventFrames;

    public AnimationState(KeyframeModel model) {
        List<AnimateableWrapper> objectList = model.getObjects();
        List<List<Keyframe>> keyframeList = new ArrayList<>();
        List<int[]> frameList = new ArrayList<>();
        for (AnimateableWrapper wrapper : objectList) {
            List<Keyframe> wrapperKeyframes = wrapper.getKeyframes();
            int[] frames = new int[wrapperKeyframes.size()];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = wrapperKeyframes.get(i).getFrame();
            }
            keyframeList.add(Collections.unmodifiableList(wrapperKeyframes));
            frameList.add(frames);
        }
        objects = Collections.unmodifiableList(objectList);
        keyframes = Collections.unmodifiableList(keyframeList);
        keyframeFrames = Collections.unmodifiableList(frameList);
        events = Collections.unmodifiableList(model.getEvents());
        eventFrames = new int[events.size()];
        for (int i = 0; i < eventFrames.length; i++) {
            eventFrames[i] = events.get(i).getFrame();
        }
    }
}
