package uk.co.galnorio.thermaq;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.galnorio.thermalib.ThermaLib;

/**
 * Simulated device list (transport type 128). Its Simulators button opens SimulatorListActivity,
 * where simulated devices are added and set up.
 */
public class DeviceListFragmentSimulated extends DeviceListFragment implements View.OnClickListener {

    public static DeviceListFragmentSimulated newInstance() {
        return new DeviceListFragmentSimulated();
    }

    public DeviceListFragmentSimulated() {
        super(ThermaLib.Transport.SIMULATED, R.layout.fragment_device_list_simulated);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.findViewById(R.id.buttonSimulators).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // As for Bluetooth: the automatic scan of a fresh start, for the visible tab only.
        if (mDelegate.isCurrentFragment(this) && mDelegate.getAttemptScanOnStart()) {
            attemptScan();
        }
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(getContext(), SimulatorListActivity.class));
    }

    @Override
    String getTransportTypeString() {
        // The same name as the tab title and the DeviceTypeIndicator label.
        return "Simulated";
    }
}
