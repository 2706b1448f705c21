/*
 * Shows one user's profile (name, primary group, avatar, email, phone, current route or job,
 * location, status line and vehicle) and opens messaging, SMS, call, email and route or job
 * screens from it. onCreate restores a serialized user; onViewCreated injects the views, wires the
 * click handlers, then waits for the core service to reach ME_AVAILABLE before loading the user
 * from the user cache by an id taken from the activity intent or the fragment arguments.
 * updateViews draws the sections from the current user field and runs again through updateUser,
 * including after a background geocode finishes. In two-pane mode each render also asks the users
 * list to reload. The fragment is subscribed to Bus only between onResume and onPause.
 */
package se.talromex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.CommonIntents;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.talromex.common.Formatting;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.UserCache;
import se.talromex.core.client.entities.Activity;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.Vehicle;
import se.talromex.eb.Bus;
import se.talromex.restclient.RestClientException;
import se.talromex.view.DestinationView;

/**
 * A single onClick handles the buttons, the phone and email rows and the current job area by
 * comparing view ids.
 */
public class UserDetailsFragment extends RoboFragment implements View.OnClickListener {
    @Inject LayoutInflater inflater;

    @InjectView(R.id.imageView) private ImageView imageView;
    @InjectView(R.id.textViewUserName) private TextView textViewUserName;
    @InjectView(R.id.tw_PrimaryGroup) private TextView twPrimaryGroup;
    @InjectView(R.id.tw_Groups) private TextView twGroups;
    @InjectView(R.id.tw_Email) private TextView twEmail;
    @InjectView(R.id.tw_Phone) private TextView twPhone;

    @InjectView(R.id.sectionJob) private LinearLayout sectionJobLayout;
    @InjectView(R.id.currentJobLayout) private LinearLayout currentJobLayout;
    @InjectView(R.id.currentJobHeader) private TextView currentJobHeader;
    @InjectView(R.id.currentJobTitleText) private TextView currentJobTitleText;
    @InjectView(R.id.currentJobStateText) private TextView currentJobStateText;

    @InjectView(R.id.sectionVehicle) private LinearLayout sectionVehicle;
    @InjectView(R.id.tw_Vehicle) private TextView twVehicle;

    @InjectView(R.id.sectionLocation) private LinearLayout sectionLocation;
    @InjectView(R.id.locationView) private DestinationView locationView;
    @InjectView(R.id.StatusText) private TextView statusText;

    @InjectView(R.id.EmailRow) private TableRow trEmailRow;
    @InjectView(R.id.PhoneRow) private TableRow trPhoneRow;

    @InjectView(R.id.buttonCDNMessage) private ImageButton buttonCDNMessage;
    @InjectView(R.id.buttonMessages) private ImageButton buttonMessages;

    private CoreServiceConnection core;
    private User user;
    private boolean twoPane;
    private BackgroundTask geocodeTask;
	/**
	 * Set true only in the ME_AVAILABLE callback when the loaded user has an avatar URL; while
	 * false the image view is hidden, and updateUser never changes it.
	 */
	private boolean anyAvatar = false;


    /**
     * Built in the ME_AVAILABLE callback right after anyAvatar is set, so updateViews reaches
     * displayImage only once these options exist.
     */
    protected DisplayImageOptions imageOptions;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    public UserDetailsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        // Only non-view members such as the inflater are injected here; views are injected in
        // onViewCreated, once the layout exists.
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

        core = Application.getCore();

    	// The whole serialized user is restored so the first render can show it before the core
    	// service supplies a fresh copy.
    	if (savedInstanceState != null && savedInstanceState.containsKey("userObject"))
    		user = (User)savedInstanceState.getSerializable("userObject");
    	setHasOptionsMenu(true);
    }

    public User getUser() {
    	return user;
    }

    /**
     * Null until a user is restored or loaded.
     */
    public Long getUserId() {
    	return user!=null ? user.getId() : null;
    }

    public String getUserName() {
    	return user!=null ? user.longName() : null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
        if (user != null) {
        	// The id is stored too, but onCreate restores only from "userObject".
        	savedInstanceState.putLong("userId", user.getId());
        	savedInstanceState.putSerializable("userObject", user);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.user_detail_view, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views can only be injected after onCreateView has built the root view, and this must
        // come before updateViews and the listener wiring, which use these fields.
        RoboGuice.getInjector(getActivity()).injectViewMembers(this);
        if (getActivity() == null)
        	return;
        // Renders a restored user if there is one; with no user the whole root view is set to
        // GONE.
        updateViews();

        buttonCDNMessage.setOnClickListener(this);
        buttonMessages.setOnClickListener(this);
        trPhoneRow.setOnClickListener(this);
        trEmailRow.setOnClickListener(this);
        currentJobLayout.setOnClickListener(this);

    	// When the core service is not bound, a host other than MainActivity is finished; inside
    	// MainActivity the fragment stays.
    	if (!core.isBound() && getActivity()!=null && ! (getActivity() instanceof MainActivity))
    		getActivity().finish();

        // The runnable is deferred until the core service reports ME_AVAILABLE, so the activity
        // may already be gone when it runs, which the next check covers.
        core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
            public void run() {
            	if (getActivity() == null)
            		return;
                Long userId = null;

                // The intent extra wins over the fragment arguments; with userId 42 in the intent
                // and 7 in the arguments, user 42 is loaded.
                if (getActivity().getIntent()!=null && getActivity().getIntent().hasExtra("userId"))
            	    userId = getActivity().getIntent().getExtras().getLong("userId");
                else if (getArguments().containsKey("userId"))
                    userId = getArguments().getLong("userId");
                else
            	    Log.d("CDN.UserDetails", "Error!!! userId not specified!");

            	// twoPane is set only when the host is MainActivity, which lets getListFragment
            	// cast the activity safely.
            	if (getActivity() instanceof MainActivity)
            		twoPane = ((MainActivity) getActivity()).isTwoPane();

            	Log.d("CDN.UserDetails", "" + core);
            	Log.d("CDN.UserDetails", "" + core.service());
            	Log.d("CDN.UserDetails", "" + core.service().getCoreClient());
            	Log.d("CDN.UserDetails", "" + core.service().getCoreClient().getUserCache());
                // The cache lookup runs whenever an id was found in the intent or the arguments;
                // with no id, user stays as restored.
                if (userId != null)
                    user = core.service().getCoreClient().getUserCache().getUserById(userId);
                // anyAvatar only ever goes from false to true here.
                if (user != null && user.getAvatarUrl() != null)
					anyAvatar = true;

            	imageOptions = new DisplayImageOptions.Builder()
						.showStubImage(R.drawable.profile_mm)
						.showImageForEmptyUri(R.drawable.profile_mm)
						.cacheInMemory()
						.cacheOnDisc()
						.build();

                // Second render, now with the cached user, followed by a menu refresh and a
                // geocode if the location lacks a place name.
                updateViews();
                if (getActivity() != null)
                	getActivity().invalidateOptionsMenu();
                geocodeIfNeeded();
            }
        });
    }

    /**
     * Every branch reads user; while user is null the root view is GONE, so these views cannot be
     * clicked.
     */
    @Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonCDNMessage) {
			Intent intent = new Intent(getActivity(), SendMessageActivity.class);
			intent.putExtra("to", user.shortName());
			startActivity(intent);
		}
		if (v.getId() == R.id.buttonMessages) {
			Intent intent = CommonIntents.sendSMS(user.getPhoneNo(), null);
			startActivity(intent);
		}
		if (v.getId() == R.id.currentJobLayout) {
			// A current route takes precedence over a current job, as in updateViews. The route
			// object is passed whole, while a job passes both its id and the object.
			if (user.getCurrentRouteId() != null) {
				Route job = core.client().getRouteCache().getById(user.getCurrentRouteId());
				if (job != null) {
					Intent intent = new Intent(getActivity(), RouteViewActivity.class);
					intent.putExtra("route", job);
					startActivity(intent);
				} else {
					Toast.makeText(getActivity().getBaseContext(), "Could not load current route", Toast.LENGTH_SHORT).show();
				}
			} else if (user.getCurrentJobId() != null) {
				Job job = core.client().getJobCache().getById(user.getCurrentJobId());
				if (job != null) {
					Intent intent = new Intent(getActivity(), JobViewPagerActivity.class);
					intent.putExtra("jobId", job.getId());
					intent.putExtra("job", job);
					startActivity(intent);
				} else {
					Toast.makeText(getActivity().getBaseContext(), "Could not load current job", Toast.LENGTH_SHORT).show();
				}
			}
		}
		if (v.getId() == R.id.PhoneRow) {
			// Without CALL_PHONE the permission is requested with request code 179 and this click
			// places no call.
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
					!= PackageManager.PERMISSION_GRANTED) {
            	ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 179);
			} else {
				Intent intent = CommonIntents.phoneCall(user.getPhoneNo());
				startActivity(intent);
			}
		}
		if (v.getId() == R.id.EmailRow) {
			Intent intent = CommonIntents.sendEmail(user.getEmailAddress(), null, null);
			startActivity(intent);
		}

    }

    @Override
    public void onResume() {
        super.onResume();
        // Bus delivery is limited to the resumed state; onPause unsubscribes before calling super.
        Bus.subscribe(this);
    }

    @Override
    public void onPause() {
        Bus.unsubscribe(this);
        super.onPause();
    }

    /**
     * Does nothing without a view, and hides the entire root view when there is no user.
     */
    private void updateViews() {
    	if (getView() == null)
    		return;
        getView().setVisibility(user != null ? View.VISIBLE : View.GONE);
    	if (user==null)
    		return;

        textViewUserName.setText(user.longName());
        // The group name is shown only when a primary group id is set; otherwise the line is
        // hidden.
        if (user.getPrimaryGroupId() != null) {
        	twPrimaryGroup.setText(user.getPrimaryGroupName());
        	twPrimaryGroup.setVisibility(View.VISIBLE);
        } else {
        	twPrimaryGroup.setText("N/A");
        	twPrimaryGroup.setVisibility(View.GONE);
        }
        // The groups line is hidden on every render.
        twGroups.setVisibility(View.GONE);

        if (anyAvatar) {
        	imageView.setVisibility(View.VISIBLE);
	        if (user.getAvatarUrl() != null) {
	            // Builds a URL for the avatar at size 128 from the rest client and the user's
	            // avatar URL. A user without an avatar gets the default profile drawable.
	            String url = UserCache.buildAvatarUrlForSize(core.client().getRestClient(), user.getAvatarUrl(), 128);
	            imageLoader.displayImage(url, imageView, imageOptions);
	        } else {
	            imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.profile_mm));
	        }
        } else
        	imageView.setVisibility(View.GONE);

        // A null or empty email shows "N/A", and the email row stays visible.
        if (user.getEmailAddress() != null && !user.getEmailAddress().equals(""))
        	twEmail.setText(user.getEmailAddress());
        else
        	twEmail.setText("N/A");
        if (user.getPhoneNo() != null) {
        	twPhone.setText(user.getPhoneNo());
        	trPhoneRow.setVisibility(View.VISIBLE);
        } else
        	trPhoneRow.setVisibility(View.GONE);

        // A route title takes precedence: the header reads CurrentRoute, and a job title, if
        // present, goes on the state line as "title: translated state" with a background drawable
        // for that state. With no route, the job title and its state fill the section, and with
        // neither the section is hidden.
        if (user.getCurrentRouteTitle() != null) {
            currentJobHeader.setText(R.string.CurrentRoute);
            currentJobTitleText.setText(user.getCurrentRouteTitle());
            if (user.getCurrentJobTitle() != null) {
                currentJobStateText.setText(user.getCurrentJobTitle() + ": " + Translations.jobResourceState(getActivity(), user.getCurrentJobResourceState()));
                Integer drawable = JobsFragment.drawableIdForResourceState(user.getCurrentJobResourceState());
                currentJobStateText.setBackgroundDrawable(drawable!=null ? getResources().getDrawable(drawable) : null);
                currentJobStateText.setVisibility(View.VISIBLE);
            } else
                currentJobStateText.setVisibility(View.GONE);
        	sectionJobLayout.setVisibility(View.VISIBLE);
        } else if (user.getCurrentJobTitle() != null) {
            currentJobHeader.setText(R.string.CurrentJob);
            currentJobTitleText.setText(user.getCurrentJobTitle());
            currentJobStateText.setText(Translations.jobResourceState(getActivity(), user.getCurrentJobResourceState()));
            Integer drawable = JobsFragment.drawableIdForResourceState(user.getCurrentJobResourceState());
            currentJobStateText.setBackgroundDrawable(drawable!=null ? getResources().getDrawable(drawable) : null);
        	sectionJobLayout.setVisibility(View.VISIBLE);
        } else {
        	sectionJobLayout.setVisibility(View.GONE);
        }
        
    	// The location view is focused on "User" plus this user's id and shows the position time
    	// stamp.
    	if (user.getLocation() != null) {
    		sectionLocation.setVisibility(View.VISIBLE);
    		locationView.setFocus("User", user.getId());
    		locationView.setShowTimeStamp(true);
    		locationView.getDestination().setLocation(user.getLocation());
    		locationView.updateViews();
    	} else
    		sectionLocation.setVisibility(View.GONE);

    	
    	// An empty status string hides the status line.
    	String statusString = getStatusText(user, getActivity(), core.client());
		if (statusString.length() == 0) {
			statusText.setVisibility(View.GONE);
		} else {
			statusText.setVisibility(View.VISIBLE);
			// Age in milliseconds, from the status time stamp when it is under 24 hours old,
			// otherwise from the last activity time stamp, or null when neither is set.
			Long age = statusAge(user);
			if (age != null) {
				// The age is negated before formatting and appended after a space.
				statusString += " " + Formatting.dateDifference(- age);
			}
			statusText.setText(statusString);
			// Color by age: 30 minutes (1,800,000 ms) gives dark gray rgb(96,96,96), 2 hours
			// (7,200,000 ms) gives GRAY, and anything over 86,400,000 ms (24 hours) or an unknown
			// age gives RED.
			if (age!=null && age <= 24*3600*1000) {
				if (age > 3600 * 1000)
					statusText.setTextColor(Color.GRAY);
				else
					statusText.setTextColor(Color.rgb(96,96,96));
			} else {
				statusText.setTextColor(Color.RED);
			}
		}
		
    	
		// An empty vehicle name hides the vehicle section.
		String vehicleName = getVehicleStatus(user, getActivity(), core.client());
		if (vehicleName.length()>0) {
			twVehicle.setText(vehicleName);
			sectionVehicle.setVisibility(View.VISIBLE);
		} else
			sectionVehicle.setVisibility(View.GONE);

		// In two-pane mode each render triggers a reload of the users list next to it.
		if (twoPane && getListFragment()!=null)
			getListFragment().reloadList();

		// The message button is hidden when there is no client or when the send_messages
		// permission is missing in every group.
		buttonCDNMessage.setVisibility(
                core.client()==null || !core.client().hasPermissionInAnyGroup("send_messages") ? 
                        View.GONE : View.VISIBLE
                );
    }

    /**
     * Returns null outside two-pane mode, or when MainActivity's current fragment is not a
     * UsersFragment.
     */
    public UsersFragment getListFragment() {
        if (!twoPane)
        	return null;
        Fragment listFragment = ((MainActivity) getActivity()).getCurrentFragment();
        return listFragment instanceof UsersFragment ? (UsersFragment) listFragment : null;
    }

    /**
     * Within 24 hours of the status time stamp this builds "activity: text", "activity" or "text".
     * With activity "Driving" and text "Late" it gives "Driving: Late"; if the activity is not in
     * the cache it gives just "Late". If nothing results, ONLINE, OFFLINE and ACTIVE map to
     * translated strings, and any other connection state gives "".
     */
    private String getStatusText(User user, Context context, CoreClient client) {
		String statusString = "";

		if (user.getStatusTimeStamp() != null && System.currentTimeMillis()-user.getStatusTimeStamp().getTime() < 24*3600*1000) {
	    	if (user.getStatusActivityId() != null) {
	  			Activity activity = client.getActivityCache().getActivityById(user.getStatusActivityId());
	  			if (activity != null) {
		  			statusString += "" + activity.getName();
		  			if (user.getStatusText() != null)
		  				statusString += ": ";
	  			}
	  		}
		    if (user.getStatusText() != null)
		    	statusString += user.getStatusText();
		}
		
		if (statusString.length() == 0) {
		  	if ("ONLINE".equals(user.getConnectionState()))
		  		statusString +=  context.getString(R.string.state_online);
		  	else if ("OFFLINE".equals(user.getConnectionState()))
		  		statusString +=  context.getString(R.string.state_offline);
		  	else if ("ACTIVE".equals(user.getConnectionState()))
		  		statusString +=  context.getString(R.string.state_active);
		}

		return statusString;
	}

	/**
	 * Returns "" when the user has no vehicle id, there is no client, or the vehicle is not in the
	 * cache.
	 */
	private String getVehicleStatus(User user, Context context, CoreClient client) {
		String vehicleName = "";
		if (user.getInVehicleId() != null && client != null) {
			Vehicle vehicle = client.getVehicleCache().getVehicleById(user.getInVehicleId());
			if (vehicle != null)
				vehicleName = vehicle.getName();
		}
		return vehicleName;
	}

	/**
	 * Uses the same 24-hour window as getStatusText to pick between the status and last-activity
	 * time stamps.
	 */
	private Long statusAge(User user) {
		if (user.getStatusTimeStamp() != null && System.currentTimeMillis()-user.getStatusTimeStamp().getTime() < 24*3600*1000)
			return new Date().getTime() - user.getStatusTimeStamp().getTime();
		else if (user.getLastActivityTimeStamp() != null) {
			return new Date().getTime() - user.getLastActivityTimeStamp().getTime();
		} else {
			return null;
		}
	}

    /**
     * Replaces the user and redraws; anyAvatar keeps its earlier value.
     */
    public void updateUser(User user) {
        this.user = user;
        updateViews();
    }

    /**
     * Geocodes only a valid location that has no place name yet. While a task is running, further
     * calls only log a warning.
     */
    public void geocodeIfNeeded() {
    	if (user == null || user.getLocation() == null || !user.getLocation().valid() || user.getLocation().getPlaceName() != null)
    		return;
    	if(geocodeTask==null) {
    		geocodeTask = new BackgroundTask(getActivity()) {
    			@Override
    			protected Void doInBackground(Void... params) {
    	    		try {
    					// A geocode failure is logged and swallowed; onPostExecute still runs and
    					// redraws.
    					core.client().getUserCache().geocode(user);
    				} catch (RestClientException e) {
    					Log.e("CDN.user", "Geocode failed", e);
    				}
    				return null;
    			}
    			@Override
    			protected void onPostExecute(Void result) {
    				super.onPostExecute(result);
    				// Clearing the field lets a later call start a new task; the view is then
    				// redrawn with the same user object.
    				geocodeTask = null;
    				updateUser(user);
    			}
    		};
    		geocodeTask.execute();
    	} else {
    		Log.w("CDN.user", "Geocode task busy");
    	}
    }
}
