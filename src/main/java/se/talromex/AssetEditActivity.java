/*
 * Hosts AssetEditFragment, handing it the intent extras as its arguments, and routes both Up and
 * Back through the fragment so unsaved edits prompt for saving. After recreation it reuses the
 * restored fragment found under the tag "asset".
 */
package se.talromex;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.fragment.app.FragmentManager;

import roboguice.activity.RoboFragmentActivity;

public class AssetEditActivity extends RoboFragmentActivity {
	
	AssetEditFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate sets up the window.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// finish() does not return early, so the rest of onCreate still runs.
		if (!Application.getCore().isBound()) {
			finish();
		}
		// The fragment is added only on first creation. On recreation the fragment manager
		// restores it, and adding it again would create a duplicate.
		if (savedInstanceState == null) {
			fragment= new AssetEditFragment();
			Bundle extras= getIntent().getExtras();
			fragment.setArguments(extras);
			FragmentManager fm= getSupportFragmentManager();
			fm.beginTransaction().add(android.R.id.content, fragment, "asset").commit();
		} else {
			// If started with "finishOnLandscape" and recreated in landscape, close with result
			// RESULT_DETAIL_ORIENTATION_CHANGE instead of restoring.
			if (!getIntent().hasExtra("finishOnLandscape") || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				fragment= (AssetEditFragment) getSupportFragmentManager().findFragmentByTag("asset");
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
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// A dirty fragment handles Back itself through askSaveChanges(true); otherwise the default
		// back behaviour runs.
		if (fragment != null && fragment.isDirty())
			fragment.askSaveChanges(true);
		else
			super.onBackPressed();
	}

}
