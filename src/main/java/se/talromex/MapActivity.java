package se.talromex;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import net.talromex.android.core.R;

import roboguice.activity.RoboFragmentActivity;

/**
 * Hosts a MapFragment under the tag "map". Extras (focusObjectClass, focusId, job, route, lat,
 * lon, title) become the fragment's arguments, which choose what the map focuses on.
 */
public class MapActivity extends RoboFragmentActivity {

	MapFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate adds content.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.Map);
		getActionBar().setSubtitle(null);

		// On a fresh start the fragment gets the intent extras as its arguments. After recreation
		// the fragment manager restores it, and it is found again by its tag.
		if (savedInstanceState == null) {
			fragment = new MapFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "map").commit();
		} else {
			fragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("map");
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
