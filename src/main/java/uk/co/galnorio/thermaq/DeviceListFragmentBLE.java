/*
 * Bluetooth LE version of the device list. A scan runs only if location permission (coarse or
 * fine) is granted and Bluetooth is on. Each failed check shows a dialog that can start a system
 * request. The answers arrive in onRequestPermissionsResult and onActivityResult, which check
 * again and scan. On resume it scans automatically when it is the current tab and the delegate
 * allows it.
 */
package uk.co.galnorio.thermaq;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import uk.co.galnorio.thermalib.ThermaLib;

public class DeviceListFragmentBLE extends DeviceListFragment {
    private static final String TAG = "BluetoothDev";

    /**
     * The two request codes tell the permission result and the enable-Bluetooth result apart in
     * their callbacks.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 0;
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;

    public static DeviceListFragmentBLE newInstance() {
        return new DeviceListFragmentBLE();
    }

    public DeviceListFragmentBLE() {
        super(ThermaLib.Transport.BLUETOOTH_LE, R.layout.fragment_device_list);
    }

    @Override
    protected int connectionUnavailableErrorStringId() {
        return R.string.cnx_not_available_ble;
    }

    @Override
    protected int deviceUnavailableDialogStringId() {
        return R.string.dev_unavailable_ble;
    }

    /**
     * Location is checked first, and Bluetooth only once location is granted, so each call shows
     * at most one dialog. In both failure cases it returns false, and attemptScan then reports
     * scanCompleted.
     */
    @Override
    protected boolean checkPermissions() {
        boolean ok = checkLocationPermission();
        if (ok) {
            ok = checkBlueToothEnabled();
            if (!ok) {
                bluetoothEnableDialog();
            }
        }
        return ok;
    }

    @Override
    public void onResume() {
        super.onResume();
        // super.onResume has already refreshed the list. Scanning starts only when this is the tab
        // being shown and the delegate asks for scan-on-start.
        if (mDelegate.isCurrentFragment(this)) {
            if (mDelegate.getAttemptScanOnStart()) {
                attemptScan();
            }
        }
    }

    // ***** Location permission griff

    private boolean checkLocationPermission() {
        boolean granted = isLocationPermissionGranted();
        if (!granted) {
            locationPermissionDialog();
        }
        return granted;
    }

    private void requestPermissionsFromSystem() {
        requestPermissions(
                new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},
                MY_PERMISSIONS_REQUEST_LOCATION);
    }

    /**
     * Either location permission alone counts as granted.
     */
    private boolean isLocationPermissionGranted() {
        // The values are from PackageManager: PERMISSION_GRANTED = 0; PERMISSION_DENIED = -1
        int grantedCoarse = ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
        int grantedFine = ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION);
        return (grantedCoarse == PackageManager.PERMISSION_GRANTED) || (grantedFine == PackageManager.PERMISSION_GRANTED);
    }

    // ***** Bluetooth enabled griff

    private boolean checkBlueToothEnabled() {
        boolean ret = false;
        // Returns false when there is no Bluetooth manager or adapter, as well as when Bluetooth
        // is off.
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                ret = bluetoothAdapter.isEnabled();
            }
        }
        return ret;
    }

    /**
     * Called with the outcome of the request to enable Bluetooth; scans if it was enabled.
     *
     * @param resultCode Result code for requestCode from the request. See AppCompatActivity.onActivityResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a RESULT_OK answer to the enable request leads to a scan. The checks run again
        // before attemptScan, so missing permission shows its dialog again.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK) {
            if (checkPermissions()) {
                attemptScan();
            }
        }
    }

    /**
     * Cancel just closes the dialog; no request is made and no scan starts.
     */
    private void locationPermissionDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle("Permissions")
                .setMessage(R.string.permissions_warning)
                .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissionsFromSystem();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    private void bluetoothEnableDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.bluetooth)
                .setMessage(R.string.bluetooth_warning)
                .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        requestSystemEnablesBluetooth();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // Any single granted permission is enough, matching isLocationPermissionGranted. If
                // none is granted, or the results are empty, nothing happens.
                for (int perm : grantResults) {
                    // If any permission is granted, it is enough
                    if (perm == PackageManager.PERMISSION_GRANTED) {
                        if (checkPermissions()) {
                            attemptScan();
                        }
                        return;
                    }
                }
                break;
            }
        }
    }

    private void requestSystemEnablesBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's answer comes back through onActivityResult with REQUEST_ENABLE_BLUETOOTH.
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
    }

    /**
     * getString throws IllegalStateException when the fragment is not attached; in that case "" is
     * returned.
     */
    @Override
    String getTransportTypeString() {
        String s = "";
        try {
            s = getString(R.string.ble_device_type);
        } catch (IllegalStateException ignore) {
            // Ignore
        }
        return s;
    }
}
