/*
 * Lets the user pick one user from a list and schedule the job passed in the intent to that user,
 * returning the updated job as the activity result. onCreate reads the job, restores the two
 * checkbox defaults, then fills the list from the cached user list, or after a background fetch
 * when that cache is empty. Tapping a row stores its user id in selectedUserId and rebinds the
 * list so that row is highlighted. The Done menu item then calls scheduleUser, which queues an
 * assign or schedule request for a saved job, or records a scheduled resource on an unsaved one.
 * Checkbox states are written to the default preferences in onDestroy and read back in the next
 * onCreate.
 */
package se.talromex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.common.WorkResourceState;
import se.talromex.core.client.cache.UserCache;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.GroupMembership;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.User;
import se.talromex.restclient.RestClientException;

@ContentView(R.layout.schedule)
public class ScheduleActivity extends RoboActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Offset from Menu.FIRST by 1000; onPrepareOptionsMenu adds the item with this id and
	 * onOptionsItemSelected matches on it.
	 */
	public static final int MENU_DONE = Menu.FIRST + 1000;
	
	@InjectView(R.id.acceptDenyCheckBox)
	private CheckBox acceptDenyCheckBox;
	
	@InjectView(R.id.sendMessageCheckBox)
	private CheckBox sendMessageCheckBox;
	
	@Inject
    private LayoutInflater inflater;

	/**
	 * Backing list for userAdapter, so adapter positions index straight into it; copyUsers clears
	 * and refills it.
	 */
	private ArrayList<User> users = new ArrayList<User>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * True when at least one listed user has an avatar URL; bindView then shows the avatar column
	 * on every row, using the placeholder where a user has none, instead of hiding it.
	 */
	private boolean anyAvatar = false;
	/**
	 * User id of the highlighted row, or -1 when nothing is picked; the Done handler treats any
	 * negative value as no selection.
	 */
	private long selectedUserId = -1;

	/**
	 * The placeholder drawable is shown while an avatar loads and for an empty URI; loaded images
	 * are cached in memory and on disk.
	 */
	protected DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.profile_mm)
		.showImageForEmptyUri(R.drawable.profile_mm)
		.cacheInMemory()
		.cacheOnDisc()
		.build();

	@InjectView(android.R.id.list)
	private ListView userList;
	
	private Job job;
	private CoreServiceConnection core;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
        userList.setAdapter(userAdapter);
        userList.setOnItemClickListener(this);

        // Setup UI from saved preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Until onDestroy has stored a choice, accept/deny starts unchecked and send message
        // starts checked.
        acceptDenyCheckBox.setChecked(settings.getBoolean("scheduleDefault_acceptDeny", false));
        sendMessageCheckBox.setChecked(settings.getBoolean("scheduleDefault_sendMessage", true));

        Intent intent = getIntent();
        if (intent.hasExtra("job")) {
        	job = (Job)intent.getSerializableExtra("job");
        	// A job with a null id has not been saved yet, so scheduleUser only edits it locally
        	// and no message can be sent; the checkbox is hidden.
        	if (job.getId() == null) {
                sendMessageCheckBox.setVisibility(View.GONE);        		
        	}
        } else {
        	Log.e("CDN.schedule", "No job in intent");
        	finish();
        }
        copyValues();
        
		core = Application.getCore();
        // Without a service and client nothing can be listed or scheduled, so the activity closes
        // at once.
        if (core.service() == null || core.client() == null) {
        	finish();
        } else {
            UserCache userCache = core.client().getUserCache();

            // An empty cache means a network fetch with a progress dialog; otherwise the cached
            // users are shown immediately.
            if (userCache.getUserList().isEmpty()) {
            	updateUserList();
            } else {
            	copyUsers();
            }
        }
        
        this.selectedUserId = -1;
	}
	
	@Override
	protected void onDestroy() {
        // Persist checkbox preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("scheduleDefault_acceptDeny", acceptDenyCheckBox.isChecked());
        editor.putBoolean("scheduleDefault_sendMessage", sendMessageCheckBox.isChecked());
        // commit() writes synchronously, so the values are stored before the activity is torn
        // down.
        editor.commit();
		
		super.onDestroy();
	}
	
	/**
	 * Fetches the user list off the main thread, then on the main thread calls copyUsers when
	 * users came back; a fetch error, or an empty list (with a toast), finishes the activity
	 * instead.
	 */
	private void updateUserList() {
		new BackgroundTask(ScheduleActivity.this) {
			@Override
			protected Void doInBackground(Void... params) {
	        	try {
					core.client().getUserCache().fetchList();
				} catch (RestClientException e) {
					// errorMessage is not declared in this activity, so it is inherited from
					// BackgroundTask; a non-null value here makes onPostExecute finish the
					// activity.
					errorMessage = ErrorMessages.format(ScheduleActivity.this, R.string.FailedToFetchUsers, e, false);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (errorMessage == null) {
		        	if (core.client().getUserCache().getUserList().isEmpty()) {
		        		Toast.makeText(ScheduleActivity.this, R.string.ScheduleNoUsers, Toast.LENGTH_LONG).show();
		        		finish();
		        	} else {
		        		copyUsers();
		        	}
				} else {
					finish();
				}
			}
		}
		.progressDialog(getString(R.string.FetchingUsers))
		.cancelable()
		.execute();
	}

	/**
	 * Titles the action bar with the Schedule label followed by the job's extended title, e.g.
	 * "Schedule " plus that title.
	 */
	private void copyValues() {
		if (job != null) {
			getActionBar().setTitle(getString(R.string.Schedule) + " " + job.getTitleExtended());
		}
	}
	
	/**
	 * Picks which users may be scheduled and sets anyAvatar to match. Example: a cached group of
	 * three members where two have the "do_work" permission and only one of those two is in the
	 * user list cache yields a single row. With no group id, or a group not in the group cache,
	 * every cached user is listed.
	 */
	private void copyUsers() {
		users.clear();
		anyAvatar = false;
		
		Group group = null;
		if (job.getGroupId() != null) {
			group = core.client().getGroupCache().getGroupById(job.getGroupId());
		}
		
		if (group != null) {
	        if (group.getMembers() != null) {
	        	for (GroupMembership membership : group.getMembers()) {
		        	if (group.memberHasPermission(membership.getUserId(), "do_work")) {
		        		User user = core.client().getUserCache().getUserListEntryById(membership.getUserId());
		        		if (user != null) {
		        			users.add(user);
		        			if (user.getAvatarUrl() != null) {
		        				anyAvatar = true;
		        			}
		        		}
		        	}
	        	}
	        }
		} else {
			// Fallback when the job has no group or its group is not cached: all users are
			// offered, unfiltered.
			users.addAll(core.client().getUserCache().getUserList());
			
            for (User user : users) {
            	if (user.getAvatarUrl() != null) {
            		anyAvatar = true;
            	}
            }
		}
		
		// Tells the list to re-query getCount and getView so the new rows appear.
		userAdapter.notifyDataSetChanged();
	}

	private View createView(ViewGroup parent) {
        return inflater.inflate(R.layout.schedule_listitem, parent, false);
    }

	/**
	 * Binds one user to a new or recycled row; both branches of each check set the view state, so
	 * a recycled row never keeps the previous user's avatar visibility or highlight.
	 */
	private void bindView(View view, Object item) {
		User user = (User)item;
		
		TextView statusText = (TextView)view.findViewById(R.id.FriendsListStatusText);
        statusText.setVisibility(View.GONE);
        TextView nameText = (TextView)view.findViewById(R.id.FriendsListNameText);
        nameText.setText(user.longName());
        
        ImageView avatarView = (ImageView)view.findViewById(R.id.FriendsListImage);
        if (anyAvatar) {
            avatarView.setVisibility(View.VISIBLE);
	        if (user.getAvatarUrl() != null) {
           		// Requests the avatar at size 60 through the cache helper; the image loader fills
           		// the view asynchronously and shows the stub meanwhile.
           		imageLoader.displayImage(UserCache.buildAvatarUrlForSize(core.client().getRestClient(), user.getAvatarUrl(), 60), avatarView, imageOptions);
        	} else {
        		// Users without an avatar get the placeholder when others have one, so names stay
        		// aligned.
        		avatarView.setImageDrawable(getResources().getDrawable(R.drawable.profile_mm));
        	}
        } else {
        	avatarView.setVisibility(View.GONE);
        }
        
        // The selected user's row gets the light holo blue background; all others are reset to
        // transparent.
        if (user.getId().equals(selectedUserId)) {
        	Log.d("CDN.schedule", "bindView selected " + view);
        	view.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
        } else {
        	view.setBackgroundColor(Color.TRANSPARENT);
        }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// id comes from getItemId, so it is the user's id rather than the row position; notifying
    	// the adapter rebinds rows and moves the highlight.
    	selectedUserId = id;
		userAdapter.notifyDataSetChanged();
    	Log.d("CDN.schedule", "click " + view);
	}
	
	/**
	 * Adapter over users whose item ids are user ids, which is what lets onItemClick and
	 * scheduleUser work with ids instead of positions.
	 */
	BaseAdapter userAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
        	return users.get(position).getId();
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (((User)getItem(position)).getId().equals(selectedUserId)) {
				Log.d("CDN.schedule", "getView " + convertView);
			}
			// Inflates only when no recycled view is offered; bindView then overwrites everything
			// on it.
			if (convertView == null) {
           		convertView = createView(parent);
           	}
           	bindView(convertView, getItem(position));
           	return convertView;
		}
	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first stops repeated preparation from adding the Done item more than once.
		menu.clear();
		
        menu.add(1, MENU_DONE, Menu.NONE, R.string.Schedule)
        	.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case MENU_DONE:
			// User ids are taken as non-negative, so -1 means nothing was tapped and the
			// instructions toast is shown instead.
			if (selectedUserId >= 0) {
				scheduleUser(selectedUserId);
			} else {
				Toast.makeText(this, R.string.ScheduleInstructions, Toast.LENGTH_SHORT).show();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
	private void scheduleUser(long id) {
		User user = core.client().getUserCache().getUserById(id);
		if (user == null) {
			user = core.client().getUserCache().getUserListEntryById(id);
		}
		
		if (user == null) {
    		// No result is set and the activity stays open when the id matches no cached user.
    		Log.e("CDN.jobs", "Can't find user " + id + " for scheduling");
		} else {
	    	try {
				if (job.getId() != null) {
					if (acceptDenyCheckBox.isChecked()) {
						core.client().getJobCache().queueAssignJob(job, user, sendMessageCheckBox.isChecked());
					} else {
						core.client().getJobCache().queueScheduleJob(job, user, sendMessageCheckBox.isChecked());
					}
				} else {
					JobResource resource = job.getOrAddScheduledResource(user);
					if (acceptDenyCheckBox.isChecked()) {
						resource.setState(WorkResourceState.ASSIGNED);
					}	
				}
				Intent i = new Intent();
				i.putExtra("job", job);
				setResult(RESULT_OK, i);
				finish();
				if (core != null && core.client() != null) {
					core.client().getAchievementCache().clearTodoAchievement("schedule_job");
				}
			} catch (RestClientException e) {
				Log.e("CDN.jobs", "Error scheduling user " + id + " for job", e);
				Toast.makeText(ScheduleActivity.this, ErrorMessages.format(ScheduleActivity.this, null, e, false), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onClick(View v) {
	}
}
