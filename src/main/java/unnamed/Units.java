package unnamed;

/**
 * Exact decimal arithmetic on number texts such as "12.5": the digits are taken as a whole number
 * with a count of decimals, so nothing is rounded.
 */
public final class Units {

    /**
     * value times factor / 10^factorDecimals, e.g. ("10.5", 1852, 3) gives "19.4460".
     */
    public static String multiplyDecimal(String value, long factor, int factorDecimals) {
        int decimals = decimals(value);
        return toText(digits(value) * factor, decimals + factorDecimals);
    }

    /**
     * value plus addend / 10^addendDecimals, e.g. ("545.4", -325, 2) gives "542.15".
     */
    public static String addDecimal(String value, long addend, int addendDecimals) {
        int decimals = decimals(value);
        long sum = digits(value);
        for (int i = decimals; i < addendDecimals; i++) {
            sum *= 10;
        }
        for (int i = addendDecimals; i < decimals; i++) {
            addend *= 10;
        }
        return toText(sum + addend, Math.max(decimals, addendDecimals));
    }

    private static int decimals(String value) {
        int pos = value.indexOf('.');
        return pos == -1 ? 0 : value.length() - pos - 1;
    }

    private static long digits(String value) {
        int pos = value.indexOf('.');
        if (pos != -1) {
            value = value.substring(0, pos) + value.substring(pos + 1);
        }
        return Long.parseLong(value);
    }

    private static String toText(long number, int decimals) {
        StringBuffer buffer = new StringBuffer(String.valueOf(Math.abs(number)));
        if (decimals > 0) {
            while (buffer.length() <= decimals) {
                buffer.insert(0, '0');
            }
            buffer.insert(buffer.length() - decimals, '.');
        }
        if (number < 0) {
            buffer.insert(0, '-');
        }
        return buffer.toString();
    }
}
