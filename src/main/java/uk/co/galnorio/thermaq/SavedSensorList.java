/*
 * A Realm record holding an ordered list of saved sensor records, read and replaced through the
 * proxy accessors. The proxy methods use the raw RealmList type while the public getter and setter
 * expose RealmList of SavedSensor.
 */
package uk.co.galnorio.thermaq;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.SavedSensorListRealmProxyInterface;

public class SavedSensorList extends RealmObject implements SavedSensorListRealmProxyInterface {

    private RealmList<SavedSensor> sensorList;

    public RealmList<SavedSensor> getSensorList() {
        return realmGet$sensorList();
    }

    /**
     * Replaces the whole list reference rather than changing the list's items.
     */
    public void setSensorList(RealmList<SavedSensor> sensorList) {
        realmSet$sensorList(sensorList);
    }

    @Override
    public RealmList realmGet$sensorList() {
        return sensorList;
    }

    @Override
    public void realmSet$sensorList(RealmList sensorList) {
        this.sensorList = sensorList;
    }

}
