/*
 * Base activity for screens with a settings drawer: subclasses call setupDrawer once their layout
 * is set, then open, close or toggle the drawer from code or from a close button. The drawer
 * starts locked closed, so it cannot be swiped open. A listener registered between onResume and
 * onPause unlocks it once it is open, so it can be swiped shut, and locks it again when it closes.
 * Every open, close and toggle call is skipped while the layout or drawer view is missing.
 */
package uk.co.galnorio.thermaq;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

public class SettingsDrawerActivity extends ThermaQActivity
{
    private DrawerLayout mDrawerLayout;
    private View mDrawerView;

    @Override
    public void onCreate( @Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState )
    {
        super.onCreate( savedInstanceState, persistentState );

        setAnalyticsScreenName( "Setting Draw Activity" );
    }

    protected void toggleSettings()
    {
        toggleDrawer();
    }

    /**
     * Must run before onResume for the lock listener to be added then; if it is called later, the
     * listener is added only at the next resume.
     */
    protected void setupDrawer()
    {
        // Lock the drawer closed so it can only be opened from code.
        mDrawerView = findViewById( R.id.drawer_view );
        mDrawerLayout = (DrawerLayout) findViewById( R.id.drawer_layout );
        if( mDrawerLayout != null &&
                mDrawerView != null )
            mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mDrawerView );
    }

    void setCloseButtonId( int closeButtonId )
    {
        // The button toggles rather than only closing: a tap while the drawer is shut opens it.
        View closeButtonView = findViewById( closeButtonId );
        if( closeButtonView != null )
        {
            closeButtonView.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    if( mDrawerLayout != null &&
                            mDrawerView != null )
                    {
                        if( mDrawerLayout.isDrawerOpen( mDrawerView ) )
                            mDrawerLayout.closeDrawer( mDrawerView );
                        else
                            mDrawerLayout.openDrawer( mDrawerView );
                    }
                }
            } );
        }
    }

    @Override
    protected void onPause()
    {
        // Paired with onResume so the listener is not added twice across pause and resume.
        if( mDrawerLayout != null )
            mDrawerLayout.removeDrawerListener( mDrawerListener );

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if( mDrawerLayout != null )
            mDrawerLayout.addDrawerListener( mDrawerListener );
    }

    protected void openDrawer()
    {
        if( mDrawerLayout != null &&
                mDrawerView != null &&
                !mDrawerLayout.isDrawerOpen( mDrawerView ) )
            mDrawerLayout.openDrawer( mDrawerView );
    }

    protected void closeDrawer()
    {
        if( mDrawerLayout != null &&
                mDrawerView != null &&
                mDrawerLayout.isDrawerOpen( mDrawerView ) )
            mDrawerLayout.closeDrawer( mDrawerView );
    }

    protected boolean isDrawerOpen()
    {
        return ( mDrawerLayout != null &&
                mDrawerView != null &&
                mDrawerLayout.isDrawerOpen( mDrawerView ) );
    }

    protected void toggleDrawer()
    {
        if( mDrawerLayout != null &&
                mDrawerView != null
                )
        {
            if( mDrawerLayout.isDrawerOpen( mDrawerView ) )
                mDrawerLayout.closeDrawer( mDrawerView );
            else
                mDrawerLayout.openDrawer( mDrawerView );
        }
    }


    private DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.DrawerListener()
    {
        @Override
        public void onDrawerSlide( View drawerView, float slideOffset )
        {
        }

        @Override
        public void onDrawerOpened( View drawerView )
        {
            // Unlocking lets the user swipe the open drawer shut.
            mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED, drawerView );
        }

        @Override
        public void onDrawerClosed( View drawerView )
        {
          // Locking again stops it being swiped open; only openDrawer, toggleDrawer or the close
          // button can open it.
          mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerView );
        }

        @Override
        public void onDrawerStateChanged( int newState )
        {
        }
    };
}
