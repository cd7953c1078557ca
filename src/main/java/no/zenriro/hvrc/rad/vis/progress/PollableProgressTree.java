package no.zenriro.hvrc.rad.vis.progress;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Progress of a job split into weighted parts. Workers set the progress of their own node; a
 * reader polls the root, whose progress is the weighted mean of its children (or its own value
 * while it has none). All nodes of a tree share one cancel flag and one change listener.
 */
public class PollableProgressTree {
    private final float weight;
    private final Runnable listener;
    private final AtomicBoolean cancel;
    private final List<PollableProgressTree> children = new ArrayList<>();
    private volatile float progress = 0;

    public PollableProgressTree() {
        this(1, null, new AtomicBoolean(false));
    }

    /**
     * @param weight   share of this node in its parent's progress
     * @param listener run after every progress change anywhere in the tree, may be null
     * @param cancel   shared cancel flag, may be null for a tree that cannot be cancelled
     */
    public PollableProgressTree(float weight, Runnable listener, AtomicBoolean cancel) {
        this.weight = weight;
        this.listener = listener;
        this.cancel = cancel != null ? cancel : new AtomicBoolean(false);
    }

    /**
     * Adds a part with the given weight, relative to the weights of its siblings.
     */
    public synchronized PollableProgressTree createChild(float weight) {
        PollableProgressTree child = new PollableProgressTree(weight, listener, cancel);
        children.add(child);
        return child;
    }

    /**
     * Sets this node's own progress, clamped to 0..1.
     */
    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(1, progress));
        if (listener != null) {
            listener.run();
        }
    }

    public synchronized float getProgress() {
        float sum = 0;
        float weights = 0;
        for (PollableProgressTree child : children) {
            sum += child.weight * child.getProgress();
            weights += child.weight;
        }
        return weights > 0 ? sum / weights : progress;
    }

    public boolean isCancelled() {
        return cancel.get();
    }
}
