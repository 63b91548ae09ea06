package uk.co.galnorio.thermaq;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts a two-page pager, a plain list and a list with charts. Both fragments are kept in
 * mFragments under their page index, so reset, reorder and scroll actions can be applied to every
 * page together.
 */
public class SensorListActivity extends MainDrawerActivity
        implements SensorListFragment.OnListFragmentInteractionListener, ViewPager.OnPageChangeListener {
    private static final String TAG = "SensorListActivity";

    private Toolbar mToolbar;
    private ActionBarDrawerToggle mDrawerToggle;
    private ViewPager mViewPager = null;
    private Adapter mAdapter;
    private View mLoadingIndicator;
    private View mResetControl;
    /**
     * Keys are page indexes. The adapter treats the map size as its page count and looks pages up
     * by position, so every index from 0 to size-1 must be present.
     */
    private final Map<Integer, SensorListFragment> mFragments = new HashMap<>();
    private TabLayout mTabLayout;
    private SensorAddress mInitialSensorAddress;

    @Override
    @Nullable
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAnalyticsScreenName("Sensor List");

        this.setInitialSensor();

        this.setHighlightMenuItemId(R.id.opt_sensor_list);
        setContentView(R.layout.activity_sensor_list);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.setupToolbar(R.id.toolbar);
        this.setupDrawer(R.id.drawer_layout);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mAdapter = new SensorListActivity.Adapter(getSupportFragmentManager());

        // Index is used to associate fragments with their corresponding pages.
        if (savedInstanceState == null) {
            mFragments.put(0
                    , SensorListFragment.instance(R.layout.fragment_sensor_list_item
                            , getString(R.string.list), 0));
            mFragments.put(1
                    , SensorListFragment.instance(R.layout.fragment_sensor_list_item_chart
                            , getString(R.string.graphs), 1));
        }

        // The adapter is attached only after the map is filled, because getCount and getItem read
        // mFragments.
        mViewPager.setAdapter(mAdapter);

        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mTabLayout.setupWithViewPager(mViewPager);

        this.mResetControl = findViewById(R.id.resetControl);
        this.setupOrderResetControl();

        this.mLoadingIndicator = findViewById(R.id.loadingMessage);

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Util.fixupNavMenuRegName(navigationView);

        mViewPager.setCurrentItem(0);
    }

    /**
     * If this activity was started with an intent carrying a sensor address,
     * store that address so the details activity can be opened for it.
     */
    private void setInitialSensor() {
        Intent intent = getIntent();
        mInitialSensorAddress = Util.getSensorAddressFromIntent(intent);
    }

    //
    // Order reset control.
    //

    private void setupOrderResetControl(){
        if( this.mResetControl != null ) {
            this.mResetControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // There is only one Reset button and clicking it affects all fragments.
                    for (SensorListFragment f : mFragments.values()) {
                        f.resetOrder();
                    }
                    setResetControlVisibility();
                }
            });

            setResetControlVisibility();
        }
    }

    private void setResetControlVisibility(){
        // The "reset" sort order control is shown whenever the live list is not in
        // the default sort order.
        List<SensorInfo> liveList = SensorManager.instance(this).getList();
        // An empty or one-item list counts as sorted, so the control is hidden.
        boolean sorted = true;
        SensorInfo prev = null;
        for(SensorInfo curr : liveList){
            if( prev != null ) {
                // A pair that compares equal counts as sorted, as the reset's sort leaves it.
                if (SensorInfo.COMPARATOR.compare(prev, curr) > 0) {
                    sorted = false;
                    break;
                }
            }
            prev = curr;
        }

        this.mResetControl.setVisibility(sorted ? View.GONE : View.VISIBLE);
    }

    /**
     * The creation of fragment instances is up to the system,
     * ViewPager may recreate them as needed and a new instance can appear
     * without the activity knowing it.
     * The activity needs to know about the fragments it is managing though in order to be able
     * to coordinate them, so we keep track of them here.
     */
    @Override
    public void onAttachFragment(Fragment fragment){
        super.onAttachFragment(fragment);
        if( fragment instanceof SensorListFragment ) {
            SensorListFragment sensorListFragment = (SensorListFragment) fragment;
            // This guards against registering the same instance twice. A new instance for an index
            // already present replaces the old one in the map.
            if(!mFragments.values().contains(sensorListFragment)) {
                mFragments.put(sensorListFragment.getIndex(), sensorListFragment);
                // Force adapter to update its list of fragment instances and their titles.
                if( mAdapter != null ) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mViewPager.addOnPageChangeListener(this);
        this.setResetControlVisibility();

        // If we were supposed to start a detail activity for a particular sensor,
        // attempt to do so.
        if (mInitialSensorAddress != null) {
            SensorManager sensorManager = SensorManager.instance(this);
            SensorInfo sensorInfo = sensorManager.findSensorInfo(mInitialSensorAddress);
            if (sensorInfo != null) {
                mInitialSensorAddress = null;
                startDetailActivity(sensorInfo, SensorPagerActivity.class);
            }
        }
    }

    @Override
    protected void onPause() {
        // Added again by onResume.
        this.mViewPager.removeOnPageChangeListener(this);
        super.onPause();
    }

    @Override
    protected void onStop(){
        // Persist the sensor list order whenever the user leaves the list.
        SensorManager sensorManager = SensorManager.instance(this);
        sensorManager.persistList();

        super.onStop();
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Custom tab views are applied here because setupWithViewPager in onCreate has already
        // created the tabs.
        setCustomTabAppearance();
    }

    private void setCustomTabAppearance() {
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab.getCustomView() == null) tab.setCustomView(R.layout.tab_item_text);
            TextView tabTextView = tab.getCustomView().findViewById(android.R.id.text1);
            if (tabTextView != null) {
                String selectedColor = "#ffffff";
                String unselectedColor = "#88ffffff";
                // The first matching state set wins. A negated attribute id matches the
                // not-selected state, so selected tabs get white text and the others a translucent
                // white.
                tabTextView.setTextColor(new ColorStateList(
                        new int[][] {
                            new int[] { android.R.attr.state_selected },
                            new int[] { -android.R.attr.state_selected }
                        },
                        new int[] {
                            Color.parseColor(selectedColor),
                            Color.parseColor(unselectedColor)
                        })
                );
            }
        }

        // A new custom view is not marked selected, so the current page's tab is marked
        // explicitly to get the selected colour from the start.
        mTabLayout.getTabAt(mViewPager.getCurrentItem()).getCustomView().setSelected(true);
    }

    //
    // ViewPager.OnPageChangeListener interface.
    //
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
        // We'll count change in a particular page as completed when the "pixels" portion of the
        // offset goes to zero, meaning swipe is complete.
        if( positionOffsetPixels == 0 ) {
            enableChartDrawingForPage(position);
        }
    }

    // These page changed callbacks are unused.
    @Override
    public void onPageSelected(int position){ }
    @Override
    public void onPageScrollStateChanged(int state) { }

    private void enableChartDrawingForPage(int position){
        // Enable chart drawing only for the fragment whose page index matches the given page.
        for(Map.Entry<Integer, SensorListFragment> entry : mFragments.entrySet()){
            // At most one fragment draws its chart: the one whose key equals the settled page.
            entry.getValue().setChartDrawingEnabled(entry.getKey() == position);
        }
    }

    //
    // SensorListFragment.OnListFragmentInteractionListener methods.
    //

    @Override
    public void sensorItemWasClicked(SensorInfo sensorInfo, boolean chartWasHit){
        // If the graph was clicked on, start the full-screen chart activity, otherwise
        // start the general-purpose sensor pager.

        startDetailActivity(sensorInfo, chartWasHit ? LiveChartActivity.class : SensorPagerActivity.class);
    }

    @Override
    public void setLoadingState(boolean loading){
        // Show the loading indicator while loading, hide it otherwise.
        if( this.mLoadingIndicator != null ) {
            this.mLoadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void listWasScrolled(SensorListFragment movingFragment, int dx, int dy){
        if( mAdapter != null ){
            // Keeps the pages in step: a scroll on one page is applied to every other page.
            mAdapter.scrollOtherFragmentsBy(movingFragment, dx, dy);
        }
    }

    @Override
    public void listWasReordered(SensorListFragment sourceFragment){
        for(SensorListFragment f : mFragments.values()){
            // The source fragment already holds the new order, so only the others are told.
            if( f != sourceFragment ){
                f.onDataSetReordered();
            }
        }

        this.setResetControlVisibility();
    }

    //
    // Utilities.
    //

    /**
     * @param activityClass usually either SensorPagerActivity or LiveChartActivity.
     */
    private void startDetailActivity(SensorInfo sensorInfo, Class activityClass){
        Intent intent = new Intent(this, activityClass);

        Bundle b = new Bundle();
        // Only the sensor address is passed to the started activity.
        Util.storeSensorAddressInBundle(b, SensorAddress.fromSensorInfo(sensorInfo));
        intent.putExtras(b);

        startActivity(intent);
    }

    /**
     * Pager adapter serving the fragments held in mFragments.
     */
    class Adapter extends FragmentPagerAdapter{
        public Adapter(FragmentManager fragmentManager){
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position){
            // mFragments should be pre-populated by the time the pager
            // framework wants to call this.
            SensorListFragment fragment = mFragments.get(position);

            // Chart drawing is enabled only if the position matches the page we're looking at.
            fragment.setChartDrawingEnabled(position == mViewPager.getCurrentItem());

            return fragment;
        }

        @Override
        public int getCount(){
            // The count follows the map size, so notifyDataSetChanged after a registration
            // refreshes the pages and tabs.
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position){
            SensorListFragment f = mFragments.get(position);
            return f.getTitle();
        }

        private void scrollOtherFragmentsBy(SensorListFragment thisFragment, int dx, int dy){
            for(Fragment f : mFragments.values()){
                if( f == thisFragment ) continue;

                if( f instanceof SensorListFragment ){
                    ((SensorListFragment) f).scrollBy(dx, dy);
                }
            }

        }
    }
}
