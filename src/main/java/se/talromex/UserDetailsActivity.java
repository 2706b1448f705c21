/*
 * Hosts a UserDetailsFragment tagged "userDetails", handing it the intent extras as arguments,
 * under an action bar titled from the "userName" extra or a default string. After recreation it
 * reuses the fragment found by tag rather than adding another, except that an intent carrying
 * "finishOnLandscape" outside portrait ends the activity with RESULT_DETAIL_ORIENTATION_CHANGE.
 * The Up button acts as back.
 */
package se.talromex;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import net.talromex.android.core.R;

import roboguice.activity.RoboFragmentActivity;

public class UserDetailsActivity extends RoboFragmentActivity {

	UserDetailsFragment fragment;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before super.onCreate sets up the window.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		if (getIntent().hasExtra("userName")) {
			getActionBar().setTitle(getIntent().getStringExtra("userName"));
		} else {
			getActionBar().setTitle(getString(R.string.UserDetails));
		}
		getActionBar().setSubtitle(null);

		// Only a fresh start adds the fragment; after recreation the fragment manager has restored
		// it, and adding again would show two.
		if (savedInstanceState == null) {

			// create the details fragment
			fragment = new UserDetailsFragment();
			fragment.setArguments(getIntent().getExtras());

			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "userDetails").commit();

		} else {

			// A recreated activity started with "finishOnLandscape" closes in any non-portrait
			// orientation, reporting result code RESULT_DETAIL_ORIENTATION_CHANGE.
			if (getIntent().hasExtra("finishOnLandscape") && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {

				setResult(MainActivity.RESULT_DETAIL_ORIENTATION_CHANGE);
				finish();
			} else {
				fragment = (UserDetailsFragment)getSupportFragmentManager().findFragmentByTag("userDetails");
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {

	        case android.R.id.home:
	            onBackPressed();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

}
