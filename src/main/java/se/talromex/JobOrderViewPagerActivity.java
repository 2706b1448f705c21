/*
 * Hosts JobOrderViewPagerFragment. On first creation it passes the intent extras to the fragment
 * as its arguments; on recreation it finds the fragment again by tag. Up navigation finishes the
 * activity.
 */
package se.talromex;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import net.talromex.android.core.R;

import roboguice.activity.RoboFragmentActivity;

public class JobOrderViewPagerActivity extends RoboFragmentActivity {
	
	JobOrderViewPagerFragment fragment;

	@Override protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_job_order_detail);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setSubtitle(null);

		if(savedInstanceState==null) {
			fragment = new JobOrderViewPagerFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(R.id.fl_job_order_detail_container, fragment, "jobOrderViewPagerFragment").commit();
		} else {
		    // With finishOnLandscape, recreation in any orientation but portrait closes the
		    // activity with result RESULT_DETAIL_ORIENTATION_CHANGE.
		    if(getIntent().hasExtra("finishOnLandscape") && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				setResult(MainActivity.RESULT_DETAIL_ORIENTATION_CHANGE);
				finish();
		    } else {
				// The fragment manager restores the fragment, so it is found by the same tag used
				// when it was added.
				fragment=(JobOrderViewPagerFragment)getSupportFragmentManager().findFragmentByTag("jobOrderViewPagerFragment");
		    }
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up simply finishes, returning to whichever activity started this one.
		if(item.getItemId()==android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
