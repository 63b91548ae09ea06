/*
 * Collects a serial number and pairing key, normalises both through WiFiSetupUtils, then finds or
 * creates a device for that serial on the cloud transport and asks ThermaLib to grant access with
 * the key. The answer arrives later through the callbacks registered in onAttach. On success the
 * fragment reports to the parent Delegate and closes the host activity. On failure it shows a
 * dialog and logs when the dialog is dismissed, leaving the form open for another try. mMessage
 * carries the status text between sending the request and getting its outcome.
 */
package uk.co.galnorio.thermaq;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;

public class WiFiDeviceAddFragment extends ThermaQFragment implements
        View.OnClickListener {

    public static WiFiDeviceAddFragment instance() {
        return new WiFiDeviceAddFragment();
    }

    /**
     * Implemented by the parent fragment to learn the outcome; reason is the message that finish
     * was given.
     */
    interface Delegate {
        void onWiFiAddFinished(boolean succeeded, @Nullable String reason);
    }
    /**
     * Set only when the parent fragment implements Delegate; otherwise it stays null and finish
     * skips the report.
     */
    private Delegate mDelegate;

    private TextView mSerialNumberField;
    private TextView mPairingKeyField;

    private static final String TAG = "AddWifiDevice";
    /**
     * Status line for progress text; setMessage tolerates it being null before onCreateView runs
     * or when the layout lacks the view.
     */
    private TextView mMessage;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Null when the fragment sits directly in an activity; instanceof is false for null, so no
        // delegate is kept.
        Fragment parent = getParentFragment();
        if (parent instanceof Delegate) {
            mDelegate = (Delegate) parent;
        }

        // Register to receive success / failure of the device access requests.
        setThermaLibCallbacks(new ThermaLib.ClientCallbacksBase() {
            @Override
            public void onDeviceAccessRequestComplete(final Device device, boolean success, @Nullable final String errorMessage) {
                if (success) {
                    Toast.makeText(getContext(), "successfully paired device", Toast.LENGTH_SHORT).show();
                    // finish clears the status line, informs the delegate and closes the activity;
                    // no failure toast appears because succeeded is true.
                    finish(true, "paired");
                } else {
                    // Closing the dialog, with OK or otherwise, reports the failure once through
                    // failedToPair. The screen stays open so the user can correct the entries and
                    // try again.
                    new AlertDialog.Builder(getContext())
                            .setTitle("Device pairing failed")
                            .setMessage("Possible reasons include : \n\n - The Serial or Pairing key is wrong. \n - Your mobile device is not connected to the internet. \n- A system error")
                            .setPositiveButton(android.R.string.ok, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    failedToPair(device, errorMessage);
                                }
                            })
                            .create().show();
                }
            }
        }, TAG);
    }

    @Override
    @Nullable public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_wifi_device, null);
        registerButton(view, R.id.wifiPairButton);
        registerButton(view, R.id.cancelButton);
        mSerialNumberField = (TextView) view.findViewById(R.id.serialNumber);
        mPairingKeyField = (TextView) view.findViewById(R.id.pairingKey);

        mMessage = (TextView) view.findViewById(R.id.pairingMsg);

        return view;
    }

    /**
     * A button missing from the layout is skipped rather than failing, so the layout may omit
     * either one.
     */
    private void registerButton(View parent, int buttonId) {
        View button = parent.findViewById(buttonId);
        if (button != null) {
            button.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelButton:
                // Cancel closes the activity without calling the delegate, so the parent receives
                // no outcome.
                getActivity().finish();
                break;
            case R.id.wifiPairButton:
                tryPairing(mSerialNumberField.getText().toString(), mPairingKeyField.getText().toString());
                break;
        }
    }

    /**
     * Clears the status line and reports to the delegate before the activity closes, then toasts
     * msg only on failure; for example, finish(false, ...) for a device that could not be created
     * shows that string.
     */
    private void finish(boolean succeeded, String msg) {
        setMessage("");
        if (mDelegate != null) {
            mDelegate.onWiFiAddFinished(succeeded, msg);
        }
        if (!succeeded) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
        getActivity().finish();
    }

    private void tryPairing(String rawSerial, String rawKey) {
        // Both checks run before either result is tested, so an entry with a bad serial and a bad
        // key shows two dialogs and records two validation events; nothing further happens unless
        // both return non-null.
        String serialNumber = checkSerialNumber(rawSerial);
        String pairingKey = checkPairingKey(rawKey);

        if (serialNumber != null && pairingKey != null) {

            // The normalised serial, for example "12345678", serves as the device address on the
            // cloud transport, so the lookup finds a device already made for the same serial.
            String wifiDeviceId = serialNumber;
            int wifiTransport = ThermaLib.Transport.WS_THERMACLOUD;

            Device device = getThermaLib().getDeviceWithAddressAndTransport(wifiDeviceId, wifiTransport);

            // If a device object already exists with this ID, reuse it, otherwise
            // create one.
            if (null == device) {
                device = getThermaLib().createDevice(getContext(), wifiDeviceId, wifiTransport);
            }

            // If the device could not even be created, we could not even attempt
            // linking it. This is an unexpected failure scenario.
            if (null == device) {
                finish(false, getString(R.string.device_could_not_be_created));
            } else {
                try {
                    // Start a transaction that attempts to link the device.
                    setMessage(getString(R.string.pairing_dots));
                    // Returns before the outcome is known; the result comes back through
                    // onDeviceAccessRequestComplete in the callbacks registered in onAttach.
                    getThermaLib().requestDeviceAccess(device, pairingKey);
                } catch (Exception x) {
                    // The attempt to link the device just made could not be
                    // started. We treat this as a normal connection failure scenario here
                    // rather than an exceptional one.
                    String message = x.getMessage();
                    // This only logs and records the failure; the form stays open and the status
                    // line switches to the could-not-pair text.
                    failedToPair(device, message);
                    setMessage(getString(R.string.could_not_pair));

                }
            }
        }
    }



    /**
     * Records a failed pairing event and logs it, naming the device by serial number, else by
     * address, else by a placeholder, with a placeholder reason when message is null. It closes
     * nothing, so each caller decides what the screen does next.
     */
    private void failedToPair(Device device, String message) {
        Analytics.getInstance().pairDeviceWithApp("Failed");
        String deviceAddress = device.getDeviceAddress();
        String serial = device.getSerialNumber();
        Log.e(TAG, String.format("Device %s failed to pair - %s", serial != null ? serial : deviceAddress != null ? deviceAddress : "<unknown id>", message != null ? message : "unknown reason"));
    }

    /**
     * Guarded because the status view is null until onCreateView looks it up.
     */
    private void setMessage(String s) {
        if (mMessage!=null) {
            mMessage.setText(s);
        }
    }

    /**
     * Returns the normalised key, or null after recording a validation event and showing an
     * invalid-key dialog.
     */
    @Nullable
    private String checkPairingKey(String rawKey) {
        String ret = WiFiSetupUtils.normalisePairingKey(rawKey);
        if (ret == null) {
            Analytics.getInstance().pairDeviceWithApp("Validation error");
            new android.support.v7.app.AlertDialog.Builder(getContext())
                    .setMessage(R.string.invalid_pairing_key)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        }
        return ret;
    }

    /**
     * Same contract as checkPairingKey, applied to the serial number: a null result means the user
     * has already been told.
     */
    @Nullable
    private String checkSerialNumber(String rawSerial) {
        String ret = WiFiSetupUtils.normaliseSerialNumber(rawSerial);
        if (ret == null) {
            Analytics.getInstance().pairDeviceWithApp("Validation error");
            new android.support.v7.app.AlertDialog.Builder(getContext())
                    .setMessage(R.string.invalid_serial_number)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        }
        return ret;
    }

}
