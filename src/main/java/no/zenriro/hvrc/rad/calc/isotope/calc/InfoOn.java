package no.zenriro.hvrc.rad.calc.isotope.calc;

import java.util.ArrayList;

import no.zenriro.hvrc.rad.calc.CalculatorFactory;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;

import org.jogamp.vecmath.Tuple3f;

/**
 * The radiation at some points with the scene's shields and without them, to tell how much the
 * shields help. The sources' own shielding layers count in both.
 */
public class InfoOn {

    public final Values shielded;
    public final Values unshielded;

    public InfoOn(ImmutableScene scene, CalculatorFactory factory, Tuple3f[] points) {
        float[] coords = new float[points.length * 3];
        for (int i = 0; i < points.length; i++) {
            coords[i * 3] = points[i].x;
            coords[i * 3 + 1] = points[i].y;
            coords[i * 3 + 2] = points[i].z;
        }
        shielded = new Values(factory.getCalculator(scene).getRadiation(coords));
        unshielded = new Values(factory.getCalculator(new ImmutableScene(scene.getSources(), new ArrayList<>())).getRadiation(coords));
    }

    /**
     * E.g. "-90 % (1/10)" for 1 with and 10 without shielding; "-" when there is no radiation
     * without shielding either.
     */
    public static String getTotalShieldReductionDescription(float shielded, float unshielded) {
        if (unshielded <= 0) {
            return "-";
        }
        float percent = 100 * (unshielded - shielded) / unshielded;
        String factor = shielded > 0 ? String.format("1/%.3g", unshielded / shielded) : "0";
        return String.format("-%.0f %% (%s)", percent, factor);
    }

    /**
     * One value per point.
     */
    public static class Values {

        public final float[] values;

        Values(float[] values) {
            this.values = values;
        }

        public float sum() {
            float sum = 0;
            for (float v : values) {
                sum += v;
            }
            return sum;
        }
    }
}
