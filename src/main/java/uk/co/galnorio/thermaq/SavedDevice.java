/*
 * A device record stored in Realm and keyed by its address, with a name and an integer transport.
 * The public getters and setters go through the realmGet$ and realmSet$ methods of the Realm proxy
 * interface, which here read and write the plain fields.
 */
package uk.co.galnorio.thermaq;

import io.realm.RealmObject;
import io.realm.SavedDeviceRealmProxyInterface;
import io.realm.annotations.PrimaryKey;

public class SavedDevice extends RealmObject implements SavedDeviceRealmProxyInterface {

    /**
     * Primary key, so Realm keeps at most one device record per address.
     */
    @PrimaryKey
    private String address;

    private String name;
    private int transport;

    public String getAddress() { return realmGet$address(); }
    public void setAddress(String address) { realmSet$address(address); }

    public String getName() { return realmGet$name(); }
    public void setName(String name) {
        realmSet$name(name);
    }

    public int getTransport() { return realmGet$transport(); }
    public void setTransport(int transport) {
        realmSet$transport(transport);
    }

    @Override
    public String realmGet$address() { return address; }

    @Override
    public String realmGet$name() { return name; }

    @Override
    public int realmGet$transport() { return transport; }

    @Override
    public void realmSet$address(String address) { this.address = address; }

    @Override
    public void realmSet$name(String name) { this.name = name; }

    @Override
    public void realmSet$transport(int transport) { this.transport = transport; }
}
