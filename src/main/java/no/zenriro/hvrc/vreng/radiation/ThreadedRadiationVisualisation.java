/*
 * Recomputes radiation visualisations on a thread pool, but only those whose inputs changed since
 * their last run. updateThreadedVisualisations is polled: it reports the running updater's
 * progress and shows all results once every task is done. It may then start a new updater when
 * automatic updates are on or one was requested. Dirtiness compares a stamp stored in lastUpdate
 * at submission with the latest change to the visualisation and its grid. When the visualisation
 * has no calculator of its own, the shared calculator's last change counts too. User supplies the
 * world, calculator, scene, colour ramp and each grid's visualisations.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.model.Scene;
import no.zenriro.hvrc.rad.vis.ColorRamp;
import no.zenriro.hvrc.rad.vis.GeometryParameters;
import no.zenriro.hvrc.rad.vis.progress.PollableProgressTree;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.util.VREngineUtil;

public class ThreadedRadiationVisualisation {
    /**
     * When false, each task is run and shown directly inside the VisualisationUpdater constructor
     * on the calling thread.
     */
    public boolean threadVisualisation = true;
    private final Property<Float> calculationProgress;
    private final Property<Boolean> updateVisualisationsAutomatically;
    private User user;
    public VisualisationUpdater updater = null;
    /**
     * Forces a run even with automatic updates off, and clears all stamps so every visualisation
     * counts as dirty.
     */
    public boolean visualisationUpdateRequested = false;
    /**
     * Change counter value per visualisation at its last submission; weak keys let removed
     * visualisations drop out.
     */
    private final Map<Visualisation, Long> lastUpdate = new WeakHashMap<>();

    public ThreadedRadiationVisualisation(Property<Float> calculationProgress, Property<Boolean> updateVisualisationsAutomatically, User user) {
        this.calculationProgress = calculationProgress;
        this.updateVisualisationsAutomatically = updateVisualisationsAutomatically;
        this.user = user;
    }

    synchronized public void updateThreadedVisualisations() {
        if (updater != null) {
            // Results are shown together, and only after every future is done.
            if (updater.isAllDone()) {
                updater.show();
                updater = null;
            } else {
                calculationProgress.set(updater.getProgress());
            }
        }
        if (updater == null && (updateVisualisationsAutomatically.get() || visualisationUpdateRequested)) {
            if (visualisationUpdateRequested) {
                lastUpdate.clear();
            }
            visualisationUpdateRequested = false;
            updater = new VisualisationUpdater();
            // An updater without futures is dropped at once, which also covers the unthreaded mode
            // where everything was shown already.
            if (updater.futures.isEmpty()) {
                updater = null;
            }
        }
        if (updater == null) {
            // Progress reads 1 whenever nothing runs.
            calculationProgress.set(1f);
        }
    }

    private List<Visualisation> getDirtyVisualisations(VisualisationGridBase grid) {
        List<Visualisation> result = new ArrayList<>();
        List<Visualisation> allVisualisations = user.getVisualisationsForGrid(grid);
        if (allVisualisations != null) {
            for (Visualisation visualisation : allVisualisations) {
                if (isVisualisationDirty(visualisation)) {
                    result.add(visualisation);
                }
            }
        }
        return result;
    }

    private boolean isVisualisationDirty(Visualisation visualisation) {
        Long it = lastUpdate.get(visualisation);
        // No stamp, on first sight or after lastUpdate was cleared, means dirty.
        if (it == null) {
            return true;
        }
        long lastChange = VREngineUtil.lastChangeToPathOrComponent(visualisation);
        if (visualisation.calculator.get() == null) {
            lastChange = Math.max(lastChange, user.getLastTimeCalculatorChanged());
        }
        VisualisationGridBase grid = visualisation.getComponent(VisualisationGridBase.class);
        if (grid != null) {
            lastChange = Math.max(lastChange, VREngineUtil.lastChangeToPathOrComponent(grid));
        }
        // Dirty when the latest change is not older than the stamp; equal values count as dirty.
        return it <= lastChange;
    }

    /**
     * One batch of recomputation: constructing it submits all work, and it owns its own pool.
     */
    public class VisualisationUpdater {
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        List<Future<RadiationSystem.VisualisationTask>> futures = new ArrayList<>();
        public AtomicBoolean cancel = new AtomicBoolean(false);
        /**
         * Each visualisation adds a child created with 1 when visible and 0 when hidden.
         */
        PollableProgressTree progress = new PollableProgressTree(1, null, cancel);

        public VisualisationUpdater() {
            for (VisualisationGridBase grid : user.getWorld().getComponents(VisualisationGridBase.class)) {
                // One colour ramp per grid, shared by that grid's visualisations.
                ColorRamp colorRamp = user.createColorRamp();
                for (Visualisation visualisation : getDirtyVisualisations(grid)) {
                    RadiationCalculator calculator = visualisation.calculator.get();
                    // A visualisation without its own calculator falls back to the user's.
                    if (calculator == null) {
                        calculator = user.getCalculator();
                    }
                    GeometryParameters parameters =
                            grid == null ? null : new GeometryParameters(calculator, colorRamp, grid.get(), user.getScene());
                    // The stamp is taken by increasing the counter before the task runs, so a
                    // change recorded afterwards is newer and leaves the visualisation dirty.
                    lastUpdate.put(visualisation, user.getWorld().getChangeCounter().increase());
                    Callable<RadiationSystem.VisualisationTask> callable =
                            visualisation.createCallable(parameters, progress.createChild(visualisation.visible.get() ? 1 : 0));
                    if (threadVisualisation) {
                        futures.add(executor.submit(callable));
                    } else {
                        try {
                            callable.call().show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // already submitted tasks still run; lets the pool threads end afterwards
            executor.shutdown();
            // A cancel drops all stamps, so every visualisation is recomputed next time.
            if (cancel.get()) {
                lastUpdate.clear();
            }
        }

        /**
         * Only called once isAllDone is true, so get returns without waiting; a failed task is
         * printed and the rest are still shown.
         */
        public void show() {
            for (Future<RadiationSystem.VisualisationTask> future : futures) {
                try {
                    RadiationSystem.VisualisationTask visualisation = future.get();
                    visualisation.show();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Also true for an empty list.
         */
        public boolean isAllDone() {
            for (Future<RadiationSystem.VisualisationTask> future : futures) {
                if (!future.isDone()) {
                    return false;
                }
            }
            return true;
        }

        public float getProgress() {
            return progress.getProgress();
        }
    }

    static class ProgressListener implements Consumer<Float> {
        float f = 0;

        @Override
        public void accept(Float f) {
            this.f = f;
        }
    }

    public interface User {
        World getWorld();

        RadiationCalculator getCalculator();

        Scene getScene();

        ColorRamp createColorRamp();

        long getLastTimeCalculatorChanged();

        List<Visualisation> getVisualisationsForGrid(VisualisationGridBase grid);
    }
}
