/*
 * Turns sensor and device events into Android notifications through one process-wide instance
 * built from the application context. Construction subscribes to SensorManager updates and to
 * ThermaLib device callbacks. A sensor update goes through a hardware fault check, then an
 * alarm-breach check; a device update can raise a low-battery alert that fires only when the level
 * first drops; an unexpected disconnection raises a message chosen by transport. These event paths
 * end in postNotification, which tags each notification with the device address, or the address
 * plus sensor index, so a repeat of the same kind replaces the earlier one. Separate entry points
 * post unsaved-data and low-memory warnings that open the live chart or the sensor list.
 */
package uk.co.galnorio.thermaq;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;
import uk.co.galnorio.thermalib.ThermaLib;

/*
 * This is a singleton class.
 */
class AlertManager extends BroadcastReceiver
{
    private static final String TAG = "AlertManager";
    /**
     * Created on the first getInstance(Context) call and never cleared, so every later call
     * returns this same object.
     */
    private static AlertManager ourInstance = null;

    private final Context mContext;
    /**
     * Request code and extra for each notification's delete broadcast. It rises by one after each
     * posted notification, so each delete PendingIntent stays distinct rather than matching an
     * earlier one that carries an older extra.
     */
    private int mAlertId = 0;
    private NotificationManagerCompat mNotificationManager;
    private AlarmTone mAlarmTone;
    /**
     * Last low-battery flag seen for each device address. A missing entry means no ready update
     * has been seen yet, and it counts as not low.
     */
    private Map<String, Boolean> mBatteryAlertStates = new HashMap<String, Boolean>();
    /**
     * Request code for live-chart PendingIntents, advanced on each use.
     */
    private int mLiveGraphRequestCode = 0;

    private static final String NOTIFICATION_ID = "uk.co.galnorio.thermaq.NOTIFICATION_ID";
    private static final String ACTION_DISMISS_ALERT = "uk.co.galnorio.thermaq.ACTION_DISMISS_ALERT";

    /**
     * Keeps the application context rather than the caller's, so the singleton never holds on to
     * an Activity. Once the instance exists, the argument is ignored.
     */
    static synchronized AlertManager getInstance(Context context)
    {
        if (ourInstance == null)
        {
            ourInstance = new AlertManager(context.getApplicationContext());
        }

        return ourInstance;
    }

    /**
     * For callers without a context. It needs an earlier getInstance(Context) call, or it throws.
     */
    static synchronized AlertManager getInstance()
    {
        if (ourInstance == null)
        {
            throw new IllegalStateException("AlertManager called when it has not been initialised");
        }

        return ourInstance;
    }

    /**
     * mSensorCallbacks and mDeviceCallbacks are field initialisers, so they are already set when
     * the body hands them to the sensor manager and the library.
     */
    private AlertManager(Context context)
    {
        mContext = context;
        mNotificationManager = NotificationManagerCompat.from(context);
        registerAsAlertDismissReceiver();
        SensorManager.instance(context).subscribeToChanges(mSensorCallbacks);
        TL.get(context).registerCallbacks(mDeviceCallbacks, "AlertManager");
        mAlarmTone = AlarmTone.getInstance(context);
    }

    void close()
    {
    }

    private String getString(int stringResId)
    {
        return mContext.getString(stringResId);
    }

    private void registerAsAlertDismissReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_DISMISS_ALERT);
        // Registered on the application context, so the delete broadcasts built in
        // postNotification reach this instance.
        mContext.registerReceiver(this, intentFilter);
    }

    @Override
    /*
     * Called when a swiped notification happens.
     */
    public void onReceive(Context context, Intent intent)
    {
        intent.getIntExtra(NOTIFICATION_ID, -1);
    }

    /**
     * Routes each sensor update into the alert checks; a change to the sensor list needs no alert.
     */
    SensorManager.Callbacks mSensorCallbacks = new SensorManager.Callbacks()
    {
        @Override
        void onSensorUpdate(SensorInfo info)
        {
            checkForSensorAlerts(info);
        }

        @Override
        void onSensorListChanged()
        {
        }
    };

    ThermaLib.ClientCallbacks mDeviceCallbacks = new ThermaLib.ClientCallbacksBase()
    {
        @Override
        public void onDeviceUpdated(Device device, long timestamp)
        {
            // Updates from devices that are not ready are skipped, and their stored battery state
            // is left unchanged.
            if (device.isReady())
            {
                boolean lowBattery = device.getBatteryLevel() <= Defs.BATTERY_WARNING_LEVEL_PERCENT;
                Boolean wasLowBattery = mBatteryAlertStates.get(device.getDeviceAddress());
                // Alerts only when the level moves into the low state. With a warning level of 15,
                // readings 40, 12, 10, 30, 14 give states false, true, true, false, true, and
                // alerts fire at 12 and 14 only. A first update at 12 also alerts, because the map
                // has no entry yet.
                boolean freshAlert = !((wasLowBattery != null) && wasLowBattery);

                if (freshAlert && lowBattery)
                {
                    batteryAlert(device);
                }

                // Stored even when the level is not low, so a recovery re-arms the alert for the
                // next drop.
                mBatteryAlertStates.put(device.getDeviceAddress(), lowBattery);
            }
        }

        @Override
        public void onUnexpectedDeviceDisconnection(Device dev, String message, long timestamp)
        {
            // Goes to the two-argument overload, whose text depends on the device's transport.
            disconnectionAlert(dev, message);
        }
    };

    private void checkForSensorAlerts(SensorInfo info)
    {
        // A null info is ignored, and no notification is posted.
        if (info != null)
        {
            // Check physical faults first, before any soft faults.
            if (!checkForSensorAlert(info))
            {
                checkForSoftSensorAlert(info);
            }
        }
    }

    /**
     * Returns true only when a FAULT notification was posted, and that result stops the breach
     * check from running.
     */
    private boolean checkForSensorAlert(SensorInfo sensorInfo)
    {
        boolean ret = false;
        Sensor sensor = sensorInfo.getSensor();

        if (sensor != null)
        {
            switch (sensor.getState())
            {
                case FAULT:
                    // Uses the same tag as this sensor's breach notification but a different id,
                    // so a fault and a breach notification can both be shown. There is no content
                    // intent, so tapping does nothing and the notification stays until it is
                    // swiped away.
                    postNotification(sensor.getDevice().getDeviceAddress() + ":" + (sensor.getIndex()),
                                     Defs.NOTIFICATION_SENSOR_FAULT,
                                     null,
                                     mContext.getString(R.string.thermaq_sensor_fault),
                                     makeSensorName(sensorInfo),
                                     null);
                    ret = true;
                    break;

                default:
                    // Nothing
                    break;
            }
        }

        return ret;
    }

    private void checkForSoftSensorAlert(SensorInfo info)
    {
        // NONE, NORMAL and WARNING post nothing. Every other state reaches sensorAlert, and
        // postSensorNotification then acts only on the two breach states.
        switch (info.getAlertState())
        {
            case NONE:
            case NORMAL:
            case WARNING:
                break;

            default:
                sensorAlert(info);
                break;
        }
    }

    private void disconnectionAlert(Device dev, String msg)
    {
        int transType = dev.getTransportType();
        // A cloud device gets the check-internet text, a Bluetooth LE device gets the
        // check-Bluetooth text, and any other transport gets the generic unexpected-disconnection
        // text.
        String details = (transType == ThermaLib.Transport.WS_THERMACLOUD) ?
                mContext.getString(R.string.thermaq_check_internet) :
                (transType == ThermaLib.Transport.BLUETOOTH_LE) ?
                        mContext.getString(R.string.thermaq_check_bluetooth) :
                        mContext.getString(R.string.thermaq_unexpected_disconnection);
        // The serial number, not the display name, follows the lost-connection text and a colon.
        String title = mContext.getString(R.string.lost_connection_with_device) + ": " + dev.getSerialNumber();
        // Keyed by address alone, so a second disconnection of the same device replaces the first
        // notification.
        postNotification(dev.getDeviceAddress(), Defs.NOTIFICATION_UNEXPECTED_DISCONNECTION, makeGoToDeviceListIntent(), title, details, null);
    }

    private void sensorAlert(SensorInfo sensorInfo)
    {
        if (sensorInfo != null)
        {
            postSensorNotification(R.string.thermaq_alarm, sensorInfo);
        }
    }

    private void postSensorNotification(int titleMessageId, SensorInfo sensorInfo)
    {
        // Stays NOTIFICATION_NONE for any state other than HIGH_BREACH or LOW_BREACH, and then
        // nothing is posted.
        int notificationId = Defs.NOTIFICATION_NONE;

        switch (sensorInfo.getAlertState())
        {
            case HIGH_BREACH:
                notificationId = Defs.NOTIFICATION_HIGH_ALERT_BREACH;
                break;

            case LOW_BREACH:
                notificationId = Defs.NOTIFICATION_LOW_ALERT_BREACH;
                break;

            default:
                // Nothing to do here
                break;
        }

        if (notificationId != Defs.NOTIFICATION_NONE)
        {
            PendingIntent contentIntent = makeContentIntentForSensor(sensorInfo);
            String alertText = makeSensorAlertText(sensorInfo);
            String stateText = makeSensorStateDescription(sensorInfo);
            // A high breach and a low breach share this tag but have different ids. So a sensor
            // that moves from a high to a low breach leaves the high notification showing beside
            // the new low one.
            postNotification(sensorInfo.getDeviceAddress() + ":" + sensorInfo.getIndex(),
                             notificationId,
                             contentIntent,
                             getString(titleMessageId),
                             alertText,
                             stateText);
        }
    }

    private PendingIntent makeContentIntentForSensor(SensorInfo si)
    {
        Intent intent = new Intent(mContext, SensorListActivity.class);
        Util.storeSensorAddressInIntent(intent, SensorAddress.fromSensorInfo(si));

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addNextIntent(intent);
        // PendingIntents differ by component and request code, not by extras. So each sensor gets
        // a request code of its own, and FLAG_UPDATE_CURRENT replaces only that sensor's intent.
        return stackBuilder.getPendingIntent((si.getDeviceAddress() + ":" + si.getIndex()).hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void batteryAlert(Device dev)
    {
        postBatteryNotification(dev);
    }

    private void disconnectionAlert(Device dev)
    {
        postDeviceDisconnection(dev);
    }

    private void postBatteryNotification(Device dev)
    {
        // With a device named Fridge at 12 percent, the text reads "Fridge : Battery Level 12%";
        // the doubled percent sign prints as one.
        postNotification(dev.getDeviceAddress(),
                         Defs.NOTIFICATION_BATTERY_ALERT,
                         null,
                         getString(R.string.thermaq_battery_alert),
                         String.format("%s : Battery Level %d%%", dev.getDeviceName(), dev.getBatteryLevel()),
                         null);
    }

    private void postDeviceDisconnection(Device dev)
    {
        if (dev.getTransportType() == ThermaLib.Transport.WS_THERMACLOUD)
        {
            postNotification(dev.getDeviceAddress(),
                             Defs.NOTIFICATION_UNEXPECTED_DISCONNECTION,
                             makeGoToDeviceListIntent(),
                             getString(R.string.thermaq_check_internet),
                             dev.getDeviceName(),
                             null);
        }
        else
        {
            postNotification(dev.getDeviceAddress(),
                             Defs.NOTIFICATION_UNEXPECTED_DISCONNECTION,
                             makeGoToDeviceListIntent(),
                             getString(R.string.thermaq_unexpected_disconnection),
                             dev.getDeviceName(),
                             null);
        }
    }

    private PendingIntent makeGoToDeviceListIntent()
    {
        // KeepAliveService makes the same PendingIntent, so neither cancels the one the other holds.
        return PendingIntent.getActivity(mContext, 0, new Intent(mContext, DeviceListActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private String makeSensorAlertText(SensorInfo sensorInfo)
    {
        StringBuilder sb = new StringBuilder();
        addSensorName(sensorInfo, sb);
        return sb.toString();
    }

    /**
     * A nickname of Oven and a full name of Probe 1 give "Oven (Probe 1)". A null nickname gives
     * just the full name, while an empty nickname still takes the first branch.
     */
    private void addSensorName(SensorInfo sensorInfo, StringBuilder sb)
    {
        String nick = sensorInfo.getNickname();
        String name = sensorInfo.fullName();
        if (nick != null)
        {
            sb.append(String.format("%s (%s)", nick, name));
        }
        else
        {
            sb.append(String.format("%s", name));
        }
    }

    private String makeSensorName(SensorInfo sensorInfo)
    {
        StringBuilder sb = new StringBuilder();
        addSensorName(sensorInfo, sb);
        return sb.toString();
    }

    private void addStateDescription(SensorInfo sensorInfo, StringBuilder sb)
    {
        switch (sensorInfo.getAlertState())
        {
            case HIGH_BREACH:
                sb.append(getString(R.string.high_alarm_breach));
                break;

            case LOW_BREACH:
                sb.append(getString(R.string.low_alarm_breach));
                break;

            default:
                // Nothing
        }
    }

    /**
     * For a high breach this gives the sensor name, a newline, then the high-alarm text. For any
     * other state the string ends with the newline and nothing after it.
     */
    private String makeSensorStateDescription(SensorInfo sensorInfo)
    {
        StringBuilder sb = new StringBuilder();

        // Sensor name on the first line, alarm state on the next.
        addSensorName(sensorInfo, sb);
        sb.append("\n");
        addStateDescription(sensorInfo, sb);
        return sb.toString();
    }

    private String formatAlarmBreach(SensorInfo sensorInfo)
    {
        String current = "?";
        String alarmValue = "?";
        SensorInfo.AlertState alertState = sensorInfo.getAlertState();
        Sensor sensor = sensorInfo.getSensor();

        if (sensor != null)
        {
            float alarmLimit = Sensor.NO_VALUE;

            switch (alertState)
            {
                case HIGH_BREACH:
                    alarmLimit = sensor.getHighAlarm();
                    break;

                case LOW_BREACH:
                    alarmLimit = sensor.getLowAlarm();
                    break;

                default:
            }

            Device dev = sensor.getDevice();
            Device.Unit units = dev.getUnit();
            float autoScaleHigh = dev.getHighAutoScaleValue();
            float autoScaleLow = dev.getLowAutoScaleValue();
            current = Util.formatCelsiusInUnits(sensor.getReading(), units, autoScaleHigh, autoScaleLow);
            alarmValue = Util.formatCelsiusInUnits(alarmLimit, units, autoScaleHigh, autoScaleLow);
        }

        return String.format("Current: %s (Alarm: %s)", current, alarmValue);
    }

    private void postNotification(final String tag,
                                  final int notificationId,
                                  final PendingIntent contentPendingIntent,
                                  final String contentTitle,
                                  final String contentText,
                                  final String bigText)
    {
        // When notifications are disabled, nothing happens, and mAlertId is not advanced either.
        if (mNotificationManager.areNotificationsEnabled())
        {
            Intent intent = new Intent(ACTION_DISMISS_ALERT);
            // The extra and the request code are both the current mAlertId. FLAG_ONE_SHOT lets
            // each delete intent be sent only once.
            intent.putExtra(NOTIFICATION_ID, mAlertId);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
            builder.setSmallIcon(R.drawable.ic_alarm)
                    .setContentTitle(contentTitle)
                    .setDeleteIntent(PendingIntent.getBroadcast(mContext, mAlertId, intent, PendingIntent.FLAG_ONE_SHOT))
                    .setSound(mAlarmTone.getUri()
                    );

            // Auto-cancel is set only with a content intent, so notifications without one, such as
            // fault and battery notifications, stay after they are tapped.
            if (contentPendingIntent != null)
            {
                builder.setContentIntent(contentPendingIntent);
                builder.setAutoCancel(true);
            }

            if (contentText != null)
            {
                builder.setContentText(contentText);
            }

            if (bigText != null)
            {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
            }

            Notification notification = builder.build();
            // FLAG_INSISTENT repeats the alarm tone until the notification is cancelled or the
            // shade is opened. FLAG_ONLY_ALERT_ONCE stops a re-post under the same tag and id from
            // sounding again while the notification is still showing.
            notification.flags |= Notification.FLAG_INSISTENT | Notification.FLAG_ONLY_ALERT_ONCE;
            // Android identifies a notification by tag and id together, so re-posting the same
            // pair updates it in place.
            mNotificationManager.notify(tag, notificationId, notification);
            mAlertId++;
        }
    }

    /**
     * Pop up a warning notification about unsaved sensor data.
     *
     * @param minutes the number of minutes to be included in the text.
     * @param sensorInfo a SensorInfo object. The sensorInfo gives us things like device and sensor indices
     *                   (for the intents) and the channel name (to be included in the text).
     */
    void sensorDataWarning(int minutes, SensorInfo sensorInfo)
    {
        // Bypasses postNotification, so there is no alarm tone, delete intent or insistent flag;
        // high priority is set instead.
        if (mNotificationManager.areNotificationsEnabled()) {
            // The content intent and the action button each call makeLiveGraphPendingIntent, so
            // the two get separate request codes.
            PendingIntent contentIntent = makeLiveGraphPendingIntent(sensorInfo);
            String contentTitle = mContext.getString(R.string.data_level_warning);
            String contentText = makeDataWarningText(minutes, sensorInfo);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
            builder.setSmallIcon(R.drawable.ic_alarm)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setContentIntent(contentIntent)
                    .addAction(makeLiveGraphAction(sensorInfo))
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));

            Notification notification = builder.build();
            // Tagged with sensorInfo.toString(), so each distinct string keeps its own warning,
            // and a repeat for the same one replaces it.
            mNotificationManager.notify(sensorInfo.toString(), Defs.NOTIFICATION_SENSOR_DATA_LEVEL_WARNING, notification);
        }
    }

    /**
     * Generic warning based on level of Android memory.
     *
     * @param level the max memory warning level.
     */
    void generalMemoryWarning(int level)
    {
        // Without unsaved readings, no warning is shown at any level.
        if (SensorManager.instance(mContext).haveUnsavedReadings())
        {
            // Only COMPLETE, RUNNING_CRITICAL and MODERATE notify. Other levels, such as
            // RUNNING_LOW or UI_HIDDEN, pass silently.
            switch (level)
            {
                case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                    generalMemoryNotification();
                    break;

                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                    generalMemoryNotification();
                    break;

                case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                    generalMemoryNotification();
                    break;
            }
        }
    }

    private void generalMemoryNotification()
    {
        if (mNotificationManager.areNotificationsEnabled()) {
            PendingIntent contentIntent = makeHomePendingIntent();
            String contentTitle = mContext.getString(R.string.android_low_mem_warning);
            String contentText = mContext.getString(R.string.android_low_mem_advice);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
            builder.setSmallIcon(R.drawable.ic_alarm)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setContentIntent(contentIntent)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));

            Notification notification = builder.build();
            // Uses a null tag with the data-warning id, so repeated memory warnings replace one
            // another but never a tagged unsaved-data warning.
            mNotificationManager.notify(null, Defs.NOTIFICATION_SENSOR_DATA_LEVEL_WARNING, notification);
        }
    }

    /**
     * Create a notification action.
     * <p>
     * It will want to go to the live activity chart.
     *
     * @param sensorInfo the sensorInfo.
     * @return and Action object.
     */
    private NotificationCompat.Action makeLiveGraphAction(SensorInfo sensorInfo)
    {
        PendingIntent pendingIntent = makeLiveGraphPendingIntent(sensorInfo);
        final NotificationCompat.Action.Builder builder = new NotificationCompat.Action.Builder(R.drawable.ic_zoom_in_white_24dp, mContext.getString(R.string.go_to_live_graph), pendingIntent);
        return builder.build();
    }

    /**
     * Provide the appropriate pending intent for the live graph.
     *
     * @param sensorInfo the sensor info object.
     * @return a pending intent.
     */
    private PendingIntent makeLiveGraphPendingIntent(SensorInfo sensorInfo)
    {
        final Intent intent = intentForLiveChartActivity(sensorInfo);
        // A request code counted per call makes each PendingIntent distinct, so every call gets a
        // fresh one-shot PendingIntent, even two within the same millisecond.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        // FLAG_ONE_SHOT means each PendingIntent can be sent only once, so the content tap and the
        // action button each consume their own.
        return PendingIntent.getActivity(mContext, mLiveGraphRequestCode++, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Pending intent that goes to the sensor list / home activity.
     *
     * @return a pending intent going to the sensor list.
     */
    private PendingIntent makeHomePendingIntent()
    {
        final Intent intent = new Intent(mContext, SensorListActivity.class);
        // With request code 0, the time-based action is what makes this Intent differ from earlier
        // ones under Intent.filterEquals, so a new PendingIntent is made instead of the earlier
        // one being reused.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    private String makeDataWarningText(int minutes, SensorInfo sensorInfo)
    {
        // The resource format receives the canonical name and then the minutes, so it must take a
        // string placeholder before an integer one.
        return String.format(mContext.getString(R.string.unsaved_data_fmt), canonicalName(sensorInfo), minutes);
    }

    /**
     * A full name of Probe 1 and a nickname of Oven give "Probe 1(Oven)", with no space and in the
     * reverse order of addSensorName. The nickname is appended only when Util.isSet accepts it.
     */
    private String canonicalName(SensorInfo sensorInfo)
    {
        final StringBuilder sb = new StringBuilder(sensorInfo.fullName());
        final String nickName = sensorInfo.getNickname();

        if (Util.isSet(nickName))
        {
            sb.append("(").append(nickName).append(")");
        }

        return sb.toString();
    }

    /**
     * Return an intent for the live chart/
     * <p>
     * We need to set up the key SensorAddress parameter as a payload for activity.
     *
     * @param sensorInfo the sensorInfo
     * @return a new intent.
     */
    private Intent intentForLiveChartActivity(@NonNull SensorInfo sensorInfo)
    {
        final Intent intent = new Intent(mContext, LiveChartActivity.class);
        final Bundle args = new Bundle();
        // The address goes into a Bundle that is then merged into the extras, unlike
        // makeContentIntentForSensor, which stores it in the Intent directly.
        Util.storeSensorAddressInBundle(args, SensorAddress.fromSensorInfo(sensorInfo));
        intent.putExtras(args);
        return intent;
    }

    /**
     * Handle a system memory warning.
     * <p>
     * Reports it to analytics, then warns the user if there are unsaved readings.
     *
     * @param level the memory warning level.
     */
    void memoryAlert(int level)
    {
        // Reports to analytics on every call, whether or not any unsaved readings lead to a
        // notification.
        Analytics.getInstance().systemMemoryWarning(level);
        generalMemoryWarning(level);
    }
}
