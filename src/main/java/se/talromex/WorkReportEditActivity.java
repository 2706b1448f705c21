package se.talromex;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import roboguice.activity.RoboFragmentActivity;

import se.talromex.view.WorkReportItemView;

/**
 * Hosts a WorkReportEditFragment under the tag "workReport". Extras (report, workReportUuid,
 * jobUuid, jobId, userId, templateId, itemsOnly, jobItems, myReport, selectState, state,
 * defaultState, absence, staffledger, locked, updateEndTime) become the fragment's arguments. The
 * fragment sets the result and finishes this activity after a save.
 */
public class WorkReportEditActivity extends RoboFragmentActivity {

	WorkReportEditFragment fragment;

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
			fragment = new WorkReportEditFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "workReport").commit();
		} else if (getIntent().hasExtra("finishOnLandscape") && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			// result code for "finished on landscape"
			setResult(MainActivity.RESULT_DETAIL_ORIENTATION_CHANGE);
			finish();
		} else {
			fragment = (WorkReportEditFragment) getSupportFragmentManager().findFragmentByTag("workReport");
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
		// Unsaved edits of an unlocked report trigger a save prompt instead of leaving, as in
		// JobViewPagerActivity's report mode.
		if (fragment != null && fragment.isDirty() && !fragment.reportIsLocked)
			fragment.askSaveChanges(true);
		else
			super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The barcode scanner is started by the report's item views with this activity as
		// context, so its result arrives here and becomes an article item in the report.
		if (requestCode == WorkReportItemView.REQUEST_CAPTURE_BARCODE && resultCode == RESULT_OK && data != null) {
			if (fragment != null) {
				JobActions.createArticleByBarcode(this, data.getExtras(), item -> fragment.addItem(item));
			}
		}
	}
}
