package uk.co.galnorio.thermalib;

/**
 * Serial numbers of cloud devices: the form kept as the device address and the form shown.
 */
class SerialNumberUtils {

    /**
     * Serials are kept as given, without surrounding blanks; a null serial becomes "".
     */
    static String normalize(String serial) {
        return serial == null ? "" : serial.trim();
    }

    static String toDisplayName(String serial) {
        return normalize(serial);
    }

    private SerialNumberUtils() {}
}
