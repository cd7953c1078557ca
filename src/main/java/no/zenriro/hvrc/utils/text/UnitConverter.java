package no.zenriro.hvrc.utils.text;

import java.text.NumberFormat;

import no.zenriro.hvrc.utils.UtilsI18N;

/**
 * Utility functions for handling/converting units of measure.
 */
public final class UnitConverter {

	/**
	 * The active unit is one static setting read by every format method.
	 */
	public static final int METRIC = 0;
	public static final int IMPERIAL = 1;

	/**
	 * The default unit
	 */
	private static int unit = METRIC;

	/**
	 * Formats a distance string of the form LxWxH according to the current unit schema.
	 * Distances are expected to be in metric units (metres).
	 * 
	 * @param value the dimension value
	 * @return formatted distance string
	 */
	public static String formatDimensionString(String value) {
		if ((value == null) || (value.equals(""))) {
			return "";
		}
		String unitStr = getDistanceUnitLabel();

		// The value needs at least two 'x' characters. With none or one, a substring call throws.
		// Any middle 'x' becomes part of the width.
		int i1 = value.indexOf('x');
		int i2 = value.lastIndexOf('x');
		String length = value.substring(0, i1);
		String width = value.substring(i1 + 1, i2);
		String height = value.substring(i2 + 1);
		
		String result = convertDistance(length) + unitStr + " x "
		+ convertDistance(width) + unitStr + " x "
		+ convertDistance(height) + unitStr;
		
		return result;
	}

	/**
	 * Sets the unit to use for displaying distance/size related data
	 * 
	 * @param unit
	 *            ( METRIC = 0, IMPERIAL = 1 )
	 */
	public static void setUnit(int unit) {
		// Any value other than METRIC, for example 5, selects IMPERIAL.
		if (unit == METRIC) {
			UnitConverter.unit = METRIC;
		} else {
			UnitConverter.unit = IMPERIAL;
		}
	}

	/**
	 * Gets the current unit for distance measurement.
	 * 
	 * @return (METRIC = 0, IMPERIAL = 1 )
	 */
	public static int getUnit() {
		return unit;
	}

	/**
	 * Gets the current unit label for distance measurements.
	 * 
	 * @return the unit label
	 */
	public static String getDistanceUnitLabel() {
		String distUnit = null;
		switch (unit) {
		case METRIC:
			distUnit = UtilsI18N.get("m");
			break;
		case IMPERIAL:
			distUnit = "'";
			break;
		}
		return distUnit;
	}

	/**
	 * get current unit label for small distances.
	 * 
	 * @return the unit label
	 */
	public static String getSmallDistanceUnitLabel() {
		String smallUnit = null;
		switch (unit) {
		case METRIC:
			smallUnit = "mm";
			break;
		case IMPERIAL:
			smallUnit = "\"";
			break;
		}
		return smallUnit;
	}

	/**
	 * Converts between the current units for measurement and metric
	 * 
	 * @param val
	 *            the value to convert
	 * @param unit
	 *            ( METRIC = 0, IMPERIAL = 1 )
	 * @return the converted value
	 */
	public static double convertDistance(double val, int unit) {
		double result = 0;
		if (unit == getUnit()) {
			result = val;
		} else {
			// A unit equal to the current one returns val unchanged. Otherwise IMPERIAL gives
			// toMetres and any other value gives toFeet.
			switch (unit) {
			default:
				result = toFeet(val);
				break;
			case IMPERIAL:
				result = toMetres(val);
				break;
			}
		}
		return result;
	}

	/**
	 * Converts from feet to metres.
	 * 
	 * @param feet
	 * @return the metre vale
	 */
	public static double toMetres(double feet) {
		return 0.3048 * feet;
	}

	/**
	 * Converts from metres to feet.
	 * 
	 * @param metres
	 * @return the feet value
	 */
	public static double toFeet(double metres) {
		return 3.280839895 * metres;
	}

	/**
	 * Converts from inches to feet.
	 * 
	 * @param inches
	 * @return the feet value.
	 */
	public static double inchesToFeet(double inches) {
		// 1/12 is rounded, so feetToInches(inchesToFeet(12)) gives 11.9999952, not 12.
		return 0.0833333 * inches;
	}

	/**
	 * Converts feet to inches.
	 * 
	 * @param feet
	 * @return the inch value.
	 */
	public static double feetToInches(double feet) {
		return 12.0 * feet;
	}

	/**
	 * Converts from current units to metres.
	 * 
	 * @param val
	 * @return the converted value - should be in m
	 */
	public static double convertToMetric(double val) {
		double result = val;
		switch (getUnit()) {
		case METRIC:
			break;
		case IMPERIAL:
			result = toMetres(val);
			break;
		}
		return result;
	}

	/**
	 * Converts from metres to the unit used for distance measurements.
	 * 
	 * @param value
	 *            the value to be converted
	 * @return the value in the new units
	 */
	public static String convertDistance(String value) {

		double result = 0.0;
		NumberFormat nf = NumberFormat.getInstance();
		// A comma becomes a dot so "1,5" parses, but "1,234.5" then fails. Unparsable input prints
		// a trace and formats 0.
		String val2 = value.replace(',', '.');
		switch (unit) {
		case METRIC:
			try {
				result = Double.parseDouble(val2);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			break;
		case IMPERIAL:
			try {
				result = toFeet(Double.parseDouble(val2));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			break;
		}

		// Below 1, three decimals are kept; otherwise two. For example, 1 m in imperial is
		// 3.280839895 and shows as "3.28". Output uses the default locale's number format.
		if (result < 1.0) {
			nf.setMaximumFractionDigits(3);
		} else {
			nf.setMaximumFractionDigits(2);
		}
		return nf.format(result);
	}

	/**
	 * Converts from metres to the unit used for distance measurements with a
	 * bit more accuracy for e.g. cones etc. which can be very small and thus
	 * are more readable in mm than m.
	 * 
	 * @param value
	 *            the value to be converted
	 * @return the value in the new units
	 */
	public static String convertSmallDistance(String value) {
		double result = 0.0;
		NumberFormat nf = NumberFormat.getInstance();
		String val2 = value.replace(',', '.');
		switch (unit) {
		case METRIC:
			try {
				// Metres to mm (×1000) or to inches (×39.370079). For example, 0.05 m gives "50"
				// or "1.969".
				result = Double.parseDouble(val2) * 1000;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			break;
		case IMPERIAL:
			try {
				result = Double.parseDouble(val2) * 39.370079;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			break;
		}

		if (result < 1.0) {
			nf.setMaximumFractionDigits(3);
		} else {
			nf.setMaximumFractionDigits(2);
		}
		return nf.format(result);
	}

	/**
	 * Gets the distance as a string, converting from m to the
	 * current unit measurement system.
	 * 
	 * @param distance
	 *            in metres
	 * @return the converted distance as a string
	 */
	public static String convertDistance(double distance) {
		return convertDistance(Double.toString(distance));
	}

	/**
	 * Gets the small distance as a string, converting from m to the
	 * current small unit measurement.
	 * 
	 * @param distance
	 *            in m
	 * @return the converted distance as a string
	 */
	public static String convertSmallDistance(double distance) {
		return convertSmallDistance(Double.toString(distance));
	}

	/**
	 * Gets the distance along with the label units for the current unit of
	 * measurement.
	 * 
	 * @param distance
	 *            in m
	 * @return a string representing the distance with label units
	 */
	public static String convertDistanceWithLabelUnit(double distance) {
		// The threshold is in metres: 0.5 for metric, 3 for imperial. So in imperial, 2 m shows as
		// inches, "78.74".
		double smallDistance = 0.5;
		if (UnitConverter.getUnit() == UnitConverter.IMPERIAL) {
			smallDistance = 3;
		}
		if (distance > smallDistance) {
			return convertDistance(distance)
					+ UnitConverter.getDistanceUnitLabel();
		} else {
			return convertSmallDistance(distance)
			+ UnitConverter.getSmallDistanceUnitLabel();
		}
	}

}
