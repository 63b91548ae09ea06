/*
 * Shows the splash screen with the product name and version. On every resume it checks a stored
 * flag for acceptance of the terms. If the flag is missing, a dialog that cannot be cancelled must
 * be accepted first; accepting stores the flag and schedules the launch. The launch runs two
 * seconds later. It opens SensorListActivity if any device is connected, otherwise
 * DeviceListActivity, and then closes the splash.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import uk.co.galnorio.thermalib.Device;

/**
 * Displays the splash screen and remains visible for a while before starting the next
 * activity.
 */
public class Splash extends ThermaQActivity {

  // The pending launch and the terms dialog belong to one resume: onPause removes both, and the
  // next onResume checks the terms again.
  private final Handler mHandler = new Handler();
  private AlertDialog mTermsDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setAnalyticsScreenName(null);

    setContentView(R.layout.splash_screen);

    // The product name's registered mark is shrunk to half size as a superscript.
    TextView tvProductName = (TextView) findViewById(R.id.productName);
    if (tvProductName != null) {
      String prodName = (String) tvProductName.getText();
      if (prodName != null)
        tvProductName.setText(Util.applySuperscriptToRegMark(prodName, 0.5f));
    }

    // The version label is optional, and any failure setting it is ignored so the splash still
    // shows.
    try {
      ((TextView) findViewById(R.id.versionString)).
              setText(BuildConfig.VERSION_NAME);
    } catch (Exception e) { }
  }

  private void start() {
    final int WAIT_MS = 2000;
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // The target is chosen when the delay ends, so a device that connects during the wait
        // counts.
        Intent intent = new Intent(
                Splash.this, determineNextActivityClass());
        startActivity(intent);
        // Finishing removes the splash from the back stack.
        finish();
      }
    }, WAIT_MS);
  }

  @Override
  protected void onResume() {
    super.onResume();
    checkTermsAndConditionsAccepted();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mHandler.removeCallbacksAndMessages(null);
    if (mTermsDialog != null) {
      mTermsDialog.dismiss();
    }
  }

  private void checkTermsAndConditionsAccepted() {
    final SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

    // Only the presence of the flag matters; a missing value means the terms have not yet been
    // accepted.
    if (sp.getString("tcacc0", null) == null) {
      String msg = getString(R.string.tandc_warning);
      SpannableString spannedMsg = new SpannableString(msg);
      // Turns addresses and other recognisable text into link spans.
      Linkify.addLinks(spannedMsg, Linkify.ALL);
      AlertDialog dlg = mTermsDialog = new AlertDialog.Builder(this).
          setCancelable(false).
          setMessage(spannedMsg).
          setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // commit writes synchronously, so the flag is stored before the launch is scheduled.
              sp.edit().putString("tcacc0", "1").commit();
              start();
            }
          }).create();
      // The message view is looked up after show, once the dialog has built it; the movement
      // method makes its links tappable.
      dlg.show();
      ((TextView)dlg.findViewById(android.R.id.message)).
          setMovementMethod(LinkMovementMethod.getInstance());
    }
    else {
      start();
    }
  }

  private Class determineNextActivityClass() {
    Class actClass;

    actClass = DeviceListActivity.class;

    // The first connected device decides the target; with no devices or none connected, the device
    // list opens.
    for (Device device : TL.get(this).getDeviceList()) {
      if (device.isConnected()) {
        actClass = SensorListActivity.class;
        break;
      }
    }

    return actClass;
  }
}
