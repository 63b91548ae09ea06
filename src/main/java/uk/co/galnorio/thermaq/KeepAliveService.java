/*
 * Keeps the app running as a foreground service with an ongoing notification while any device is
 * connected or connecting, or while unsaved data exists, and leaves the foreground otherwise. On
 * creation it counts devices and picks a mode. After that, callbacks registered with ThermaLib run
 * updateForegroundOrBackground on every connection change or device update. It caches the device
 * count and unsaved time, and re-posts the notification only when the count changes or the unsaved
 * time crosses a whole minute. Start intents carry one of two actions: disconnect every device,
 * sent from the notification's button, or recompute the notification.
 */
package uk.co.galnorio.thermaq;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;

public final class KeepAliveService extends Service {

    private static String TAG = KeepAliveService.class.getSimpleName();
    /**
     * Clients that bind in the same process call getService on this to get the running instance
     * directly.
     */
    private final IBinder mBinder = new LocalBinder();
    private ThermaLib mThermaLib;
    /**
     * Count of CONNECTED or CONNECTING devices from the last check, compared with a fresh count to
     * decide whether to rebuild the notification.
     */
    private int mNumberOfConnectedDevices;
    /**
     * Total unsaved time in milliseconds from the last check; only changes in whole minutes cause
     * a rebuild.
     */
    private long mUnsavedMillis = 0;
    /**
     * Lets updateForegroundOrBackground call background() only when the service is actually in the
     * foreground.
     */
    private boolean mIsInForeground = false;

    /**
     * Package-visible so other classes can start the service with this action to force a
     * recompute.
     */
    static final String ACTION_RECOMPUTE_NOTIFICATION = "uk.co.galnorio.thermaq.ntrcmp";
    private static final String ACTION_DISCONNECT_ALL = "dxall";

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setupThermaLib();
        // mUnsavedMillis is still 0 here, so this first choice depends on the device count alone.
        mNumberOfConnectedDevices = getNumberOfConnectedDevices();
        if (mNumberOfConnectedDevices > 0) {
            foreground();
        } else {
            background();
        }
    }

    private void setupThermaLib() {
        mThermaLib = TL.get(this);
        mThermaLib.registerCallbacks(new ThermaLib.ClientCallbacksBase() {
            @Override
            public void onDeviceConnectionStateChanged(Device device, Device.ConnectionState newConnectionState, long timestampMillis) {
                updateForegroundOrBackground();
            }

            @Override
            public void onDeviceUpdated(Device device, long timestampMillis) {
                updateForegroundOrBackground();
            }
        }, TAG);
    }

    /**
     * Reads the new count and unsaved time, then compares them with the cached values. Example:
     * unsaved time going from 119000 to 121000 ms changes the minutes from 1 to 2, so the
     * notification is re-posted; going from 121000 to 150000 stays at 2, so nothing is done.
     */
    private void updateForegroundOrBackground() {
        long oldUnsavedMillis = mUnsavedMillis;
        int oldNumberOfConnectedDevices = mNumberOfConnectedDevices;

        mNumberOfConnectedDevices = getNumberOfConnectedDevices();
        mUnsavedMillis = SensorManager.instance(this).totalUnsavedTime();

        if (mUnsavedMillis <= 0 && mNumberOfConnectedDevices <= 0) {
            if (mIsInForeground) {
                background();
            }
        } else if (oldNumberOfConnectedDevices != mNumberOfConnectedDevices) {
            foreground();
        } else {
            // Integer division truncates to whole minutes, matching the figure shown in the
            // notification text.
            int oldUnsavedMinutes = (int) (oldUnsavedMillis / 60000L);
            int unsavedMinutes = (int) (mUnsavedMillis / 60000L);
            if (oldUnsavedMinutes != unsavedMinutes) {
                foreground();
            }
        }
    }

    private int getNumberOfConnectedDevices() {
        int newNumberOfConnectedDevices = 0;
        for (Device device : mThermaLib.getDeviceList()) {
            switch (device.getConnectionState()) {
                // CONNECTING counts too, so the notification and its disconnect button appear as
                // soon as a connection starts; other states match no case and are skipped.
                case CONNECTED:
                case CONNECTING:
                    newNumberOfConnectedDevices++;
            }
        }
        return newNumberOfConnectedDevices;
    }

    private void foreground() {
        mIsInForeground = true;
        startForeground(Defs.KEEP_ALIVE_NOTIFICATION_ID, buildNotification());
    }

    /**
     * The same text serves as the collapsed line and the expanded BigTextStyle body. Tapping opens
     * DeviceListActivity, and the ongoing flag stops the user swiping the notification away.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder
                .setSmallIcon(R.drawable.ic_alarm)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(makeConnectedDeviceCountString() + makeUnsavedDataTimeString()))
                .setContentText(makeConnectedDeviceCountString() + makeUnsavedDataTimeString())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, DeviceListActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true);
        if (mNumberOfConnectedDevices > 0) {
            builder.addAction(makeDisconnectAllAction());
        }
        return builder.build();
    }

    private NotificationCompat.Action makeDisconnectAllAction() {
        return new NotificationCompat.Action.Builder(
                android.R.drawable.ic_delete,
                getString(R.string.disconnect_all_devices),
                PendingIntent.getService(this, 0, makeIntent(ACTION_DISCONNECT_ALL), PendingIntent.FLAG_CANCEL_CURRENT))
                .build();
    }

    private Intent makeIntent(String action) {
        // Explicit intent aimed at this service, so the PendingIntent delivers the action back to
        // onStartCommand.
        Intent i = new Intent(this, getClass());
        i.setAction(action);
        return i;
    }

    private String makeConnectedDeviceCountString() {
        return mNumberOfConnectedDevices == 1 ?
            getString(R.string.one_device_connected) :
            String.format(getString(R.string.n_devices_connected), mNumberOfConnectedDevices);
    }

    private String makeUnsavedDataTimeString() {
        // Example: 150000 ms gives "2 mins"; the figure is shown even when it is 0.
        return String.format(", app has %d mins of unsaved data.", (mUnsavedMillis / 60000L));
    }

    private void background() {
        mIsInForeground = false;
        // Passing true also removes the notification.
        stopForeground(true);
    }

    /**
     * Only requests disconnection; the notification changes later, when the resulting callbacks or
     * a recompute run the update.
     */
    private void disconnectAllDevices() {
        for (Device device : mThermaLib.getDeviceList()) {
            switch (device.getConnectionState()) {
                case CONNECTED:
                case CONNECTING:
                    device.requestDisconnection();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The system restarts a sticky service with a null intent, so the null checks cover that
        // case.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_DISCONNECT_ALL)) {
                    disconnectAllDevices();
                } else if (action.equals(ACTION_RECOMPUTE_NOTIFICATION)) {
                    updateForegroundOrBackground();
                }
            }
        }
        return START_STICKY;
    }

    public class LocalBinder extends Binder {
        public KeepAliveService getService() { return KeepAliveService.this; }
    }

}
