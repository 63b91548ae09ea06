/*
 * Models a two-sensor thermometer whose readings and settings come only from polls of cached
 * instrument data made through the adapter's service client on its worker handler. Each poll
 * compares the snapshot's update and settings timestamps with the last ones seen, and any newer
 * data replaces remoteSettings and moves the device from CONNECTING to CONNECTED. Client edits go
 * into editSettings, and synchronizeSettings sends that whole snapshot through the adapter. A
 * three-state fetch machine sets the poll interval and decides when remote data is copied into
 * editSettings and the client callback fires. A connectivity receiver registered in the
 * constructor calls refresh while the device is not connected, and fetch errors disconnect only
 * once the next expected transmission plus a grace period has passed.
 */
package uk.co.galnorio.thermalib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Device reached through the cloud service rather than directly. Its connection state follows
 * polls of cached instrument data made on the adapter's worker handler.
 */
class CloudDevice extends ManagedDevice {
	/**
	 * Margin added to the expected next transmission time before a fetch error may disconnect the
	 * device; it is static, so one value applies to every instance.
	 */
	static long disconnectGraceMillis = 1000L;
	private static String logTag = "CloudDevice";
	/**
	 * One formatter is shared by all instances and is used only to build the log line in
	 * logSettingsUpdate.
	 */
	private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	private CloudAdapter adapter;
	private CloudSoapClient fetcher;
	/**
	 * Set true by requestConnection and cleared by requestDisconnection; while it is true, refresh
	 * starts a new connection on a disconnected device once the network is back.
	 */
	private boolean autoReconnect;

	/**
	 * Delay before the next scheduled poll; transitionState sets it to 2000 in the
	 * wait-for-no-further-updates state and 10000 in the others.
	 */
	private int fetchIntervalMillis = 10000;
	/**
	 * Milliseconds the wait-for-no-further-updates state may go without new settings before the
	 * polled settings are handed to the client.
	 */
	private final int staleTimeoutMillis = 15000;

	private String deviceName;
	private String serialNumber = "";
	/**
	 * Latest snapshot from the cloud, replaced whole whenever a poll brings newer timestamps;
	 * readings, sensor types and trims are read from here.
	 */
	private DeviceSettings remoteSettings;
	/**
	 * Local copy that the client edits; unit, interval, alarm, name and enabled getters read it,
	 * so they show pending edits until requestSettingsSync overwrites it with a copy of
	 * remoteSettings.
	 */
	private DeviceSettings editSettings;

	/**
	 * Set by requestSettingsSync and cleared only by disconnectDevice; in the normal state it
	 * stops a sync on every poll unless the settings timestamp advances.
	 */
	private boolean awaitingSettings = false;
	/**
	 * Time passed to requestSettings; the wait-for-instrument state ends only when a broadcast
	 * timestamp later than this arrives.
	 */
	private long settingsRequestTime = 0;

	/**
	 * Declared final with constant initializers so they can serve as case labels in
	 * transitionState and stateName.
	 */
	private final int stateNormal = 0;
	private final int stateWaitInstrument = 1;
	private final int stateWaitNoUpdates = 2;

	private int fetchState = stateNormal;
	private long lastUpdateTime = 0;
	/**
	 * Last seen timestamps; both are reset to 0 on connect and disconnect so the first poll
	 * afterwards counts as new data.
	 */
	long settingsTimestamp = 0;
	long broadcastTimestamp = 0;
	private BroadcastReceiver networkReceiver;

	/**
	 * The device starts UNREGISTERED, and every instance registers its own connectivity receiver
	 * with the context during construction.
	 */
	CloudDevice(Context context, String deviceSerialNumber, CloudAdapter adapter) {
		super(context, deviceSerialNumber, ThermaLib.Transport.WS_THERMACLOUD, ConnectionState.UNREGISTERED);
		serialNumber = SerialNumberUtils.normalize(deviceSerialNumber);
		deviceName = SerialNumberUtils.toDisplayName(serialNumber) + " Therma WiFi";
		this.adapter = adapter;
		fetcher = adapter.getService();
		// Both snapshots start as blank defaults sized to the fixed count of two sensors.
		editSettings = new DeviceSettings(getMaxSensorCount());
		remoteSettings = new DeviceSettings(getMaxSensorCount());
		autoReconnect = false;
		registerNetworkReceiver(getContext());
	}

	private boolean isConnectingOrConnected() {
		ConnectionState status = getConnectionState();
		return (status == ConnectionState.CONNECTED || status == ConnectionState.CONNECTING);
	}

	private void registerNetworkReceiver(final Context context)
	{
		networkReceiver = new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent)
			{
				Log.d("NETWORK", String.format("NETWORK CHANGE -> %s, mAutoReconnect is %s",hasNetworkConnection() ? "AVAILABLE" : "NOT AVAILABLE,", autoReconnect ? "true" : "false"));
				// Connected devices are left to their own poll loop; for others, refresh
				// reconnects only if autoReconnect is set and a network is up.
				if (!isConnected())
					refresh();
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(networkReceiver,intentFilter);
	}

	@Override
	protected Sensor createSensor(int sensorIndex) {
		return new CloudSensor(sensorIndex);
	}

	@Override
	public String getManufacturerName() {
		// The "ThermaQ" part is stripped only from this returned value; getModelNumber reads the
		// raw name.
		return remoteSettings.getManufacturerName().replace("ThermaQ","");
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	@Override
	public String getModelNumber() {
		// Sensor types come from editSettings, which holds the remote values only after a settings
		// sync has copied them across.
		Sensor.Type sensor1 = editSettings.getSensorType(0);
		Sensor.Type sensor2 = editSettings.getSensorType(1);
		String modelNumber = "";
		if (getManufacturerName() == null)
			return modelNumber;

		// The name as the service sent it, lowercased, so the suffix and prefix tests below ignore
		// case. Sensor combinations not listed give an empty string (or just "THS-" for the
		// prefixed names).
		String mfrName = remoteSettings.getManufacturerName().toLowerCase();
		// Names ending in "thermaq" map to the 299 range and all others to 298. For example, a
		// name ending in "thermaq" with a K thermocouple on both sensors gives "299-121".
		if (mfrName.endsWith("thermaq")) {
			if (sensor1 == Sensor.Type.INPUT_TYPE_INTERNAL_THERMISTOR) {
				if (getMaxSensorCount() == 1) {
					modelNumber = "299-001";
				} else if (sensor2 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR) {
					modelNumber = "299-011";
				} else if (sensor2 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR) {
					modelNumber = "299-051";
				}
			} else if (sensor1 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR && sensor2 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR) {
				modelNumber = "299-551";
			} else if (sensor1 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR && sensor2 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR) {
				modelNumber = "299-111";
			} else if (sensor1 == Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE && sensor2 == Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE) {
				modelNumber = "299-121";
			} else if (sensor1 == Sensor.Type.INPUT_TYPE_T_THERMOCOUPLE && sensor2 == Sensor.Type.INPUT_TYPE_T_THERMOCOUPLE) {
				modelNumber = "299-721";
			}
		} else {
			if (sensor1 == Sensor.Type.INPUT_TYPE_INTERNAL_THERMISTOR) {
				if (getMaxSensorCount() == 1) {
					modelNumber = "298-001";
				} else if (sensor2 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR) {
					modelNumber = "298-011";
				} else if (sensor2 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR) {
					modelNumber = "298-051";
				}
			} else if (sensor1 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR && sensor2 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR) {
				modelNumber = "298-551";
			} else if (sensor1 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR && sensor2 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR) {
				modelNumber = "298-111";
			} else if (sensor1 == Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE && sensor2 == Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE) {
				modelNumber = "298-121";
			} else if (sensor1 == Sensor.Type.INPUT_TYPE_T_THERMOCOUPLE && sensor2 == Sensor.Type.INPUT_TYPE_T_THERMOCOUPLE) {
				modelNumber = "298-721";
			} else if (sensor1 == Sensor.Type.INPUT_TYPE_HUMIDITY && sensor2 == Sensor.Type.INPUT_TYPE_HUMIDITY_TEMPERATURE) {
				modelNumber = "298-xxx";
			}
		}
		// The prefix is added after either branch, so an unlisted sensor combination under such a
		// name gives just "THS-".
		if (mfrName.startsWith("thermoworks")) {
			modelNumber = "THS-"+modelNumber;
		}
		return modelNumber;
	}

	@Override
	public String getProtocolVersion() {
		return "";
	}

	@Override
	public String getHardwareRevision() {
		return "";
	}

	@Override
	public String getSoftwareRevision() {
		return "";
	}

	@Override
	public String getFirmwareRevision() {
		return remoteSettings.getFirmwareRevision();
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	@Override
	public int getMaxSensorCount() {
		// Fixed at two, and it sizes the sensor arrays of every settings snapshot this class
		// creates.
		return 2;
	}

	@Override
	public int getBatteryLevel() {
		final int emptyVoltage = 140;
		final int fullVoltage = 200;
		double batteryValue;

		// Linear scale from 140 (0%) to 200 (100%). For example, voltage 170 gives
		// (170−140)×100/60 = 50, and 210 gives 116.7.
		batteryValue = (remoteSettings.getBatteryVoltage() - emptyVoltage) * (double)100 / (fullVoltage - emptyVoltage);

		// Clamped to 0–100 and truncated, so the value 0 in a blank snapshot reports 0%.
		return (int)((batteryValue > 100 ? 100 : batteryValue < 0 ? 0 : batteryValue));
	}

	@Override
	public BatteryWarningLevel getBatteryWarningLevel() {
		BatteryWarningLevel warning = BatteryWarningLevel.FULL;

		if (remoteSettings != null) {
			int voltage = remoteSettings.getBatteryVoltage();

			// Thresholds on the same raw voltage used by getBatteryLevel: 169 and above is FULL,
			// and the 0 in a blank snapshot falls through to CRITICAL.
			if (voltage >= 169) {
				return BatteryWarningLevel.FULL;
			} else if (voltage >= 163) {
				return BatteryWarningLevel.HALF;
			} else if (voltage >= 157) {
				return BatteryWarningLevel.LOW;
			} else {
				return BatteryWarningLevel.CRITICAL;
			}
		}

		return warning;
	}

	@Override public void updateRssi() {
	}

	@Override
	public Unit getUnit() {
		return editSettings.getDisplayUnit();
	}

	@Override
	public void setUnit(Unit displayUnit) {
		// Only a real change is pushed, so setting the current value again sends no request.
		if (displayUnit != getUnit()) {
			editSettings.setDisplayUnit(displayUnit);
			synchronizeSettings();
		}
	}

	@Override
	public int getMeasurementInterval() {
		return editSettings.getMeasurementInterval();
	}

	@Override
	public void setMeasurementInterval(int measurementIntervalSeconds) {
		if (measurementIntervalSeconds != getMeasurementInterval()) {
			editSettings.setMeasurementInterval(measurementIntervalSeconds);
			synchronizeSettings();
		}
	}

	@Override
	public int getAutoOffInterval() {
		return 0;
	}

	@Override public void setAutoOffInterval(int minutes) {
	}

	@Override
	public boolean isSensorEnabled(int index) {
		return editSettings.isSensorEnabled(index);
	}

	@Override
	public DeviceType getDeviceType() {
		// Derived from the model number text. Any model not starting with "299" or "THS-299",
		// including an empty one, is WIFI_TD.
		return (!getModelNumber().startsWith("299") && !getModelNumber().startsWith("THS-299")) ? DeviceType.WIFI_TD : DeviceType.WIFI_Q;
	}

	@Override
	public int getTransmissionInterval() {
		return editSettings.getTransmissionInterval();
	}

	@Override
	public void setTransmissionInterval(int transmissionIntervalSeconds) {
		if (transmissionIntervalSeconds != getTransmissionInterval()) {
			editSettings.setTransmissionInterval(transmissionIntervalSeconds);
			synchronizeSettings();
		}
	}

	@Override
	public long getNextTransmission() {
		// Returns 0 unless connected; otherwise it is the last update time plus the transmission
		// interval, in milliseconds.
		return isConnected() ? remoteSettings.getNextTransmissionTime() : 0;
	}

	void setDeviceName(final String newDeviceName) {
		this.deviceName = newDeviceName;
	}

	@Override
	public CloudDeviceSettings getRemoteSettings() {
		return remoteSettings;
	}

	@Override
	public boolean hasAsynchronousSettings() {
		return false;
	}

	@Override
	public void synchronizeSettings() {
		// Sends the whole edit snapshot, not just the changed field. It then marks the device
		// updated at the local clock so listeners see the edit at once.
		adapter.requestRemoteSettingsUpdate(this,editSettings);
		markUpdated(System.currentTimeMillis());
	}

	@Override
	public void requestConnection() throws IllegalStateException, ThermaLibException {
		// Throws if the service is down or the device is UNAVAILABLE. These checks run before any
		// state changes.
		if (!adapter.isServiceConnected()) {
			throw new ThermaLibException("Service is not connected");
		}
		if(getConnectionState() == ConnectionState.UNAVAILABLE) {
			throw new ThermaLibException("Device is not available");
		}
		// Set before connecting so that a later network loss and return lets refresh reconnect the
		// device.
		autoReconnect = true;
		clearSensorReadings();
		initiateConnection();
	}

	private void initiateConnection() {
		Log.d(logTag, serialNumber+"initiateConnection");
		// The device stays CONNECTING until a poll brings newer timestamps, at which point
		// applySettings marks it CONNECTED.
		setConnectionState(ConnectionState.CONNECTING, new Date().getTime());
		// A blank snapshot and zeroed timestamps make the first poll's non-zero timestamps count
		// as new.
		remoteSettings = new DeviceSettings(getMaxSensorCount());
		broadcastTimestamp = 0;
		settingsTimestamp = 0;
		initiateFetch();
	}

	private void initiateFetch() {
		Log.d(logTag, serialNumber+" initiateFetch");
		runFetchNow();
	}

	private void clearSensorReadings() {
		resetReadings();
		for (Sensor sensor : getSensors()) {
			((CloudSensor)sensor).clearCachedReading();
		}
	}

	private boolean hasNetworkConnection()
	{
		ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	@Override
	public void refresh() {
		Log.d(logTag, serialNumber+" refresh()");
		// Removes any queued fetch first, so the fetch started below does not run next to an
		// earlier scheduled one.
		cancelPendingFetch();
		if (isConnected()) {
			if (!hasNetworkConnection()) {
				Log.d(logTag, serialNumber + ": refresh(): no longer reachable => disconnect");
				// Passing the current autoReconnect keeps it set, so the connectivity receiver can
				// reconnect the device when the network returns.
				disconnectDevice(autoReconnect);
			} else {
				Log.d(logTag, serialNumber + ": refresh(): still connected : Initiate Fetch");
				initiateFetch();
			}
		} else if (autoReconnect) {
			if (hasNetworkConnection()) {
				Log.d(logTag, serialNumber+": refresh(): autoReconnect flag set : Initiate Connection");
				initiateConnection();
			} else {
				Log.d(logTag, serialNumber+": refresh(): autoReconnect flag not set : no internet so not initating connection");
			}
		}
	}

	private void cancelPendingFetch() {
		Log.d(logTag, serialNumber+" cancelPendingFetch");
		if (adapter.getWorkerHandler() != null)
			adapter.getWorkerHandler().removeCallbacks(fetchTask);
	}

	/**
	 * Enters the wait-for-instrument state at the 10-second poll rate; the next broadcast newer
	 * than currentTime starts the short wait for further updates.
	 */
	void requestSettings(long currentTime) {
		settingsRequestTime = currentTime;
		fetchIntervalMillis = 10000;
		transitionState(stateWaitInstrument, "Client settings request");
	}

	@Override
	public void requestDisconnection() throws IllegalStateException {
		// Passing false clears autoReconnect, so refresh will not reconnect the device afterwards.
		disconnectDevice(false);
	}

	/**
	 * Does nothing unless isConnected() is true, so a device that is still connecting is left as
	 * it is.
	 */
	private void disconnectDevice(boolean reconnect) {
		if (isConnected()) {
			cancelPendingFetch();
			this.autoReconnect = reconnect;
			setReady(false);
			remoteSettings = new DeviceSettings(getMaxSensorCount());
			// A copy is used rather than the same object, so client edits cannot alter the remote
			// snapshot.
			editSettings = remoteSettings.copy();
			awaitingSettings = false;
			settingsTimestamp = 0;
			broadcastTimestamp = 0;
			setConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
		}
	}

	/**
	 * Runs on the adapter's worker handler. The second state check matters because pollDevice can
	 * disconnect through handleFetchError, and that ends the poll loop instead of rescheduling it.
	 */
	Runnable fetchTask = new Runnable() {
		public void run() {
			Log.d(logTag, serialNumber+" mFetchTask run()");
			if (isConnectingOrConnected())
				pollDevice();
			if (isConnectingOrConnected())
				scheduleFetch();
		}
	};

	private void scheduleFetch() {
		// Cancelling before posting keeps at most one delayed fetch pending from this path.
		cancelPendingFetch();
		adapter.getWorkerHandler().postDelayed(fetchTask, fetchIntervalMillis);
	}

	private void runFetchNow() {
		Log.d(logTag, serialNumber+" runFetchNow()");
		adapter.getWorkerHandler().post(fetchTask);
	}

	private void pollDevice() {
		Log.d(logTag, getSerialNumber() + ": POLLING, STATE=" + stateName(fetchState));
		try {
			// Returns the service's cached copy and may throw; null results are ignored, and
			// exceptions go to handleFetchError.
			DeviceSettings settings = fetcher.getCachedInstrument(this);

			if (settings != null) {
				long broadcast = settings.getUpdateTimestamp();
				long settingsChanged = settings.getSettingsTimestamp();
				// Only strictly later timestamps count as new. After a connect the stored values
				// are 0, so any positive timestamp is new.
				boolean newBroadcast = ((broadcastTimestamp < broadcast));
				boolean newSettings = ((settingsTimestamp < settingsChanged));
				// Stored whether or not they are newer, so a lower timestamp becomes the new
				// baseline.
				broadcastTimestamp = broadcast;
				settingsTimestamp = settingsChanged;
				boolean updated = (newBroadcast || newSettings);
				if (updated) {
					applySettings(settings);
					logSettingsUpdate(broadcastTimestamp, newBroadcast, settingsTimestamp, newSettings);
				}
				// In wait-for-instrument, a broadcast later than the request time moves to
				// wait-for-no-further-updates at the 2-second rate. There, each new settings
				// timestamp restarts the quiet clock, and a new broadcast alone or a quiet period
				// longer than 15 seconds syncs settings and returns to normal.
				if (fetchState == stateWaitInstrument) {
					if (settingsRequestTime < broadcastTimestamp) {
						transitionState(stateWaitNoUpdates, "Broadcast timestamp updated");
						lastUpdateTime = System.currentTimeMillis();
					}
				} else if (fetchState == stateWaitNoUpdates) {
					if (newSettings) {
						lastUpdateTime = System.currentTimeMillis();
					} else if (newBroadcast) {
						requestSettingsSync();
						transitionState(stateNormal, "Further broadcast from unit");
					} else if (System.currentTimeMillis() - lastUpdateTime > staleTimeoutMillis) {
						requestSettingsSync();
						transitionState(stateNormal, String.format("%.2f seconds without an update",(System.currentTimeMillis() - lastUpdateTime) / 1000f));
					}
				} else if (fetchState == stateNormal) {
					// In the normal state, a sync happens when the settings timestamp advances or
					// when no sync has been requested since the last disconnect.
					if (newSettings || !awaitingSettings)
						requestSettingsSync();
				}

				// Once the expected next transmission time has passed, the snapshot is applied
				// even without newer timestamps, which keeps the device CONNECTED and marked
				// updated.
				if (settings.getNextTransmissionTime() < System.currentTimeMillis()) {
					applySettings(settings);
				}

			}
		} catch (Exception e) {
			handleFetchError(e);
		}
	}

	private void logSettingsUpdate(long broadcast, boolean newBroadcast, long settingsChanged, boolean newSettings) {
		String broadcastTime = timeFormat.format(new Date(broadcast));
		String settingsTime = timeFormat.format(new Date(settingsChanged));
		String requestTime = timeFormat.format(new Date(settingsRequestTime));
		Log.d(logTag, String.format("UPDATED SETTINGS: Request@%s Broadcast@%s%s Settings@%s%s", requestTime, broadcastTime, (newBroadcast ? "*" : " "), settingsTime, (newSettings ? "*" : " ")));
	}

	private void requestSettingsSync() {
		// Overwrites editSettings with a copy of the remote data, discarding local edits, before
		// the callback tells the client to read the new settings.
		editSettings = remoteSettings.copy();
		awaitingSettings = true;
		adapter.getCallbacks().onRemoteStateChanged(adapter,this);
	}

	private void applySettings(DeviceSettings settings) {
		// The first newer data promotes a CONNECTING device to CONNECTED and ready.
		if (getConnectionState() != ConnectionState.CONNECTED)
			setConnectionState(ConnectionState.CONNECTED, System.currentTimeMillis());
		if (!isReady())
			setReady(true);
		remoteSettings = settings;
		// Marks the update with the newer of the two device timestamps rather than the local
		// clock.
		markUpdated(Math.max(broadcastTimestamp, settingsTimestamp));
	}

	/**
	 * Only changes the state and interval. The new interval takes effect at the next
	 * scheduleFetch, and a delay that is already posted keeps its old timing.
	 */
	void transitionState(int state, String reason) {
		Log.d(logTag, serialNumber+" STATE TRANSITION -> "+stateName(state)+" : "+reason);
		fetchState = state;
		switch (fetchState) {
			case stateWaitNoUpdates:
				fetchIntervalMillis = 2000;
				break;
			default:
				fetchIntervalMillis = 10000;
		}
	}

	private String stateName(int state) {
		switch (state) {
			case stateNormal:
				return "NORMAL";
			case stateWaitInstrument:
				return "WAIT_FOR_INSTRUMENT";
			case stateWaitNoUpdates:
				return "WAIT_FOR_NO_FURTHER_UPDATES";
			default:
				return "???";
		}
	}

	private void handleFetchError(Exception e) {
		Log.e(logTag, "FETCH ERROR", e);
		// For HTTP errors, the message depends on network state. With no active network the
		// no_internet text is used; otherwise 408 and 504 use the timeout text and other codes use
		// the general error text, each with the status code appended.
		if (e instanceof HttpStatusException) {
			HttpStatusException hse = (HttpStatusException)e;
			final int statusCode = hse.getStatusCode();

			// If we lose our internet, post a special message
			ConnectivityManager connMgr = (ConnectivityManager)adapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
			if (activeInfo == null) {
				disconnectOnError(getContext().getString(R.string.no_internet));
			} else if (!activeInfo.isConnectedOrConnecting()) {
				disconnectOnError(hse.getMessage());
			} else {
				switch (statusCode) {
					case 408:
					case 504:
						disconnectOnError(getContext().getString(R.string.communication_timout) + statusCode);
						break;
					default:
						disconnectOnError(getContext().getString(R.string.communication_error) + statusCode);
						break;
				}
			}
		} else if (e instanceof ParseException) {
			disconnectOnError("Unexpected Error|invalid data received from cloud");
		} else {
			disconnectOnError("Unexpected Error|" + e.getLocalizedMessage());
		}
	}

	/**
	 * Errors are ignored until the next expected transmission plus the grace period has passed.
	 * For example, with an update at 100000 and a 30-second interval, the next time is 130000, so
	 * errors before 131000 keep the device connected and polling.
	 */
	private void disconnectOnError(String errorMessage) {
		if (remoteSettings != null) {
			if (remoteSettings.getNextTransmissionTime() + disconnectGraceMillis < System.currentTimeMillis()) {
				// Once the device is DISCONNECTED, fetchTask stops rescheduling, and the cancel
				// below also drops any fetch that is already queued.
				setConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
				reportError(errorMessage);
				cancelPendingFetch();
			}
		} else {
			setConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
			reportError(errorMessage);
			cancelPendingFetch();
		}
	}



	/**
	 * Sensor view onto the device's snapshots. Readings, type and trim come from remoteSettings,
	 * while alarms, name and enabled state come from editSettings; each setter edits editSettings
	 * and pushes the whole snapshot.
	 */
	private class CloudSensor extends AbstractSensor {

		private final int index;
		/**
		 * Keeps the last usable reading, so a poll without one still shows the previous value;
		 * requestConnection clears it.
		 */
		private Measurements.Reading cachedReading = null;

		private CloudSensor(int index) {
			this.index = index;
		}
		private void clearCachedReading() {
			cachedReading = null;
		}

		@Override
		public Device getDevice() {
			return CloudDevice.this;
		}

		@Override
		public void setTrimValue(float trimValue) {
		}

		@Override
		public void setTrimSetDate(DateStamp dateStamp) {
		}

		@Override
		public float getReading() {
			float reading = NO_VALUE;

			Measurements.Reading storedReading = remoteSettings.getSensorReading(index);
			// A reading equal to 8888.0f is never cached, so the previous cached value, or
			// NO_VALUE, is returned instead.
			if (storedReading != null && storedReading.temperature.getValue() != 8888.0f) {
				cachedReading = storedReading;
			}
			if (cachedReading != null) {
				reading = cachedReading.temperature.getValue();
			}
			return reading;
		}

		@Override public long getReadingTimestamp() {
			if (cachedReading != null && cachedReading.timestamp != null) {
				return cachedReading.timestamp.getTimeMillis();
			}
			return 0;
		}

		@Override
		public Unit getReadingUnit() {
			return remoteSettings.getDisplayUnit();
		}

		@Override
		public float getHighAlarm() {
			// A disabled alarm reports NO_VALUE whatever limit is stored.
			if (editSettings.isSensorHighAlarmEnabled(index))
				return editSettings.getSensorHighLimit(index);
			else
				return NO_VALUE;
		}

		@Override
		public void setHighAlarm(float highAlarm) {
			if (highAlarm != getHighAlarm()) {
				// Passing NO_VALUE disables the alarm and keeps the stored limit unchanged.
				if (highAlarm == NO_VALUE) {
					editSettings.setHighAlarmEnabled(index, false);
				} else {
					editSettings.setHighAlarmEnabled(index, true);
					editSettings.setHighLimit(index, highAlarm);
				}
				synchronizeSettings();
			}
		}

		@Override
		public float getLowAlarm() {
			if (editSettings.isSensorLowAlarmEnabled(index))
				return editSettings.getSensorLowLimit(index);
			else
				return NO_VALUE;
		}

		@Override
		public void setLowAlarm(float lowAlarm) {
			if (lowAlarm != getLowAlarm()) {
				if (lowAlarm == NO_VALUE) {
					editSettings.setLowAlarmEnabled(index, false);
				} else {
					editSettings.setLowAlarmEnabled(index, true);
					editSettings.setLowLimit(index, lowAlarm);
				}
				synchronizeSettings();
			}
		}

		@Override
		public float getTrimValue() {
			return remoteSettings.getSensorTrimValue(index);
		}

		@Override
		public void getTrimSetDate(DateStamp dateStamp) {
			dateStamp.setFromDate(remoteSettings.getSensorTrimDate(index));
		}

		@Override
		public int getIndex() {
			return index;
		}

		@Override
		public boolean isEnabled() {
			// Sensor 0 always reports enabled; only sensor 1 follows the settings flag.
			return ((index == 1) ? editSettings.isSensorEnabled(1) : true);
		}

		@Override
		public void setEnabled(boolean enabled) {
			if (enabled != isEnabled()) {
				// Requests for sensor 0 are ignored, because it always reports enabled.
				if (index == 1) {
					editSettings.setSensorEnabled(1, enabled);
					synchronizeSettings();
				}
			}
		}

		@Override
		public LimitTrimUnit getLimitTrimUnit() {
			return LimitTrimUnit.LIMIT_TRIM_UNIT_DEG_CELSIUS;
		}

		@Override
		public String getName() {
			return editSettings.getSensorName(index);
		}

		@Override
		public Type getType() {
			return remoteSettings.getSensorType(index);
		}

		@Override
		public boolean setName(String newName) {
			// An empty name is stored by DeviceSettings as "Sensor N"; this method returns true in
			// every case.
			if (!newName.equals(getName())) {
				editSettings.setSensorName(index,newName);
				synchronizeSettings();
			}
			return true;
		}
	}
}
