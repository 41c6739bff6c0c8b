/*
 * Static helpers that turn text into numbers and coordinates, and numbers into display text:
 * optional doubles, degree-minute strings, zero padding, cutting decimals without rounding, and
 * rounding half up.
 */
package unnamed;

public final class CoordParser {

	public static boolean isValidNumber(String value) {
		// A null value throws NullPointerException. Any text starting with "NaN" counts as
		// invalid.
		return value.length() > 0 && !value.startsWith("NaN");
	}

	public static Double parseDoubleOrNull(String value) throws NumberFormatException {
		Double result = null;
		// Null or empty text gives null instead of an exception, but other unparsable text still
		// throws NumberFormatException.
		if (value != null && value.length() > 0) {
			result = Double.valueOf(value);
		}
		return result;
	}

	/**
	 * Degrees come before the degree sign and minutes between it and the apostrophe. Text after
	 * the apostrophe is only checked for a trailing S or W. For example, "12°30'S" gives -(12 +
	 * 30/60) = -12.5.
	 */
	public static double parseDms(String coord) throws NumberFormatException {
		int degIndex;
		if ((degIndex = coord.indexOf('°')) >= 0) {
			double result = Double.parseDouble(coord.substring(0, degIndex))
					+ Double.parseDouble(coord.substring(degIndex + 1, coord.indexOf('\''))) / 60.0;
			if (coord.endsWith("S") || coord.endsWith("W")) {
				result = -result;
			}
			return result;
		}
		throw new NumberFormatException(coord);
	}

	/**
	 * Pads a number to the left with zeros up to the given number of digits.
	 */
	public static String padLeft(int value, int numDigits) {
		String valueStr = String.valueOf(value);
		// For example, padLeft(7, 3) prepends two zeros and returns "007". A value already
		// numDigits long comes back unchanged.
		if (valueStr.length() < numDigits) {
			int zeros = numDigits - valueStr.length();
			StringBuffer sb = new StringBuffer(numDigits);
			while (zeros > 0) {
				sb.append('0');
				zeros--;
			}
			sb.append(valueStr);
			return sb.toString();
		}
		return valueStr;
	}

	public static String formatDecimal(double value, int numDecimals) {
		return truncateDecimals(String.valueOf(value), numDecimals);
	}

	public static String formatDecimal(float value, int numDecimals) {
		return truncateDecimals(String.valueOf(value), numDecimals);
	}

	private static String truncateDecimals(String value, int numDecimals) {
		int pos;
		// Exponent notation (below 0.001, or from 10^7 on) is written out in plain digits first:
		// "1.25E-4" gives "0.000125".
		if ((pos = value.indexOf('E')) != -1) {
			int point = Integer.parseInt(value.substring(pos + 1)) + 1;
			StringBuffer digits = new StringBuffer(value.substring(0, pos));
			int sign = digits.charAt(0) == '-' ? 1 : 0;
			digits.deleteCharAt(sign + 1);
			for (; point < 1; point++) {
				digits.insert(sign, '0');
			}
			while (sign + point >= digits.length()) {
				digits.append('0');
			}
			value = digits.insert(sign + point, '.').toString();
		}
		// Digits past numDecimals are cut, not rounded: "3.14159" with 2 gives "3.14", and with 0
		// it gives "3." because the point is kept. A large value is expanded first: "1.5E7" gets
		// zeros appended and becomes "15000000.0".
		if ((pos = value.indexOf('.')) != -1) {
			pos += 1 + numDecimals;
			if (pos < value.length()) {
				value = value.substring(0, pos);
			}
		}
		return value;
	}

	public static int round(final double value) {
		// Halves round toward positive infinity, so 2.5 gives 3 and -2.5 gives -2.
		return (int) Math.floor(value + 0.5);
	}

}
