/*
 * Connects the library to a cloud web service through a CloudSoapClient, as one process-wide
 * transport adapter. Network calls such as scanning, key generation or checking, device
 * registration and removal, and settings updates are posted to a single worker HandlerThread, so
 * they run one at a time in posting order. Results go back through mainHandler, which runs the
 * access, revoke and scan-completion callbacks on the main looper. Device operations first check
 * service.isCloudKeyReady(), and requestService is the path that generates or loads that key. A
 * scan matches the returned serial numbers against the library's cloud devices, creating new ones
 * and marking absent ones UNAVAILABLE.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import java.util.List;

class CloudAdapter extends TransportAdapter {

	/** Only one CloudAdapter instance is allowed */
	private static CloudAdapter instance = null;
	/**
	 * Read only by isEnabled to find the active network.
	 */
	private ConnectivityManager connectivityManager;
	/**
	 * Queue for all posted service calls, so network work stays off the caller's thread and queued
	 * requests run strictly in order.
	 */
	private final Handler workerHandler;
	/**
	 * Runs completion callbacks and state changes on the context's main looper.
	 */
	private final Handler mainHandler;
	/**
	 * getService() hands this same client to other classes.
	 */
	private CloudSoapClient service = new CloudServiceStub();

	/**
	 * Queued settings write for one device; a false result from updateSettings is only logged, and
	 * no callback reports it.
	 */
	private class SettingsUpdateTask implements Runnable {

		private final Device device;
		private final DeviceSettings settings;

		SettingsUpdateTask(Device device, DeviceSettings settings) {
			this.device = device;
			this.settings = settings;
		}

		@Override
		public void run() {
			// Holds the adapter's monitor for the whole request, so any other code that
			// synchronizes on this adapter waits until the update finishes.
			synchronized (CloudAdapter.this) {
				Log.v("CloudAdapter", "Before Synchronized updateSettings");
				if (!service.updateSettings(device, settings)) {
					Log.e("CloudAdapter", "ERROR SETTING SETTINGS");
				}
				Log.v("CloudAdapter", "After Synchronized updateSettings");
			}
		}

	}

	/**
	 * Private constructor for singleton pattern.
	 */
	private CloudAdapter(Context context, TransportAdapter.AdapterCallbacks callbacks) {
		super(context, ThermaLib.Transport.WS_THERMACLOUD, "CloudAdapter", callbacks);
		// The thread is started before getLooper() is called, so its looper exists when
		// workerHandler is built.
		HandlerThread workerThread = new HandlerThread("ThermaLib WiFi Device Handler ");
		workerThread.start();

		this.mainHandler = new Handler(context.getMainLooper());
		this.workerHandler = new Handler(workerThread.getLooper());
		this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Synchronized so that concurrent first calls build only one adapter; the context and
	 * callbacks passed to any later call are ignored.
	 */
	static synchronized CloudAdapter getInstance(Context context, TransportAdapter.AdapterCallbacks callbacks) {
		if(instance == null) {
			instance = new CloudAdapter(context, callbacks);
		}
		return instance;
	}

	@Override
	void beginScan() {
		if (service.isCloudKeyReady()) {
			Log.d("CloudAdapter", "startScan()");
			workerHandler.post(new Runnable() {
				@Override
				public void run() {
					List<CloudSoapClient.DeviceInfo> deviceList = null;
					try {
						deviceList = service.discoverDevices();
						Log.d("CloudAdapter", "runScanThread() Device List : " + deviceList);
						if (deviceList != null) {
							for(CloudSoapClient.DeviceInfo deviceInfo : deviceList) {
								// onDeviceFound runs here on the worker thread, while completeScan
								// below is posted to the main thread.
								getCallbacks().onDeviceFound(CloudAdapter.this, getRealDevice(deviceInfo));
							}
							// The count is every device the service returned, known or new; for
							// example, three entries give completeScan(SUCCESS, 3).
							final int count = deviceList.size();
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									completeScan(ThermaLib.ScanResult.SUCCESS, count);
								}
							});
						}

					} catch (HttpStatusException e) {
						// The return still runs the finally block, where the null deviceList marks
						// every cloud device UNAVAILABLE and posts the failed completion.
						Log.e("CloudAdapter", "Cloud Exception during scan for devices: status " + e.getStatusCode(), e.getCause());
						return;
					} finally {
						// Runs after both success and failure, so devices missing from the result,
						// or all devices when there is none, are marked UNAVAILABLE.
						markUnavailableDevices(deviceList);
						// A failed scan completes too, or every later scan reports one in progress.
						if (deviceList == null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									completeScan(ThermaLib.ScanResult.FAILURE_UNSPECIFIED, 0);
								}
							});
						}
					}
				}
			});
		} else {
			Log.e("Scan Error", "AppKey Not Initialized");
			// Without a key the scan completes at once on the calling thread, reporting zero
			// devices.
			completeScan(ThermaLib.ScanResult.SUCCESS, 0);
		}
	}

	/**
	 * A device counts as present when its address equals some returned serial number. For example,
	 * with known devices A and B and a scan returning only A, B becomes UNAVAILABLE and A is left
	 * as it was. Only WS_THERMACLOUD devices are examined.
	 */
	private void markUnavailableDevices(List<CloudSoapClient.DeviceInfo> deviceList) {
		List<Device> devices = ThermaLib.instance(getContext()).getDeviceList();

		for(Device device : devices) {
			if(device.getTransportType() == ThermaLib.Transport.WS_THERMACLOUD) {
				String deviceId = device.getDeviceAddress();
				boolean present = false;

				if(deviceList != null) {
					for(CloudSoapClient.DeviceInfo deviceInfo : deviceList) {
						if(deviceInfo.getSerialNumber().equals(deviceId)) {
							present = true;
							break;
						}
					}
				}

				if(!present) {
					Log.d("CloudAdapter", String.format("Device %s is not still available", deviceId));
					((ManagedDevice)device).updateConnectionState(Device.ConnectionState.UNAVAILABLE, System.currentTimeMillis());
				}
			}
		}
	}

	private void markAllUnavailable() {
		// A null list matches no serial number, so every cloud device becomes UNAVAILABLE.
		markUnavailableDevices(null);
	}

	@Override
	void release() {
	}

	@Override
	boolean stopScan() {
		// A scan already posted to the worker keeps running; this only reports that nothing was
		// stopped.
		return false;
	}

	@Override
	Device createDevice(Context context, String deviceAddress) {
		Log.d("CloudAdapter", String.format("createDevice(%s)", deviceAddress));
		// Unlike getRealDevice, this neither looks up an existing device nor sets a connection
		// state or name.
		return new CloudDevice(context, deviceAddress, this);
	}

	@Override
	boolean isEnabled() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo() returns null when there is no active network, which counts as
		// disabled.
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	@Override
	void requestService(final String appKey) {
		Log.d("CloudAdapter", String.format("requestAccess(appKeyIn=%s)", "<hidden>"));

		if (isEnabled()) {
			workerHandler.post(new Runnable() {
				@Override
				public void run() {
					// A null key leads to generateKey, which generates a new key instead of
					// checking one.
					if (appKey == null) {
						generateKey();
					} else {
						checkKey(appKey);
					}
				}
			});
		} else {
			// The failure is still delivered through mainHandler, like every other access result.
			notifyAccess(false, "Network is not connected", null);
		}
	}

	/**
	 * Runs on the worker thread. A success returns the new key Base64-encoded, the same form
	 * checkKey decodes.
	 */
	void generateKey() {
		Log.d("CloudAdapter", String.format("generateKey()"));

		if (service.generateKey()) {
			notifyAccess(true, "Successfully generated new Key", encodeKey(service.getCloudKey()));
		} else {
			notifyAccess(false, "Unable to generate key", null);
		}

		// Runs right away on the worker thread, so devices may already be UNAVAILABLE before the
		// posted access callback runs.
		markAllUnavailable();
	}

	/**
	 * Every path posts exactly one notifyAccess: the empty-key and unchanged-key cases report from
	 * verifyKeyString, and the others report here.
	 */
	void checkKey(String appKeyInBase64) {
		Log.d("CloudAdapter", String.format("checkKey(appKeyInBase64=%s)", "(hidden)"));

		if(verifyKeyString(appKeyInBase64)) {
			if (service.checkKey()) {
				notifyAccess(true, "Key is authenticated on the server", encodeKey(service.getCloudKey()));
			} else {
				notifyAccess(false, "Key is not authenticated on the server", null);
			}
		}
	}

	private boolean verifyKeyString(String appKeyInBase64) {
		Log.d("CloudAdapter", String.format("decodeKeyString(appKeyInBase64=%s)", "(hidden)"));

		if (appKeyInBase64 == null || appKeyInBase64.length() == 0) {
			notifyAccess(false, "Error with Key", null);
			return false;
		}

		// Reverses encodeKey: the Base64 text is decoded back to the plain key before loading.
		String appKeyIn = new String(Base64.decode(appKeyInBase64.getBytes(), Base64.NO_WRAP));
		if (service.loadKey(appKeyIn)) {
			return true;
		}
		// When loadKey returns false, access is reported as successful with no key
		// returned.
		notifyAccess(true, "Key is the same", null);
		return false;
	}

	private String encodeKey(String appKey) {
		// A null key stays null, which the failure paths also pass as the key.
		return (appKey != null) ? Base64.encodeToString(appKey.getBytes(), Base64.NO_WRAP) : null;
	}


	/**
	 * Returns the library's existing cloud device for this serial number, or builds one that
	 * starts DISCONNECTED and carries the service's name.
	 */
	public Device getRealDevice(CloudSoapClient.DeviceInfo info) {
		CloudDevice cloudDevice = (CloudDevice) ThermaLib.instance(getContext()).getDeviceWithAddressAndTransport(info.getSerialNumber(), ThermaLib.Transport.WS_THERMACLOUD);

		if (cloudDevice == null) {
			Log.d("CloudAdapter", "getRealDevice() creating device : " + info.getSerialNumber());

			cloudDevice = new CloudDevice(getContext(), info.getSerialNumber(), this);
			cloudDevice.updateConnectionState(Device.ConnectionState.DISCONNECTED , System.currentTimeMillis());
			cloudDevice.updateName(info.getName());
		} else {
			Log.d("CloudAdapter", "getRealDevice() not creating device (already exists) : " + info.getSerialNumber());

			// Only UNAVAILABLE is reset; a device in any other state keeps its state, and its name
			// is not refreshed from info.
			if (cloudDevice.getConnectionState() == Device.ConnectionState.UNAVAILABLE) {
				cloudDevice.updateConnectionState(Device.ConnectionState.DISCONNECTED , System.currentTimeMillis());
			}
		}
		return cloudDevice;
	}

	@Override
	void requestAccess(final Device device, Object accessKey) {
		Log.d("CloudAdapter", String.format("requestDeviceAccess(serialNumber=%s, deviceAccessKey=%s)", device.getSerialNumber(), "(hidden)"));

		if (service.isCloudKeyReady()) {
			// The cloud transport expects the device access key as a String.
			final String deviceAccessKey = (String) accessKey;
			workerHandler.post(new Runnable() {
				@Override
				public void run() {
					if (service.registerDevice(device.getDeviceAddress(), deviceAccessKey)) {
						// Keep the current connection state unless the device was unregistered
						if(device.getConnectionState() == Device.ConnectionState.UNREGISTERED) {
							notifyDeviceAccess(device, true, "Request Device Access Successful", Device.ConnectionState.DISCONNECTED);
						} else {
							notifyDeviceAccess(device, true, "Request Device Access Successful", device.getConnectionState());
						}
					} else {
						// A failed registration moves the device to UNAVAILABLE.
						notifyDeviceAccess(device, false, "Could not Request Device Access", Device.ConnectionState.UNAVAILABLE);
					}
				}
			});
		} else {
			notifyDeviceAccess(device, false, "Could not Request Device Access - Please Initialize AppKey", device.getConnectionState());
		}
	}

	@Override
	void revokeAccess(final Device device) {
		Log.d("CloudAdapter", String.format("revokeDeviceAccess(serialNumber=%s)", device.getSerialNumber()));

		if (service.isCloudKeyReady()) {
			workerHandler.post(new Runnable() {
				@Override
				public void run() {
					if (service.removeDevice(device.getDeviceAddress())) {
						// A device revoked here becomes UNREGISTERED, which a later successful
						// requestAccess turns into DISCONNECTED.
						notifyDeviceRevoke(device, true, "Revoke Device Access Successful", Device.ConnectionState.UNREGISTERED);
					} else {
						notifyDeviceRevoke(device, false, "Could not Revoke Device Access", device.getConnectionState());
					}
				}
			});
		} else {
			notifyDeviceRevoke(device, false, "Can not Revoke Device Access - Please Initialize AppKey", device.getConnectionState());
		}
	}


	void requestRemoteSettingsUpdate(final Device device, DeviceSettings settings) {
		Log.d("CloudAdapter", String.format("requestRemoteSettingsUpdate(serialNumber=%s, (settings))", device.getSerialNumber()));
		// The task receives settings.copy(), taken at posting time, rather than the caller's
		// object.
		workerHandler.post(new SettingsUpdateTask(device, settings.copy()));
	}

	private void notifyDeviceAccess(final Device device, final boolean success, final String message, final Device.ConnectionState connectionState) {
		// The state change and the callback run in the same main-thread task, in that order, so
		// the callback sees the new state.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				((ManagedDevice)device).updateConnectionState(connectionState, System.currentTimeMillis());
				getCallbacks().onAccessRequestComplete(CloudAdapter.this, device, success, message);
			}
		});
	}

	private void notifyAccess(final boolean success, final String message, final String appKeyEnc) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					Log.d("CloudAdapter", "Access request succeeded: " + message);
				} else {
					Log.e("CloudAdapter", "Access request failed: " + message);
				}

				getCallbacks().onServiceRequestComplete(CloudAdapter.this, success, message, appKeyEnc);
			}
		});
	}

	private void notifyDeviceRevoke(final Device device, final boolean success, final String message, final Device.ConnectionState connectionState) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				((ManagedDevice)device).updateConnectionState(connectionState, System.currentTimeMillis());
				getCallbacks().onAccessRevokeComplete(CloudAdapter.this, device, success, message);
			}
		});
	}

	@Override
	boolean isServiceConnected() {
		// Needs both a ready key and a connected or connecting network.
		return service.isCloudKeyReady() && isEnabled();
	}

	Handler getWorkerHandler() {
		// Work posted through this handler is queued in order with the adapter's own service
		// calls.
		return this.workerHandler;
	}

	CloudSoapClient getService() {
		return this.service;
	}

}
