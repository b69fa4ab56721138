/*
 * Formats numbers as fixed-width or fixed-precision strings by working on their text. Integers are
 * left-padded with zeros. Floating values are rounded by an added offset, turned into text with
 * Java's default string form, and then cut to the requested number of fraction digits.
 */
package renlador.util;

import java.util.StringTokenizer;

public class NumberFormatter {

    public static String toPaddedHex(int value, int length) {
        // Gives upper-case hex, padded on the left with zeros up to length, so 255 with 4 gives
        // 00FF. Longer results are kept whole, and negative values give the eight-digit
        // two's-complement form.
        String result = Integer.toHexString(value).toUpperCase();
        while (result.length() < length)
            result = "0" + result;
        return result;
    }

    public static String toPaddedDecimal(int value, int length) {
        // 7 with 3 gives 007; a value already at least length characters long is returned
        // unchanged.
        String result = "" + value;
        while (result.length() < length)
            result = "0" + result;
        return result;
    }

    /**
     * Rounds half away from zero by adding 0.5 (subtracting it from a negative value) at the place
     * after the last digit, then truncates the string form. For example 1.234 with 2 digits
     * becomes 1.239 and gives "1.23".
     */
    public static String formatFloat(float value, int digits) {
        float temp = value;
        float roundFactor = 0.5f;
        // roundFactor ends as 0.5 divided by 10 once per digit, so 2 digits give 0.005.
        for (int k = digits; k > 0; k--) {
            roundFactor /= 10.0f;
        }
        temp += (value < 0) ? -roundFactor : roundFactor;
        String tempStr = "" + temp;

        StringTokenizer strTokens = new StringTokenizer(tempStr, ".");
        String result = "";

        // A single token means the text had no dot, so the fraction is built only from appended
        // zeros.
        if (strTokens.countTokens() == 1) {
            if (digits == 0)
                result = tempStr;
            else {
                result = tempStr + ".";
                for (int k = 0; k < digits; k++) {
                    result += "0";
                }
            }
        } else {
            String leftDecimal = strTokens.nextToken();
            String rightDecimal = strTokens.nextToken();

            // Extra fraction digits are cut, not rounded again, since the earlier addition already
            // did the rounding.
            if (rightDecimal.length() >= digits)
                result = leftDecimal + "." + rightDecimal.substring(0, digits);
            else {
                for (int k = 0; k < digits - rightDecimal.length(); k++) {
                    rightDecimal += "0";
                }

                result = leftDecimal + "." + rightDecimal;
            }
        }

        return result;
    }

    /**
     * Takes the same steps as formatFloat in double precision: 3.0 with 4 digits becomes 3.00005
     * and gives 3.0000.
     */
    public static String formatDouble(double value, int digits) {
        double temp = value;
        double roundFactor = 0.5;
        for (int k = digits; k > 0; k--) {
            roundFactor /= 10.0;
        }
        temp += (value < 0) ? -roundFactor : roundFactor;
        String tempStr = "" + temp;

        StringTokenizer strTokens = new StringTokenizer(tempStr, ".");
        String result = "";

        if (strTokens.countTokens() == 1) {
            if (digits == 0)
                result = tempStr;
            else {
                result = tempStr + ".";
                for (int k = 0; k < digits; k++) {
                    result += "0";
                }
            }
        } else {
            String leftDecimal = strTokens.nextToken();
            String rightDecimal = strTokens.nextToken();

            if (rightDecimal.length() >= digits)
                result = leftDecimal + "." + rightDecimal.substring(0, digits);
            else {
                for (int k = 0; k < digits - rightDecimal.length(); k++) {
                    rightDecimal += "0";
                }

                result = leftDecimal + "." + rightDecimal;
            }
        }

        return result;
    }

}
