/*
 * Tracks, per keyframe animation, whether a dose calculation is out of date, using the world's
 * change counter as a logical clock. update() fetches or lazily creates a Calculation for the
 * animation selected in the analyser, and each Calculation listens to its keyframe model, stamping
 * the counter on every keyframe change. A Calculation is dirty when the later of that stamp and
 * the radiation system's last calculator change is newer than its own last-calculation stamp.
 * calculate() records the current counter value as that stamp.
 */
package no.zenriro.hvrc.vred.doserateanalyser;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import no.zenriro.hvrc.keyframe.KeyframeModel;
import no.zenriro.hvrc.keyframe.KeyframeModelListener;
import no.zenriro.hvrc.rad.dosim.utils.DoseIntegrator;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.keyframe.KeyframeAnimation;
import no.zenriro.hvrc.vreng.radiation.RadiationSystem;

public class DoseIntegratorCache {
    private DoseRateAnalyserUser doseRateAnalyserUser;
    /**
     * Weak keys let an entry be dropped once its animation is no longer strongly referenced
     * elsewhere.
     */
    Map<KeyframeAnimation, Calculation> animationCalculationMap = new WeakHashMap<>();

    public DoseIntegratorCache(DoseRateAnalyserUser doseRateAnalyserUser) {
        this.doseRateAnalyserUser = doseRateAnalyserUser;
    }

    public void update() {
        final KeyframeAnimation selectedKeyframeAnimation = doseRateAnalyserUser.getSelectedKeyframeAnimation();
        if (selectedKeyframeAnimation != null) {
            Calculation calculation = animationCalculationMap.get(selectedKeyframeAnimation);
            if (calculation == null) {
                // Starting at -2 makes a new entry dirty: its keyframe stamp is 0, so the input
                // time is at least 0, which exceeds -2 and forces a first calculate().
                calculation = new Calculation(selectedKeyframeAnimation.keyframeModel.get(), -2, null);
                animationCalculationMap.put(selectedKeyframeAnimation, calculation);
            }
            if (calculation.isDirty()) {
                calculation.calculate();
            }
        }
    }

    public Supplier<Pair<Object, DoseIntegrator>> getIntegrators(KeyframeAnimation animation) {
        Calculation calculation = animationCalculationMap.get(animation);
        if (calculation == null) {

        }
        return null;
    }

    class Calculation implements KeyframeModelListener {
        KeyframeModel keyframeModel;
        long lastKeyframeModelChange = 0;
        long lastCalculation = 0;
        Map<Object, DoseIntegrator> dosimeterIntegratorResultMap;

        public Calculation(KeyframeModel keyframeModel, long lastCalculation, Map<Object, DoseIntegrator> dosimeterIntegratorResultMap) {
            this.keyframeModel = keyframeModel;
            this.lastCalculation = lastCalculation;
            this.dosimeterIntegratorResultMap = dosimeterIntegratorResultMap;
            // Registered in the constructor, so the entry hears keyframe edits from the moment it
            // is created.
            keyframeModel.addListener(this);
        }

        @Override
        public void keyframesChanged(KeyframeModel keyframeModel) {
            this.lastKeyframeModelChange = doseRateAnalyserUser.editor.getWorld().getChangeCounter().get();
        }

        void calculate() {
            this.lastCalculation = doseRateAnalyserUser.editor.getWorld().getChangeCounter().get();
        }

        boolean isDirty() {
            return getLastChangeToInput() > lastCalculation;
        }

        long getLastChangeToInput() {
            // Either input changing after the last calculation makes the entry dirty; for example,
            // calculator change 7, keyframe change 4 and last calculation 5 give 7 > 5.
            return Math.max(
                    doseRateAnalyserUser.editor.getWorld().getSystem(RadiationSystem.class).lastTimeCalculatorChanged,
                    lastKeyframeModelChange);
        }

        @Override
        public String toString() {
            return "Calculation{" +
                    ", lastKeyframeModelChange=" + lastKeyframeModelChange +
                    ", lastCalculation=" + lastCalculation +
                    ", isDirty=" + isDirty() +
                    '}';
        }
    }
}
