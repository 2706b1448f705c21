/*
 * Hosts a JobViewPagerFragment under the tag "jobViewPagerFragment", creating it on a fresh start
 * and finding it by that tag after recreation. It saves the current tab, routes Up through the
 * back handling so an unsaved work report can prompt to save first, and passes work-report and
 * barcode results to the fragment and its report tab.
 */
package se.talromex;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;

import roboguice.activity.RoboFragmentActivity;

import se.talromex.core.client.entities.WorkReport;
import se.talromex.view.ContactView;
import se.talromex.view.DocumentView;

public class JobViewPagerActivity extends RoboFragmentActivity {
	/**
	 * Null when the finishOnLandscape branch closes the screen during recreation.
	 */
	JobViewPagerFragment fragment;
	public static final int REQUEST_WORK_REPORT = 666;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setSubtitle(null);
		
		if(savedInstanceState == null) {
            fragment = new JobViewPagerFragment();
			fragment.setArguments(getIntent().getExtras());
			// The tag lets onCreate find this same fragment again after recreation.
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "jobViewPagerFragment").commit();
		} else if(getIntent().hasExtra("finishOnLandscape") && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            setResult(MainActivity.RESULT_DETAIL_ORIENTATION_CHANGE);
			finish();
        } else {
			fragment = (JobViewPagerFragment)getSupportFragmentManager().findFragmentByTag("jobViewPagerFragment");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Stores the fragment's current tab index under activePage.
		bundle.putInt("activePage", fragment.getActivePage());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	            // Up goes through onBackPressed, so the unsaved-report check below also applies to
	            // it.
	            onBackPressed();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 178: 	if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && DocumentView.viewBeforePermissionRequest != null) DocumentView.viewBeforePermissionRequest.viewDocument(); break;
			case 179: 		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && ContactView.viewBeforePermissionRequest != null) ContactView.viewBeforePermissionRequest.call(); break;
			// Codes other than 178 and 179 go to the default handling.
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Asks to save only in report mode with a report tab whose changes are dirty and whose
		// report is not locked; in every other case back works as usual.
		if(fragment != null && fragment.isReportMode() && fragment.getMyReportFragment() != null && fragment.getMyReportFragment().isDirty() && !fragment.getMyReportFragment().reportIsLocked) {
			fragment.getMyReportFragment().askSaveChanges(true);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
		Log.d("CDN.jobViewPager", "onActivityResult " + requestCode + " " + resultCode + " " + data);
        // For REQUEST_WORK_REPORT with result code 1, a returned report that is not finished
        // replaces the one in the report tab. The result is then forwarded to the fragment whether
        // or not a report came back.
        if(requestCode == REQUEST_WORK_REPORT && resultCode == 1) {
        	if(data != null && data.getExtras() != null && data.getExtras().containsKey("report") && fragment != null && fragment.getMyReportFragment() != null && !((WorkReport)data.getSerializableExtra("report")).isFinished()) {
                fragment.getMyReportFragment().setReport((WorkReport)data.getSerializableExtra("report"));
            }
			if(fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
    	} else if(requestCode == 42 && resultCode == RESULT_OK) {
    		if(fragment != null && fragment.getMyReportFragment() != null) {
    			final JobActions.AddItemCommand command = item -> fragment.getMyReportFragment().addItem(item);
    			JobActions.createArticleByBarcode(this, data.getExtras(), command);
			}
    	}
    }

	public JobViewPagerFragment getJobViewPagerFragment() {
		return fragment;
	}
}
