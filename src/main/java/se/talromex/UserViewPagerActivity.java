/*
 * Hosts a UserViewPagerFragment that fills the screen, with the title taken from the "userName"
 * extra or a default string and the up arrow acting as back. On first creation the intent extras
 * become the fragment's arguments and the fragment is added under the tag "userPageView"; after
 * recreation it is looked up by that tag. The fragment's active page is saved with the instance
 * state.
 */
package se.talromex;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import net.talromex.android.core.R;

import roboguice.activity.RoboFragmentActivity;

public class UserViewPagerActivity extends RoboFragmentActivity {

	UserViewPagerFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate sets up the window.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState); 
        getActionBar().setDisplayHomeAsUpEnabled(true);
        if (getIntent().hasExtra("userName"))
        	getActionBar().setTitle(getIntent().getStringExtra("userName"));
        else
        	getActionBar().setTitle(getString(R.string.UserDetails));
        getActionBar().setSubtitle(null);
        
        if (savedInstanceState == null) {
            fragment = new UserViewPagerFragment();
            fragment.setArguments(getIntent().getExtras());
            // No layout of its own; the fragment replaces the content root directly.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "userPageView").commit();
        } else {
        	// A recreated screen opened with "finishOnLandscape" closes itself with result RESULT_DETAIL_ORIENTATION_CHANGE
        	// whenever it is not in portrait.
        	if (getIntent().hasExtra("finishOnLandscape") && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				// MainActivity receives this result code when the detail screen closes because it
				// is not in portrait.
				setResult(MainActivity.RESULT_DETAIL_ORIENTATION_CHANGE);
        		finish();
        	} else
        		fragment = (UserViewPagerFragment) getSupportFragmentManager().findFragmentByTag("userPageView");
        }
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("activePage", fragment.getActivePage());
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow does the same as the back button.
                onBackPressed();
                return true;
			default:
				return super.onOptionsItemSelected(item);
        }
    }
}
