/*
 * Handles clicks on settings entries, choosing the action by preference key. Updating initial data
 * runs several client fetches and a cache save in a background task with a cancelable progress
 * dialog. Change password, customers and my account open other screens. Impersonate asks for an
 * email address, fetches an API token for it while keeping the caller's own token, and then hands
 * the new token to the main activity to log in again. The method returns false for every key.
 */
package se.talromex.preferences;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import se.talromex.ChangePasswordActivity;
import se.talromex.CustomersActivity;
import se.talromex.MainActivity;
import se.talromex.WebActivity;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.WorkReport;

/**
 * Handles preference clicks for preference buttons, such as ones that open other activities.
 */
public class PreferenceClickListener implements Preference.OnPreferenceClickListener {
    /**
     * Used to start activities and show dialogs; impersonation also needs it to be a MainActivity.
     */
    private Context context;
    /**
     * The data update is skipped when this is null or has no service.
     */
    private CoreServiceConnection core;

    public PreferenceClickListener(Context context, CoreServiceConnection core) {
        this.context = context;
        this.core = core;
    }
    
	@Override
	public boolean onPreferenceClick(Preference preference) {
		PreferenceManager.getDefaultSharedPreferences(context);
        if ("updateInitialData".equals(preference.getKey())) {
            if (core != null && core.service() != null) {
                new BackgroundTask(context) {
                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    // Job and work report templates are fetched only when the
                                    // client holds a cache for that entity class; after the
                                    // fetches, the service saves the caches.
                                    core.client().fetchInitialData();
                                    core.client().fetchSiteInfo();
                                    if (core.client().getCache(Job.class) != null) {
                                        core.client().getJobCache().fetchTemplates(false);
                                    }
                                    if (core.client().getCache(WorkReport.class) != null) {
                                        core.client().getWorkReportCache().fetchTemplates();
                                    }
                                    core.service().saveCaches();
                                } catch (Throwable e) {
                                    Log.e("CDN", "Failed to update initial data", e);
                                    this.errorMessage = context.getString(R.string.Failed);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                            }
                        }.progressDialog(context.getString(R.string.PleaseWait))
                        .cancelable()
                        .execute();
            }
        } else if ("changePassword".equals(preference.getKey())) {
            context.startActivity(new Intent(context, ChangePasswordActivity.class));
        } else if ("customers".equals(preference.getKey())) {
            context.startActivity(new Intent(context, CustomersActivity.class));
        } else if ("myAccount".equals(preference.getKey())) {
            WebActivity.start(context, "#users/me");
        } else if ("impersonate".equals(preference.getKey())) {
            // Impersonation is offered only when the context is a MainActivity, because the result
            // is handed to that activity; otherwise the click does nothing.
            if (context instanceof MainActivity) {
                CoreDialogs.showInputDialog(context,
                        R.string.EmailAddress,
                        null,
                        "",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                        new CoreDialogs.InputDialogListener() {
                            @Override
                            public void onOK(final String emailAddress) {
                                new BackgroundTask(context) {
                                    // Holds the fetched token between doInBackground and
                                    // onPostExecute.
                                    String token;

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        // The caller's own token is saved here and restored in
                                        // finally, so the client keeps its current token whether
                                        // or not the fetch succeeds.
                                        String myToken = core.client().getApiToken();
                                        try {
                                            token = core.client().fetchApiToken(
                                                    emailAddress,
                                                    null);
                                        } catch (Exception e) {
                                            errorMessage = e.getMessage();
                                        } finally {
                                            core.client().setApiToken(myToken);
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        super.onPostExecute(result);
                                        // The main activity logs in as the other user only when no
                                        // error message was set during the fetch.
                                        if (errorMessage == null) {
                                            ((MainActivity) context).logoutAndLoginWithApiTokenForEmailAddress(token, emailAddress);
                                        }
                                    }
                                }.progressDialog("Hmm...")
                                        .cancelable()
                                        .execute();
                            }
                        });
            }
		}
        return false;
	}
}
