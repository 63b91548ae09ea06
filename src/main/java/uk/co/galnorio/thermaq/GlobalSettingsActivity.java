/*
 * Shows the global settings screen inside the drawer activity. It sets the analytics name and the
 * highlighted menu item before inflating, then wires up the toolbar and drawer and adjusts the
 * navigation menu.
 */
package uk.co.galnorio.thermaq;

import android.os.Bundle;
import android.support.design.widget.NavigationView;

public class GlobalSettingsActivity extends MainDrawerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAnalyticsScreenName("Global Settings");
        setHighlightMenuItemId(R.id.opt_settings);
        setContentView(R.layout.activity_global_settings);
        setupToolbar(R.id.toolbar);
        setupDrawer(R.id.drawer_layout);

        Util.fixupNavMenuRegName((NavigationView)findViewById(R.id.nav_view));
    }
}
