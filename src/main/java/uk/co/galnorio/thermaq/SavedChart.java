/*
 * Stores one saved sensor chart as a Realm record: the sensor it came from, its time span, the
 * display unit and its list of readings. The save time is also the primary key, so the list screen
 * passes it as the chart id and the detail screen loads the record by it.
 */
package uk.co.galnorio.thermaq;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class SavedChart extends RealmObject {

    /**
     * As the primary key this must differ between saved charts; the detail screen also formats it
     * as the date the chart was saved.
     */
    @PrimaryKey
    private long savedAtMillis; // key and date created
    private String sensorName;
    private String sensorNickname;
    private String serialNumber;
    private String name;
    /**
     * endMillis minus startMillis is the duration shown as elapsed time, so values 90000 ms apart
     * give a duration of 90 seconds.
     */
    private long startMillis;
    private long endMillis;
    private int sensorIndex;
    /**
     * The unit is kept as an int, and the detail fragment turns it back into a Device.Unit with
     * Util.unitFromOrdinal before drawing and formatting readings.
     */
    private int unitOrdinal;
    /**
     * The detail fragment treats an empty list as no chart data, for both the final reading and
     * emailing.
     */
    private RealmList<SavedSensorReading> readings;

    /**
     * Realm needs a public no-argument constructor to create instances of the model.
     */
    public SavedChart() {}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }

    public String getSensorName() {
        return sensorName;
    }

    public void setSensorName(String sensorName) {
        this.sensorName = sensorName;
    }

    public int getSensorIndex() {
        return sensorIndex;
    }

    public void setSensorIndex(int sensorIndex) {
        this.sensorIndex = sensorIndex;
    }

    public RealmList<SavedSensorReading> getReadings() {
        return readings;
    }

    public void setReadings(RealmList<SavedSensorReading> readings) {
        this.readings = readings;
    }

    public long getSavedAtMillis() {
        return savedAtMillis;
    }

    public void setSavedAtMillis(long savedAtMillis) {
        this.savedAtMillis = savedAtMillis;
    }

    public String getSensorNickname() {
        return sensorNickname;
    }

    public void setSensorNickname(String sensorNickname) {
        this.sensorNickname = sensorNickname;
    }

    public int getUnitOrdinal() {
        return unitOrdinal;
    }

    public void setUnitOrdinal(int unitOrdinal) {
        this.unitOrdinal = unitOrdinal;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
