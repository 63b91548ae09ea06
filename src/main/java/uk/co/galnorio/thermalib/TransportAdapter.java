package uk.co.galnorio.thermalib;

import android.content.Context;
import android.os.Handler;

/**
 * Base class for adapter between Thermalib and the bluetooth/ble etc. interfaces.
 * Derived classes deal with the transport specific code.
 * A scan started through startScan is stopped via onScanTimeout after the requested timeout,
 * unless it completes first.
 */

abstract class TransportAdapter {

  /**
   * For reporting results of this adapter's operations
   */
  interface AdapterCallbacks {
    void onServiceRequestComplete(TransportAdapter adapter, boolean succeeded, String message, String appKey);
    void onScanComplete(TransportAdapter adapter, int transportScanErrNum, int deviceCount);
    void onDeviceFound(TransportAdapter adapter, Device d);
    void onAccessRequestComplete(TransportAdapter adapter, Device d, boolean succeeded, String message);
    void onAccessRevokeComplete(TransportAdapter adapter, Device d, boolean succeeded, String message);
    void onRemoteStateChanged(TransportAdapter adapter, Device d);
  }

  private final Context  context;
  private final AdapterCallbacks callbacks;
  private final String  name;
  private final int transportType;

  private ThermaLib.ScanCompletionHandler scanCallback;
  private Handler timeoutHandler;

  private boolean scanning = false;

  TransportAdapter(Context context, int transportType, String name, AdapterCallbacks callbacks) {
    this.context = context;
    this.name = name;
    this.callbacks = callbacks;
    this.transportType = transportType;
  }

  private void onScanTimeout() {
    // The handler reference is dropped before stopScan, leaving the rest of the shutdown to the
    // subclass.
    if(timeoutHandler != null) {
      timeoutHandler.removeCallbacks(timeoutTask);
      timeoutHandler = null;
    }
    stopScan();
  }

  abstract boolean isEnabled();
  abstract Device createDevice(Context context, String address);
  abstract void beginScan();
  abstract boolean stopScan();
  abstract void release();

  protected final Context getContext() { return context; }
  protected final AdapterCallbacks getCallbacks() { return callbacks; }
  protected final String getName() { return name; }

  /**
   * A scan started through startScan reports to its completion handler, cancels its timeout and
   * clears the scanning state. Any other completion goes to the manager callbacks as
   * ThermaLib.SUCCESS (0) for SUCCESS and ThermaLib.FAILURE (-1) for any other result.
   */
  protected final void completeScan(ThermaLib.ScanResult result, int numberOfDevices) {
    if(scanning) {
      if(timeoutHandler != null) {
        timeoutHandler.removeCallbacks(timeoutTask);
        timeoutHandler = null;
      }
      if(scanCallback != null) {
        scanCallback.onScanComplete(this.transportType, result, "", numberOfDevices);
      }
      scanning = false;
      scanCallback = null;
    } else {
      getCallbacks().onScanComplete(
          this,
          result == ThermaLib.ScanResult.SUCCESS ? ThermaLib.SUCCESS : ThermaLib.FAILURE,
          numberOfDevices
      );
    }
  }

  void requestService(final String appKey) {
    // The default reports success at once, with a null message and a null app key.
    getCallbacks().onServiceRequestComplete(this, true, null, null);
  }

  void requestAccess(Device d, Object o) {
    getCallbacks().onAccessRequestComplete(this, d, true, null);
  }

  void revokeAccess(Device d) {
    getCallbacks().onAccessRevokeComplete(this, d, true, null);
  }

  boolean isServiceConnected() {
    return true;
  }

  int getTransportType() {
    return this.transportType;
  }

  /**
   * Held in a field so the same instance can be posted and later removed.
   */
  private final Runnable timeoutTask = new Runnable() {
    @Override
    public void run() {
      onScanTimeout();
    }
  };

  boolean startScan(int transportType, int timeoutInSeconds, ThermaLib.ScanCompletionHandler completionHandler) {
    boolean started = false;

    // Failures are reported to the handler synchronously, before false is returned.
    if(!isServiceConnected()) {
      completionHandler.onScanComplete(transportType, ThermaLib.ScanResult.FAILURE_SERVICE_NOT_CONNECTED, context.getString(R.string.scan_failed_service_not_connected), 0);
    } else if(scanning) {
      completionHandler.onScanComplete(transportType, ThermaLib.ScanResult.FAILURE_SCAN_IN_PROGRESS, context.getString(R.string.scan_failed_already_scanning), 0);
    } else {
      // Only completeScan clears this flag, and onScanTimeout only calls stopScan. Until a
      // subclass calls completeScan, later calls report FAILURE_SCAN_IN_PROGRESS.
      scanning = true;
      scanCallback = completionHandler;

      timeoutHandler = new Handler();
      // Seconds to milliseconds: 10 becomes 10000. The int product overflows above 2147483
      // seconds.
      timeoutHandler.postDelayed(timeoutTask, timeoutInSeconds * 1000);

      beginScan();
      started = true;
    }

    return started;
  }
}
