package uk.co.galnorio.thermaq;

import uk.co.galnorio.thermalib.ThermaLib;

/**
 * Settings and capabilities for the app built in this flavor
 */

final class Flavor {
    /**
     * Transport types supported in this app
     */
    static final Integer[] SUPPORTED_TRANSPORTS = {
        ThermaLib.Transport.BLUETOOTH_LE,
        ThermaLib.Transport.WS_THERMACLOUD,
    };
}
