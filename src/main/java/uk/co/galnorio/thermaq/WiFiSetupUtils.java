/*
 * Turns typed pairing keys and serial numbers into canonical upper-case forms, returning null when
 * the input cannot be valid.
 */
package uk.co.galnorio.thermaq;

import android.support.annotation.Nullable;
import android.text.TextUtils;

final class WiFiSetupUtils {

    @Nullable
    static String normalisePairingKey(String s) {
        String ret = null;
        // The input must be non-null and exactly 8 characters long; for example, "s01dabcd"
        // becomes "5010ABC0" after the look-alike swaps and passes the hex test.
        if (s.length() == 8) {
            String upper = s.toUpperCase().replace('S', '5').replace('O', '0').replace('I', '1').replace('D', '0');
            if (upper.matches("\\p{XDigit}+")) {
                ret = upper;
            }
        }
        return ret;
    }


    @Nullable
    static String normaliseSerialNumber(String rawSerialNumber) {
        String ret = null;
        String norm = rawSerialNumber.toUpperCase();
        // A 9-character entry with a leading D has it dropped, so "d12345678" becomes "12345678";
        // what remains must be exactly 8 digits.
        if (norm.length() == 9
                && norm.substring(0, 1).toUpperCase().equals("D")) {
            norm = norm.substring(1);
        }
        if (norm.length() == 8
                && TextUtils.isDigitsOnly(norm)) {
            ret = norm;
        }
        return ret;
    }

}
