/*
 * Hosts a JobViewFragment full-screen, with the launching intent's extras as its arguments,
 * created only on a fresh start. Up closes the screen, and permission results 178 and 179 resume a
 * pending document view or contact call.
 */
package se.talromex;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import roboguice.activity.RoboFragmentActivity;

import se.talromex.view.ContactView;
import se.talromex.view.DocumentView;

public class JobViewActivity extends RoboFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before any content is added.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		if(!Application.getCore().isBound()) finish();
		
		// On recreation the fragment manager restores the existing fragment, so a new one is added
		// only when there is no saved state.
		if(savedInstanceState == null) {
            JobViewFragment jobViewFragment = new JobViewFragment();
			jobViewFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, jobViewFragment).commit();
		} else if(getIntent().hasExtra("finishOnLandscape") && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            // A recreation in a non-portrait orientation with finishOnLandscape closes this screen
            // with result code RESULT_DETAIL_ORIENTATION_CHANGE.
            setResult(MainActivity.RESULT_DETAIL_ORIENTATION_CHANGE);
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	            finish();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
    		// Each code resumes its pending action only when the first permission was granted and
    		// a pending view is stored.
    		case 178: 	if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && DocumentView.viewBeforePermissionRequest != null) DocumentView.viewBeforePermissionRequest.viewDocument(); break;
			case 179: 		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && ContactView.viewBeforePermissionRequest != null) ContactView.viewBeforePermissionRequest.call(); break;
		}
	}
}
