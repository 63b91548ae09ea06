/*
 * Lists the devices of one transport type in a RecyclerView and passes connect, disconnect and
 * scan events to the host activity through Delegate. The list mDevices is rebuilt from ThermaLib's
 * device list each time notifyDataSetChanged runs. That happens on resume, on library callbacks,
 * after a scan and after the forget dialog, and the adapter reads mDevices directly. A
 * per-transport connection limit is kept in mNewConnectionsAllowed and applied when rows are
 * bound. Swiping a row offers to forget that device. Subclasses supply the transport label and may
 * override checkPermissions and the unavailable-message string ids.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;
import uk.co.galnorio.thermalib.ThermaLibException;

/**
 * Fragment that shows a list of devices.
 */
abstract class DeviceListFragment extends ThermaQFragment {
    /**
     * Passed as the logging tag when the library callbacks are registered in the constructor.
     */
    private static final String TAG = "DevList";

    // ***** Main members and related

    private final int mTransportType;
    private final int mLayoutResourceId;

    /**
     * Implemented by the host context, as onAttach enforces. scanStarted and scanCompleted bracket
     * each scan attempt, and the connection requests come from the row buttons.
     */
    interface Delegate {
        void onConnectionRequested(Device d);
        void onDisconnectionRequested(Device d);
        void scanStarted(DeviceListFragment fragment);
        void scanCompleted(DeviceListFragment fragment);
        void onServiceConnectionCompleted(int transportType, boolean connected);
        /**
         * Is called when this fragment is resumed.
         * @return Whether we should automatically attempt to scan for devices when it is displayed.
         */
        boolean getAttemptScanOnStart();
        boolean isCurrentFragment(DeviceListFragment fragment);
    }
    protected Delegate mDelegate;

    /** Current connection members */
    private boolean mNewConnectionsAllowed = true;

    /** Current list members */
    private String mTransportTypeString = "";
    /**
     * The devices of this fragment's transport only, filled in place by refreshDeviceList; the
     * adapter indexes this list, so it must be refreshed before the adapter is notified.
     */
    private List<Device> mDevices = new ArrayList<>();
    private DeviceRecyclerViewAdapter mAdapter;

    /** Current scanning members */
    protected boolean mScanning = false;

    /**
     * Registers a ThermaCallbacks instance so that library events refresh this fragment's list.
     */
    DeviceListFragment(int transportType, int layoutResourceId) {
        mTransportType = transportType;
        mLayoutResourceId = layoutResourceId;
        setThermaLibCallbacks(new ThermaCallbacks(), TAG);
    }

    boolean isScanning() { return mScanning; }

    /**
     * Final, and rejects with InternalError any callbacks that are not a ThermaCallbacks, so
     * whatever a subclass registers still derives from the class whose handlers refresh the list.
     */
    @Override
    protected final void setThermaLibCallbacks(ThermaLib.ClientCallbacks libraryCallbacks, String loggingTag) {
        if (!(libraryCallbacks instanceof ThermaCallbacks)) {
            throw new InternalError("The ThermaLib.Callbacks of subclasses of DeviceListFragment must extend DeviceListFragment.ThermaCallbacks");
        } else {
            super.setThermaLibCallbacks(libraryCallbacks, loggingTag);
        }
    }

    // ***** Events
    private View mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A method called by Android when each instance of this fragment is first shown - i.e. when the
     * tab is first clicked on.
     *
     * @param inflater  Inflater used to inflate views in this fragment
     * @param container Container widget of the fragment
     * @return Return the view for the fragment UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mView = inflater.inflate(getLayoutResourceId(), container, false);
        setDeviceLimitMessage();
        mTransportTypeString = getTransportTypeString();

        Context context = null;
        // The root may itself be the RecyclerView or may contain one with this id. If neither is
        // found, mAdapter stays null and notifyDataSetChanged only rebuilds mDevices.
        View recyclerView = (mView instanceof  RecyclerView) ? mView : mView.findViewById(R.id.deviceRecyclerView);
        if (recyclerView != null) {
            RecyclerView rv = (RecyclerView) recyclerView;

            context = mView.getContext();
            Util.disableItemAnimations(rv);
            // mDelegate is already set at this point, because onAttach runs before onCreateView in
            // the fragment lifecycle.
            mAdapter = new DeviceRecyclerViewAdapter(mDelegate);
            rv.setLayoutManager(new LinearLayoutManager(context));
            rv.setAdapter(mAdapter);
            setupTouchHelper(rv);

            // Looked up before the first notifyDataSetChanged so that call can show or hide the
            // empty-list message.
            mScanMessage = mView.findViewById(R.id.scanMessage);
            notifyDataSetChanged();
        }
        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Delegate fails at attach time with a RuntimeException.
        if (context instanceof Delegate) {
            mDelegate = (Delegate) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement DeviceListFragment.Delegate");
        }
    }

    private View mScanMessage;

    /**
     * The order matters: rebuild mDevices, then notify the adapter, then toggle the scan message
     * from the new size. With no adapter, only the list is rebuilt.
     */
    protected void notifyDataSetChanged() {
        refreshDeviceList();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            showScanMessageIfEmpty();
        }
    }

    /**
     * Compares the live count with Defs.MaxDevicesConnected for this transport. For example, with
     * a limit of 2, one CONNECTED and one CONNECTING device give a count of 2, and 2 < 2 is false,
     * so new connections are disallowed.
     */
    private void updateConnectionCount() {
        int connectedCount = getCountConnectedOrConnecting();
        setNewConnectionsAllowed(connectedCount < Defs.MaxDevicesConnected(getTransportType()));
    }

    /**
     * Walks the library's full device list, counting only devices of this transport whose state is
     * CONNECTED or CONNECTING; every other state is ignored.
     */
    private int getCountConnectedOrConnecting() {
        int connectedCount = 0;
        List<Device> devices = getThermaLib().getDeviceList();
        for (Device d : devices) {
            if (d.getTransportType() == getTransportType()) {
                switch (d.getConnectionState()) {
                    case CONNECTED:
                    case CONNECTING:
                        ++connectedCount;
                        break;
                    default:
                        break;
                }
            }
        }
        return connectedCount;
    }

    private void setNewConnectionsAllowed(boolean allow) {
        mNewConnectionsAllowed = allow;
    }

    /**
     * Opens the persistor, saves and closes it on each call.
     */
    private void persistDevice(Device d) {
        DataPersistor dataPersistor = DataPersistor.instance(getContext());
        dataPersistor.saveDevice(d);
        dataPersistor.close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mDelegate = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The limit is recomputed before the refresh so that rows bound during the refresh see the
        // current allowance.
        updateConnectionCount();
        notifyDataSetChanged();
    }

    /**
     * Returns true only when a scan was actually started. If a scan is already running, it returns
     * false and the delegate is not told. If checkPermissions fails, the delegate still receives
     * scanCompleted so it can leave its scanning state even though no scan began.
     */
    boolean attemptScan() {
        boolean ret = false;
        if (!mScanning) {
            if (checkPermissions()) {
                startScanning();
                ret = true;
            } else {
                mDelegate.scanCompleted(this);
            }
        }
        return ret;
    }

    private void startScanning() {
        try {
            // The delegate is told before the flag is set and the library is asked to scan, so
            // scanStarted precedes any completion.
            mDelegate.scanStarted(this);
            mScanning = true;
            Context context = getContext();
            ThermaLib lib = ThermaLib.instance(context);
            // Maps each ScanResult to a toast message. For example, SUCCESS with deviceCount 3
            // gives "<label> Scan Complete: 3 devices found", where <label> is
            // mTransportTypeString.
            lib.startScanForDevices(mTransportType, Defs.SCAN_TIME_SECONDS, new ThermaLib.ScanCompletionHandler() {
                @Override
                public void onScanComplete(int transportType, ThermaLib.ScanResult res, String msg, int deviceCount) {
                    String message;
                    switch (res) {
                        case SUCCESS:
                            message = String.format("%s Scan Complete: %d devices found", mTransportTypeString, deviceCount);
                            break;
                        case FAILURE_DEVICE_TYPE_NOT_SUPPORTED:
                            message = String.format("%s Scan Failed: Device Type Not Supported", mTransportTypeString);
                            break;
                        case FAILURE_SCAN_IN_PROGRESS:
                            message = String.format("%s Scan Failed: Already Scanning", mTransportTypeString);
                            break;
                        case FAILURE_SERVICE_NOT_CONNECTED:
                                message = String.format("%s Scan Failed: Service Not Connected", mTransportTypeString);
                                break;
                        default:
                            // The library's message is appended only when it is non-empty: a msg
                            // of "x" gives "...Internal Error: x", and null or "" gives
                            // "...Internal Error".
                            String errMsg = (msg==null || msg.length()<=0)?"":": "+msg;
                            message = String.format("%s Scan Failed: Internal Error%s", mTransportTypeString, errMsg);
                            break;
                    }

                    // Any exception from the delegate call or the toast is swallowed. The finally
                    // block still clears the flag and rebuilds the list.
                    try {
                        mDelegate.scanCompleted(DeviceListFragment.this);
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    } catch(Exception e) {
                        // Ignore
                    } finally {
                        mScanning = false;
                        notifyDataSetChanged();
                    }
                }
            });
        } catch (Exception e) {
            // The scan did not start: the flag is cleared and the delegate told, as on completion.
            mScanning = false;
            mDelegate.scanCompleted(this);
        }
    }

    /**
     * Acts only while the flag is set. It stops the library scan and clears the flag but does not
     * send scanCompleted to the delegate.
     */
    void stopScanning() {
        if (isScanning()) {
            ThermaLib lib = ThermaLib.instance(getContext());
            lib.stopScanForDevices();
            if (mDevices.size() > 0) {
            }
            mScanning = false;
        }
    }

    /**
     * The base class allows scanning unconditionally; subclasses override this to gate
     * attemptScan.
     */
    protected boolean checkPermissions() {return true;}

    private void setupTouchHelper(RecyclerView rv) {
        ItemTouchHelper.SimpleCallback swipeHandler = createTouchHelperSimpleCallback();
        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeHandler);
        touchHelper.attachToRecyclerView(rv);
    }

    @NonNull
    private ItemTouchHelper.SimpleCallback createTouchHelperSimpleCallback() {
        // Drag directions are 0, so rows cannot be moved, and swipe is enabled both left and
        // right.
        return new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The layout position indexes mDevices, which is the same list the adapter binds
                // from.
                Device device = mDevices.get(viewHolder.getLayoutPosition());
                // The swipe does not remove the row by itself. The dialog decides, and on cancel
                // notifyDataSetChanged redraws the swiped-away row.
                showForgetDeviceDialog(device);
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }
        };
    }

    private void showForgetDeviceDialog(final Device device) {
        if (device != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setMessage("Forget about this device and its sensors?")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            forgetDevice(device);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Rebinding all rows restores the row that was swiped out of view.
                            notifyDataSetChanged();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * A failure to revoke access is only printed and deletion still goes ahead. The steps run in
     * this order: library, stored sensor info, saved device record, then the list refresh, the
     * toast and the analytics event.
     */
    private void forgetDevice(Device device) {
        try {
            getThermaLib().revokeDeviceAccess(device);
        } catch (ThermaLibException e) {
            e.printStackTrace();
        }

        getThermaLib().deleteDevice(device);
        SensorManager.instance(getContext()).removeSensorInfoForDevice(device);
        DataPersistor.instance(getContext()).deleteSavedDevice(device);
        notifyDataSetChanged();
        Toast.makeText(getContext(), R.string.device_forgotten, Toast.LENGTH_SHORT).show();
        Analytics.getInstance().deviceForget();
    }

    protected int connectionUnavailableErrorStringId() {
        return R.string.cnx_not_available;
    }

    protected int deviceUnavailableDialogStringId() {
        return R.string.dev_unavailable;
    }

    /**
     * The delegate is asked to connect only when the device's transport is enabled; otherwise a
     * toast shows the subclass-specific string.
     */
    protected void attemptConnect(Device d) {
        if (getThermaLib().isTransportEnabledForDevice(d)) {
            mDelegate.onConnectionRequested(d);
        } else {
            Toast.makeText(getContext(), connectionUnavailableErrorStringId(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The list is cleared and refilled in place, so the adapter, which holds no copy, sees the new
     * contents.
     */
    private void refreshDeviceList() {
        mDevices.clear();
        List<Device> devices = getThermaLib().getDeviceList();
        for (Device d : devices) {
            if (d.getTransportType() == mTransportType) {
                mDevices.add(d);
            }
        }
    }

    /**
     * Returns "" when no saved device exists for the address.
     */
    private String getSavedNameForDevice(Device d) {
        String ans = "";

        DataPersistor dataPersistor = DataPersistor.instance(getContext());
        SavedDevice savedDevice = dataPersistor.getSavedDevice(d.getDeviceAddress());
        if (savedDevice != null) {
            ans = savedDevice.getName();
        }

        return ans;
    }

    /**
     * Fills the optional limit text with the maximum connection count for this transport; layouts
     * without that view are left unchanged.
     */
    protected void setDeviceLimitMessage() {
        TextView limitMessageView = (TextView) mView.findViewById(R.id.deviceLimitMessage);
        if (limitMessageView != null) {
            limitMessageView.setText(String.format(getString(R.string.device_limit_message),
                    Defs.MaxDevicesConnected(getTransportType())));
        }
    }

    protected boolean isServiceConnected() {
        return getThermaLib().isServiceConnected(mTransportType);
    }

    class DeviceRecyclerViewAdapter extends RecyclerView.Adapter<DeviceRecyclerViewAdapter.ViewHolder> {
        private final Delegate mListener;

        public DeviceRecyclerViewAdapter(Delegate listener) {
            mListener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_device, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            holder.setFields(mDevices.get(position));
        }

        @Override
        public int getItemCount() {
            return mDevices.size();
        }

        /**
         * Uses Device equality through indexOf. A device that is not in the list is ignored;
         * otherwise only that one row is rebound.
         */
        void notifyDeviceUpdated(Device device) {
            if (mDevices != null) {
                int pos = mDevices.indexOf(device);
                if (pos >= 0 && pos < mDevices.size()) {
                    notifyItemChanged(pos);
                }
            }
        }

        /**
         * Each row is the delegate of its own ConnectButton, so taps come back here along with the
         * bound device.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements ConnectButton.Delegate {
            Device mDevice;
            final View mView;
            final TextView mDeviceNameView;
            final ConnectButton mConnectButton;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mDeviceNameView = (TextView) view.findViewById(R.id.deviceName);
                mConnectButton = (ConnectButton) view.findViewById(R.id.connectButton);
                mConnectButton.setDelegate(this);
            }

            @Override
            public String toString() {
                return super.toString();
            }

            @Override
            public void onClick(ConnectButton button) {
                switch (button.getButtonState()) {
                    case CONNECTED:
                        button.setButtonState(ConnectButton.State.DISCONNECTING);
                        mListener.onDisconnectionRequested(mDevice);
                        break;
                    case DISCONNECTED:
                        attemptConnect(mDevice);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public int getUnavailableDialogMessageRes() {
                return deviceUnavailableDialogStringId();
            }

            /**
             * The button first takes its state from the device. Only a button that would show
             * DISCONNECTED is switched to DISALLOWED when the limit has been reached, and the name
             * colour follows that choice.
             */
            private void setFields(Device device) {
                mDevice = device;
                mConnectButton.setConnectionState(device);
                mConnectButton.setDelegate(this);
                boolean isDisallowed =
                        (mConnectButton.getButtonState() == ConnectButton.State.DISCONNECTED && !mNewConnectionsAllowed);
                if (isDisallowed) {
                    mConnectButton.setButtonState(ConnectButton.State.DISALLOWED);
                }
                setDeviceName(isDisallowed);
            }

            private void setDeviceName(boolean isDisallowed) {
                Device device = mDevice;
                // The name comes from the device first, then from the name cached by address when
                // the device was last connected, then from the unknown_name string. It is trimmed
                // and a registered mark is superscripted at 0.6 scale.
                String name = device.getDeviceName();
                if (name == null) {
                    name = SavedDeviceNames.getInstance().getName(device.getDeviceAddress());
                }
                int colorRes;
                if (isDisallowed) {
                    colorRes = R.color.disabledText;
                } else {
                    colorRes = R.color.enabledText;
                }
                mDeviceNameView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
                mDeviceNameView.setText(name != null ? Util.applySuperscriptToRegMark(name.trim(), 0.6F) : getString(R.string.unknown_name));
            }
        }
    }

    /**
     * The scan prompt is visible only while this transport has no devices.
     */
    private void showScanMessageIfEmpty() {
        if (mDevices.size() > 0) {
            Util.setVisibility(mScanMessage, View.GONE);
        } else {
            Util.setVisibility(mScanMessage, View.VISIBLE);
        }
    }

    private void hideScanMessage() {
        Util.setVisibility(mScanMessage, View.GONE);
    }

    int getTransportType() { return mTransportType; }
    int getLayoutResourceId() { return mLayoutResourceId; }
    abstract String getTransportTypeString();

    protected void wasSelected() { /* Override in subclasses if needed */ }

    /**
     * A <code>ThermaLib.Callbacks</code> implementation to deal with callback methods.
     */
    protected class ThermaCallbacks extends ThermaLib.ClientCallbacksBase {

        /**
         * Most events just rebuild the whole list, because additions and deletions shift row
         * positions.
         */
        @Override
        public void onScanComplete(int error, int resultCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onNewDevice(Device device, long timestampMs) {
            notifyDataSetChanged();
        }

        @Override
        public void onDeviceDeleted(String deviceAddress, int transportType) {
            notifyDataSetChanged();
        }

        @Override
        public void onDeviceUpdated(Device d, long timestampMs) {
            // Updates to an existing device rebind only its row.
            mAdapter.notifyDeviceUpdated(d);
        }

        @Override
        public void onDeviceConnectionStateChanged(Device device, Device.ConnectionState state, long timestampMs) {
            // Events for other transports are ignored. The count is updated before the refresh so
            // rows show the new limit. On CONNECTED, the device is persisted and its name is
            // cached by address, which setDeviceName falls back on when the device later reports
            // no name.
            if (device.getTransportType() == getTransportType()) {
                updateConnectionCount();

                notifyDataSetChanged();

                switch (state) {
                    case CONNECTED:
                        persistDevice(device);
                        String dName = device.getDeviceName();
                        if (dName != null) {
                            SavedDeviceNames.getInstance().saveName(device.getDeviceAddress(), dName);
                        }
                        break;
                    default:
                        // Do nothing
                        break;
                }
            }
        }

        @Override
        public void onUnexpectedDeviceDisconnection(Device d, String msg, long timestampMs) {
            // The advice text depends on the transport: internet for the cloud transport,
            // Bluetooth for BLE, and none otherwise. The toast reads "<disconnect text>: <serial>:
            // <advice>", with "<No device details>" used when there is no serial.
            String checkAdvice = null;
            
            int transportType = d.getTransportType();
            if (transportType == ThermaLib.Transport.WS_THERMACLOUD) {
            	checkAdvice = getContext().getString(R.string.thermaq_check_internet);
            } else if (transportType == ThermaLib.Transport.BLUETOOTH_LE) {
            	checkAdvice = getContext().getString(R.string.thermaq_check_bluetooth);
            }
            
            String message = getContext().getString(R.string.unexpected_disconnection_of_device) +
                    String.format("%s%s", (d == null || d.getSerialNumber() == null) ? ": <No device details>" : ": " + d.getSerialNumber(),
                    checkAdvice != null ? ": " + checkAdvice : "");
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }
}
