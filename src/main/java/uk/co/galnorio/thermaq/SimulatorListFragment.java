/*
 * Lists the library's simulated devices in a vertical RecyclerView and passes row taps to the
 * host. onAttach takes the host as the listener. onCreateView builds the adapter over mDevices and
 * fills it. refreshDeviceList can be called again later to rebuild that same list from
 * getDeviceList.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.SimulatedDevice;

/**
 * The list of simulated devices that SimulatorListActivity hosts. The host must implement
 * OnInteractionListener, which receives taps on a row.
 */
public class SimulatorListFragment extends ThermaQFragment {

    interface OnInteractionListener {
        void onSimulatorTapped(SimulatedDevice device);
    }

    private OnInteractionListener mListener;
    /**
     * The adapter keeps this list, so it is refilled in place.
     */
    private final List<SimulatedDevice> mDevices = new ArrayList<>();
    private SimulatorListAdapter mAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnInteractionListener) {
            mListener = (OnInteractionListener) context;
        } else {
            // Fails as soon as the fragment attaches, rather than at the first tap.
            throw new RuntimeException(context.toString() + " must implement SimulatorListFragment.OnInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simulator_list, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.simulatorRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // mListener is already set here, since onAttach runs before onCreateView.
        mAdapter = new SimulatorListAdapter(mDevices, mListener);
        recyclerView.setAdapter(mAdapter);
        refreshDeviceList();
        return view;
    }

    /**
     * Reloads the simulated devices from the library, in library order.
     */
    void refreshDeviceList() {
        mDevices.clear();
        for (Device device : getDeviceList()) {
            if (device instanceof SimulatedDevice) {
                mDevices.add((SimulatedDevice) device);
            }
        }
        // Null when this is called before onCreateView; the list is still filled, and the adapter
        // later built on it shows it.
        if (mAdapter != null) {
            // A full refresh, because the whole list was rebuilt and there is no record of which
            // rows changed.
            mAdapter.notifyDataSetChanged();
        }
    }
}
