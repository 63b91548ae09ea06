/*
 * Declares the Realm get/set pair for one list of SavedSensor objects.
 */
package io.realm;

import uk.co.galnorio.thermaq.SavedSensor;

public interface SavedSensorListRealmProxyInterface {
    public RealmList<SavedSensor> realmGet$sensorList();
    public void realmSet$sensorList(RealmList<SavedSensor> value);
}
