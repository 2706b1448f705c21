package se.talromex;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import net.talromex.android.core.R;

import roboguice.activity.RoboFragmentActivity;

/**
 * Hosts a CustomersFragment under the tag "customers". Callers pass "select" (with an optional
 * "groupId") to pick a customer; the fragment then sets the result and finishes this activity.
 */
public class CustomersActivity extends RoboFragmentActivity {

	CustomersFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate adds content.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.Customers);
		getActionBar().setSubtitle(null);

		// On a fresh start the fragment gets the intent extras as its arguments. After recreation
		// the fragment manager restores it, and it is found again by its tag.
		if (savedInstanceState == null) {
			fragment = new CustomersFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "customers").commit();
		} else if (getIntent().hasExtra("finishOnLandscape") && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			// result code for "finished on landscape"
			setResult(MainActivity.RESULT_DETAIL_ORIENTATION_CHANGE);
			finish();
		} else {
			fragment = (CustomersFragment) getSupportFragmentManager().findFragmentByTag("customers");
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
