package se.talromex;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import roboguice.activity.RoboFragmentActivity;

/**
 * Hosts a RouteViewFragment under the tag "routeView". Extras (route, routeId or routeUuid,
 * eventType, finishOnLandscape) become the fragment's arguments. The fragment itself sets
 * RESULT_CURRENT and finishes this activity when the route is made current.
 */
public class RouteViewActivity extends RoboFragmentActivity {

	RouteViewFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate adds content.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setSubtitle(null);

		// On a fresh start the fragment gets the intent extras as its arguments. After recreation
		// the fragment manager restores it, and it is found again by its tag.
		if (savedInstanceState == null) {
			fragment = new RouteViewFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "routeView").commit();
		} else if (getIntent().hasExtra("finishOnLandscape") && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			// Result RESULT_DETAIL_ORIENTATION_CHANGE tells MainActivity to show the route in its detail pane again.
			setResult(MainActivity.RESULT_DETAIL_ORIENTATION_CHANGE);
			finish();
		} else {
			fragment = (RouteViewFragment) getSupportFragmentManager().findFragmentByTag("routeView");
		}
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
