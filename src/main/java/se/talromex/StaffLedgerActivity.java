package se.talromex;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import net.talromex.android.core.R;

import roboguice.activity.RoboFragmentActivity;

/**
 * Hosts a StaffLedgerListFragment for one project under the tag "staffledger". Extras
 * (customerUuid, customerProjectUuid, customerProjectName) become the fragment's arguments. The
 * fragment must sit in android.R.id.content: in one-pane mode it replaces that container with the
 * details of a tapped row.
 */
public class StaffLedgerActivity extends RoboFragmentActivity {

	StaffLedgerListFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate adds content.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.StaffLedger);
		// The fragment replaces the subtitle with the project's name once it is loaded.
		getActionBar().setSubtitle(getIntent().getStringExtra("customerProjectName"));

		// On a fresh start the fragment gets the intent extras as its arguments. After recreation
		// the fragment manager restores it, and it is found again by its tag.
		if (savedInstanceState == null) {
			fragment = new StaffLedgerListFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "staffledger").commit();
		} else if (getIntent().hasExtra("finishOnLandscape") && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			// result code for "finished on landscape"
			setResult(MainActivity.RESULT_DETAIL_ORIENTATION_CHANGE);
			finish();
		} else {
			fragment = (StaffLedgerListFragment) getSupportFragmentManager().findFragmentByTag("staffledger");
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
