/*
 * Checks that WiFiSetupUtils canonicalises typed serial numbers and pairing keys, giving null for
 * rejected input.
 */
package uk.co.galnorio.thermaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WiFiSetupUtilsTest {

    @Test
    public void serialNumberTakesEightDigitsWithOptionalLeadingD() {
        assertEquals("12345678", WiFiSetupUtils.normaliseSerialNumber("12345678"));
        // A leading lowercase d is dropped, whereas an X prefix is rejected below.
        assertEquals("12345678", WiFiSetupUtils.normaliseSerialNumber("d12345678"));
        assertNull(WiFiSetupUtils.normaliseSerialNumber("1234567"));
        assertNull(WiFiSetupUtils.normaliseSerialNumber("X12345678"));
        assertNull(WiFiSetupUtils.normaliseSerialNumber("1234567A"));
    }

    @Test
    public void pairingKeyIsEightHexDigitsWithLookalikeLettersMapped() {
        // Traced: s maps to 5, o and d to 0, i to 1, and letters come back upper case, so soidab0f
        // gives 5010AB0F.
        assertEquals("5010AB0F", WiFiSetupUtils.normalisePairingKey("soidab0f"));
        assertNull(WiFiSetupUtils.normalisePairingKey("5010AB0"));
        assertNull(WiFiSetupUtils.normalisePairingKey("5010AB0G"));
    }
}
