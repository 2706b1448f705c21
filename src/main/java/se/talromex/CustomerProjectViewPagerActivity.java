package se.talromex;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import net.talromex.android.core.R;

import roboguice.activity.RoboFragmentActivity;

/**
 * Hosts a CustomerProjectViewPagerFragment under the tag "customerProjectPageView". Extras
 * (customerUuid, customerProjectUuid or customerProjectId, customerProjectName) become the
 * fragment's arguments; the title is the project name when given.
 */
public class CustomerProjectViewPagerActivity extends RoboFragmentActivity {

	CustomerProjectViewPagerFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate adds content.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		if (getIntent().getStringExtra("customerProjectName") != null)
			setTitle(getIntent().getStringExtra("customerProjectName"));
		else
			setTitle(R.string.CustomerProject);
		getActionBar().setSubtitle(null);

		// On a fresh start the fragment gets the intent extras as its arguments. After recreation
		// the fragment manager restores it, and it is found again by its tag.
		if (savedInstanceState == null) {
			fragment = new CustomerProjectViewPagerFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "customerProjectPageView").commit();
		} else if (getIntent().hasExtra("finishOnLandscape") && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			// result code for "finished on landscape"
			setResult(MainActivity.RESULT_DETAIL_ORIENTATION_CHANGE);
			finish();
		} else {
			fragment = (CustomerProjectViewPagerFragment) getSupportFragmentManager().findFragmentByTag("customerProjectPageView");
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
		// The action bar's Up button behaves as Back.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
