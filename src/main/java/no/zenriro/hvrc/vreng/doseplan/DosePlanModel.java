/*
 * Holds an ordered dose plan of snapshots, where each snapshot pairs a name and a duration in
 * minutes with saved transform data for scene transforms. replace swaps the whole list at once and
 * then runs every listener, which is how edits and loading announce changes. Applying a snapshot
 * writes its saved transform data back onto the transforms. A snapshot's start time is the sum of
 * the durations of the snapshots before it.
 */
package no.zenriro.hvrc.vreng.doseplan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.util.ListenerList;
import no.zenriro.hvrc.vreng.sg.Transform;

public class DosePlanModel {
    /**
     * The list object itself never changes; replace clears and refills it, so every holder of this
     * reference sees the new contents.
     */
    public final List<Snapshot> snapshots = new ArrayList();
    public final ListenerList<Runnable> listeners = new ListenerList();

    public void replace(List<Snapshot> newSnapshots) {
        snapshots.clear();
        snapshots.addAll(newSnapshots);
        notifyListeners();
    }

    public float getDurationMinutes() {
        float sum = 0f;
        for (Snapshot snapshot : snapshots) {
            sum += snapshot.durationMinutes;
        }
        return sum;
    }

    private void notifyListeners() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    public static class Snapshot {
        /**
         * Shared by all snapshots; each snapshot built without an explicit id takes the next
         * value.
         */
        private static final AtomicInteger nextInstanceId = new AtomicInteger();
        public final int instanceId;
        public final DosePlanModel dosePlanModel;
        public final String name;
        public final float durationMinutes;
        /**
         * The constructor copies the given entries into this map, and DosePlanModelType adds
         * further entries after construction, so the map must stay mutable.
         */
        public final Map<Transform, TransformData> transformDataMap = new HashMap();

        public Snapshot(DosePlanModel dosePlanModel, String name, float durationMinutes, Map<Transform, TransformData> transformData) {
            this(dosePlanModel, name, durationMinutes, transformData, nextInstanceId.getAndIncrement());
        }

        /**
         * Used when a snapshot is replaced, so that the replacement keeps the old instance id and
         * its list selection survives.
         */
        public Snapshot(DosePlanModel dosePlanModel, String name, float durationMinutes, Map<Transform, TransformData> transformData, int instanceId) {
            this.dosePlanModel = dosePlanModel;
            this.name = name;
            this.durationMinutes = durationMinutes;
            transformDataMap.putAll(transformData);
            this.instanceId = instanceId;
        }

        public void apply() {
            for (Map.Entry<Transform, TransformData> transformTransformDataEntry : transformDataMap.entrySet()) {
                transformTransformDataEntry.getKey().getTransformable().setTransformData(transformTransformDataEntry.getValue());
            }
        }

        /**
         * Sums the durations of the snapshots before this one, matched by identity; e.g. durations
         * 2, 3 and 5 give the third snapshot a start of 5. A snapshot not found in its model's
         * list gets the total.
         */
        public float getStartTimeMinutes() {
            float sum = 0f;
            for (Snapshot snapshot : dosePlanModel.snapshots) {
                if (snapshot == this) {
                    break;
                }
                sum += snapshot.durationMinutes;
            }
            return sum;
        }
    }
}
