/*
 * Hosts the detail screen for one saved chart. It reads the chart id from the launching intent and
 * adds a SavedChartFragment for that id on first creation. Its toolbar up button finishes the
 * activity. It also receives the delete callback from the dialog fragments it hosts, which removes
 * the record through DataPersistor and then closes the screen.
 */
package uk.co.galnorio.thermaq;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

public class SavedChartActivity extends ThermaQActivity implements SavedChartDialogFragment.ChartDialogListener {


	private TextView mTitleField;
	private SavedChartFragment mFragment;
	/**
	 * -1 means no chart id, and newChartFragment then adds no fragment.
	 */
	private long mChartId = -1;

//// Statics

	private static final String FRAG_TAG = "chartFragment";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setAnalyticsScreenName("Saved Chart");
		setContentView(R.layout.activity_saved_chart);

		mTitleField = (TextView)findViewById(R.id.title);

		final Bundle args = getIntent().getExtras();
		if (args != null) {
			setChartInfo(args);
			// On recreation the fragment manager restores the fragment added earlier, so adding it
			// again here would put a second copy under the same tag.
			if (savedInstanceState == null) {
				newChartFragment();
			}
		}

    setUpActionBar();
	}


	private void setChartInfo(Bundle args) {
		mChartId = Util.getSavedChartIdFromBundle(args);
	}


	private void newChartFragment() {
		mFragment = null;

		if (mChartId >= 0) {
			mFragment = SavedChartFragment.instance(mChartId);
			getSupportFragmentManager().beginTransaction().add(R.id.chartFragment, mFragment, FRAG_TAG).commit();
		}
	}


    private void setUpActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        int id = item.getItemId();

        switch (id) {
            // Up is handled by finishing, which returns to whatever screen launched this one.
            case android.R.id.home:
                finish();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

	// Delete Saved Chart interface implementation

	@Override
	public void deleteSavedChart(DialogFragment dialog) {
		// The record is removed before finish, so the screen never outlives its chart.
		deleteChart();
		finish();
	}

	private void deleteChart() {
		DataPersistor persistor = DataPersistor.instance(this);
		persistor.deleteSavedChart(mChartId);
		Analytics.getInstance().graphWasDeleted();
		// Each delete opens its own persistor and closes it after the analytics event.
		persistor.close();
	}
}
