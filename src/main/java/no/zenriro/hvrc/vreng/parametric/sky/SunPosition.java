package no.zenriro.hvrc.vreng.parametric.sky;

import org.jogamp.vecmath.Vector3f;

/**
 * Direction to the sun from the day of the year, the local standard time and the place on earth,
 * with the solar position formulas of Preetham, Shirley and Smits, "A Practical Analytic Model
 * for Daylight" (1999).
 */
public class SunPosition {

    /**
     * @param julianDay   day of the year, 1 to 365
     * @param timeOfDay   local standard time in hours
     * @param latitude    degrees, north positive
     * @param longitude   degrees
     * @param stdMeridian standard meridian of the time zone, degrees
     * @param result      receives the unit vector towards the sun, y up
     */
    public static void getSunPosition(float julianDay, float timeOfDay, float latitude, float longitude,
            float stdMeridian, Vector3f result) {
        double lat = Math.toRadians(latitude);
        double lon = Math.toRadians(longitude);
        double sm = Math.toRadians(stdMeridian);

        // solar time in hours
        double t = timeOfDay + 0.170 * Math.sin(4 * Math.PI * (julianDay - 80) / 373)
                - 0.129 * Math.sin(2 * Math.PI * (julianDay - 8) / 355) + 12 * (sm - lon) / Math.PI;
        double declination = 0.4093 * Math.sin(2 * Math.PI * (julianDay - 81) / 368);
        double hourAngle = Math.PI * t / 12;

        double zenith = Math.PI / 2 - Math.asin(Math.sin(lat) * Math.sin(declination)
                - Math.cos(lat) * Math.cos(declination) * Math.cos(hourAngle));
        double azimuth = Math.atan2(-Math.cos(declination) * Math.sin(hourAngle),
                Math.cos(lat) * Math.sin(declination) - Math.sin(lat) * Math.cos(declination) * Math.cos(hourAngle));

        result.set((float) (Math.sin(zenith) * Math.cos(azimuth)), (float) Math.cos(zenith),
                (float) (Math.sin(zenith) * Math.sin(azimuth)));
    }
}
