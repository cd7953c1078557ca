package no.zenriro.hvrc.create.util.parametric.util;

import java.math.BigDecimal;

import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Tuple2d;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

public abstract class Mathtools {

    /**
     * Reads angles in radians from a rotation matrix, with m10 taken as the sine of z. When m10 is
     * within 0.001 of plus or minus one, x and y cannot be separated, so x is fixed at 0 and the
     * whole remaining turn goes into y.
     */
    public static void convertMatrixToEuler(Matrix3f matrix, Tuple3d euler) {

        if (matrix.m10 > 0.999) { // singularity at north pole
            euler.y = Math.atan2(matrix.m02, matrix.m22);
            euler.z = Math.PI / 2;
            euler.x = 0;
        } else if (matrix.m10 < -0.999) { // singularity at south pole
            euler.y = Math.atan2(matrix.m02, matrix.m22);
            euler.z = -Math.PI / 2;
            euler.x = 0;
        } else {
            // Here |m10| < 0.999, so asin stays inside its domain and z lies just short of plus or
            // minus pi/2.
            euler.y = Math.atan2(-matrix.m20, matrix.m00);
            euler.x = Math.atan2(-matrix.m12, matrix.m11);
            euler.z = Math.asin(matrix.m10);
        }
    }

    /**
     * Angles are in radians. The result is Ry * Rz * Rx. Matrix products do not commute, so
     * swapping the two multiplications changes the rotation.
     */
    public static void convertEulerToMatrix(Tuple3f euler, Matrix3f matrix) {

        Matrix3f rx = new Matrix3f();
        Matrix3f ry = new Matrix3f();
        Matrix3f rz = new Matrix3f();
        rx.rotX(euler.x);
        ry.rotY(euler.y);
        rz.rotZ(euler.z);
        matrix.mul(ry, rz);
        matrix.mul(rx);
    }

	/**
	 * Takes an angle in radians (or degrees if useDegrees is set). Makes sure
	 * the angle is between 0 and one full turn if useZeroBasedRadians is set,
	 * otherwise between minus and plus half a turn, and returns the
	 * corresponding value.
	 * @param angleInRadians angle to be trimmed.
	 */
	public static double trimAngle(double angleInRadians, 
									boolean useZeroBasedRadians, 
									boolean useDegrees) {

		double Range = 2*Math.PI;
		if (useDegrees)
			Range = 360;

		double domainStart = 0;
		if (!useZeroBasedRadians)
			domainStart = -Range/2;
			
		// The result lies in the half-open range [domainStart, domainStart + Range). For example,
		// -190 in degrees, not zero-based, becomes 170. In degrees mode the value is in degrees
		// despite the parameter name. The loops take one step per full turn of excess. NaN fails
		// both tests and is returned unchanged.
		if (angleInRadians < domainStart) {
			while (angleInRadians < domainStart)
				angleInRadians += Range;
			
		} else if (angleInRadians >= domainStart + Range) {
			while (angleInRadians >= domainStart + Range) {
				angleInRadians -= Range;
			}
		}
		return angleInRadians;
	}

	/**
	 * Reduces an angle modulo a domain chosen by the flags and shifts it up
	 * once if it falls below the domain minimum, or down once if it reaches
	 * the domain end.
	 * 
	 * @param angle value to be converted to angle.
	 * @param zeroBased true for a domain starting at 0, false for a domain
	 * starting at minus half its size.
	 * @param degrees true if the angle is given in degrees, false for radians.
	 */
	public static double trimAngle2(double angle, boolean zeroBased, boolean degrees) {
	    double domainMax, domainMin;
	    if (zeroBased && degrees == true) {
	        domainMax = 360.0;
	        domainMin = 0.0;
	    } else if (zeroBased && degrees == false) {
	        domainMax = 2 * Math.PI;
	        domainMin = 0.0;
	    } else if (!zeroBased && degrees == true) {
	        domainMax = 180.0;
	        domainMin = -domainMax / 2;
	    } else if (!zeroBased && degrees == false) {
	        domainMax = Math.PI;
	        domainMin = -domainMax / 2;
	    } else {
	        domainMax = 0.0;
	        domainMin = 0.0;
	    }

	    // Java % keeps the sign of the dividend, so one shift suffices after it. For example,
	    // zero-based degrees with -90 gives -90 % 360 = -90, which becomes 270. 720 gives 0. Not
	    // zero-based, 100 degrees becomes -80.
	    angle = angle % domainMax; 
	    if (angle < domainMin)
	        angle += domainMax;
	    else if (angle >= domainMin + domainMax)
	        angle -= domainMax;
	    return angle;
	}

	/**
	 * Looks within the Double for the number of decimal places that contain data. 
	 * @param val to be parsed.
	 * @return int containing the number of decimal places.
	 */
	public static int numDecimals(double val) {
	    int countDecimals;
	    // Double.toString always prints at least one digit after the point, so 3.0 counts as 1 and
	    // 0.25 counts as 2.
	    String valStr = Double.toString(val);
	    int periodIndex = valStr.indexOf('.');
	    countDecimals = valStr.length() - periodIndex - 1;
	    if (valStr.indexOf('E') >= 0)
	        countDecimals = Math.max(1, new BigDecimal(valStr).stripTrailingZeros().scale());
	    return countDecimals;
	}

	/**
	 * Rounds a double to the set number of decimal places.
	 * @param val - Number to be rounded.
	 * @param decPlace - Number of decimal places.
	 * @return double val accurate to n number of decimal places.
	 */
	public static double roundAtNumDecimals(double val, int decPlace) {
	  // Math.round rounds halves upward. For example, 1.2345 at 2 places gives round(123.45) =
	  // 123, which is 1.23. A negative decPlace rounds to tens and above: 1234 at -1 gives 1230.
	  return  (double) Math.round(val * Math.pow(10, decPlace)) / 
	                     Math.pow(10, decPlace);
	}

    /**
     * Converts a vector in Cartesian coordinates to Polar 
     * @param cart - Vector in Cartesian coordinates.
     * @param polar - Vector in Polar coordinates.
     */
    public static void convertCartesianToPolar(Tuple2d cart, Tuple2d polar) {

        // distance from origin (r in polar coordinates)
        polar.x = Math.sqrt(Math.pow(cart.x, 2) + Math.pow(cart.y, 2));
        // angle from the x axis (a in polar coordinates)
        polar.y = Math.atan2(cart.y, cart.x);
    }

    /**
     * Converts a vector in Polar coordinates to Cartesian 
     * @param polar - Vector in Polar coordinates.
     * @param cart - Vector in Cartesian coordinates.
     */
    public static void convertPolarToCartesian(Tuple2d polar, Tuple2d cart) {

        // x component
        cart.x = polar.x * Math.cos(polar.y);
        // y component
        cart.y = polar.x * Math.sin(polar.y);
    }

    /**
     * Converts a vector in Cartesian coordinates to Spherical
     * @param cart - Vector in Cartesian coordinates.
     * @param spherical - Vector in Spherical coordinates.
     */
    public static void convertCartesianToSpherical(Tuple3d cart,
                                                   Tuple3d spherical) {

        // distance from origin (r in spherical coordinates)
        spherical.x = Math.sqrt(Math.pow(cart.x, 2) + Math.pow(cart.y, 2)
                                 + Math.pow(cart.z, 2));
        // polar angle (b in spherical coordinates)
        spherical.y = Math.atan2(-cart.z, cart.x);
        // equator angle (c in spherical coordinates)
        spherical.z = Math.asin(cart.y / spherical.x);
    }

    /**
     * Converts a vector in Spherical coordinates to Cartesian
     * @param spherical - Vector in Spherical coordinates.
     * @param cart - Vector in Cartesian coordinates.
     */
    public static void convertSphericalToCartesian(Tuple3d spherical,
                                                   Tuple3d cart) {

        // x component
        cart.x = spherical.x * Math.cos(spherical.z) * Math.cos(spherical.y);
        // y component
        cart.y = spherical.x * Math.sin(spherical.z);
        // z component
        cart.z = spherical.x * Math.cos(spherical.z) * -Math.sin(spherical.y);
    }

    /**
     * An empty array gives 0. Sums beyond int range wrap around without notice.
     */
    public static int arraySum(int[] array) {

        int sum = 0;
        for (int i = 0; i < array.length; i++)
            sum += array[i];
        return sum;
    }
    
    public static int arrayBiggestNumber(int[] array) {

        // An empty array returns Integer.MIN_VALUE, which cannot be told apart from an array whose
        // largest entry is that value.
        int highest = Integer.MIN_VALUE;
        for (int i = 0; i < array.length; i++) {
            if (array[i]>highest)
                highest = array[i];
        }
        return highest;
    }

	/**
	 * Converts a matrix of float values into a single stream of floats.
	 *
	 * @param matrix Matrix of float values.
	 * @return float[] array of float values, the rows appended one after another.
	 */
	public static float [] convertMatrixToArray(float [][] matrix) {

		// Count all values within matrix.
		int totalCount = 0;
		// Rows may differ in length. Counting first lets the result be allocated once. A null row
		// throws.
		for (int i=0; i < matrix.length; i++) {
			totalCount += matrix[i].length;
		}

		// Copy into array of same size.
		float [] result = new float[totalCount];
		int count = 0;
		for (int i=0; i < matrix.length; i++) {
			System.arraycopy(matrix[i], 0, result, count, matrix[i].length);
			count += matrix[i].length;
		}

		return result;
	}

	/**
	 * Converts an array of float values into a matrix.
	 *
	 * @return float[][] matrix of float values, rows of rowLength values.
	 */
	public static float [][] convertArrayToMatrix(float [] array, int rowLength) {

		// columns is the number of rows. For example, 7 values with rowLength 3 give ceil(7/3) = 3
		// rows of lengths 3, 3 and 1. An empty array gives no rows.
		int columns = (int)(Math.ceil(((double) array.length) / rowLength));
		float [][] result = new float[columns][];
		for (int i=0; i < columns; i++) {
			int length;
			if (i != columns - 1) {
				length = rowLength;
			} else {
				// last row holds the remainder, or a full row if none
				int remainder = array.length % rowLength;
				length = remainder == 0 ? rowLength : remainder;
			}
			result[i] = new float[length];
			System.arraycopy(array, i * rowLength, result[i], 0, length);
		}
		return result;
	}

	/**
	 * Iterates through supplied array of points and establishes the bounding
	 * box of those points, in the form of two points representing the bottom 
	 * back left (Tuple3f min) and top front right (Tuple3f max).
	 * @param points to be analysed.
	 * @param min representing bottom back left of bounding box.
	 * @param max representing top front right of bounding box.
	 */
	public static void getBboxDimension(Tuple3f[] points, Tuple3f min, Tuple3f max) {

	    // The infinities make the first point set both corners. With no points, min stays +inf and
	    // max stays -inf. NaN coordinates never pass the comparisons.
	    min.x = Float.POSITIVE_INFINITY;
	    min.y = Float.POSITIVE_INFINITY;
	    min.z = Float.POSITIVE_INFINITY;
	    max.x = Float.NEGATIVE_INFINITY;
	    max.y = Float.NEGATIVE_INFINITY;
	    max.z = Float.NEGATIVE_INFINITY;

	    for(int i=0; i < points.length; i++) {

	       if (min.x > points[i].x) min.x = points[i].x;
	       if (min.y > points[i].y) min.y = points[i].y;
	       if (min.z > points[i].z) min.z = points[i].z;

	       if (max.x < points[i].x) max.x = points[i].x;
	       if (max.y < points[i].y) max.y = points[i].y;
	       if (max.z < points[i].z) max.z = points[i].z;
	    }
	}
}
