/*
 * Hosts AssetViewPagerFragment under the tag "assetView", passing the intent extras as its
 * arguments. It finishes when the core connection is not bound, or with
 * RESULT_DETAIL_ORIENTATION_CHANGE when a "finishOnLandscape" launch is recreated in landscape. It
 * also forwards runtime permission results: a grant for request code 179 calls ContactView's
 * pending action and one for 178 calls DocumentView's pending viewDocument.
 */
package se.talromex;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.fragment.app.FragmentManager;

import roboguice.activity.RoboFragmentActivity;

import se.talromex.view.ContactView;
import se.talromex.view.DocumentView;

public class AssetViewPagerActivity extends RoboFragmentActivity {

	AssetViewPagerFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		if (!Application.getCore().isBound()) {
			finish();
		}
		// The fragment is added only on first creation; after recreation the restored instance is
		// looked up by tag so it is not added twice.
		if (savedInstanceState == null) {
			fragment= new AssetViewPagerFragment();
			Bundle extras= getIntent().getExtras();
			fragment.setArguments(extras);
			FragmentManager fm= getSupportFragmentManager();
			fm.beginTransaction().add(android.R.id.content, fragment, "assetView").commit();
		} else {
			// If started with "finishOnLandscape" and recreated in landscape, close with result
			// RESULT_DETAIL_ORIENTATION_CHANGE instead of restoring.
			if (!getIntent().hasExtra("finishOnLandscape") || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				fragment= (AssetViewPagerFragment) getSupportFragmentManager().findFragmentByTag("assetView");
			} else {
				setResult(MainActivity.RESULT_DETAIL_ORIENTATION_CHANGE);
				finish();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		// Up is handled as Back, and every other item goes to the default handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each code must match the one used when the permission was requested. A denial or an
		// empty result, as when the request is cancelled, does nothing.
		switch (requestCode) {
			case 179: {
				// Only the first grant result is checked, so these requests rely on the first
				// permission's outcome.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (ContactView.viewBeforePermissionRequest != null)
						ContactView.viewBeforePermissionRequest.call();
				}
				return;
			}
			case 178: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (DocumentView.viewBeforePermissionRequest != null)
						DocumentView.viewBeforePermissionRequest.viewDocument();
				}
				return;
			}
			default:
				break;
		}
	}

}
