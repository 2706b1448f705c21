/*
 * Lets the user fill in and save a custom form. The form comes from restored state, a passed form,
 * a fetch by uuid, or a template by id, and is then linked to a job from the arguments. Edits are
 * tracked in a change listener and the dirty flag. Saving writes the views into the form's fields,
 * checks required fields, sets the state, queues the save on the form cache and returns the form
 * as the activity result. updateViews is the shared render path; it also posts reference-value
 * fields to the server and writes the returned values back into the fields.
 */
package se.talromex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.talromex.common.CustomFieldType;
import se.talromex.core.client.cache.CustomFormCache;
import se.talromex.core.client.entities.CustomField;
import se.talromex.core.client.entities.CustomForm;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResponse;
import se.talromex.view.CustomFieldEditView;

public class FormEditFragment extends RoboFragment {
	
	/**
	 * Item id of the save action, matched in onOptionsItemSelected.
	 */
	public static final int MENU_SAVE = Menu.FIRST + 1000;
	
	@InjectView(R.id.CustomFieldsLayout) LinearLayout customFieldsLayout;
	@InjectView(R.id.DescriptionText) TextView descriptionText;
	@InjectView(R.id.InstructionsText) TextView instructionsText;

	/**
	 * Built in onViewCreated; renders, commits and validates the fields in customFieldsLayout, so
	 * methods that use it need the view to have been created first.
	 */
	CustomFieldEditView mCustomFieldEditView;
	
	@Inject LayoutInflater inflater;

	private CoreServiceConnection core;
	/**
	 * Null until a form is restored, passed, fetched or built from a template; the save menu item
	 * and the rendered view depend on it.
	 */
	private CustomForm form;
	private boolean dirty;
	/**
	 * Set once a save fails the required check; from then on every field change and every render
	 * re-runs the check.
	 */
	private boolean checkRequiredFields;
	
	public FormEditFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only non-view members can be injected here, because the view hierarchy does not exist
		// until onCreateView has run.
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
		core = Application.getCore();
		// Needed so that onPrepareOptionsMenu is called and can add the save item.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.form_edit, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// View members are injected here because the inflated layout now exists.
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);
		
		if (getActivity() == null) return;
		
		// Without a bound service and client the host activity is closed.
		if (core.service() == null || core.client() == null) {
			getActivity().finish();
		}
		
		// Restored state is read before the init runnable; a "form" argument is used only when no
		// form was restored.
		if (savedInstanceState != null) {
			dirty = savedInstanceState.getBoolean("dirty");
			form = (CustomForm) savedInstanceState.getSerializable("form");
			checkRequiredFields = savedInstanceState.getBoolean("checkRequiredFields");
		}
		
		// Every edit marks the form dirty. A change to an OPTIONAL_HEADER field re-renders the
		// whole field list, and once checkRequiredFields is on each edit revalidates.
		mCustomFieldEditView = new CustomFieldEditView(getActivity(), this, customFieldsLayout, new CustomFieldEditView.OnCustomFieldChangedListener() {
			@Override
			public void onChanged(CustomField customField, View customFieldView) {
				dirty = true;
				if (customField.getType().equals(CustomFieldType.OPTIONAL_HEADER.toString())) {
					mCustomFieldEditView.renderCustomFields(form.getFields());
				}
				if (checkRequiredFields) {
					mCustomFieldEditView.checkRequired(form.getFields(), customFieldsLayout);
				}
			}
			
		});
		
		// Runs once the core reaches ME_AVAILABLE. The uuid fetch is asynchronous, so the template
		// and prepare steps below run before it ends; its onPostExecute calls updateViews again.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			@Override
			public void run() {
				final Bundle args = getArguments();
				if (args != null) {
					if (args.containsKey("form")) {
						if (form == null) form = (CustomForm) args.getSerializable("form");
					} else if (args.containsKey("formUuid") && (form == null || !form.getUuid().equals(args.getString("formUuid")))) {
						BackgroundTask backgroundTask = new BackgroundTask(getActivity()) {
							@Override
							protected Void doInBackground(Void... params) {
								try {
									form = core.client().getCustomFormCache().fetch(args.getString("formUuid"));
								} catch (RestClientException e) {
									errorMessage = getString(R.string.FailedToFetchForm) + "\n" + e.getLocalizedMessage();
									Log.e("CDN.form", "Failed to fetch form", e);
								}
								
								return null;
							}
							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								// If the fetch failed and no form was held before, there is
								// nothing to edit and the activity is closed.
								if (form == null) {
									getActivity().finish();
								} else {
									updateViews();
								}
							}
						};
						
						// The progress dialog can be cancelled, and cancelling it closes the
						// activity.
						backgroundTask
							.progressDialog(getString(R.string.FetchingForm))
							.cancelable()
							.onCancel(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if (getActivity() != null)
										getActivity().finish();
								}
							})
							.execute();
					}
					
					// A template is used only when no form was found by the steps above. A cached
					// template builds the form at once; otherwise it is fetched in the background.
					if (form == null && args.containsKey("formTemplateId")) {
						CustomForm template = core.client().getCustomFormCache().getTemplateById(args.getLong("formTemplateId"));
						if (template == null) {
							new BackgroundTask(getActivity()) {
								CustomForm template;
								@Override
								protected Void doInBackground(Void... voids) {
									try {
										if (args.getString("jobUuid") != null) {
											// The numeric template id is sent as a string, built
											// by joining it onto an empty string.
											template = core.client().getCustomFormCache().fetchForJob("" + args.getLong("formTemplateId"), args.getString("jobUuid"));
										} else {
											template = core.client().getCustomFormCache().fetch("" + args.getLong("formTemplateId"));
										}
									} catch (RestClientException e) {
										errorMessage = getString(R.string.FailedToFetchForm) + "\n" + e.getLocalizedMessage();
										e.printStackTrace();
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void aVoid) {
									super.onPostExecute(aVoid);
									if (template == null) {
										if (getActivity() != null)
											getActivity().finish();
										return;
									}

									// The fetched template is cached only if it has an id that the
									// cache does not yet hold, so fetching it again adds no second
									// copy.
									if (template != null && template.getId() != null && core.client().getCustomFormCache().getTemplateById(template.getId()) == null) {
										core.client().getCustomFormCache().addTemplates(Arrays.asList(template));
									}
									
									form = CustomFormCache.createFromTemplate(template);
									// update is true because this runs after the updateViews call
									// below has already rendered.
									prepareForm(form, args, true);
								}
							}
							.progressDialog(getString(R.string.FetchingTemplates))
							.cancelable()
							.onCancel(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if (getActivity() != null)
										getActivity().finish();
								}
							})
							.execute();
						} else {
							form = CustomFormCache.createFromTemplate(template);
						}
					}
					
					// update is false because updateViews follows at once; while an asynchronous
					// load is pending, form is still null and nothing is changed.
					prepareForm(form, args, false);
				}
				
				updateViews();
			}
		});
	}

	/**
	 * Links the form to the job named by the jobUuid argument, only when the form has no job uuid
	 * or a different one. Title, number, group and id are copied only if the job cache holds that
	 * job.
	 */
	private void prepareForm(final CustomForm form, final Bundle args, boolean update) {
		if (form != null) {
			if (args.containsKey("jobUuid") && (form.getJobUuid() == null || !form.getJobUuid().equals(args.getString("jobUuid")))) {
				String jobUuid = args.getString("jobUuid");
				form.setJobUuid(jobUuid);
				Job job = core.client().getJobCache().getByUuid(jobUuid);
				if (job != null) {
					form.setJobTitle(job.getTitleExtended());
					form.setJobNo(job.getJobNo());
					form.setGroupId(job.getGroupId());
					form.setJobId(job.getId());
				}
			}
		}
		if (update) updateViews();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-renders on each resume, so results received while paused are shown.
		updateViews();
		Application.trackScreenView(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (form != null) {
			// checkForChanges runs before commitCustomFields, so it compares against the field
			// values from before this commit.
			dirty = dirty || mCustomFieldEditView.checkForChanges(form.getFields(), customFieldsLayout);
			mCustomFieldEditView.commitCustomFields(form.getFields(), customFieldsLayout);
			// Saved with the committed values and read back in onViewCreated.
			outState.putSerializable("form", form);
		}
		outState.putBoolean("dirty", dirty);
		outState.putBoolean("checkRequiredFields", checkRequiredFields);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time; updateViews calls invalidateOptionsMenu, so the save item
		// appears once a form is loaded.
		menu.clear();
		
		if (form != null) {
			menu.add(Menu.FIRST, MENU_SAVE, Menu.NONE, R.string.Save).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SAVE:
				saveChanges(true, false);
				return true;
			case android.R.id.home:
				// Leaving with unsaved edits asks first; otherwise the activity is closed at once.
				if (isDirty()) {
					askSaveChanges(true);
				} else {
					getActivity().finish();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void updateViews() {
		if (getView() != null) {
			// Without a form, activity or client the whole fragment view is hidden.
			if (form == null || getActivity() == null || core == null || core.client() == null) {
				getView().setVisibility(View.GONE);
			} else {

				getActivity().invalidateOptionsMenu();

				if (form.getTitle() != null && !form.getTitle().trim().isEmpty()) {
					getActivity().setTitle(form.getTitle());
				}
				
				String subTitle = form.getJobTitle() != null ? form.getJobTitle() : "";
				if (form.getJobNo() != null) {
					Group group = null;
					if (form.getGroupId() != null) {
						group = core.client().getGroupCache().getGroupById(form.getGroupId());
					}
					// With job title "Roof repair", group prefix "RX-" and job number 42 the
					// subtitle is "Roof repair #RX-42"; with no title it is "#RX-42", and with no
					// group or prefix "Roof repair #42".
					subTitle += (subTitle.length() > 0 ? " " : "") + "#" + (group != null && group.getPrefix() != null ? group.getPrefix() : "") + form.getJobNo();
				}
				
				// An empty subtitle is not set, so the action bar keeps its current one.
				if (!subTitle.isEmpty()) {
					getActivity().getActionBar().setSubtitle(subTitle);
				}

				if (form.getDescription() != null && !form.getDescription().trim().isEmpty()) {
					descriptionText.setText(form.getDescription());
					descriptionText.setVisibility(View.VISIBLE);
				} else {
					descriptionText.setVisibility(View.GONE);
				}

				if (form.getInstructions() != null && !form.getInstructions().trim().isEmpty()) {
					instructionsText.setText(form.getInstructions());
					instructionsText.setVisibility(View.VISIBLE);
				} else {
					instructionsText.setVisibility(View.GONE);
				}
				
				mCustomFieldEditView.renderCustomFields(form.getFields());
				// Every render starts a reference-value request, after the fields are drawn.
				checkReferenceValues(core, getContext(), getActivity(), form, mCustomFieldEditView);
				if (checkRequiredFields) {
					mCustomFieldEditView.checkRequired(form.getFields(), customFieldsLayout);
				}
				
				getView().setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Collects the REFERENCE_VALUE fields, posts them with the form's group and job ids, and
	 * writes the returned values into the matching fields. It is static, so it reaches the field
	 * layout through the activity.
	 */
	private static void checkReferenceValues(final CoreServiceConnection core, Context context, final Activity activity, final CustomForm form, final CustomFieldEditView editView) {
		if (core != null && context != null && form != null) {
			final RestClient restClient = core.client().getRestClient();
			// No request is made without a REST client.
			if (restClient == null) return;

			final List<CustomField> referenceValues = new ArrayList<>();
			for (CustomField field : form.getFields()) {
				if (CustomFieldType.REFERENCE_VALUE.name().equals(field.getType())) {
					referenceValues.add(field);
				}
			}

			// No request is made when the form has no reference-value fields.
			if (referenceValues.size() == 0) {
				return;
			}

			final HashMap<String, Object> data = new HashMap<>();
			data.put("groupId", form.getGroupId());
			data.put("jobId", form.getJobId());
			data.put("fields", referenceValues);

			new BackgroundTask(context) {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						RestResponse response = restClient
							.resource("core/form/preview-reference-values")
							.contentType("application/json")
							.post(data);
						
						JSONDeserializer<HashMap> deserializer = new JSONDeserializer<>();
						// The response is read as a map from field name to value.
						final HashMap<String, String> referenceValues = deserializer.deserialize(response.getContent());
						
						// Fields are written and rendered on the UI thread, after the input in the
						// views is committed.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The layout is looked up by id on the activity; if it is gone,
								// the commit is skipped and only the returned values are applied.
								LinearLayout layout = (LinearLayout) activity.findViewById(R.id.CustomFieldsLayout);
								if (layout != null) {
									editView.commitCustomFields(form.getFields(), layout);
								}
								for (CustomField field : form.getFields()) {
									// Only fields named in the response change; all others keep
									// their committed values.
									if (referenceValues.containsKey(field.getName())) {
										field.setValue(referenceValues.get(field.getName()));
									}
								}
								editView.renderCustomFields(form.getFields());
							}
						});
					} catch (RestClientException e) {
						// A failed request is only logged and leaves the fields as they were.
						e.printStackTrace();
					}
					return null;
				}
			}.execute();
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.i("CDN.form", "FormEditFragment onActivityResult " + requestCode + " " + resultCode);
		
		// Only OK results for this request code are handled.
		if (requestCode == 64999 && resultCode == Activity.RESULT_OK) {
			Log.d("CDN.form", "Back from signature");
			
			// With no form loaded, the returned form is taken whole. Otherwise the returned
			// field's value is copied into every field with the same name.
			if (form == null) {
				form = (CustomForm) data.getSerializableExtra("form");
			} else {
				CustomField field = (CustomField) data.getSerializableExtra("customField");
				
				for (CustomField customField : form.getFields()) {
					if (customField.getName() != null && customField.getName().equals(field.getName())) {
						Log.d("CDN.form", "Gonna update this bitch " + customField.getName());
						customField.setValue(field.getValue());
					}
				}

			}
			// A returned value counts as an edit, and the fields are redrawn to show it.
			dirty = true;
			updateViews();
		}
	}
	
	/**
	 * Save, cancel or discard; finish decides whether saving or discarding also closes the
	 * activity.
	 */
	public void askSaveChanges(final boolean finish) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.SaveChangesDialogMessage);
		builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveChanges(finish, false);
			}
		});
		builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.Discard, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (finish) {
					getActivity().finish();
				} else {
					updateViews();
				}
			}
		});
		builder.show();
	}

	/**
	 * Commits the views first, so the required check and the queued save see the current input. A
	 * form that passes is saved as COMPLETE; with ignoreRequired a failing form is saved as
	 * STARTED.
	 */
	public void saveChanges(final boolean finish, boolean ignoreRequired) {
		Log.d("CDN.form", "Commit saveChanges");
		mCustomFieldEditView.commitCustomFields(form.getFields(), customFieldsLayout);

		boolean passedRequiredCheck = mCustomFieldEditView.checkRequired(form.getFields(), customFieldsLayout);
		if (passedRequiredCheck || ignoreRequired) {
			try {
				CustomForm.State previousState = form.getState();
				form.setState(passedRequiredCheck ? CustomForm.State.COMPLETE : CustomForm.State.STARTED);
				// The timestamp changes only with the state: a STARTED form that now passes
				// becomes COMPLETE with a new timestamp, while saving a COMPLETE form again keeps
				// the old one.
				if (previousState != form.getState()) {
					form.setStateTimeStamp(new Date());
				}

				// Queued after the state is set, so the server gets the state of this save.
				core.client().getCustomFormCache().queueSave(form);

				Intent data = new Intent();
				data.putExtra("form", form);
				// The result carries the saved form even when the activity stays open.
				getActivity().setResult(Activity.RESULT_OK, data);

				if (finish) {
					getActivity().finish();
				}
			} catch (RestClientException e) {
				// If queueing fails, no result is set and the activity stays open.
				Log.e("CDN.form", "Failed to save form", e);
			}
		} else {
			// Turns on live checking, so missing fields stay marked as the user edits.
			checkRequiredFields = true;

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.MissingRequiredFieldsContinueTitle);
			builder.setMessage(R.string.MissingRequiredFieldsContinueMessage);
			builder.setPositiveButton(R.string.SaveAnyway, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// "Save anyway" runs the save again with ignoreRequired set, so the form is
					// stored as STARTED.
					saveChanges(finish, true);
				}
			});
			builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			builder.show();
		}
	}

	/**
	 * False while no form is loaded; otherwise true if the flag is set or checkForChanges reports
	 * a change in the views.
	 */
	public boolean isDirty() {
		return form != null && (dirty || mCustomFieldEditView.checkForChanges(form.getFields(), customFieldsLayout));
	}
}
