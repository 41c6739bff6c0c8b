package unnamed;

/** Trigonometry functions */
public final class Trigonometry {

    /**
     * Computes the arc cosine of <code>x</code>. The arc cosine
     * is the angle in the range between <i>0</i> and <i>&pi;</i>
     * whose cosine is equal to a given value <i>x</i>.
     *
     * <p>Special cases:
     * <ul>
     *   <li>If <code>x</code> is <code>NaN</code> or
     * <code>x</code> is not inside the range <code>-1</code>
     * to <code>1</code>, then <code>NaN</code> is returned.
     *   <li>If the argument is <code>1.0</code>, the result is
     * 0.<br><p>
     *   <li>If the argument is <code>-1.0</code>, the result is
     * <i>&pi;</i>.<br><p>
     *   <li>If the argument is <code>0.0</code>, the result is
     * <i>&pi;</i>/2.
     * </ul>
     *
     * @param x  the value whose arc cosine is to be returned.
     * @return  the arc cosine of the argument.
     */
    public static double acos(double x) {

        double arcSine = Trigonometry.asin(x);
        if (arcSine == Double.NaN) {
            return arcSine;
        }

        // NaN input stays NaN here because subtracting from NaN gives NaN. Example: 0.5 gives pi/2
        // - pi/6 = pi/3.
        return PI / 2 - arcSine;
    }

    private static final double PI = Math.PI;

    /**
     * Computes the arc sine of x.
     *
     * <p>Special cases:
     * <ul>
     *   <li>If <code>x</code> is <code>NaN</code> or
     * <code>x</code> is not inside the range <code>-1</code>
     * to <code>1</code>, then <code>NaN</code> is returned.<br><p>
     *   <li>If the argument is <code>1.0</code>, the result is
     * <i>&pi;</i>/2.<br><p>
     *   <li>If the argument is <code>-1.0</code>, the result is
     * -<i>&pi;</i>/2.
     * </ul><p>
     *
     * @param x  the value whose arc sine is to be returned.
     * @return  the arc sine of the argument.
     */
    private static double asin(double x) {


        // NaN fails both comparisons and reaches atan, which returns NaN. Exactly 1 or -1 must be
        // answered here, because the tangent below would divide by zero.
        if (x < -1.0 || x > 1.0) {
            return Double.NaN;
        } else if (x == -1.0) {
            return -PI / 2;
        } else if (x == 1.0) {
            return PI / 2;
        }

        // Uses tan(asin x) = x / sqrt(1 - x*x). Example: 0.5 / sqrt(0.75) is about 0.577, whose
        // atan is about pi/6.
        return atan(x / Math.sqrt(1.0 - (x * x)));
    }
        
    private static double atan(double a) {

        // atan is odd, so we work on |a| and restore the sign last.
        boolean negative = false;
        if (a < 0.0) {
            a = -a;
            negative = true;
        }

        boolean inverted = false;
        // For a > 1, atan(a) = pi/2 - atan(1/a), which keeps a within 0..1. Infinity becomes 0 and
        // yields pi/2.
        if (a > 1.0) {
            a = 1.0 / a;
            inverted = true;
        }

        // Reduce the argument below pi/12, counting the pi/6 steps taken
        int n = 0;
        while (a > 0.2617993877991494) {
            // Each pass subtracts pi/6 from the angle through the tangent difference formula. The
            // result may fall slightly below zero.
            a = (1.7320508075688772 * a - 1.0) * (1.0 / (1.7320508075688772 + a));
            n++;
        }

        double aSquared = a * a;

        // The approximation is odd in a, so slightly negative reduced values are handled.
        a = (0.55913709 / (aSquared + 1.4087812) + 0.60310579 - aSquared * 0.05160454) * a;

        // These steps undo the reductions in reverse order: first the pi/6 steps, then the
        // reciprocal, then the sign.
        while (n > 0) {
            a += 0.5235987755982988;
            n--;
        }

        if (inverted) {
            a = PI / 2 - a;
        }

        if (negative) {
            a = -a;
        }

        return a;
    }
}
