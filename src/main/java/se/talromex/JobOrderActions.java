/*
 * Starts creating a new job order. runWithJobOrderTemplate decides which template id to use, or
 * none, and passes it to an IdRunnable callback. It first fetches templates in the background when
 * they were never fetched or when the group's default template is missing from the cache.
 * addJobOrder's callback builds an intent for JobOrderEditActivity, fills context extras from the
 * list type and a Long id or String uuid, adds the template id, and starts it for result. Both
 * methods silently return when the core connection, its client or the context is null.
 */
package se.talromex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import se.talromex.core.client.cache.JobOrderCache;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.User;
import se.talromex.restclient.RestClientException;

public class JobOrderActions {

	/**
	 * Callback for the chosen id; a null argument means the job order is created without a
	 * template.
	 */
	public interface IdRunnable {
		public void run(Long selectedId);
	}

	public static void addJobOrder(final Fragment fragment, final JobOrderCache.ListType listType, final Object listObjectIdOrString, boolean forceSelectTemplate, final int requestCode) {
		// Uses the fragment's activity as the context and always checks templates first.
		addJobOrder(fragment.getActivity(), fragment, listType, listObjectIdOrString, forceSelectTemplate, true, requestCode);
	}

	/**
	 * listObjectIdOrString must be a Long id or a String uuid; any other type, or a null listType,
	 * adds no list extras, only the template id.
	 */
	public static void addJobOrder(final Activity activity, final Fragment fragment, final JobOrderCache.ListType listType, final Object listObjectIdOrString, boolean forceSelectTemplate, boolean checkTemplates, final int requestCode) {
		final CoreServiceConnection core = Application.getCore();
		if (core == null || core.client() == null || activity == null)
			return;
		runWithJobOrderTemplate(activity != null ? activity : fragment.getActivity(), forceSelectTemplate, checkTemplates, new IdRunnable() {
			@Override
			public void run(Long templateId) {
				Intent orderDetailsIntent = new Intent(activity, JobOrderEditActivity.class);
				Log.d("CDN.jobOrders", "Add jobOrder " + listType + " " + listObjectIdOrString);
				// Read only for MINE, where the current user's id or uuid replaces the passed
				// value.
				User me=core.client().getMe();
				if (listType != null && listObjectIdOrString != null) {
					// Long values map to id extras; LABEL and PROJECT have no case here, so they
					// add no list extra.
					if (Long.class.isAssignableFrom(listObjectIdOrString.getClass()))
						switch(listType) {
						case MINE:
							orderDetailsIntent.putExtra("userId", me.getId());
							break;
						case USER:
							orderDetailsIntent.putExtra("userId", (Long)listObjectIdOrString);
							break;
						case GROUP:
							orderDetailsIntent.putExtra("groupId", (Long)listObjectIdOrString);
							break;
						case CUSTOMER:
							orderDetailsIntent.putExtra("customerId", (Long)listObjectIdOrString);
							break;
						case ORDER:
							orderDetailsIntent.putExtra("orderId", (Long)listObjectIdOrString);
							break;
						case ASSET:
							orderDetailsIntent.putExtra("assetId", (Long)listObjectIdOrString);
							break;
						}
					else if(String.class.isAssignableFrom(listObjectIdOrString.getClass())) {
						// String values map to uuid extras, plus the label and project cases.
						switch(listType) {
						case MINE:
							orderDetailsIntent.putExtra("userUuid", me.getUuid());
							break;
						case USER:
							orderDetailsIntent.putExtra("userUuid", (String)listObjectIdOrString);
							break;
						case GROUP:
							orderDetailsIntent.putExtra("groupUuid", (String)listObjectIdOrString);
							break;
						case CUSTOMER:
							orderDetailsIntent.putExtra("customerUuid", (String)listObjectIdOrString);
							break;
						case ORDER:
							orderDetailsIntent.putExtra("orderUuid", (String)listObjectIdOrString);
							break;
						case ASSET:
							orderDetailsIntent.putExtra("assetUuid", (String)listObjectIdOrString);
							break;
						case LABEL:
							orderDetailsIntent.putExtra("label", (String)listObjectIdOrString);
							break;
						case PROJECT:
							// The value must hold the customer uuid and the project uuid separated
							// by a space, e.g. "c1 p7" gives customerUuid c1 and
							// customerProjectUuid p7.
							String customerProjectUuids[]=((String)listObjectIdOrString).split(" ");
							orderDetailsIntent.putExtra("customerUuid", customerProjectUuids[0]);
							orderDetailsIntent.putExtra("customerProjectUuid", customerProjectUuids[1]);
							break;
						}
					}
				}
				if(templateId!=null)
					orderDetailsIntent.putExtra("templateId", templateId);
				// Launching through the fragment sends the result to the fragment's
				// onActivityResult rather than the activity's.
				if (fragment != null)
					fragment.startActivityForResult(orderDetailsIntent, requestCode);
				else
					activity.startActivityForResult(orderDetailsIntent, requestCode);
			}
		});
	}

	public static void runWithJobOrderTemplate(final Context ctx, final boolean forceSelectTemplate, final boolean checkTemplates, final IdRunnable runnable) {
		final CoreServiceConnection core = Application.getCore();
		if (core == null || core.client() == null || ctx == null)
			return;

		// Default template of the user's primary group; stays null when the current user is not
		// known yet.
		Long mainTemplateId = null;

		if (core.client().getMe() != null)
			mainTemplateId = core.client().getGroupCache().getDefaultOrderTemplateId(core.client().getMe().getPrimaryGroupId());

		// A fetch time of 0 means templates were never fetched; a default id not in the cache also
		// forces a fetch.
		boolean fetchRequired = core.client().getJobOrderCache().getTemplatesFetchTime() == 0
				|| (mainTemplateId != null && core.client().getJobOrderCache().getTemplateById(mainTemplateId) == null);

		// Every retry from a successful fetch or from "continue without template" passes
		// checkTemplates false, so it goes on to choose a template instead of fetching again.
		if (checkTemplates && fetchRequired) {
			Log.d("CDN.jobOrders", "Add jobOrder but need templates");

			new BackgroundTask(ctx) {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						core.client().getJobOrderCache().fetchTemplates(false);
					} catch (RestClientException e) {
						errorMessage = ErrorMessages.format(context, R.string.FailedToFetchTemplates, e, false);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void results) {
					// On success with at least one template, runs again without checking, so it
					// reaches the default-or-select branches.
					if (errorMessage == null && core.client().getJobOrderCache().getTemplates().size()>0) {
						super.onPostExecute(results);
						JobOrderActions.runWithJobOrderTemplate(context, forceSelectTemplate, false, runnable);
					} else {
						// A fetch error and an empty template list end up here alike; the error is
						// cleared before super and this dialog reports the failure instead.
						errorMessage = null;
						super.onPostExecute(results);
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.FailedToFetchTemplates);
						builder.setMessage(R.string.FailedToFetchTemplatesContinueAnyway);
						builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.setNeutralButton(R.string.TryAgain, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Try again keeps the caller's checkTemplates, so the fetch is
								// repeated.
								JobOrderActions.runWithJobOrderTemplate(context, forceSelectTemplate, checkTemplates, runnable);
							}
						});
						builder.setPositiveButton(R.string.ContinueWithoutTemplate, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Skips the check; with no cached templates this reaches
								// runnable.run(null).
								JobOrderActions.runWithJobOrderTemplate(context, forceSelectTemplate, false, runnable);
							}
						});
						builder.show();
					}
				}
			}.progressDialog(ctx.getString(R.string.FetchingTemplates)).cancelable().execute();
		} else if (core == null || core.client() == null || core.client().getJobOrderCache().getTemplates().isEmpty()) {
			// No cached templates, so the job order is created without one.
			runnable.run(null);
		} else if (!forceSelectTemplate && mainTemplateId != null) {
			// The group default is used silently unless the caller forces a choice.
			runnable.run(mainTemplateId);
		} else {

			ArrayList<CharSequence> templateNames = new ArrayList<CharSequence>();
			ArrayList<Long> templateIds = new ArrayList<Long>();

			// Lists templates with no group, or whose group (or a descendant) grants
			// create_orders; names and ids share indices so the dialog can map a choice back to
			// its id.
			for (JobOrder template : core.client().getJobOrderCache().getTemplates()) {
				if (template.getGroupId() == null
						|| core.client().hasPermissionInGroupOrDescendant(template.getGroupId(), "create_orders")) {
					templateNames.add(template.getTitleExtended());
					templateIds.add(template.getId());
				}
			}

			CoreDialogs.selectIdDialog(ctx, ctx.getString(R.string.SelectJobOrderTemplate), templateNames, templateIds, new CoreDialogs.SelectIdListener() {
				@Override
				public void onSelected(Long templateId) {
					// A negative id from the dialog means no template.
					if (templateId >= 0)
						runnable.run(templateId);
					else
						runnable.run(null);
				}
			}).show();
		}
	}
}
