/*
 * Shows one saved chart and lets the user email its readings or delete it. onAttach loads the
 * SavedChart for the id in the arguments. onCreateView finds the views and hands the readings,
 * name, sensor, duration, save time and last reading to them. Both buttons go through onClick.
 * Emailing writes the readings to a CSV file with a text header and shares it through a
 * FileProvider content URI. Deleting only shows a confirmation dialog. The save-time calendar is
 * filled in by initialiseChart and read again later for the email header.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;

// Use the {@link SavedChartFragment#instance} factory method to
// create an instance of this fragment.
public class SavedChartFragment extends Fragment implements View.OnClickListener {



    //// Statics

    private static final String TAG = "SavedChartFragment";

    /**
     * Short date plus short time in the default locale, shared by the on-screen save time and the
     * email header.
     */
    private static final DateFormat SavedDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    private static final int REQ_EMAIL = 0;

//// Members

    private SavedChart mSavedChart;

    private TextView mChartNameView;
    private TextView mSensorNameView;
    private TextView mSavedTimeView;
    private TextView mElapsedTimeView;
    private TextView mFinalReadingView;
    /**
     * Replaced by the chart's saved unit only when there is at least one reading, and used only to
     * format the final reading.
     */
    Device.Unit mUnit = Device.Unit.CELSIUS;
    /**
     * Set to the chart's save time in initialiseChart; makeChartHeader reads it again when the
     * email is built.
     */
    private Calendar mSavedAtCalendar = GregorianCalendar.getInstance();

    private File mFile;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SavedChartFragment.
     */
    public static SavedChartFragment instance(long chartId) {
        // The id goes in the arguments bundle rather than a field, so it is still there when the
        // system recreates the fragment through the empty constructor.
        SavedChartFragment fragment = new SavedChartFragment();
        Bundle args = new Bundle();
        Util.storeSavedChartIdInBundle(args, chartId);
        fragment.setArguments(args);
        return fragment;
    }

    public SavedChartFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Loading here, before onCreateView, makes the record available when the views are filled.
        // A missing bundle or negative id leaves mSavedChart null, and initialiseChart then fills
        // nothing.
        final Bundle args = getArguments();
        if (args != null) {
            long chartId = Util.getSavedChartIdFromBundle(args);
            if (chartId >= 0) {
                DataPersistor persistor = DataPersistor.instance(context);
                mSavedChart = persistor.getSavedChart(chartId);
                persistor.close();
            }
        }
    }

    @Override
	public void onAttachFragment(Fragment childFragment) {
		super.onAttachFragment(childFragment);

		// Only the child with the inner chart id is kept; initialiseChart hands it to the chart
		// holder.
		if (childFragment.getId() == R.id.innerChartFragment) {
			mInnerChartFragment = childFragment;
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_saved_chart, container, false);

        mChartHolder = (ChartFragmentHolder)view.findViewById(R.id.chartHolder);
        mChartNameView = (TextView)view.findViewById(R.id.chartName);
        mSensorNameView = (TextView)view.findViewById(R.id.sensorName);
        mElapsedTimeView = (TextView)view.findViewById(R.id.chartElapsedTime);
        mSavedTimeView = (TextView)view.findViewById(R.id.savedTime);
        mFinalReadingView = (TextView)view.findViewById(R.id.finalReading);

        // initialiseChart uses the holder and text views found above, so it must run after them.
        initialiseChart();
		setupButtons(view);

        return view;
	}


    private void setupButtons(View view) {

        setupButton(view, R.id.deleteButton);
        setupButton(view, R.id.emailButton);
    }

    /**
     * A null parent or a missing button is skipped, so a layout without one of these buttons still
     * inflates and works.
     */
    private void setupButton(View parentView, int id) {
        if (parentView != null) {
            View button = parentView.findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);

            }
        }
    }


    @Override
    public void onClick(View view) {

        int id = view.getId();
        switch (id) {

            case R.id.emailButton:
                // With no loaded chart or no readings, a toast is shown instead and no CSV file is
                // written.
                if (mSavedChart != null && mSavedChart.getReadings().size() > 0) {
                    sendChartData();
                } else {

                    toast(getString(R.string.no_chart_data));
                }
                break;

            case R.id.deleteButton:
                tryDeleteChart();
                break;

            default:
                break;
        }
	}


	private void tryDeleteChart() {
        ChartDialogFragment_DeleteSavedChart deleteDialog = new ChartDialogFragment_DeleteSavedChart();
        // The dialog goes into the same fragment manager as this fragment, so its host is the
        // activity rather than this fragment.
        deleteDialog.show(getFragmentManager(), "DeleteSavedChart");
    }


	private void sendChartData() {

		CsvChartWriter writer = new CsvChartWriter(getContext(), mSavedChart);

        String header = makeChartHeader();
		// When writing fails, nothing is shared and nothing is logged.
		if (writer.writeChartData(header)) {
			mFile = writer.getFile();

			if (mFile != null) {
                // A content URI under the app's FileProvider authority lets the receiving app read
                // the file without a raw file path.
                Uri contentUri = FileProvider.getUriForFile(getContext(), getString(R.string.file_provider), mFile);

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/csv");

                String subject = makeEmailSubject();
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				// The header is rebuilt for the message body, giving the same text that was passed
				// to the writer.
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, makeChartHeader());
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, contentUri);
				startActivity(emailIntent);
                // Logged once the share intent is started, with the number of readings shared.
                Analytics.getInstance().graphWasShared(mSavedChart.getReadings().size());
			}
			else {
				Log.e(TAG, "Error preparing graph data");
			}
		}
	}


	/**
	 * For example, a chart named Kiln on sensor Probe gives prefix::Kiln(Probe). With no name, a
	 * nickname Oven gives prefix::Oven::Probe. With neither, the subject is prefix::Probe.
	 */
	private String makeEmailSubject() {

		StringBuilder subject = new StringBuilder(getString(R.string.chart_email_title_prefix));
        String separator = "::";
        subject.append(separator);
        if (isSet(mSavedChart.getName())) {
            subject.append(mSavedChart.getName()).append("(").append(mSavedChart.getSensorName()).append(")");
		}
		else {
			if (isSet(mSavedChart.getSensorNickname())) {
                subject.append(mSavedChart.getSensorNickname()).append(separator);
            }
            subject.append(mSavedChart.getSensorName());
		}
        return subject.toString();
    }

	/**
	 * Builds the chart name line if it is set, then the sensor line, then a saved label with the
	 * date and an elapsed time label with the duration, each label and value separated by a comma.
	 * The nickname is added whenever it is non-null, even if empty, while names go through isSet.
	 */
	private String makeChartHeader() {

		StringBuilder header = new StringBuilder();

		if (isSet(mSavedChart.getName())) {
            header.append(mSavedChart.getName()).append("\n");
        }

		String nick = mSavedChart.getSensorNickname();
		if (isSet(mSavedChart.getSensorName())) {
            header.append(mSavedChart.getSensorName());
            if (nick != null) {
                header.append("( ").append(nick).append(" )");
            }
		}
		else {
			if (nick != null) {
                header.append(nick);
            }
		}

        header.append("\n").append(getContext().getString(R.string.saved)).append(",").append(SavedDateFormat.format(mSavedAtCalendar.getTime()));
		header.append("\n").append(getContext().getString(R.string.elapsed_time)).append(",").append(Util.makeElapsedTimeHHMMSS(mSavedChart.getEndMillis() - mSavedChart.getStartMillis())).append("\n");

		return header.toString();
	}


	/**
	 * Treats null and the empty string alike.
	 */
	private boolean isSet(String s) {
		return s != null && s.length() > 0;
	}


	private void toast(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
	}


	@Override
	public void onStart() {
		super.onStart();
	}


	private Fragment mInnerChartFragment;
	private ChartFragmentHolder mChartHolder;


	private void initialiseChart() {

		// If the inner chart, the holder or the record is missing, the views are left as inflated
		// and nothing is drawn.
		if (mInnerChartFragment != null && mChartHolder != null && mSavedChart != null) {

			mChartHolder.setChartFragment(mInnerChartFragment);
			mChartHolder.setupChart();

            mChartHolder.drawSaved(mSavedChart.getReadings(), Util.unitFromOrdinal(mSavedChart.getUnitOrdinal()));

			Util.setOptionalTextView(mSensorNameView, mSavedChart.getSensorName());

            // Duration is end minus start, the same value used for the email header.
            long duration = mSavedChart.getEndMillis() - mSavedChart.getStartMillis();
			Util.setOptionalTextView(mElapsedTimeView, Util.makeElapsedTimeHHMMSS(duration));

			mSavedAtCalendar.setTimeInMillis(mSavedChart.getSavedAtMillis());
			Util.setOptionalTextView(mSavedTimeView, SavedDateFormat.format(mSavedAtCalendar.getTime()));

			// The final reading and the unit are set only when there are readings; otherwise the
			// view keeps its layout default.
			if (mSavedChart.getReadings().size() > 0) {
                float finalReading = Util.getFinalReading(mSavedChart.getReadings());
				mUnit = Util.unitFromOrdinal(mSavedChart.getUnitOrdinal());
				Util.setOptionalTextView(mFinalReadingView, makeFinalReadingText(finalReading));
			}

			// The chart's own name wins over the sensor nickname
			String chartName = mSavedChart.getName(); // will be null if not set
			String nickname = mSavedChart.getSensorNickname(); // will be null if not set

			// Any non-null chart name is chosen over the nickname; the name view is hidden when
			// the chosen text is null or empty.
			String nameToShow = chartName != null ? chartName : nickname;

			if (nameToShow != null && nameToShow.length() > 0 && mChartNameView != null) {
				mChartNameView.setVisibility(View.VISIBLE);
				mChartNameView.setText(nameToShow);
			}
			else {
				mChartNameView.setVisibility(View.GONE);
			}
		}
	}



	// NO_VALUE marks a missing reading
	private String makeFinalReadingText(float finalReading) {
		// Sensor.NO_VALUE is compared exactly. Any other value is converted to mUnit and printed
		// with one decimal, so a converted 21.46 shows as 21.5 followed by the unit symbol. The
		// format uses the default locale, so the decimal separator can be a comma.
		return
			finalReading == Sensor.NO_VALUE ?
				getString(R.string.no_readings) :
				String.format("%.1f%s", Util.convertToUnit(finalReading, mUnit), Util.symbolForUnit(mUnit))
		;
	}
}
