package se.talromex;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import net.talromex.android.core.CoreServiceConnection;

import roboguice.activity.RoboFragmentActivity;

/**
 * Hosts an AssetsFragment under the tag "assets", used to pick an asset. Extras ("select",
 * customerUuid, customerProjectUuid, groupId, onlyUsableAsObject, onlyValidLocation,
 * destinationIndex) become the fragment's arguments; the fragment sets the result and finishes
 * this activity. "customerName" is shown as the subtitle.
 */
public class AssetsActivity extends RoboFragmentActivity {

	AssetsFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate adds content.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The assets title has a language variant, as in MainActivity's drawer.
		CoreServiceConnection core = Application.getCore();
		if (core.service() != null) {
			setTitle(getResources().getIdentifier("Assets" + core.service().getLanguageVariant(), "string", getPackageName()));
		}
		getActionBar().setSubtitle(getIntent().getStringExtra("customerName"));

		// On a fresh start the fragment gets the intent extras as its arguments. After recreation
		// the fragment manager restores it, and it is found again by its tag.
		if (savedInstanceState == null) {
			fragment = new AssetsFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "assets").commit();
		} else if (getIntent().hasExtra("finishOnLandscape") && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			// result code for "finished on landscape"
			setResult(MainActivity.RESULT_DETAIL_ORIENTATION_CHANGE);
			finish();
		} else {
			fragment = (AssetsFragment) getSupportFragmentManager().findFragmentByTag("assets");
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
