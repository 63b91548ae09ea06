package uk.co.galnorio.thermalib;

import java.util.UUID;

/**
 * The app's key for the cloud service: a client id made here and the connection id the service
 * hands out for it. Both are needed to sign requests.
 */
class CloudKey {
    UUID clientId;
    UUID connectionId;

    void reset() {
        clientId = null;
        connectionId = null;
    }

    boolean isReady() {
        return clientId != null && connectionId != null;
    }

    /**
     * Text form of the key, read back by load(String).
     */
    String asString() {
        return clientId + ":" + connectionId;
    }

    /**
     * Loads the key from its asString() text. Returns false when it is the key already held, true
     * when a different key was loaded, or when the text could not be read (the key then holds
     * zero ids, which the service does not know, so the check that follows fails).
     */
    boolean load(String keyText) {
        try {
            String[] parts = keyText.split(":");
            UUID newClientId = UUID.fromString(parts[0]);
            UUID newConnectionId = UUID.fromString(parts[1]);
            if (newClientId.equals(clientId) && newConnectionId.equals(connectionId)) {
                return false;
            }
            clientId = newClientId;
            connectionId = newConnectionId;
        } catch (RuntimeException e) {
            clientId = new UUID(0, 0);
            connectionId = new UUID(0, 0);
        }
        return true;
    }

    @Override
    public String toString() {
        return isReady() ? "CloudKey(ready)" : "CloudKey(not ready)";
    }
}
