package no.zenriro.hvrc.vreng.parametric.sky;

import org.jogamp.vecmath.Color4f;
import org.jogamp.vecmath.Vector3f;

/**
 * Colour of the clear sky in a direction for a sun position, after the analytic daylight model of
 * Preetham, Shirley and Smits (1999): Perez distributions of luminance and chromaticity scaled by
 * the zenith values for the turbidity. The luminance is exposed (linearly, or exponentially),
 * blended towards an overcast sky and gamma corrected before conversion to RGB.
 */
public class SkyLight {

    private float turbidity = 2.5f;
    private boolean exposureTypeLinear = true;
    /** Luminance in kcd/m^2 shown at full brightness (the scale of the exposure). */
    private float exposureValue = 18f;
    private float overcastFactor = 0f;
    private float gammaCorrection = 2.5f;

    private final Vector3f sun = new Vector3f(0, 1, 0);
    private float sunZenith;

    // Perez coefficients A..E of luminance Y and chromaticity x and y, and the zenith values
    private final double[] perezY = new double[5];
    private final double[] perezX = new double[5];
    private final double[] perezYc = new double[5];
    private double zenithY;
    private double zenithX;
    private double zenithYc;

    public SkyLight() {
        update();
    }

    /** Sets the direction towards the sun (y up); it need not be normalised. */
    public void setSunPosition(Vector3f sunPosition) {
        sun.normalize(sunPosition);
        update();
    }

    /**
     * Sets color to the sky colour seen in the direction (y up), RGB in 0..1 with alpha 1.
     */
    public void calculateColor(Vector3f direction, Color4f color) {
        Vector3f dir = new Vector3f(direction);
        dir.normalize();
        double cosTheta = Math.max(dir.y, 0.01);
        double gamma = Math.acos(Math.max(-1, Math.min(1, dir.dot(sun))));
        double theta = Math.acos(cosTheta);

        double Y = zenithY * perez(perezY, theta, gamma) / perez(perezY, 0, sunZenith);
        double x = zenithX * perez(perezX, theta, gamma) / perez(perezX, 0, sunZenith);
        double y = zenithYc * perez(perezYc, theta, gamma) / perez(perezYc, 0, sunZenith);

        // overcast sky (CIE): brightest at the zenith, without colour
        double overcastY = zenithY * (1 + 2 * cosTheta) / 3;
        Y = Y + (overcastY - Y) * overcastFactor;
        x = x + (1 / 3.0 - x) * overcastFactor;
        y = y + (1 / 3.0 - y) * overcastFactor;

        Y = Math.max(Y, 0);
        Y = exposureTypeLinear ? Y / exposureValue : 1 - Math.exp(-Y / exposureValue);

        // xyY to XYZ to linear sRGB
        double X = y > 0 ? x / y * Y : 0;
        double Z = y > 0 ? (1 - x - y) / y * Y : 0;
        double r = 3.2406 * X - 1.5372 * Y - 0.4986 * Z;
        double g = -0.9689 * X + 1.8758 * Y + 0.0415 * Z;
        double b = 0.0557 * X - 0.2040 * Y + 1.0570 * Z;
        color.set(gamma(r), gamma(g), gamma(b), 1f);
    }

    private float gamma(double value) {
        double v = Math.max(0, Math.min(1, value));
        return (float) Math.pow(v, 1 / gammaCorrection);
    }

    /** The Perez sky distribution at view zenith angle theta and angle gamma from the sun. */
    private static double perez(double[] c, double theta, double gamma) {
        double cosGamma = Math.cos(gamma);
        return (1 + c[0] * Math.exp(c[1] / Math.cos(theta))) * (1 + c[2] * Math.exp(c[3] * gamma) + c[4] * cosGamma * cosGamma);
    }

    /** Recomputes the coefficients and zenith values for the turbidity and sun. */
    private void update() {
        double T = turbidity;
        sunZenith = (float) Math.acos(Math.max(-1, Math.min(1, sun.y)));
        double ts = Math.min(sunZenith, Math.PI / 2);

        set(perezY, 0.1787 * T - 1.4630, -0.3554 * T + 0.4275, -0.0227 * T + 5.3251, 0.1206 * T - 2.5771, -0.0670 * T + 0.3703);
        set(perezX, -0.0193 * T - 0.2592, -0.0665 * T + 0.0008, -0.0004 * T + 0.2125, -0.0641 * T - 0.8989, -0.0033 * T + 0.0452);
        set(perezYc, -0.0167 * T - 0.2608, -0.0950 * T + 0.0092, -0.0079 * T + 0.2102, -0.0441 * T - 1.6537, -0.0109 * T + 0.0529);

        double chi = (4 / 9.0 - T / 120) * (Math.PI - 2 * sunZenith);
        zenithY = Math.max(0, (4.0453 * T - 4.9710) * Math.tan(chi) - 0.2155 * T + 2.4192);
        if (sunZenith > Math.PI / 2) {
            zenithY = 0; // night
        }
        double t2 = T * T;
        double s3 = ts * ts * ts, s2 = ts * ts;
        zenithX = t2 * (0.00166 * s3 - 0.00375 * s2 + 0.00209 * ts)
                + T * (-0.02903 * s3 + 0.06377 * s2 - 0.03202 * ts + 0.00394)
                + (0.11693 * s3 - 0.21196 * s2 + 0.06052 * ts + 0.25886);
        zenithYc = t2 * (0.00275 * s3 - 0.00610 * s2 + 0.00317 * ts)
                + T * (-0.04214 * s3 + 0.08970 * s2 - 0.04153 * ts + 0.00516)
                + (0.15346 * s3 - 0.26756 * s2 + 0.06670 * ts + 0.26688);
    }

    private static void set(double[] c, double a, double b, double cc, double d, double e) {
        c[0] = a;
        c[1] = b;
        c[2] = cc;
        c[3] = d;
        c[4] = e;
    }

    public void setTurbidity(float turbidity) {
        this.turbidity = turbidity;
        update();
    }

    public float getTurbidity() {
        return turbidity;
    }

    public void setExposureTypeLinear(boolean exposureTypeLinear) {
        this.exposureTypeLinear = exposureTypeLinear;
    }

    public boolean isExposureTypeLinear() {
        return exposureTypeLinear;
    }

    public void setExposureValue(float exposureValue) {
        this.exposureValue = exposureValue;
    }

    public float getExposureValue() {
        return exposureValue;
    }

    public void setOvercastFactor(float overcastFactor) {
        this.overcastFactor = overcastFactor;
    }

    public float getOvercastFactor() {
        return overcastFactor;
    }

    public void setGammaCorrection(float gammaCorrection) {
        this.gammaCorrection = gammaCorrection;
    }

    public float getGammaCorrection() {
        return gammaCorrection;
    }
}
