package uk.co.galnorio.thermalib;

/**
 * Enum that enumerates the different types of Device currently supported
 */
public enum DeviceType {
    /**
     * The transport ints match ThermaLib.Transport: 1 is BLUETOOTH_LE, 2 is WS_THERMACLOUD, 128
     * (0x80) is SIMULATED and 0xFF is UNKNOWN.
     */
    UNKNOWN ("Unknown", 0xFF),
    BT_ONE("BlueTherm® One", 1),
    Q_BLUE("ThermaQ® Blue", 1),
    PEN_BLUE("Thermapen® Blue", 1),
    WIFI_Q("ThermaQ® WiFi", 2),
    WIFI_TD("ThermaData® WiFi", 2),
    SIMULATED("Simulated", 128);

    private final String description;
    private final int transport;

    DeviceType(String desc, int transport) {
        description = desc;
        this.transport = transport;
    }

    /**
     * Returns the display name, not the constant name. Use name() for stored keys.
     */
    @Override
    public String toString() {
        return description;
    }

    public int getTransport() {
        return transport;
    }
}
