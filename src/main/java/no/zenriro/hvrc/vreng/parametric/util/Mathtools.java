package no.zenriro.hvrc.vreng.parametric.util;

import java.math.BigDecimal;

import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Tuple2d;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

public abstract class Mathtools {

    //
    // angle (in radians)
    //

    /**
       If the world up vector is +y, then:
       For the x axis, the internal y rotation is in the range [-180;180].
       For the z axis, the internal y rotation is in the range [-90;90].
    */

    // using J2D/J3D modelization of Euler angles: pitch, yaw, roll
    public static void convertMatrixToEuler(Matrix3f mat, Tuple3d euler) {

	// m10 is the sine of the z rotation, so near ±1 the x and y rotations cannot be told apart. x
	// is then fixed at 0 and y takes the combined turn.
	if (mat.m10 > 0.999) { // singularity at north pole
	    euler.y = Math.atan2(mat.m02,mat.m22);
            euler.z = Math.PI / 2; 
	    euler.x = 0;
	} else if (mat.m10 < -0.999) { // singularity at south pole
	    euler.y = Math.atan2(mat.m02,mat.m22);
	    euler.z = - Math.PI / 2;
	    euler.x = 0;
	} else {
            // General case: y and x come from atan2, which gives full (-pi, pi] ranges, while z
            // comes from asin and stays in [-pi/2, pi/2].
            euler.y = Math.atan2(-mat.m20, mat.m00);
            euler.x = Math.atan2(-mat.m12, mat.m11);
	    euler.z = Math.asin(mat.m10);
	}
    }

    // using J2D/J3D modelization of Euler angles: pitch, yaw, roll
    public static void convertEulerToMatrix(Tuple3f euler, Matrix3f mat) {

	Matrix3f mx, my, mz;

	mx = new Matrix3f();
	my = new Matrix3f();
	mz = new Matrix3f();

	mx.rotX(euler.x);
	my.rotY(euler.y);
	mz.rotZ(euler.z);

	// The result is my * mz * mx, so a vector is turned about x first, then z, then y.
	// convertMatrixToEuler reads the angles back in this order.
	mat.mul(my, mz);
	mat.mul(mx);
    }

    /**
     * Trim angle
     * @param angle input angle
     * @param start0 true if angle domain starts at 0; false if at minus half a turn
     * @param inDegrees true if input is in degrees; false if in radians
     * @return angle in specified domain (wrapping out of range angles by whole turns)
     */
    public static double trimAngle(double angle, boolean start0, boolean inDegrees) {
        
	double max = inDegrees ? 360 : Math.PI * 2;
	double min = start0 ? 0 : - max / 2;
        
	// Wraps by whole turns into [min, min + max). For example 370 degrees with start0 gives 10,
	// and -200 degrees without start0 gives 160.
	if (angle < min) {
	    while (angle < min) {angle += max;}
	} else if (angle >= min + max) {
	    while (angle >= min + max) {angle -= max;}
	}
	return angle;
    }

    public static double trimAngle2(double angle, boolean start0, boolean inDegrees) {
	    
	double max = 0;
	double min = 0;
        
	if (start0 && inDegrees) {
            max = 360;
   	    min = 0;
	} else if (start0 && !inDegrees) {
	    max = Math.PI * 2;
	    min = 0;
	} else if (!start0 && inDegrees) {
	    max = 180;
   	    min = - max / 2;
	} else if (!start0 && !inDegrees) {
   	    max = Math.PI;
   	    min = - max / 2;
	}

	// Java's % keeps the sign of the dividend, so a negative remainder is shifted up by one
	// period and one at or above min + max down by one. For example -30 degrees with start0 gives
	// -30 and then 330; 100 degrees without start0 gives -80.
	angle = angle % max;
	if (angle < min) {
	    angle += max;
	} else if (angle >= min + max) {
	    angle -= max;
	}
	return angle;
    }

    public static int numDecimals(double var) {

        // Counts the characters after '.' in Double.toString. So 2.5 and 3.0 both give 1. The
        // exponent form (1.0E7, 1.5E-4) is counted by its scale instead.
        String s = Double.toString(var);
        if (s.indexOf('E') >= 0)
            return Math.max(1, new BigDecimal(s).stripTrailingZeros().scale());
        return s.length() - s.indexOf('.') - 1;
    }

    public static double roundAtNumDecimals(double var, int roundNum) {
	// For example 1.2345 at 2 decimals gives round(123.45) = 123, then 1.23. Math.round breaks
	// ties toward positive infinity.
	return Math.round(var * Math.pow(10,roundNum)) / Math.pow(10,roundNum);
    }

    //
    // polar
    //

    // r = sqrt(x^2 + y^2), theta = atan2(y, x)

    public static void convertCartesianToPolar(Tuple2d cartesian,
					       Tuple2d polar) {
	polar.x = Math.sqrt(Math.pow(cartesian.x,2) + Math.pow(cartesian.y,2));
	// theta is in (-pi, pi].
	polar.y = Math.atan2(cartesian.y, cartesian.x);
    }

    // x = r cos(theta), y = r sin(theta)

    public static void convertPolarToCartesian(Tuple2d polar,
					       Tuple2d cartesian) {
	cartesian.x = polar.x * Math.cos(polar.y);
	cartesian.y = polar.x * Math.sin(polar.y);
    }

    //
    // spherical
    //

    // r = sqrt(x^2 + y^2 + z^2), phi = atan2(-z, x), theta = asin(y / r)

    public static void convertCartesianToSpherical(Tuple3d cartesian,
						   Tuple3d spherical) {
	spherical.x = Math.sqrt(Math.pow(cartesian.x,2) +
				Math.pow(cartesian.y,2) +
				Math.pow(cartesian.z,2));
	spherical.y = Math.atan2(-cartesian.z, cartesian.x);
	// theta is the elevation above the xz plane, and phi is measured from +x toward -z. At the
	// origin r is 0, so theta is NaN.
	spherical.z = Math.asin(cartesian.y / spherical.x);
    }

    // x = r cos(theta) cos(phi), y = r sin(theta), z = r cos(theta) -sin(phi)

    public static void convertSphericalToCartesian(Tuple3d spherical,
						   Tuple3d cartesian) {
	cartesian.x = spherical.x * Math.cos(spherical.z) * Math.cos(spherical.y);
	cartesian.y = spherical.x * Math.sin(spherical.z);
	cartesian.z = spherical.x * Math.cos(spherical.z) * - Math.sin(spherical.y);
    }

    // 
    // array 
    //
    public static int arraySum(int[] array) {
	// An empty array gives 0. An int overflow wraps without notice.
	int sum = 0;
        for (int i = 0; i < array.length; i++) {
         sum = sum + array[i];
        }
        return sum;
    }
  
    public static int arrayBiggestNumber(int[] array) {
	// An empty array returns Integer.MIN_VALUE.
	int biggestNumber = Integer.MIN_VALUE;
        for (int i = 0; i < array.length; i++) {
            if (array[i] > biggestNumber) {
                biggestNumber = array[i];
            }
        }
        return biggestNumber;
    }

    //
    // array types
    //

    // flatten matrix rows into one array
    public static float[] convertMatrixToArray(float[][] matrix) {
	
	// Rows may differ in length and are joined in row order.
	int matrixSize = 0;

	for (int i = 0; i < matrix.length; i++) {
	    matrixSize += matrix[i].length;
	}
	float[] array = new float[matrixSize];

	int index = 0;
	for (int i = 0; i < matrix.length; i++) {
	    System.arraycopy(matrix[i], 0, array, index, matrix[i].length);
	    index += matrix[i].length;
	}
	return array;
    }
    
    // create matrix from array
    public static float[][] convertArrayToMatrix(float[] array, int xSize) {

	// The row count is rounded up. For example 10 values at xSize 4 give rows of 4, 4 and 2, and
	// an empty array gives no rows.
	int ySize = (int) Math.ceil(array.length / (double) xSize);
	float[][] matrix = new float[ySize][];

	for (int y = 0; y < ySize; y++) {
	    int yLength;
	    if (y != ySize - 1) {
		yLength = xSize;
	    } else {
		// last row holds whatever remains (a full row if evenly divisible)
		yLength = array.length - y * xSize;
	    }
	    matrix[y] = new float[yLength];
	    System.arraycopy(array, y * xSize, matrix[y], 0, yLength);
	}
	return matrix;
    }

    //
    // geometry
    //

    // return min and max corners of the bbox enclosing the points

    public static void getBboxDimension(Tuple3f[] intervalPoints,
                                        Tuple3f min, Tuple3f max) {
        
        // initial values
	min.x = Float.POSITIVE_INFINITY;
	min.y = Float.POSITIVE_INFINITY;
	min.z = Float.POSITIVE_INFINITY;
	max.x = Float.NEGATIVE_INFINITY;
	max.y = Float.NEGATIVE_INFINITY;
	max.z = Float.NEGATIVE_INFINITY;

	// With no points, min stays at +infinity and max at -infinity.
	for (int i = 0; i < intervalPoints.length; i++) {

	    if (min.x > intervalPoints[i].x) {
		min.x = intervalPoints[i].x;
            }
	    if (min.y > intervalPoints[i].y) {
		min.y = intervalPoints[i].y;
            }
	    if (min.z > intervalPoints[i].z) {
		min.z = intervalPoints[i].z;
            }
	    if (max.x < intervalPoints[i].x) {
		max.x = intervalPoints[i].x;
            }
	    if (max.y < intervalPoints[i].y) {
		max.y = intervalPoints[i].y;
            }
	    if (max.z < intervalPoints[i].z) {
		max.z = intervalPoints[i].z;
            }
        }
    }
}
