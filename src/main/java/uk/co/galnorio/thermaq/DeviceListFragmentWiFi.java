/*
 * Lists the devices reached through the cloud (Wi‑Fi) transport and makes sure the ThermaLib cloud
 * service is connected before a scan, an add or a connect goes ahead. Each of those actions goes
 * through checkConnectedToService, which requests the service with the stored app key when needed
 * and records the waiting action in mState. When MyThermaCallbacks gets onRequestServiceComplete,
 * it stores the returned key, resets mState to NORMAL and replays the waiting action. On failure
 * it offers to reset the key. Device updates also run an interval check once per serial number,
 * which can force both intervals to 60.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;

/**
 * Manages and displays a list of available ThermaQ Devices that can be accessed via WiFi that we
 * can see right now
 */

public class DeviceListFragmentWiFi extends DeviceListFragment
        implements View.OnClickListener, WiFiDeviceAddFragment.Delegate {
    private static final String TAG = "DevListFragWiFi";

    private View mView;
    private View mDeviceAddButton;
    /**
     * Key last read from shared preferences or returned by the service; the completion callback
     * compares it with the returned key, and persistAppKey writes it back.
     */
    private String mAppKey;
    /**
     * Embedded child fragment; onWiFiAddFinished removes it and clears this field if it is set.
     */
    private Fragment mWiFiAddFragment;
    /**
     * Device that attemptConnect could not connect yet because a service request was still
     * outstanding; the callback connects it and clears it when the request completes in
     * CONNECT_PENDING state.
     */
    private Device mDevicePendingConnection;
    /**
     * Serials whose intervals have already been reset, so the reset and its dialog happen at most
     * once per serial for this fragment instance.
     */
    private Set<String> mSerialsSetupHandled = new HashSet<>();

    public static DeviceListFragmentWiFi newInstance() {
        return new DeviceListFragmentWiFi();
    }

    public DeviceListFragmentWiFi() {
        // Binds the base list to the cloud transport and this layout, and installs the callbacks
        // that finish service requests and replay waiting actions.
        super(ThermaLib.Transport.WS_THERMACLOUD, R.layout.fragment_device_list_wifi);
        setThermaLibCallbacks(new MyThermaCallbacks(), "DevListWiFi");
    }

    @Override
    boolean attemptScan() {
        boolean ret = false;
        // Scans now only if the service is already connected: when checkConnectedToService starts
        // a request it sets SCAN_PENDING and returns true, so the state test stops the scan here
        // and the callback runs it later. A repeat tap while still waiting also ends here,
        // returning false.
        if ( checkConnectedToService( State.SCAN_PENDING ) && mState != State.SCAN_PENDING ) {
            ret = super.attemptScan();
        }
        return ret;
    }

    private void notifyServiceConnectionCompleted(boolean success) {
        // With no delegate the result is simply dropped.
        if (mDelegate != null) {
            mDelegate.onServiceConnectionCompleted( getTransportType(), success );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // The base class inflates the layout; the add button is looked up in that view.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        addButtons();
        return mView;
    }

    private void addButtons() {
        mDeviceAddButton = mView.findViewById(R.id.buttonAddWiFiDevice);
        // If the layout has no add button, no listener is attached.
        if (mDeviceAddButton != null) {
            mDeviceAddButton.setOnClickListener(this);
        }
    }

    @Override
    protected int connectionUnavailableErrorStringId() {
        return R.string.cnx_not_available_wifi;
    }

    @Override
    protected int deviceUnavailableDialogStringId() {
        return R.string.dev_unavailable_wifi;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonAddWiFiDevice:
                // Same gating as attemptScan, using ADD_PENDING: the add screen opens now only if
                // the service was already connected, otherwise after the request completes.
                if ( checkConnectedToService( State.ADD_PENDING ) && mState != State.ADD_PENDING ) {
                    addWiFiDevice();
                }
                break;
        }
    }

    /**
     * Check if we're connected to the service and if not, attempt to, advancing the state to the
     * specified value while waiting for the connection.
     *
     * @param stateWhenWaitingForConnection State to set when waiting for a connection
     * @return `true` if we should proceed with the action; `false` if we shouldn't (e.g. because
     * there's no internet connection, so it's a waste of time trying to attach to the service,
     * or because the service request failed).
     */
    private boolean checkConnectedToService(State stateWhenWaitingForConnection) {
        // Returns false when there is no context. With no internet it shows an alert, tells the
        // delegate the scan completed and returns false. If the service is connected it returns
        // true and leaves mState alone. Otherwise it requests the service and returns true with
        // mState set to the waiting state, so callers compare mState to choose between acting now
        // and waiting. If issuing the request fails, it shows an error and returns false.
        boolean ret = false;

        Context context = getContext();
        if (context != null) {
            if (!Util.isInternetConnected(getContext()))
            {
                alert(context, null, getString(R.string.need_internet_connection));
                mDelegate.scanCompleted( this );
            }
            else if (TL.get( context ).isServiceConnected( ThermaLib.Transport.WS_THERMACLOUD )) {
                ret = true;
            }
            else{
                // True here means only that the request was issued; the outcome arrives later in
                // onRequestServiceComplete.
                if (connectWiFiService()) {
                    mState = stateWhenWaitingForConnection;
                    ret = true;
                } else {
                    alert(context, "Error",
                            getString(R.string.cloud_connection_failed));
                }
            }
        }

        return ret;
    }

    /**
     * Display a simple modal dialog with the specified message and an "OK" button
     * @param context Context to use
     * @param title Title to use
     * @param msg Message to display
     */
    private void alert(Context context, String title, String msg) {
        AlertDialog.Builder builder  = new AlertDialog.Builder(getContext());
        // A null title leaves the dialog without a title.
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }


    /**
     * Display a simple dialog with the specified message and an "OK" button
     *
     * @param msg Message to display
     */
    private void showDialog(String msg)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The button's listener is empty, so pressing it only dismisses the dialog.
        builder.setMessage(msg)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // do nothing
                    }
                });
        builder.show();
    }

    private void showKeyDialog(String msg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg)
                .setNegativeButton(R.string.reset_key, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Removing the stored key makes the following connectWiFiService read
                        // null, so the service is requested without a key and a new app key is
                        // reported to analytics.
                        SharedPreferences sp = getContext().getSharedPreferences(
                                    (String) null, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.remove(Defs.SP_APPKEY_WIFI);
                            editor.apply();

                        connectWiFiService();
                    }
                });
        builder.show();
    }

    private boolean connectWiFiService() {
        boolean ret = false;

        // Null when no key has been stored yet or it was reset.
        String appKey = unpersistAppKey();
        Log.d(TAG, String.format("Requesting WiFi service with key : %s", appKey));

        try {
            // Any exception shows a toast and leaves ret false; a successful call only starts the
            // request.
            getThermaLib().requestService( ThermaLib.Transport.WS_THERMACLOUD, appKey );
            ret = true;
        } catch (Exception e) {
            Toast.makeText(getContext(), "WiFi service request failed", Toast.LENGTH_SHORT).show();
        }
        if (appKey == null) {
            // No stored key was reused, so tell analytics about the new one
            Analytics.getInstance().newAppKey();
        }
        return ret;
    }

    /**
     * Get the app key previously stored in shared preferences
     * @return Previously persisted app key, or null if no such key exists
     */
    private String unpersistAppKey() {
        // Also caches the value in mAppKey, which the completion callback uses to spot a changed
        // key.
        mAppKey = getContext().getSharedPreferences( (String) null, Context.MODE_PRIVATE )
                .getString( Defs.SP_APPKEY_WIFI, null );
        return mAppKey;
    }

    /**
     * Persist the app key for future use
     */
    private void persistAppKey() {
        // Nothing is written while no key is known; commit writes synchronously, unlike the apply
        // used when the key is removed.
        if (mAppKey != null) {
            SharedPreferences sp =
                    getContext().getSharedPreferences( (String) null, Context.MODE_PRIVATE );
            sp.edit().putString(Defs.SP_APPKEY_WIFI, mAppKey).commit();
        }
    }

    private void addWiFiDevice() {
        // The current brand chooses which activity handles adding a device; either is started
        // without expecting a result.
        if (Brand.getCurrent() == Brand.ETI) {
            // Create a new Intent for the ETI activity
            Intent intent = new Intent(this.getContext(), ETIConnectedActivity.class);

            // Perform the action for the intent
            startActivity(intent);
        }
        else  {
            Intent intent = new Intent(this.getContext(), InstructionActivity.class);
            // Perform the action for the intent
            startActivity(intent);
        }
    }

    @Override
    public void onWiFiAddFinished(boolean success, String msg)
    {
        // Removes the embedded add fragment if one is showing, hides the keyboard and refreshes
        // the list.
        if ( mWiFiAddFragment != null ) {
            getChildFragmentManager().beginTransaction().remove(mWiFiAddFragment).commit();
            mWiFiAddFragment = null;
        }
        Util.hideKeyboardFromActivity(getActivity());
        notifyDataSetChanged();
    }

    @Override
    String getTransportTypeString()
    {
        return getString( R.string.wifi_device_type );
    }

    @Override
    protected void wasSelected()
    {
        // Connects the service when this tab is selected, with NORMAL as the waiting state, so
        // completion replays no action.
        checkConnectedToService( State.NORMAL );
    }

    @Override
    protected void attemptConnect( Device device ) {
        // Stored before the check so that the callback can connect it if a service request is
        // started; cleared here when connecting right away.
        mDevicePendingConnection = device;
        if ( checkConnectedToService( State.CONNECT_PENDING  ) && mState != State.CONNECT_PENDING)
        {
            mDevicePendingConnection = null;
            performConnect( device );
        }
    }

    private void performConnect(Device device) {
        // The delegate carries out the actual connection.
        mDelegate.onConnectionRequested( device );
    }

    /*
        If a WiFi device reports transmission/measurement intervals that differ from each other
        or aren't supported, set both to 60 and ask the user to press START on the unit once to
        complete setup. Each device is only handled once.
     */
    private boolean wifiSetupHack(Device device) {
        // Returns true for any cloud-transport device, whether or not it needed a reset. For
        // example, intervals 30/60 differ, so both become 60; 45/45 match but 45 is not supported,
        // so they are reset too. A transmission interval of 0 or less is left alone. The serial is
        // recorded only when a reset happens.
        boolean ret = false;

        if ( device.getTransportType() == ThermaLib.Transport.WS_THERMACLOUD ) {
            int t =  device.getTransmissionInterval();
            int m = device.getMeasurementInterval();
            Log.d("WIFI", String.format("transmission/measurement intervals: %d/%d", t, m));
            String serial = device.getSerialNumber();
            if ( !mSerialsSetupHandled.contains( serial ) ) {
                if ( t > 0 && (t != m || !isSupportedWiFiInterval( t ) ) )
                {
                    Log.e( "WIFI", String.format( "Unsupported transmission/measurement intervals: %d/%d", t, m ) );
                    device.setMeasurementInterval( 60 );
                    device.setTransmissionInterval( 60 );
                    mSerialsSetupHandled.add( serial );
                    new AlertDialog.Builder( getContext() )
                        .setTitle( "ThermaQ WiFi " + device.getSerialNumber() )
                        .setMessage( "Press the START button on the ThermaQ WiFi unit once to "
                                        + "complete setup")
                        .setCancelable( false )
                        .setPositiveButton( android.R.string.ok, null )
                        .create()
                        .show();
                }
            }
            ret = true;
        }
        return ret;
    }

    private boolean isSupportedWiFiInterval(int t )  {
        // Only 30, 60, 300 and 600 pass.
        return t == 30 || t == 60 || t == 300 || t == 600;
    }

    /**
     * Which action to replay when a pending service request completes; NORMAL means none.
     */
    private enum State {
        NORMAL,
        SCAN_PENDING,
        ADD_PENDING,
        CONNECT_PENDING,
    }

    private State mState = State.NORMAL;

    private class MyThermaCallbacks extends DeviceListFragment.ThermaCallbacks {
        @Override
        public void onRequestServiceComplete( int transport, boolean succeeded,
                                              String errorMessage, String appKey ) {
            Log.d(TAG, "WiFi Service Connection" + errorMessage );
            if ( succeeded ){
                Log.d( TAG, "WiFi Service Connection succeeded: key " + appKey);
                // A different returned key is only logged; either way the returned key replaces
                // the cached one and is persisted.
                if ( mAppKey != null && !mAppKey.equals( appKey ) )
                {
                    Log.e( TAG, String.format( "Service connection returned unexpected app key: "
                              + "expected = [%s], actual = [%s]", mAppKey, appKey ) );
                }
                mAppKey = appKey;
                persistAppKey();

                notifyServiceConnectionCompleted(true);

                // The state is reset before replaying, and the replay calls super.attemptScan,
                // addWiFiDevice and performConnect directly, so the action runs without another
                // service check.
                State state = mState;
                mState = State.NORMAL;

                switch ( state ) {
                    case SCAN_PENDING:
                        DeviceListFragmentWiFi.super.attemptScan();
                        break;
                    case ADD_PENDING:
                        addWiFiDevice();
                        break;
                    case CONNECT_PENDING:
                        // Cleared after connecting so that a later completion does not connect the
                        // same device again.
                        if ( mDevicePendingConnection != null ) {
                            performConnect(mDevicePendingConnection);
                            mDevicePendingConnection = null;
                        }
                        break;
                }
            } else{
                // On failure mState keeps its waiting value, and the key-reset dialog appears only
                // while the fragment is visible.
                Toast.makeText( getContext(), "WiFi service connection failed: " + errorMessage,
                        Toast.LENGTH_SHORT).show();
                notifyServiceConnectionCompleted(false);
                if (isVisible()) {
                    // The connection didn't actually work...
                    showKeyDialog("WiFi Service Connection failed: " + errorMessage);
                }
            }
        }

        @Override
        public void onDeviceUpdated(Device device, long timestamp) {
            super.onDeviceUpdated(device, timestamp);
            // The base class handles the update first; only devices that report ready get the
            // interval check.
            if ( device.isReady() ) {
                wifiSetupHack(device);
            }
        }
    }
}
