/*
 * Shows the saved chart list inside the main navigation drawer and opens the detail screen for the
 * chosen chart. The chart's save time, which is its primary key, goes into the intent extras as
 * the id that SavedChartActivity reads back.
 */
package uk.co.galnorio.thermaq;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;

public class SavedChartListActivity extends MainDrawerActivity implements SavedChartListFragment.OnListFragmentInteractionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setAnalyticsScreenName("Saved Chart List");
		// Marks the saved charts entry as the current item in the drawer menu.
		setHighlightMenuItemId(R.id.opt_saved_charts);
		setContentView(R.layout.activity_saved_chart_list);

		setupToolbar(R.id.toolbar);
		getSupportActionBar().setTitle("");
		setupDrawer(R.id.drawer_layout);

        NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
		Util.fixupNavMenuRegName(navigationView);
	}


	@Override
	public void onSavedChartSelected(SavedChart entry) {
		Intent i = new Intent(this, SavedChartActivity.class);
		Bundle args = new Bundle();
		// The save time is the only id passed, so the detail screen loads the chart fresh by its
		// primary key.
		Util.storeSavedChartIdInBundle(args, entry.getSavedAtMillis());
		i.putExtras(args);
		startActivity(i);
	}
}
