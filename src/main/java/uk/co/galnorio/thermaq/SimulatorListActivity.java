/*
 * Lists simulated devices in a fragment from the layout and adds a toolbar menu. The add action
 * creates a new simulated device and refreshes that fragment, and the home action closes the
 * screen. Tapping a simulator in the list calls back here, and the activity opens
 * SimulatorParametersActivity for that simulator by address.
 */
package uk.co.galnorio.thermaq;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import uk.co.galnorio.thermalib.SimulatedDevice;
import uk.co.galnorio.thermalib.ThermaLib;

/**
 * An activity representing a list of Simulators. Tapping an item
 * leads to a {@link SimulatorParametersActivity} for that simulator.
 */
public class SimulatorListActivity extends AppCompatActivity
  implements SimulatorListFragment.OnInteractionListener {

  /**
   * Captured in onAttachFragment when the layout inflates the list fragment, and used to refresh
   * the list after an add.
   */
  private SimulatorListFragment mFragment;
  private DialogFragment mSimParamsFrag;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_simulator_list);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle("Simulated Devices");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_simulators, menu);
    return true;
  }

  @Override
  public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);
    if (fragment instanceof SimulatorListFragment)
      mFragment = (SimulatorListFragment) fragment;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;

    switch (item.getItemId()) {
      case R.id.action_add:
        // The new simulator's measurement interval is set to 30 straight after creation; the list
        // is then refreshed so the simulator shows up.
        TL.get(this).createDevice(this, null, ThermaLib.Transport.SIMULATED).setMeasurementInterval(30);
        mFragment.refreshDeviceList();
        Toast.makeText(this, R.string.simulator_added, Toast.LENGTH_SHORT).show();
        handled = true;
        break;
      case android.R.id.home:
        finish();
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public void onSimulatorTapped(SimulatedDevice device) {
    Intent it = new Intent(this, SimulatorParametersActivity.class);
    // Only the address travels in the intent; SimulatorParametersActivity looks the device up
    // again by that address.
    it.putExtra(Defs.ARG_DEVICE_ADDRESS, device.getDeviceAddress());
    startActivity(it);
  }
}
