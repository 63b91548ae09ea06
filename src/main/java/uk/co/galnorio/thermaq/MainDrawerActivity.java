package uk.co.galnorio.thermaq;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import uk.co.galnorio.thermalib.ThermaLib;

/**
 * Base of the top-level screens. The navigation drawer (nav_view) opens the sensor list, the
 * device list, the saved charts and the settings, and the simulators where transport 128 is
 * supported. Subclasses call setHighlightMenuItemId before setContentView, then setupToolbar and
 * setupDrawer after it.
 */
public class MainDrawerActivity extends ThermaQActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private int mHighlightMenuItemId;
    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Only stored: the drawer does not exist yet. setupDrawer marks this item as the current one.
     */
    void setHighlightMenuItemId(int menuItemId) {
        mHighlightMenuItemId = menuItemId;
    }

    void setupToolbar(int toolbarId) {
        mToolbar = (Toolbar) findViewById(toolbarId);
        setSupportActionBar(mToolbar);
    }

    /**
     * Must run after setupToolbar, since the drawer toggle sits on the toolbar.
     */
    void setupDrawer(int drawerLayoutId) {
        mDrawerLayout = (DrawerLayout) findViewById(drawerLayoutId);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Simulated devices can only be created where the simulated transport is supported.
        navigationView.getMenu().findItem(R.id.opt_simulators)
                .setVisible(TL.get(this).isTransportSupported(ThermaLib.Transport.SIMULATED));
        navigationView.setCheckedItem(mHighlightMenuItemId);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The current screen's item only closes the drawer. Any other item starts its screen and is
     * not checked here, so this screen still shows its own item when the user comes back.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        mDrawerLayout.closeDrawer(GravityCompat.START);

        int id = item.getItemId();
        if (id == mHighlightMenuItemId) {
            return true;
        }

        Intent intent = null;
        switch (id) {
            case R.id.opt_sensor_list:
                intent = new Intent(this, SensorListActivity.class);
                // The sensor list is the task root after the device list's Done: return to it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;
            case R.id.opt_devices:
                intent = new Intent(this, DeviceListActivity.class);
                break;
            case R.id.opt_saved_charts:
                intent = new Intent(this, SavedChartListActivity.class);
                break;
            case R.id.opt_settings:
                intent = new Intent(this, GlobalSettingsActivity.class);
                break;
            case R.id.opt_simulators:
                intent = new Intent(this, SimulatorListActivity.class);
                break;
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
        return false;
    }
}
