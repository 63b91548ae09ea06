/*
 * Walks the user through a paged device-setup guide and then pairs the device with the cloud
 * transport. Swiping is turned off, so the Next and Prev buttons and the back key drive
 * navigation, and setImage updates the header image and analytics screen name after each move. For
 * one brand, leaving page 4 validates the serial into address, and Next on the last page validates
 * the pairing key, finds or creates the device and requests access. For every other brand, page 3
 * opens a setup web page and page 4 hands off to WiFiDeviceAddActivity. The access result arrives
 * asynchronously in callbacks that are stored in onCreate, registered in onResume and deregistered
 * in onPause.
 */
package uk.co.galnorio.thermaq;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;
import uk.co.galnorio.thermalib.ThermaLibException;
import uk.co.galnorio.thermaq.util.EnabledViewPager;

public class InstructionActivity extends ThermaQActivity  implements View.OnClickListener {

    private EnabledViewPager viewPager;
    private Button nextButton;
    private Button prevButton;
    /**
     * Used both as the log tag for failures and as the tag passed when registering the callbacks.
     */
    private static final String TAG = "AddWifiDevice";
    private ThermaLib.ClientCallbacks mThermaLibCallbacks;
    private String mLogTag;
    /**
     * Handle returned by registerCallbacks; it is non-null only between onResume and the next
     * onPause.
     */
    private Object mCallbackHandle;
    /**
     * Filled lazily by getThermaLib; onPause reads the field directly, which is sound because a
     * non-null handle means getThermaLib has already run.
     */
    private ThermaLib mThermaLib;
    /**
     * Normalised serial from the serial page, or null while none has been accepted; it gates
     * moving past page 4 and pairing.
     */
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);

        viewPager = (EnabledViewPager) findViewById(R.id.viewpager);
        prevButton = (Button) findViewById(R.id.prevButton);
        nextButton = (Button) findViewById(R.id.nextButton);
        viewPager.setAdapter(new InstructionPagerAdapter(this));
        viewPager.setPagingEnabled(false);
        // Also hides and disables the Prev button, since this is page 0.
        setCurrentItem(0);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The second argument turns on auto-refresh, so the tabs rebuild if the adapter's data
        // changes.
        tabLayout.setupWithViewPager(viewPager, true);
        findViewById(R.id.prevButton).setOnClickListener(this);
        findViewById(R.id.nextButton).setOnClickListener(this);
        findViewById(R.id.closeButton).setOnClickListener(this);
        findViewById(R.id.help).setOnClickListener(this);

        // Stored only here; registration happens in onResume, which runs after onCreate.
        setThermaLibCallbacks(new ThermaLib.ClientCallbacksBase() {
            @Override
            public void onDeviceAccessRequestComplete(final Device device, boolean success, final String errorMessage) {
                if (success) {
                    Toast.makeText(InstructionActivity.this, "successfully paired device", Toast.LENGTH_SHORT).show();
                    Analytics.getInstance().pairDeviceWithApp("OK");
                    // Connects only while fewer devices of this transport are connected or
                    // connecting than the limit allows; e.g. with a limit of 2 and two already
                    // active, pairing still succeeds but no connection is requested.
                    if (getCountConnectedOrConnecting(device.getTransportType()) < Defs.MaxDevicesConnected(device.getTransportType())) {
                        try {
                            device.requestConnection();
                        } catch (ThermaLibException e) {
                            e.printStackTrace();
                        }
                    }
                    // Closes on success even if requestConnection threw.
                    finish();
                } else {
                    // On failure the user sees possible causes, and the failure is logged once when
                    // the dialog is closed, with OK or otherwise.
                    new AlertDialog.Builder(InstructionActivity.this)
                            .setTitle("Device pairing failed")
                            .setMessage("Possible reasons include : \n\n - The Serial or Pairing key is wrong. \n - Your mobile device is not connected to the internet. \n- A system error")
                            .setPositiveButton(android.R.string.ok, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    failedToPair(device, errorMessage);
                                }
                            })
                            .create()
                            .show();
                }
            }
        }, TAG);

        setImage();
    }

    /**
     * Counts devices of the given transport in the CONNECTED or CONNECTING state; all other states
     * are ignored.
     */
    private int getCountConnectedOrConnecting(int transport) {
        int count = 0;
        for (Device device : getThermaLib().getDeviceList()) {
            if (device.getTransportType() == transport) {
                switch (device.getConnectionState()) {
                    case CONNECTED:
                    case CONNECTING:
                        count++;
                        break;
                    default:
                        break;
                }
            }
        }

        return count;
    }
    @Override
    public void onBackPressed() {
        // On the first page back leaves the activity; on any later page it steps back the way Prev
        // does.
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            previousPage();
        }
    }

    private void nextPage() {
        int oldPosition = viewPager.getCurrentItem();
        int nbPages = viewPager.getAdapter().getCount();

        if (Brand.getCurrent() == Brand.THERMOWORKS) {
            int newPosition = oldPosition + 1;
            // The adapter gives this brand two extra pages, so with four instruction titles there
            // are 6 pages (0–3 instructions, 4 serial, 5 key); Next on page 5 gives 6 >= 6 and
            // starts pairing instead of moving.
            if (newPosition >= nbPages) {
                View pairPage = viewPager.findViewWithTag("KeyPage");
                pairDevice(pairPage);
                return;
            } else if (viewPager.getCurrentItem() == 4) {
                View serialPage = viewPager.findViewWithTag("SerialPage");
                storeSerial(serialPage);
                if (address != null) {
                    setCurrentItem(newPosition);
                }
            } else {
                setCurrentItem(newPosition);
            }

        } else {
            int newPosition = oldPosition + 1;
            // Page 3 opens the setup page in a browser and relabels the buttons; since the current
            // item is still 3, the check below then moves to page 4.
            if (viewPager.getCurrentItem() == 3) {
                String url = Defs.UNIT_SETUP_PAGE;
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(url));
                startActivity(viewIntent);
                nextButton.setText("Pair");
                prevButton.setText("Start Over");
            }
            // On page 4 the Next button, now labelled "Pair", starts WiFiDeviceAddActivity and
            // closes this activity instead of paging.
            if (viewPager.getCurrentItem() == 4) {
                Intent wifiPair = new Intent(this, WiFiDeviceAddActivity.class);
                startActivity(wifiPair);
                finish();
            } else {
                setCurrentItem(newPosition);
            }
        }
        prevButton.setVisibility(View.VISIBLE);
        setImage();
    }

    /**
     * Page 0 hides the header image and page 1 shows it again; later pages only swap the drawable,
     * relying on the visibility set at page 1.
     */
    private void setImage() {
        ImageView imageView;
        int item = viewPager.getCurrentItem();
        imageView = (ImageView) findViewById(R.id.topImage);
        if (Brand.getCurrent() == Brand.THERMOWORKS) {
            switch (item) {
                case 0 :
                    imageView.setVisibility(View.INVISIBLE);
                    setAnalyticsScreenName("Cloud Setup Intro");
                    break;
                case 1 :
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.top_unit_wifi);
                    setAnalyticsScreenName("Cloud Setup Activate Unit");
                    break;
                case 2 :
                    imageView.setImageResource(R.drawable.top_unit_wifi_mobiles);
                    setAnalyticsScreenName("Cloud Setup Connect To Unit");
                    break;
                case 3 :
                    imageView.setImageResource(R.drawable.top_unit_cloud);
                    setAnalyticsScreenName("Cloud Setup Configure Unit");
                    break;
                case 4 :
                    imageView.setImageResource(R.drawable.top_unit_wifi_web);
                    setAnalyticsScreenName("Cloud Pair Serial Number");
                    break;
                case 5 :
                    imageView.setImageResource(R.drawable.top_unit_wifi_web);
                    setAnalyticsScreenName("Cloud Pair Key");
                    break;
            }
        } else {
            switch (item) {
                case 0 :
                    imageView.setVisibility(View.INVISIBLE);
                    setAnalyticsScreenName("Cloud Setup Intro");
                    break;
                case 1 :
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.top_unit_wifi);
                    setAnalyticsScreenName("Cloud Setup Activate Unit");
                    break;
                case 2 :
                    imageView.setImageResource(R.drawable.top_unit_wifi_mobiles);
                    setAnalyticsScreenName("Cloud Setup Connect To Unit");
                    break;
                case 3 :
                    imageView.setImageResource(R.drawable.top_unit_cloud);
                    setAnalyticsScreenName("Cloud Setup Configure Unit");
                    break;
                case 4 :
                    // Hidden again here; Prev from this page jumps back to page 0, where the image
                    // also stays hidden.
                    imageView.setVisibility(View.INVISIBLE);
                    setAnalyticsScreenName("Cloud Ready To Pair");
                    break;
            }
        }
        // Reports the screen name that the switch just set.
        updateAnalytics();
    }

    private void storeSerial(View serialPage) {
        EditText serialEdit = (EditText) serialPage.findViewById(R.id.serialEdit);
        String rawSerial = serialEdit.getText().toString();
        // Null when the input does not normalise, which keeps nextPage on the serial page.
        address = checkSerialNumber(rawSerial);
    }
    private void pairDevice(View pairPage) {
        EditText keyEdit = (EditText) pairPage.findViewById(R.id.keyEdit);
        String rawkey = keyEdit.getText().toString();
        String pairingKey = checkPairingKey(rawkey);

        // An invalid key returns null after checkPairingKey has shown its dialog, so nothing else
        // happens; address is normally set, since leaving page 4 required it.
        if ((address != null) && (pairingKey != null)) {

            // An existing device with the same address and cloud transport is reused, so pairing
            // again does not create a duplicate.
            Device device = getThermaLib().getDeviceWithAddressAndTransport(address, ThermaLib.Transport.WS_THERMACLOUD);
            if (device == null) {
                device = getThermaLib().createDevice(this, address, ThermaLib.Transport.WS_THERMACLOUD);
            }
            // If the device cannot be created, an error is shown and the activity closes when the
            // dialog is dismissed.
            if (device == null) {
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(R.string.could_not_pair)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .create()
                        .show();
            } else {
                try {
                    // The result is asynchronous and arrives in onDeviceAccessRequestComplete; an
                    // exception thrown here is only logged through failedToPair, without a dialog.
                    getThermaLib().requestDeviceAccess(device, pairingKey);
                } catch(Exception x) {
                    failedToPair(device, x.getMessage());
                }
            }
        }
    }

    private void previousPage() {
        int oldPosition = viewPager.getCurrentItem();
        viewPager.getAdapter().getCount();
        if (Brand.getCurrent() == Brand.THERMOWORKS) {
            int newPosition = oldPosition - 1;
            if (newPosition < 0) {
                prevButton.setVisibility(View.INVISIBLE);
                return;
            } else {
                setCurrentItem(newPosition);
            }
        } else {
            int newPosition = oldPosition - 1;
            if (newPosition < 0) {
                prevButton.setVisibility(View.INVISIBLE);
                return;
            } else {
                // For the non-serial brand, Prev on page 4 (labelled "Start Over") restores the
                // button labels and returns to page 0 instead of page 3.
                if (oldPosition == 4) {
                    nextButton.setText("Next");
                    prevButton.setText("Prev");
                    setCurrentItem(0);
                } else {
                    setCurrentItem(newPosition);
                }
            }
        }
        setImage();
    }

    /**
     * Always scrolls smoothly; Prev is hidden and disabled exactly on page 0 and shown and enabled
     * on every other page.
     */
    private void setCurrentItem(int item) {
        viewPager.setCurrentItem(item, true);
        if (prevButton != null) {
            prevButton.setVisibility(item == 0 ? View.INVISIBLE : View.VISIBLE);
            prevButton.setEnabled(item != 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeButton :
                finish();
                break;
            case R.id.nextButton :
                nextPage();
                break;
            case R.id.prevButton :
                previousPage();
                break;
            case R.id.help :
                Intent troubleshooting = new Intent(this, TroubleshootingActivity.class);
                startActivity(troubleshooting);
                break;
        }

    }

    private String checkPairingKey(String rawkey) {
        // The normaliser returns null for unusable input; in that case a validation event is
        // recorded, an error dialog is shown and null is passed back so the caller stops.
        String pairingKey = WiFiSetupUtils.normalisePairingKey(rawkey);
        if (pairingKey == null) {
            Analytics.getInstance().pairDeviceWithApp("Validation error");
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(R.string.invalid_pairing_key)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
        return pairingKey;
    }

    private String checkSerialNumber(String rawSerial) {
        // Same pattern as for the pairing key: null means invalid, and the caller keeps the user
        // on the serial page.
        String serial = WiFiSetupUtils.normaliseSerialNumber(rawSerial);
        if (serial == null) {
            Analytics.getInstance().pairDeviceWithApp("Validation error");
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(R.string.invalid_serial_number)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
        return serial;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mThermaLibCallbacks != null) {
            // Registers only if setThermaLibCallbacks has stored callbacks, using the log tag
            // given with them.
            mCallbackHandle = getThermaLib().registerCallbacks(mThermaLibCallbacks, mLogTag);
        }

    }

    @Override
    public void onPause() {
        if (mCallbackHandle != null) {
            mThermaLib.deregisterCallbacks(mCallbackHandle);
            mCallbackHandle = null;
        }
        super.onPause();
    }

    private void failedToPair(Device device, String errorMessage) {
        Analytics.getInstance().pairDeviceWithApp("Failed");
        // Picks the best available identifier: the serial number, else the device address, else a
        // placeholder; a null message becomes "unknown reason".
        String discoveredAddress = device.getDeviceAddress();
        String deviceId = device.getSerialNumber();
        if (deviceId == null) {
            if (discoveredAddress != null) {
                deviceId = discoveredAddress;
            } else {
                deviceId = "<unknown id>";
            }
        }
        if (errorMessage == null) {
            errorMessage = "unknown reason";
        }
        Log.e(TAG, String.format("Device %s failed to pair - %s", deviceId, errorMessage));
    }

    protected ThermaLib getThermaLib() {
        if (mThermaLib == null) {
            // Fetched once and cached for the life of the activity.
            mThermaLib = TL.get(this);
        }
        return mThermaLib;
    }

    protected void setThermaLibCallbacks(ThermaLib.ClientCallbacks callbacks, String logTag) {
        mThermaLibCallbacks = callbacks;
        mLogTag = logTag;
    }

}
