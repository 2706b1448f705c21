/*
 * Shows one form read-only, either restored from saved state or fetched in the background from the
 * client's form cache. updateViews fills the title, subtitle, texts and field rows, then refreshes
 * the menu. The menu stays empty until the form is loaded. Edit starts FormEditActivity for a
 * result, and any returned data is handed to this screen's caller as it finishes.
 */
package se.talromex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import roboguice.activity.RoboFragmentActivity;

import se.talromex.core.client.entities.CustomForm;
import se.talromex.restclient.RestClientException;
import se.talromex.view.CustomFieldView;

/**
 * Shows a saved form read-only, fetched by the "formUuid" extra ("jobUuid" names its job). With
 * "editable" the menu offers Edit, which opens FormEditActivity and passes its result (the saved
 * "form") back to the caller. Share opens ShareActivity for the form.
 */
public class FormViewActivity extends RoboFragmentActivity {

	/**
	 * Menu item ids; they only need to differ from each other and from android.R.id.home.
	 */
	private static final int MENU_EDIT = 1;
	private static final int MENU_SHARE = 2;
	/**
	 * Request code checked in onActivityResult; sharing the value 1 with MENU_EDIT is harmless
	 * because request codes and menu ids are matched separately.
	 */
	private static final int REQUEST_EDIT_FORM = 1;

	private CoreServiceConnection core;
	/**
	 * Null until fetched or restored; updateViews, onSaveInstanceState and onPrepareOptionsMenu
	 * all check for null.
	 */
	private CustomForm form;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The form layout of FormEditFragment, filled with read-only rows.
		setContentView(R.layout.form_edit);

		core = Application.getCore();
		// Nothing can be fetched without the service and client, so the screen closes; the return
		// skips the fetch.
		if (core.service() == null || core.client() == null) {
			finish();
			return;
		}

		// Reusing the serialized form after recreation, such as a rotation, avoids fetching it
		// again.
		if (savedInstanceState != null && savedInstanceState.containsKey("form")) {
			form = (CustomForm) savedInstanceState.getSerializable("form");
			updateViews();
		} else {
			fetchForm(getIntent().getStringExtra("formUuid"));
		}
	}

	private void fetchForm(final String formUuid) {
		new BackgroundTask(this) {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Runs off the main thread; a RestClientException leaves form null and sets
					// the task's errorMessage instead.
					form = core.client().getCustomFormCache().fetch(formUuid);
				} catch (RestClientException e) {
					errorMessage = getString(R.string.FailedToFetchForm) + "\n" + e.getLocalizedMessage();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// A failed fetch closes the screen.
				if (form == null)
					finish();
				else
					updateViews();
			}
		}
		.progressDialog(getString(R.string.FetchingForm))
		.cancelable()
		.onCancel(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the progress dialog leaves nothing to show, so the screen closes too.
				finish();
			}
		})
		.execute();
	}

	private void updateViews() {
		if (form == null)
			return;
		// Reruns onPrepareOptionsMenu, which adds Edit and Share only now that form is set.
		invalidateOptionsMenu();
		// A blank or whitespace-only title keeps the activity's default title.
		if (form.getTitle() != null && !form.getTitle().trim().isEmpty())
			setTitle(form.getTitle());
		if (form.getJobTitle() != null)
			getActionBar().setSubtitle(form.getJobTitle());

		TextView descriptionText = (TextView) findViewById(R.id.DescriptionText);
		descriptionText.setText(form.getDescription());
		// Text that is null or only whitespace, for example "  ", hides its view so no empty row
		// is shown.
		descriptionText.setVisibility(form.getDescription() != null && !form.getDescription().trim().isEmpty() ? View.VISIBLE : View.GONE);
		TextView instructionsText = (TextView) findViewById(R.id.InstructionsText);
		instructionsText.setText(form.getInstructions());
		instructionsText.setVisibility(form.getInstructions() != null && !form.getInstructions().trim().isEmpty() ? View.VISIBLE : View.GONE);

		CustomFieldView.renderCustomFields(this, LayoutInflater.from(this), form.getFields(), (LinearLayout) findViewById(R.id.CustomFieldsLayout));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (form != null)
			outState.putSerializable("form", form);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs each time the menu is prepared, so clearing first stops Edit and Share from
		// being added twice.
		menu.clear();
		if (form != null) {
			// Edit appears only when the caller passed editable as true; a missing extra counts as
			// false.
			if (getIntent().getBooleanExtra("editable", false)) {
				menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.Edit)
					.setIcon(R.drawable.ic_action_edit)
					.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
			menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.Share)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case MENU_EDIT: {
			Intent intent = new Intent(this, FormEditActivity.class);
			intent.putExtra("formUuid", form.getUuid());
			// The job uuid is passed on only when this screen received one.
			if (getIntent().hasExtra("jobUuid"))
				intent.putExtra("jobUuid", getIntent().getStringExtra("jobUuid"));
			startActivityForResult(intent, REQUEST_EDIT_FORM);
			return true;
		}
		case MENU_SHARE: {
			Intent intent = new Intent(this, ShareActivity.class);
			intent.putExtra("form", form);
			startActivity(intent);
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A saved edit goes back to the caller, which attaches the returned form to its job.
		if (requestCode == REQUEST_EDIT_FORM && data != null) {
			// The edit's result code and data are passed through unchanged; a result without data
			// keeps this screen open.
			setResult(resultCode, data);
			finish();
		}
	}
}
