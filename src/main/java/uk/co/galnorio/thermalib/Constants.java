package uk.co.galnorio.thermalib;

/**
 * Values shared by the device handlers.
 */
class Constants {
    /**
     * Payload handed on with a device notification; the notifications carry no data of their own.
     */
    static final byte[] COMMAND_PAYLOAD = new byte[0];

    private Constants() {}
}
