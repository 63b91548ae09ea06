/*
 * Binds a list of simulated devices to rows that show each device's name and address. Each row
 * also has a checkbox and a seek bar that write availability and battery level straight to the
 * device. Each view holder acts as its own checkbox and seek bar listener and works on the device
 * it was last bound to. Row taps go to the optional interaction listener.
 */
package uk.co.galnorio.thermaq;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import uk.co.galnorio.thermalib.SimulatedDevice;

/**
 * {@link RecyclerView.Adapter} that can display a {@link SimulatedDevice}.
 */
public class SimulatorListAdapter extends RecyclerView.Adapter<SimulatorListAdapter.ViewHolder> {

  private static final String TAG = "SimulatorListAdapter";
  /**
   * Holds the caller's list object itself, so the row count follows that list.
   */
  private final List<SimulatedDevice> mValues;
  /**
   * May be null; row taps are then ignored.
   */
  private final SimulatorListFragment.OnInteractionListener mListener;

  public SimulatorListAdapter(List<SimulatedDevice> items, SimulatorListFragment.OnInteractionListener listener) {
    mValues = items;
    mListener = listener;
  }

  @Override
  public SimulatorListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.simulator_params, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final SimulatorListAdapter.ViewHolder holder, int position) {
    holder.setFieldsForItemAtPosition(position);
  }

  @Override
  public int getItemCount() {
    return mValues.size();
  }

  class ViewHolder extends RecyclerView.ViewHolder
    implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    final View mView;
    final TextView mDeviceNameView;
    final TextView mDeviceAddressView;
    final CheckBox mAvailableSetter;
    final SeekBar mBatteryLevel;
    /**
     * Reassigned at each bind because holders are recycled across positions.
     */
    SimulatedDevice mDevice;

    ViewHolder(View view) {
      super(view);
      mView = view;
      mDeviceNameView = (TextView) view.findViewById(R.id.deviceName);
      mDeviceAddressView = (TextView) view.findViewById(R.id.deviceAddress);
      mAvailableSetter = (CheckBox) view.findViewById(R.id.setAvailability);
      mBatteryLevel = (SeekBar) view.findViewById(R.id.batLevel);
    }

    @Override
    public String toString() {
      return super.toString() + " '" + mDeviceAddressView.getText() + "'";
    }

    void setFieldsForItemAtPosition(int position) {
      // The new device is set before the fields are populated. A listener left over from an
      // earlier bind may then fire on setChecked, and it writes the new device's own availability
      // back to that device.
      mDevice = mValues.get(position);
      populateFields();
      setChangeListeners();

      mView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (null != mListener) {
            mListener.onSimulatorTapped(mDevice);
          }
        }
      });
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
      // Only the availability checkbox is handled; other buttons are ignored.
      switch (compoundButton.getId()) {
        case R.id.setAvailability:
          mDevice.setAvailable(isChecked);
          break;
      }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // setProgress in populateFields reports fromUser as false, so binding a row never overwrites
      // the device's battery level.
      if (mDevice != null && fromUser) {
        mDevice.setBatteryLevel(progress);
      }
    }

    private void populateFields() {
      mDeviceNameView.setText(mDevice.getDeviceName());
      mDeviceAddressView.setText(mDevice.getDeviceAddress());
      mAvailableSetter.setChecked(mDevice.isAvailable());
      mBatteryLevel.setProgress(mDevice.getBatteryLevel());
    }

    private void setChangeListeners() {
      mAvailableSetter.setOnCheckedChangeListener(this);
      mBatteryLevel.setOnSeekBarChangeListener(this);
    }

  }
}
