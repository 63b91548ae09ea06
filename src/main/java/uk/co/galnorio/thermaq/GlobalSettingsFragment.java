/*
 * Shows the app-wide settings screen: the alarm tone, contact, website and developer text, and two
 * bulk actions that delete every saved chart or forget every known device once the user confirms
 * in a dialog. onCreate takes the shared DataPersistor before any view exists. onCreateView
 * inflates the layout, caches the views in findFields, fills them in updateFields, and opens a
 * Realm instance that onDestroyView closes. onResume reloads the saved-chart list that the clear
 * action later walks through. Picking an alarm tone leaves through the system ringtone picker and
 * comes back in onActivityResult, which stores the chosen URI on the AlarmTone.
 */
package uk.co.galnorio.thermaq;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.Realm;

import java.util.List;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;
import uk.co.galnorio.thermalib.ThermaLibException;

public class GlobalSettingsFragment extends Fragment implements View.OnClickListener{

        /**
         * Request code passed to startActivityForResult and matched in onActivityResult to
         * recognise the ringtone picker's reply.
         */
        private static final int REQ_ALARM_PICK = 1;
        private Realm realm;
        private AlarmTone mAlarmTone;
        private TextView mAlarmToneName;
        private TextView mContact;
        private TextView mWebsite;
        private TextView mDeveloper;
        /**
         * Snapshot taken in onResume; the clear-charts confirmation deletes exactly these entries,
         * so it works from the list as it was at the last resume.
         */
        private List<SavedChart> mSavedCharts;
        /**
         * Set in onCreate, closed and nulled in onDestroy; onResume checks for null before use.
         */
        private DataPersistor mDataPersistor;
        private View mView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                mView = inflater.inflate(R.layout.fragment_global_settings, container, false);

                try {
                        TextView versionView = (TextView) mView.findViewById(R.id.versionString);
                        versionView.setText(BuildConfig.VERSION_NAME);
                } catch (Exception e) {
                        // Eat it - do not set anything
                }

                // findFields must run first because updateFields writes into the views it caches;
                // it also makes this fragment the click listener for the two bulk-action buttons.
                findFields();
                updateFields();

                // One Realm instance per created view, paired with the close in onDestroyView.
                realm = Realm.getDefaultInstance();

                return mView;
        }

        void updateFields() {
                setAlarmFields();

                Spanned result;
                // Both the href and the visible text are the website string, e.g. "<a
                // href='W'>W</a>", so the link shows its own address.
                String text = "<a href='" + getResources().getString(R.string.website) + "'>" + getResources().getString(R.string.website) + "</a>";

                // The two-argument fromHtml exists from API 24 (N), where the one-argument form is
                // deprecated; legacy mode keeps the older parsing on both paths.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        result = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                } else {
                        result = Html.fromHtml(text);
                }

                mContact.setText(R.string.contact_email);
                mWebsite.setText(result);
                mWebsite.setClickable(true);
                // Without LinkMovementMethod the link would render but taps would not open it.
                mWebsite.setMovementMethod(LinkMovementMethod.getInstance());
                mDeveloper.setText(R.string.app_developer);

        }

        protected void findFields() {
                mAlarmToneName = (TextView) mView.findViewById(R.id.alarmTone);
                mView.findViewById(R.id.clearSavedGraphs).setOnClickListener(this);
                mView.findViewById(R.id.forgetAllDevices).setOnClickListener(this);
                mContact = (TextView) mView.findViewById(R.id.contact);
                mWebsite = (TextView) mView.findViewById(R.id.website);
                mDeveloper = (TextView) mView.findViewById(R.id.developer);
        }

        protected void setAlarmFields() {
                // The AlarmTone is fetched again on each call, so the view shows the current
                // setting whenever updateFields runs.
                mAlarmTone = AlarmTone.getInstance(getActivity());
                Util.setOptionalTextView(mAlarmToneName, mAlarmTone.getName(getActivity()));
                mAlarmToneName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                launchAlarmPicker();
                        }
                });
        }

        private void launchAlarmPicker() {
                // Picker setup: offers a silent choice, hides the system default entry, lists
                // alarm sounds only and preselects the current tone's URI.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                        getActivity().getString(R.string.choose_alarm_sound));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                        RingtoneManager.TYPE_ALARM);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, mAlarmTone.getUri());
                startActivityForResult(intent, REQ_ALARM_PICK);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Any result other than RESULT_OK, such as a cancelled picker, skips both switches
                // and leaves the stored tone unchanged.
                switch (resultCode) {
                        case Activity.RESULT_OK:
                                switch (requestCode) {
                                        case REQ_ALARM_PICK:
                                                // When the user picks silent, the platform picker
                                                // returns a null URI here, and it is passed to
                                                // setUri as is.
                                                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                                                mAlarmTone.setUri(uri);
                                                mAlarmToneName.setText(mAlarmTone.getName(getActivity()));
                                                break;
                                }
                }
        }

        @Override
        public void onClick(View view) {
                // Only the two buttons registered in findFields reach here; the alarm name view
                // has its own listener.
                switch (view.getId()) {

                        case R.id.clearSavedGraphs:
                                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(R.string.deleteAllGraphs)
                                        .setPositiveButton(R.string.chart_delete_yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                        // Each chart is deleted by its saved-at millisecond
                                                        // timestamp, which deleteSavedChart takes as its
                                                        // key.
                                                        for (SavedChart chart : mSavedCharts) {
                                                                mDataPersistor.deleteSavedChart(chart.getSavedAtMillis());
                                                        }
                                                }
                                        })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                // No action needed; the dialog dismisses itself when
                                                // either button is pressed.
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                        });


                                builder.show();
                                break;

                        case R.id.forgetAllDevices:
                                final AlertDialog.Builder forgetAllBuilder = new AlertDialog.Builder(getActivity());
                                forgetAllBuilder.setMessage(R.string.forgetAll)
                                        .setPositiveButton(R.string.device_forget, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                        // Uses the library's device list at the moment of
                                                        // confirmation and runs the full forget sequence on
                                                        // each device.
                                                        for (Device d : ThermaLib.instance(getActivity()).getDeviceList())
                                                                forgetDevice(d);
                                                }
                                        })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                        });

                                forgetAllBuilder.show();

                }

        }

        /**
         * A connected device is disconnected before its access is revoked. A ThermaLibException
         * from either step is printed, and the local cleanup below still runs.
         */
        private void forgetDevice(Device device) {
                try {
                        if(device.getConnectionState() == Device.ConnectionState.CONNECTED)
                                device.requestDisconnection();
                        ThermaLib.instance(getActivity()).revokeDeviceAccess(device);
                } catch (ThermaLibException e) {
                        e.printStackTrace();
                }
                // Outside the try, so the library, sensor and saved-device records are removed
                // even when disconnection or revocation fails.
                ThermaLib.instance(getActivity()).deleteDevice(device);
                SensorManager.instance(getActivity()).removeSensorInfoForDevice(device);
                DataPersistor.instance(getActivity()).deleteSavedDevice(device);

        }

        /**
         * Closes the Realm instance opened in onCreateView, which opens another for each new view.
         */
        @Override
        public void onDestroyView() {
                realm.close();
                super.onDestroyView();
        }

        @Override
        public void onDestroy() {
                // The null check makes a repeated call harmless, and clearing the field stops
                // onResume from using a closed persistor.
                if (mDataPersistor != null) {
                        mDataPersistor.close();
                        mDataPersistor = null;
                }
                super.onDestroy();
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // onCreate runs before onCreateView and onResume, so the persistor is in place
                // before either uses it.
                mDataPersistor = DataPersistor.instance(getActivity());
        }


        @Override
        public void onResume() {
                // Refreshing here rather than once at creation keeps the list up to date after
                // returning from other screens.
                super.onResume();
                if (mDataPersistor != null) {
                        mSavedCharts = mDataPersistor.getSavedCharts();
                }

        }

}
