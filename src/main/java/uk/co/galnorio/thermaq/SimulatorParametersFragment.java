package uk.co.galnorio.thermaq;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import uk.co.galnorio.thermalib.SimulatedDevice;

/**
 * A fragment to edit a simulator's parameters
 */
public class SimulatorParametersFragment extends Fragment implements View.OnClickListener {

  private SensorFields[] mSensorFields;
  private Button mCancelButton;
  private Button mSaveButton;
  private TextView mDeviceName;
  private SimulatedDevice mDevice;
  private View mView;
  private OnInteractionListener mListener;

  /**
   * Mandatory empty constructor for the fragment manager to instantiate the
   * fragment (e.g. upon screen orientation changes).
   */
  public SimulatorParametersFragment() {
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // The host must implement OnInteractionListener, or this cast throws ClassCastException. The
    // device is fetched once, at attach time.
    mListener = (OnInteractionListener) context;
    mDevice = mListener.getSimulatedDevice();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // The form always uses the Holo Light theme, whatever the host activity's theme is.
    Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);
    // clone the inflater using the ContextThemeWrapper
    LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

    mView = localInflater.inflate(R.layout.fragment_simulator_params, container, false);

    // Indices 0 and 1 select which of the device's sensor parameter sets each sub-view edits.
    mSensorFields = new SensorFields[] {
      new SensorFields(mView.findViewById(R.id.sensor1), 0),
      new SensorFields(mView.findViewById(R.id.sensor2), 1)
    };

    mSaveButton = (Button) mView.findViewById(R.id.saveButton);
    mCancelButton = (Button) mView.findViewById(R.id.cancelButton);
    mDeviceName = (TextView) mView.findViewById(R.id.deviceName);

    mSaveButton.setOnClickListener(this);
    mCancelButton.setOnClickListener(this);

    populateFields();

    return mView;
  }

  private void saveFields() {
    // Every field is parsed before any is written, so a bad one changes no sensor's parameters.
    for (SensorFields sf : mSensorFields)
      sf.checkFields();
    for (SensorFields sf : mSensorFields)
      sf.saveFields();
  }

  private void populateFields() {
    mDeviceName.setText(mDevice.getDeviceName());
    for (SensorFields sf : mSensorFields)
      sf.populateFields();
  }

  /**
   * Formatting always uses a point, which parseFloat reads back. For example, 1.5f becomes "1.50".
   */
  private static String formatFloat(float f) {
    // Use two decimal places
    return String.format(Locale.ROOT, "%.2f", f);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.cancelButton:
        populateFields(); // Reverts any unsaved changes
        mListener.finish();
        break;
      case R.id.saveButton:
        try {
          saveFields();
          mListener.finish();
        } catch (NumberFormatException e) {
          // The form stays open with the typed text, and no parameter has changed.
          Toast.makeText(getContext(), R.string.invalid_input, Toast.LENGTH_SHORT).show();
        }
        break;
    }
  }

  interface OnInteractionListener {
    SimulatedDevice getSimulatedDevice();
    /**
     * The host activity's own finish() satisfies this method.
     */
    void finish();
  }

  private class SensorFields {
    final int mSensorIndex;
    SimulatedDevice.SensorParameters mParameters;
    final EditText mStartReadingView;
    final EditText mReadingStepView;
    final EditText mRandomVariationView;

    private SensorFields(View outer, int sensorIndex) {
      mSensorIndex = sensorIndex;
      mStartReadingView = (EditText) outer.findViewById(R.id.startReading);
      mReadingStepView = (EditText) outer.findViewById(R.id.readingStep);
      mRandomVariationView = (EditText) outer.findViewById(R.id.randomVariation);
    }

    private void populateFields() {
      // saveFields writes into this same object, so populateFields must run before any save.
      mParameters = mDevice.getSensorParameters(mSensorIndex);
      mRandomVariationView.setText(formatFloat(mParameters.randomVariation));
      mStartReadingView.setText(formatFloat(mParameters.initialReading));
      mReadingStepView.setText(formatFloat(mParameters.readingStep));
    }

    /**
     * Throws NumberFormatException, as saveFields would, when a field is empty or not a number.
     */
    private void checkFields() {
      Float.parseFloat(mStartReadingView.getText().toString());
      Float.parseFloat(mReadingStepView.getText().toString());
      Float.parseFloat(mRandomVariationView.getText().toString());
    }

    private void saveFields() {
      // checkFields has parsed each field already, so none of these throws.
      mParameters.initialReading = Float.parseFloat(mStartReadingView.getText().toString());
      mParameters.readingStep = Float.parseFloat(mReadingStepView.getText().toString());
      mParameters.randomVariation = Float.parseFloat(mRandomVariationView.getText().toString());
    }
  }
}
