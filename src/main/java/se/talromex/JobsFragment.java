/*
 * Shows jobs from the local SQLite job cache through a cursor loader, or server search results
 * held in static fields, and lets the user filter, sort, search, open and bulk-edit them. onCreate
 * reads the saved filters, and onViewCreated reads the fragment arguments. Once the core reports
 * the current user, it builds the cursor adapter, starts loader 0 and may start a network fetch.
 * FetchJobsTask updates the cache in the background and then calls setupListAdapter and
 * reloadList; reloadList restarts the loader, and onLoadFinished swaps the cursor, recomputes
 * section headers and sets the first scroll. The shared fields listType, listObjectId, the show
 * flags, searchQuery and searchResult drive both the SQL query and what the screen shows.
 */
package se.talromex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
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
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.google.inject.Inject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import net.talromex.android.core.Translations;
import net.talromex.android.core.cache.JobListEntry;
import net.talromex.android.core.cache.JobSqliteCache;
import net.talromex.android.core.event.GroupMembershipsChanged;
import net.talromex.android.core.event.PollerUpdatedCache;
import net.talromex.android.core.event.PushEntityUpdate;

import roboguice.RoboGuice;
import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;

import se.talromex.common.Formatting;
import se.talromex.common.Priority;
import se.talromex.common.UserLevel;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.cache.JobCache.ListType;
import se.talromex.core.client.entities.Activity;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.User;
import se.talromex.eb.Bus;
import se.talromex.eb.EventHandler;
import se.talromex.restclient.RestClientException;

@SuppressWarnings("unused")
public class JobsFragment extends RoboListFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Alpha out of 255 for every translucent row background built by colorForState and
	 * colorForResourceState, so 128 is about half opacity.
	 */
	public static final int LISTITEM_BACKGROUND_ALPHA = 128;

	/**
	 * Options menu item ids, matched in onOptionsItemSelected and looked up with findItem in
	 * onPrepareOptionsMenu, so they must stay distinct from each other.
	 */
	public static final int MENU_CONTENT = 5001;
	public static final int MENU_REFRESH = 5002;
	public static final int MENU_ADD = 5003;
	public static final int MENU_ADD_FROM_TEMPLATE = 5004;
	public static final int MENU_SEARCH = 5005;
	public static final int MENU_TIME_PERIOD = 5006;
	public static final int MENU_SORT = 5007;

	/**
	 * Both values are milliseconds compared against the job cache age. The resume interval only
	 * applies on the first resume after the view is built. FETCH_INTERVAL is 15 * 60 * 1000 =
	 * 900000 ms.
	 */
	public static final int REFRESH_ON_RESUME_INTERVAL = 2000;
	public static final int FETCH_INTERVAL = 15 * 60 * 1000; // quarter of an hour

	/**
	 * Request codes handed to startActivityForResult and JobActions, and dispatched again in
	 * onActivityResult.
	 */
	private static final int REQUEST_NEW_JOB = 1;
	private static final int REQUEST_WORK_REPORT = 2;
	private static final int REQUEST_VIEW_JOB = 3;
	private static final int REQUEST_SCHEDULE = 4;

	/**
	 * Ids for the multi-select action mode menu, all in one group. Close is added with order 10
	 * and the rest with 0, so Close sorts after the others.
	 */
	private static final int CONTEXT_MENU_GROUP = 102;
	private static final int CONTEXT_MENU_CHANGE_STATE = 1001;
	private static final int CONTEXT_MENU_SCHEDULE_ME = 1002;
	private static final int CONTEXT_MENU_UNSCHEDULE_ME = 1003;
	private static final int CONTEXT_MENU_UNSCHEDULE = 1005;
	private static final int CONTEXT_MENU_PUBLISH = 1011;
	private static final int CONTEXT_MENU_UNPUBLISH = 1012;
	private static final int CONTEXT_MENU_SIGN = 1018;
	private static final int CONTEXT_MENU_CLOSE = 1010;
	private static final int CONTEXT_MENU_SET_MY_STATE = 1013;
	private static final int CONTEXT_MENU_WORK_REPORT = 1015;

	/**
	 * Set from Application in onCreate. client() gives the caches and the current user, and
	 * service() gives permissions and the poller.
	 */
	private CoreServiceConnection core;

	private CursorAdapter cursorAdapter;

	/**
	 * True from FetchJobsTask.onPreExecute until its onPostExecute. While set, the refresh menu
	 * item is hidden and onResume does not start another fetch.
	 */
	private boolean refreshing = false;
	/**
	 * Loaded in onCreate only on API 11 and later, otherwise left null. They are played on the
	 * visible rows when the action mode starts.
	 */
	private Animation slideFromLeft;
	private Animation slideSelectFromLeft;

	/**
	 * These views are filled by injectViewMembers in onViewCreated and are null before that.
	 */
	@InjectView(android.R.id.empty)
	private TextView emptyText;
	@InjectView(R.id.SelectListButton)
	private Button selectListButton;
	/**
	 * Injected by injectMembersWithoutViews in onCreate. Both adapters use it to inflate list
	 * rows.
	 */
	@Inject
	private LayoutInflater inflater;
	@InjectView(R.id.swipeRefreshLayout)
	private SwipeRefreshLayout swipeLayout;

	/**
	 * listType and the three fields below select the jobs the loader query returns. listObjectId
	 * is the id of the chosen user, group, customer, asset, order or activity. For PROJECT it is
	 * the project id, and listSubObjectId holds the customer id. listObjectString is only used for
	 * LABEL.
	 */
	private JobCache.ListType listType = JobCache.ListType.MINE;
	private Long listObjectId = null;
	private Long listSubObjectId = null;
	private String listObjectString = null;

	/**
	 * Set when the arguments pick a user, customer, project, asset or order. An embedded list
	 * saves no preferences in onPause, has no search item and no list button, and does not focus
	 * the poller. It also opens details as an activity.
	 */
	private boolean embeddedList;
	/**
	 * Content filters saved under the "jobs_show*" keys and passed to createQuery. showClosed and
	 * showDrafts also go to the cache before each fetch.
	 */
	private boolean showFinished = true;
	private boolean showCanceled = true;
	private boolean showReported = true;
	private boolean showUntimed = true;
	private boolean showDrafts = false;
	private boolean showClosed = false;

	/**
	 * Job id to scroll to after the next load. It is set after creating a job or returning from a
	 * work report, and -1 means none. prepareAndReloadList clears it.
	 */
	private long focusJobId = -1;

	private MenuItem searchMenuItem;

	/**
	 * Copied from MainActivity. When true, a job opens in a side fragment instead of a new
	 * activity.
	 */
	private boolean twoPane;

	/**
	 * The last loader created or finished. reloadList does nothing while it is null, which is
	 * before the first onCreateLoader.
	 */
	private SQLiteCursorLoader loader;

	/**
	 * Stays true until the current user is known, then takes the primary group's "no_schedule"
	 * setting. It controls which list types are offered and hides the unschedule actions.
	 */
	private boolean noSchedule = true;

	/**
	 * Cursor positions of the first row in each time section, recomputed in setupListAdapter.
	 * bindView draws a header at these positions, and updateViews picks the first scroll target
	 * from them in a fixed order.
	 */
	private Integer firstTodayIndex = null;
	private Integer firstTomorrowIndex = null;
	private Integer firstFutureIndex = null;
	private Integer firstUntimedIndex = null;
	private Integer firstYesterdayIndex = null;
	private Integer firstEarlierIndex = null;
	/**
	 * Set once the first scroll after a load is done. It is reset whenever the list content
	 * changes, so the next load scrolls again.
	 */
	private boolean hasScrolled = false;
	/**
	 * Title of the stored time period, looked up in onCreate. It stays "?" if the stored value
	 * matches no entry.
	 */
	String timePeriodTitle = "?";
	/**
	 * Static, so it outlives this fragment instance. -1 means no saved position. It is saved in
	 * onPause and when typing starts a search, so the list can return to that spot afterwards.
	 */
	private static int scrollPosition = -1;

	/**
	 * True when any row in the latest cursor has a non-empty priority. Then the content bar slide
	 * animation is skipped when selection starts.
	 */
	private boolean usePriority = false;
	/**
	 * Static and shared by all instances. A non-empty searchQuery makes the loader run the local
	 * search filter. A non-null searchResult switches the list to searchResultAdapter holding
	 * server results, and getSearchResult exposes it.
	 */
	private static String searchQuery;
	private static List<Job> searchResult;
	/**
	 * True from onViewCreated until the end of the first onResume, so that resume only refreshes
	 * when the cache is older than REFRESH_ON_RESUME_INTERVAL.
	 */
	private boolean viewJustCreated = false;
	private ImageButton addButton;

	/**
	 * Adapter over the static searchResult list, with count 0 when it is null. getItem and
	 * getItemId catch any Throwable, such as an index past a replaced list, and return null or -1.
	 */
	BaseAdapter searchResultAdapter = new BaseAdapter() {

		// One entry object is reused for every row. fromJob refills it, and bindView reads it
		// before the next row is bound, so no row keeps a reference to it.
		private JobListEntry listEntry = new JobListEntry();

		@Override
		public int getCount() {
			return searchResult != null ? searchResult.size() : 0;
		}
		@Override
		public Object getItem(int position) {
			try {
				return searchResult.get(position);
			} catch (Throwable e) {
				Log.e("CDN.jobs", null, e);
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			try {
				return searchResult.get(position).getId();
			} catch (Throwable e) {
				Log.e("CDN.jobs", null, e);
				return -1;
			}
		}

		// Recycled views already carry a ViewHolder tag. New ones get it lazily in bindView.
		// Binding is skipped while detached, because bindView needs the activity and resources.
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.jobs_listitem, parent, false);
			}
			if (getActivity() != null) {
				bindView(v, listEntry.fromJob((Job) getItem(position), core.client() != null ? core.client().getMe() : null), position);
			}
			return v;
		}

	};

	/**
	 * Multi-choice modal handler, installed in the ME_AVAILABLE runnable on API 11 and later.
	 */
	private AbsListView.MultiChoiceModeListener actionModeCallback = new AbsListView.MultiChoiceModeListener() {

		// Each check change invalidates the mode so onPrepareActionMode recomputes which actions
		// are allowed for the new selection. It also redraws the rows so bindView swaps the
		// selection icons, and in two-pane mode it re-shows the current detail fragment.
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			mode.invalidate();
			getListView().invalidateViews();

			if (twoPane) {
				((MainActivity)getActivity()).showDetailFragment(getDetailFragment());
			}

		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// All eight actions are added visible. onPrepareActionMode then hides the ones the
			// current selection does not allow.
			menu.clear();

			MenuItem item;
			item = menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_CHANGE_STATE, 0, R.string.JobState);
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setVisible(true);

			item = menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_SCHEDULE_ME, 0, R.string.ScheduleMe);
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setVisible(true);

			item = menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_UNSCHEDULE, 0, R.string.Unschedule);
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setVisible(true);

			item = menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_UNSCHEDULE_ME, 0, R.string.UnscheduleMe);
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setVisible(true);

			item = menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_PUBLISH, 0, R.string.Publish);
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setVisible(true);

			item = menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_UNPUBLISH, 0, R.string.Unpublish);
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setVisible(true);

			item = menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_SIGN, 0, R.string.Sign);
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setVisible(true);

			item = menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_CLOSE, 10, R.string.Close);
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setVisible(true);

			// Only the rows currently on screen slide. Rows bound later appear without animation.
			for (int i = 0; i < getListView().getChildCount(); i++) {
				if (!usePriority) {
					getListView().getChildAt(i).findViewById(R.id.contentBar).startAnimation(slideSelectFromLeft);
				}
				getListView().getChildAt(i).findViewById(R.id.selectedIcon).startAnimation(slideFromLeft);
			}

			return true;
		}

		// Every item is first made visible, and each selected job can then only hide items. So an
		// action stays only if every selected job allows it. With nothing selected the loop does
		// not run and all items stay visible.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			for (int i = 0; i < menu.size(); i++) {
				menu.getItem(i).setVisible(true);
			}
			final List<Job> selectedJobs = getSelectedJobs();

			User me = core.client().getMe();

			// Both start false for an empty selection and true otherwise, then are ANDed job by
			// job. A job's checks therefore see the combined value for the jobs so far. For
			// example, if the first job is admin-editable and the second is not, allAdmin becomes
			// false at the second and Publish is hidden.
			boolean allAdmin = selectedJobs.size() > 0;
			boolean allNotPublished = selectedJobs.size() > 0;

			for (Job job : selectedJobs) {
				allAdmin &= me.getId().equals(job.getCreatorId()) || core.service().hasGroupPermission(job.getGroupId(), "admin_jobs");
				boolean closed = job.getState() == WorkState.CLOSED;

				boolean ownResourceScheduled = job.getResource(me) != null;

				allNotPublished &= job.getGroupId() == null && me != null && me.getId().equals(job.getCreatorId()) || core.service().hasGroupPermission(job.getGroupId(), "dispatch");

				JobResource resource = job.getResource(me);

				// Jobs that are unpublished or closed lose all scheduling, signing and closing
				// actions.
				if (!job.published() || closed) {
					menu.findItem(CONTEXT_MENU_SCHEDULE_ME).setVisible(false);
					menu.findItem(CONTEXT_MENU_UNSCHEDULE_ME).setVisible(false);
					menu.findItem(CONTEXT_MENU_UNSCHEDULE).setVisible(false);
					menu.findItem(CONTEXT_MENU_SIGN).setVisible(false);
					menu.findItem(CONTEXT_MENU_CLOSE).setVisible(false);
				}
				// Schedule me and Unschedule me are hidden in two cases. One is when the job is
				// not self-scheduled and the user lacks creator or dispatch rights. The other is
				// when the job's group does not grant schedule_self.
				if ((!job.isSelfScheduled() && !allNotPublished) || (job.getGroupId() != null && !core.service().hasGroupPermission(job.getGroupId(), "schedule_self"))) {
					menu.findItem(CONTEXT_MENU_SCHEDULE_ME).setVisible(false);
					menu.findItem(CONTEXT_MENU_UNSCHEDULE_ME).setVisible(false);
				}

				if (job.getResource(me) == null || !job.getResource(me).scheduled()) {
					menu.findItem(CONTEXT_MENU_SIGN).setVisible(false);
				}

				if (!allNotPublished && !(job.isSelfScheduled() && job.getResourceForScheduling(me) != null)) {
					menu.findItem(CONTEXT_MENU_SCHEDULE_ME).setVisible(false);
				}

				// Change state needs an existing own resource, and Schedule me is pointless once
				// one exists, so exactly one of the two is hidden.
				if (ownResourceScheduled) {
					menu.findItem(CONTEXT_MENU_SCHEDULE_ME).setVisible(false);
				} else {
					menu.findItem(CONTEXT_MENU_CHANGE_STATE).setVisible(false);
				}
				if (job.getScheduledResource(me) == null) menu.findItem(CONTEXT_MENU_SIGN).setVisible(false);

				// Count other users' scheduled resources that are inactive or canceled
				int nrOfResources = 0;
				// Counts only resources that are scheduled, INACTIVE or CANCELED, and not the
				// current user's. With one such resource the count is 1, and Unschedule can stay
				// visible if the other conditions allow it.
				for (JobResource r : job.getResources()) {
					if (r.scheduled() && (r.getState() == WorkResourceState.INACTIVE
							|| r.getState() == WorkResourceState.CANCELED)
							&& r.getUserId() != me.getId()) nrOfResources++;
				}
				// Unschedule is hidden for a job with resources unless all of these hold: dispatch
				// or creator rights, schedule mode on, and at least one counted resource.
				if (job.getResources() != null && (!allNotPublished || noSchedule || nrOfResources <= 0)) menu.findItem(CONTEXT_MENU_UNSCHEDULE).setVisible(false);

				if (!noSchedule && resource != null && (job.isSelfScheduled() || allAdmin)
						&& (resource.getState() == WorkResourceState.INACTIVE || resource.getState() == WorkResourceState.SCHEDULED)
						&& !resource.isReported()) {
				} else {
					menu.findItem(CONTEXT_MENU_UNSCHEDULE_ME).setVisible(false);
				}

				// Publish is kept only for drafts and Unpublish only for published jobs. Both also
				// need admin rights across the whole selection so far.
				if (!allAdmin || job.getState() != WorkState.DRAFT) menu.findItem(CONTEXT_MENU_PUBLISH).setVisible(false);
				if (!allAdmin || job.getState() != WorkState.PUBLISHED) menu.findItem(CONTEXT_MENU_UNPUBLISH).setVisible(false);

				if (!allAdmin || closed) menu.findItem(CONTEXT_MENU_CLOSE).setVisible(false);
			}

			return true;
		}

		@SuppressWarnings({ "deprecation" })
		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			// The selection is read once and captured by the dialog callbacks, so they act on the
			// jobs checked when the action was tapped.
			final List<Job> selectedJobs = getSelectedJobs();
			Log.d("CDN.jobs", selectedJobs.size() + " selected jobs");
			switch (item.getItemId()) {
			// The state dialog receives the job only when exactly one is selected, otherwise null.
			// The chosen state is applied to every selected job, and the mode ends only after a
			// choice.
			case CONTEXT_MENU_CHANGE_STATE:
				Job selectedJob = null;
				if (selectedJobs.size() == 1) {
					selectedJob = selectedJobs.get(0);
				}
				CoreDialogs.selectJobResourceStateDialog(getActivity(), core.service(), selectedJob, new CoreDialogs.SelectJobResourceStateListener() {
					@Override
					public void onSelect(WorkResourceState newState, String reason) {
						changeState(newState, selectedJobs);
						mode.finish();
					}
				}).show();
				mode.invalidate();
				return true;
			case CONTEXT_MENU_SCHEDULE_ME:
				scheduleMe(selectedJobs);
				mode.invalidate();
				return true;
			case CONTEXT_MENU_UNSCHEDULE_ME:
				unscheduleMe(selectedJobs);
				mode.invalidate();
				return true;
			// Acts only on a single selected job. If the job has exactly one resource, its user is
			// unscheduled directly. Otherwise a null user makes unscheduleUser ask which user to
			// remove.
			case CONTEXT_MENU_UNSCHEDULE:
				if (selectedJobs.size() == 1) {
					Job job = selectedJobs.get(0);
					if (job.getResources() != null && job.getResources().size() == 1) {
						unscheduleUser(job, job.getResources().get(0).getUserId(), null);
					} else {
						unscheduleUser(job, null, null);
					}
				}
				mode.invalidate();
				return true;
			case CONTEXT_MENU_PUBLISH:
				publishJobs(selectedJobs);
				mode.invalidate();
				return true;
			case CONTEXT_MENU_UNPUBLISH:
				unpublishJobs(selectedJobs);
				mode.invalidate();
				return true;
			// The selected list goes to the sign screen as one Serializable extra; the cast relies
			// on getSelectedJobs building an ArrayList. The action mode stays open.
			case CONTEXT_MENU_SIGN:
				if (selectedJobs.size() > 0) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("jobs", (Serializable) selectedJobs);
					Intent intent = new Intent(getActivity(), SignReviewActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				return true;
			// The mode closes at once, while closeJobs still shows its reason dialog using the
			// captured list.
			case CONTEXT_MENU_CLOSE:
				closeJobs(selectedJobs);
				mode.finish();
				return true;
			default:
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Slides each visible row's content bar back to its resting offset when selection
			// ends.
			for (int i = 0; i < getListView().getChildCount(); i++) {
				getListView().getChildAt(i).findViewById(R.id.contentBar).animate().translationX(0);
			}

		}
	};

	@Override
	public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
		// On API 21 and later, the floating add button gets an oval outline sized from
		// round_button_diameter. A tap adds a job, and a long tap adds from a template by passing
		// true. For order lists both add jobs for the order. The button starts hidden, and
		// onPrepareOptionsMenu shows it when the add menu item would be visible.
		View v = inflater.inflate(R.layout.jobs, container, false);
        if (Build.VERSION.SDK_INT >= 21) {
            addButton = (ImageButton) v.findViewById(R.id.addButton);
            if (addButton != null) {
                ViewOutlineProvider outlineProvider = new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        int diameter = getResources().getDimensionPixelSize(R.dimen.round_button_diameter);
                        outline.setOval(0, 0, diameter, diameter);
                    }
                };
                addButton.setOutlineProvider(outlineProvider);
            }
            addButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (ListType.ORDER.equals(listType)) {
                        JobActions.addJobsForOrder(JobsFragment.this, listObjectId, REQUEST_NEW_JOB);
                    } else {
                        JobActions.addJob(JobsFragment.this, listType, listObjectId, false, REQUEST_NEW_JOB);
                    }

                }
            });

            addButton.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (ListType.ORDER.equals(listType)) {
                        JobActions.addJobsForOrder(JobsFragment.this, listObjectId, REQUEST_NEW_JOB);
                    } else {
                        JobActions.addJob(JobsFragment.this, listType, listObjectId, true, REQUEST_NEW_JOB);
                    }
                    return true;
                }
            });

            addButton.setVisibility(View.GONE);
        }
		return v;
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// core must be set before any callback uses it. The menu callbacks guard against it being
		// null.
		core = Application.getCore();

		// Only non-view members are injected here. Views are injected in onViewCreated, once the
		// layout exists.
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

		// Each flag keeps its field initializer as the default when the preference has never been
		// written.
		showFinished = settings.getBoolean("jobs_showFinished", showFinished);
		showCanceled = settings.getBoolean("jobs_showCanceled", showCanceled);
		showReported = settings.getBoolean("jobs_showReported", showReported);
		showDrafts = settings.getBoolean("jobs_showDrafts", showDrafts);
		showClosed = settings.getBoolean("jobs_showClosed", showClosed);
		showUntimed = settings.getBoolean("jobs_showUntimed", showUntimed);

		// Finds the title for the stored period, with "7d" as the default. If values repeat, the
		// last match wins.
		String timePeriod = settings.getString("jobsTimePeriod", "7d");
		String[] timePeriods = getResources().getStringArray(R.array.timeperiod_values);
		String[] timePeriodTitles = getResources().getStringArray(R.array.timeperiod_titles);
		for (int i = 0; i < timePeriods.length; i++) {
			if (timePeriod.equals(timePeriods[i])) {
				timePeriodTitle = timePeriodTitles[i];
			}
		}

		// The stored name is the one onPause writes with toString. valueOf throws
		// IllegalArgumentException for any string that is not a ListType constant.
		listType = JobCache.ListType.valueOf(settings.getString("jobs_listType", listType.toString()));
		// getLong cannot return null, so the contains check keeps listObjectId null when no id was
		// saved. onPause removes the key whenever the id is null.
		if (settings.contains("jobs_list_id")) {
			listObjectId = settings.getLong("jobs_list_id", -1);
		}
		if (settings.contains("jobs_list_string")) {
			listObjectString = settings.getString("jobs_list_string", "");
		}

		hasScrolled = false;

		// These stay null below Honeycomb. Their only use is in the action mode, which is enabled
		// only on Honeycomb and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			slideFromLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_from_left);
			slideSelectFromLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_from_left_select);
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		viewJustCreated = true;

		setHasOptionsMenu(true);

		// After this the injected views, including selectListButton, emptyText and swipeLayout,
		// are usable.
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);

		selectListButton.setOnClickListener(this);

		if (getActivity() instanceof MainActivity) {
			twoPane = ((MainActivity) getActivity()).isTwoPane();
			if (twoPane) {
				getListView().setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
			}
		}

		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(
				R.color.refresh1,
				R.color.refresh2,
				R.color.refresh3,
				R.color.refresh4
				);
		embeddedList = false;
		searchResult = null;

		// Outside MainActivity, an unbound core finishes the host activity. The runnable below is
		// still registered.
		if (!core.isBound() && getActivity() != null && !(getActivity() instanceof MainActivity)) {
			getActivity().finish();
		}
		// Everything that needs the current user waits until the core reaches ME_AVAILABLE.
		// isAdded guards against the fragment having been detached by then.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			@Override
			public void run() {
				if (!isAdded()) return;

				Bundle bundle = getArguments();
				if (bundle != null) {
					// An "add" action opens the new-job flow with the current list type. The key
					// is removed afterwards so the same arguments do not trigger another add.
					if (bundle.containsKey("action") && bundle.getString("action", "").equals("add")) {
						JobActions.addJob(JobsFragment.this, listType, listObjectId, false, REQUEST_NEW_JOB);
					}
					// Arguments are checked in this order: userId, then customerId with
					// customerProjectId, then customerId, then assetUuid, then jobOrderUuid, then
					// list. The first five make the list embedded. Assets and orders are resolved
					// by uuid from the caches, and the id stays null if they are not cached.
					if (bundle.containsKey("userId")) {
						listType = JobCache.ListType.USER;
						listObjectId = bundle.getLong("userId");
						embeddedList = true;
					} else if (bundle.containsKey("customerId") && bundle.containsKey("customerProjectId")) {
						listObjectId = bundle.getLong("customerProjectId");
						listSubObjectId = bundle.getLong("customerId");
						listType = JobCache.ListType.PROJECT;
						embeddedList = true;
					} else if (bundle.containsKey("customerId")) {
						listObjectId = bundle.getLong("customerId");
						listType = JobCache.ListType.CUSTOMER;
						embeddedList = true;
					} else if (bundle.containsKey("assetUuid")) {
						listType = JobCache.ListType.ASSET;
						Asset asset = core.client().getAssetCache().getByUuid(bundle.getString("assetUuid"));
						listObjectId = asset != null ? asset.getId() : null;
						embeddedList = true;
					} else if (bundle.containsKey("jobOrderUuid")) {
						listType = JobCache.ListType.ORDER;
						JobOrder jobOrder = core.client().getJobOrderCache().getByUuid(bundle.getString("jobOrderUuid"));
						listObjectId = jobOrder != null ? jobOrder.getId() : null;
						embeddedList = true;
					} else if (bundle.containsKey("list")) {
						if (bundle.getString("list").equals("all")) {
							listType = JobCache.ListType.ALL;
						} else if (bundle.getString("list").equals("mine")) {
							listType = JobCache.ListType.MINE;
						} else if (bundle.getString("list").equals("unassigned")) {
							listType = JobCache.ListType.UNASSIGNED;
						} else if (bundle.getString("list").equals("assigned_to_me")) {
							listType = JobCache.ListType.ASSIGNED_TO_ME;
						} else if (bundle.getString("list").equals("ordered_by_me")) {
							listType = JobCache.ListType.ORDERED_BY_ME;
						} else {
							listType = JobCache.ListType.MINE;
						}
					}
					bundle.remove("action");
				}

				// noSchedule comes from the primary group's configuration. It stays false when
				// there is no primary group or it is not cached. In no-schedule mode, MINE and
				// UNASSIGNED become ALL.
				noSchedule = false;
				if (core.client().getMe().getPrimaryGroupId() != null) {
					Group group = core.client().getGroupCache().getGroupById(core.client().getMe().getPrimaryGroupId());
					if (group != null) {
						noSchedule = group.configured("no_schedule");
						if (noSchedule && (listType == ListType.MINE || listType == ListType.UNASSIGNED)) {
							listType = ListType.ALL;
						}
					}
				}
				User me = core.client().getMe();
				// A user whose level ordinal is at or below RESTRICTED is forced to MINE with no
				// object, overriding any arguments. updateViews and onPrepareOptionsMenu use the
				// same test.
				boolean restricted = me != null && me.getUserLevel() != null && me.getUserLevel().ordinal() <= UserLevel.RESTRICTED.ordinal();
				if (restricted) {
					listType = ListType.MINE;
					listObjectId = null;
				}

				// The adapter and loader are created only when a job cache exists. The adapter
				// starts with no cursor, and onLoadFinished supplies one. The false flag turns off
				// automatic requery.
				if ((JobSqliteCache)core.client().getJobCache() != null) {
					cursorAdapter = new CursorAdapter(getActivity(), null, false) {

						private JobListEntry listEntry = new JobListEntry();

						// The cursor position serves as the list position for headers, checked
						// state and the active arrow.
						@Override
						public void bindView(View v, Context context, Cursor cursor) {
							JobsFragment.this.bindView(v, listEntry.fromCursor(cursor), cursor.getPosition());
						}

						@Override
						public View newView(Context context, Cursor cursor, ViewGroup parent) {
							// The ViewHolder tag is set here so bindView finds it without another
							// lookup.
							View v = inflater.inflate(R.layout.jobs_listitem, parent, false);
							v.setTag(new ViewHolder(v));
							bindView(v, context, cursor);
							return v;
						}

					};
					setListAdapter(cursorAdapter);
					getLoaderManager().initLoader(0, null, JobsFragment.this);
				}

				// Only top-level lists focus the poller on jobs and may fetch. A fetch starts when
				// the cache is older than FETCH_INTERVAL or empty. For example, an age of 20
				// minutes, which is 1200000 ms, is over 900000, so it fetches.
				if (!embeddedList) {
					core.service().poller().setFocus(Job.class);
					if (core.client().getJobCache().getAge() > FETCH_INTERVAL ||
							core.client().getJobCache().isEmpty()) {
						new FetchJobsTask().execute();
					}
				}
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}

				// Multi-select is enabled only now, after the adapter exists.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
					getListView().setMultiChoiceModeListener(actionModeCallback);
				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
        if (getActivity() != null) {
            // Keeps the soft keyboard closed when the list comes back.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // Event handlers are subscribed here and unsubscribed in onPause, so bus events reach this
        // fragment only while it is resumed.
        Bus.subscribe(this);
		Application.trackScreenView(this);
		// No second fetch starts while one is running. The first resume after view creation
		// refreshes only when the cache is older than 2000 ms. Every later resume refreshes.
		if (!refreshing) {
			if (viewJustCreated) {
				if (core != null && core.client() != null
						&& core.client().getJobCache() != null
						&& core.client().getJobCache().getAge() > REFRESH_ON_RESUME_INTERVAL) {
					refresh(true);
				}
			} else {
				refresh(true);
			}
		}

		viewJustCreated = false;
	}

	@Override
	public void onPause() {
		Bus.unsubscribe(this);

		// The scroll position is saved only for the normal list, so a search list position never
		// overwrites it.
		if (searchQuery == null || searchQuery.length() == 0) {
			if (searchResult == null) {
				scrollPosition = getListView().getFirstVisiblePosition();
			}
		}
		// Embedded lists keep the user's saved choices untouched. A null id or label removes its
		// key, so onCreate later leaves the field null. commit writes synchronously.
		if (!embeddedList) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).edit();
			editor.putBoolean("jobs_showFinished", showFinished);
			editor.putBoolean("jobs_showCanceled", showCanceled);
			editor.putBoolean("jobs_showReported", showReported);
			editor.putBoolean("jobs_showDrafts", showDrafts);
			editor.putBoolean("jobs_showClosed", showClosed);
			editor.putBoolean("jobs_showUntimed", showUntimed);
			editor.putString("jobs_listType", listType.toString());
			if (listObjectId != null) {
				editor.putLong("jobs_list_id", listObjectId);
			} else {
				editor.remove("jobs_list_id");
			}
			if (listObjectString != null) {
				editor.putString("jobs_list_string", listObjectString);
			} else {
				editor.remove("jobs_list_string");
			}
			editor.commit();
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Drops loader 0 and its cursor together with the fragment.
		getLoaderManager().destroyLoader(0);
		super.onDestroy();
	}

	/**
	 * Does two things: the one-time scroll after a load, and the label and visibility of the list
	 * button. It returns early while there is no view.
	 */
	private void updateViews() {
		if (getView() == null) return;
		if (getListAdapter() != null && getListView() != null) {
			// A focused job wins. Otherwise a single scroll is posted 1 ms later, so it runs after
			// the list is laid out. The order is saved position, then today, tomorrow, future,
			// untimed, yesterday and earlier. Section targets sit 100 px below the top; for
			// example, firstTodayIndex 12 puts row 12 100 px down. The IllegalStateException from
			// getListView when the content view is gone is ignored.
			if (focusJobId > 0) {
				scrollToJobId(focusJobId);
			} else if (!hasScrolled) {
				Log.d("CDN.jobs", "Not scrolled");
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							if (scrollPosition >= 0) {
								getListView().setSelectionFromTop(scrollPosition, 0);
								hasScrolled = true;
								Log.d("CDN.jobs", "Scrolled to position " + scrollPosition);
							} else if (firstTodayIndex != null) {
								getListView().setSelectionFromTop(firstTodayIndex, 100);
								hasScrolled = true;
								Log.d("CDN.jobs", "Scrolled to today " + firstTodayIndex);
							} else if (firstTomorrowIndex != null) {
								getListView().setSelectionFromTop(firstTomorrowIndex, 100);
								hasScrolled = true;
								Log.d("CDN.jobs", "Scrolled to tomorrow " + firstTomorrowIndex);
							} else if (firstFutureIndex != null) {
								getListView().setSelectionFromTop(firstFutureIndex, 100);
								hasScrolled = true;
								Log.d("CDN.jobs", "Scrolled to future " + firstFutureIndex);
							} else if (firstUntimedIndex != null) {
								getListView().setSelectionFromTop(firstUntimedIndex, 100);
								hasScrolled = true;
								Log.d("CDN.jobs", "Scrolled to untimed " + firstUntimedIndex);
							} else if (firstYesterdayIndex != null) {
								getListView().setSelectionFromTop(firstYesterdayIndex, 100);
								hasScrolled = true;
								Log.d("CDN.jobs", "Scrolled to yesterday " + firstYesterdayIndex);
							} else if (firstEarlierIndex != null) {
								getListView().setSelectionFromTop(firstEarlierIndex, 100);
								hasScrolled = true;
								Log.d("CDN.jobs", "Scrolled to earlier " + firstEarlierIndex);
							}
						} catch (IllegalStateException e) {}
					}
				}, 1);
			}
		}

		// Treated as restricted until a user is known, which keeps the list button hidden.
		boolean restricted = true;
		if (core.client() != null && core.client().getMe() != null) {
			User me = core.client().getMe();
			restricted = me != null && me.getUserLevel() != null && me.getUserLevel().ordinal() <= UserLevel.RESTRICTED.ordinal();
		}

		// The button shows only for a normal list that is not a search, not embedded and not
		// restricted. Named objects fall back to "?" when they are not cached.
		if (searchResult == null && !embeddedList && !restricted) {
			String title = "?";
			switch (listType) {
			case MINE:
				selectListButton.setText(R.string.ListTypeMine);
				break;
			case ASSIGNED_TO_ME:
				selectListButton.setText(R.string.ListTypeAssignedToMe);
				break;
			case ORDERED_BY_ME:
				selectListButton.setText(R.string.ListTypeOrderedByMe);
				break;
			case ALL:
				selectListButton.setText(R.string.ListTypeAll);
				break;
			case UNASSIGNED:
				selectListButton.setText(R.string.ListTypeUnassigned);
				break;
			case USER:
				selectListButton.setText(core.client().getUserCache().longName(listObjectId));
				break;
			case GROUP:
				Group group = core.client().getGroupCache().getGroupById(listObjectId);
				selectListButton.setText(group != null && group.getName() != null ? group.getName() : title);
				break;
			case CUSTOMER:
				Customer customer = core.client().getCustomerCache().getById(listObjectId);
				selectListButton.setText(customer != null && customer.getName() != null ? customer.getName() : title);
				break;
			case ASSET:
				Asset asset = core.client().getAssetCache().getById(listObjectId);
				// Shows "assetNo - name" when the asset has a number, otherwise just the name.
				selectListButton.setText(asset != null && asset.getName() != null ? (asset.getAssetNo() != null ? asset.getAssetNo() + " - " : "") + asset.getName() : title);
				break;
			case PROJECT:
				// The project is found through the customer held in listSubObjectId, then by the
				// project id in listObjectId.
				Customer customer2 = core.client().getCustomerCache().getById(listSubObjectId);
				CustomerProject project = customer2.getProjectById(listObjectId);
				selectListButton.setText(project != null && project.getName() != null ? project.getName() : title);
				break;
			case ORDER:
				JobOrder jobOrder = core.client().getJobOrderCache().getById(listObjectId);
				// Uses the extended title when present, then the plain title, then "?".
				selectListButton.setText(jobOrder != null && jobOrder.getTitleExtended() != null ? jobOrder.getTitleExtended() : (jobOrder != null && jobOrder.getTitle() != null ? jobOrder.getTitle() : title));
				break;
			case LABEL:
				selectListButton.setText(listObjectString != null ? listObjectString : title);
				break;
			case ACTIVITY:
				Activity activity = core.client().getActivityCache().getActivityById(listObjectId);
				selectListButton.setText(activity != null && activity.getName() != null ? activity.getName(): title);
				break;
			}
			selectListButton.setVisibility(View.VISIBLE);
		} else {
			selectListButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Only job cache updates matter. The list reloads only when no search is active, so search
	 * results are not replaced by the cache list.
	 */
	@EventHandler
	public void handlePollerUpdate(PollerUpdatedCache pollerUpdate) {
		if (Job.class.equals(pollerUpdate.getEntityClass())) {
			if (searchQuery == null || searchQuery.length() == 0) {
				if (searchResult == null) {
					Log.i("CDN.jobs", "Poller update - reload list");
					reloadList();
				}
			}
		}
	}

	/**
	 * Same rule as poller updates: a pushed job change reloads the list only outside a search.
	 */
	@EventHandler(matchType=Job.class)
	public void handlePushUpdate(PushEntityUpdate<Job> update) {
		if (searchQuery == null || searchQuery.length() == 0) {
			if (searchResult == null) {
				Log.i("CDN.jobs", "Push update - reload list");
				reloadList();
			}
		}
	}

	/**
	 * Reloads from the cache at once and also fetches from the server, since the visible jobs may
	 * change.
	 */
	@EventHandler
	public void handleGroupMembershipsChanged(GroupMembershipsChanged update) {
		Log.i("CDN.jobs", "Group memberships changed - reload list");
		reloadList();
		onRefresh();
	}

	/**
	 * For asset, customer, project or order lists with an id, this fetches from Date(0) in pages
	 * of 50. It then turns on all the show flags so older finished, canceled, closed and untimed
	 * jobs appear. The flags change before the fetch ends, and its onPostExecute reload uses them.
	 * Only asset history keeps paging past the first 50. Any other list type does nothing.
	 */
	public void fetchFullHistory() {
		if (listType == ListType.ASSET && listObjectId != null) {
			JobCache.ListQuery query = new JobCache.ListQuery();
			query.from = new Date(0);
			query.limit = 50;
			new FetchJobsTask(ListType.ASSET, listObjectId.toString(), query).execute();

			showClosed = true;
			showUntimed = true;
			showCanceled = true;
			showFinished = true;
		} else if (listType == ListType.CUSTOMER && listObjectId != null) {
			JobCache.ListQuery query = new JobCache.ListQuery();
			query.from = new Date(0);
			query.limit = 50;
			new FetchJobsTask(ListType.CUSTOMER, listObjectId.toString(), query).execute();

			showClosed = true;
			showUntimed = true;
			showCanceled = true;
			showFinished = true;
		} else if (listType == ListType.PROJECT && listObjectId != null) {
			JobCache.ListQuery query = new JobCache.ListQuery();
			query.from = new Date(0);
			query.limit = 50;
			new FetchJobsTask(ListType.PROJECT, listObjectId.toString(), query).execute();

			showClosed = true;
			showUntimed = true;
			showCanceled = true;
			showFinished = true;
		} else if (listType == ListType.ORDER && listObjectId != null) {
			JobCache.ListQuery query = new JobCache.ListQuery();
			query.from = new Date(0);
			query.limit = 50;
			new FetchJobsTask(ListType.ORDER, listObjectId.toString(), query).execute();

			showClosed = true;
			showUntimed = true;
			showCanceled = true;
			showFinished = true;
		}
	}

	/**
	 * Runs cache.fetch in the background.
	 */
	public void refresh() {
		new FetchJobsTask().execute();
	}

	/**
	 * With true, the background task calls cache.refresh instead of cache.fetch.
	 */
	public void refresh(boolean refresh) {
		new FetchJobsTask(refresh).execute();
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	/**
	 * The search list only needs a redraw. The cursor list restarts loader 0, which calls
	 * onCreateLoader again with the current fields. Nothing happens before the first loader
	 * exists.
	 */
	@SuppressWarnings("WrongConstant")
	protected void reloadList() {
		if (getListAdapter() == searchResultAdapter) {
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
		} else {
			if (loader == null) return;
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	/**
	 * A leading "#" is stripped once and saved back into the static query, so "#123" is searched
	 * as "123". A non-empty query uses the cache's search filter. Otherwise the list query uses
	 * the list fields, the show flags and the "descending" preference, which defaults to true.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		Log.d("CDN.jobs", "onCreateLoader");

		JobSqliteCache cache = (JobSqliteCache) core.client().getJobCache();
		if (searchQuery != null && searchQuery.length() > 0 && searchQuery.startsWith("#")) {
			searchQuery = searchQuery.substring(1);
		}
		if (searchQuery != null && searchQuery.length() > 0) {
			loader = new SQLiteCursorLoader(getActivity(), cache.getDbHelper(), cache.createSearchFilterQuery(searchQuery), cache.createSearchFilterArgs(searchQuery));
		} else {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
			boolean descending = settings.getBoolean("descending", true);

			loader = new SQLiteCursorLoader(getActivity(), cache.getDbHelper(), cache.createQuery(listType, listObjectId, listObjectString, showUntimed, showReported, showFinished, showCanceled, showDrafts, showClosed, null, descending), null);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		Log.d("CDN.jobs", "onLoadFinished");
		// Scans until the first non-empty priority and stops there. An empty cursor leaves the
		// value false.
		this.usePriority = false;
		if (cursor.moveToFirst()) {
			do {
				String priority = cursor.getString(cursor.getColumnIndex("priority"));
				if (priority != null && priority.length() > 0) {
					this.usePriority = true;
					break;
				}
			} while (cursor.moveToNext());
		}

		// Keeps the finished loader so reloadList knows one exists. changeCursor closes the
		// previous cursor. setupListAdapter computes the sections before updateViews scrolls to
		// one.
		loader = (SQLiteCursorLoader) arg0;
		cursorAdapter.changeCursor(cursor);
		setupListAdapter();
		updateViews();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		Log.d("CDN.jobs", "onLoaderReset");
		// Lets go of the cursor when the loader is reset.
		cursorAdapter.changeCursor(null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Builds no menu until the core is ready. The ME_AVAILABLE runnable calls
		// invalidateOptionsMenu, so the menu is built later.
		if (core == null 
				|| core.service() == null
				|| core.client() == null
				) return;

		MenuItem menuItem;

		// The order values decide placement: search 1, refresh 8, add 10, and 0 for the rest.
		// Refresh and add always show as actions.
		menu.add(1, MENU_REFRESH, 8, R.string.Update).setIcon(R.drawable.ic_action_refresh)
		.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menuItem = menu.add(1, MENU_CONTENT, 0, R.string.Content);
		menuItem.setIcon(android.R.drawable.ic_menu_agenda);
		
		menuItem = menu.add(1, MENU_TIME_PERIOD, 0, R.string.TimePeriod);
		menuItem.setIcon(android.R.drawable.ic_menu_day);
		
		menuItem = menu.add(1, MENU_SORT, 0, R.string.sort);
		menuItem.setIcon(android.R.drawable.ic_menu_sort_by_size);

		menuItem = menu.add(1, MENU_ADD, 10, R.string.NewJob);
		menuItem.setIcon(R.drawable.ic_action_add).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(1, MENU_ADD_FROM_TEMPLATE, 0, R.string.NewJobFromTemplate)
		.setIcon(android.R.drawable.ic_menu_add);

		// Search exists only on Honeycomb and later and only for top-level lists. A null
		// searchMenuItem tells showDetail there is nothing to collapse.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !embeddedList) {
			searchMenuItem = menu.add(1, MENU_SEARCH, 1, R.string.Search);
			searchMenuItem.setIcon(R.drawable.ic_action_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			setupSearch(menu, searchMenuItem);
		} else {
			searchMenuItem = null;
		}
	}

	/**
	 * The SearchView uses the action bar's themed context. Scrolling the list hides the keyboard.
	 * A query that survived in the static field expands the item and is put back into the view.
	 */
	private void setupSearch(Menu menu, MenuItem menuItem) {
		Log.d("CDN.jobs", "setupSearch");
		final SearchView searchView = new SearchView(getActivity().getActionBar().getThemedContext());
		getListView().setOnScrollListener(new HideKeyboardOnScrollListener(menuItem));
		searchView.setQueryHint(getString(R.string.Search));
		menuItem.setActionView(searchView);
		if (searchQuery != null && searchQuery.length() > 0) {
			Log.d("CDN.jobs", "Filter at search setup: " + searchQuery);
			menuItem.expandActionView();
			searchView.setQuery(searchQuery, false);
		}
		if (searchResult != null) {
			Log.d("CDN.jobs", "Result at search setup: " + searchResult.size());
		}
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// The first character typed into an empty search saves the scroll position. Clearing
			// the text nulls the query and goes back to the full cursor list with a fresh scroll.
			// Any other text is stored and reloads the local filter. Clearing does not reset
			// searchResult; collapsing does.
			@Override
			public boolean onQueryTextChange(String query) {
				if (query != null && query.length() > 0 && (searchQuery == null || searchQuery.length() == 0)) {
					scrollPosition = getListView().getFirstVisiblePosition();
				}
				if (searchQuery == null || !searchQuery.equals(query)) {
					if (query.length() == 0 && searchQuery != null && searchQuery.length() > 0) {
						searchQuery = null;
						if (getView() != null) {
							hasScrolled = false;
							setupListAdapter();
							reloadList();
						}
						Log.d("CDN.jobs", "No filter");
					} else {
						searchQuery = query;
						Log.d("CDN.jobs", "Filter: " + searchQuery);
						if (searchQuery != null && searchQuery.length() > 0) {
							reloadList();
						}
					}
				}
				return true;
			}
			// Submitting runs a server search through the cache in the background with a
			// cancelable progress dialog. A failure becomes the task's error message. One hit
			// opens that job directly. Any other list, including an empty one, is shown through
			// searchResultAdapter. A null result after an error keeps the cursor list.
			@Override
			public boolean onQueryTextSubmit(final String query) {
				Log.d("CDN.jobs", "Search " + query);
				searchView.clearFocus();
				new BackgroundTask(JobsFragment.this.getActivity()) {
					List<Job> jobs = null;
					@Override
					protected Void doInBackground(Void... params) {
						try {
							jobs = core.client().getJobCache().search(query, true, true, true, true);
						} catch (RestClientException e) {
							errorMessage = ErrorMessages.format(JobsFragment.this.getActivity(), R.string.Failed, e, false);
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						if (isAdded()) {
							searchResult = jobs;
							if (searchResult != null && searchResult.size() == 1) {
								Intent intent = new Intent(JobsFragment.this.getActivity(), JobViewPagerActivity.class);
								intent.putExtra("job", (Serializable) searchResult.get(0));
								startActivityForResult(intent, REQUEST_VIEW_JOB);
							} else {
								hasScrolled = false;
								setupListAdapter();
								reloadList();
							}
						}
						super.onPostExecute(result);
					}
				}.progressDialog(getString(R.string.Searching)).cancelable().execute();
				return true;
			}
		});
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			// Expanding restores the stored query. In two-pane mode it also clears the detail
			// pane.
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				searchView.setQuery(searchQuery, false);
				if (twoPane) {
					((MainActivity)getActivity()).showDetailFragment(null);
				}
				return true;
			}
			// Collapsing clears both the query and the server results. It then returns to the
			// cursor list and scrolls it again from the start.
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				Log.d("CDN.jobs", "Search collapse");
				searchView.setQuery("", false);
				searchQuery = null;
				searchResult = null;
				hasScrolled = false;
				setupListAdapter();
				reloadList();
				return true;
			}
		});
	}

	/**
	 * Restricted users lose the content and time period items. The add items are updated only
	 * while the drawer is closed. Refresh is hidden while fetching or while a job detail is shown.
	 * On API 21 and later, the floating button takes the add item's visibility and the item itself
	 * is hidden.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (core == null
				|| core.service() == null
				|| core.client() == null
				) return;
		User me = core.client().getMe();
		boolean restricted = me != null && me.getUserLevel() != null && me.getUserLevel().ordinal() <= UserLevel.RESTRICTED.ordinal();
		if (restricted) {
			menu.findItem(MENU_CONTENT).setVisible(false);
			menu.findItem(MENU_TIME_PERIOD).setVisible(false);
		}

		boolean canCreateJob = canCreateJob();
		boolean drawerOpen = getActivity() instanceof MainActivity ? ((MainActivity) getActivity()).isDrawerOpen() : false;
		if (!drawerOpen) {
			if (menu.findItem(MENU_ADD) != null) menu.findItem(MENU_ADD).setVisible(canCreateJob);
			// Adding from a template needs create rights, a list type other than ORDER, and at
			// least one cached template.
			if (menu.findItem(MENU_ADD_FROM_TEMPLATE) != null) menu.findItem(MENU_ADD_FROM_TEMPLATE).setVisible(
					canCreateJob
					&& !ListType.ORDER.equals(listType)
					&& core.client() != null && core.client().getJobCache().getTemplates() != null && !core.client().getJobCache().getTemplates().isEmpty()
					);
		}
		menu.findItem(MENU_REFRESH).setVisible(!refreshing && getDetailFragment() == null);

		if (Build.VERSION.SDK_INT >= 21) {
			if (addButton != null) addButton.setVisibility(menu.findItem(MENU_ADD).isVisible() ? View.VISIBLE : View.GONE);
			menu.findItem(MENU_ADD).setVisible(false);
		}
	}

	/**
	 * Every case falls through to the superclass and returns its result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH:
			new FetchJobsTask().execute();
			if (twoPane && getDetailFragment() != null) {
				getDetailFragment().refresh();
			}
			break;
		case MENU_CONTENT:
		    selectContentFilter();
			break;
		case MENU_ADD:
			if (ListType.ORDER.equals(listType)) {
				JobActions.addJobsForOrder(this, listObjectId, REQUEST_NEW_JOB);
			} else {
				JobActions.addJob(this, listType, listObjectId, false, REQUEST_NEW_JOB);
			}
			break;
		case MENU_ADD_FROM_TEMPLATE:
			JobActions.addJob(this, listType, listObjectId, true, REQUEST_NEW_JOB);
			break;
		case MENU_TIME_PERIOD:
            selectTimePeriod();
			break;
		case MENU_SORT:
            selectSortOrder();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The order of checkedItems must match the labels and switch cases 0 to 5. Each toggle reloads
	 * from the cache at once. Cancelling the dialog fetches from the server when logged in, since
	 * the closed and draft flags also shape what the cache fetches.
	 */
	private void selectContentFilter() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.Features);
		boolean[] checkedItems = { showFinished, showCanceled, showReported, showDrafts, showClosed, showUntimed };
		alertDialogBuilder.setMultiChoiceItems(new CharSequence[] {
				getString(R.string.JobStateFinished), 
				getString(R.string.JobStateCanceled),
				getString(R.string.JobStateReported),
				getString(R.string.JobStateDraft),
				getString(R.string.JobStateClosed),
				getString(R.string.JobsSectionUntimed) 
		},
		checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int item, boolean isChecked) {
				switch (item) {
				case 0:
					showFinished = isChecked;
					break;
				case 1:
					showCanceled = isChecked;
					break;
				case 2:
					showReported = isChecked;
					break;
				case 3:
					showDrafts = isChecked;
					break;
				case 4:
					showClosed = isChecked;
					break;
				case 5:
					showUntimed = isChecked;
					break;
				}
				reloadList();
			}
		}
				);
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (core.client() != null && core.client().isLoggedIn()) new FetchJobsTask().execute();
			}
		});
		AlertDialog.Builder dialogBuilder = alertDialogBuilder;
		dialogBuilder.show();
	}

	private void selectTimePeriod() {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		String timePeriod = settings.getString("jobsTimePeriod", "7d");
		final String[] timePeriods = getResources().getStringArray(R.array.timeperiod_values);
		String[] timePeriodTitles = getResources().getStringArray(R.array.timeperiod_titles);
		// selected stays -1 when the stored value is missing, so no radio button is checked. A
		// pick saves the value, resets the scroll, makes the service reload its preferences and
		// starts a fetch.
		int selected = -1;
		for (int i = 0; i < timePeriods.length; i++) {
			if (timePeriod.equals(timePeriods[i])) {
				selected = i;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.pref_jobsTimePeriod);
		builder.setSingleChoiceItems(timePeriodTitles, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("jobsTimePeriod", timePeriods[which]);
				editor.commit();
				dialog.dismiss();
				hasScrolled = false;
				core.service().loadPreferences();
				new FetchJobsTask().execute();
			}
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void selectSortOrder() {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		boolean descending = settings.getBoolean("descending", true);
		// Index 0 means descending and 1 ascending. A pick restarts the loader directly, because
		// createQuery reads the preference.
		int checkedItem = descending ? 0 : 1;
		String[] options = getResources().getStringArray(R.array.sort_titles);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.sort);
		builder.setSingleChoiceItems(options, checkedItem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("descending", which == 0);
				editor.commit();
				getLoaderManager().restartLoader(0, null, JobsFragment.this);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Result code 1 is treated as success for new jobs, work reports and job views.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("CDN.jobs", "onActivityResult " + requestCode + " " + resultCode);
		// A new job becomes the focus, the list reloads, and its detail opens. When the fragment
		// is detached, only listType changes, to UNASSIGNED unless in no-schedule mode.
		if (requestCode == REQUEST_NEW_JOB && resultCode == 1) {
			long jobId = data.getLongExtra("jobId", -1);
			focusJobId = jobId;
			if (isAdded()) {
				Job newJob = (Job) data.getSerializableExtra("job");
				reloadList();
				showDetail(jobId, newJob);
			} else {
				if (!noSchedule) listType = ListType.UNASSIGNED;
			}
		} else if (requestCode == REQUEST_WORK_REPORT) {
			// The cached job's scheduled resource for the reported user is marked reported from
			// the "finished" extra. If the current user reported on the current job, the service's
			// current job is cleared.
			if (resultCode == 1 && data != null && data.hasExtra("jobId")) {
				long jobId = data.getLongExtra("jobId", -1);
				focusJobId = jobId;
				boolean currentUser = core.client().getMe().getId().equals(data.getLongExtra("userId", -1));
				JobCache jobCache = core.client().getJobCache();
				Job job = jobCache.getById(jobId);
				if (job != null) {
					JobResource jobResource = job.getScheduledResource(Long.valueOf(data.getLongExtra("userId", -1)));
					if (jobResource != null) {
						jobResource.setReported(data.getBooleanExtra("finished", false));
					}
				}
				if (currentUser && (core.client().getJobCache().getCurrentJob()) != null &&
						jobId == core.client().getJobCache().getCurrentJob().getId()) {
					if (core != null && core.service() != null) core.service().setCurrentJob(null);
				}

				if (isAdded()) {
					reloadList();
				}
			}
		} else if (requestCode == REQUEST_VIEW_JOB) {
			// Code 1 makes the host select its "status" item, which assumes the host is
			// MainActivity. Any other code just reloads.
			if (resultCode == 1) {
				((MainActivity)getActivity()).selectItemByTag("status", null);
			} else if (isAdded()) {
				reloadList();
			}
		} else if (requestCode == REQUEST_SCHEDULE) {
			if (isAdded()) {
				reloadList();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Scans the adapter ids in order and smooth-scrolls to the first match, recording it as the
	 * saved position. Ids that are null, zero or negative, or not found, leave the scroll state
	 * unchanged.
	 */
	private void scrollToJobId(Long jobId) {
		Log.d("CDN.jobs", "scroll to job " + jobId);
		if (jobId == null || jobId <=0 ) return;
		for (int i = 0; i < getListAdapter().getCount(); i++) {
			if (getListAdapter().getItemId(i) == jobId) {
				Log.d("CDN.jobs", "  to position " + i);
				getListView().smoothScrollToPosition(i);
				hasScrolled = true;
				scrollPosition = i;
				break;
			}
		}
	}

	/**
	 * A search list item is already a Job. A cursor row is turned into a Job by the cache.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d("CDN.jobs", "Click item " + position + " id " + id);

		Job selectedJob = searchResult != null ? (Job) getListAdapter().getItem(position) :
			((JobSqliteCache)core.client().getJobCache()).jobFromCursor((Cursor) getListAdapter().getItem(position));

		showDetail(id, selectedJob);
	}

	/**
	 * Collapsing search first also clears the search state through the collapse listener.
	 */
	private void showDetail(Long jobId, Job job) {
		if (searchMenuItem != null) searchMenuItem.collapseActionView();

		// In two-pane mode, top-level lists open the job in a side pager fragment. Each argument
		// is added only when it is non-null.
		if (twoPane && !embeddedList) {
			MainActivity activity = (MainActivity)getActivity();
			JobViewPagerFragment jobViewPager = new JobViewPagerFragment();
			Bundle args = new Bundle();
			if (jobId != null) args.putLong("jobId", jobId);
			if (job != null) args.putSerializable("job", job);
			jobViewPager.setArguments(args);
			activity.hintDetailFragment();
			activity.showDetailFragment(jobViewPager);
			// Posted so it runs after the detail fragment is shown. It redraws the rows for the
			// active arrow, refreshes the menu, which hides refresh while a detail is shown, and
			// scrolls to the job.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					((BaseAdapter) getListAdapter()).notifyDataSetChanged();
					if (getActivity() != null) {
						getActivity().invalidateOptionsMenu();
					}
					if (job != null && job.getId() != null) {
						scrollToJobId(job.getId());
					}
				}
			});
		} else {
			Intent intent = new Intent(getActivity(), JobViewPagerActivity.class);
			if (jobId != null) intent.putExtra("jobId", jobId);
			if (job != null) intent.putExtra("job", job);
			startActivityForResult(intent, REQUEST_VIEW_JOB);
		}
	}

	/**
	 * Chooses the adapter by searchResult, sets the empty message, and recomputes the section
	 * start positions. The indices are reset first so stale positions never survive.
	 */
	@SuppressWarnings("WrongConstant")
	private void setupListAdapter() {
		if (getActivity() == null || !isAdded() || core.client() == null) return;
		firstTodayIndex = null;
		firstTomorrowIndex = null;
		firstFutureIndex = null;
		firstUntimedIndex = null;
		firstYesterdayIndex = null;
		firstEarlierIndex = null;
		Date startOfToday = WorkReportsFragment.startOfToday();
		Date startOfTomorrow = WorkReportsFragment.startOfTomorrow();
		Date startOfYesterday = WorkReportsFragment.startOfYesterday();
		// Day after tomorrow is tomorrow's start plus a fixed 86400000 ms.
		Date startOfDayaftertomorrow = new Date(startOfTomorrow.getTime() + 24 * 60 * 60 * 1000);

		if (searchResult != null) {
			if (getListAdapter() != searchResultAdapter) setListAdapter(searchResultAdapter);
		} else {
			if (cursorAdapter != null) {
				if (getListAdapter() != cursorAdapter) setListAdapter(cursorAdapter);
				// The add hint is appended only when the user may create jobs and no search text
				// is set.
				if (cursorAdapter.getCount() == 0) {
					String emptyMessage = getString(R.string.NoJobs);
					if (canCreateJob()) {
						if (searchQuery == null || searchQuery.length() == 0) {
							emptyMessage += "\n\n" + getString(R.string.NoJobsAdd);
						}
					}
					emptyText.setText(emptyMessage);
					emptyText.invalidate();
					emptyText.setVisibility(View.VISIBLE);
				} else {
					emptyText.setVisibility(View.GONE);

					Cursor cursor = cursorAdapter.getCursor();
					try {
						// One pass in cursor order. Each section records the first row whose
						// sortTime falls in its range, and a sortTime of 0 or less counts as
						// untimed. For example, with today's start T, a row at T + 3h sets
						// firstTodayIndex if it is still null. A closed cursor ends the method
						// before notifying.
						if (cursor.moveToFirst()) {
							do {
								long sortTime = cursor.getLong(cursor.getColumnIndex("sortTime"));
								if (firstTodayIndex == null
										&& sortTime > 0
										&& sortTime >= startOfToday.getTime()
										&& sortTime < startOfTomorrow.getTime()
										) {
									firstTodayIndex = cursor.getPosition();
								} else if (firstTomorrowIndex == null
										&& sortTime > 0
										&& sortTime >= startOfTomorrow.getTime()
										&& sortTime < startOfDayaftertomorrow.getTime()
										) {
									firstTomorrowIndex = cursor.getPosition();
								} else if (firstFutureIndex == null && sortTime > 0
										&& sortTime >= startOfDayaftertomorrow.getTime()
										) {
									firstFutureIndex = cursor.getPosition();
								} else if (firstUntimedIndex == null && sortTime <= 0) {
									firstUntimedIndex = cursor.getPosition();
								} else if (firstYesterdayIndex == null 
										&& sortTime > 0 
										&& sortTime < startOfToday.getTime()
										&& sortTime >= startOfYesterday.getTime()
										) {
									firstYesterdayIndex = cursor.getPosition();
								} else if (firstEarlierIndex == null 
										&& sortTime > 0
										&& sortTime < startOfYesterday.getTime()
										) {
									firstEarlierIndex = cursor.getPosition();
								}						
							} while (cursor.moveToNext());
						}
					} catch (IllegalStateException e) {
						return;
					}
				}
				// Rebinds the rows so the headers match the new indices.
				cursorAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Pull-to-refresh fetches from the server. In two-pane mode it also refreshes the job shown in
	 * the detail pane.
	 */
	@Override
	public void onRefresh() {
		new FetchJobsTask().execute();
		if (twoPane && getDetailFragment() != null) {
			getDetailFragment().refresh();
		}

	}

	/**
	 * Fills one row from a JobListEntry for either adapter. position drives the section header,
	 * the checked icon and the active arrow. Fonts and colors are reset first because row views
	 * are recycled.
	 */
	private void bindView(final View v, final JobListEntry entry, int position) {
		ViewHolder viewHolder = (ViewHolder) v.getTag();
		if (viewHolder == null) {
			viewHolder = new ViewHolder(v);
			v.setTag(viewHolder);
		}
		final TextView timeText = viewHolder.timeText;
		final TextView titleText = viewHolder.titleText;
		final TextView line1Text = viewHolder.line1Text;
		final TextView line2Text = viewHolder.line2Text;
		final View innerLayout = viewHolder.innerLayout;
		final TextView noText = viewHolder.noText;
		final TextView stateText = viewHolder.stateText;
		final ImageView priorityIcon = viewHolder.priorityIcon;
		final ImageView selectionIcon = viewHolder.selectionIcon;
		final ImageView warningIcon = viewHolder.warningIcon;
		final TextView header = viewHolder.header;

		Date startOfToday = WorkReportsFragment.startOfToday();
		Date startOfTomorrow = WorkReportsFragment.startOfTomorrow();
		Date startOfYesterday = WorkReportsFragment.startOfYesterday();
		Date startOfDayaftertomorrow = new Date(startOfTomorrow.getTime() + 24 * 60 * 60 * 1000);

		// Starts from a week after today's start. Times from the day after tomorrow up to this
		// point are shown with weekday names.
		Date startOfWeekFromToday = new Date(startOfToday.getTime() + 7 * 24 * 60 * 60 * 1000);

		/* 
		 * Time
		 */
		timeText.setTypeface(Typeface.DEFAULT);
		// For all-day jobs, yesterday, today and tomorrow show nothing. Dates within the week show
		// the weekday, and later ones show the first word of the formatted date. Timed jobs show
		// "HH:mm", the weekday with "HH:mm", or the full date. For example, 14:30 the day after
		// tomorrow shows the weekday followed by 14:30.
		timeText.setTextColor(Color.BLACK);
		if (entry.getStartTime() != null) {
			timeText.setText(
					entry.isAllDay() ?
							(
									entry.getStartTime().getTime() >= startOfToday.getTime() && entry.getStartTime().getTime() < startOfTomorrow.getTime()
									|| entry.getStartTime().getTime() >= startOfTomorrow.getTime() && entry.getStartTime().getTime() < startOfDayaftertomorrow.getTime()
									|| entry.getStartTime().getTime() >= startOfYesterday.getTime() && entry.getStartTime().getTime() < startOfToday.getTime()
									? ""
											: (entry.getStartTime().getTime() >= startOfDayaftertomorrow.getTime() && entry.getStartTime().getTime() < startOfWeekFromToday.getTime()
											? new SimpleDateFormat("cccc").format(entry.getStartTime())
													: Formatting.date(entry.getStartTime(), new Date(), false).split(" ")[0])
									)
					: (
							entry.getStartTime().getTime() >= startOfToday.getTime() && entry.getStartTime().getTime() < startOfTomorrow.getTime()
							|| entry.getStartTime().getTime() >= startOfTomorrow.getTime() && entry.getStartTime().getTime() < startOfDayaftertomorrow.getTime()
							|| entry.getStartTime().getTime() >= startOfYesterday.getTime() && entry.getStartTime().getTime() < startOfToday.getTime()
							? new SimpleDateFormat("HH:mm").format(entry.getStartTime())
									: (entry.getStartTime().getTime() >= startOfDayaftertomorrow.getTime() && entry.getStartTime().getTime() < startOfWeekFromToday.getTime()
									? new SimpleDateFormat("cccc HH:mm").format(entry.getStartTime())
											: Formatting.date(entry.getStartTime(), new Date(), false))));

			// Drafts and closed jobs are grey. Late jobs are bold in the late color; the MINE list
			// checks the user's own lateness, other lists the job's.
			if (WorkState.DRAFT.equals(entry.getState()) || WorkState.CLOSED.equals(entry.getState())) {
				timeText.setTextColor(Color.GRAY);
			} else if ((listType != ListType.MINE && entry.late()) || listType == ListType.MINE && entry.iAmLate()) {
				timeText.setTypeface(Typeface.DEFAULT_BOLD);
				timeText.setTextColor(getResources().getColor(R.color.state_late));
			}
			// Hidden when empty, such as an all-day job today.
			timeText.setVisibility(timeText.getText().length() > 0 ? View.VISIBLE : View.GONE);
		} else if (entry.getCreationTimeStamp() != null) {
			// Jobs with no start time show their creation time in grey, using the timed rules
			// above.
			timeText.setText(
					entry.getCreationTimeStamp().getTime() >= startOfToday.getTime() && entry.getCreationTimeStamp().getTime() < startOfTomorrow.getTime()
					|| entry.getCreationTimeStamp().getTime() >= startOfTomorrow.getTime() && entry.getCreationTimeStamp().getTime() < startOfDayaftertomorrow.getTime()
					|| entry.getCreationTimeStamp().getTime() >= startOfYesterday.getTime() && entry.getCreationTimeStamp().getTime() < startOfToday.getTime()
					? new SimpleDateFormat("HH:mm").format(entry.getCreationTimeStamp())
							: (entry.getCreationTimeStamp().getTime() >= startOfDayaftertomorrow.getTime() && entry.getCreationTimeStamp().getTime() < startOfWeekFromToday.getTime()
							? new SimpleDateFormat("cccc HH:mm").format(entry.getCreationTimeStamp())
									: Formatting.date(entry.getCreationTimeStamp(), new Date(), false)));
			timeText.setTextColor(Color.GRAY);
			timeText.setVisibility(timeText.getText().length() > 0 ? View.VISIBLE : View.GONE);
		} else {
			timeText.setVisibility(View.GONE);
		}

		/* 
		 * Title
		 */
		titleText.setTypeface(Typeface.DEFAULT);
		// A blank or whitespace-only title shows the untitled text.
		titleText.setTextColor(Color.BLACK);
		String title = entry.getTitle();
		if (title == null || title.trim().length() <= 0) {
			title = getActivity().getString(R.string.UntitledJob);
		}
		titleText.setText(title);
		titleText.setTextColor(Color.BLACK);

		// The current job gets a bold title, and this takes precedence over the grey and late
		// styles.
		if (core.client() != null
				&& core.client().getJobCache().getCurrentJob() != null
				&& entry.getUuid().equals(core.client().getJobCache().getCurrentJob().getUuid())
				) {
			titleText.setTypeface(Typeface.DEFAULT_BOLD);
		} else if (WorkState.DRAFT.equals(entry.getState()) || WorkState.CLOSED.equals(entry.getState())) {
			titleText.setTextColor(Color.GRAY);
		} else if ((listType != ListType.MINE && entry.late()) || listType == ListType.MINE && entry.iAmLate()) {
			titleText.setTypeface(Typeface.DEFAULT_BOLD);
			titleText.setTextColor(getResources().getColor(R.color.state_late));
		}

		/* 
		 * Lines
		 */
		line1Text.setText(entry.subTitle);
		User me = core.client().getMe();
		if (me != null && me.getPrimaryGroupId() != null && core.client().primaryGroupHasConfiguration("always_show_customer") && entry.customerName != null) {
			line2Text.setText(entry.customerName + (entry.subTitle2 != null ? ": " + entry.subTitle2 : ""));
		} else {
			line2Text.setText(entry.subTitle2);
		}
		if (line1Text.length() == 0 && line2Text.length() > 0) {
			line1Text.setText(line2Text.getText());
			line2Text.setText("");
		}
		line2Text.setVisibility(line2Text.getText().length() > 0 ? View.VISIBLE : View.GONE);
		line1Text.setVisibility(line1Text.getText().length() > 0 ? View.VISIBLE : View.GONE);

		/* 
		 * State
		 */
		if (listType == ListType.MINE && entry.myState != null) {
			// In the MINE list with an own state, job states from FINISHED on, by enum ordinal,
			// use the job's color and show "job / mine". A closed job with a final state shows
			// "closed / final" instead. Earlier states use the own resource state's color, or the
			// assigned drawable.
			if (entry.getState().ordinal() >= WorkState.FINISHED.ordinal()) {
				innerLayout.setBackgroundColor(colorForState(entry.getState()));
				if (WorkState.CLOSED.equals(entry.getState()) && entry.getFinalState() != null) {
					stateText.setText(Translations.jobState(getActivity(), entry.getState())
							+ " / " + Translations.jobState(getActivity(), entry.getFinalState()));
				} else {
					stateText.setText(Translations.jobState(getActivity(), entry.getState())
							+ " / " + Translations.jobResourceState(getActivity(), entry.myState));
				}
			} else {
				if (WorkResourceState.ASSIGNED.equals(entry.myState)) {
					innerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_assigned_job));
				} else {
					innerLayout.setBackgroundColor(colorForResourceState(entry.myState));
				}
				stateText.setText(Translations.jobResourceState(getActivity(), entry.myState));
			}
		} else {
			// The other lists color by job state, with the assigned drawable for ASSIGNED. Closed
			// jobs with a final state show both.
			if (WorkState.ASSIGNED.equals(entry.getState())) {
				innerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_assigned_job));
			} else {
				innerLayout.setBackgroundColor(colorForState(entry.getState()));
			}
			if (WorkState.CLOSED.equals(entry.getState()) && entry.getFinalState() != null) {
				stateText.setText(Translations.jobState(getActivity(), entry.getState())
						+ " / " + Translations.jobState(getActivity(), entry.getFinalState()));
			} else {
				stateText.setText(Translations.jobState(getActivity(), entry.getState()));
			}
		}

		// While anything is checked, every row shows a selection icon, selected or not, and hides
		// its priority and warning icons. Otherwise the priority icon and discrepancy warning
		// follow the entry.
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		if (checked.size() > 0) {
			Drawable selectedDrawable = getResources().getDrawable(R.drawable.selected_icon_unselected);
			for (int i = 0; i < checked.size(); i++) {
				if (checked.keyAt(i) == position && checked.valueAt(i)) {
					selectedDrawable = getResources().getDrawable(R.drawable.selected_icon_selected);
				}
			}
			selectionIcon.setImageDrawable(selectedDrawable);
			selectionIcon.setVisibility(View.VISIBLE);
			priorityIcon.setImageDrawable(null);
			priorityIcon.setVisibility(View.GONE);
			warningIcon.setVisibility(View.GONE);
		} else {
			selectionIcon.setVisibility(View.GONE);
			Drawable priorityDrawable = getPriorityIcon(getResources(), entry.getPriority());
			if (entry.getPriority() != null && priorityDrawable != null) {
				priorityIcon.setImageDrawable(priorityDrawable);
				priorityIcon.setVisibility(View.VISIBLE);
			} else {
				priorityIcon.setImageDrawable(null);
				priorityIcon.setVisibility(View.GONE);
			}
			if (entry.isDiscrepancy()) {
				warningIcon.setVisibility(View.VISIBLE);
			} else {
				warningIcon.setVisibility(View.GONE);
			}
		}

		Group group = entry.getGroupId() != null ? core.client().getGroupCache().getGroupById(entry.getGroupId()) : null;
		// The number shows as "#" plus the group prefix plus the job number, and is empty when
		// there is no number.
		noText.setText(entry.getJobNo() != null ? "#" + (group != null && group.getPrefix() != null ? group.getPrefix() : "") + entry.getJobNo() : "");

		// A row shows at most one header, taking the first section whose index equals its
		// position.
		header.setVisibility(View.GONE);
		if ((firstTodayIndex != null && position == firstTodayIndex)) {
			header.setText(R.string.JobsSectionToday);
			header.setVisibility(View.VISIBLE);
		} else if ((firstTomorrowIndex != null && position == firstTomorrowIndex)) {
			header.setText(R.string.Tomorrow);
			header.setVisibility(View.VISIBLE);
		} else if ((firstFutureIndex != null && position == firstFutureIndex)) {
			header.setText(R.string.JobsSectionFuture);
			header.setVisibility(View.VISIBLE);
		} else if ((firstUntimedIndex != null && position == firstUntimedIndex)) {
			header.setText(R.string.JobsSectionUntimed);
			header.setVisibility(View.VISIBLE);
		} else if ((firstYesterdayIndex != null && position == firstYesterdayIndex)) {
			header.setText(R.string.Yesterday);
			header.setVisibility(View.VISIBLE);
		} else if ((firstEarlierIndex != null && position == firstEarlierIndex)) {
			header.setText(R.string.JobsSectionEarlier);
			header.setVisibility(View.VISIBLE); 
		}

		// The arrow exists only in layouts that define it. It shows when the detail pane's job id
		// equals this row's adapter id.
		if (viewHolder.activeItemArrow != null) {
			JobViewPagerFragment detail = getDetailFragment();
			viewHolder.activeItemArrow.setVisibility(detail != null && detail.getJob() != null && detail.getJob().getId() != null && detail.getJob().getId() == getListAdapter().getItemId(position) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * HIGH gets an up arrow, URGENT and EMERGENCY a red fire icon, and LOW and LOWEST a grey down
	 * arrow. Null or any other value returns null, which hides the icon.
	 */
	public static Drawable getPriorityIcon(Resources resources, Priority priority) {
		if (priority == null) return null;
		switch (priority) {
		case HIGH:
			return resources.getDrawable(R.drawable.glyphicons_halflings_132_circle_arrow_top);
		case URGENT:
		case EMERGENCY:
			return resources.getDrawable(R.drawable.glyphicons_halflings_103_fire_red);
		case LOW:
		case LOWEST:
			return resources.getDrawable(R.drawable.glyphicons_halflings_133_circle_arrow_down_gray);
		}
		return null;
	}

	/**
	 * Caches the row's findViewById lookups. A field is null when the layout lacks that id, which
	 * is why activeItemArrow is checked before use.
	 */
	private static class ViewHolder {
		TextView titleText;
		TextView timeText;
		TextView line1Text;
		TextView line2Text;
		View innerLayout;
		TextView noText;
		TextView stateText;
		ImageView priorityIcon;
		ImageView selectionIcon;
		ImageView warningIcon;
		TextView header;
		View activeItemArrow;

		public ViewHolder(View v) {
			titleText = (TextView) v.findViewById(R.id.JobsListTitleText);
			timeText = (TextView) v.findViewById(R.id.JobsListTimeText);
			line1Text = (TextView) v.findViewById(R.id.JobsListLine1);
			line2Text = (TextView) v.findViewById(R.id.JobsListLine2);
			innerLayout = v.findViewById(R.id.JobsListInnerLayout);
			noText = (TextView) v.findViewById(R.id.JobNoText);
			stateText = (TextView) v.findViewById(R.id.JobStateText);
			priorityIcon = (ImageView) v.findViewById(R.id.priorityIcon);
			selectionIcon = (ImageView) v.findViewById(R.id.selectedIcon);
			warningIcon = (ImageView) v.findViewById(R.id.warningIcon);
			header = (TextView) v.findViewById(R.id.JobsListSectionHeader);
			activeItemArrow = v.findViewById(R.id.active_item_arrow);
		}
	}

	/**
	 * Null gives opaque black, and an unlisted value gives translucent white. For example,
	 * ACCEPTED gives argb(128, 228, 228, 228). All colors share LISTITEM_BACKGROUND_ALPHA.
	 */
	public static int colorForResourceState(WorkResourceState resourcestate) {
		if (resourcestate == null) return Color.BLACK;
		switch (resourcestate) {
		case ACCEPTED:
		case ASSIGNED:
		case SCHEDULED:
			return Color.argb(LISTITEM_BACKGROUND_ALPHA, 228, 228, 228);
		case INACTIVE:
			return Color.argb(LISTITEM_BACKGROUND_ALPHA, 228, 228, 228);
		case DAY_FINISHED:
		case PAUSED:
			return Color.argb(LISTITEM_BACKGROUND_ALPHA, 202, 202, 153);
		case IN_TRANSIT:
		case ON_STATION:
		case STARTED:
			return Color.argb(LISTITEM_BACKGROUND_ALPHA, 227, 227, 161);
		case FINISHED:
			return Color.argb(LISTITEM_BACKGROUND_ALPHA, 165, 208, 154);
		case UNASSIGNED:
			return Color.argb(LISTITEM_BACKGROUND_ALPHA, 186, 218, 239);
		case DECLINED:
		case CANCELED:
			return Color.argb(LISTITEM_BACKGROUND_ALPHA, 208, 181, 175);
		}
		return Color.argb(LISTITEM_BACKGROUND_ALPHA, 255, 255, 255);
	}

	/**
	 * Drawable for each resource state. Null or an unlisted state returns null.
	 */
	public static Integer drawableIdForResourceState(WorkResourceState resourcestate) {
		if (resourcestate == null) return null;
		switch (resourcestate) {
		case ACCEPTED:
		case ASSIGNED:
		case SCHEDULED:
			return R.drawable.box_state_scheduled;
		case INACTIVE:
			return R.drawable.box_state_scheduled;
		case DAY_FINISHED:
		case PAUSED:
			return R.drawable.box_state_paused;
		case IN_TRANSIT:
		case ON_STATION:
		case STARTED:
			return R.drawable.box_state_started;
		case FINISHED:
			return R.drawable.box_state_finished;
		case UNASSIGNED:
			return R.drawable.box_state_published;
		case CANCELED:
		case DECLINED:
			return R.drawable.box_state_canceled;
		}
		return null;
	}

	/**
	 * PUBLISHED uses the same blue as the resource state UNASSIGNED, and CLOSED a grey of 196.
	 * States not listed, such as DRAFT, fall to translucent white.
	 */
	public static int colorForState(WorkState state) {
		if (state == null) return Color.BLACK;
		switch (state) {
		case PUBLISHED:
			return Color.argb(LISTITEM_BACKGROUND_ALPHA, 186, 218, 239);
		case ASSIGNED:
		case SCHEDULED:
			return Color.argb(LISTITEM_BACKGROUND_ALPHA, 228, 228, 228);
		case DAY_FINISHED:
		case PAUSED:
			return Color.argb(LISTITEM_BACKGROUND_ALPHA, 202, 202, 153);
		case IN_TRANSIT:
		case ON_STATION:
		case STARTED:
			return Color.argb(LISTITEM_BACKGROUND_ALPHA, 227, 227, 161);
		case FINISHED:
			return Color.argb(LISTITEM_BACKGROUND_ALPHA, 165, 208, 154);
		case CANCELED:
			return Color.argb(LISTITEM_BACKGROUND_ALPHA, 208, 181, 175);
		case CLOSED:
			return Color.argb(LISTITEM_BACKGROUND_ALPHA, 196, 196, 196);
		}
		return Color.argb(LISTITEM_BACKGROUND_ALPHA, 255, 255, 255);
	}

	/**
	 * Drawable for each job state, grouped like colorForState. Null or an unlisted state returns
	 * null.
	 */
	public static Integer drawableIdForState(WorkState state) {
		if (state == null) return null;
		switch (state) {
		case PUBLISHED:
			return R.drawable.box_state_published;
		case ASSIGNED:
		case SCHEDULED:
			return R.drawable.box_state_scheduled;
		case DAY_FINISHED:
		case PAUSED:
			return R.drawable.box_state_paused;
		case IN_TRANSIT:
		case ON_STATION:
		case STARTED:
			return R.drawable.box_state_started;
		case FINISHED:
			return R.drawable.box_state_finished;
		case CANCELED:
			return R.drawable.box_state_canceled;
		case CLOSED:
			return R.drawable.box_state_closed;
		}
		return null;
	}

	/**
	 * Only the list selector button is handled here.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.SelectListButton) {
			selectList();
		}

	}

	/**
	 * Builds label-to-code choices in insertion order; codes 1 to 12 match the switch in the
	 * listener. A label that repeats would replace the earlier entry.
	 */
	void selectList() {
		final JobSqliteCache jobCache = (JobSqliteCache) core.client().getJobCache();
		LinkedHashMap<String, Integer> list = new LinkedHashMap<String, Integer>();
		// The personal lists exist only when scheduling is on.
		if (!noSchedule) {
			list.put(getString(R.string.ListTypeMine), 1);
			list.put(getString(R.string.ListTypeAssignedToMe), 2);
			list.put(getString(R.string.ListTypeOrderedByMe), 3);
		}
		// ALL is offered in no-schedule mode, or with any of these four permissions in any group.
		if (noSchedule
				|| core.client().hasPermissionInAnyGroup("view_others_jobs")
				|| core.client().hasPermissionInAnyGroup("create_jobs") 
				|| core.client().hasPermissionInAnyGroup("schedule_self")
				|| core.client().hasPermissionInAnyGroup("dispatch")
				) {
			list.put(getString(R.string.ListTypeAll), 4);
		}
		if (!noSchedule
				&& (core.client().hasPermissionInAnyGroup("schedule_self")
						|| core.client().hasPermissionInAnyGroup("dispatch")
						)
				) {
			list.put(getString(R.string.ListTypeUnassigned), 5);
		}

		final List<Long> userIds = jobCache.getUserIds();
		final List<Long> groupIds = jobCache.getGroupIds();
		final List<Long> customerIds = jobCache.getCustomerIds();
		final List<Long> assetIds = jobCache.getAssetIds();
		final List<Long> jobOrderIds = jobCache.getJobOrderIds();
		final List<String> labels = jobCache.getLabels();
		final List<Long> activityIds = jobCache.getActivityIds();

		// Object lists appear only when the cache holds more than one distinct value. Users also
		// need scheduling on, and assets need view_assets.
		if (!noSchedule && userIds.size() > 1) list.put(getString(R.string.ListTypeUserName) + "...", 6);
		if (groupIds.size() > 1) list.put(getString(R.string.ListTypeGroup) + "...", 7);
		if (customerIds.size() > 1) list.put(getString(R.string.ListTypeCustomer) + "...", 8);
		// The asset label's string resource name is "ListTypeAsset" plus the service's language
		// variant, looked up at run time.
		if (assetIds.size() > 1 && core.service().hasPermission("view_assets")) list.put(getString(getResources().getIdentifier("ListTypeAsset" + (core.service() != null ? core.service().getLanguageVariant() : ""), "string", getContext().getPackageName())) + "...", 9);
		if (labels.size() > 1) list.put(getString(R.string.ListTypeLabel) + "...", 10);
		if (jobOrderIds.size() > 1) list.put(getString(R.string.ListTypeOrder) + "...", 11);
		if (activityIds.size() > 1) list.put(getString(R.string.ListTypeActivity) + "...", 12);
		CoreDialogs.choiceDialog(getActivity(), getString(R.string.Jobs), list, new CoreDialogs.ChoiceListener() {
			@Override
			public void onSelected(int which) {
				// Fixed lists clear the object ids and go through prepareAndReloadList, so the
				// button label, focus and scroll reset.
				switch (which) {
				case 1:
					listType = ListType.MINE;
					listObjectId = null;
					listSubObjectId = null;
					prepareAndReloadList();
					break;
				case 2:
					listType = ListType.ASSIGNED_TO_ME;
					listObjectId = null;
					listSubObjectId = null;
					prepareAndReloadList();
					break;
				case 3:
					listType = ListType.ORDERED_BY_ME;
					listObjectId = null;
					listSubObjectId = null;
					prepareAndReloadList();
					break;
				case 4:
					listType = ListType.ALL;
					listObjectId = null;
					listSubObjectId = null;
					prepareAndReloadList();
					break;
				case 5:
					listType = ListType.UNASSIGNED;
					listObjectId = null;
					listSubObjectId = null;
					prepareAndReloadList();
					break;
				case 6:
					selectListUser(userIds);
					break;
				case 7:
					selectListGroup(groupIds);
					break;
				case 8:
					selectListCustomer(customerIds);
					break;
				case 9:
					selectListAsset(assetIds);
					break;
				case 10:
					selectListLabel(labels);
					break;
				case 11:
					selectListOrder(jobOrderIds);
					break;
				case 12:
					selectListActivity(activityIds);
					break;
				}
			}
		})
		.show();
	}

	private void selectListLabel(List<String> labels) {
		CoreDialogs.selectStringDialog(getActivity(), getString(R.string.Labels), labels, new CoreDialogs.SelectTextListener() {
			@Override
			public void onSelected(String text) {
				listType = ListType.LABEL;
				listObjectId = null;
				listSubObjectId = null;
				listObjectString = text;
				getListView().scrollTo(0, 0);
				prepareAndReloadList();
			}
		})
		.show();
	}

	/**
	 * Removes the current user from userIds while building names, keeping both lists index-aligned
	 * for selectIdDialog. This changes the list that getUserIds returned.
	 */
	private void selectListUser(List<Long> userIds) {
		ArrayList<CharSequence> userNames = new ArrayList<CharSequence>();
		for (Iterator<Long> iterator = userIds.iterator(); iterator.hasNext(); ) {
			Long userId = iterator.next();
			if (userId.equals(core.client().getMe().getId())) iterator.remove();
			else userNames.add(core.client().getUserCache().longName(userId));
		}
		CoreDialogs.selectIdDialog(getActivity(), getString(R.string.User), userNames, userIds, new CoreDialogs.SelectIdListener() {
			@Override
			public void onSelected(Long id) {
				listType = ListType.USER;
				listObjectId = id;
				listSubObjectId = null;
				listObjectString = null;
				getListView().scrollTo(0, 0);
				prepareAndReloadList();
			}
		})
		.show();
	}

	/**
	 * Groups that are not cached or have no name are removed from the ids, keeping names and ids
	 * aligned.
	 */
	private void selectListGroup(List<Long> groupIds) {
		ArrayList<CharSequence> groupNames = new ArrayList<CharSequence>();
		for (Iterator<Long> iterator = groupIds.iterator(); iterator.hasNext(); ) {
			Long groupId = iterator.next();
			Group group = core.client().getGroupCache().getGroupById(groupId);
			if (group == null || group.getName() == null) iterator.remove();
			else groupNames.add(group.getName());
		}
		CoreDialogs.selectIdDialog(getActivity(), getString(R.string.Group), groupNames, groupIds, new CoreDialogs.SelectIdListener() {
			@Override
			public void onSelected(Long id) {
				listType = ListType.GROUP;
				listObjectId = id;
				listSubObjectId = null;
				listObjectString = null;
				getListView().scrollTo(0, 0);
				prepareAndReloadList();
			}
		})
		.show();
	}

	/**
	 * Customers that are not cached or have no name are removed from the ids, keeping names and
	 * ids aligned.
	 */
	private void selectListCustomer(List<Long> customerIds) {
		ArrayList<CharSequence> customerNames = new ArrayList<CharSequence>();
		for (Iterator<Long> iterator = customerIds.iterator(); iterator.hasNext(); ) {
			Long customerId = iterator.next();
			Customer customer = core.client().getCustomerCache().getById(customerId);
			if (customer == null || customer.getName() == null) iterator.remove();
			else customerNames.add(customer.getName());
		}
		CoreDialogs.selectIdDialog(getActivity(), getString(R.string.Customer), customerNames, customerIds, new CoreDialogs.SelectIdListener() {
			@Override
			public void onSelected(Long id) {
				listType = ListType.CUSTOMER;
				listObjectId = id;
				listSubObjectId = null;
				listObjectString = null;
				getListView().scrollTo(0, 0);
				prepareAndReloadList();
			}
		})
		.show();
	}

	/**
	 * Assets that are not cached are dropped. Each name is "assetNo - name" when a number exists.
	 */
	private void selectListAsset(List<Long> assetIds) {
		ArrayList<CharSequence> assetNames = new ArrayList<CharSequence>();
		for (Iterator<Long> iterator = assetIds.iterator(); iterator.hasNext(); ) {
			Long assetId = iterator.next();
			Asset asset = core.client().getAssetCache().getById(assetId);
			if (asset == null) {
				iterator.remove();
			} else {
				assetNames.add((asset.getAssetNo() != null ? asset.getAssetNo() + " - " : "") + asset.getName());
			}
		}
		// This dialog's title comes from a resource named "Asset" plus the language variant. Asset
		// selection calls reloadList directly, so it does not reset the button label, focus or
		// saved scroll the way prepareAndReloadList does.
		CoreDialogs.selectIdDialog(getActivity(), getString(getResources().getIdentifier("Asset" + (core.service() != null ? core.service().getLanguageVariant() : ""), "string", getContext().getPackageName())), assetNames, assetIds, new CoreDialogs.SelectIdListener() {
			@Override
			public void onSelected(Long id) {
				listType = ListType.ASSET;
				listObjectId = id;
				listSubObjectId = null;
				getListView().scrollTo(0, 0);
				reloadList();
			}
		})
		.show();
	}

	/**
	 * Orders that are not cached are dropped. Like asset selection, this reloads without
	 * prepareAndReloadList.
	 */
	private void selectListOrder(List<Long> orderIds) {
		ArrayList<CharSequence> orderNames = new ArrayList<CharSequence>();
		for (Iterator<Long> iterator = orderIds.iterator(); iterator.hasNext(); ) {
			Long orderId = iterator.next();
			JobOrder order = core.client().getJobOrderCache().getById(orderId);
			if (order == null) {
				iterator.remove();
			} else {
				// The label is "orderNo - " when a number exists, then a non-empty extended title,
				// else the title, else "?".
				orderNames.add((order.getOrderNo() != null ? order.getOrderNo() + " - " : "") + (order.getTitleExtended() != null && !order.getTitleExtended().equals("") ? order.getTitleExtended() : (order.getTitle() != null ? order.getTitle() : "?")));
			}
		}
		CoreDialogs.selectIdDialog(getActivity(), getString(R.string.Orders), orderNames, orderIds, new CoreDialogs.SelectIdListener() {
			@Override
			public void onSelected(Long id) {
				listType = ListType.ORDER;
				listObjectId = id;
				listSubObjectId = null;
				getListView().scrollTo(0, 0);
				reloadList();
			}
		})
		.show();
	}

	/**
	 * Activities that are not cached are dropped from the ids, keeping names and ids aligned.
	 */
	private void selectListActivity(List<Long> activityIds) {
		ArrayList<CharSequence> activityNames = new ArrayList<CharSequence>();
		for (Iterator<Long> iterator = activityIds.iterator(); iterator.hasNext(); ) {
			Long activityId = iterator.next();
			Activity activity = core.client().getActivityCache().getActivityById(activityId);
			if (activity == null) {
				iterator.remove();
			} else {
				activityNames.add(activity.getName());
			}
		}
		CoreDialogs.selectIdDialog(getActivity(), getString(R.string.Activities), activityNames, activityIds, new CoreDialogs.SelectIdListener() {
			@Override
			public void onSelected(Long id) {
				listType = ListType.ACTIVITY;
				listObjectId = id;
				listSubObjectId = null;
				listObjectString = null;
				getListView().scrollTo(0, 0);
				prepareAndReloadList();
			}
		})
		.show();
	}

	/**
	 * Updates the button label, clears the focus and saved scroll, then restarts the loader so the
	 * next load scrolls to a section again.
	 */
	private void prepareAndReloadList() {
		updateViews();
		focusJobId = -1;
		scrollPosition = -1;
		hasScrolled = false;
		reloadList();
	}

	/**
	 * Fetches job templates in the background and only logs failures. Afterwards it refreshes the
	 * menu, so the template item's visibility follows the new list.
	 */
	private class FetchTemplatesTask extends BackgroundTask {
        private JobCache cache = core.client().getJobCache();
		public FetchTemplatesTask() {
			super(JobsFragment.this.getActivity());
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				cache.fetchTemplates(false);
			} catch (Exception e) {
				Log.e("CDN.jobs", "Exception fetching templates", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (cache != null) Log.d("CDN.jobs", "Got " + cache.getTemplates().size() + " mission templates");
            if (JobsFragment.this.getActivity() != null) JobsFragment.this.getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Runs one of three fetches: a plain fetch, a refresh, or a list fetch by type, id and query.
	 * Inside the task, listType means the task's own field, which is null except with the third
	 * constructor, and not the fragment's.
	 */
	private class FetchJobsTask extends BackgroundTask {
		private boolean refresh = false;
		private JobCache cache;
		private JobCache.ListType listType;
		private String id;
		private JobCache.ListQuery query;
		private List<Long> unscheduledIds;
		private List<Job> jobs;

		public FetchJobsTask() {
			super(JobsFragment.this.getActivity());
			cache = core.client().getJobCache();
		}

		public FetchJobsTask(boolean refresh) {
			super(JobsFragment.this.getActivity());
			cache = core.client().getJobCache();
			this.refresh = refresh;
		}

		/**
		 * Chains to the plain constructor, so the cache is taken from the client here too.
		 */
		public FetchJobsTask(JobCache.ListType listType, String id, JobCache.ListQuery query) {
			this();
			this.listType = listType;
			this.id = id;
			this.query = query;
		}

		/**
		 * Runs on the UI thread. It shows the spinner, hides refresh and passes the closed and
		 * draft flags to the cache before the background fetch.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			refreshing = true;
			if (JobsFragment.this.getActivity() != null) {
				swipeLayout.setRefreshing(true);
				JobsFragment.this.getActivity().invalidateOptionsMenu();
			}
			cache.setIncludeClosed(showClosed);
			cache.setIncludeDrafts(showDrafts);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// If any group grants neither view_others_jobs nor admin_jobs, the ids of the user's
			// own unscheduled jobs are fetched for removal afterwards. For example, group A with
			// view_others_jobs and group B with neither gives true.
			boolean hideUnscheduled = false;
			for (Group group : core.client().getGroupCache().getGroups()) {
				if (core != null && core.client() != null && !core.client().hasGroupPermission(group.getId(), "view_others_jobs") && !core.client().hasGroupPermission(group.getId(), "admin_jobs")) {
					hideUnscheduled = true;
					break;
				}
			}
			if (hideUnscheduled) {
				try {
					unscheduledIds = cache.fetchMyUncheduled();
				} catch (Exception e) {
					Log.e("CDN.jobs", "Exception fetching unscheduled jobs", e);
					errorMessage = ErrorMessages.format(JobsFragment.this.getActivity(), R.string.FailedToFetchJobs, e, false);
				}
			}
			try {
				// A list fetch needs all three values and returns jobs to merge. Otherwise refresh
				// or fetch updates the cache itself, and jobs stays null.
				if (listType != null && id != null && query != null) {
					Log.d("CDN.jobs", "Fetching " + listType + " " + id);
					jobs = cache.fetchList(listType, id, query);
				} else {
					Log.d("CDN.jobs", "Fetching jobs");
					if (refresh) {
						cache.refresh();
					} else {
						cache.fetch();
					}
				}
			} catch (Exception e) {
				Log.e("CDN.jobs", "Exception fetching jobs", e);
				errorMessage = ErrorMessages.format(JobsFragment.this.getActivity(), R.string.FailedToFetchJobs, e, false);
			}
			return null;
		}

		/**
		 * The cache changes happen here on the UI thread. The current job is cleared first if it
		 * is among the unscheduled ids, then those jobs are removed.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			refreshing = false;
			if (unscheduledIds != null) {
				for (Long jobId : unscheduledIds) {
					if (core.client().getJobCache().getCurrentJob() != null &&
							core.client().getJobCache().getCurrentJob().getId().equals(jobId)) {
						((JobSqliteCache)core.client().getJobCache()).setCurrentJob(null);
					}
					Job job = core.client().getJobCache().getById(jobId);
					if (job != null) {
						core.client().getJobCache().remove(job);
					}
				}
			}
			// Only list fetches bring jobs to merge into the cache.
			if (jobs != null) {
				Log.d("CDN.jobs", "Got " + jobs.size() + " jobs");
				if (listType != null) {
					for (Job job : jobs) {
						core.client().getJobCache().merge(job);
					}
				}
				// Paging applies only to asset history. A full page (size == limit) asks for the
				// next one; with limit 50 the offsets go 50, 100, … until a page has fewer than 50
				// rows. Each later page uses the same asset id as this task.
				if (listType == ListType.ASSET) {
					if (this.query.limit != null && jobs.size() == this.query.limit) {
						if (this.query.offset == null) this.query.offset = 0;
						this.query.offset += this.query.limit;
						// The next page reuses this same query object, so its offset keeps growing
						// page after page.
						new FetchJobsTask(ListType.ASSET, this.id, this.query).execute();
					}
				}
			}
			// The list and spinner are updated only while still attached.
			if (JobsFragment.this.getActivity() != null && isAdded()) {
				swipeLayout.setRefreshing(false);
				setupListAdapter();
				reloadList();
				JobsFragment.this.getActivity().invalidateOptionsMenu();
			}

		}
	}

	/**
	 * Needs create_jobs. A user who shares everything with a primary group also needs create_jobs
	 * in that group. With no user or no primary group, the first check alone decides.
	 */
	private boolean canCreateJob() {
		if (core == null || core.client() == null) return false;
		boolean canCreateJob = false;
		User me = core.client().getMe();
		if (core.service().hasPermission("create_jobs") && (me == null || me.getPrimaryGroupId() == null || !me.isShareAllWithPrimaryGroup() || core.service().hasGroupPermission(me.getPrimaryGroupId(), "create_jobs"))) {
			canCreateJob = true;
		}
		return canCreateJob;
	}

	/**
	 * Returns null in single pane, or when the detail pane holds something other than a job pager.
	 * It assumes the host is MainActivity.
	 */
	private JobViewPagerFragment getDetailFragment() {
		if (!twoPane) return null;
		Fragment detailFragment = ((MainActivity)getActivity()).getDetailFragment();
		if (detailFragment instanceof JobViewPagerFragment) {
			return (JobViewPagerFragment) detailFragment;
		} else {
			return null;
		}
	}

	/**
	 * Static access to the server search results, or null outside a search.
	 */
	public static List<Job> getSearchResult() {
		return searchResult;
	}

	private int getNrOfSelectedJobs() {
		return getListView().getCheckedItemCount();
	}

	/**
	 * Turns the checked positions into Jobs from the current adapter, in ascending position order.
	 * It skips unchecked entries and positions past the count, since the list may have shrunk. The
	 * result is empty when the core or adapter is unavailable.
	 */
	private List<Job> getSelectedJobs() {
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		List<Job> selectedJobs = new ArrayList<Job>();

		if (getActivity() != null && core != null && core.client() != null && core.client().getJobCache() != null && getListAdapter() != null) {
			for (int i = 0; i < checked.size(); i++) {
				if (checked.valueAt(i) && (checked.keyAt(i) < getListAdapter().getCount())) {
					Job selectedJob = searchResult != null ? (Job) getListAdapter().getItem(checked.keyAt(i)) :
						((JobSqliteCache)core.client().getJobCache()).jobFromCursor((Cursor) getListAdapter().getItem(checked.keyAt(i)));
						selectedJobs.add(selectedJob);
				}
			}
		}
		return selectedJobs;
	}

	/**
	 * True only when the user's own resource on the job is in SCHEDULED state.
	 */
	private boolean canUnScheduleMe(Job selectedJob) {
		JobResource jobResource = selectedJob.getResource(core.client().getMe());
		return jobResource != null && jobResource.getState() == WorkResourceState.SCHEDULED;
	}

	/**
	 * Jobs without the user's own resource are skipped. A failure on one job shows a toast and the
	 * loop goes on. It ends with updateViews, not a reload.
	 */
	private void changeState(WorkResourceState newState, List<Job> selectedJobs) {
		JobCache jobCache = core.client().getJobCache();
		User me = core.client().getMe();
		for (Job selectedJob : selectedJobs) {
			JobResource myResource = selectedJob.getResource(me);
			if (myResource == null) continue;
			try {
				jobCache.queueResourceState(selectedJob, myResource, newState, null, null, null, null, null);
			} catch (RestClientException e) {
				Log.e("CDN.jobDetails", "Exception while saving changes", e);
				Toast.makeText(getContext(), ErrorMessages.format(getContext(), null, e, false), Toast.LENGTH_LONG).show();
			}
		}
		updateViews();
	}

	/**
	 * One try covers the whole loop, so the first failure stops the remaining jobs. The list
	 * reloads either way.
	 */
	private void scheduleMe(List<Job> selectedJobs) {
		try {
			for (Job selectedJob : selectedJobs) {
				core.client().getJobCache().queueScheduleJob(selectedJob, null, false);
			}
		} catch (RestClientException e) {
			Log.e("CDN.jobs", "Error scheduling me", e);
			Toast.makeText(getActivity(), ErrorMessages.format(getActivity(),  null, e, false), Toast.LENGTH_SHORT).show();
		}
		reloadList();
	}

	/**
	 * Same shape as scheduleMe: the first failure stops the loop, and the list reloads afterwards.
	 */
	private void unscheduleMe(List<Job> selectedJobs) {
		try {
			for (Job selectedJob : selectedJobs) {
				core.client().getJobCache().queueUnscheduleJob(selectedJob, null, false);
			}
		} catch (RestClientException e) {
			Log.e("CDN.jobs", "Error scheduling me", e);
			Toast.makeText(getActivity(), ErrorMessages.format(getActivity(),  null, e, false), Toast.LENGTH_SHORT).show();
		}
		reloadList();
	}

	/**
	 * Works in stages through recursion. A null user opens a picker of assigned users and calls
	 * back with the pick. A null sendMessage repeats the call with true. Only then does the
	 * background unschedule run, followed by a reload.
	 */
	private void unscheduleUser(final Job job, final Long userId, final Boolean sendMessage) {
		if (userId == null) {
			ArrayList<Long> scheduledIds = new ArrayList<Long>();
			for (JobResource jobResource : job.getResources()) {
				if (jobResource.assigned()) {
					scheduledIds.add(jobResource.getUserId());
				}
			}
			CoreDialogs.selectUserDialog(getActivity(), R.string.Unschedule, scheduledIds, core.service(), false, new CoreDialogs.SelectIdListener() {
				@Override
				public void onSelected(Long id) {
					unscheduleUser(job, id, null);
				}
			})
			.show();
			return;
		} 

		if (sendMessage == null) {
			unscheduleUser(job, userId, true);
			return;
		}

		new BackgroundTask(getActivity()) {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					core.client().getJobCache().unscheduleJob(job, userId, sendMessage);
				} catch (RestClientException e) {
					Log.e("CDN.jobs", "Error unscheduling user " + userId + " for job", e);
					errorMessage = ErrorMessages.format(JobsFragment.this.getActivity(), null, e, false);
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				reloadList();
			}
		}.progressDialog(getString(R.string.Reporting)).cancelable().execute();
	}

	/**
	 * Asks for a close reason, then closes the jobs in order. The first failure stops the rest and
	 * shows its message, and the list reloads afterwards.
	 */
	private void closeJobs(final List<Job> selectedJobs) {
		CoreDialogs.showInputDialog(getActivity(), R.string.CloseJobTitle, null, null, null, new CoreDialogs.InputDialogListener() {

			@Override
			public void onOK(String closeReason) {
				try {
					for (Job selectedJob : selectedJobs) {
						JobActions.closeJob(core, selectedJob, closeReason);
					}
				} catch (RestClientException e) {
					Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
				reloadList();
			}
		});
	}

	/**
	 * Queues a publish for each job. The first failure stops the loop with a toast, and the list
	 * reloads either way.
	 */
	private void publishJobs(List<Job> selectedJobs) {
		try {
			for (Job selectedJob : selectedJobs) {
				core.client().getJobCache().queuePublishJob(selectedJob);
			}
		} catch (RestClientException e) {
			Log.e("CDN.jobs", "Error publishing job", e);
			Toast.makeText(getActivity(), ErrorMessages.format(getActivity(), null, e, false), Toast.LENGTH_LONG).show();
		}
		reloadList();
	}

	/**
	 * Queues an unpublish for each job. The first failure stops the loop with a toast, and the
	 * list reloads either way.
	 */
	private void unpublishJobs(List<Job> selectedJobs) {
		try {
			for (Job selectedJob : selectedJobs) {
				core.client().getJobCache().queueUnpublishJob(selectedJob);
			}
		} catch (RestClientException e) {
			Log.e("CDN.jobs", "Error unpublishing job", e);
			Toast.makeText(getActivity(), ErrorMessages.format(getActivity(), null, e, false), Toast.LENGTH_LONG).show();
		}
		reloadList();
	}

    /**
     * Null before onCreateView and below API 21, since only the API 21 branch assigns it.
     */
    public ImageButton getAddButton() {
        return addButton;
    }

}
