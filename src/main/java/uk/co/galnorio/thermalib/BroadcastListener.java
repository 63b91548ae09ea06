/*
 * Decodes one broadcast Intent for a client. The action suffix after the shared prefix names the
 * event, and extras keyed with the same prefix carry its values. Events that are not about a
 * listed device are handled in the first switch. The rest resolve their address through ThermaLib
 * before the second switch.
 */
package uk.co.galnorio.thermalib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the library's local broadcasts (IntentActions) for one registered client and turns
 * them into ClientCallbacks calls. Device events are looked up by address and dropped when the
 * device is not (or no longer) in the device list.
 */
class BroadcastListener extends BroadcastReceiver {

    /**
     * Actions and extra keys share this prefix; any other action is ignored.
     */
    private static final String PREFIX = "uk.co.galnorio.thermalib.";

    private final ThermaLib.ClientCallbacks callbacks;
    private final String tag;

    BroadcastListener(ThermaLib.ClientCallbacks callbacks, String tag) {
        this.callbacks = callbacks;
        this.tag = tag;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null || !action.startsWith(PREFIX)) {
            return;
        }
        String event = action.substring(PREFIX.length());
        // If the sender put no timestamp, the time of receipt is used.
        long timestamp = intent.getLongExtra(PREFIX + "ts", System.currentTimeMillis());
        String message = intent.getStringExtra(PREFIX + "rqfailmsg");
        // A missing result flag counts as failure.
        boolean ok = intent.getBooleanExtra(PREFIX + "rqok", false);

        switch (event) {
            // Deletion passes the address and transport instead of a Device.
            case "ddel":
                callbacks.onDeviceDeleted(intent.getStringExtra(PREFIX + "daddr"),
                        intent.getIntExtra(PREFIX + "dtrntyp", ThermaLib.Transport.UNKNOWN));
                return;
            case "dscncmplt":
                callbacks.onScanComplete(intent.getIntExtra(PREFIX + "dscnerrnum", 0),
                        intent.getIntExtra(PREFIX + "dcount", 0));
                return;
            case "dscnerr":
                // Scan errors are only logged, tagged with this client's tag.
                Log.w("ThermaLib", tag + ": " + message);
                return;
            case "svrqcmpl":
                callbacks.onRequestServiceComplete(
                        intent.getIntExtra(PREFIX + "dtrntyp", ThermaLib.Transport.UNKNOWN), ok, message,
                        intent.getStringExtra(PREFIX + "apky"));
                return;
            default:
                break;
        }

        // A missing or unknown address drops the event.
        Device device = ThermaLib.instance(context).getDeviceWithAddress(intent.getStringExtra(PREFIX + "daddr"));
        if (device == null) {
            return;
        }

        switch (event) {
            case "dnew":
                callbacks.onNewDevice(device, timestamp);
                break;
            case "dvrqaccmpl":
                callbacks.onDeviceAccessRequestComplete(device, ok, message);
                break;
            case "dvrvaccmpl":
                callbacks.onDeviceRevokeRequestComplete(device, ok, message);
                break;
            case "remotesc":
                callbacks.onRemoteSettingsChange(device);
                break;
            case "dcnxchng":
                callbacks.onDeviceConnectionStateChanged(device,
                        Device.ConnectionState.valueOf(intent.getStringExtra(PREFIX + "dstate")), timestamp);
                break;
            case "dupd":
                callbacks.onDeviceUpdated(device, timestamp);
                break;
            case "drdy":
                callbacks.onDeviceReady(device, timestamp);
                break;
            case "dbat":
                callbacks.onBatteryLevelReceived(device, intent.getIntExtra(PREFIX + "dbatlvl", 0), timestamp);
                break;
            case "unxdscn":
                callbacks.onUnexpectedDeviceDisconnection(device, intent.getStringExtra(PREFIX + "dmsgtxt"), timestamp);
                break;
            case "dmsg":
                callbacks.onMessage(device, intent.getStringExtra(PREFIX + "dmsgtxt"), timestamp);
                break;
            case "dnot":
                // A missing id gives 0, and the payload is null when no payload extra was sent.
                callbacks.onDeviceNotificationReceived(device, intent.getIntExtra(PREFIX + "dnotid", 0),
                        intent.getByteArrayExtra(PREFIX + "dnotpl"), timestamp);
                break;
            case "drssi":
                // Without the extra, RSSI_UNAVAIL is passed.
                callbacks.onRssiUpdated(device, intent.getIntExtra(PREFIX + "drssival", Device.RSSI_UNAVAIL));
                break;
            case "drfrcmplt":
                callbacks.onRefreshComplete(device, timestamp);
                break;
            default:
                break;
        }
    }
}
