/*
 * Reports simulated devices as if they had been found by a scan, with no hardware involved.
 * beginScan reads the registry kept by SimulatedDeviceImpl and reports each available device
 * through the callbacks straight away. The scan is completed only when stopScan is called, and
 * createDevice looks up or adds registry devices by address.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.util.Log;

import java.util.List;

// A simulation 'adapter' that reports simulated devices
class SimulationAdapter extends TransportAdapter {
    /**
     * Set by beginScan and cleared by stopScan, which is the only place a simulated scan is
     * completed.
     */
    private boolean scanning = false;

    SimulationAdapter(Context context, String logTag, TransportAdapter.AdapterCallbacks callbacks) {
        super(context, ThermaLib.Transport.SIMULATED, logTag, callbacks);
    }

    @Override
    void beginScan() {
        scanning = true;
        List<SimulatedDeviceImpl> devices = SimulatedDeviceImpl.getAllDevices();
        for (SimulatedDevice device : devices) {
            Log.d("SimulationAdapter",
                    String.format("Device <%s> is %savailable",
                            device.getSerialNumber(),
                            device.isAvailable() ? "" : "not "));
            // Devices that are not available are logged but not reported.
            if(device.isAvailable()) {
                getCallbacks().onDeviceFound(this, device);
            }
        }
    }
    @Override
    void release() {
        // Nothing that needs releasing
    }

    @Override
    boolean isEnabled() {
        return true;
    }

    // Simulated devices need no access request, so the request is answered at once.
    @Override
    void requestService(String appKey) {
        getCallbacks().onServiceRequestComplete(this, false,
                "access does not need to be requested for this service", null);
    }

    @Override
    boolean stopScan() {
        boolean result = false;
        if (scanning) {
            scanning = false;
            // nothing to stop
            result = true;
            // The count is every registered device, including ones not reported. Example: with 3
            // registered and 1 unavailable, beginScan reports 2 and completeScan gets 3.
            completeScan(ThermaLib.ScanResult.SUCCESS, SimulatedDeviceImpl.getAllDevices().size());
        }
        return result;
    }

    @Override
    Device createDevice(Context context, String deviceAddress) {
        // An unknown or null address adds a new simulated device with a generated address, rather
        // than failing.
        return SimulatedDeviceImpl.getOrCreate(context, deviceAddress);
    }
}
