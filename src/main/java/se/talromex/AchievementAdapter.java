/*
 * Maps to-do achievement keys to their title and description string resources and performs a
 * to-do's action when the user picks it. act dispatches on the key: most keys navigate inside
 * MainActivity or open an activity and are cleared right away, while the companionship dialog and
 * leaving the example group clear the to-do only after the user or the background task finishes.
 * The return value tells the caller whether the to-do was cleared at once.
 */
package se.talromex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.R;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.CoreClientException;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.User;
import se.talromex.restclient.RestClientException;

public class AchievementAdapter {
	/**
	 * Both maps share the same keys; looking up any other key gives null.
	 */
	public static HashMap<String, Integer> todoTitle = new HashMap<String, Integer>();
	public static HashMap<String, Integer> todoDescription = new HashMap<String, Integer>();

	static {
		todoTitle.put("setup_guide", R.string.AchievementSetupGuideTitle);
		todoDescription.put("setup_guide", R.string.AchievementSetupGuideDescription);

		todoTitle.put("companionship", R.string.AchievementCompanionshipTitle);
		todoDescription.put("companionship", R.string.AchievementCompanionshipDescription);

		todoTitle.put("create_job", R.string.AchievementCreateJobTitle);
		todoDescription.put("create_job", R.string.AchievementCreateJobDescription);

		todoTitle.put("schedule_self", R.string.AchievementScheduleSelfTitle);
		todoDescription.put("schedule_self", R.string.AchievementScheduleSelfDescription);

		todoTitle.put("report_work", R.string.AchievementReportWorkTitle);
		todoDescription.put("report_work", R.string.AchievementReportWorkDescription);

		todoTitle.put("leave_example_group", R.string.AchievementLeaveExampleGroupTitle);
		todoDescription.put("leave_example_group", R.string.AchievementLeaveExampleGroupDescription);
	}

	/**
	 * Keys may carry a suffix after ':'. setup_guide and schedule_self need an exact match, the
	 * rest match by prefix, so "setup_guide:x" falls through to the last branch and is neither
	 * acted on nor cleared. When clearTodo stays true the suffix is stripped before clearing, e.g.
	 * "report_work:42" clears "report_work".
	 */
	public static boolean act(final Context context, CoreService coreService, String todo) {
		final CoreClient coreClient = coreService.getCoreClient();
		final User me = coreClient.getMe();
		boolean clearTodo = true;

		if (todo.equals("setup_guide")) {
			// Without a MainActivity context nothing is shown, yet the to-do is still cleared at
			// the end.
			if (context instanceof MainActivity) {
				((MainActivity)context).showSetupGuide();
			}
		} else if (todo.startsWith("companionship")) {
			// Without admin rights on the primary group, go straight to inviting:
			if (me == null || me.getPrimaryGroupId() == null ||
				!coreService.hasGroupPermission(me.getPrimaryGroupId(), "admin_member_accounts")) {
					// clearTodo stays true on this path, so the shared step at the end clears the
					// to-do.
					Intent intent = new Intent(context, InviteActivity.class);
				intent.putExtra("fromachievement", true);
				context.startActivity(intent);
			} else {
				// Admin of the primary group: offer to invite or to create accounts.

				new AlertDialog.Builder(context)
				.setTitle(R.string.AchievementCompanionshipCreateTitle)
				.setMessage(R.string.AchievementCompanionshipCreateDialogMessage)
				.setPositiveButton(R.string.Invite, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(context, InviteActivity.class);
						intent.putExtra("fromachievement", true);
						context.startActivity(intent);
						// Each button that starts an action clears the to-do itself, since act has
						// already returned false by the time it is pressed.
						coreClient.getAchievementCache().clearTodoAchievement("companionship");
					}
				})
				.setNeutralButton(R.string.CreateAccounts, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(context, WebActivity.class);
						// With group id 7 named "My team" this becomes
						// "#createaccounts&fromachievement=1&groupId=7&groupName=My+team", because
						// URLEncoder turns spaces into '+'.
						String url = "#createaccounts&fromachievement=1";
						if (me != null && me.getPrimaryGroupId() != null) {
							url += "&groupId=" + me.getPrimaryGroupId();
							Group group = coreClient.getGroupCache().getGroupById(me.getPrimaryGroupId());
							if (group != null) {
								try {
									// Java guarantees UTF-8 support, so the empty catch is not
									// reached in practice.
									url += "&groupName=" + URLEncoder.encode(group.getName(), "UTF-8");
								} catch (UnsupportedEncodingException e) {
								}
							}
						}
						intent.putExtra("url", url);
						intent.putExtra("api", true);
						context.startActivity(intent);
						coreClient.getAchievementCache().clearTodoAchievement("companionship");
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling leaves the to-do pending.
						dialog.dismiss();
					}
				})
				.show();
				// show returns at once, so the to-do must not be cleared here; the buttons do it.
				clearTodo = false;
			}
		} else if (todo.startsWith("create_job")) {
			if (context instanceof MainActivity) {
				Bundle args = new Bundle();
				args.putString("action", "add");
				((MainActivity)context).selectItemByTag("jobs", args);
			}
		} else if (todo.equals("schedule_self")) {
			if (context instanceof MainActivity) {
				Bundle args = new Bundle();
				args.putString("list", "all");
				((MainActivity)context).selectItemByTag("jobs", args);
			}
		} else if (todo.startsWith("report_work")) {
			if (context instanceof MainActivity) {
				Bundle args = new Bundle();
				args.putString("action", "add");
				((MainActivity)context).selectItemByTag("reports", args);
			}
		} else {
			// Every key not matched above ends in this branch, but only leave_example_group
			// triggers any work; the rest do nothing and stay pending.
			if (todo.startsWith("leave_example_group")) {
			    new BackgroundTask(context) {
	                @Override
	                protected Void doInBackground(Void... params) {
	                    try {
	                    	// Runs off the main thread: leaving the group is followed by a reload
	                    	// of the initial data, and a failure in either is stored as
	                    	// errorMessage.
	                    	coreClient.getGroupCache().leaveExampleGroup();
	                    	coreClient.fetchInitialData();
	                    } catch (RestClientException e) {
	                        errorMessage = ErrorMessages.format(context, null, e, false);
	                    } catch (CoreClientException e) {
	                        errorMessage = ErrorMessages.format(context, null, e, false);
	                    }
	                    return null;
	                }

	                @Override
	                protected void onPostExecute(Void v) {
	                    super.onPostExecute(v);
	                    // The to-do is cleared and the confirmation shown only on success; after
	                    // an error it stays pending.
	                    if (errorMessage == null) {
	                    	coreClient.getAchievementCache().clearTodoAchievement("leave_example_group");
							new AlertDialog.Builder(context)
							.setTitle(R.string.AchievementLeaveExampleGroupTitle)
							.setMessage(R.string.AchievementLeaveExampleGroupDialogMessage)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
	                    }
	                }
	            }
	            .progressDialog(context.getString(R.string.PleaseWait))
	            .cancelable().execute();
			}
            clearTodo = false;
		}

		if (clearTodo) {
			String done = todo;
			// Cuts the key at the first ':', so only its base name is cleared.
			if (done.indexOf(':') >= 0) {
				done = done.substring(0, done.indexOf(':'));
			}
			coreClient.getAchievementCache().clearTodoAchievement(done);
		}

		// True means the to-do has already been cleared; false means it is cleared later or not at
		// all.
		return clearTodo;
	}
}
