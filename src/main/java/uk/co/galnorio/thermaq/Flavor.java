package uk.co.galnorio.thermaq;

/**
 * Settings and capabilities for the app built in this flavor
 */

final class Flavor {
    /**
     * Transport types supported in this app
     */
    static final Integer[] SUPPORTED_TRANSPORTS = {
        1,
        2,
    };
}
