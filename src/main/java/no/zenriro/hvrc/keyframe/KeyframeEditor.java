package no.zenriro.hvrc.keyframe;

import java.util.List;

import no.zenriro.hvrc.keyframe.ui.AnimationState;
import no.zenriro.hvrc.vred.edit.Edit;

/**
 * Edits a keyframe model at a current frame (the playhead): adds keyframes for the selected
 * things, deletes keyframes and plays the model. In record mode, changes the editor makes are
 * keyed at the current frame (see createKeyframeIfInRecMode). Changes go as undoable edits to the
 * user.
 */
public class KeyframeEditor {

    /** What the keyframe editor works for. */
    public interface User {

        /** The animateables of the selected things in the model, created when not animated yet. */
        List<Animateable> getSelectedAnimateables(KeyframeModel model);

        /** Applies and records the edit. */
        void doEdit(Edit edit);
    }

    /** The view of the editor, updated after changes. */
    public interface UI {

        void updateAll();
    }

    public final KeyframeModel model;
    public final Playback playback;
    /** Set by the view showing this editor; null without one. */
    public UI ui;

    private final User user;
    private boolean recMode;

    public KeyframeEditor(KeyframeModel model, User user) {
        this.model = model;
        this.user = user;
        playback = new Playback(model);
        playback.loop = false;
    }

    public KeyframeModel getModel() {
        return model;
    }

    public int getFrame() {
        return playback.getFrame();
    }

    /** Moves the playhead and sets the animated things to that frame. */
    public void setFrame(int frame) {
        playback.setFrame(Math.max(0, frame));
        playback.apply(playback.getTime());
        updateUI();
    }

    public float getTime() {
        return playback.getTime();
    }

    public boolean inRecMode() {
        return recMode;
    }

    public void setRecMode(boolean recMode) {
        this.recMode = recMode;
        updateUI();
    }

    /**
     * In record mode, gives an edit that puts the keyframe at the current frame (not yet
     * applied); else null.
     */
    public Edit createKeyframeIfInRecMode(Animateable animateable, Keyframeable keyframeable) {
        if (!recMode) {
            return null;
        }
        AnimationState before = new AnimationState(model);
        model.addKeyframe(animateable, keyframeable, getFrame());
        AnimationState after = new AnimationState(model);
        model.setState(before);
        return new SetAnimationEdit(model, before, after);
    }

    /** Keys the current state of every selected thing at the current frame, as one edit. */
    public void addKeyframeToSelection() {
        List<Animateable> animateables = user.getSelectedAnimateables(model);
        if (animateables.isEmpty()) {
            return;
        }
        AnimationState before = new AnimationState(model);
        for (Animateable animateable : animateables) {
            model.addKeyframe(animateable, animateable.createKeyframe(), getFrame());
        }
        doChange(before);
    }

    /** Deletes the keyframe as an edit. */
    public void deleteKeyframe(Keyframe keyframe) {
        AnimationState before = new AnimationState(model);
        keyframe.delete();
        doChange(before);
    }

    /** Starts playing from the current frame, or from 0 when at the end. */
    public void play() {
        if (playback.getTime() >= model.getLastFrameTime()) {
            playback.setTime(0);
        }
        playback.forward = true;
        playback.playing = true;
        updateUI();
    }

    public void pause() {
        playback.playing = false;
        updateUI();
    }

    /** Steps playing by dt seconds. */
    public void update(float dt) {
        if (playback.playing) {
            playback.update(dt);
            updateUI();
        }
    }

    /** Records the change made since before as an edit; the model is put back to before first. */
    private void doChange(AnimationState before) {
        AnimationState after = new AnimationState(model);
        model.setState(before);
        user.doEdit(new SetAnimationEdit(model, before, after));
        updateUI();
    }

    private void updateUI() {
        if (ui != null) {
            ui.updateAll();
        }
    }
}
