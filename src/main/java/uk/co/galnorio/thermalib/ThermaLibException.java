package uk.co.galnorio.thermalib;

/**
 * Checked exception for library requests that cannot be carried out, e.g. connecting to an
 * unavailable device.
 */
public class ThermaLibException extends Exception {
    public ThermaLibException(String message) {
        super(message);
    }
}
