/*
 * Keeps saved charts, known devices and the saved-sensor list in one named Realm, opened by
 * initialise, which must run before any other method; close releases it. Every write runs inside
 * executeTransaction on the held Realm, and reads query that same instance. The saved sensors live
 * in a single SavedSensorList object, created on first access. Mygration upgrades a version 2
 * database to the current schema version 3 by adding unitOrdinal to SavedSensor, defaulting to
 * Celsius.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmResults;
import io.realm.RealmSchema;

import java.util.List;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;

/**
 * DataPersistor implementation based upon Realm
 */
class RealmDataPersistor extends DataPersistor {
    private static final String TAG = "Realm";
    private Realm mRealm;

    @Override
    public void initialise(Context context) {
        // Schema version; Mygration upgrades databases from older versions.
        final long VERSION = 3;

        // Realm.init must be called before the configuration is built and the instance opened.
        Realm.init(context);

        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .name(Defs.DatabaseName)
                .migration(new Mygration())
                .schemaVersion(VERSION)
                .build();
        mRealm = Realm.getInstance(realmConfiguration);
    }

    /**
     * Does nothing when sensorInfo or name is null or the history is empty. Each chart's primary
     * key is the current time in milliseconds, which is the id that getSavedChart and
     * deleteSavedChart take.
     */
    @Override
    public void saveSensorChart(SensorInfo sensorInfo, final String name) {
        if (sensorInfo == null || name == null) {
            // Nothing to do.
        } else {
            Device device = sensorInfo.getDevice();
            // Without a device the chart is recorded in Celsius.
            Device.Unit unit = device == null ? Device.Unit.CELSIUS : device.getUnit();
            final int unitOrdinal = unit.ordinal();

            final List<SensorEvent> sensorEvents = sensorInfo.getHistory();
            if (sensorEvents != null && sensorEvents.size() > 0) {
                final Sensor sensor = sensorInfo.getSensor();

                mRealm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        SavedChart savedChart = realm.createObject(SavedChart.class, System.currentTimeMillis());
                        // Start and end come from the first and last history events, which may be
                        // non-reading events that the loop below skips.
                        savedChart.setStartMillis(sensorEvents.get(0).getTimestampMillis());
                        savedChart.setEndMillis(sensorEvents.get(sensorEvents.size() - 1).getTimestampMillis());
                        savedChart.setSensorName(sensorInfo.fullName());
                        savedChart.setSensorNickname(sensorInfo.getNickname());
                        savedChart.setSensorIndex(sensor.getIndex());
                        savedChart.setSerialNumber(sensor.getDevice().getSerialNumber());
                        savedChart.setUnitOrdinal(unitOrdinal);
                        savedChart.setName(name);

                        RealmList<SavedSensorReading> savedSensorReadings = savedChart.getReadings();

                        // Only SensorReading events are copied, each carrying its value, timestamp
                        // and both alarm levels.
                        for (SensorEvent sensorEvent : sensorEvents) {
                            if (!(sensorEvent instanceof SensorReading)) {
                                continue;
                            }

                            SensorReading sensorReading = (SensorReading) sensorEvent;

                            // Here we use RealmDataPersistor's Realm object and not the one passed
                            // to this transaction
                            SavedSensorReading savedSensorReading = mRealm.createObject(SavedSensorReading.class);
                            savedSensorReading.setTimestampMillis(sensorReading.getTimestampMillis());
                            savedSensorReading.setValue(sensorReading.getValue());
                            savedSensorReading.setHighAlarm(sensorReading.getHighAlarm());
                            savedSensorReading.setLowAlarm(sensorReading.getLowAlarm());
                            savedSensorReadings.add(savedSensorReading);
                        }
                    }
                });
            }
        }
    }

    @Override
    List<SavedChart> getSavedCharts() {
        // Returns every saved chart in ascending order of start time.
        return mRealm.where(SavedChart.class).findAllSorted("startMillis");
    }

    @Override
    SavedChart getSavedChart(long chartId) {
        return mRealm
                .where(SavedChart.class)
                .equalTo("savedAtMillis", chartId)
                .findFirst();
    }

    @Override
    void saveDevice(Device device) {
        if (device != null) {
            SavedDevice savedDevice = mRealm.where(SavedDevice.class).
                    equalTo("address", device.getDeviceAddress()).findFirst();
            if (savedDevice == null) {
                savedDevice = new SavedDevice();
                savedDevice.setName(device.getDeviceName());
                savedDevice.setAddress(device.getDeviceAddress());
                savedDevice.setTransport(device.getTransportType());
            }
            final SavedDevice deviceToSave = savedDevice;
            mRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(deviceToSave);
                }
            });
        }
    }

    @Override
    SavedDevice getSavedDevice(String deviceAddress) {
        // Returns null when no device with this address is stored.
        return mRealm.where(SavedDevice.class).
                equalTo("address", deviceAddress).findFirst();
    }

    @Override
    List<SavedDevice> getSavedDevices() {
        return mRealm.where(SavedDevice.class).findAll();
    }

    /**
     * The list object is created on first call, so the final findFirst cannot return null.
     */
    @Override
    List<SavedSensor> getSavedSensorList() {
        SavedSensorList savedSensorList = mRealm.where(SavedSensorList.class).findFirst();
        if (savedSensorList == null) {
            // Ensure it exists.
            mRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.createObject(SavedSensorList.class);
                }
            });
        }

        return mRealm.where(SavedSensorList.class).findFirst().getSensorList();
    }

    @Override
    void saveSensor(SensorInfo sensorInfo) {
        final SavedSensor savedSensor = new SavedSensor(sensorInfo);
        // Fetched before the transaction, since on first use it creates the list in one of its own.
        final RealmList<SavedSensor> savedSensors = (RealmList<SavedSensor>) getSavedSensorList();

        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Don't add the sensor twice!
                SavedSensor realmSavedSensor = realm.copyToRealmOrUpdate(savedSensor);
                boolean found = false;
                for (SavedSensor ss : savedSensors) {
                    if (ss.getKey().equals(savedSensor.getKey())) {
                        found = true;
                        break;
                    }
                }

                // Add it to the saved list if it isn't there.
                if (!found) {
                    savedSensors.add(realmSavedSensor);
                }
            }
        });
    }

    /**
     * Removes every stored SavedSensor whose key matches the one built from sensorInfo.
     */
    @Override
    void deleteSavedSensor(SensorInfo sensorInfo) {
        final SavedSensor savedSensor = new SavedSensor(sensorInfo);

        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<SavedSensor> results =
                        mRealm.where(SavedSensor.class)
                                .equalTo("key", savedSensor.getKey())
                                .findAll();

                results.deleteAllFromRealm();
            }
        });
    }

    /**
     * The list is rebuilt in the given order. clear only unlinks the old entries, and adding new
     * unmanaged SavedSensor objects to the managed list copies each one into the Realm.
     */
    @Override
    void saveSensorList(final List<SensorInfo> sensorInfoList) {
        // Fetched before the transaction, since on first use it creates the list in one of its own.
        final RealmList<SavedSensor> savedSensors = (RealmList<SavedSensor>) getSavedSensorList();
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                savedSensors.clear();
                SavedSensor savedSensor;
                for (SensorInfo sensorInfo : sensorInfoList) {
                    savedSensor = new SavedSensor(sensorInfo);
                    savedSensors.add(savedSensor);
                }
            }
        });
    }

    @Override
    void deleteSavedChart(long chartId) {
        // Nothing is deleted when no chart matches chartId.
        final SavedChart savedChart = getSavedChart(chartId);
        if (savedChart != null) {
            mRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    savedChart.deleteFromRealm();
                }
            });
        }
    }

    /**
     * Matching needs both address and transport, while saveDevice and getSavedDevice match on
     * address alone.
     */
    @Override
    void deleteSavedDevice(final Device device) {
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<SavedDevice> results =
                        mRealm.where(SavedDevice.class)
                                .equalTo("address", device.getDeviceAddress())
                                .equalTo("transport", device.getTransportType())
                                .findAll();

                results.deleteAllFromRealm();
            }
        });
    }

    @Override
    public void close() {
        mRealm.close();
    }

    private class Mygration implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmSchema schema = realm.getSchema();

            // Only the step from version 2 is handled. oldVersion is incremented so later steps
            // can follow in sequence.
            if (oldVersion == 2) {
                schema.get("SavedSensor").addField("unitOrdinal", int.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                // Rows that already exist are assumed to have been recorded in
                                // Celsius.
                                obj.setInt("unitOrdinal", Device.Unit.CELSIUS.ordinal());
                            }
                        });
                oldVersion++;
            }
        }


        // All instances compare equal, so configurations using this migration are equal.
        @Override
        public int hashCode() {
            return 37;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Mygration;
        }
    }
}
