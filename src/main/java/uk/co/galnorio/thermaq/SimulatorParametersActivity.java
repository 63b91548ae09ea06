/*
 * Resolves the simulated device named by the address extra and provides it to the parameters
 * fragment through getSimulatedDevice. The device is looked up before setContentView because the
 * fragment in the layout attaches during inflation and asks for the device in onAttach.
 */
package uk.co.galnorio.thermaq;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import uk.co.galnorio.thermalib.SimulatedDevice;

public class SimulatorParametersActivity extends AppCompatActivity
  implements SimulatorParametersFragment.OnInteractionListener {

  private SimulatedDevice mSimulatedDevice;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Get the data from the intent
    String deviceAddress = getIntent().getStringExtra(Defs.ARG_DEVICE_ADDRESS);

    // The cast assumes the address belongs to a simulated device.
    mSimulatedDevice = (SimulatedDevice) TL.get(this).getDeviceWithAddress(deviceAddress);

    setContentView(R.layout.activity_simulator_parameters);
  }

  @Override
  public SimulatedDevice getSimulatedDevice() {
    return mSimulatedDevice;
  }
}
