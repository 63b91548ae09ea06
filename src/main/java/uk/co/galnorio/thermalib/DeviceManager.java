package uk.co.galnorio.thermalib;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class responsible for maintaining the ThermaLib device list and managing scans
 */

class DeviceManager extends ThermaLib implements TransportAdapter.AdapterCallbacks {

  /**
   * Application context handed in by getOrCreateInstance; acquireWakeLock and getAdapter both read
   * it.
   */
  private Context appContext;
  private PowerManager.WakeLock wakeLock;
  private boolean                               verbose;

  /**
   * Both collections are updated together by addDevice and deleteDevice. Their concurrent types
   * let deviceCount and other readers iterate while adapter callbacks add devices, without
   * locking; list iteration sees a snapshot.
   */
  private final Map<String, Device> devicesByAddress = new ConcurrentHashMap<>();
  private final List<Device>        devices          = new CopyOnWriteArrayList<>();

  /** Transport types supported by client **/
  private List<Integer>                      supportedTransports = new ArrayList<>();

  /** Transport adapter objects **/
  private final Map<Integer, TransportAdapter> adapters            = new HashMap<>();

  /** Transport adapters that have completed their part of the device scan **/
  private List<TransportAdapter> completedAdapters = new ArrayList<>();
  /**
   * Devices reported during the current manager-wide scan. finishScan uses it to choose between
   * DISCONNECTED and UNAVAILABLE.
   */
  private List<Device> foundDevices = new ArrayList<>();
  /** If there was an error while scanning **/
  private int scanError = 0;
  /** Set if a scan is currently in progress **/
  private boolean scanning = false;

  private List<TransportAdapter> pendingAdapters = new ArrayList<>();

  /**
   * Scan timeout handler
   **/

  private Handler scanHandler;

  /**
   * Held in a field because the same instance must be both posted and removed.
   */
  private final Runnable scanTimeout = new Runnable() {
    @Override
    public void run() {
      stopScan();
    }
  };

  /** Uniquely allowed instance **/
  private static DeviceManager instance;

  /***
   * This method returns the one and only ThermaLib instance.
   * If there isn't one it will be created using the supplied Android context.
   * @return Single ThermaLib instance
   */
  private static synchronized ThermaLib getOrCreateInstance(Context context, boolean verbose) {
    // Synchronized so concurrent first calls create a single instance. Context and verbose are
    // used only on the first call; later calls return the existing instance, ignore both, and
    // accept a null context.
    if (instance == null) {
      if(context == null){
        throw new IllegalArgumentException("Context is null");
      }
      // Only the application context is kept, so an Activity passed in is not held by the
      // singleton.
      instance = new DeviceManager(context.getApplicationContext(), verbose);
      // Log the ThermaLib library version
      Log.i("Thermalib", "Version " + instance.getVersionNumber());
    }
    return instance;
  }

  /**
   * Instances created through this path are never verbose.
   */
  static ThermaLib obtainInstance(Context context) {
    return getOrCreateInstance(context, false);
  }

  static void shutdown() {
    destroyInstance();
  }

  /**
   * Close down the transport adapters and tidy up. The DeviceManager instance will not
   * be available after this method is called. Attempts to call methods on the DeviceManager
   * object will fail or the app will crash.
   */
  private static synchronized void destroyInstance() {
    // The scan is stopped and the device list cleared before the adapters and the wake lock are
    // released. After this, the next obtainInstance builds a new manager.
    if (instance != null) {
      instance.stopScanForDevices();
      instance.reset();

      for(TransportAdapter adapter : instance.adapters.values()) {
        adapter.release();
      }
      instance.adapters.clear();
      instance.wakeLock.release();
    }

    instance = null;
  }

  /**
   * Constructor.
   * Use the getOrCreateInstance() method to get hold of the singleton instance of DeviceManager.
   */
  private DeviceManager(final Context appContext, boolean verbose) {
    super();

    // appContext must be assigned before acquireWakeLock and createDefaultAdapters, because both
    // use it. Transport 1 is the only one supported by default.
    this.appContext = appContext;
    acquireWakeLock();

    this.verbose = verbose;

    this.supportedTransports.add(Transport.BLUETOOTH_LE);

    createDefaultAdapters();
  }

  /**
   * Set the list of supported transport types and recreate the adapters for them.
   *
   * @param transports List of supported transport types.
   */
  @Override
  public void setSupportedTransports(List<Integer> transports) {
    // Cached adapters are released, dropped and rebuilt for the new list. The list is stored by
    // reference, so later changes the caller makes to it change what isTransportSupported and
    // getAdapter accept.
    for(TransportAdapter adapter : adapters.values()) {
      adapter.release();
    }
    adapters.clear();
    supportedTransports = transports;
    createDefaultAdapters();
  }

  @Override
  public List<Integer> getSupportedTransports() {
    return supportedTransports;
  }

  @Override
  public boolean isTransportSupported(int transport) {
    return supportedTransports.contains(transport);
  }

  @Override
  public int deviceCount() {
    return devices.size();
  }

  @Override
  public int deviceCount(int transport) {
    int count = 0;

    for(Device d : devices) {
      if(d.getTransportType() == transport) {
        count++;
      }
    }

    return count;
  }

  @Override
  public int deviceCount(Device.ConnectionState state) {
    int count = 0;

    for(Device d : devices) {
      if(d.getConnectionState() == state) {
        count++;
      }
    }

    return count;
  }

  @Override
  public int deviceCount(int transport, Device.ConnectionState state) {
    int count = 0;

    for(Device d : devices) {
      if(d.getConnectionState() == state && d.getTransportType() == transport) {
        count++;
      }
    }

    return count;
  }

  /**
   * Scan for devices of the specified transport type.
   *
   * @param transportType  Specifies which transport should be scanned.
   * @param timeoutSecs    Scan timeout in seconds.
   * @param completionHandler Callback invoked when scan completes with success or failure.
   *
   * @return               Returns false if the scan could not be started.
   */
  @Override
  public boolean startScanForDevices(final int transportType, int timeoutSecs,
                                     final ScanCompletionHandler completionHandler) {

    boolean result = false;
    final TransportAdapter adapter = getAdapter(transportType);

    if (adapter == null) {
      // The failure callback is posted rather than called directly, so it runs after this method
      // has returned false. Handler() binds to the calling thread's Looper, so that thread needs
      // one. completionHandler must not be null on this path.
      new Handler().post(new Runnable() {
        @Override
        public void run() {
          completionHandler.onScanComplete(transportType,
              ScanResult.FAILURE_DEVICE_TYPE_NOT_SUPPORTED,
              "Scan failed: device type not supported", 0);
        }
      });
    } else {
      result = adapter.startScan(transportType, timeoutSecs, completionHandler);
    }

    return result;
  }

  @Override
  public boolean startScanForDevices(int timeoutSecs) {

    Log.d("TIMING", "Scan started");
    startScanWithTimeout(timeoutSecs);


    // True even when a scan is already running, in which case nothing new is started.
    return true;
  }

  /**
   * Stop any device scan in progress.
   */
  @Override
  public boolean stopScanForDevices() {
    return stopScan();
  }


  /**
   * Factory method for creating device instances. Created devices are added to the library device list.
   * @return New device object, or null if creation failed.
   */
  @Override
  public Device createDevice(Context context, String deviceAddress, int transportType) {
    TransportAdapter adapter = getAdapter(transportType);
    if(adapter == null) {
      // %02x prints the type in hex, e.g. 128 as "80".
      throw new IllegalArgumentException(String.format("createDevice(): unrecognised transport type: %02x", transportType));
    }

    // The adapter is given the application context; the context argument is not passed on.
    Device d = adapter.createDevice(getContext(), deviceAddress);
    if(d != null) {
      Log.d("ThermaLib", String.format("Device created: %s (%s)", d.getDeviceName(), d.getDeviceAddress()));
      addDevice(d);
    } else {
      Log.e("ThermaLib", String.format("Device creation failed: %s", deviceAddress));
    }

    return d;
  }

  /**
   * Request access to a device.
   */
  @Override
  public void requestDeviceAccess(final Device device, final Object accessKey) throws ThermaLibException {
    if(device == null) {
      throw new ThermaLibException("requestAccess() called with device == null");
    }

    final int transportType = device.getTransportType();
    // adapters.get, unlike getAdapter, never creates an adapter, so this throws for any transport
    // without a cached adapter.
    final TransportAdapter adapter = adapters.get(device.getTransportType());

    if(adapter == null) {
      throw new IllegalArgumentException(String.format("requestAccess(): unrecognised transport type: %d", transportType));
    }

    adapter.requestAccess(device, accessKey);
  }

  /**
   * Revoke access previously granted to this app for the device.
   */
  @Override
  public void revokeDeviceAccess(final Device device) throws ThermaLibException {
    if(device == null) {
      throw new ThermaLibException("revokeDeviceAccess() called with device == null");
    }

    final int transportType = device.getTransportType();
    final TransportAdapter adapter = adapters.get(device.getTransportType());

    if(adapter == null) {
      throw new IllegalArgumentException(String.format("revokeDeviceAccess(): unrecognised transport type: %d", transportType));
    }

    adapter.revokeAccess(device);
  }

  @Override
  /**
   * Delete the device from the library's device list, disconnecting it first if it is connected.
   * @param d Device to delete
   * @return true if the device was in the list and has been removed
   */
  public boolean deleteDevice(final Device d) {

    boolean deleted = false;

    // null or an unknown device returns false with no side effects. Disconnection is only
    // requested, not awaited, before the device leaves both collections; the delete broadcast is
    // sent last.
    if(devices.contains(d)) {
        if(d.isConnected()) {
          d.requestDisconnection();
        }

        devices.remove(d);
        devicesByAddress.remove(d.getDeviceAddress());

        broadcastDeviceDeleted(d);
        deleted = true;
    }

    return deleted;
  }

  /**
   * Get the library's device list
   * @return List of devices known to the library. Do not attempt to modify the
   * returned list - this could corrupt the internal data structures used by the library
   */
  @Override
  public List<Device> getDeviceList() {
    // This is the live internal list, not a copy.
    return devices;
  }

  @Override
  public Device getDeviceWithAddress(String address) {
    return devicesByAddress.get(address);
  }

  @Override
  public Device getDeviceWithAddressAndTransport(String address, int transport) {
    // null when no device has the address or its transport differs.
    return (getDeviceWithAddress(address) != null && getDeviceWithAddress(address).getTransportType() == transport) ? getDeviceWithAddress(address) : null;
  }

  /**
   * Register a callbacks object to handle device connected/disconnected callbacks.
   * @param clientCallbacks Multicast Callbacks object
   * @param registrationTag Tag associated with the callback object to identify the source of any log messages
   * @return a handle to the receiver registered by this method. This should be passed to deregisterCallbacks()
   * in order to stop receiving broadcasts.
   */
  @Override
  public Object registerCallbacks(ClientCallbacks clientCallbacks, String registrationTag) {
    BroadcastListener ret = new BroadcastListener(clientCallbacks, registrationTag);
    IntentActions.registerReceiver(getContext(), ret);
    return ret;
  }

  /**
   * Deregister previously registered callbacks by passing the value returned from
   * registerCallbacks().
   * @param registerHandle Handle returned by previous call to registerCallbacks()
   */
  @Override
  public void deregisterCallbacks(Object registerHandle) {
    IntentActions.unregisterReceiver(getContext(), registerHandle);
  }

  /**
   * Stop scanning and clear the device list.
   */
  @Override
  public void reset() {
    stopScanForDevices();
    devices.clear();
    devicesByAddress.clear();
  }

  /**
   * Add the requested number of simulated devices.
   */
  @Override
  public void addSimulators(int numDevices) {
    // Zero or negative numDevices adds nothing.
    for(int i = 0; i < numDevices; i++) {
      SimulatedDeviceImpl.getOrCreate(appContext, null);
    }
  }

  @Override
  public boolean isTransportEnabledForDevice(Device d) {
    // false when no adapter exists for the device's transport.
    TransportAdapter adapter = adapters.get(d.getTransportType());
    return adapter != null && adapter.isEnabled();
  }

  @Override
  public void requestService(final int transportType, final String appKey) throws ThermaLibException {
    // Unsupported types are only logged: no exception and no completion broadcast.
    TransportAdapter adapter = getAdapter(transportType);

    if(adapter == null) {
      Log.e("ThermaLib", String.format("requestService called on unsupported service type %d", transportType));
    } else {
      adapter.requestService(appKey);
    }
  }

  @Override
  public boolean isServiceConnected(int transportType) {

    final TransportAdapter adapter = getAdapter(transportType);
    return adapter != null && adapter.isServiceConnected();
  }

  @Override
  public String getVersionNumber() {
    return "2.0.1";
  }

  /**
   * Clears per-scan state, then starts each adapter's scan. Runs when a manager-wide scan starts.
   */
  void resetAdapters() {
    completedAdapters.clear();
    foundDevices.clear();
    scanError = 0;

    for(TransportAdapter a : adapters.values()) {
      a.beginScan();
    }
  }

  /**
   * Immediately stop any ongoing scan
   * @return true only if any transports were previously scanning
   */
  boolean stopScan() {
    // Only startScanForDevices(int) sets the scanning flag, so a single-transport scan started
    // with a completion handler is not stopped here and the call returns false. The result
    // reflects how many adapters' own stopScan returned true.
    int nActiveAdapters = 0;
    if (scanning) {

      scanning = false;

      for(TransportAdapter adapter : adapters.values()) {
        // Adds one for each adapter whose stopScan returned true.
        nActiveAdapters = adapter.stopScan() ? ++nActiveAdapters : nActiveAdapters;
      }

      if (scanHandler != null) {
        // Cancels a pending timeout. When the timeout itself called stopScan, this has no further
        // effect.
        scanHandler.removeCallbacks(scanTimeout);
        scanHandler = null;
      }
    }

    return nActiveAdapters > 0;
  }

  /**
   * States are updated before the broadcast, so listeners reading the device list on completion
   * see the new states.
   */
  private void finishScan() {
    updateDeviceStates(devices, foundDevices);
    broadcastScanComplete(scanError, foundDevices.size());
  }

  /**
   * Connected and connecting devices keep their state. Any other managed device becomes
   * DISCONNECTED if reported in this scan and UNAVAILABLE if not, stamped with the current time.
   */
  private void updateDeviceStates(List<Device> devices, List<Device> found) {
    for(Device d : devices) {
      boolean deviceFound = found.contains(d);

      switch (d.getConnectionState()) {
        case CONNECTED:
        case CONNECTING:
          break;

        default:
          if (d instanceof ManagedDevice) {
            ((ManagedDevice) d).updateConnectionState(deviceFound ? Device.ConnectionState.DISCONNECTED : Device.ConnectionState.UNAVAILABLE,
                System.currentTimeMillis());
          }
          break;
      }
    }
  }

  /**
   * Start scan of all transport types with scanning automatically stopping after a timeout.
   *
   * @param timeoutSecs time after which the scan will automatically stop
   */
  private void startScanWithTimeout(final int timeoutSecs) {
    // A second call during a scan only logs; the first scan's timeout stays in place.
    if(scanning) {
      Log.e("ThermaLib", "startScanWithTimeout() called when scan already in progress");
    } else {
      scanHandler = new Handler();
      // Seconds to milliseconds: 30 becomes 30000. The int product overflows for values above
      // 2147483.
      scanHandler.postDelayed(scanTimeout, timeoutSecs * 1000);
      scanning = true;
      foundDevices.clear();

      resetAdapters();
    }
  }

  /**
   * Adapters are created lazily and cached. An uncached transport gets one only if it is in
   * supportedTransports; unknown or unsupported types give null, which callers treat as not
   * supported. 1 maps to BleScanner, 2 to the shared CloudAdapter instance, 128 to a new
   * SimulationAdapter.
   */
  private TransportAdapter getAdapter(int transportType) {
    TransportAdapter adapter = adapters.get(transportType);
    if(adapter == null && supportedTransports.contains(transportType)) {
        switch (transportType) {
          case Transport.BLUETOOTH_LE:
            adapter = BleScanner.create(appContext, this, verbose);
            break;
          case Transport.WS_THERMACLOUD:
            adapter = CloudAdapter.getInstance(appContext, this);
            break;
          case Transport.SIMULATED:
            adapter = new SimulationAdapter(appContext, "SimulationAdapter", this);
            break;
        }
    }

    if(adapter != null) {
      adapters.put(transportType, adapter);
    }

    return adapter;
  }

  /**
   * Create adapter instances for the supported transport types.
   */
  private void createDefaultAdapters() {
    // Creation order is 1, then 128, then 2.
    if(supportedTransports.contains(Transport.BLUETOOTH_LE)) {
      getAdapter(Transport.BLUETOOTH_LE);
    }

    if(supportedTransports.contains(Transport.SIMULATED)) {
      getAdapter(Transport.SIMULATED);
    }

    if(supportedTransports.contains(Transport.WS_THERMACLOUD)) {
      getAdapter(Transport.WS_THERMACLOUD);
    }
  }

  @Override
  public void onDeviceFound(TransportAdapter adapter, Device d) {
    // Null reports are ignored. Every report is recorded as found, but only the first for a device
    // adds it to the list and sets its last-seen time. The cast requires adapters to report
    // ManagedDevice objects.
    if(d != null) {
      foundDevices.add(d);

      if(! devices.contains(d)) {
        addDevice(d);
        ((ManagedDevice)d).setLastSeenTime(System.currentTimeMillis());
      }
    }
  }

  @Override
  public void onServiceRequestComplete(TransportAdapter adapter, boolean succeeded, String message, String appKey) {
    broadcastServiceRequestComplete(adapter.getTransportType(), succeeded, message, appKey);
  }

  @Override
  public void onAccessRequestComplete(TransportAdapter adapter, Device d, boolean succeeded, String message) {
    broadcastAccessRequestComplete(d, succeeded, message);
  }

  @Override
  public void onAccessRevokeComplete(TransportAdapter adapter, Device d, boolean succeeded, String message) {
    broadcastAccessRevokeComplete(d, succeeded, message);
  }

  @Override
  public void onRemoteStateChanged(TransportAdapter adapter, Device d) {
    broadcastRemoteStateChanged(d);
  }

  /**
   * Callback invoked by transport adapters when they complete a scan
   */
  @Override
  public void onScanComplete(TransportAdapter adapter, int transportScanErrNum, int deviceCount) {
    // Any adapter error marks the whole scan as failed with error 1 and is broadcast at once. The
    // scan-complete broadcast waits until the number of completions equals the number of adapters,
    // so with three adapters it goes out on the third call.
    if(transportScanErrNum != 0) {
      scanError = 1;
      // Send an error when the scan does not go well
      broadcastScanError(String.format("%s: scan failed: error %d", adapter.getName(), transportScanErrNum));
    }

    completedAdapters.add(adapter);

    if(completedAdapters.size() == adapters.size()) {
      finishScan();
    }
  }

  // Broadcast helpers

  private void broadcastDeviceAdded(Device d) {
    // Action and extra names are shared with the receiving side; any change here needs the same
    // change there.
    Intent i = new Intent("uk.co.galnorio.thermalib.dnew")
                .putExtra("uk.co.galnorio.thermalib.daddr", d.getDeviceAddress());
    broadcast(i);
  }

  private void broadcastDeviceDeleted(Device d) {
    Intent i = new Intent("uk.co.galnorio.thermalib.ddel")
        .putExtra("uk.co.galnorio.thermalib.daddr", d.getDeviceAddress())
        .putExtra("uk.co.galnorio.thermalib.dtrntyp", d.getTransportType());
    broadcast(i);
  }

  private void broadcastScanComplete(int errorNum, int deviceCount) {
    // rqok is true only when errorNum is 0.
    Intent i = new Intent("uk.co.galnorio.thermalib.dscncmplt")
                .putExtra("uk.co.galnorio.thermalib.rqok", errorNum == 0)
                .putExtra("uk.co.galnorio.thermalib.dcount", deviceCount)
                .putExtra("uk.co.galnorio.thermalib.dscnerrnum", errorNum);
    broadcast(i);
  }

  private void broadcastServiceRequestComplete(int transportType, boolean success, String message, String appKey) {
    // A null message is sent as an empty string, so receivers always get a String extra.
    Intent i = new Intent("uk.co.galnorio.thermalib.svrqcmpl")
                .putExtra("uk.co.galnorio.thermalib.dtrntyp", transportType)
                .putExtra("uk.co.galnorio.thermalib.rqok", success)
                .putExtra("uk.co.galnorio.thermalib.rqfailmsg", (message == null ? "" : message))
                .putExtra("uk.co.galnorio.thermalib.apky", appKey);
    broadcast(i);
  }

  private void broadcastAccessRequestComplete(final Device dev, boolean success, String message) {
    Intent i = new Intent("uk.co.galnorio.thermalib.dvrqaccmpl")
                .putExtra("uk.co.galnorio.thermalib.daddr", dev.getDeviceAddress())
                .putExtra("uk.co.galnorio.thermalib.dtrntyp", dev.getTransportType())
                .putExtra("uk.co.galnorio.thermalib.rqok", success)
                .putExtra("uk.co.galnorio.thermalib.rqfailmsg", (message == null ? "" : message));
    broadcast(i);
  }

  private void broadcastAccessRevokeComplete(final Device dev, boolean success, String message) {
    Intent i = new Intent("uk.co.galnorio.thermalib.dvrvaccmpl")
        .putExtra("uk.co.galnorio.thermalib.daddr", dev.getDeviceAddress())
        .putExtra("uk.co.galnorio.thermalib.dtrntyp", dev.getTransportType())
        .putExtra("uk.co.galnorio.thermalib.rqok", success)
        .putExtra("uk.co.galnorio.thermalib.rqfailmsg", (message == null ? "" : message));
    broadcast(i);
  }

  // The device's remote state has changed
  private void broadcastRemoteStateChanged(final Device dev) {
    Intent i = new Intent("uk.co.galnorio.thermalib.remotesc")
        .putExtra("uk.co.galnorio.thermalib.daddr", dev.getDeviceAddress())
        .putExtra("uk.co.galnorio.thermalib.dtrntyp", dev.getTransportType());
    broadcast(i);
  }

  private void broadcastScanError(String message) {
    broadcast(new Intent("uk.co.galnorio.thermalib.dscnerr")
        .putExtra("uk.co.galnorio.thermalib.rqfailmsg", message));
  }

  private boolean broadcast(Intent i) {
    // LocalBroadcastManager delivers only within this process. The result is true when at least
    // one registered receiver matched.
    return LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
  }

  protected Context getContext() {
    return appContext;
  }

  private void addDevice(Device d) {
    // Duplicates, judged by equals, are skipped, so the added broadcast is sent once per device.
    if(!devices.contains(d)) {
      devices.add(d);
      devicesByAddress.put(d.getDeviceAddress(), d);
      broadcastDeviceAdded(d);
    }
  }

  /**
   * Acquire a partial wake lock
   */
  private void acquireWakeLock() {
    // A partial wake lock keeps the CPU running with the screen off. It is acquired at
    // construction without a timeout, held until destroyInstance, and needs the WAKE_LOCK
    // permission.
    PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
    wakeLock.acquire();
  }
}
