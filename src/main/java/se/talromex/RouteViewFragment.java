/*
 * Shows one route in an Android fragment: its title, group, times, destinations, resources and a
 * state line, plus the controls the current user may use on it. onCreate restores the route from
 * saved state. Otherwise onStart waits for the core to reach ME_AVAILABLE and resolves the route
 * from the arguments or the route cache, starting a FetchRouteTask when details are missing. While
 * resumed, the fragment listens on the event bus and reloads from the cache on poller or push
 * updates. Every change goes through updateViews, which rebuilds the whole screen from the route
 * field. Background tasks report the user's state, unschedule users or refetch the route, then
 * call updateViews on the UI thread.
 */
package se.talromex;

import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.HashMap;

import net.talromex.android.common.util.AndroidUtils;
import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.CommonIntents;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreFormatting;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;
import net.talromex.android.core.event.PollerUpdatedCache;
import net.talromex.android.core.event.PushEntityUpdate;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.talromex.common.Formatting;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.cache.RouteCache;
import se.talromex.core.client.cache.UserCache;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.RouteResource;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkItem;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.eb.Bus;
import se.talromex.eb.EventHandler;
import se.talromex.restclient.RestClientException;
import se.talromex.view.DestinationView;

/**
 * Route detail fragment that also listens for clicks on its fixed buttons; onClick tells them
 * apart by view id.
 */
public class RouteViewFragment extends RoboFragment 
	implements View.OnClickListener 
{
	private static final int REQUEST_WORK_REPORT = 1;
	public static final int REQUEST_SCHEDULE = 2;
	public static final int REQUEST_PHOTO = 3;
	public static final int REQUEST_GALLERY = 4;
	public static final int REQUEST_IMAGE_UPLOAD = 5;
	
	/**
	 * Context menu group ids; onContextItemSelected handles only items whose group is
	 * MENU_GROUP_DESTINATION.
	 */
	private static final int MENU_GROUP_DESTINATION = 1;
	private static final int MENU_GROUP_RESOURCE = 2;
	private static final int MENU_GROUP_DOCUMENT = 3;
		
	/**
	 * Result code the hosting RouteViewActivity gets after the user sets this route as current.
	 */
	public static final int RESULT_CURRENT = 1;
	private static final int REQUEST_EDIT_JOB = 2;
	
	/**
	 * Item ids for the options and context menus; onOptionsItemSelected and onContextItemSelected
	 * switch on these values.
	 */
	private static final int MENU_EDIT = 10001;
	private static final int MENU_VIEW_ON_MAP = 10002;
	private static final int MENU_REPORT = 10003;
	private static final int MENU_REFRESH = 10004;
	private static final int MENU_SHOW_EVENTS = 10005;
	private static final int MENU_CLOSE = 10007;
	private static final int MENU_PUBLISH = 10008;
	private static final int MENU_UNPUBLISH = 10009;
	private static final int MENU_REPORT_FOR_OTHER_USER = 10010;
	private static final int MENU_SHOW_ON_MAP = 10011;
	private static final int MENU_GET_DIRECTIONS = 10012;
	private static final int MENU_NAVIGATE_TO = 10013;
	private static final int MENU_REPORT_FOR = 10014;
	private static final int MENU_UNSCHEDULE = 10015;
	private static final int MENU_SET_MY_STATE = 10016;
	private static final int MENU_DELETE = 10017;
	private static final int MENU_VIEW = 10018;
	private static final int MENU_PACKING_LIST = 10019;

	/**
	 * The route on screen; null until restored or resolved in onStart, and replaced by cache
	 * reloads, fetches and unscheduling.
	 */
	Route route;
	/**
	 * Taken from Application in onCreate; its client() and service() may still be null, so most
	 * methods check them first.
	 */
	CoreServiceConnection core;
	/**
	 * Set only inside onStart's init runnable; the event handlers and updateViews do nothing
	 * useful while it is null.
	 */
	RouteCache cache;
	RouteResource selectedResource;
	/**
	 * Set when a destination view is tapped; updateViews marks the matching view, and destination
	 * context items act on it.
	 */
	Destination selectedDestination;
	/**
	 * True once the route has full details; onStart fetches when it is false.
	 */
	boolean haveDetails = false;
	/**
	 * True while a FetchRouteTask runs; onPrepareOptionsMenu hides the refresh item while it is
	 * set.
	 */
	boolean refreshing = false;

	/**
	 * Maps each created destination view back to its destination; an entry is added for every view
	 * updateViews builds.
	 */
	HashMap<View,Destination> destinationViews = new HashMap<View,Destination>();
	/**
	 * Lets onCreateContextMenu find the resource behind a long-pressed resource row.
	 */
	HashMap<View,RouteResource> resourceViews = new HashMap<View,RouteResource>();
	
	/**
	 * Injected in onViewCreated by injectViewMembers, so these are null before the layout is
	 * inflated.
	 */
	@InjectView(R.id.TitleText) TextView titleText;
	@InjectView(R.id.GroupText) TextView groupText;
	@InjectView(R.id.StartTimeText) TextView startTimeText;
	@InjectView(R.id.EndTimeText) TextView endTimeText;
	@InjectView(R.id.DestinationHeader) TextView destinationHeader;
	@InjectView(R.id.JobInfoText) TextView infoText;
	@InjectView(R.id.ScheduleMeButton) Button scheduleMeButton;
	@InjectView(R.id.GroupRow) TableRow groupRow;
	@InjectView(R.id.StartTimeRow) TableRow startTimeRow;
	@InjectView(R.id.EndTimeRow) TableRow endTimeRow;
	@InjectView(R.id.DestinationLayout) LinearLayout destinationLayout;
	@InjectView(R.id.AcceptButton) Button acceptButton;
	@InjectView(R.id.DeclineButton) Button declineButton;
	@InjectView(R.id.ScheduleButton) ImageButton scheduleButton;

	@InjectView(R.id.SetAsCurrentButton) ImageButton setAsCurrentButton;
	@InjectView(R.id.SetMyStateButton) Button setMyStateButton;
	@InjectView(R.id.JobResourceSettingsText) TextView resourceSettingsText;
	@InjectView(R.id.ReportButton) ImageButton reportButton;
	
	@InjectView(R.id.JobStateImage) ImageView jobStateImage;
	@InjectView(R.id.MyActionsLayout) LinearLayout myActionsLayout;
	@InjectView(R.id.DestinationsListLayout) LinearLayout destinationsListLayout;
	@InjectView(R.id.MyStateLayout) RelativeLayout myStateLayout;
	@InjectView(R.id.ResourcesLayout) LinearLayout resourcesLayout;
	@InjectView(R.id.ResourcesListLayout) LinearLayout resourcesListLayout;
	
	/**
	 * Injected in onCreate; createWorkItemView and createResourceView inflate rows with it.
	 */
	@Inject LayoutInflater inflater;
	/**
	 * Copied from MainActivity in onViewCreated and false for any other host; it decides the
	 * action bar title, list reloads and how a deleted route closes.
	 */
	private boolean twoPane;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Shows the placeholder while an avatar loads and when its URI is empty, and caches images in
	 * memory and on disc.
	 */
	protected DisplayImageOptions imageOptions = 
			new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.placeholder) 
				.showImageForEmptyUri(R.drawable.placeholder) 
				.cacheInMemory() 
				.cacheOnDisc()
				.build();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only non-view members can be injected here, because the layout is inflated later in
		// onCreateView.
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
		core = Application.getCore();
		this.setHasOptionsMenu(true);
		// A restored route skips the lookup in onStart; a fresh start leaves route null so onStart
		// resolves it from the arguments.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("route")) {
				route = (Route) savedInstanceState.getSerializable("route");
			}
		} else {			
			route = null;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.route_view, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// View injection has to follow inflation and come before the listeners below touch the
		// injected views.
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);

		scheduleButton.setOnClickListener(this);
		scheduleMeButton.setOnClickListener(this);
		acceptButton.setOnClickListener(this);
		declineButton.setOnClickListener(this);

		setAsCurrentButton.setOnClickListener(this);
		// LightingColorFilter multiplies each colour channel of the background by the first value,
		// then adds the second.
		setAsCurrentButton.getBackground().setColorFilter(new LightingColorFilter(0x66666666, 0xAAC05400));
		setMyStateButton.setOnClickListener(this);

		reportButton.setOnClickListener(this);
		
		// On a new instance cache is still null here, so this call only hides the view until
		// onStart's runnable fills it.
		updateViews();
				
		// Only MainActivity reports a two-pane layout.
		if (getActivity() instanceof MainActivity) {
			twoPane = ((MainActivity)getActivity()).isTwoPane();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Outside MainActivity, an unbound core closes the hosting activity.
		if (!core.isBound() &&
				getActivity() != null &&
				!(getActivity() instanceof MainActivity)) {
			getActivity().finish();
		}
		// Defers all route loading until the core reports ME_AVAILABLE, so the route cache and
		// getMe() are read only from that state on.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			@Override
			public void run() {
				// The fragment may have been detached by the time the core reaches that state.
				if (getActivity() == null) {
					return;
				}

				// Clears any refresh state left over from before.
				refreshing = false;
				getActivity().setProgressBarIndeterminateVisibility(false);

				cache = core.client().getRouteCache();
				// The route is resolved only when it was not restored. The order is a serialized
				// route argument, then a cache lookup by id, then by uuid; getArguments() must be
				// non-null here.
				if (route == null) {
					if (getArguments().containsKey("route")) {
						route = (Route) getArguments().getSerializable("route");
					} else if (getArguments().containsKey("routeId")) {
						long id = getArguments().getLong("routeId");
						route = cache.getById(id);
					} else if (getArguments().containsKey("routeUuid")) {
						String uuid = getArguments().getString("routeUuid");
						route = cache.getByUuid(uuid);
					}
				
					// An empty Route lets the screen render, with "please wait" text while its
					// state is null, instead of staying hidden.
					if (route == null) {
						route = new Route();
					}
					
					// Details count as present when events are loaded and, if the route has route
					// data, it also has destination route data. For example, events present with
					// route data but no destination route data gives false, so a fetch starts.
					haveDetails = route.getEvents() != null &&
							(!route.hasRouteData() || route.hasDestinationRouteData());
					
					updateViews();
					if (!haveDetails) {
						new FetchRouteTask().execute();
					}
				} else {
					// A restored route is shown as it is, without a fetch.
					updateViews();
				}
			}
		});
	}	
	
	@Override
	public void onResume() { 
		super.onResume();
		// Bus handlers are active only between onResume and onPause, so they never redraw a paused
		// fragment.
		Bus.subscribe(this);
		
		Application.trackScreenView(this);
	}
	
	
	@Override
	public void onPause() {
		Bus.unsubscribe(this);
		super.onPause();
	}
	
	@EventHandler
	public void handlePollerUpdate(PollerUpdatedCache event) {
		// Sets the poller's focus to Route on every poller event, whatever entity class was
		// updated.
		event.getPoller().setFocus(Route.class);
		// Reloads only for Route updates, and only once the cache and route are loaded.
		if (cache != null && 
				route != null && 
				Route.class.equals(event.getEntityClass())) 
		{
			reloadFromCache();
		}
	}

	
	@EventHandler(matchType = Route.class)
	public void handlePushUpdate(PushEntityUpdate<Route> event) {
		// Any pushed Route update triggers a reload, not only updates to this route;
		// reloadFromCache re-reads this route by uuid.
		if (cache != null && route != null) {
			reloadFromCache();
		}
	}
	
	/**
	 * Re-reads the route from the cache by uuid. If it is gone, the route was deleted and the view
	 * closes; otherwise the view is redrawn.
	 */
	private void reloadFromCache() {
		Date previousUpdated = route.getLastModified();
		route = cache.getByUuid(route.getUuid());
		if (route == null) {
			Toast.makeText(getActivity(), R.string.TheRouteHasBeenDeleted, 
					Toast.LENGTH_SHORT).show();
			// In two-pane mode only the detail pane is cleared; in single-pane mode the whole
			// activity closes.
			if (twoPane) {
				((MainActivity)getActivity()).showDetailFragment(null);
			} else {
				getActivity().finish();
			}
		} else {
			updateViews();
			// Fetches full details only when the cached copy is strictly newer. For example,
			// previous 1000 ms and cached 2000 ms gives a fetch; equal times, or either time null,
			// give none.
			if (route.getLastModified() != null && previousUpdated != null && 
					route.getLastModified().getTime() > previousUpdated.getTime()) 
			{
				new FetchRouteTask().execute();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Route is Serializable, so onCreate can restore it under the same "route" key.
		outState.putSerializable("route", route);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Rebuilds the whole screen from route. It hides the root view and returns while the activity,
	 * core, client, service, route or cache is missing, so callers may call it at any time.
	 */
	private void updateViews() {
		if (getActivity() == null ||
				core == null || 
				core.client() == null ||
				core.service() == null ||
				route == null ||
				cache == null) 
		{
			if (getView() != null) {
				getView().setVisibility(View.INVISIBLE);
			}
			return;
		}
			
		getView().setVisibility(View.VISIBLE);
		User me = core.client().getMe();
		boolean canAdmin = me != null && me.getId().equals(route.getCreatorId()) ||
				core.service().hasGroupPermission(route.getGroupId(), "admin_jobs");
		
		// In two-pane mode the action bar title is left alone.
		if (!twoPane) {
			getActivity().getActionBar().setTitle(route.getTitleExtended());
		}
		titleText.setText(route.getTitleExtended());
		
		// The group row shows only when the route has a group id and the group cache knows that
		// group.
		if (route.getGroupId() != null) {
			groupRow.setVisibility(View.VISIBLE);
			Group group = core.client().getGroupCache().getGroupById(route.getGroupId());
			if (group != null) {
				groupText.setText(group.getName());
			} else {
				groupRow.setVisibility(View.GONE);
			}
		} else {
			groupRow.setVisibility(View.GONE);
		}
		
		if (route.getStartTime() != null) {
			startTimeRow.setVisibility(View.VISIBLE);
			// With a first arrival time the full start date is shown; otherwise only the date
			// part.
			if (route.firstArrivalTime() != null) {
				startTimeText.setText(Formatting.date(route.getStartTime(), new Date(), false));
			} else {
				startTimeText.setText(Formatting.datePart(route.getStartTime(), new Date()));
			}
		} else {
			startTimeRow.setVisibility(View.GONE);
		}

		if (route.getEndTime() != null) {
			endTimeRow.setVisibility(View.VISIBLE);
			endTimeText.setText(Formatting.date(route.getEndTime(), new Date(), false));
		} else {
			endTimeRow.setVisibility(View.GONE);
		}

		// Destination rows are rebuilt from scratch, and removeAllViews prevents duplicates across
		// calls.
		if (route.getDestinations() != null && !route.getDestinations().isEmpty()) {
			destinationLayout.setVisibility(View.VISIBLE);
			destinationsListLayout.removeAllViews();
			for (Destination d : route.getDestinations()) {
				View destinationView = createDestinationView(d);
				destinationsListLayout.addView(destinationView);
			}
		} else {
			destinationLayout.setVisibility(View.GONE);
		}
		
		
		infoText.setText(Html.fromHtml(createInfoHtml()));
		if (route.getState() != null) {
			// The info line's background colour follows the route state; with a null state the
			// previous colour stays.
			infoText.setBackgroundColor(JobsFragment.colorForState(route.getState()));
		}
		
		// The resource list is always cleared, so a route with no resources shows an empty list.
		resourcesListLayout.removeAllViews();
		if (route.getResources() != null) {
			for (RouteResource resource : route.getResources()) {
				View resourceView = createResourceView(resource);
				resourcesListLayout.addView(resourceView);				
			}
		}
	    
	    View actionsLayout = this.getView().findViewById(R.id.ResourceActionsLayout);
	    
	    // && binds tighter than ||, so the right to schedule means either a group-less route
	    // created by me or dispatch permission in the route's group. The primary group's
	    // no_schedule setting below overrides both.
	    boolean canSchedule = 
	    		route.getGroupId() == null && me != null && me.getId().equals(route.getCreatorId()) || 
	    		core.service().hasGroupPermission(route.getGroupId(), "dispatch");
	    if (core.client().getMe() != null && 
	    		core.client().getMe().getPrimaryGroupId() != null)
	    {
	    	Group g = core.client().getGroupCache().getGroupById(
	    			core.client().getMe().getPrimaryGroupId());
	    	if (g != null && g.configured("no_schedule")) {
	    		canSchedule = false;
	    	}
	    }

	    // The resource actions layout is hidden on every redraw.
	    actionsLayout.setVisibility(View.GONE);
	    
	    RouteResource resource = route.getResource(core.client().getMe());
		if (resource != null) {
			// Accept and decline show only while my resource is assigned but not yet scheduled.
			acceptButton.setVisibility(resource.assigned() && !resource.scheduled() ? 
					View.VISIBLE : View.GONE);
			declineButton.setVisibility(resource.assigned() && !resource.scheduled() ? 
					View.VISIBLE : View.GONE);
			
			setAsCurrentButton.setVisibility(resource.scheduled() && 
					(resource.getState().ordinal() < WorkResourceState.FINISHED.ordinal()) &&
				    !route.equals(cache.getCurrentRoute()) ? 
				    		View.VISIBLE : View.GONE);
			
			myStateLayout.setVisibility(View.INVISIBLE);
			reportButton.setVisibility(View.GONE);			
			
			setMyStateButton.setText(Translations.jobResourceState(getActivity(), 
					resource.getState()));
			myStateLayout.setVisibility(resource.scheduled() &&
					(resource.getState().ordinal() < WorkResourceState.FINISHED.ordinal()) ? 
							View.VISIBLE : View.INVISIBLE);
			// Passes the actions container together with its four controls to
			// UiUtils.setVisibilityFromOthers.
			UiUtils.setVisibilityFromOthers(myActionsLayout, new View[] {
				acceptButton, 
				declineButton, 
				setAsCurrentButton, 
				myStateLayout 
			});
			// -1 marks states without an icon; any state not listed below leaves it at -1 and
			// hides the image.
			int icon = -1;
			switch (resource.getState()) {
			case IN_TRANSIT:
				icon = R.drawable.jobstate_in_transit;
				break;
			case ON_STATION:
				icon = R.drawable.jobstate_on_station;
				break;
			case STARTED:
				icon = R.drawable.jobstate_started;
				break;
			case PAUSED:
				icon = R.drawable.jobstate_paused;
				break;
			case FINISHED:
				icon = R.drawable.jobstate_finished;
				break;
			case CANCELED:
				icon = R.drawable.jobstate_canceled;
				break;
			}
			
			if (icon >= 0) {
				jobStateImage.setVisibility(View.VISIBLE);
				jobStateImage.setImageResource(icon);
			} else {
				jobStateImage.setVisibility(View.GONE);
			}
			
		} else 	if ((canSchedule || route.isSelfScheduled()) && 
				route.published() && 
				route.getState().ordinal() < WorkState.ASSIGNED.ordinal() &&
				(route.getGroupId() == null ||
				core.client().hasGroupPermission(route.getGroupId(), "do_work")))
		{
			acceptButton.setVisibility(View.GONE);
			declineButton.setVisibility(View.GONE);
			
			setAsCurrentButton.setVisibility(View.VISIBLE);
			
			setMyStateButton.setText(R.string.NotScheduledSelection);
			myStateLayout.setVisibility(View.VISIBLE);
			
			jobStateImage.setVisibility(View.GONE);

			reportButton.setVisibility(View.GONE);
			myActionsLayout.setVisibility(View.VISIBLE);
		} else {
			myActionsLayout.setVisibility(View.GONE);
		}

	    // Shows a self-scheduling line with a trailing newline, or nothing.
	    String resourceSettings = route.isSelfScheduled() ? 
	    		getString(R.string.SelfScheduling) + "\n" : "";
	    resourceSettingsText.setText(resourceSettings);

        if (getActivity() != null) {
        	// Makes the options menu rebuild, so item visibility follows the new route state.
        	getActivity().invalidateOptionsMenu();
        }
        // In two-pane mode the list beside this view is reloaded so it matches the changes.
        if (twoPane && getListFragment() != null) {
        	getListFragment().reloadList();
        }
	}
	
	/**
	 * Builds a checkbox row for a work item and queues its done state on the job cache when
	 * clicked.
	 */
	private View createWorkItemView(final WorkItem workItem, final Job job) {
		View view = inflater.inflate(R.layout.job_view_workitem, null);
		final CheckBox checkbox = (CheckBox) view.findViewById(R.id.WorkItemCheckBox);
		checkbox.setText(workItem.getDescription());
		checkbox.setChecked(workItem.isDone());
		checkbox.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					// isChecked() already holds the new value here, because the checkbox toggles
					// before its click listener runs.
					core.client().getJobCache().queueWorkItemDone(job, workItem, 
							checkbox.isChecked());
				} catch (RestClientException e) {
					Log.e("CDN.job", "Failed to queue work item done", e);
					// If queueing fails, the checkbox goes back to its previous value so it
					// matches the stored state.
					checkbox.setChecked(!checkbox.isChecked());
				}
			}
		});
		return view;
	}
	
	private View createDestinationView(final Destination destination) {
		// A job is looked up only when the destination has a job id and the client exists;
		// otherwise DestinationView gets null.
		Job job = (destination.getJobId() != null && core.client() != null) ? 
				core.client().getJobCache().getById(destination.getJobId()) : null;
		DestinationView view = new DestinationView(getActivity(), 
				destination, job, route);
		// The view for the selected destination is marked selected and refreshed so it draws
		// highlighted.
		if (destination.equals(selectedDestination)) {
			view.setSelected(true);
			view.updateViews();
		}

		destinationViews.put(view, destination);
		view.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Tapping stores the selection and rebuilds the whole screen, which moves the
				// highlight to this row.
				selectedDestination = destination;
				updateViews();
			}
		});
		return view;
	}
		
	/**
	 * Builds one resource row with name, state, avatar and an optional remove button, and
	 * registers it for the context menu.
	 */
	private View createResourceView(final RouteResource resource) {
		View view = inflater.inflate(R.layout.job_view_resource_item, null);
		TextView nameText = (TextView) view.findViewById(androidx.media.R.id.title);
		TextView stateText = (TextView) view.findViewById(R.id.subtitle);
		
		// check for any assigned users
		if (resource.getUserId() != null) {
			// Rows with a user show a name, a translated state and an avatar; rows without one
			// stay blank.
			nameText.setText(resource.longName());
			stateText.setText(Translations.jobResourceState(getActivity(), resource.getState()));
			ImageView image = (ImageView) view.findViewById(R.id.avatar);
			image.setVisibility(View.VISIBLE);
			
			if (resource.getAvatarUrl() != null) {
				// Requests the avatar at size 60 from a URL built on the REST client.
				String avatarUrl = UserCache.buildAvatarUrlForSize(
						core.client().getRestClient(), resource.getAvatarUrl(), 60);
				imageLoader.displayImage(avatarUrl, image, imageOptions);
			} else {
				// no avatar for this assignment
				image.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.profile_mm));
	        }
		} else {
			nameText.setText("");					
			stateText.setText("");
		}
		
		// The state background is applied whether or not a user is assigned.
		Integer drawableId = JobsFragment.drawableIdForResourceState(resource.getState());
		if (drawableId != null) {
			stateText.setBackgroundDrawable(getResources().getDrawable(drawableId));
		}
		
		User me = core.client().getMe();
		// Same rule as scheduling in updateViews, minus the primary group's no_schedule override.
		boolean canRemove = 
				route.getGroupId() == null && me != null && me.getId().equals(route.getCreatorId()) ||
				core.service().hasGroupPermission(route.getGroupId(), "dispatch");
		
		final ImageButton removeButton = (ImageButton)view.findViewById(R.id.removebutton);
		// Remove shows only for a published route, an assigned user with a known state, and a
		// resource that is neither active nor finished.
		if (canRemove && route.published() &&
				resource.getState() != null && 
				resource.getUserId() != null && 
				!resource.active() && 
				resource.getState() != WorkResourceState.FINISHED) 
		{
			removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					unscheduleResource(resource);				
				}
			});
			removeButton.setVisibility(View.VISIBLE);			
		} else {
			removeButton.setVisibility(View.GONE);	
		}
		
		resourceViews.put(view, resource);
		// Long-pressing the row opens the context menu; onCreateContextMenu finds the resource
		// through resourceViews.
		this.registerForContextMenu(view);

		return view;
	}
	
	/**
	 * Appends the plural unit only above 60 when divisible by 30, and the singular unit at exactly
	 * 60. For example, 90 gets the plural unit, 60 the singular, and 45 only a trailing space.
	 */
	private String formatHours(int hours) {
		String value = Formatting.durationMinutes(hours) + " ";
		if (hours > 60 && hours % 30 == 0) { 
			value += getString(R.string.hours);
		} else if (hours == 60) { 
			value += getString(R.string.hour);
		}
		return value;	
	}

	/**
	 * Builds the HTML info line: the translated state in a grey font tag, a line break, then the
	 * creator or plain "created", then the creation date.
	 */
	private String createInfoHtml() {
		final String fontColor = "#333333";
		// A null state, as on the empty Route placeholder, shows only the please-wait text.
		if (route.getState() == null) {
			return getString(R.string.PleaseWait);
		}

		String infoHtml = getString(R.string.JobState) + " " + 
				"<font color=\"" + fontColor + "\">" + 
				Translations.jobState(getActivity(), route.getState()) +  
				"</font>";
		infoHtml += "<br/>";
		if (route.getCreatorId() != null) {
			infoHtml += getString(R.string.CreatedBy)+ 
					" " + CoreFormatting.userNameOrMe2(route.getCreatorId(), 
					this.getActivity(), core.client());
		} else {
			infoHtml += getString(R.string.Created);
		}
		if (route.getCreationTimeStamp() != null) {				
			infoHtml += " " + Formatting.date(route.getCreationTimeStamp(), 
					new Date(), false);
		}

		return infoHtml;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Items are built once per menu creation; onPrepareOptionsMenu later toggles their
		// visibility.
		menu.add(1, MENU_VIEW_ON_MAP, 50, R.string.ViewOnMap)
				.setIcon(R.drawable.ic_action_map)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | 
				MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(1, MENU_REFRESH, 40, R.string.Update)
				.setIcon(R.drawable.ic_action_refresh)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(1, MENU_SET_MY_STATE, 40, R.string.SetMyState);
		menu.add(1, MENU_SHOW_EVENTS, 40, R.string.Events);
		// The packing list item is added only if the route is loaded when the menu is built;
		// invalidateOptionsMenu in updateViews rebuilds the menu later.
		if (route != null && route.destinationsHaveJobs()) {
			menu.add(1, MENU_PACKING_LIST, 40, R.string.PackingList);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Before the core and route are ready, the items keep their default visibility.
		if (core == null 
				|| core.service() == null 
				|| core.client() == null 
				|| route == null) 
		{
			super.onPrepareOptionsMenu(menu);
			return;			
		}

		User me = core.client().getMe();		
		boolean canAdmin = me != null && me.getId().equals(route.getCreatorId()) ||
				core.service().hasGroupPermission(route.getGroupId(), "admin_jobs");
		RouteResource resource = route.getResource(core.client().getMe());
		menu.findItem(MENU_REFRESH).setVisible(!refreshing);
		// The map item needs Google Maps on the device and the view_map permission.
		menu.findItem(MENU_VIEW_ON_MAP).setVisible(
				AndroidUtils.isGoogleMapsAvailable(this.getActivity()) && 
				core.service().hasPermission("view_map"));

		// The menu item for my state shows only once my scheduled state is FINISHED or later, the
		// opposite of the on-screen state button.
		menu.findItem(MENU_SET_MY_STATE).setVisible(
				resource != null &&
				resource.scheduled() &&
				resource.getState().ordinal() >= WorkResourceState.FINISHED.ordinal());
		
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_VIEW_ON_MAP:
			// The map opens focused on this route, and the route object is passed along with it.
			Intent viewIntent = new Intent(getActivity(), MapActivity.class);
			viewIntent.putExtra("focusObjectClass", "Route");
			viewIntent.putExtra("focusId", route.getId());
			viewIntent.putExtra("route", route);
			startActivity(viewIntent);
			return true;
		case MENU_SET_MY_STATE:
			CoreDialogs.selectRouteResourceStateDialog(getActivity(), core.service(),
					route, new CoreDialogs.SelectJobResourceStateListener() {
				@Override
				public void onSelect(WorkResourceState state, String selection) {
					reportRouteResourceState(state, route);
				}
			}).show();
			return true;
		case MENU_PACKING_LIST:
			if (route != null && route.getId() != null) {
				// Opens the web packing list for this route, but only when the route has a server
				// id.
				startActivity(WebActivity.createIntent(getActivity(), 
						"#packinglist/route/" + route.getId()));
			}
			return true;
		case MENU_REFRESH:
			refresh();
			return true;
		case MENU_SHOW_EVENTS:
			Intent intent = new Intent(getActivity(), RouteEventsActivity.class);
			intent.putExtra("routeId", route.getId());
			this.startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Refetches the route behind a cancelable progress dialog.
	 */
	public void refresh() {
		new FetchRouteTask()
			.progressDialog(getString(R.string.Refreshing))
			.cancelable()
			.execute();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) 
	{

		// Only views registered as resource rows get resource context items.
		if (resourceViews.containsKey(view)) {
			createResourceContextMenu(resourceViews.get(view),
					menu, menuInfo);
		} 
		super.onCreateContextMenu(menu, view, menuInfo);
	}
	
	private void createResourceContextMenu(RouteResource resource, ContextMenu menu,
			ContextMenu.ContextMenuInfo menuInfo) {
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Destination items act on selectedDestination from the last tap, and on the service's
		// current location for directions.
		if (item.getGroupId() == MENU_GROUP_DESTINATION) {
			Location location = core.service().getCurrentLocation();
			final Destination destination = selectedDestination;
			
			switch(item.getItemId()) {
			case MENU_SHOW_ON_MAP:
				// Opens the map only when the destination has a valid location; otherwise the item
				// is consumed with no effect.
				if (destination.getLocation() != null && 
					destination.getLocation().valid()) 
				{
					Intent intent = new Intent(getActivity(), MapActivity.class);
					intent.putExtra("lat", destination.getLocation().getLatitude());
					intent.putExtra("lon", destination.getLocation().getLongitude());
					intent.putExtra("focusObjectClass", "Route");
					intent.putExtra("focusId", route.getId());
					intent.putExtra("route", route);
					startActivity(intent);
				}
				return true;
			case MENU_GET_DIRECTIONS:
				// Directions run from the device's current location to the destination.
				startActivity(CommonIntents.directions(location.getLatitude(),
						location.getLongitude(),
						destination.getLocation().getLatitude(),
						destination.getLocation().getLongitude()));
				return true;
			case MENU_NAVIGATE_TO:
				startActivity(CommonIntents.navigator(destination.getLocation().getLatitude(),
							destination.getLocation().getLongitude()));
				return true;
			}
		} 
		
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored until the core, client and service exist.
		if (core == null || core.client() == null || core.service() == null) {
			return;
		}
		
		if (v.getId() == R.id.SetAsCurrentButton) {
			route.getOrAddResource(core.client().getMe());
			core.service().setCurrentRoute(route);
			setAsCurrentButton.setVisibility(View.GONE);
			// select status fragment
			if (getActivity() instanceof RouteViewActivity) {
				// In RouteViewActivity the caller gets RESULT_CURRENT and the activity closes; in
				// MainActivity the status screen is selected.
				getActivity().setResult(RESULT_CURRENT);
				getActivity().finish();			
			} else if (getActivity() instanceof MainActivity) {
				((MainActivity)getActivity()).selectItemByTag(
						"status", null);				
			}
		} else if (v.getId() == R.id.SetMyStateButton) {
			CoreDialogs.selectRouteResourceStateDialog(getActivity(), core.service(),
					route, new CoreDialogs.SelectJobResourceStateListener() {
				@Override
				public void onSelect(WorkResourceState state, String selection) {
					reportRouteResourceState(state, route);
				}
			}).show();
		} else if (v.getId() == R.id.AcceptButton) {
			// Accept and decline report the matching state directly, with no dialog.
			reportRouteResourceState(WorkResourceState.ACCEPTED, route);
		} else if (v.getId() == R.id.DeclineButton) {
			reportRouteResourceState(WorkResourceState.DECLINED, route);
		}
	}
	
	/**
	 * Sets my state on the route. onPreExecute updates the local route before the server call, the
	 * background step queues the state through the route cache, and onPostExecute redraws on
	 * success.
	 */
	private void reportRouteResourceState(final WorkResourceState state,
			final Route route) 
	{
		new BackgroundTask(getActivity()) {
			WorkReport report = null;
			
			@Override
			protected void onPreExecute() {
				route.getOrAddResource(
						core.client().getMe()).setState(state);
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// clear pending job state if we are changing for current job
					if (core.client().getRouteCache().getCurrentRoute() != null &&
							route.equals(core.client().getRouteCache().getCurrentRoute())) 
					{
						core.service().clearPendingJobState();
					}
					cache.queueUserState(route, core.client().getMe(), state, 
							null, null, null, 
							null, null);
				} catch (RestClientException e) {
					Log.e("CDN.jobs", "Failed to report route state", e);
					errorMessage = ErrorMessages.format(RouteViewFragment.this.getActivity(), 
							null, e, false);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (errorMessage == null) {	
					updateViews();

					// Finishing or cancelling my current route also clears the current route in
					// the service.
					if ((state == WorkResourceState.FINISHED || 
							state == WorkResourceState.CANCELED) && 
							route.getId().equals(core.client().getMe().getCurrentRouteId())) 
					{
						core.service().setCurrentRoute(null);
					}
					
				}
			}
		}.execute();
	}
	
	 
	/**
	 * Unschedules a resource's user. Removing myself sends no message and clears the current route
	 * if it was this one; removing someone else sends a message.
	 */
	private void unscheduleResource(final RouteResource resource)  {

		if (core.client().getMe().getId().equals(
				resource.getUserId())) {
			unscheduleUser(resource.getUserId(), false);
			if (route.getId().equals(
					core.client().getMe().getCurrentRouteId())) 
			{
				// The current route is cleared at once, before the background unschedule finishes.
				core.service().setCurrentRoute(null);	
			}
		} else {
			unscheduleUser(resource.getUserId(), true);
		}	
	}
	
	/**
	 * Unschedules a user in the background behind a progress dialog. On success the server's
	 * updated route replaces the field; on failure the route stays as it was and errorMessage is
	 * set.
	 */
	private void unscheduleUser(final long id, final boolean sendMessage) {
		new BackgroundTask(getActivity()) {
			Route updatedRoute;
	
			@Override
			protected Void doInBackground(Void... params) {
				try {
					updatedRoute = cache.unschedule(route, id,
							sendMessage);						
				} catch (RestClientException e) {
					Log.e("CDN.jobview", "Error unscheduling user " + id + " for route", e);
					errorMessage = ErrorMessages.format(RouteViewFragment.this.getActivity(),  
							null, e, false);
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (updatedRoute != null) {
					route = updatedRoute;
					updateViews();
				}
			}
	
		}.progressDialog(getString(R.string.Reporting)).cancelable().execute();
	}
	
	public Route getRoute() {
		return route;
	}
	
	/**
	 * Returns null in single-pane mode; otherwise the MainActivity's current fragment, cast to
	 * RoutesFragment.
	 */
	public RoutesFragment getListFragment() {
		if (!twoPane) {
			return null;
		}
		return (RoutesFragment) ((MainActivity)getActivity()).getCurrentFragment();
	}
	
	public boolean isRefreshing() {
		return refreshing;
	}


	/**
	 * Fetches the full route in the background and toggles refreshing around the call, so the
	 * refresh menu item hides and comes back.
	 */
	private class FetchRouteTask extends BackgroundTask {
		private long id;
		private Route fetched;
		
		public FetchRouteTask() {
			super(RouteViewFragment.this.getActivity());
		}
		
		@Override
		protected void onPreExecute() {
			// The flag and menu are touched only while the fragment is still attached.
			if (RouteViewFragment.this.getActivity() != null) {
				refreshing = true;
				RouteViewFragment.this.getActivity().invalidateOptionsMenu();
			}
			super.onPreExecute();
		}
			
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The fetched route is applied to the route field on the UI thread in
				// onPostExecute. If the fetch throws, the previous route is kept.
				fetched = cache.fetch(route);
			} catch (Exception e) {
				Log.e("CDN.jobDetails", "Failed to fetch route", e);
				errorMessage = ErrorMessages.format(RouteViewFragment.this.getActivity(),  
						null, e, false);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (RouteViewFragment.this.getActivity() != null) {
				refreshing = false;
				RouteViewFragment.this.getActivity().invalidateOptionsMenu();
			}
			if (fetched != null) {
				route = fetched;
			}
			// haveDetails is set even when the fetch failed, and the screen is redrawn with
			// whichever route is held.
			haveDetails = true;
			updateViews();
		}
	}
}
