/*
 * Discovers Bluetooth LE devices through the platform adapter and reports each newly seen address
 * to the transport callbacks. beginScan checks the adapter, clears the per-scan address set and
 * hands off to the subclass's startScanning. The subclass's scan callback feeds onDeviceFound,
 * which reports each address once per scan as a BleDevice. stopScan asks the subclass to stop,
 * then onScanComplete updates the state of stored devices on this transport from that same set and
 * reports the total. The adapter field is set during construction and cleared by release, and
 * isEnabled gates every scan on it.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.galnorio.thermalib.ble.ScanRecord;

/**
 * A base class for BLE scanners
 *
 * Contains the code essential for scanning for devices. Specialized subclasses encapsulate
 * the code required to talk to specific Android BLE implementations.
 */
abstract class BleScanner extends TransportAdapter {
    /**
     * Stays null when no Bluetooth service exists or LE is missing, and after release; a present
     * but switched-off adapter is kept, so isEnabled can turn true once Bluetooth is switched on.
     */
    protected BluetoothAdapter adapter = null;
    private boolean scanning = false;
    /**
     * Addresses seen in the current scan, used both to report each device once and, at completion,
     * to decide which stored devices are still in range.
     */
    private Set<String> foundAddresses = new HashSet<>();

    /**
     * The verbose flag does not change the result: every scanner built here is a CompatScanner.
     */
    static TransportAdapter create(Context context, TransportAdapter.AdapterCallbacks callbacks, boolean verbose) {
        return new CompatScanner(context, callbacks);
    }

    /**
     * Calls initAdapter, which subclasses override, so the override runs before the subclass's
     * own field initializers.
     */
    private BleScanner(Context context, String logTag, TransportAdapter.AdapterCallbacks callbacks) {
        super(context, ThermaLib.Transport.BLUETOOTH_LE, logTag, callbacks);
        initAdapter();
    }

    /**
     * Looks up the default adapter only when the Bluetooth system service exists and shows a short
     * toast for each problem found. If LE is not supported, the adapter is dropped even though
     * Bluetooth is on.
     */
    protected void initAdapter() {
        Context context = getContext();
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (null == adapter || !adapter.isEnabled()) {
                Toast.makeText(context, "Bluetooth is not enabled", Toast.LENGTH_SHORT).show();
            } else {
                if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    Toast.makeText(context, "Bluetooth LE is not available", Toast.LENGTH_SHORT).show();
                    adapter = null;
                }
            }
        }
    }

    @Override
    void release() {
        // After this, isEnabled returns false, so beginScan reports FAILURE_UNSPECIFIED instead of
        // scanning.
        adapter = null;
    }

    @Override
    boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Returns true only when a scan started by beginScan() was running. It then reports SUCCESS
     * through onScanComplete.
     */
    @Override
    final boolean stopScan() {
        boolean result = false;
        if (scanning) {
            stopScanning();
            scanning = false;
            onScanComplete(ThermaLib.ScanResult.SUCCESS);
            result = true;
        }
        return result;
    }

    /**
     * Each address is reported once per scan. The set is emptied only when beginScan() starts a new
     * scan.
     */
    protected void onDeviceFound(BluetoothDevice device, ScanRecord scanRecord) {
        if (!foundAddresses.contains(device.getAddress())) {
            foundAddresses.add(device.getAddress());
            BleDevice bleDevice = new BleDevice(getContext(), device, scanRecord);
            getCallbacks().onDeviceFound(this, bleDevice);
        }
    }

    /**
     * Connecting and connected stored devices are left alone. Others become DISCONNECTED if seen
     * in this scan and UNAVAILABLE if not. Example: stored A CONNECTED, B seen, C not seen gives A
     * unchanged, B DISCONNECTED, C UNAVAILABLE, and completeScan gets 1.
     */
    protected void onScanComplete(ThermaLib.ScanResult result) {
        scanning = false;
        // Only devices already stored for the Bluetooth LE transport are checked, so a device seen
        // only in this scan is not touched here.
        List<Device> oldDevices = Utils.getDevicesByTransport(getContext(), getTransportType());
        for (Device oldDevice : oldDevices) {
            boolean isFoundThisScan = foundAddresses.contains(oldDevice.getDeviceAddress());
            Device.ConnectionState connectionState = oldDevice.getConnectionState();
            switch (connectionState) {
                case CONNECTING:
                case CONNECTED:
                    break;
                default:
                    // Only a ManagedDevice exposes setConnectionState, so other Device types keep
                    // whatever state they had.
                    if(oldDevice instanceof ManagedDevice) {
                        ManagedDevice managedDevice = (ManagedDevice)oldDevice;
                        managedDevice.setConnectionState(isFoundThisScan ? Device.ConnectionState.DISCONNECTED
                                : Device.ConnectionState.UNAVAILABLE, System.currentTimeMillis());
                    }
                    break;
            }
        }
        completeScan(result, foundAddresses.size());
    }

    abstract boolean startScanning();
    abstract void stopScanning();

    @Override
    Device createDevice(Context context, String deviceAddress) {
        // Builds a device from its address alone, without scanning, so no scan record is available
        // and null is passed.
        BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(deviceAddress);
        return new BleDevice(context, bluetoothDevice, null);
    }

    @Override
    final void beginScan() {
        // Fails at once with zero devices, so a caller waiting for completion still gets a result.
        if (!isEnabled()) {
            Toast.makeText(getContext(), "Bluetooth not enabled", Toast.LENGTH_SHORT).show();
            completeScan(ThermaLib.ScanResult.FAILURE_UNSPECIFIED, 0);
        } else if (!scanning) {
            scanning = true;
            foundAddresses.clear();
            startScanning();
        }
    }

    /**
     * Scans through the adapter's LeScanCallback API, which passes raw advertisement bytes that
     * are parsed here.
     */
    private static class CompatScanner extends BleScanner {
        private BluetoothAdapter.LeScanCallback leScanCallback;

        CompatScanner(Context context, TransportAdapter.AdapterCallbacks callbacks) {
            super(context, "Bluetooth LE Scanner(Compat)", callbacks);
        }

        @Override
        protected void initAdapter() {
            super.initAdapter();
            // leScanCallback has no initializer, so this value, assigned during the super
            // constructor, is kept. The same instance must reach stopLeScan as was given to
            // startLeScan.
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecordData) {
                    ScanRecord sr = ScanRecord.parseFromBytes(scanRecordData);
                    // Only advertisements carrying manufacturer-specific data under ID 886 are
                    // passed on. Others are dropped before the address set, so they never count
                    // toward the scan total or the availability check.
                    if(hasManufacturerData(sr)) {
                        onDeviceFound(device, sr);
                    }
                }
            };
        }


        private boolean hasManufacturerData(ScanRecord scanRecord) {
            return scanRecord.getManufacturerSpecificData(886) != null;
        }


        @Override
        protected boolean startScanning() {
            // Short-circuits on a disabled adapter, so startLeScan is not called and false is
            // returned.
            return isEnabled() && adapter.startLeScan(leScanCallback);
        }

        @Override
        protected void stopScanning() {
            // Skipped when disabled, so a stop after release does not touch the null adapter.
            if (isEnabled()) {
                adapter.stopLeScan(leScanCallback);
            }
        }
    }
}
