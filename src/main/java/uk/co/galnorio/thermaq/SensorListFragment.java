/*
 * Shows one page of sensors in a vertically scrolling list that the user can reorder by long-press
 * dragging, and reports clicks, scrolls, reorders and device loading state to the host activity.
 * The row data is the list held by SensorManager; this fragment subscribes to its change callbacks
 * while its view exists and to ThermaLib device callbacks set up in onAttach, and refreshes the
 * adapter when either reports a change. The host must implement OnListFragmentInteractionListener,
 * which onAttach enforces before onCreateView builds the adapter. Chart redraws in the rows are
 * gated by a flag that is turned off during scrolling and turned back on, with a delayed redraw,
 * when scrolling stops.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.List;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;
import uk.co.galnorio.thermalib.ThermaLib;

public class SensorListFragment extends ThermaQFragment implements ThermaQChartView.Delegate {
    private static final String TAG = "SensorListFragment";

    public SensorListFragment() {}

    // UI
    private RecyclerView mRecyclerView;
    /**
     * Message shown in place of the list by setEmptyListWarning.
     */
    private View mNoDeviceIndicator;
    private SensorListAdapter mAdapter;
    /**
     * Row layout resource, read from the arguments in onAttach and handed to the adapter in
     * onCreateView.
     */
    private int mLayoutId;
    private int mIndex;
    private String mTitle;

    // Create an instance of this fragment
    static final String ARG_ITEM_LAYOUT = "uk.co.galnorio.thermaqitemLayout";
    /**
     * Bundle keys under which instance stores its parameters so that onAttach can restore them.
     */
    static final String ARG_ITEM_TITLE = "uk.co.galnorio.thermaqitemTitle";
    static final String ARG_ITEM_INDEX = "uk.co.galnorio.thermaqitemIndex";

    /**
     * Builds a page with its row layout, title and page index. The values go into the arguments
     * bundle, because onAttach always reloads all three from there, including when the system
     * recreates the fragment without calling this method.
     */
    static SensorListFragment instance(int itemLayoutId, String title, int index) {
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_LAYOUT, itemLayoutId);
        args.putString(ARG_ITEM_TITLE, title);
        args.putInt(ARG_ITEM_INDEX, index);
        SensorListFragment s = new SensorListFragment();
        s.mTitle = title;
        s.mIndex = index;
        s.setArguments(args);
        return s;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sensor_list, container, false);

        mNoDeviceIndicator = view.findViewById(R.id.noDevicesMessage);

        // The adapter, subscriptions and listeners below are set up only when this view is a
        // RecyclerView; otherwise mRecyclerView and mAdapter stay null.
        View rView = view.findViewById(R.id.deviceRecyclerView);

        // Set the adapter
        if (rView instanceof RecyclerView) {
            Context context = rView.getContext();
            mRecyclerView = (RecyclerView) rView;
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            mSensorManager = SensorManager.instance(context);
            // Paired with the unsubscribe in onDestroyView, so the fragment gets SensorManager
            // changes only while its view exists.
            mSensorManager.subscribeToChanges(mSensorManagerCallbacks);
            List<SensorInfo> sensors = SensorManager.instance(context).getList();
            // Relies on onAttach having already set mLayoutId and mListener, which the fragment
            // lifecycle ensures because onAttach runs before onCreateView.
            mAdapter = new SensorListAdapter(sensors, this, mLayoutId, mListener);
            disableItemAnimations(mRecyclerView);
            // Keeps up to twice the maximum number of connected devices in off-screen rows, so
            // scrolling back does not rebind and redraw their charts.
            mRecyclerView.setItemViewCacheSize(Defs.MaxDevicesConnected() * 2);
            mRecyclerView.addOnScrollListener(mScrollListener);
            mRecyclerView.setAdapter(mAdapter);
            setupTouchHelper(mRecyclerView);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        mRecyclerView.removeOnScrollListener(mScrollListener);
        mSensorManager.unsubscribeFromChanges(mSensorManagerCallbacks);
        super.onDestroyView();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle args = getArguments();
        // Reloaded here rather than trusted from instance, so the values survive the fragment
        // being recreated from its arguments.
        mLayoutId = args.getInt(ARG_ITEM_LAYOUT);
        mTitle = args.getString(ARG_ITEM_TITLE);
        mIndex = args.getInt(ARG_ITEM_INDEX);

        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            // Fails fast when the host activity cannot receive list events, since every listener
            // call in this fragment assumes it can.
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }

        setThermaLibCallbacks(mThermaLibCallbacks, TAG);
        setSensorManagerCallbacks(mSensorManagerCallbacks);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach skip their listener calls, which all
        // check for null.
        mListener = null;
    }

    /**
     * Implemented by the host activity; the scroll and reorder calls pass this fragment so the
     * host can tell which page the event came from.
     */
    public interface OnListFragmentInteractionListener {
        void sensorItemWasClicked(SensorInfo sensor, boolean chartWasHit);
        void setLoadingState(boolean loading);
        void listWasScrolled(SensorListFragment itemListFragment, int diffX, int diffY);
        void listWasReordered(SensorListFragment fromFragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes loading state and rebinds every row, since devices may have changed while the
        // fragment was paused.
        setLoadingState();
        mAdapter.notifyDataSetChanged();
    }




    private OnListFragmentInteractionListener mListener;
    private SensorManager mSensorManager;


    /**
     * Set to false while scrollBy runs, so a scroll applied from outside is not reported back to
     * the listener as a user scroll.
     */
    private boolean mScrollListeningEnabled = true;

    /**
     * Scrolls this list by an offset, typically to mirror another page's scroll. The flag is
     * restored right after the call, so only onScrolled events delivered during
     * RecyclerView.scrollBy are suppressed.
     */
    void scrollBy(int diffX, int diffY) {
        if (mRecyclerView != null) {
            mScrollListeningEnabled = false;
            mRecyclerView.scrollBy(diffX, diffY);
            mScrollListeningEnabled = true;
        }
    }

    void onDataSetReordered() {
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    String getTitle() {
        return mTitle;
    }

    int getIndex() {
        return mIndex;
    }

    /**
     * Asks SensorManager to reset its own ordering, then rebinds all rows to show it.
     */
    void resetOrder() {
        mSensorManager.resetOrder();
        mAdapter.notifyDataSetChanged();
    }

    /***
     * ThermaLib.ClientCallbacks interface methods
     */


    // ThermaLib instance callbacks
    private ThermaLib.ClientCallbacks mThermaLibCallbacks = new ThermaLib.ClientCallbacksBase() {

        @Override
        public void onDeviceUpdated(Device device, long deviceTimeMs) {
            // Any device update may end a connecting or not-yet-ready state, so loading is
            // recomputed.
            setLoadingState();
        }

        @Override
        public void onDeviceConnectionStateChanged(final Device device, Device.ConnectionState newState,
                                                   long timeStamp) {
            // A connection change affects every sensor of that device, so the adapter is asked to
            // refresh all of them.
            updateAllSensorsForDevice(device);
        }
    };

    private void updateAllSensorsForDevice(Device device) {
        mAdapter.deviceWasUpdated(device);
    }

    // Sensor Manager Callbacks
    private SensorManager.Callbacks mSensorManagerCallbacks = new SensorManager.Callbacks() {
        @Override
        void onSensorUpdate(SensorInfo sensorInfo) {
            Sensor sensor = sensorInfo.getSensor();
            if (sensor != null) {
                // Only sensors that are present are passed on; a SensorInfo without a Sensor
                // leaves the rows unchanged.
                mAdapter.sensorWasUpdated(sensor);
            }
        }

        @Override
        void onSensorListChanged() {
            // Guarded because callbacks can arrive before onCreateView has created the adapter.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    // Recycler View callbacks
    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (mListener != null && mScrollListeningEnabled) {
                mListener.listWasScrolled(SensorListFragment.this, dx, dy);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Charts are paused while dragging or flinging and re-enabled when the list comes to
            // rest. The invalidate lets visible rows redraw at once.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                setChartDrawingEnabled(true);
                mRecyclerView.invalidate();
            } else {
                setChartDrawingEnabled(false);
            }
        }
    };


    /***
     * Support functions
     */

    private void setupTouchHelper(RecyclerView recyclerView) {
        recyclerView.setLongClickable(true);
        // Drag directions are UP and DOWN and the swipe flags are 0, so rows can only be reordered
        // vertically and never swiped away.
        ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                int fromPos = viewHolder.getAdapterPosition();
                int toPos = target.getAdapterPosition();

                if (fromPos != toPos) {
                    // The backing order in SensorManager is changed first, so that when
                    // notifyItemMoved runs, the adapter's positions already match the data.
                    mSensorManager.swapItems(fromPos, toPos);
                    recyclerView.getAdapter().notifyItemMoved(fromPos, toPos);

                    if (mListener != null) {
                        mListener.listWasReordered(SensorListFragment.this);
                    }
                }
                // Returning true tells ItemTouchHelper the move was accepted, including when
                // fromPos equals toPos and nothing changed.
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }
        };
        ItemTouchHelper touchHelper = new ItemTouchHelper(itemTouchCallback);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    private void disableItemAnimations(RecyclerView view) {
        // Returning true lets change notifications update a row in its existing view holder
        // instead of cross-fading to a new one, which would redraw its chart.
        DefaultItemAnimator animator = new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        };
        mRecyclerView.setItemAnimator(animator);
    }

    /**
     * Loading is true if any device is CONNECTING, or is CONNECTED but not yet ready; the loop
     * stops at the first such device. An empty device list gives false.
     */
    private void setLoadingState() {
        if (mListener != null) {
            List<Device> devices = getThermaLib().getDeviceList();
            boolean loading = false;

            for (Device device : devices) {
                Device.ConnectionState connectionState = device.getConnectionState();
                if (connectionState == Device.ConnectionState.CONNECTING
                        || (connectionState == Device.ConnectionState.CONNECTED && !device.isReady())) {
                    loading = true;
                    break;
                }
            }

            mListener.setLoadingState(loading);
        }
    }

    /***
     * Chart drawing control
     */

    private boolean mChartDrawingEnabled = false;
    /**
     * Set after the first delayed redraw. Until then, requests to disable chart drawing are
     * ignored.
     */
    private boolean mChartsHaveBeenDrawn = false;

    /**
     * Only a request to disable after charts have been drawn is kept; every other call is forced
     * to enable. Example: at start both flags are false, so a first call with false becomes true,
     * and because the state changed, a redraw is posted for 500 ms later. Once redrawCharts has
     * run, a later call with false turns drawing off, and the next call with true posts another
     * redraw.
     */
    void setChartDrawingEnabled(boolean enabled) {
        if (!enabled && mChartsHaveBeenDrawn) {
            // Don't re-allow
        } else {
            enabled = true; // Force re-allow
        }

        boolean was = mChartDrawingEnabled;
        mChartDrawingEnabled = enabled;

        Log.v(Defs.TAG_PERF, String.format("Set chart enabled for page %d => %s", mIndex, mChartDrawingEnabled ? "TRUE" : "FALSE"));

        if (was != mChartDrawingEnabled) {
            // New chart drawing state (either on or off)
            if (mChartDrawingEnabled) {
                // Draw charts in 500 ms
                if (mRecyclerView != null) {
                    mRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            redrawCharts();
                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * Marks the charts as drawn, so that from now on scrolling can switch chart drawing off.
     */
    private void redrawCharts() {
        invalidateChartChildren(mRecyclerView);
        mChartsHaveBeenDrawn = true;
    }

    /**
     * Walks every nested ViewGroup, because chart views sit inside row layouts rather than
     * directly under the RecyclerView.
     */
    private void invalidateChartChildren(ViewGroup viewGroup) {
        // Iterate down the hierarchy, invalidating all chart views
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                invalidateChartChildren((ViewGroup) child);
            } else if (child instanceof ThermaQChartView) {
                child.invalidate();
            }
        }
    }


    /**
     * Delegate method that chart views query to decide whether to draw now.
     */
    @Override
    public boolean isChartDrawingEnabled() {
        return mChartDrawingEnabled;
    }

    @Override
    public void outOfMemory() {
        // Delegate method called by a chart view that could not allocate enough memory to draw.
        Toast.makeText(getContext(), R.string.insufficient_memory_to_draw_all_graphs, Toast.LENGTH_LONG).show();
    }

    void setEmptyListWarning(boolean shouldShow) {
        // Shows exactly one of the no-devices message and the list. INVISIBLE keeps the hidden
        // view's layout space.
        mNoDeviceIndicator.setVisibility(shouldShow ? View.VISIBLE : View.INVISIBLE);
        mRecyclerView.setVisibility(shouldShow ? View.INVISIBLE : View.VISIBLE);
    }
}
