/*
 * Declares Realm get/set pairs for a saved device's name, address and int transport code.
 */
package io.realm;

public interface SavedDeviceRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$address();
    public void realmSet$address(String value);
    public int realmGet$transport();
    public void realmSet$transport(int value);
}
