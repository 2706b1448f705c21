/*
 * Shows work reports from the local SQLite cache as a list sectioned by date, with filters,
 * search, new-report creation from templates and bulk attest or delete. onCreate restores the
 * chosen list and content filters from preferences. onViewCreated waits for the core service to
 * know the current user, then builds the cursor adapter and calls reloadList. reloadList picks the
 * data source (submitted search results or a cursor), finds the section boundaries that bindView
 * reads when drawing rows, and refreshes the hour summary and the list-picker button.
 * FetchWorkReportsTask, poller events and group changes refresh the cache and then call reloadList
 * again. The static searchQuery, searchResult and scrollPosition outlive any one fragment
 * instance, and the static addReport flow can also be started from other screens.
 */
package se.talromex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.HideKeyboardOnScrollListener;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.cache.WorkReportListEntry;
import net.talromex.android.core.cache.WorkReportSqliteCache;
import net.talromex.android.core.event.GroupMembershipsChanged;
import net.talromex.android.core.event.PollerUpdatedCache;

import roboguice.RoboGuice;
import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;

import se.talromex.common.UserLevel;
import se.talromex.common.WorkReportType;
import se.talromex.common.WorkState;
import se.talromex.core.client.cache.WorkReportCache;
import se.talromex.core.client.cache.WorkReportCache.WorkReportList;
import se.talromex.core.client.cache.WorkReportCache.WorkStats;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.GroupMembership;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.eb.Bus;
import se.talromex.eb.EventHandler;
import se.talromex.restclient.RestClientException;

public class WorkReportsFragment extends RoboListFragment implements View.OnClickListener,
	SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Maximum cache age in milliseconds (900,000 ms = 15 minutes). It is compared with the cache's
	 * getAge() to decide whether a fetch is needed when the list first opens.
	 */
	public static final int FETCH_INTERVAL = 900000; // 15 min

	/**
	 * Single request code for every editor or viewer this screen starts; onActivityResult only
	 * opens the returned report in the detail pane for this code.
	 */
	private static final int REQUEST_WORK_REPORT = 1;

	/**
	 * Every context-menu and action-mode item is added in this group, and onContextItemSelected
	 * ignores items from any other group.
	 */
	private static final int CONTEXT_MENU_GROUP = 103;
	private static final int CONTEXT_MENU_EDIT = 1001;
	private static final int CONTEXT_MENU_DELETE = 1002;
	private static final int CONTEXT_MENU_SHOW_JOB = 1003;
	private static final int CONTEXT_MENU_ATTEST = 1004;
	
	/**
	 * Item ids for the options menu, dispatched in onOptionsItemSelected and looked up with
	 * findItem in onPrepareOptionsMenu.
	 */
	public static final int MENU_ADD = 1002;
	public static final int MENU_ADD_FROM_TEMPLATE = 1003;
	public static final int MENU_ADD_ABSENCE = 1007;
	public static final int MENU_REFRESH = 1001;
	public static final int MENU_CONTENT = 1006;
	public static final int MENU_TIME_PERIOD = 1005;
	public static final int MENU_SEARCH = 1004;
	
	/**
	 * Static, so an active search outlives a recreated fragment. While a query is typed or results
	 * are held, poller updates skip reloading and onPause keeps the saved scroll position. A
	 * non-null searchResult makes reloadList show searchResultAdapter instead of the cursor.
	 */
	private static String searchQuery;
	private static List<WorkReport> searchResult;

	private CoreServiceConnection core;
	/**
	 * True while a FetchWorkReportsTask runs; onPrepareOptionsMenu hides the refresh item during
	 * that time.
	 */
	private boolean refreshing = false;
	private MenuItem searchMenuItem;

	/**
	 * Cursor positions of the first row in each date section, or null when a section has no rows.
	 * reloadList recomputes them on every reload, and bindView shows a section header only at
	 * these exact positions.
	 */
	private Integer firstTodayIndex, firstTomorrowIndex, firstYesterdayIndex, firstThisWeekIndex,
			firstThisMonthIndex, firstOlderIndex;
	/**
	 * When true, finished reports cannot be edited, deleted or attested. It is set from the
	 * primary group's configuration only when the user lacks the alter_work_reports permission
	 * there.
	 */
	private boolean lockFinishedReports = false;
	/**
	 * Hides the add actions and the "add a report" hint in the empty-list text.
	 */
	private boolean noAdHocReports = false;
	private CursorAdapter cursorAdapter;

	/**
	 * Prefixes each row title with month and day; a report dated 14 March gets the title "03-14
	 * <title>".
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");

	/**
	 * Set once the list has jumped to a saved position or a date section, so later reloads within
	 * the same view leave the user's scroll alone.
	 */
	private boolean hasScrolled = false;
	private boolean twoPane;
	/**
	 * Static first visible row. It is saved in onPause and when a search starts, restored in
	 * onViewCreated, and set to -1 when a new list is chosen so that reloadList scrolls to the
	 * most recent section.
	 */
	private static int scrollPosition;
	
	/**
	 * Content filters passed to every cache cursor. The first three are stored in preferences in
	 * onPause; showStaffLedger is passed through but not stored.
	 */
	private boolean showClosed = true;
	private boolean showInvoiced = true;
	private boolean showAttested = true;
	private boolean showStaffLedger = false;
	
	/**
	 * The list being shown. listObjectId holds the user, group or customer id for those list
	 * types, and listObjectString holds the label for LABEL.
	 */
	private WorkReportList listType = WorkReportList.MY_REPORTS;
	private Long listObjectId;
	private String listObjectString;

	/**
	 * Loaded in onCreate only on API 11 and later; they animate the visible rows when multi-select
	 * mode starts.
	 */
	private Animation slideSelectFromLeft;
	private Animation slideFromLeft;

	/**
	 * Injected in onCreate through injectMembersWithoutViews, so it is available before any view
	 * exists.
	 */
	@Inject
	private LayoutInflater inflater;
	
	/**
	 * View fields are injected in onViewCreated by injectViewMembers and are null before that
	 * call.
	 */
	@InjectView(R.id.WorkHoursText)
	TextView workHoursText;

	@InjectView(R.id.SelectListButton)
	Button selectListButton;

	@InjectView(android.R.id.empty)
	TextView emptyText;

	@InjectView(R.id.swipeRefreshLayout)
	SwipeRefreshLayout swipeLayout;
	
	/**
	 * Round floating add buttons, looked up only on API 21 and later; on older versions they stay
	 * null and creation goes through the menu items.
	 */
	ImageButton addButton;
	
	ImageButton addAbsenceButton;

	/**
	 * Inflates the layout and, on API 21+, gives both floating buttons an oval outline sized from
	 * dimension resources. A tap adds a report with the default template; a long press forces the
	 * template chooser.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.workreports, container, false);
		if (Build.VERSION.SDK_INT >= 21)
		{
			addButton = (ImageButton)view.findViewById(R.id.addButton);
			if (addButton != null)
			{
				ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
					@Override
					public void getOutline(View view, Outline outline) {
						int diameter = getResources().getDimensionPixelSize(R.dimen.round_button_diameter);
						outline.setOval(0, 0, diameter, diameter);
					}
				};
				// The outline reads its diameter from resources each time it is computed, so the
				// shadow shape follows the configured button size.
				addButton.setOutlineProvider(viewOutlineProvider);				
			}
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addReport(WorkReportsFragment.this, false, false, REQUEST_WORK_REPORT);
				}
			});
			addButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// selectTemplate true makes addReport show the chooser even when a default
					// template exists.
					addReport(WorkReportsFragment.this, false, true, REQUEST_WORK_REPORT);
					return true;
				}				
			});
			// Starts hidden; onPrepareOptionsMenu shows it only when the matching menu item was
			// created.
			addButton.setVisibility(View.GONE);
			addAbsenceButton = (ImageButton)view.findViewById(R.id.addAbsenceButton);
			checkPermissionForAbsenceFeature();
			if (addAbsenceButton != null)
			{
				ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
					@Override
					public void getOutline(View view, Outline outline) {
						int diameter = getResources().getDimensionPixelSize(R.dimen.round_secondary_button_diameter);
						outline.setOval(0, 0, diameter, diameter);
					}
				};
				addAbsenceButton.setOutlineProvider(viewOutlineProvider);				
			}
			addAbsenceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addReport(WorkReportsFragment.this, true, false, REQUEST_WORK_REPORT);
				}
			});
			addAbsenceButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					addReport(WorkReportsFragment.this, true, true, REQUEST_WORK_REPORT);
					return true;
				}				
			});
			// Hidden here regardless of the feature check above; onPrepareOptionsMenu makes it
			// visible when the absence menu item exists.
			addAbsenceButton.setVisibility(View.GONE);
		}
		// A fresh view should scroll to a date section again on its first reload.
		hasScrolled = false;
		return view;
	}

	/**
	 * Takes the shared core connection and injects non-view members now, because the view
	 * hierarchy does not exist yet. It then restores the list choice and filters saved by onPause.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		core = Application.getCore();
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		this.showClosed = prefs.getBoolean("reports_showClosed", this.showClosed);
		this.showInvoiced = prefs.getBoolean("reports_showInvoiced", this.showInvoiced);
		this.showAttested = prefs.getBoolean("reports_showAttested", this.showAttested);
		// WorkReportList.valueOf throws IllegalArgumentException if the stored name matches no
		// enum constant; when the key is absent, the MY_REPORTS default stays.
		if (prefs.contains("reports_list"))
			this.listType = WorkReportList.valueOf(prefs.getString("reports_list", this.listType.name()));
		if (prefs.contains("reports_list_id"))
			this.listObjectId = prefs.getLong("reports_list_id", -1);
		if (prefs.contains("reports_list_object_string"))
			this.listObjectString = prefs.getString("reports_list_object_string", null);
		
		if (Build.VERSION.SDK_INT >= 11)
		{
			slideFromLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_from_left);
			slideSelectFromLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_from_left_select);
		}
	}

	/**
	 * Sets up the list, the button and the swipe refresh, then defers all data work until the core
	 * service reports ME_AVAILABLE, since the adapter, permissions and user level all depend on
	 * the current user.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		setHasOptionsMenu(true);
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);

		// Two-pane mode can only come from MainActivity; any other host is treated as single pane.
		if (this.getActivity() instanceof MainActivity)
		{
			twoPane = ((MainActivity)getActivity()).isTwoPane();
			if (twoPane)
				getListView().setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		}
		
		// The long-press context menu is registered only in single pane; two-pane mode relies on
		// the multi-select action mode alone.
		if (!twoPane)
			registerForContextMenu(getListView());

		selectListButton.setOnClickListener(this);
		workHoursText.setVisibility(View.GONE);
		
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(R.color.refresh1,
			R.color.refresh2,
			R.color.refresh3,
			R.color.refresh4);
		
		// Without a bound service, a host that is not MainActivity is finished. The init-state
		// callback below is still registered either way.
		if (!core.isBound())
		{
			if (getActivity() != null && !(getActivity() instanceof MainActivity))
				getActivity().finish();
		}

		// The body runs when the core reaches the ME_AVAILABLE init state, which may be some time
		// after the view is created.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			@Override
			public void run()
			{
				// autoRequery is false, so the cursor is refreshed only by changeCursor in
				// reloadList. Both adapter methods hand rendering to the fragment's bindView with
				// the cursor position, the same path the search adapter uses.
				cursorAdapter = new CursorAdapter(getActivity(), getCursor(), false)
				{
					@Override
					public View newView(final Context context, final Cursor cursor, ViewGroup parent)
					{
						View view = inflater.inflate(R.layout.workreports_listitem, parent, false);
						bindView(view, context, cursor);
						return view;
					}

					@Override
					public void bindView(View view, Context context, Cursor cursor)
					{
						WorkReportListEntry report = new WorkReportListEntry().fromCursor(cursor);
						WorkReportsFragment.this.bindView(view, report, cursor.getPosition());
					}
				};
				setListAdapter(cursorAdapter);

				// Lock and no-ad-hoc settings come from the primary group's configuration only if
				// the user cannot alter reports there. lockFinishedReports is reset first, so
				// having the permission clears it.
				lockFinishedReports = false;
				Group primaryGroup = core.client().getPrimaryGroup();
				if (primaryGroup != null && !core.service().hasGroupPermission(primaryGroup.getId(), "alter_work_reports"))
				{
					lockFinishedReports = primaryGroup.configured("lock_finished_reports");
					noAdHocReports = primaryGroup.configured("no_adhoc_reports");
				}

				User me = core.client().getMe();
				// Compares enum ordinals, so every user level declared at or before RESTRICTED
				// counts as limited. Limited users are forced onto their own reports.
				boolean limitedPermission = me != null && me.getUserLevel() != null
					&& me.getUserLevel().ordinal() <= UserLevel.RESTRICTED.ordinal();
				if (limitedPermission)
				{
					listType = WorkReportList.MY_REPORTS;
					listObjectId = null;
				}
				
				reloadList();
				// Restores the row saved by onPause only when the new list has rows; hasScrolled
				// then stops reloadList from jumping to a date section.
				if (scrollPosition > 0 && cursorAdapter.getCount() > 0)
				{
					getListView().setSelectionFromTop(scrollPosition, 0);
					hasScrolled = true;
				}
				if (getArguments() != null)
				{
					// An "add" action argument opens the new-report flow once; removing the key
					// keeps a recreated fragment from opening it again.
					if (getArguments().containsKey("action") && getArguments().getString("action").equals("add"))
						addReport(WorkReportsFragment.this, false, false, REQUEST_WORK_REPORT);
					getArguments().remove("action");
				}

				Log.d("CDN.workReports", "age "+(core.client().getWorkReportCache().getAge() / 1000) + " more than 900?");
				// Fetches when the cache is older than FETCH_INTERVAL or empty. For example, an
				// age of 1,000,000 ms exceeds 900,000 and triggers a fetch. An empty cache shows a
				// cancelable progress dialog, since there is nothing to show yet; otherwise only
				// the swipe indicator runs.
				if (core.client().getWorkReportCache().getAge() > FETCH_INTERVAL || core.client().getWorkReportCache().isEmpty())
				{
					if (core.client().getWorkReportCache().isEmpty())
						new FetchWorkReportsTask().progressDialog(getString(R.string.FetchingWorkReports)).cancelable().execute();
					else
						new FetchWorkReportsTask().execute();
				}
				// Rebuilds the menu now that the user, permissions and noAdHocReports are known.
				if (getActivity() != null)
					getActivity().invalidateOptionsMenu();
				
				// Multi-select with a contextual action bar drives bulk attest and delete through
				// actionModeCallback.
				if (Build.VERSION.SDK_INT >= 11)
				{
					getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
					getListView().setMultiChoiceModeListener(actionModeCallback);
				}
			}
		});
	}

	/**
	 * Shows the absence button only when the current user has the "absence" feature. It returns
	 * without change if the button, the core or the user is not available yet.
	 */
	private void checkPermissionForAbsenceFeature()
	{
		if (this.addAbsenceButton == null || this.core == null || this.core.client() == null || this.core.client().getMe() == null)
			return;
		User me = this.core.client().getMe();
		this.addAbsenceButton.setVisibility(me.hasFeature("absence") ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Returns the cache cursor for the current list and filters. A list type that needs an object
	 * falls back to ALL_REPORTS, and the listType field itself is changed, when both the id and
	 * the string are null; for example, GROUP with no id becomes ALL_REPORTS.
	 */
	private Cursor getCursor()
	{
		switch (listType)
		{
		case ALL_REPORTS:
		case MY_REPORTS:		
		case ORDERED_BY_ME:
			break;
		default:
			if (this.listObjectId == null && this.listObjectString == null)
				this.listType = WorkReportList.ALL_REPORTS;
			break;
		}
		// The cast requires the client's work report cache to be the SQLite implementation, which
		// provides cursors.
		return  ((WorkReportSqliteCache)core.client().getWorkReportCache())
			.getCursor(this.listType, this.listObjectId, this.listObjectString, 
					this.showClosed, this.showInvoiced, this.showAttested, 
					this.showStaffLedger);		
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Bus.subscribe(this);
		
		Application.trackScreenView(this);
	}

	/**
	 * Records the scroll row only when no search is active, so an offset in a filtered list never
	 * replaces the position in the full list. It then saves the list choice and filters for
	 * onCreate to restore.
	 */
	@Override
	public void onPause()
	{
		Bus.unsubscribe(this);
		if ((searchQuery == null || searchQuery.length() == 0) && searchResult == null)
			if (cursorAdapter != null && cursorAdapter.getCount() > 0)
				scrollPosition = getListView().getFirstVisiblePosition();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("reports_showClosed", this.showClosed);
        editor.putBoolean("reports_showInvoiced", this.showInvoiced);
        editor.putBoolean("reports_showAttested", this.showAttested);
		editor.putString("reports_list", this.listType.name());
		// Keys are removed when null, so onCreate's contains() checks leave the fields null
		// instead of restoring stale values.
		if (this.listObjectId != null)
			editor.putLong("reports_list_id", this.listObjectId);
		else
			editor.remove("reports_list_id");
		if (this.listObjectString != null)
			editor.putString("reports_list_object_string", this.listObjectString);
		else
			editor.remove("reports_list_object_string");
		// apply() writes asynchronously, so onPause does not wait for disk.
		editor.apply();
		
		super.onPause();
	}

	/**
	 * Asks the poller to focus on work reports on every update it sends, then reacts only to work
	 * report updates. Reloading is skipped during a search so typed or submitted results are not
	 * replaced underneath the user.
	 */
	@EventHandler
	public void handlePollerUpdate(PollerUpdatedCache update)
	{
		update.getPoller().setFocus(WorkReport.class);
		if (!WorkReport.class.equals(update.getEntityClass()))
			return;

		if ((searchQuery == null || searchQuery.length() == 0) && searchResult == null)
		{
			Log.i("CDN.workReports", "Poller update - reload list");
			reloadList();
		}
	}

	/**
	 * Reloads right away from the cache, then starts a fetch through onRefresh, which reloads
	 * again when the fetch finishes.
	 */
	@EventHandler
	public void handleGroupMembershipsChanged(GroupMembershipsChanged change)
	{
		Log.i("CDN.workReports", "Group memberships changed - reload list");
		reloadList();
		onRefresh();
	}

	/**
	 * Rebuilds everything the list shows. It returns early unless the fragment is attached and the
	 * current user is known. Submitted search results take priority over the cursor. For the
	 * cursor it finds the section starts, sets the empty text and does the one-time auto-scroll.
	 * Both paths then feed the hour summary and the list-picker label.
	 */
	public void reloadList()
	{
		if (getActivity() == null)
			return;
		if (!isAdded())
			return;
		if (core.client() == null)
			return;
		if (core.client().getMe() == null)
			return;
		
		// Cleared first so that the search-result path, which does not compute sections, draws no
		// headers.
		firstTodayIndex = null;
		firstTomorrowIndex = null;
		firstYesterdayIndex = null;
		firstThisWeekIndex = null;
		firstThisMonthIndex = null;
		firstOlderIndex = null;

		WorkReportSqliteCache cache = (WorkReportSqliteCache) core.client().getWorkReportCache();
		
		WorkStats stats = null;
		if (searchResult != null)
		{
			// The adapter is swapped only when it differs, so the list does not reset when the
			// same adapter is already set.
			if (getListAdapter() != searchResultAdapter)
				setListAdapter(searchResultAdapter);
			stats = WorkReportCache.sumStatsForReports(searchResult);
		}
		else if (cursorAdapter != null)
		{
			// When every cached report belongs to the user, other list types show the same rows,
			// so the view drops back to MY_REPORTS.
			if (cache.isAllReportsMine())
				listType = WorkReportList.MY_REPORTS;

			if (getListAdapter() != cursorAdapter)
				setListAdapter(cursorAdapter);
			
			// A leading '#' is stripped from the stored static query itself; "#42" becomes "42"
			// and stays that way for later reloads.
			if (searchQuery != null && searchQuery.length() > 0 && searchQuery.startsWith("#"))
				searchQuery = searchQuery.substring(1);
			// An empty query uses the normal filtered cursor; otherwise the cache's search-filter
			// cursor narrows the current list by the query.
			if (searchQuery == null || searchQuery.length() <= 0)
				cursorAdapter.changeCursor(this.getCursor());
			else
				cursorAdapter.changeCursor(cache
						.getSearchFilterCursor(this.listType, this.listObjectId, this.listObjectString,
								searchQuery));
			Cursor cursor = cursorAdapter.getCursor();

			// Boundaries are computed once per reload from local midnight. tomorrowEnd is
			// tomorrowStart plus 86,400,000 ms, a fixed 24 hours.
			Date todayStart = startOfToday();
			Date tomorrowStart = startOfTomorrow();
			Date weekStart = startOfThisWeek();
			Date monthStart = startOfThisMonth();
			Date yesterdayStart = startOfYesterday();
			Date tomorrowEnd = new Date(tomorrowStart.getTime() + (1000L * 60 * 60 * 24));

			// Scans every row and records the first position that falls into each range: tomorrow,
			// today, yesterday, [weekStart, yesterdayStart), [monthStart, weekStart), and before
			// monthStart. Rows with a workDate of 0 or less never mark a section. On a Monday,
			// weekStart equals todayStart, so the this-week range is empty and that header never
			// appears; on the 1st of a month the this-month range is empty in the same way.
			if (cursor.moveToFirst())
				do
				{
					long workTimeStamp = cursor.getLong(cursor.getColumnIndex("workDate"));
					if (firstTomorrowIndex == null && workTimeStamp > 0
							&& workTimeStamp >= tomorrowStart.getTime()
							&& workTimeStamp < tomorrowEnd.getTime())
						firstTomorrowIndex = cursor.getPosition();
					else if (firstTodayIndex == null && workTimeStamp > 0
							&& workTimeStamp >= todayStart.getTime()
							&& workTimeStamp < tomorrowStart.getTime())
						firstTodayIndex = cursor.getPosition();
					else if (firstYesterdayIndex == null && workTimeStamp > 0
							&& workTimeStamp >= yesterdayStart.getTime()
							&& workTimeStamp < todayStart.getTime())
						firstYesterdayIndex = cursor.getPosition();
					else if (firstThisWeekIndex == null && workTimeStamp > 0
							&& workTimeStamp >= weekStart.getTime()
							&& workTimeStamp < yesterdayStart.getTime())
						firstThisWeekIndex = cursor.getPosition();
					else if (firstThisMonthIndex == null && workTimeStamp > 0
							&& workTimeStamp >= monthStart.getTime() && workTimeStamp < weekStart.getTime())
						firstThisMonthIndex = cursor.getPosition();
					else if (firstOlderIndex == null && workTimeStamp > 0
							&& workTimeStamp < monthStart.getTime())
						firstOlderIndex = cursor.getPosition();
				}
				while (cursor.moveToNext());

			// The hint about adding reports is appended only when ad-hoc reports are allowed.
			if (this.cursorAdapter.getCount() == 0)
			{
				String emptyString = getString(R.string.NoWorkReports);
				if (!this.noAdHocReports)
					emptyString += "\n\n" + getString(R.string.NoWorkReportsAdd);

				emptyText.setText(emptyString);
				emptyText.invalidate();
				emptyText.setVisibility(View.VISIBLE);
			}
			else
				emptyText.setVisibility(View.GONE);

			this.cursorAdapter.notifyDataSetChanged();
			
			// Runs once per view, and only if the saved row is 100 or less, which includes -1
			// after a new list is chosen. It jumps to the first of today, yesterday, this week,
			// this month or older that exists, leaving 100 px above it. A tomorrow section is
			// never the target.
			if (!hasScrolled && scrollPosition <= 100)
			{
				if (firstTodayIndex != null)
				{
					getListView().setSelectionFromTop(firstTodayIndex, 100);
					hasScrolled = true;
				}
				else if (firstYesterdayIndex != null)
				{
					getListView().setSelectionFromTop(firstYesterdayIndex, 100);
					hasScrolled = true;
				}
				else if (firstThisWeekIndex != null)
				{
					getListView().setSelectionFromTop(firstThisWeekIndex, 100);
					hasScrolled = true;
				}
				else if (firstThisMonthIndex != null)
				{
					getListView().setSelectionFromTop(firstThisMonthIndex, 100);
					hasScrolled = true;
				}
				else if (firstOlderIndex != null)
				{
					getListView().setSelectionFromTop(firstOlderIndex, 100);
					hasScrolled = true;
				}
			}
			// Sums the whole current list from the cache, independent of the search filter applied
			// to the cursor.
			stats = cache.sumStats(listType, listObjectId, listObjectString);
		} 
		// Builds up to three HTML lines. The week line is skipped when it equals today's total,
		// and the month line when it equals the week's. For example, 120 min today, 120 this week
		// and 300 this month gives a today line and a month line. Invoiced time shows only with
		// permission and when it differs from the total; absence shows when above zero.
		if (stats != null)
		{
			String hourHtml = "";
			boolean invoicedPermission = checkInvoicedAmountPermission();
			if (stats.durationToday > 0)
			{
				hourHtml = "\n<b>"+se.talromex.common.Formatting.durationMinutes(stats.durationToday)+"</b> "+
					getString(R.string.WorkToday);
				if (invoicedPermission && stats.invoicedDurationToday > 0 && 
						stats.invoicedDurationToday != stats.durationToday)
					hourHtml += ", <b>"+se.talromex.common.Formatting.durationMinutes(stats.invoicedDurationToday)+"</b> "+
						getString(R.string.WorkToBeInvoiced);
				if (stats.absenceToday > 0)
					hourHtml += ", <b>"+se.talromex.common.Formatting.durationMinutes(stats.absenceToday)+"</b> "+
						getString(R.string.Absence).toLowerCase();
			}
			if (stats.durationThisWeek > 0 && stats.durationThisWeek != stats.durationToday)
			{
				hourHtml += "\n<b>"+se.talromex.common.Formatting.durationMinutes(stats.durationThisWeek)+"</b> "+
					getString(R.string.WorkThisWeek);
				if (invoicedPermission && stats.invoicedDurationThisWeek > 0 && 
						stats.invoicedDurationThisWeek != stats.durationThisWeek)
					hourHtml += ", <b>"+se.talromex.common.Formatting.durationMinutes(stats.invoicedDurationThisWeek)+"</b> "+
						getString(R.string.WorkToBeInvoiced);
				if (stats.absenceThisWeek > 0)
					hourHtml += ", <b>"+se.talromex.common.Formatting.durationMinutes(stats.absenceThisWeek)+"</b> "+
						getString(R.string.Absence).toLowerCase();
			}
			if (stats.durationThisMonth > 0 && stats.durationThisMonth != stats.durationThisWeek)
			{
				hourHtml += "\n<b>"+se.talromex.common.Formatting.durationMinutes(stats.durationThisMonth)+"</b> "+
					getString(R.string.WorkThisMonth);
				if (invoicedPermission && stats.invoicedDurationThisMonth > 0 && 
						stats.invoicedDurationThisMonth != stats.durationThisMonth)
					hourHtml += ", <b>"+se.talromex.common.Formatting.durationMinutes(stats.invoicedDurationThisMonth)+"</b> "+
						getString(R.string.WorkToBeInvoiced);
				if (stats.absenceThisMonth > 0)
					hourHtml += ", <b>"+se.talromex.common.Formatting.durationMinutes(stats.absenceThisMonth)+"</b> "+
						getString(R.string.Absence).toLowerCase();
			}
			if (hourHtml.length() > 0)
			{
				// trim() drops the leading newline of the first line; the remaining newlines
				// become <br/> because Html.fromHtml ignores plain newlines.
				workHoursText.setText(Html.fromHtml(hourHtml.trim().replace("\n", "<br/>")));
				workHoursText.setVisibility(View.VISIBLE);
			}
			else
				workHoursText.setVisibility(View.GONE);
		}
		if (selectListButton != null)
		{
			// Defaults to limited, so the picker stays hidden until the user is known.
			boolean limitedPermission = true;
			if (core.client() != null && core.client().getMe() != null)
			{
				User me = core.client().getMe();
				limitedPermission = me != null && me.getUserLevel() != null
					&& me.getUserLevel().ordinal() <= UserLevel.RESTRICTED.ordinal();
			}
			// The picker is hidden during search, when every report is the user's own, or for
			// limited users. Otherwise it names the current list, and an unknown group or customer
			// shows "?".
			if (searchResult != null || cache.isAllReportsMine() ||  limitedPermission)
				selectListButton.setVisibility(View.GONE);
			else
			{
				switch (listType)
				{
				case MY_REPORTS:
					selectListButton.setText(R.string.MyWorkReports);
					break;
				case ALL_REPORTS:
					selectListButton.setText(R.string.AllWorkReports);
					break;
				case USER:
					selectListButton.setText(core.client().getUserCache().longName(listObjectId));
					break;
				case ORDERED_BY_ME:
					selectListButton.setText(R.string.ListTypeOrderedByMe);
					break;
				case GROUP:
					Group group = core.client().getGroupCache().getGroupById(listObjectId);
					selectListButton.setText(group == null || group.getName() == null ? "?" : group.getName());
					break;
				case CUSTOMER:
					Customer customer = core.client().getCustomerCache().getById(listObjectId);
					selectListButton.setText(customer == null || customer.getName() == null ? "?" : customer.getName());
					break;
				case LABEL:
					selectListButton.setText(listObjectString != null ? listObjectString : "?");
					break;
				}
				selectListButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * True as soon as any group the user belongs to grants invoiced_amounts. It assumes getMe() is
	 * non-null, which reloadList checks before calling.
	 */
	private boolean checkInvoicedAmountPermission()
	{
		User me = core.client().getMe();
		CoreService service = core.service();
		for (GroupMembership membership : me.getGroupMemberships())
			if (service.hasGroupPermission(membership.getGroupId(), "invoiced_amounts"))
				return true;
		return false;
	}
	
	/**
	 * Builds the menu once the core is ready. The order arguments place refresh, absence and add
	 * among the action icons. Add and template items exist only when ad-hoc reports are allowed,
	 * and absence needs both the feature and report_work. Visibility is adjusted later in
	 * onPrepareOptionsMenu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		if (core == null || core.service() == null || core.client() == null)
			return;

		User me = core.client().getMe();
		menu.add(1, MENU_REFRESH, 8, R.string.Update).setIcon(R.drawable.ic_action_refresh)
			.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (!noAdHocReports)
		{
			menu.add(1, MENU_ADD, 10, R.string.JobReport).setIcon(R.drawable.ic_action_add)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(1, MENU_ADD_FROM_TEMPLATE, 0, R.string.NewReportFromTemplate).setIcon(
				android.R.drawable.ic_menu_add);
		}
		if (me != null && me.hasFeature("absence") && core.client().hasPermission("report_work"))
			menu.add(1, MENU_ADD_ABSENCE, 9, R.string.AddAbsence)
				.setIcon(R.drawable.ic_action_glyphicons_199_ban)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(1, MENU_CONTENT, 0, R.string.Content).setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(1, MENU_TIME_PERIOD, 0, R.string.TimePeriod).setIcon(android.R.drawable.ic_menu_day);
		if (Build.VERSION.SDK_INT >= 11)
		{
			// The action-view search exists only on API 11+, and searchMenuItem stays null
			// otherwise, which showDetail checks.
			this.searchMenuItem = menu.add(1, MENU_SEARCH, 1, R.string.Search);
			this.searchMenuItem.setIcon(R.drawable.ic_action_search).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			setupSearch(menu, this.searchMenuItem);
		}
		else
			this.searchMenuItem = null;
	}

	/**
	 * Attaches a SearchView to the search item. Typing filters the cursor live through
	 * searchQuery; submitting runs a full search whose results replace the list. The view is built
	 * from the action bar's themed context so it matches the bar's style.
	 */
	private void setupSearch(Menu menu, MenuItem searchItem)
	{
		Log.d("CDN.jobs", "setupSearch");
		final SearchView searchView = new SearchView(getActivity().getActionBar().getThemedContext());

		// Scrolling the list hides the soft keyboard opened for the search item.
		getListView().setOnScrollListener(new HideKeyboardOnScrollListener(searchItem));
		searchView.setQueryHint(getString(R.string.Search));
		searchItem.setActionView(searchView);

		// A query that survived in the static field reopens the search view with its text, without
		// submitting it.
		if (searchQuery != null && searchQuery.length() > 0)
		{
			Log.d("CDN.jobs", "Filter at search setup: " + searchQuery);
			searchItem.expandActionView();
			searchView.setQuery(searchQuery, false);
		}

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextChange(String newText)
			{
				// The first character typed into an empty search saves the full list's scroll row,
				// before filtering changes the rows.
				if (newText != null && newText.length() > 0
						&& (searchQuery == null || searchQuery.length() == 0))
					scrollPosition = getListView().getFirstVisiblePosition();

				// Identical text, such as the restore on expand, does not trigger a reload.
				if (searchQuery != null && searchQuery.equals(newText))
					return false;

				Log.d("CDN.jobs", "Filter: " + newText);
				// Clearing the text sets the query back to null and reloads. While a submitted
				// searchResult is held, reloadList keeps showing it, so live filtering only
				// affects the cursor list.
				if (newText.length() == 0 && searchQuery != null && searchQuery.length() > 0)
				{
					searchQuery = null;
					reloadList();
				}
				else
				{
					searchQuery = newText;
					reloadList();
				}
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(final String query)
			{
				Log.d("CDN.jobs", "Search " + query);
				searchView.clearFocus();
				// Searches in the background with a cancelable progress dialog. A
				// RestClientException becomes errorMessage and leaves reports null, so the normal
				// list comes back.
				new BackgroundTask(getActivity())
				{
					private List<WorkReport> reports = null;

					@Override
					protected Void doInBackground(Void... params)
					{
						try
						{
							reports = core.client().getWorkReportCache()
								.search(query, true, true, true);
						}
						catch (RestClientException e)
						{
							errorMessage = ErrorMessages.format(getActivity(), R.string.Failed, e, false);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result)
					{
						// Skips all work if the fragment was detached while searching.
						if (WorkReportsFragment.this.isAdded())
						{
							searchResult = reports;
							// A single hit opens the editor directly. It is locked when invoiced,
							// finished while finished reports are locked, or on a closed job. Any
							// other count, including zero, shows the result list.
							if (searchResult != null && searchResult.size() == 1)
							{
								WorkReport workReport = searchResult.get(0);
								Intent intent = new Intent(getActivity(), WorkReportEditActivity.class);
								intent.putExtra("workReportUuid", workReport.getUuid());
								if (workReport != null
										&& (workReport.getInvoicedTimeStamp() != null
												|| (lockFinishedReports && workReport.isFinished()) 
												|| (workReport.getJobState() != null && workReport.getJobState() == WorkState.CLOSED) ))
									intent.putExtra("locked", true);
								startActivityForResult(intent, REQUEST_WORK_REPORT);
							}
							else
								reloadList();
						}
						super.onPostExecute(result);
					}
				}.progressDialog(getString(R.string.Searching)).cancelable().execute();
				return false;
			}
		});
		// Expanding restores the stored query and, in two-pane mode, empties the detail pane.
		// Collapsing clears both the query and the results and returns to the cursor list.
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem searchItem)
			{
				Log.d("CDN.jobs", "Search expand");
				searchView.setQuery(searchQuery, false);
				
				if (twoPane)
					((MainActivity)getActivity()).showDetailFragment(null);
				return true;
			}
			@Override
			public boolean onMenuItemActionCollapse(MenuItem searchItem)
			{
				Log.d("CDN.jobs", "Search collapse");
				searchView.setQuery("", false);
				searchQuery = null;
				searchResult = null;

				reloadList();
				return true;
			}
		});
	}

	/**
	 * Adjusts items per state: limited users lose the content, period and template items. Refresh
	 * is hidden while a fetch runs or a report detail is shown. The template item appears only
	 * when templates are cached. These two checks are skipped while the navigation drawer is open.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		if (core == null || core.service() == null || core.client() == null)
			return;
		
		User me = core.client().getMe();
		boolean limitedPermission = me != null && me.getUserLevel() != null
			&& me.getUserLevel().ordinal() <= UserLevel.RESTRICTED.ordinal();
		if (limitedPermission)
		{
			// findItem is not null-checked here because both items are always added in
			// onCreateOptionsMenu once the core is available.
			menu.findItem(MENU_CONTENT).setVisible(false);
			menu.findItem(MENU_TIME_PERIOD).setVisible(false);
			if (menu.findItem(MENU_ADD_FROM_TEMPLATE) != null)
				menu.findItem(MENU_ADD_FROM_TEMPLATE).setVisible(false);
		}

		boolean drawerOpen = false;
		if (getActivity() instanceof MainActivity)
			drawerOpen = ((MainActivity)getActivity()).isDrawerOpen();

		if (!drawerOpen)
		{
			if (menu.findItem(MENU_REFRESH) != null)
				menu.findItem(MENU_REFRESH).setVisible(!refreshing && getDetailFragment() == null);
			if (menu.findItem(MENU_ADD_FROM_TEMPLATE) != null)
				menu.findItem(MENU_ADD_FROM_TEMPLATE).setVisible(
					core.client() != null && core.client().getWorkReportCache().getTemplates() != null
						&& !core.client().getWorkReportCache().getTemplates().isEmpty());
		}
		// On API 21+ the add actions move to the floating buttons. A button is shown only when its
		// menu item was created, so noAdHocReports or a missing absence feature keeps it hidden.
		if (Build.VERSION.SDK_INT >= 21)
		{
			if (menu.findItem(WorkReportsFragment.MENU_ADD) != null)
			{
				menu.findItem(WorkReportsFragment.MENU_ADD).setVisible(false);
				if (addButton != null)
					addButton.setVisibility(View.VISIBLE);
			}
			if (menu.findItem(WorkReportsFragment.MENU_ADD_ABSENCE) != null)
			{
				menu.findItem(WorkReportsFragment.MENU_ADD_ABSENCE).setVisible(false);
				if (addAbsenceButton != null)
					addAbsenceButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Each action is handled here, and the item is still passed to super, whose result is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_ADD:
			addReport(WorkReportsFragment.this, false, false, REQUEST_WORK_REPORT);
			break;
		case MENU_ADD_FROM_TEMPLATE:
			addReport(WorkReportsFragment.this, false, true, REQUEST_WORK_REPORT);
			break;
		case MENU_ADD_ABSENCE:
			addReport(WorkReportsFragment.this, true, false, REQUEST_WORK_REPORT);
			break;
		case MENU_REFRESH:
			// The refresh item fetches in the background with the swipe indicator, without a
			// progress dialog.
			new FetchWorkReportsTask().execute();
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

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.SelectListButton:
			selectList();
			break;
		}
	}

	/**
	 * Offers the fixed lists plus user, group, customer and label pickers. A picker is offered
	 * only when the cache holds more than one distinct value for it. LinkedHashMap keeps the
	 * options in insertion order for the dialog.
	 */
	public void selectList()
	{
		WorkReportSqliteCache cache = (WorkReportSqliteCache)core.client().getWorkReportCache();
		List<Long> userIds = cache.getUserIds();
		List<Long> groupIds = cache.getGroupIds();
		List<Long> customerIds = cache.getCustomerIds();
		List<String> labels = cache.getLabels();
		LinkedHashMap<CharSequence, Integer> listOptions = new LinkedHashMap<CharSequence, Integer>();
		listOptions.put(getString(R.string.MyWorkReports), 1);
		listOptions.put(getString(R.string.ListTypeOrderedByMe), 2);
		listOptions.put(getString(R.string.AllWorkReports), 3);
		if (userIds.size() > 1)
			listOptions.put(getString(R.string.User) + "...", 4);
		if (groupIds.size() > 1)
			listOptions.put(getString(R.string.Group) + "...", 5);
		if (customerIds.size() > 1)
			listOptions.put(getString(R.string.Customer) + "...", 6);
		if (labels.size() > 1)
			listOptions.put(getString(R.string.ListTypeLabel) + "...", 7);
		
		CoreDialogs.choiceDialog(getActivity(), getString(R.string.WorkReports), listOptions,
			new CoreDialogs.ChoiceListener() {
				@Override
				public void onSelected(int id)
				{
					// Any choice re-enables auto-scroll and discards the saved row, so the new
					// list opens at its most recent section.
					hasScrolled = false;
					scrollPosition = -1;
					
					switch (id)
					{
					// The fixed lists clear listObjectId but leave listObjectString as it was.
					case 1:
						listType = WorkReportList.MY_REPORTS;
						listObjectId = null;
						reloadList();
						break;
					case 2:
						listType = WorkReportList.ORDERED_BY_ME;
						listObjectId = null;
						reloadList();
						break;
					case 3:
						listType = WorkReportList.ALL_REPORTS;
						listObjectId = null;
						reloadList();
						break;
					case 4:
						selectListUser(userIds); 
						break;
					case 5:
						selectListGroup(groupIds); 
						break;
					case 6:
						selectListCustomer(customerIds); 
						break;
					case 7:
						selectListLabel(labels);
						break;
					}
				}
			}).show();
	}

	/**
	 * Drops the user's own id, since "My reports" covers it. Removing from the same list keeps
	 * names and ids aligned by index for selectIdDialog. The list passed in is changed in place.
	 */
	private void selectListUser(List<Long> userIds)
	{
		List<CharSequence> entries = new ArrayList<CharSequence>();
		Iterator<Long> iterator = userIds.iterator();
		while (iterator.hasNext())
		{
			Long id = iterator.next();
			if (id.equals(core.client().getMe().getId()))
				iterator.remove();
			else
				entries.add(core.client().getUserCache().longName(id));
		}
		CoreDialogs.selectIdDialog(getActivity(), getString(R.string.User), entries, userIds,
			new CoreDialogs.SelectIdListener() {
				@Override
				public void onSelected(Long id)
				{
					listType = WorkReportList.USER;
					listObjectId = id;
					reloadList();
				}
			}).show();		
	}

	/**
	 * Labels are passed straight to the string dialog. Picking one clears the id and scrolls to
	 * the top before reloading.
	 */
	private void selectListLabel(List<String> labels)
	{
		List<CharSequence> entries = new ArrayList<CharSequence>();
		CoreDialogs.selectStringDialog(getActivity(), getString(R.string.Labels), labels,
			new CoreDialogs.SelectTextListener() {
				@Override
				public void onSelected(String label)
				{
					listType = WorkReportList.LABEL;
					listObjectId = null;
					listObjectString = label;
					getListView().scrollTo(0,0);
					reloadList();
				}
			}).show();		
	}

	/**
	 * Ids of groups that are unknown or unnamed are removed so the shown names and returned ids
	 * stay aligned by index.
	 */
	private void selectListGroup(List<Long> groupIds)
	{
		List<CharSequence> entries = new ArrayList<CharSequence>();
		Iterator<Long> iterator = groupIds.iterator();
		while (iterator.hasNext())
		{
			Long id = iterator.next();
			Group group = core.client().getGroupCache().getGroupById(id);
			if (group != null && group.getName() != null)
				entries.add(group.getName());
			else
				iterator.remove();
		}
		CoreDialogs.selectIdDialog(getActivity(), getString(R.string.Group), entries, groupIds,
			new CoreDialogs.SelectIdListener() {
				@Override
				public void onSelected(Long id)
				{
					listType = WorkReportList.GROUP;
					listObjectId = id;
					reloadList();
				}
			}).show();		
	}

	/**
	 * Same alignment rule as for groups: customers that cannot be named are removed from the id
	 * list.
	 */
	private void selectListCustomer(List<Long> customerIds)
	{
		List<CharSequence> entries = new ArrayList<CharSequence>();
		Iterator<Long> iterator = customerIds.iterator();
		while (iterator.hasNext())
		{
			Long id = iterator.next();
			Customer customer = core.client().getCustomerCache().getById(id);
			if (customer != null && customer.getName() != null)
				entries.add(customer.getName());
			else
				iterator.remove();
		}
		CoreDialogs.selectIdDialog(getActivity(), getString(R.string.Customer), entries, customerIds,
			new CoreDialogs.SelectIdListener() {
				@Override
				public void onSelected(Long id)
				{
					listType = WorkReportList.CUSTOMER;
					listObjectId = id;
					reloadList();
				}
			}).show();		
	}

	/**
	 * Fragment entry point. The result goes to the fragment's onActivityResult, and the template
	 * check is on.
	 */
	public static void addReport(Fragment fragment, final boolean absence, final boolean selectTemplate, 
		final int requestCode)
	{
		addReport(fragment.getActivity(), fragment, absence, selectTemplate, true, requestCode);
	}
	
	/**
	 * @param checkForTemplates Should be set to true to check if we need to fetch templates before adding the new report. 
	 * Pass false to skip the check.
	 */
	public static void addReport(final Activity activity, final Fragment fragment, final boolean absence, 
		boolean selectTemplate, boolean checkForTemplates,
		final int requestCode)
	{
		// Opens the editor for a new report, picking a template when one applies. It first finds a
		// default template, and fetches templates if they were never fetched or the default is not
		// cached. It then starts the editor plain, with the default, or after a chooser. Starting
		// through the fragment, when given, routes the result to that fragment.
		CoreServiceConnection core = Application.getCore();
		if (core == null || core.client() == null || activity == null)
			return;
		
		User me = core.client().getMe();
		Long defaultTemplateId = null;
		// For absence, a default exists only when exactly one ABSENCE template is cached; with
		// two, the loop finds the second, resets the id to null and stops. For other reports the
		// default is the primary group's configured template.
		if (me != null)
			if (absence)
			{
				Long absenceTemplateId = null;
				for (WorkReport template : core.client().getWorkReportCache().getTemplates())
					if (WorkReportType.ABSENCE.equals(template.getType()))
					{
						if (absenceTemplateId != null)
						{
							absenceTemplateId = null;
							break; // Only have a default if there is exactly one
						}
						absenceTemplateId = template.getId();
					}
				defaultTemplateId = absenceTemplateId;
			}
			else
				defaultTemplateId = core.client().getGroupCache()
					.getDefaultWorkReportTemplateId(core.client().getMe().getPrimaryGroupId());
		
		// Templates are needed if never fetched, or if the default template is not among them
		boolean templateMissing = core.client().getWorkReportCache().getTemplatesFetchTime() == 0 
			|| (defaultTemplateId != null
				&& core.client().getWorkReportCache().getTemplateById(defaultTemplateId) == null);

		// checkForTemplates is false on re-entry after a fetch, so a fetch that still leaves the
		// default missing cannot loop.
		if (checkForTemplates && templateMissing)
		{
			Log.d("CDN.jobs", "Add report but need templates");
			new BackgroundTask(activity) {
				@Override
				protected Void doInBackground(Void... arg)
				{
					try
					{
						core.client().getWorkReportCache().fetchTemplates();
					}
					catch (RestClientException e)
					{
						errorMessage = ErrorMessages.format(activity, R.string.FailedToFetchTemplates, e, false);
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void v)
				{
					// On success the method runs again without the check. On failure, errorMessage
					// is reset before super runs, and a three-way dialog offers cancel, retry with
					// the check, or continue without templates.
					if (errorMessage == null)
					{
						super.onPostExecute(v);
						WorkReportsFragment.addReport(activity, fragment, absence, selectTemplate, false, requestCode);
					}
					else
					{
						errorMessage = null;
						super.onPostExecute(v);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(R.string.FailedToFetchTemplates);
						builder.setMessage(R.string.FailedToFetchTemplatesContinueAnyway);
						builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
						builder.setNeutralButton(R.string.TryAgain, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								// Run method again with same options
								WorkReportsFragment.addReport(activity, fragment, absence, selectTemplate, true, requestCode);
							}
						});
						builder.setPositiveButton(R.string.ContinueWithoutTemplate, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								// Run method again with checkForTemplates set to false to allow reports to be added without
								// the templates fetched
								WorkReportsFragment.addReport(activity, fragment, absence, selectTemplate, false, requestCode);
							}
						});
						builder.show();
					}
				}
			}.progressDialog(activity.getString(R.string.FetchingTemplates)).cancelable().execute();
		}
		else
		{
			final Long defaultTemplate = defaultTemplateId;
			Intent intent = new Intent(activity, WorkReportEditActivity.class);
			if (absence)
				intent.putExtra("absence", true);
			// With no templates cached at all, the plain editor opens with no chooser.
			if (core == null || core.client() == null
				|| (core.client().getWorkReportCache().getTemplates().isEmpty()))
			{
				if (fragment != null)
					fragment.startActivityForResult(intent, requestCode);
				else
					activity.startActivityForResult(intent, requestCode);
				return;
			}
			
			// A default template is used directly unless the caller asked for the chooser, as the
			// long press and the template menu item do.
			if (!selectTemplate && defaultTemplate != null)
			{
				intent.putExtra("templateId", defaultTemplate);
				if (fragment != null)
					fragment.startActivityForResult(intent, requestCode);
				else
					activity.startActivityForResult(intent, requestCode);
				return;
			}
	
			List<CharSequence> entries = new ArrayList<CharSequence>();
			List<Long> ids = new ArrayList<Long>();
	
			// Offers templates the user may work with (no group, or do_work in the group or a
			// descendant) whose type fits the request: null or STANDALONE for normal reports,
			// ABSENCE for absence.
			for (WorkReport template : core.client().getWorkReportCache().getTemplates())
				if ((template.getGroupId() == null || core.client().hasPermissionInGroupOrDescendant(
					template.getGroupId(), "do_work")) && 
					((!absence && (template.getType() == null 
									|| template.getType().equals(WorkReportType.STANDALONE))) ||
					(absence && template.getType() != null && 
									template.getType().equals(WorkReportType.ABSENCE))))
				{
					entries.add(template.titleExtended());
					ids.add(template.getId());
				}
	
			// If no template qualifies, the plain editor opens instead of an empty chooser. In the
			// chooser, only a non-negative id is passed as templateId.
			if (!entries.isEmpty())
				CoreDialogs.selectIdDialog(activity, activity.getString(R.string.SelectWorkReportTemplate),
					entries, ids, new CoreDialogs.SelectIdListener() {
						@Override
						public void onSelected(Long id)
						{
							Intent intent = new Intent(activity, WorkReportEditActivity.class);
							if (id >= 0)
								intent.putExtra("templateId", id);
							if (fragment != null)
								fragment.startActivityForResult(intent, requestCode);
							else
								activity.startActivityForResult(intent, requestCode);
						}
					}).show();
			else if (fragment != null)
				fragment.startActivityForResult(intent, requestCode);
			else
				activity.startActivityForResult(intent, requestCode);
		}
	}
	
	/**
	 * Multi-choice dialog whose indices 0 to 2 map to the closed, invoiced and attested filters.
	 * Each toggle applies and reloads at once; onPause saves the values.
	 */
	private void selectContentFilter()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.Features);
		builder.setMultiChoiceItems(new CharSequence[] { 
			getString(R.string.JobStateClosed), 
			getString(R.string.Invoiced), 
			getString(R.string.Attested) },
			new boolean[] {showClosed, showInvoiced, showAttested}, new DialogInterface.OnMultiChoiceClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which, boolean value)
			{
				switch (which)
				{
				case 0:
					WorkReportsFragment.this.showClosed = value;
					break;
				case 1:
					WorkReportsFragment.this.showInvoiced = value;
					break;
				case 2:
					WorkReportsFragment.this.showAttested = value;
					break;
				}
				reloadList();
			}
		});
		builder.show();
	}

	/**
	 * Offers the time periods from two parallel resource arrays and preselects the one equal to
	 * the cache's fromDays; no match leaves the index at -1, so nothing is selected.
	 */
	private void selectTimePeriod()
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
			.getBaseContext());
		final int[] values = getResources().getIntArray(R.array.report_timeperiod_values);
		String[] titles = getResources().getStringArray(R.array.report_timeperiod_titles);

		int current = -1;
		for (int i = 0; i < values.length; i++)
			if (core.client().getWorkReportCache().getFromDays() != null
				&& core.client().getWorkReportCache().getFromDays().equals(values[i]))
				current = i;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.pref_reportsTimePeriod);
		builder.setSingleChoiceItems(titles, current, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				SharedPreferences.Editor setPrefs = prefs.edit();
				setPrefs.putInt("reportsTimePeriod", values[item]);
				// commit() writes synchronously, so the new period is stored before the service
				// reloads its preferences and the refetch starts.
				setPrefs.commit();
				dialog.dismiss();
				core.service().loadPreferences();
				new FetchWorkReportsTask().execute();
			}
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * The entry comes from whichever adapter is active, so clicks work the same for cursor rows
	 * and search results.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Log.d("CDN.workReports", "Click item " + position + " id " + id);
		WorkReportListEntry entry = getListEntryAtPosition(position);
		if (entry != null)
			showDetail(entry.uuid);
	}

	/**
	 * Collapsing the search first also clears the query and results through the collapse listener.
	 * In two-pane mode the report opens in the detail fragment; otherwise it opens in its own
	 * activity. Either way the cached report is attached when available.
	 */
	private void showDetail(String uuid)
	{
		if (this.searchMenuItem != null)
			this.searchMenuItem.collapseActionView();
		
		if (twoPane)
		{
			MainActivity activity = (MainActivity)getActivity();
			WorkReportViewFragment fragment = new WorkReportViewFragment();
			Bundle arguments = new Bundle();
			arguments.putString("workReportUuid", uuid);
			WorkReport report = core.client().getWorkReportCache().getByUuid(uuid);
			if (report != null)
				arguments.putSerializable("report", report);
			fragment.setArguments(arguments);
			activity.hintDetailFragment();
			activity.showDetailFragment(fragment);

			// Posted to a later message-loop turn. Rebinding the rows updates the active-item
			// arrow, and invalidating the menu updates the refresh item; both read
			// getDetailFragment.
			new Handler().post(new Runnable() {
				@Override
				public void run()
				{
					((BaseAdapter)getListAdapter()).notifyDataSetChanged();
					if (getActivity() != null)
						getActivity().invalidateOptionsMenu();
				}
			});
		}
		else
		{
			Intent intent = new Intent(getActivity(), WorkReportViewActivity.class);
			intent.putExtra("workReportUuid", uuid);
			WorkReport report = core.client().getWorkReportCache().getByUuid(uuid);
			if (report != null)
				intent.putExtra("report", report);
			startActivityForResult(intent, REQUEST_WORK_REPORT);
		}
	}

	/**
	 * Edit and delete appear only when the report is not invoiced, not attested, not on a closed
	 * job, and not finished while finished reports are locked. Show job needs a linked job.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		if (info != null)
		{
			WorkReportListEntry entry = getListEntryAtPosition(info.position);
			menu.setHeaderTitle(entry.title);

			if (entry.invoicedTimeStamp == null && entry.attestedTimeStamp == null 
				&& entry.jobState != WorkState.CLOSED
				&& (!lockFinishedReports || !entry.finished))
			{
				menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_EDIT, 0, R.string.Edit);
				menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_DELETE, 0, R.string.Delete);
			}
			if (entry.jobUuid != null)
				menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_SHOW_JOB, 0, R.string.ShowJob);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items from other groups belong to other menus and are left to them.
		if (item.getGroupId() != CONTEXT_MENU_GROUP)
			return false;
		
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		final WorkReportListEntry listEntry = getListEntryAtPosition(info.position);
		
		switch (item.getItemId())
		{
		case CONTEXT_MENU_EDIT:
			Intent intent = new Intent(getActivity(), WorkReportEditActivity.class);
			intent.putExtra("workReportUuid", listEntry.uuid);
			startActivityForResult(intent, REQUEST_WORK_REPORT);
			return true;
		case CONTEXT_MENU_DELETE:
			// Without a client, the switch breaks out and the item goes to super.
			if (core.client() == null)
				break;
			CoreDialogs.yesNoDialog(getActivity(), listEntry.title,
				getString(R.string.ConfirmDeleteWorkReport),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Log.d("CDN.workReports", "Delete report " + listEntry.uuid);
						try
						{
							// The delete is queued in the cache, then the list reloads so the row
							// disappears; a RestClientException is shown as a long toast.
							core.client().getWorkReportCache().queueDelete(listEntry.uuid);
							reloadList();
						}
						catch (RestClientException e)
						{
							Log.e("CDN.workReports", "Failed to delete report", e);
							Toast.makeText(
								getActivity(),
								ErrorMessages.format(getActivity(), Integer.valueOf(R.string.Failed), e, false),
								Toast.LENGTH_LONG).show();
						}
					}
				}).show();
			return true;
		case CONTEXT_MENU_SHOW_JOB:
			Intent jobIntent = new Intent(getActivity(), JobViewPagerActivity.class);
			jobIntent.putExtra("jobUuid", listEntry.jobUuid);
			startActivity(jobIntent);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The active adapter, compared by identity, decides the source. For the cursor, the shared
	 * cursor is moved to the position before the entry is read.
	 */
	private WorkReportListEntry getListEntryAtPosition(int position)
	{
		if (getListAdapter() == searchResultAdapter)
			return new WorkReportListEntry().fromWorkReport((WorkReport)searchResultAdapter.getItem(position));
		
		Cursor cursor = cursorAdapter.getCursor();
		cursor.moveToPosition(position);
		return new WorkReportListEntry().fromCursor(cursor);
	}

	/**
	 * Backs the list while a submitted search is held. It reads the static searchResult and is
	 * only set as the adapter when that list is non-null. Rows use the same layout and bindView as
	 * the cursor adapter; a report without an id gets item id 0.
	 */
	BaseAdapter searchResultAdapter = new BaseAdapter()
	{
		@Override
		public int getCount()
		{
			return searchResult.size();
		}
	
		@Override
		public Object getItem(int position)
		{
			return searchResult.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			WorkReport workReport = (WorkReport)getItem(position);
			if (workReport.getId() != null)
				return workReport.getId();
			return 0;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = inflater.inflate(R.layout.workreports_listitem, parent, false);
			// Binding needs resources and the activity, so a detached fragment returns the
			// recycled view unbound.
			if (getActivity() != null)
				bindView(convertView, new WorkReportListEntry().fromWorkReport((WorkReport)getItem(position)), position);
			return convertView;
		}
	};

	/**
	 * Always reloads, since the editor or viewer may have changed the cache. In two-pane mode a
	 * non-cancelled result carrying a uuid opens that report in the detail pane.
	 */
	@Override
	public void onActivityResult(int request, int result, Intent data)
	{
		Log.d("CDN.workReports", "onActivityResult");
		reloadList();
		if (request == REQUEST_WORK_REPORT && result != Activity.RESULT_CANCELED && twoPane)
		{
			if (data != null && data.hasExtra("uuid"))
				showDetail(data.getStringExtra("uuid"));
		}
		super.onActivityResult(request, result, data);
	}

	/**
	 * Swipe-to-refresh gesture; the fetch task controls the spinner itself.
	 */
	@Override
	public void onRefresh()
	{
		new FetchWorkReportsTask().execute();
	}
	
	/**
	 * Renders one row for both adapters. The ViewHolder is cached in the view's tag. The method
	 * sets the title and subtitle, shows the duration only when above zero, and picks a
	 * half-transparent background by state. It adds a section header when the position matches a
	 * recorded section start, the arrow for the report shown in the detail pane, and selection
	 * icons in multi-select.
	 */
	protected void bindView(View view, WorkReportListEntry entry, int position)
	{
		ViewHolder holder = (ViewHolder)view.getTag();
		if (holder == null)
		{
			holder = new ViewHolder(view);
			view.setTag(holder);
		}

		String title = (entry.workDate != null ? dateFormat.format(entry.workDate) + " " : "")
			+ entry.title;
		holder.titleText.setText(title);
		holder.titleText.setTextColor(Color.BLACK);
		String subtitle = entry.subTitle;
		
		// Lists that can hold other users' reports prefix the subtitle with the owner's short
		// name, or the "me" string for the user's own reports, giving "<name> | <subtitle>".
		if (listType != WorkReportList.MY_REPORTS && listType != WorkReportList.USER &&
				core != null && core.client() != null && core.client().getMe() != null)
		{
			String userName = !core.client().getMe().getId().equals(entry.userId) 
					? core.client().getUserCache().shortName(entry.userId)
					: getString(R.string.me);
			subtitle = subtitle == null || subtitle.length() <= 0 ? userName : userName+" | "+subtitle;
		}
		holder.subtitleText.setText(subtitle);
		holder.durationText.setText(se.talromex.common.Formatting.durationMinutes(entry.duration));
		holder.durationText.setVisibility(entry.duration > 0 ? View.VISIBLE : View.GONE);
		holder.hText.setVisibility(holder.durationText.getVisibility());

		// Background precedence: absence, then invoiced, then closed job, then attested, then
		// unfinished, then white. An invoiced absence report still gets the absence colour.
		if (WorkReportType.ABSENCE.equals(entry.type))
		{
			holder.innerLayout.setBackgroundColor(Color.argb(128, 176, 176, 176));
			holder.titleText.setTextColor(Color.rgb(80,80,80));
		}
		else if (entry.invoicedTimeStamp != null)
			holder.innerLayout.setBackgroundColor(Color.argb(128, 165, 208, 154));
		else if (entry.jobState != null && entry.jobState == WorkState.CLOSED)
			holder.innerLayout.setBackgroundColor(Color.argb(128, 196, 196, 196));
		else if (entry.attestedTimeStamp != null)
			holder.innerLayout.setBackgroundColor(Color.argb(128, 202, 202, 153));
		else if (!entry.finished)
			holder.innerLayout.setBackgroundColor(Color.argb(128, 227, 227, 161));
		else 
			holder.innerLayout.setBackgroundColor(Color.argb(128, 255, 255, 255));

		// The header is hidden first because recycled views may still show the previous row's
		// header.
		TextView headerText = holder.header;
		headerText.setVisibility(View.GONE);
		if (firstTomorrowIndex != null && position == firstTomorrowIndex)
		{
			headerText.setText(R.string.Tomorrow);
			headerText.setVisibility(View.VISIBLE);
		}
		
		else if (firstTodayIndex != null && position == firstTodayIndex)
		{
			headerText.setText(R.string.WorkReportsSectionToday);
			headerText.setVisibility(View.VISIBLE);
		}
		else if (firstYesterdayIndex != null && position == firstYesterdayIndex)
		{
			headerText.setText(R.string.Yesterday);
			headerText.setVisibility(View.VISIBLE);
		}
		else if (firstThisWeekIndex != null && position == firstThisWeekIndex)
		{
			headerText.setText(R.string.WorkReportsSectionThisWeek);
			headerText.setVisibility(View.VISIBLE);
		}
		else if (firstThisMonthIndex != null && position == firstThisMonthIndex)
		{
			headerText.setText(R.string.WorkReportsSectionThisMonth);
			headerText.setVisibility(View.VISIBLE);
		}
		else
		{
			if (firstOlderIndex != null && position == firstOlderIndex)
			{
				headerText.setText(R.string.WorkReportsSectionOlder);
				headerText.setVisibility(View.VISIBLE);
			}
		}
		
		if (holder.activeItemArrow != null)
		{
			WorkReportViewFragment fragment = getDetailFragment();
			holder.activeItemArrow.setVisibility((fragment != null 
				&& fragment.getReport() != null && fragment.getReport().getUuid().equals(entry.uuid) ) ? 
				View.VISIBLE : View.GONE);
		}
		
		// When any position is in the checked set, every row shows a selection icon, and the
		// filled icon marks the checked ones.
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		if (checked.size() > 0)
		{
			Drawable drawable = getResources().getDrawable(R.drawable.selected_icon_unselected);
			for (int i = 0; i < checked.size(); i++)
			{
                int key = checked.keyAt(i);
                boolean value = checked.valueAt(i);
                if (key == position && value)
                	drawable = getResources().getDrawable(R.drawable.selected_icon_selected);
			}
			holder.selectionIcon.setImageDrawable(drawable);
			holder.selectionIcon.setVisibility(View.VISIBLE);
		}
		else
			holder.selectionIcon.setVisibility(View.GONE);
	}
	
	/**
	 * Null in single pane or when the detail pane holds something other than a report view.
	 */
	private WorkReportViewFragment getDetailFragment()
	{
		if (!twoPane)
			return null;
		
		MainActivity activity = (MainActivity)getActivity();
		Fragment fragment = activity.getDetailFragment();
		if (fragment instanceof WorkReportViewFragment)
			return (WorkReportViewFragment)fragment;
		return null;
	}
	
	/**
	 * Holds each row's child views so findViewById runs once per inflated view instead of on every
	 * bind.
	 */
	private static class ViewHolder
	{
		public TextView header;
		public TextView titleText;
		public TextView subtitleText;
		public TextView durationText;
		public TextView hText;
		public View innerLayout;
		public View activeItemArrow;
		public ImageView selectionIcon;

		public ViewHolder(View view)
		{
			header = (TextView)view.findViewById(R.id.WorkReportsListSectionHeader);
			titleText = (TextView)view.findViewById(R.id.WorkReportsListTitleText);
			subtitleText = (TextView)view.findViewById(R.id.WorkReportsListSubtitleText);
			durationText = (TextView)view.findViewById(R.id.WorkReportsListDurationText);
			hText = (TextView)view.findViewById(R.id.hText);
			innerLayout = view.findViewById(R.id.WorkReportsListInnerLayout);
			activeItemArrow = view.findViewById(R.id.active_item_arrow);
			selectionIcon = (ImageView)view.findViewById(R.id.selectedIcon);
		}
	}

	/**
	 * Refreshes the work report cache from the server. Before it runs it sets refreshing and shows
	 * the swipe spinner; afterwards it clears them and reloads the list.
	 */
	private class FetchWorkReportsTask extends BackgroundTask
	{
		public FetchWorkReportsTask()
		{
			super(WorkReportsFragment.this.getActivity());
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			if (getActivity() == null)
				return;

			// Invalidating the menu hides the refresh item while the fetch runs.
			refreshing = true;
			getActivity().invalidateOptionsMenu();
			swipeLayout.setRefreshing(true);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			Log.d("CDN.workReports", "Fetching work reports");
			try
			{
				core.client().getWorkReportCache().fetch();
			}
			catch (Exception e)
			{
				Log.e("CDN.jobs", "Exception fetching work reports", e);
				errorMessage = ErrorMessages.format(getActivity(),
					R.string.FailedToFetchWorkReports, e, false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// Cleared before the activity check, so the flag resets even when the fragment was
			// detached during the fetch.
			refreshing = false;
			if (getActivity() == null)
				return;

			swipeLayout.setRefreshing(false);
			reloadList();
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Local midnight on day 1 of the current month.
	 */
	public static Date startOfThisMonth()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DATE, 1);

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTime();
	}

	/**
	 * Midnight on the Monday of the current Calendar week. Which week counts as current follows
	 * the default locale's first day of week; on a Wednesday in a Monday-first locale it gives the
	 * Monday two days earlier.
	 */
	public static Date startOfThisWeek()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTime();
	}

	/**
	 * Current local date with the time fields zeroed.
	 */
	public static Date startOfToday()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTime();
	}
	
	/**
	 * Calendar.add rolls over month and year ends; 31 December moves to 1 January.
	 */
	public static Date startOfTomorrow()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startOfToday()); 
		calendar.add(Calendar.DAY_OF_YEAR, 1);

		return calendar.getTime();
	}
	
	public static Date startOfYesterday()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startOfToday()); 
		calendar.add(Calendar.DAY_OF_YEAR, -1);

		return calendar.getTime();
	}

	/**
	 * Drives multi-select mode. Any change to the checked rows re-runs onPrepareActionMode through
	 * invalidate and redraws the selection icons. The attest and delete actions apply only to the
	 * reports that still qualify.
	 */
	private AbsListView.MultiChoiceModeListener actionModeCallback = new AbsListView.MultiChoiceModeListener() 
	{
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
		{
			mode.invalidate();
			getListView().invalidateViews();

			// In two-pane mode, selecting rows empties the detail pane.
			if (twoPane)
				((MainActivity)getActivity()).showDetailFragment(null);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// Replaces any inherited items with exactly attest and delete, and slides the visible
			// rows to reveal their selection icons.
			menu.clear();
			menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_ATTEST, 0, R.string.Attest)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
				.setVisible(true);
			menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_DELETE, 0, R.string.Delete)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
				.setVisible(true);
			
			for (int i = 0; i < getListView().getChildCount(); i++)
			{
				getListView().getChildAt(i).findViewById(R.id.contentBar).startAnimation(slideSelectFromLeft);
				getListView().getChildAt(i).findViewById(R.id.selectedIcon).startAnimation(slideFromLeft);
			}
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Starts with every item visible, then hides attest if any selected report cannot be
			// attested, and both items if any cannot be edited. With three selected reports, one
			// of them invoiced, both actions are hidden. A uuid missing from the cache gives null,
			// which canEdit rejects.
			for (int i = 0; i < menu.size(); i++)
				menu.getItem(i).setVisible(true);

			if (core == null || core.client() == null || core.client().getWorkReportCache() == null)
				return false;
			
			List<WorkReportListEntry> reports = getSelectedWorkReports();
			WorkReportCache workReportCache = core.client().getWorkReportCache();
			for (WorkReportListEntry reportEntry: reports)
			{
				WorkReport report = workReportCache.getByUuid(reportEntry.uuid);
				if (canEdit(report))
				{
					// If user canEdit but not canAttest, hide attest
					if (!canAttest(report))
						menu.findItem(CONTEXT_MENU_ATTEST).setVisible(false);
				}
				else
				{
					// If user cannot edit, don't allow delete or attest
					menu.findItem(CONTEXT_MENU_ATTEST).setVisible(false);
					menu.findItem(CONTEXT_MENU_DELETE).setVisible(false);
				}
			}
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			List<WorkReportListEntry> reports = getSelectedWorkReports();
			Log.d("CDN.WorkReports", reports.size() + "Selected WorkReports");

			switch (item.getItemId())
			{
			// mode.invalidate() re-evaluates the actions against the changed reports.
			case CONTEXT_MENU_DELETE:
				deleteWorkReportListEntries(reports);
				mode.invalidate();
				return true;
			case CONTEXT_MENU_ATTEST:
				attestWorkReportListEntries(reports);
				mode.invalidate();
				return true;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Slides every visible content bar back to its resting position when selection ends.
			for (int i = 0; i < getListView().getChildCount(); i++)
			{
				View contentBar = getListView().getChildAt(i).findViewById(R.id.contentBar);
				contentBar.animate().translationX(0);
			}
		}
	};

	/**
	 * Requires a report that is not invoiced, not yet attested and not deleted, in a group with
	 * the attest feature, where the user holds attest_work_reports.
	 */
	private boolean canAttest(WorkReport report)
	{
		return report.getInvoicedTimeStamp() == null
			&& report.getAttestedTimeStamp() == null 
			&& !report.isDeleted()
			&& core.client().groupHasFeature(report.getGroupId(), "attest")
			&& core.client().hasGroupPermission(report.getGroupId(), "attest_work_reports");
	}

	/**
	 * The user must own the report, have created it, or hold alter_work_reports in its group. The
	 * report must be undeleted, not invoiced or attested, not on a closed job, and not finished
	 * while finished reports are locked. It assumes getMe() is non-null.
	 */
	private boolean canEdit(WorkReport workReport)
	{
		if (workReport == null || core == null || core.client() == null)
			return false;
		User me = core.client().getMe();
		return !workReport.isDeleted()
			&& (me.getId().equals(workReport.getUserId()) 
					|| me.getId().equals(workReport.getCreatorId())
					|| core.service().hasGroupPermission(workReport.getGroupId(), "alter_work_reports"))
			&& (workReport.getJobState() == null || workReport.getJobState() != WorkState.CLOSED)
			&& workReport.getInvoicedTimeStamp() == null 
			&& workReport.getAttestedTimeStamp() == null 
			&& (!lockFinishedReports || !workReport.isFinished());
	}

	/**
	 * Returns the checked rows that are set to true and lie inside the adapter's count. Search
	 * mode reads WorkReport items, and cursor mode reads the cursor that CursorAdapter.getItem
	 * moves to the position. Missing prerequisites yield an empty list.
	 */
	private List<WorkReportListEntry> getSelectedWorkReports()
	{
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		List<WorkReportListEntry> workReports = new ArrayList<WorkReportListEntry>();

		if (getActivity() == null || core == null || core.client() == null
			|| core.client().getWorkReportCache() == null || getListAdapter() == null)
			return workReports;
			

		for (int i = 0; i < checked.size(); i++)
			if (checked.valueAt(i) && checked.keyAt(i) < getListAdapter().getCount())
			{
				if (searchResult != null)
					workReports.add(new WorkReportListEntry().fromWorkReport((WorkReport)getListAdapter().getItem(checked.keyAt(i))));
				else
					workReports.add(new WorkReportListEntry().fromCursor((Cursor) getListAdapter().getItem(checked.keyAt(i))));
			}
		return workReports;
	}

	/**
	 * One confirmation covers every selected report. Each one is rechecked with canEdit before its
	 * delete is queued, and a failure on one shows a toast and moves on to the next.
	 */
	private void deleteWorkReportListEntries(final List<WorkReportListEntry> workReports)
	{
		if (getActivity() == null || core == null || core.client() == null
			|| core.client().getWorkReportCache() == null || getListAdapter() == null)
			return;
		
		final WorkReportCache cache = core.client().getWorkReportCache();
		CoreDialogs.yesNoDialog(getActivity(), Integer.valueOf(R.string.Delete), getString(R.string.ConfirmDeleteWorkReports), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				for (WorkReportListEntry entry: workReports)
				{
					try
					{
						WorkReport report = cache.getByUuid(entry.uuid);
						if (canEdit(report))
							cache.queueDelete(entry.uuid);
						// Reloads after each report, so the list reflects each deletion as it is
						// queued.
						reloadList();
					}
					catch (RestClientException e)
					{
						Log.e("CDN.workReports", "Failed to delete reports", e);
						Toast.makeText(getActivity(), ErrorMessages.format(getActivity(), Integer.valueOf(R.string.Failed), e, false),
							Toast.LENGTH_LONG).show();
					}
				}
			}
		}).show();
	}

	/**
	 * Attests without a confirmation. A report is queued only if it passes both canEdit and
	 * canAttest; others are skipped without notice, and a failure on one report shows a toast and
	 * moves on.
	 */
	private void attestWorkReportListEntries(List<WorkReportListEntry> workReports)
	{
		if (getActivity() == null || core == null || core.client() == null
			|| core.client().getWorkReportCache() == null || getListAdapter() == null)
			return;
		
		WorkReportCache cache = core.client().getWorkReportCache();
		for (WorkReportListEntry reportEntry: workReports)
		{
			WorkReport report = cache.getByUuid(reportEntry.uuid);
			try
			{
				if (canEdit(report))
					if (canAttest(report))
						cache.queueAttest(report);
				reloadList();
			}
			catch (RestClientException e)
			{
				Log.e("CDN.workReports", "Failed to attest reports", e);
				Toast.makeText(getActivity(), ErrorMessages.format(getActivity(), Integer.valueOf(R.string.Failed), e, false),
					Toast.LENGTH_LONG).show();
			}
		}
	}

}
