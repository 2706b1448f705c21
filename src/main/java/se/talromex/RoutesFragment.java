/*
 * Shows the signed-in user's routes as a sectioned list read from a SQLite route cache, with three
 * sub-tabs for the MINE, ALL and UNASSIGNED list types and content filters kept in shared
 * preferences. onResume restores the filters, list type and saved scroll positions. Once the core
 * service has the current user, it builds a CursorAdapter over getCursor(), selects the list,
 * starts a FetchRoutesTask if the cache is stale or empty, and subscribes to bus events. Each
 * fetch, poller, push or membership event goes through setupListAdapter, which re-queries and
 * recomputes the today, future and untimed section rows; bindView draws those rows' headers and
 * updateViews uses them for the first-time scroll. onPause unsubscribes and writes the filters and
 * per-list positions back.
 */
package se.talromex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.inject.Inject;

import java.util.Date;
import java.util.HashMap;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;
import net.talromex.android.core.cache.RouteListEntry;
import net.talromex.android.core.cache.RouteSqliteCache;
import net.talromex.android.core.event.GroupMembershipsChanged;
import net.talromex.android.core.event.PollerUpdatedCache;
import net.talromex.android.core.event.PushEntityUpdate;

import roboguice.RoboGuice;
import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;

import se.talromex.common.Formatting;
import se.talromex.common.UserLevel;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.cache.RouteCache;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.RouteResource;
import se.talromex.core.client.entities.User;
import se.talromex.eb.Bus;
import se.talromex.eb.EventHandler;

public class RoutesFragment extends RoboListFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {	
	/**
	 * Group id for this fragment's context menu items; onContextItemSelected ignores items from
	 * any other group.
	 */
	private static final int CONTEXT_MENU_GROUP = 110;
	private static final int CONTEXT_MENU_SHOW_DETAILS = 1007;
	private static final int CONTEXT_MENU_SET_AS_CURRENT = 1001;
	public static final int LISTITEM_BACKGROUND_ALPHA = 220;
	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult.
	 */
	private static final int REQUEST_SCHEDULE = 2;
	private static final int REQUEST_VIEW_ROUTE = 1;
	
	/**
	 * Injected in onCreate through injectMembersWithoutViews and used by the adapter's newView to
	 * inflate rows.
	 */
	@Inject private LayoutInflater inflater;
	
	private static final int MENU_REFRESH = 1002;
	private static final int MENU_TIME_PERIOD = 1003;
	private static final int MENU_CONTENT = 1001;
	
	/**
	 * View fields are injected only in onViewCreated, so they are null before it.
	 */
	@InjectView(R.id.SubTabs) private TableLayout subTabs;
	@InjectView(R.id.MyRoutesButton) private Button myRoutesButton;
	@InjectView(R.id.AllRoutesButton) private Button allRoutesButton;
	@InjectView(R.id.UnassignedRoutesButton) private Button unassignedRoutesButton;
	@InjectView(R.id.swipeRefreshLayout) SwipeRefreshLayout swipeLayout;

	/**
	 * True while a FetchRoutesTask runs; onPrepareOptionsMenu hides the refresh item meanwhile.
	 */
	private boolean refreshing = false;
	/**
	 * Created only once the core reports ME_AVAILABLE; while it is null, setupListAdapter does
	 * nothing.
	 */
	private CursorAdapter cursorAdapter;

	/**
	 * Starts as MINE, then is overwritten from preferences and may be forced by group
	 * configuration or user level.
	 */
	private RouteCache.ListType listType = RouteCache.ListType.MINE;
	
	/**
	 * Set in onViewCreated; false unless the hosting activity is a MainActivity reporting two
	 * panes.
	 */
	private boolean twoPane;
	private boolean showFinished = true;
	private boolean showCanceled = true;
	private boolean showUntimed = true;
	/**
	 * showDrafts and showClosed also go to the cache before each fetch, not only to the cursor
	 * query.
	 */
	private boolean showDrafts = false;
	private boolean showClosed = false;
	/**
	 * Stays true until the ME_AVAILABLE runnable runs, so the sub-tabs stay hidden until the
	 * user's group is known.
	 */
	private boolean noSchedule = true;
	/**
	 * Route to scroll to on the next updateViews, set from the context menu; selectList resets it
	 * to -1.
	 */
	private long focusRouteId = -1;

	/**
	 * Cursor positions of the first today, future and untimed rows, recomputed by
	 * setupListAdapter; null means the list has no such row.
	 */
	private Integer firstTodayIndex = null;
	private Integer firstFutureIndex = null;
	private Integer firstUntimedIndex = null;
	/**
	 * Once true, updateViews no longer jumps to a section start, so the user's own scrolling is
	 * kept.
	 */
	private boolean hasScrolledFirstTime = false;
	String timePeriodTitle = "?";

	/**
	 * Saved first visible row per list type. A key is present only for a list that has been shown
	 * or restored from preferences, and selectList relies on that to skip the section scroll.
	 */
	private HashMap<RouteCache.ListType, Integer> firstVisibleIndex = new HashMap<RouteCache.ListType, Integer>();
	private CoreServiceConnection core;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflates the layout; the injected view fields are bound later in onViewCreated.
		return inflater.inflate(R.layout.routes, container, false);		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Member injection runs here without views; the injected view fields must wait for
		// onViewCreated.
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
		core = Application.getCore();
	}
		
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(true);
		// Fills the @InjectView fields, which the listener setup below needs.
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);

		myRoutesButton.setOnClickListener(this);
		allRoutesButton.setOnClickListener(this);
		unassignedRoutesButton.setOnClickListener(this);
		
	    swipeLayout.setOnRefreshListener(this);		
	    swipeLayout.setColorScheme(R.color.refresh1, R.color.refresh2, R.color.refresh3,R.color.refresh4);
		
		// The assignment sits inside the condition, so twoPane is written only for a MainActivity
		// host. The value 1 is View.SCROLLBAR_POSITION_LEFT, which moves the scrollbar to the left
		// edge in two-pane layout.
		if (getActivity() instanceof MainActivity && (twoPane = ((MainActivity)getActivity()).isTwoPane())) {
			getListView().setVerticalScrollbarPosition(1);
		}
		// The long-press context menu is offered only in single-pane mode.
		if (!twoPane)
			registerForContextMenu(getListView());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each read uses the field's current value as default, so on a first run the field
		// initializers apply.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		showFinished = prefs.getBoolean("routes_showFinished", showFinished);
		showCanceled = prefs.getBoolean("routes_showCanceled", showCanceled);
		showDrafts = prefs.getBoolean("routes_showDrafts", showDrafts);
		showClosed = prefs.getBoolean("routes_showClosed", showClosed);
		showUntimed = prefs.getBoolean("routes_showUntimed", showUntimed);
	
		String timePeriod = prefs.getString("jobsTimePeriod", "7d");
		String[] values = getResources().getStringArray(R.array.timeperiod_values);
		String[] titles = getResources().getStringArray(R.array.timeperiod_titles);
		// Maps the stored period code to its display title; the loop has no break, so the last
		// match wins, and with no match the title keeps its previous value.
		for (int ix = 0; ix < values.length; ix++) {
			if (timePeriod.equals(values[ix])) {
				timePeriodTitle = titles[ix];
			}
		}
		
		// Indexes are loaded only when stored, which keeps the containsKey checks in selectList
		// and onPause meaningful.
		if (prefs.contains("routes_index_mine"))
			firstVisibleIndex.put(RouteCache.ListType.MINE, prefs.getInt("routes_index_mine", 0));
		if (prefs.contains("routes_index_all"))
			firstVisibleIndex.put(RouteCache.ListType.ALL, prefs.getInt("routes_index_all", 0));
		if (prefs.contains("routes_index_unassigned"))
			firstVisibleIndex.put(RouteCache.ListType.UNASSIGNED, prefs.getInt("routes_index_unassigned", 0));
				
		// valueOf throws on an unknown or stale name; the error is swallowed and listType keeps
		// its current value.
		try {
			listType = RouteCache.ListType.valueOf(prefs.getString("routes_listType", listType.toString()));
		} catch(Throwable e) {}
		
		// When the core service is not bound and the host is some other activity, that activity is
		// closed instead of showing an empty list.
		if (!core.isBound() && getActivity() != null && !(getActivity() instanceof MainActivity)) {
			getActivity().finish();
		}
				
		// Deferred until the core has loaded the current user, because the group configuration,
		// user level and route cache are all read through it.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			@Override
			public void run() {
				// A primary group configured with no_schedule shows every route and hides the
				// sub-tabs; without a primary group, noSchedule ends up false.
				noSchedule = false;
				if (core.client().getMe().getPrimaryGroupId() != null) {
					Group group = core.client().getGroupCache().getGroupById(core.client().getMe().getPrimaryGroupId());
					if (group != null) {
						noSchedule = group.configured("no_schedule");
						if (noSchedule)
							listType = RouteCache.ListType.ALL;
					}
				}
				
				User me = core.client().getMe();
				// Runs after the no_schedule check, so a user whose level ordinal is at or below
				// RESTRICTED always ends on MINE, even in a no_schedule group.
				boolean restricted = me != null && me.getUserLevel() != null && me.getUserLevel().ordinal() <= UserLevel.RESTRICTED.ordinal();
				if (restricted) {
					listType = RouteCache.ListType.MINE;
				}
				RouteSqliteCache cache = (RouteSqliteCache)core.client().getRouteCache();
				if (cache != null) {
					// changeCursor(null) closes the previous adapter's cursor before a new adapter
					// replaces it on each resume.
					if (cursorAdapter != null)
						cursorAdapter.changeCursor(null);
					// autoRequery is false; fresh data arrives only through explicit changeCursor
					// calls in setupListAdapter.
					cursorAdapter = new CursorAdapter(getActivity(), getCursor(), false) {
						@Override
						public View newView(Context context, Cursor cursor, ViewGroup parent) {
							View view = inflater.inflate(R.layout.jobs_listitem, parent, false);
							bindView(view, context, cursor);						
							return view;
						}
						
						@Override
						public void bindView(View view, Context context, Cursor cursor) {
							// Converts the current cursor row to a RouteListEntry and passes its
							// position, which bindView compares with the section indices.
							RoutesFragment.this.bindView(view, new RouteListEntry().fromCursor(cursor), cursor.getPosition());
						}
					};
					setListAdapter(cursorAdapter);		
					selectList(listType);
				}
				// Fetches when the cache is older than FETCH_INTERVAL or empty; with a fresh
				// cache, resuming only re-reads local data.
				if (core.client().isLoggedIn() && cache != null && (cache.getAge() > FETCH_INTERVAL || cache.isEmpty()))
					new FetchRoutesTask().cancelable().execute();
				
				// onCreateOptionsMenu adds no items before the core is ready, so the menu is
				// rebuilt now.
				if (getActivity() != null)
					getActivity().invalidateOptionsMenu();
				
				// Subscribes only after the adapter exists, so event handlers that call
				// setupListAdapter find it; onPause unsubscribes.
				Bus.subscribe(RoutesFragment.this);
			}		
		});		
		Application.trackScreenView(this);
	}
	
	/**
	 * 15 * 60 * 1000 = 900,000, fifteen minutes in milliseconds, compared with the cache age in
	 * onResume.
	 */
	public static final int FETCH_INTERVAL = 15 * 60 * 1000; 
	
	@Override
	public void onPause() {
		// Unsubscribes first so no event reloads the list while the fragment is paused.
		Bus.unsubscribe(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("routes_showFinished", showFinished);
		edit.putBoolean("routes_showCanceled", showCanceled);
		edit.putBoolean("routes_showDrafts", showDrafts);
		edit.putBoolean("routes_showClosed", showClosed);
		edit.putBoolean("routes_showUntimed", showUntimed);
		edit.putString("routes_listType", listType.toString());
		
		// A first visible position of 0 is stored only for a list that already has a saved index
		// and currently shows rows, so an unvisited list keeps its first-time section scroll.
		if (getListView().getFirstVisiblePosition() > 0 || (firstVisibleIndex.containsKey(listType) && getListView().getCount() > 0))
			firstVisibleIndex.put(listType, getListView().getFirstVisiblePosition());
		// Only list types with a saved index are written, so an unvisited list has no key on the
		// next onResume.
		if (firstVisibleIndex.containsKey(RouteCache.ListType.MINE))
			edit.putInt("routes_index_mine", firstVisibleIndex.get(RouteCache.ListType.MINE));
		if (firstVisibleIndex.containsKey(RouteCache.ListType.ALL))
			edit.putInt("routes_index_all", firstVisibleIndex.get(RouteCache.ListType.ALL));
		if (firstVisibleIndex.containsKey(RouteCache.ListType.UNASSIGNED))
			edit.putInt("routes_index_unassigned", firstVisibleIndex.get(RouteCache.ListType.UNASSIGNED));
		
		// commit writes synchronously, so the values are stored before the fragment is paused.
		edit.commit();
		super.onPause();		
	}
	
	private void updateViews() {
		// Can be called from a finished fetch after the view is gone; it returns early then.
		if (getView() == null || core == null || core.client() == null)
			return;
		
		// Defaults to restricted while no user is known, which keeps the sub-tabs hidden.
		boolean restricted = true;
		if (core.client() != null && core.client().getMe() != null) {
			User me = core.client().getMe();
			restricted = me != null && me.getUserLevel() != null && me.getUserLevel().ordinal() <= UserLevel.RESTRICTED.ordinal();
		}
		
		// Sub-tabs appear only for an unrestricted user outside a no_schedule group; the My tab
		// needs do_work in some group, and the Unassigned tab needs do_work or dispatch.
		subTabs.setVisibility(noSchedule || restricted ? View.GONE : View.VISIBLE);
		myRoutesButton.setVisibility(core.client().hasPermissionInAnyGroup("do_work") ? View.VISIBLE : View.GONE);
		unassignedRoutesButton.setVisibility(core.client().hasPermissionInAnyGroup("do_work") || core.client().hasPermissionInAnyGroup("dispatch") ? View.VISIBLE : View.GONE);

		myRoutesButton.setEnabled(true);
		allRoutesButton.setEnabled(true);
		unassignedRoutesButton.setEnabled(true);
		// The button of the list being shown is disabled, marking it as the current tab.
		switch (listType) {
			case MINE:  myRoutesButton.setEnabled(false); break;
			case ALL:  allRoutesButton.setEnabled(false); break;
			case UNASSIGNED: unassignedRoutesButton.setEnabled(false); break;
		}
		
		// A route picked from the context menu takes priority over the section scroll.
		if (focusRouteId > 0)
			scrollToJobId(focusRouteId);
		else if (!hasScrolledFirstTime) {
			// First-time scroll goes to today, else future, else untimed, 100 px from the top. The
			// flag is set only when a section exists, so an empty list tries again on the next
			// call.
			if (firstTodayIndex != null) {
		 		getListView().setSelectionFromTop(firstTodayIndex, 100);
		 		hasScrolledFirstTime = true;
			} else if (firstFutureIndex != null) {
		 		getListView().setSelectionFromTop(firstFutureIndex, 100);
		 		hasScrolledFirstTime = true;
			} else if (firstUntimedIndex != null) {
		 		getListView().setSelectionFromTop(firstUntimedIndex, 100);
		 		hasScrolledFirstTime = true;
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Without the core service and client no items are added; onPrepareOptionsMenu returns
		// under the same condition, so it never looks up missing items.
		if (core == null || core.service() == null || core.client() == null)
			return;
		// Refresh sorts after the other items (order 8) and always shows as an action.
		menu.add(1, MENU_REFRESH, 8, R.string.Update).setIcon(R.drawable.ic_action_refresh).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(1, MENU_CONTENT, 0, R.string.Content).setIcon(android.R.drawable.ic_menu_agenda);		
		menu.add(1, MENU_TIME_PERIOD, 0, R.string.TimePeriod).setIcon(android.R.drawable.ic_menu_day);		
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (core == null || core.service() == null || core.client() == null)
			return;
		User me = core.client().getMe();
		boolean restricted = me != null && me.getUserLevel() != null && me.getUserLevel().ordinal() <= UserLevel.RESTRICTED.ordinal();
		// Restricted users cannot change the content filters or time period.
		if (restricted) {
			menu.findItem(MENU_CONTENT).setVisible(false);
			menu.findItem(MENU_TIME_PERIOD).setVisible(false);
		}
		// Hidden during a fetch and whenever a detail pane is shown.
		menu.findItem(MENU_REFRESH).setVisible(!refreshing && getDetailFragment() == null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_REFRESH:
				new FetchRoutesTask().execute();
				// In two-pane mode the detail fragment is refreshed together with the list.
				if (twoPane && getDetailFragment() != null)
					getDetailFragment().refresh();					
				break;
			case MENU_CONTENT:
				selectContentFilter();					
				break;
			case MENU_TIME_PERIOD:
				selectTimePeriod();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void selectContentFilter() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.Features);		  
		String finished = getString(R.string.JobStateFinished);
		String canceled = getString(R.string.JobStateCanceled);
		String draft = getString(R.string.JobStateDraft);
		String closed = getString(R.string.JobStateClosed);
		String untimed = getString(R.string.JobsSectionUntimed);
		// The order of the items must match the which indices in the click listener: 0 finished, 1
		// canceled, 2 draft, 3 closed, 4 untimed.
		builder.setMultiChoiceItems(new CharSequence[] { finished, canceled, draft, closed, untimed }, 
				new boolean[] {showFinished, showCanceled, showDrafts, showClosed, showUntimed}, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				switch (which) {
					case 0: showFinished = isChecked; break;
					case 1: showCanceled = isChecked; break;
					case 2: showDrafts = isChecked; break;
					case 3: showClosed = isChecked; break;
					case 4: showUntimed = isChecked; break;
				}
				// Each tick re-queries the local cache at once, without a network fetch.
				setupListAdapter();
			}				
		});
		// Only a cancel (back or outside tap) starts a fetch, so a changed drafts or closed choice
		// also reaches the server query through onPreExecute.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (core.client() != null && core.client().isLoggedIn())
					new FetchRoutesTask().execute();		
			}
		});
		builder.show();
	}
	
	private void selectTimePeriod() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		String timePeriod = prefs.getString("jobsTimePeriod", "7d");
		String[] values = getResources().getStringArray(R.array.timeperiod_values);
		String[] titles = getResources().getStringArray(R.array.timeperiod_titles);

		// Stays -1 when the stored code matches no value, so no item is shown checked.
		int selected = -1;
		for (int ix = 0; ix < values.length; ix++) {
			if (timePeriod.equals(values[ix])) {
				selected = ix;
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.pref_jobsTimePeriod);
		builder.setSingleChoiceItems(titles, selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	SharedPreferences.Editor e = prefs.edit();
            	e.putString("jobsTimePeriod", values[which]);
            	e.commit();
            	dialog.dismiss();
            	// Clearing the flag makes the next updateViews, after the fetch, jump to the new
            	// period's first section.
            	hasScrolledFirstTime = false;
            	// The service reloads preferences before the fetch so the newly stored period is
            	// picked up.
            	core.service().loadPreferences();
            	new FetchRoutesTask().execute();		
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
        builder.show();		    
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("CDN.routes", "onActivityResult " + requestCode + " " + resultCode);
		
		// A result code of 1 from the route view switches MainActivity to the status item; the
		// cast assumes that host.
		if (requestCode == REQUEST_VIEW_ROUTE) {
			if (resultCode == 1) {
				((MainActivity)getActivity()).selectItemByTag("status", null);
			}
		} else if (requestCode == REQUEST_SCHEDULE) {
			// Returning from scheduling re-queries the cache, which may have changed.
			setupListAdapter();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
    /**
     * Linear scan over adapter ids; it stops at the first match and does nothing for ids of zero
     * or less.
     */
    private void scrollToJobId(long jobId) {
    	if (jobId > 0) {
	    	for (int ix = 0; ix < getListAdapter().getCount(); ix++)
	    		if (getListAdapter().getItemId(ix) == jobId) {
	    	        getListView().smoothScrollToPosition(ix);
	    	        break;
	    		}
    	}
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d("CDN.routes", "Click item " + position + " id " + id);
		// Rows with a negative id open the time-period picker instead of a route.
		if (id >= 0) {
			if (getActivity() instanceof MainActivity && ((MainActivity)getActivity()).isTwoPane()) {
				// Two-pane mode shows the route in the detail pane and rebinds rows so the
				// active-item arrows update; single pane starts RouteViewActivity.
				cursorAdapter.notifyDataSetChanged();
				RouteViewFragment jobViewFrag = new RouteViewFragment();
				Bundle bundle = new Bundle();
				bundle.putBoolean("twoPane", true);
				bundle.putLong("routeId", id);
				jobViewFrag.setArguments(bundle);   
				((MainActivity)getActivity()).hintDetailFragment();
				((MainActivity)getActivity()).showDetailFragment(jobViewFrag);
			} else {
				Intent intent = new Intent(getActivity(), RouteViewActivity.class);
				intent.putExtra("routeId", id);
				startActivityForResult(intent, REQUEST_VIEW_ROUTE);
			}
		} else {
			selectTimePeriod();
		}
	}
	
	@EventHandler
	public void handlePollerUpdate(PollerUpdatedCache update) {
        Log.d("CDN.routes", "Poller updated " + update.getEntityClass());
		// Focus is set on the poller for every update, but the list reloads only for Route
		// updates.
		update.getPoller().setFocus(Route.class);
		if (Route.class.equals(update.getEntityClass())) {
        	Log.i("CDN.routes", "Poller update - reload list");
			reloadList();
		}
    }
	@EventHandler(matchType=Route.class)
	public void handlePushUpdate(final PushEntityUpdate<Route> update) {
        Log.i("CDN.routes", "Push update - reload list");
		reloadList();
	}

	@EventHandler
	public void handleGroupMembershipsChanged(final GroupMembershipsChanged changed) {
        Log.i("CDN.routes", "Group memberships changed - reload list");
        // Rebuilds from the cache, then onRefresh fetches again, since permissions and tab
        // visibility depend on memberships.
        reloadList();
        onRefresh();
	}

	public void reloadList() {
		setupListAdapter();
	}
	
	private void setupListAdapter() {
		if (getActivity() == null)
			return;
		// Indices are cleared before the scan so stale positions never mark headers on the new
		// cursor.
		firstUntimedIndex = null;
		firstFutureIndex = null;
		firstTodayIndex = null;
		if (cursorAdapter != null) {
			// Puts the adapter back if another one replaced it.
			if (getListAdapter() != cursorAdapter)
				setListAdapter(cursorAdapter);
			cursorAdapter.changeCursor(getCursor());
			
			if (getListAdapter().getCount() == 0) {
				String noMessagesText = getString(R.string.NoRoutes);
				((TextView)getView().findViewById(android.R.id.empty)).setText(noMessagesText);
				((TextView)getView().findViewById(android.R.id.empty)).invalidate();
				
			} else {
				
				Date startOfToday = WorkReportsFragment.startOfToday();
				Date startOfTomorrow = WorkReportsFragment.startOfTomorrow();
				Cursor cursor = cursorAdapter.getCursor();
				// Section scan. Example: rows yesterday, today 10:00, tomorrow and one with
				// startTime 0 give today=1, future=2, untimed=3. Before any today row, the first
				// row at or after now counts as future; after one, future starts at tomorrow. The
				// scan leaves the cursor at the end, which is harmless because the adapter moves
				// it to each row's position when binding.
				if (cursor.moveToFirst()) {
					do {
						long startTime = cursor.getLong(cursor.getColumnIndex("startTime"));
						if (firstTodayIndex == null && startTime > 0 && startTime >= startOfToday.getTime() && startTime < startOfTomorrow.getTime()) {
							firstTodayIndex = cursor.getPosition();
						} else if (firstTodayIndex == null && firstFutureIndex == null && startTime > 0 && startTime >= System.currentTimeMillis()) {
							firstFutureIndex = cursor.getPosition();
						} else if (firstTodayIndex != null && firstFutureIndex == null && startTime > 0 && startTime >= startOfTomorrow.getTime()) {
							firstFutureIndex = cursor.getPosition();
						} else if (firstUntimedIndex == null && startTime <= 0) {
							firstUntimedIndex = cursor.getPosition();
						}
					} while (cursor.moveToNext());
				}
			}			
			
			// Rebinds rows so the new section headers are drawn.
			cursorAdapter.notifyDataSetChanged();
		}
	}
	
	private void bindView(View view, RouteListEntry entry, int position) {
		ImageView selectedIcon = (ImageView)view.findViewById(R.id.selectedIcon);
		if (selectedIcon != null) selectedIcon.setVisibility(View.GONE);
		
		TextView timeText = (TextView) view.findViewById(R.id.JobsListTimeText);
		TextView titleText = (TextView) view.findViewById(R.id.JobsListTitleText);
		// Row views are recycled, so typeface and colour are reset before the branches below,
		// which set them only in some cases.
		titleText.setTypeface(Typeface.DEFAULT);
		titleText.setTextColor(Color.BLACK);		
		
		titleText.setText(entry.title);
		// Falls back to the untitled label when the entry's title is empty or null.
		if (titleText.length() == 0)
			titleText.setText(R.string.UntitledRoute);

		if (entry.startTime != null) {
			// "00:00" is stripped so midnight times show only the date; if nothing is left, the
			// time field is hidden.
			timeText.setText(Formatting.date(entry.startTime, new Date(), false).replace("00:00", ""));
			timeText.setVisibility(timeText.getText().length() > 0 ? View.VISIBLE : View.GONE);
		} else {
			timeText.setVisibility(View.GONE);
		}
		
		TextView line1Text = (TextView) view.findViewById(R.id.JobsListLine1);
		TextView line2Text = (TextView) view.findViewById(R.id.JobsListLine2);
	
		// Example: distance absent and 45 minutes gives " 45 min", trimmed to "45 min"; 90 minutes
		// goes through Formatting.durationMinutes instead.
		String info = "";
		if (entry.totalDistance != null && entry.totalDistance > 0)
			info += Formatting.range(entry.totalDistance);
		if (entry.totalDuration > 0) {
			info += " ";
			if (entry.totalDuration < 60)
				info += entry.totalDuration + " min";
			else
				info += Formatting.durationMinutes(entry.totalDuration);
		}
		line1Text.setText(info.trim());
		line2Text.setVisibility(View.GONE);

		TextView stateText = (TextView)view.findViewById(R.id.JobStateText);
		View innerLayout = view.findViewById(R.id.JobsListInnerLayout);
		// On the MINE list the colour and label come from the user's own resource state; otherwise
		// from the route's state. ASSIGNED uses a drawable rather than a flat colour.
		if (listType == RouteCache.ListType.MINE && entry.myState != null) {
			if (WorkResourceState.ASSIGNED.equals(entry.myState))
				innerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_assigned_job));
			else
				innerLayout.setBackgroundColor(JobsFragment.colorForResourceState(entry.myState));
			stateText.setText(Translations.jobResourceState(getActivity(), entry.myState));
		} else {
			if (WorkState.ASSIGNED.equals(entry.state))
				innerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_assigned_job));
			else
				innerLayout.setBackgroundColor(JobsFragment.colorForState(entry.state));
			stateText.setText(Translations.jobState(getActivity(), entry.state));
		}

		// Precedence: the current route is bold, else draft or closed is grey, else a late route
		// is bold red. On MINE, the user's own lateness also counts.
		if (core.client() != null && core.client().getRouteCache().getCurrentRoute() != null && entry.uuid.equals(core.client().getRouteCache().getCurrentRoute().getUuid())) {
			// The current route is shown bold, never greyed out
			titleText.setTypeface(Typeface.DEFAULT_BOLD);
		} else if (WorkState.DRAFT.equals(entry.state) || WorkState.CLOSED.equals(entry.state)) {
			titleText.setTextColor(Color.GRAY);
		} else if (entry.late() || (listType == RouteCache.ListType.MINE && entry.iAmLate())) {
			// Show as bold and red
			titleText.setTypeface(Typeface.DEFAULT_BOLD);
			titleText.setTextColor(Color.rgb(0xB9, 0x4A, 0x48));
		}
		
		// INVISIBLE keeps the job-number slot's space so the layout stays aligned.
		view.findViewById(R.id.JobNoText).setVisibility(View.INVISIBLE);
		
		TextView sectionHeader = (TextView)view.findViewById(R.id.JobsListSectionHeader);
		// At most one header per row; if indices coincide, today wins over future and future over
		// untimed.
		sectionHeader.setVisibility(View.GONE);
		if (firstTodayIndex != null && position == firstTodayIndex.intValue()) {
			sectionHeader.setText(R.string.RoutesSectionToday);
			sectionHeader.setVisibility(View.VISIBLE);
		} else if (firstFutureIndex != null && position == firstFutureIndex.intValue()) {
			sectionHeader.setText(R.string.RoutesSectionFuture);
			sectionHeader.setVisibility(View.VISIBLE);
		} else if (firstUntimedIndex != null && position == firstUntimedIndex.intValue()) {
			sectionHeader.setText(R.string.RoutesSectionUntimed);
			sectionHeader.setVisibility(View.VISIBLE);
		}
		
		RouteViewFragment jobViewFrag = getDetailFragment();
		// The arrow marks the row whose id matches the route in the detail pane.
		view.findViewById(R.id.active_item_arrow).setVisibility(jobViewFrag != null && jobViewFrag.getRoute() != null && jobViewFrag.getRoute().getId() == getListAdapter().getItemId(position) ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onClick(View view) {
		// Saves the current position before switching, so coming back restores it.
		firstVisibleIndex.put(listType, getListView().getFirstVisiblePosition());
		int id = view.getId();
		if (id == R.id.MyRoutesButton) {
			selectList(RouteCache.ListType.MINE);
		} else if (id == R.id.AllRoutesButton) {
			selectList(RouteCache.ListType.ALL);
		} else if (id == R.id.UnassignedRoutesButton) {
			selectList(RouteCache.ListType.UNASSIGNED);
		}
	}
	
	void selectList(RouteCache.ListType listType) {
		this.listType = listType;
		
		// A list visited before is restored to its saved position instead of the first-time scroll
		focusRouteId = -1;
		// A list with a saved index skips the section scroll; its saved position is applied below.
		hasScrolledFirstTime = firstVisibleIndex.containsKey(listType);
		
		// Before the view and core exist only the list type is stored; the ME_AVAILABLE runnable
		// calls selectList again later.
		if (getView() == null || core == null || core.client() == null) {
            return;
		}
		
		setupListAdapter();
		updateViews();

        // Runs after updateViews, whose section scroll was skipped because the flag was set above,
        // so the saved row ends up at the top.
        if (firstVisibleIndex.containsKey(this.listType)) {
            Log.d("CDN.jobs", "First visible index " + this.listType + " " + firstVisibleIndex.get(this.listType));
            getListView().setSelectionFromTop(firstVisibleIndex.get(this.listType), 0);                            

        }
		
		myRoutesButton.setEnabled(true);
		allRoutesButton.setEnabled(true);
		unassignedRoutesButton.setEnabled(true);
		switch (this.listType) {
			case MINE:  myRoutesButton.setEnabled(false); break;
			case ALL:  allRoutesButton.setEnabled(false); break;
			case UNASSIGNED: unassignedRoutesButton.setEnabled(false); break;
		}

	}

	private Cursor getCursor() {
        Log.d("CDN.jobs", "getCursor " + listType);
		// The filter flags become the cache query; each call opens a new cursor, which
		// changeCursor then takes over.
		return ((RouteSqliteCache)core.client().getRouteCache()).getCursor(listType, showUntimed, false, showFinished, showCanceled, showDrafts, showClosed);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {		
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The cast assumes the menu came from the list view, registered only in single-pane mode.
		if (info != null) {
			long id = info.id;
			Route route = core.client().getRouteCache().getById(id);
			menu.setHeaderTitle(route.getTitleExtended());
			RouteResource routeResource = route.getResource(core.client().getMe());

			menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_SHOW_DETAILS, 0, R.string.ShowDetails);
			
			// Offer to set as current only for published, open, scheduled routes that aren't already current
			if (route.published() && route.getState() != WorkState.CLOSED && routeResource != null && routeResource.scheduled() && (core.client().getRouteCache().getCurrentRoute() == null || !core.client().getRouteCache().getCurrentRoute().getId().equals(route.getId())))
				menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_SET_AS_CURRENT, 0, R.string.SetAsCurrent);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returning false lets other fragments handle their own context items.
		if (item.getGroupId() != CONTEXT_MENU_GROUP)
			return false;
		long id = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).id;
		Route route = core.client().getRouteCache().getById(id);
		// Remembered so the next updateViews scrolls back to this route.
		focusRouteId = route.getId();

		switch (item.getItemId()) {
			case CONTEXT_MENU_SHOW_DETAILS:
				Intent intent = new Intent(getActivity(), RouteViewActivity.class);
				intent.putExtra("routeId", route.getId());
				startActivity(intent);
				break;
			case CONTEXT_MENU_SET_AS_CURRENT:
				((MainActivity)getActivity()).selectItemByTag("status", null);
				if (core != null && core.service() != null)
					core.service().setCurrentRoute(route);
				break;
			default:
				break;
		}		
		return super.onContextItemSelected(item);
	}
	
	private RouteViewFragment getDetailFragment() {
		// Single pane has no detail fragment; otherwise the cast assumes a MainActivity host
		// showing a RouteViewFragment.
		if (!twoPane)
			return null;
		return (RouteViewFragment)((MainActivity)getActivity()).getDetailFragment();
	}

	@Override
	public void onRefresh() {
		// Same as the refresh menu item: fetch routes and refresh any open detail pane.
		new FetchRoutesTask().execute();
		if (twoPane && getDetailFragment() != null)
			getDetailFragment().refresh();					
	}
	
	/**
	 * Shows the spinner and hides the refresh item while running, fetches into the route cache off
	 * the main thread, then re-queries and redraws the list.
	 */
	private class FetchRoutesTask extends BackgroundTask {
		
		/**
		 * Captured when the task is created, so core.client() must already exist then.
		 */
		private RouteCache cache = core.client().getRouteCache();

		public FetchRoutesTask() {
			super(RoutesFragment.this.getActivity());
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The flag is set before invalidateOptionsMenu so onPrepareOptionsMenu hides the
			// refresh item.
			refreshing = true;
			if (RoutesFragment.this.getActivity() != null) {
				swipeLayout.setRefreshing(true);
				RoutesFragment.this.getActivity().invalidateOptionsMenu();
			}
			// The current drafts and closed filters decide what the fetch asks for.
			cache.setIncludeClosed(showClosed);
			cache.setIncludeDrafts(showDrafts);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				cache.fetch();
			} catch (Exception e) {
		        Log.e("CDN.routes", "Exception fetching routes", e);
				// Failures are logged and stored in the inherited errorMessage; onPostExecute
				// still reloads from whatever the cache holds.
				errorMessage = ErrorMessages.format(RoutesFragment.this.getActivity(), R.string.FailedToFetchRoutes, e, false);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (cache != null)
		        Log.d("CDN.routes", "Got " + cache.size() + " routes");
			// Re-queries before updateViews so the first-time scroll uses the fresh section
			// indices.
			setupListAdapter();
			updateViews();
			refreshing = false;
			if (RoutesFragment.this.getActivity() != null) {
				swipeLayout.setRefreshing(false);
				RoutesFragment.this.getActivity().invalidateOptionsMenu();
			}
		}
	}
}
