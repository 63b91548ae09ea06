package uk.co.galnorio.thermalib;

import java.util.UUID;

/**
 * Describes one characteristic a handler expects on the device: its name (for logs), the
 * service it belongs to, its own UUID and what the handler does with it (read after discovery,
 * write, subscribe to notifications).
 */
class CharacteristicFlags {
    static final int FLAG_READ   = 0x01;
    static final int FLAG_WRITE  = 0x02;
    static final int FLAG_NOTIFY = 0x04;

    private final String name;
    private final UUID serviceUuid;
    private final UUID uuid;
    private final int flags;

    CharacteristicFlags(String name, UUID serviceUuid, UUID uuid, int flags) {
        this.name = name;
        this.serviceUuid = serviceUuid;
        this.uuid = uuid;
        this.flags = flags;
    }

    String getName() {
        return name;
    }

    UUID getServiceUuid() {
        return serviceUuid;
    }

    UUID getUuid() {
        return uuid;
    }

    int getFlags() {
        return flags;
    }

    boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }
}
