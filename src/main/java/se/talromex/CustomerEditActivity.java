package se.talromex;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import roboguice.activity.RoboFragmentActivity;

/**
 * Hosts a CustomerEditFragment under the tag "customer". Extras (customerUuid, customer, groupId)
 * become the fragment's arguments; without a customer the fragment creates a new one. The fragment
 * sets the result ("customer") and finishes this activity.
 */
public class CustomerEditActivity extends RoboFragmentActivity {

	CustomerEditFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate adds content.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// finish() does not return, so the fragment setup below still runs in this case.
		if (!Application.getCore().isBound()) {
			finish();
		}
		if (savedInstanceState == null) {
			fragment = new CustomerEditFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "customer").commit();
		} else if (getIntent().hasExtra("finishOnLandscape") && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			// result code for "finished on landscape"
			setResult(MainActivity.RESULT_DETAIL_ORIENTATION_CHANGE);
			finish();
		} else {
			fragment = (CustomerEditFragment) getSupportFragmentManager().findFragmentByTag("customer");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Unsaved edits trigger a save prompt instead of leaving.
		if (fragment != null && fragment.isDirty())
			fragment.askSaveChanges(true);
		else
			super.onBackPressed();
	}
}
