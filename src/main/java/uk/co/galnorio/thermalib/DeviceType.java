/*
 * Enumerates the kinds of device the library knows, pairing each with a display name, which
 * toString returns, and the ThermaLib.Transport code used to reach it.
 */
package uk.co.galnorio.thermalib;

/**
 * Enum that enumerates the different types of Device currently supported
 */
public enum DeviceType {
    UNKNOWN ("Unknown", ThermaLib.Transport.UNKNOWN),
    BT_ONE("BlueTherm® One", ThermaLib.Transport.BLUETOOTH_LE),
    Q_BLUE("ThermaQ® Blue", ThermaLib.Transport.BLUETOOTH_LE),
    PEN_BLUE("Thermapen® Blue", ThermaLib.Transport.BLUETOOTH_LE),
    WIFI_Q("ThermaQ® WiFi", ThermaLib.Transport.WS_THERMACLOUD),
    WIFI_TD("ThermaData® WiFi", ThermaLib.Transport.WS_THERMACLOUD),
    SIMULATED("Simulated", ThermaLib.Transport.SIMULATED);

    private final String description;
    /**
     * Holds one of the ThermaLib.Transport int constants, and several types share one; for example
     * BT_ONE, Q_BLUE and PEN_BLUE all use BLUETOOTH_LE.
     */
    private final int transport;

    DeviceType(String desc, int transport) {
        description = desc;
        this.transport = transport;
    }

    @Override
    public String toString() {
        return description;
    }

    public int getTransport() {
        return transport;
    }
}
