/*
 * Keeps the single app-wide list of SensorInfo entries, rebuilt from persisted saved sensors and
 * from ThermaLib's devices, and tells UI code through local broadcasts when the list grows or a
 * sensor's readings change. The instance is created lazily by instance(Context). Its constructor
 * recreates saved devices in ThermaLib, builds the list, then registers ThermaLib callbacks that
 * add or merge sensors, mark breaks and checkpoints, update readings and broadcast. Listeners
 * subclass Callbacks and register through subscribeToChanges, sharing one filter for both actions.
 * Each persistence call opens a DataPersistor and closes it again, and close() deregisters the
 * callbacks before asking connected devices to disconnect.
 */
package uk.co.galnorio.thermaq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.LoggingClientCallbacks;
import uk.co.galnorio.thermalib.Sensor;
import uk.co.galnorio.thermalib.ThermaLib;

class SensorManager {
    private static final String TAG = "SensorManager";

    /**
     * Namespaces both action strings, so the shared filter matches only this class's broadcasts.
     */
    private static final String prefix = "uk.co.galnorio.thermaq.senmgr.";
    private static final String ACTION_SENSOR_ADDED = prefix + "add";
    private static final String ACTION_SENSOR_UPDATE = prefix + "upd";
    /**
     * One filter shared by every subscribed receiver, so each receiver gets both the added and the
     * update actions.
     */
    private static IntentFilter Filter = new IntentFilter();

    static {
        Filter.addAction(ACTION_SENSOR_ADDED);
        Filter.addAction(ACTION_SENSOR_UPDATE);
    }

    /**
     * Set once by instance(Context); instance() with no argument returns null until that has run.
     */
    private static SensorManager INSTANCE;

    //keys
    final private String PREF_LAST_CONNECTED_TRANSPORT = "lcnxtrx";

    /**
     * Receiver base class whose hooks do nothing until a subclass overrides them. When built with
     * a SensorInfo, updates for an equal entry go to onSensorUpdate() and updates for any other
     * entry go to onSensorUpdate(SensorInfo); without one, every update takes the second path.
     */
    static class Callbacks extends BroadcastReceiver {
        private SensorInfo mSensorInfoToFilter;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_SENSOR_ADDED)) {
                onSensorListChanged();
            } else if (action.equals(ACTION_SENSOR_UPDATE)) {
                // The intent carries only an address, so it is resolved back to the entry in the
                // singleton's list; updates for addresses no longer in the list are dropped.
                SensorAddress sensorAddress = Util.getSensorAddressFromIntent(intent);
                if (sensorAddress != null){
                    SensorInfo sensorInfoFromIntent = SensorManager.instance(context).findSensorInfo(sensorAddress);
                    if (sensorInfoFromIntent != null) {
                        // Uses equals, not identity, so a filter SensorInfo taken from the list
                        // earlier still matches.
                        if (mSensorInfoToFilter != null && sensorInfoFromIntent.equals(mSensorInfoToFilter)) {
                            onSensorUpdate();
                        } else {
                            onSensorUpdate(sensorInfoFromIntent);
                        }
                    }
                }
            }
        }

        Callbacks() {
        }

        Callbacks(SensorInfo sensorInfo) {
            mSensorInfoToFilter = sensorInfo;
        }

        void onSensorListChanged() {
        }

        void onSensorUpdate(SensorInfo sensorInfo) {
        }

        void onSensorUpdate() {
        }
    }

    private Context mContext;
    private LocalBroadcastManager mLocalBroadcastManager;
    private ThermaLib mThermaLib;
    private Object mCallbackHandle;

    private List<SensorInfo> mSensorInfoList = new ArrayList<>();

    private SensorManager(Context context) {
        // The application context is kept, so the long-lived singleton does not hold on to the
        // calling activity.
        mContext = context.getApplicationContext();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        mThermaLib = TL.get(context);
        // When TL.get returns null, the list stays empty and no ThermaLib callbacks are
        // registered.
        if (mThermaLib != null) {
            List<Device> deviceList = mThermaLib.getDeviceList();

            // Saved devices must be recreated in ThermaLib before setupSensorList looks them up by
            // address in its first pass.
            initialiseDeviceList(context);
            setupSensorList(deviceList);
            // Registered last, so ThermaLib events reach a list that is already built.
            registerCallbacks(mThermaLib);
        }
    }

    void unsubscribeFromChanges(Callbacks callbacks) {
        if (mLocalBroadcastManager != null) {
            mLocalBroadcastManager.unregisterReceiver(callbacks);
        }
    }

    /**
     * Only the sensor's address goes into the intent; receivers look the entry up again through
     * findSensorInfo.
     */
    void broadcastUpdate(SensorInfo sensorInfo) {
        if (mLocalBroadcastManager != null) {
            Intent intent = new Intent(ACTION_SENSOR_UPDATE);
            Util.storeSensorAddressInIntent(intent, SensorAddress.fromSensorInfo(sensorInfo));
            mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Returns the live list, so reordering by callers or swapItems changes shared state;
     * persistList saves that order.
     */
    List<SensorInfo> getSensorInfoList() {
        return mSensorInfoList;
    }

    /**
     * Swaps in memory only; the new order is stored only when persistList runs.
     */
    void swapItems(int firstPosition, int secondPosition) {
        if (firstPosition != secondPosition) {
            Collections.swap(mSensorInfoList, firstPosition, secondPosition);
        }
    }

    // TODO Too much interaction with persistence. Rethink responsibilities.

    void persistList() {
        DataPersistor persistor = DataPersistor.instance(mContext);
        persistor.saveSensorList(mSensorInfoList);
        persistor.close();
    }

    /**
     * Yields null when findPosition returns -1, meaning a null address, a null device address or
     * no match.
     */
    SensorInfo findSensorInfo(SensorAddress sensorAddress) {
        SensorInfo ans = null;
        int sensorPosition = findPosition(sensorAddress);
        if (sensorPosition >= 0) {
            ans = mSensorInfoList.get(sensorPosition);
        }
        return ans;
    }

    /**
     * Matches on device address plus sensor index and returns the first hit, or null.
     */
    SensorInfo findSensorInfo(Device device, int sensorIndex) {
        SensorInfo answer = null;
        for (SensorInfo sensorInfo : mSensorInfoList) {
            if (device.getDeviceAddress().equals(sensorInfo.getDeviceAddress())
                    && sensorIndex == sensorInfo.getIndex()) {
                answer = sensorInfo;
                break;
            }
        }
        return answer;
    }

    /**
     * Linear scan returning the first index whose device address and sensor index both match. For
     * example, with three entries where the second matches, the result is 1; with a null address,
     * the result is -1.
     */
    int findPosition(SensorAddress sensorAddress) {
        int ans = -1;
        if (sensorAddress != null && sensorAddress.getDeviceAddress() != null) {
            for (int i = 0; i < mSensorInfoList.size(); i++) {
                SensorInfo sensorInfo = mSensorInfoList.get(i);
                if (sensorInfo.getDeviceAddress().equals(sensorAddress.getDeviceAddress())
                        && sensorInfo.getIndex() == sensorAddress.getSensorIndex()) {
                    ans = i;
                    break;
                }
            }
        }
        return ans;
    }

    /**
     * A saved device is recreated only if its transport is supported and ThermaLib has no device
     * at that address yet; names are recorded for every saved device, whatever its transport.
     */
    private void initialiseDeviceList(Context context) {
        DataPersistor dataPersistor = DataPersistor.instance(context);
        List<SavedDevice> savedDevices = dataPersistor.getSavedDevices();
        for (SavedDevice savedDevice : savedDevices) {
            // Only connect to devices if transport type is supported.
            if (mThermaLib.isTransportSupported(savedDevice.getTransport())) {
                // Filter multiple instances for same device
                Device device = mThermaLib.getDeviceWithAddress(savedDevice.getAddress());
                if (device == null) {
                    mThermaLib.createDevice(context, savedDevice.getAddress(), savedDevice.getTransport());
                }
            }
            // Maybe Move into above conditional block
            SavedDeviceNames.getInstance().saveName(savedDevice.getAddress(), savedDevice.getName());
        }
        dataPersistor.close();
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances; the context matters only
     * on the first call.
     */
    static synchronized SensorManager instance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SensorManager(context);
        }
        return INSTANCE;
    }

    static synchronized SensorManager instance() {
        return INSTANCE;
    }

    // Initialising the list of sensors.
    // The list of SensorInfos is stored as a list of SavedSensors.
    // The SavedSensors are used to re-create theSensorInfo
    // The Sensors (uk.co.galnorio.thermalib.Sensor) are sourced from Device objects,
    // previously stored and obtained from ThermaLib.
    // This process of reconstruction is necessary because the Sensors are not as persisted through
    // an application life cycle.
    //
    // The method goes like this:
    //   1. Load the saved sensors (SavedSensors)
    //   2. Convert each of them into a SensorInfo (& add to SensorList if its device is known)
    //   3. Take the list of Devices obtained from ThermaLib
    //   4. Go through each device, and their sensors, converting into a SensorInfo
    //      (and add or merge with the SensorList)
    //      By merging, the currently known SensorInfos are updated with the current
    //      readout data.
    private void setupSensorList(List<Device> deviceList) {
        DataPersistor dataPersistor = DataPersistor.instance(mContext);

        List<SavedSensor> savedSensorList = dataPersistor.getSavedSensorList();

        for (SavedSensor savedSensor : savedSensorList) {
            SensorInfo sensorInfo = new SensorInfo(savedSensor);

            Device device = mThermaLib.getDeviceWithAddress(savedSensor.getDeviceAddress());
            // Saved sensors whose device ThermaLib does not know are skipped, so they are not put
            // back into the list.
            if (device != null) {
                sensorInfo.setDevice(device);
                Sensor sensor = device.getSensor(savedSensor.getSensorIndex());
                // A sensor object is attached only when the device reports one at the saved index;
                // otherwise the entry keeps its saved data alone.
                if (sensor != null) {
                    sensorInfo.setSensor(sensor);
                }
                addOrMerge(sensorInfo);
            }
        }

        for (Device device : deviceList) {
            // Only connected and ready devices contribute live sensors in this second pass.
            if (device.isConnected() && device.isReady()) {
                List<Sensor> sensorList = device.getSensors();
                for (Sensor sensor : sensorList) {
                    SensorInfo sensorInfo = new SensorInfo(sensor);
                    addOrMerge(sensorInfo);
                }
            }
        }

        dataPersistor.close();
    }

    private void registerCallbacks(ThermaLib thermaLib) {
        // The returned handle is kept so close() can deregister these callbacks.
        mCallbackHandle = thermaLib.registerCallbacks(new LoggingClientCallbacks() {

            @Override
            public void onDeviceReady(Device device, long timestampMillis) {
                super.onDeviceReady(device, timestampMillis);
                // Sensors are added before the update, so newly seen sensors are included in the
                // same update and broadcast.
                addSensorsForDevice(device);
                updateSensorsForDevice(device, timestampMillis);
            }

            @Override
            public void onDeviceUpdated(Device device, long timestampMillis) {
                super.onDeviceUpdated(device, timestampMillis);
                addSensorsForDevice(device);
                updateSensorsForDevice(device, timestampMillis);
            }

            @Override
            public void onDeviceNotificationReceived(Device device, int notificationType, byte[] notificationPayload, long timestampMillis) {
                super.onDeviceNotificationReceived(device, notificationType, notificationPayload, timestampMillis);
                // Each device notification is shown as a short toast naming the device.
                String message = device.getDeviceName() + " : " + Util.stringFromNotificationType(mContext, notificationType);
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

                if (notificationType == Device.NotificationType.SHUTDOWN) {
                    Analytics.getInstance().deviceShutdown();
                }

                // Every notification, of any type, inserts a checkpoint into that device's
                // sensors.
                sendCheckpoint(device, timestampMillis);
            }

            @Override
            public void onDeviceConnectionStateChanged(Device device, Device.ConnectionState newState, long timestampMillis) {
                super.onDeviceConnectionStateChanged(device, newState, timestampMillis);
                // TODO: rather than add here, verify update to device ensures valid sensors
                addSensorsForDevice(device);
                // A break is inserted before the update on every state change, so the history
                // records the gap; only a change to CONNECTED records the transport.
                insertSensorBreakIndicator(device, timestampMillis);
                updateSensorsForDevice(device, timestampMillis);

                if (newState == Device.ConnectionState.CONNECTED) {
                    saveLastConnectionType(device);
                }
            }
        }, "SensorManager");
    }

    private void saveLastConnectionType(Device device) {
        // Uses the preferences file for a null name; commit writes synchronously.
        mContext.getSharedPreferences((String) null, Context.MODE_PRIVATE)
                .edit()
                .putInt(PREF_LAST_CONNECTED_TRANSPORT, device.getTransportType())
                .commit();
    }

    private int retrieveLastConnectionType(){
        // Returns Bluetooth LE when no connection has been recorded yet.
        return mContext.getSharedPreferences((String) null, Context.MODE_PRIVATE)
                .getInt(PREF_LAST_CONNECTED_TRANSPORT, ThermaLib.Transport.BLUETOOTH_LE);
    }

    /**
     * Matches by address rather than Device object, so entries not yet bound to this Device still
     * get the break.
     */
    private void insertSensorBreakIndicator(Device device, long timestampMillis) {
        for (SensorInfo sensorInfo : mSensorInfoList) {
            if (sensorInfo.getDeviceAddress().equals(device.getDeviceAddress())) {
                sensorInfo.insertBreak(timestampMillis);
            }
        }
    }

    private void sendCheckpoint(Device device, long timestampMillis) {
        for (SensorInfo sensorInfo : mSensorInfoList) {
            if (sensorInfo.getDeviceAddress().equals(device.getDeviceAddress())) {
                sensorInfo.insertCheckpoint(timestampMillis);
            }
        }
    }

    /**
     * Devices that ThermaLib no longer lists are ignored, so their sensors are not re-added.
     */
    private void addSensorsForDevice(Device device) {
        List<Device> deviceList = mThermaLib.getDeviceList();

        if (deviceList.contains(device)) {
            List<Sensor> sensorList = device.getSensors();
            for (Sensor sensor : sensorList) {
                SensorInfo sensorInfo = new SensorInfo(sensor);
                addOrMerge(sensorInfo);
            }
        }
    }

    // Scenarios
    // - A sensor is previously unknown, i.e. doesn't have an existing SensorInfo.
    //   Add the SensorInfo into our list: mSensorInfoList
    // - A sensor is known, therefore has a corresponding SensorInfo.
    //   Merge with existing SensorInfo.

    private void addOrMerge(SensorInfo newSensorInfo) {
        SensorInfo sensorInfo = getInfoForSensor(newSensorInfo);
        if (sensorInfo == null) {
            addSensor(newSensorInfo);
            sensorInfo = newSensorInfo;
        } else {
            sensorInfo.merge(newSensorInfo);
        }
        // The unit is copied from the device after either adding or merging, so entries follow the
        // device's current unit.
        Device device = sensorInfo.getDevice();
        if (device != null) {
            sensorInfo.setUnit(device.getUnit());
        }

    }

    /**
     * Identity is whatever SensorInfo.equals defines; returns the first equal entry, or null.
     */
    private SensorInfo getInfoForSensor(SensorInfo sensorInfo) {
        SensorInfo ans = null;
        for (SensorInfo info : mSensorInfoList) {
            if (info.equals(sensorInfo)) {
                ans = info;
                break;
            }
        }
        return ans;
    }

    private void updateSensorsForDevice(Device device, long timestampMillis) {
        for (SensorInfo sensorInfo : mSensorInfoList) {

            // An entry restored without a Device adopts this one when their addresses match.
            if (sensorInfo.getDevice() == null) {
                if (device.getDeviceAddress().equals(sensorInfo.getDeviceAddress())) {
                    sensorInfo.setDevice(device);
                }
            }

            // Identity comparison: only entries bound to this Device object are updated and
            // broadcast.
            if (sensorInfo.getDevice() == device) {

                if (sensorInfo.getSensor() == null) {
                    // A sensor is attached only if its index is in range; for example, index 2 on
                    // a device with two sensors is skipped.
                    if (sensorInfo.getIndex() < device.getSensors().size()) {
                        sensorInfo.setSensor(device.getSensor(sensorInfo.getIndex()));
                    }
                }

                sensorInfo.update(timestampMillis);
                broadcastUpdate(sensorInfo);
            }
        }
    }

    /**
     * The entry is added, saved and then announced, so receivers reacting to the broadcast already
     * see it in the list.
     */
    private void addSensor(SensorInfo sensorInfo) {
        mSensorInfoList.add(sensorInfo);
        persist(sensorInfo);
        broadcastSensorAdded();
    }

    private void persist(SensorInfo sensorInfo) {
        DataPersistor persistor = DataPersistor.instance(mContext);
        persistor.saveSensor(sensorInfo);
        persistor.close();
    }

    private void broadcastSensorAdded() {
        mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_SENSOR_ADDED));
    }

    List<SensorInfo> getList() {
        return mSensorInfoList;
    }

    /**
     * Sorts by SensorInfo.COMPARATOR and then stores the new order.
     */
    void resetOrder() {
        Collections.sort(mSensorInfoList, SensorInfo.COMPARATOR);
        persistList();
    }

    int getSensorCount() {
        return mSensorInfoList.size();
    }

    void subscribeToChanges(Callbacks callbacks) {
        mLocalBroadcastManager.registerReceiver(callbacks, Filter);
    }

    /**
     * Callbacks are deregistered first, so disconnection events no longer reach this manager.
     */
    void close() {
        if (mThermaLib != null && mCallbackHandle != null) {
            mThermaLib.deregisterCallbacks(mCallbackHandle);
        }
        disconnectAllConnectedDevices();
    }

    void removeSensorInfoForDevice(Device device) {
        // The explicit iterator allows removal during the scan. Each match, by object or by
        // address, is deleted from storage, removed and followed by a notification recompute.
        for (Iterator<SensorInfo> iterator = mSensorInfoList.iterator(); iterator.hasNext(); ) {
            SensorInfo sensorInfo = iterator.next();
            if (sensorInfo.getDevice() == device || sensorInfo.getDeviceAddress().equals(device.getDeviceAddress())) {
                DataPersistor persistor = DataPersistor.instance(mContext);
                persistor.deleteSavedSensor(sensorInfo);
                persistor.close();
                iterator.remove();
                notifyHistoryCleared();
            }
        }
    }

    private void disconnectAllConnectedDevices() {
        for (SensorInfo sensorInfo : mSensorInfoList) {
            Device device = sensorInfo.getDevice();
            if (device != null && device.isConnected()) {
                device.requestDisconnection();
            }
        }
    }

    /**
     * True if any entry reports unsaved readings; the loop does not stop early.
     */
    boolean haveUnsavedReadings() {
        boolean ret = false;
        for (SensorInfo sensorInfo : mSensorInfoList) {
            if (sensorInfo.hasUnsavedReadings()) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Sums each entry's unsaved timespan; for example, spans of 100 and 250 give 350.
     */
    long totalUnsavedTime() {
        long ans = 0L;
        for (SensorInfo sensorInfo : mSensorInfoList) {
            ans += sensorInfo.getUnsavedTimespan();
        }
        return ans;
    }

    void notifyHistoryCleared() {
        // Asks KeepAliveService to recompute its notification.
        Intent intent = new Intent(mContext, KeepAliveService.class);
        intent.setAction(KeepAliveService.ACTION_RECOMPUTE_NOTIFICATION);
        mContext.startService(intent);
    }

    int getMostRecentlyConnectedTransportType() {
        return retrieveLastConnectionType();
    }

    void clearAllHistory() {
        // TODO: Ensure all saved sensors deleted from db too
        for (SensorInfo sensorInfo : mSensorInfoList) {
            // Clears each entry's in-memory history only; saved sensor records stay.
            sensorInfo.clearHistory();
        }
    }
}
