/*
 * Shows job orders in a list fragment. The rows come from one of two sources: a loader that
 * queries the SQLite job order cache, or an in-memory list of search hits while search text is
 * present. Picking a list type, a target object or state filters sets fields that onCreateLoader
 * turns into a cache query, and reloadList then restarts the loader so the new query runs.
 * FetchJobOrdersTask pulls orders from the server into the cache in the background, and poller,
 * push and group-membership events on the bus also trigger reloads. Filter choices are saved to
 * default shared preferences in onPause and read back in onCreate. Both adapters draw their rows
 * through one shared bindView.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.cache.CustomerSqliteCache;
import net.talromex.android.core.cache.JobOrderListEntry;
import net.talromex.android.core.cache.JobOrderSqliteCache;
import net.talromex.android.core.event.GroupMembershipsChanged;
import net.talromex.android.core.event.PollerUpdatedCache;
import net.talromex.android.core.event.PushEntityUpdate;

import roboguice.RoboGuice;
import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;

import se.talromex.common.Formatting;
import se.talromex.common.UserLevel;
import se.talromex.core.client.cache.JobOrderCache;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.User;
import se.talromex.eb.Bus;
import se.talromex.eb.EventHandler;
import se.talromex.restclient.RestClientException;

/**
 * This one instance is the swipe-refresh, search-text, loader and click listener, so it is passed
 * directly as the callback to each of those widgets.
 */
public class JobOrdersFragment extends RoboListFragment
        implements SwipeRefreshLayout.OnRefreshListener,
        SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener {

    /**
     * Menu id for the plain add action. onCreateOptionsMenu creates the item, and
     * onOptionsItemSelected routes it to JobOrderActions.addJobOrder with the template flag false.
     */
    public static final int MENU_ADD = 5003;
    public static final int MENU_ADD_FROM_TEMPLATE = 5004;

    /**
     * Request codes for startActivityForResult. onActivityResult starts a full server fetch after
     * REQUEST_NEW_JOB_ORDER and only a local reload for any other code.
     */
    private static final int REQUEST_VIEW_JOB_ORDER = 1;
    private static final int REQUEST_NEW_JOB_ORDER = 2;

    private final String PREF_KEY_UNTIMED = "job_order_show_untimed";
    private final String PREF_KEY_CURRENT = "job_order_show_current";
    private final String PREF_KEY_DELIVERED = "job_order_show_delivered";
    private final String PREF_KEY_CANCELED = "job_order_show_canceled";
    private final String PREF_KEY_INACTIVE = "job_order_show_inactive";
    private final String PREF_KEY_DRAFTS = "job_order_show_drafts";

    /**
     * Cache age limit in milliseconds: 15 * 60 * 1000 = 900000, which is fifteen minutes. The init
     * callback in onViewCreated starts a fetch when the job order cache is older than this or is
     * empty.
     */
    public static final int FETCH_INTERVAL = 15 * 60 * 1000;

    /**
     * Bundle keys. The selected detail id is written only in two-pane layouts, and onCreate reads
     * it back when the fragment is re-created.
     */
    private final String BUNDLE_KEY_ORDERS = "ORDERS";
    private final String BUNDLE_KEY_SELECTED_DETAIL_ID = "SELECTED_DETAIL_ID";

    /**
     * RoboGuice fills these in onViewCreated through injectViewMembers. They are null during
     * onCreate, so nothing before onViewCreated may touch them.
     */
    @InjectView(R.id.bt_filter) Button filterButton;
    @InjectView(R.id.sl_refresh_layout) SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Injected in onCreate with the non-view members. searchResultAdapter uses it to inflate rows.
     */
    @Inject private LayoutInflater inflater;

    /**
     * Core service connection, taken from Application in onCreate. Most methods use it without a
     * null check, so they rely on onCreate having run first.
     */
    private CoreServiceConnection core;
    /**
     * Created in the init callback once a job order cache exists. The loader is started right
     * after it, so loader callbacks only arrive once this is set.
     */
    private CursorAdapter cursorAdapter;
    /**
     * Non-null while search hits are shown. This field decides which adapter is used, and the
     * poller and push handlers skip reloads while it is set.
     */
    private List<JobOrder> searchResult;
    /**
     * Newest text from the search view. Each background search compares its own query with this
     * value, so a slow, stale search cannot replace newer results.
     */
    private String currentQuery;
    /**
     * Last loader created or delivered. reloadList does nothing while it is null, which is the
     * case before the first onCreateLoader.
     */
    private SQLiteCursorLoader loader;

    /**
     * Starts true and is replaced by the primary group's no_schedule setting in the init callback.
     * While true, selectList hides the personal list types and the user chooser and always offers
     * all orders.
     */
    private boolean noSchedule = true;

    /**
     * Current list selection. It feeds the cache query, the filter button label and the defaults
     * for new orders, and onPause stores it by enum name under jobOrders_listType.
     */
    private JobOrderCache.ListType listType = JobOrderCache.ListType.ALL;

    /**
     * A positive value makes updateViews scroll to that order instead of the default position.
     * prepareAndReloadList resets it to -1.
     */
    private long focusJobOrderId = -1;
    /**
     * Set once the default scroll in updateViews has run, so later data updates do not move the
     * list. A new list selection or time period clears it.
     */
    private boolean hasScrolled = false;
    /**
     * First list positions of the day sections. updateViews tries them in a fixed priority order
     * when no explicit scrollPosition is set, and skips any that are null.
     */
    private Integer firstTodayIndex = null;
    private Integer firstTomorrowIndex = null;
    private Integer firstFutureIndex = null;
    private Integer firstUntimedIndex = null;
    private Integer firstYesterdayIndex = null;
    private Integer firstEarlierIndex = null;

    /**
     * Filter choices that map one-to-one onto JobOrderCache list types and carry localized titles.
     */
    enum PopupFilter {

        MINE,
        ALL,
        GROUP ,
        CUSTOMER,
        USER,
        ASSIGNED_TO_ME,
        ORDERED_BY_ME;

        /**
         * Builds title-to-code pairs in insertion order. Mine = 1 and all = 2 are always present;
         * group = 3, customer = 4 and user = 5 are added only when their flag is true. For
         * example, (false, true, false) gives three entries with codes 1, 2 and 4. Codes stay
         * fixed per filter, so they are not list positions.
         */
        public static LinkedHashMap<CharSequence, Integer> filters(boolean showGroups, boolean showCustomers, boolean showUsers) {

            LinkedHashMap<CharSequence, Integer> result = new LinkedHashMap<>();
            result.put(MINE.getDisplayableTitle(), 1 );
            result.put(ALL.getDisplayableTitle(), 2 );
            if (showGroups)
                result.put(GROUP.getDisplayableTitle(), 3);
            if (showCustomers)
                result.put(CUSTOMER.getDisplayableTitle(), 4);
            if (showUsers)
                result.put(USER.getDisplayableTitle(), 5);
            return result;
        }

        /**
         * Each constant returns the list type of the same name, and the default branch returns
         * ALL.
         */
        public JobOrderCache.ListType getListType() {
            switch(this) {
                case MINE:
                    return JobOrderCache.ListType.MINE;
                case ASSIGNED_TO_ME:
                    return JobOrderCache.ListType.ASSIGNED_TO_ME;
                case ORDERED_BY_ME:
                    return JobOrderCache.ListType.ORDERED_BY_ME;
                case ALL:
                    return JobOrderCache.ListType.ALL;
                case GROUP:
                    return JobOrderCache.ListType.GROUP;
                case CUSTOMER:
                    return JobOrderCache.ListType.CUSTOMER;
                case USER:
                    return JobOrderCache.ListType.USER;
                default:
                    return JobOrderCache.ListType.ALL;
            }
        }

        /**
         * Reads strings through the application context, so no attached fragment is needed. Only
         * MINE, ALL, GROUP, CUSTOMER and USER get a title; ASSIGNED_TO_ME and ORDERED_BY_ME leave
         * result null and return null.
         */
        public String getDisplayableTitle() {
            Context ctx = Application.instance().getApplicationContext();
            String result = null;
            switch(this) {
                case MINE:
                    result = ctx.getString(R.string.list_type_my_orders);
                    break;
                case ALL:
                    result = ctx.getString(R.string.list_type_all_orders);
                    break;
                case GROUP:
                    result = ctx.getString(R.string.list_type_group_orders);
                    break;
                case CUSTOMER:
                    result = ctx.getString(R.string.list_type_customer_orders);
                    break;
                case USER:
                    result = ctx.getString(R.string.list_type_user_orders);
                    break;
            }
            return result;
        }
    }

    /**
     * Set to MINE for restricted users in the init callback in onViewCreated.
     */
    private PopupFilter selectedFilterType = PopupFilter.ALL;
    private String timePeriodTitle = "?";
    /**
     * Id of the user, group, customer, asset or project the list is narrowed to. It is null for
     * the personal and all-orders types. For PROJECT, listSubObjectId holds the id of the customer
     * that owns the project.
     */
    private Long listObjectId = null;
    private Long listSubObjectId = null;
    /**
     * Label text, used only with ListType.LABEL. It is also passed as the preset when an order is
     * created from a label list.
     */
    private String listObjectString = null;

    /**
     * Id-keyed lookup maps. The get...FromCache helpers replace each map with a fresh one rather
     * than adding to it.
     */
    private HashMap<Long,Group> groups = new HashMap<>();
    private HashMap<Long,Customer> customers = new HashMap<>();
    private HashMap<Long,User> resources = new HashMap<>();

    private Long selectedFilterId;
    /**
     * Id of the order open in the detail pane. Only two-pane layouts save it across re-creation.
     */
    private Long selectedDetailId;
    private boolean twoPane;

    /**
     * Per-state visibility flags, passed to the cache query and to search. By default every state
     * is shown except canceled and inactive. onCreate overrides these from preferences and onPause
     * writes them back.
     */
    private boolean showDrafts = true;
    private boolean showPending = true;
    private boolean showConfirmed = true;
    private boolean showPublished = true;
    private boolean showScheduled = true;
    private boolean showActive = true;
    private boolean showDelivered = true;
    private boolean showCanceled = false;
    private boolean showInactive = false;

    /**
     * True while a FetchJobOrdersTask runs. It hides the refresh menu item and stops the init
     * callback from starting a second fetch.
     */
    private boolean isRefreshing;
    /**
     * When true, the list is hosted inside another screen. It then skips poller focus and the
     * initial fetch, hides the filter button, always opens details as a new activity and leaves
     * preferences untouched.
     */
    private  boolean embeddedList = false;

    /**
     * Floating add button, looked up only on Lollipop and later. On those versions
     * onPrepareOptionsMenu hides the MENU_ADD item and shows this button in its place.
     */
    private ImageButton addButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // Inflated without attaching to the parent, because the fragment manager adds the view
        // itself. Injected views are bound later, in onViewCreated.
        View view = inflater.inflate(R.layout.job_orders, parent, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            addButton = view.findViewById(R.id.addButton);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Only non-view members are injected here, because the view hierarchy does not exist yet.
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

        core = Application.getCore();
        // On re-creation, the open detail is restored. Bundle.getLong returns 0 for a missing key,
        // and 0 does not pass the positive-id check, so nothing reopens.
        if (savedInstanceState != null) {
            savedInstanceState.getSerializable(BUNDLE_KEY_ORDERS);
            selectedDetailId = savedInstanceState.getLong(BUNDLE_KEY_SELECTED_DETAIL_ID);
            // Negative values, including the -1 saved when nothing was selected, are normalized to
            // -1. Only positive ids reopen a detail.
            if (selectedDetailId < 0)
                selectedDetailId = -1L;
            if (selectedDetailId != null && selectedDetailId > 0) {
                // The order is read straight from the SQLite cache by id, so the detail can open
                // before the list has loaded.
                showDetail(selectedDetailId, ((JobOrderSqliteCache) core.client().getJobOrderCache()).getById(selectedDetailId));
            }
        }

        // Each flag falls back to its field default when no preference has been saved yet.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        showActive = prefs.getBoolean("jobOrders_showActive", showActive);
        showCanceled = prefs.getBoolean("jobOrders_showCanceled", showCanceled);
        showConfirmed = prefs.getBoolean("jobOrders_showConfirmed", showConfirmed);
        showDelivered = prefs.getBoolean("jobOrders_showDelivered", showDelivered);
        showDrafts = prefs.getBoolean("jobOrders_showDrafts", showDrafts);
        showInactive = prefs.getBoolean("jobOrders_showInactive", showInactive);
        showPending = prefs.getBoolean("jobOrders_showPending", showPending);
        showPublished = prefs.getBoolean("jobOrders_showPublished", showPublished);
        showScheduled = prefs.getBoolean("jobOrders_showScheduled", showScheduled);

        // Finds the display title for the saved period by matching its index across two parallel
        // resource arrays. If no value matches, timePeriodTitle stays "?". The default period
        // value is 7d.
        String timePeriod = prefs.getString("jobsTimePeriod", "7d");
        String values[] = getResources().getStringArray(R.array.timeperiod_values);
        String titles[] = getResources().getStringArray(R.array.timeperiod_titles);
        for (int i = 0; i < values.length; i++) {
            if (timePeriod.equals(values[i])) {
                timePeriodTitle = titles[i];
            }
        }

        // Restores the list type by enum name; Enum.valueOf throws if the stored name matches no
        // constant. The object id and label are restored only when their keys exist, so a saved
        // "none" stays null instead of becoming -1 or an empty string.
        listType = JobOrderCache.ListType.valueOf(prefs.getString("jobOrders_listType", listType.toString()));
        if (prefs.contains("jobOrders_list_id"))
            listObjectId = prefs.getLong("jobOrders_list_id", -1);
        if (prefs.contains("jobOrders_list_string"))
            listObjectString = prefs.getString("jobOrders_list_string", "");

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Turns on options menu callbacks and binds the @InjectView fields. The listeners set just
        // below need those fields.
        setHasOptionsMenu(true);
        RoboGuice.getInjector(getActivity()).injectViewMembers(this);

        filterButton.setOnClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);

        if (addButton != null) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Passes the current list type together with either the label text or the
                    // object id, so a new order is pre-filled for the list being viewed.
                    JobOrderActions.addJobOrder(JobOrdersFragment.this, listType,
                        JobOrderCache.ListType.LABEL.equals(listType) ? listObjectString : listObjectId,
                                    false, REQUEST_NEW_JOB_ORDER);
                }
            });
        }

        // Without a bound core, any host other than MainActivity is closed.
        if (!core.isBound() && getActivity() !=null && !(getActivity() instanceof MainActivity)) {
            getActivity().finish();
        }

        // Deferred until the core service knows the current user, because list setup, permissions
        // and group settings all depend on it. The isAdded check skips all of it if the fragment
        // was detached while waiting.
        core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {

            @Override
            public void run() {

                if (!isAdded())
                    return;

                getArguments();

                User me = core.client().getMe();

                // A user at or below RESTRICTED counts as a basic client. Such users get the MINE
                // filter, and no restored detail selection.
                boolean isBasicClient = me != null && me.getUserLevel() != null && me.getUserLevel().compareTo(UserLevel.RESTRICTED) <= 0;
                if (isBasicClient) {
                    selectedFilterType = PopupFilter.MINE;
                    selectedDetailId = null;
                }

                JobOrderSqliteCache cache = (JobOrderSqliteCache) core.client().getJobOrderCache();
                if (cache != null) {
                    // One JobOrderListEntry is shared by every row and refilled from the cursor's
                    // current position on each bind, so its contents are only valid during a
                    // single bind call.
                    cursorAdapter = new CursorAdapter(getActivity(), null, false) {

                        JobOrderListEntry listEntry = new JobOrderListEntry();
                        @Override
                        public View newView(Context context, Cursor cursor, ViewGroup parent) {

                            Log.d("CDN.joborders", "CursorAdapter new view");
                            View view = View.inflate(getActivity(), R.layout.job_orders_list_item, null);
                            view.setTag(new ViewHolder(view));
                            bindView(view, context, cursor);
                            return view;
                        }

                        @Override
                        public void bindView(View view, Context context, Cursor cursor) {
                            JobOrdersFragment.this.bindView(view, listEntry.fromCursor(cursor), cursor.getPosition());
                        }
                    };

                    setListAdapter(cursorAdapter);

                    // Loader id 0 is the only loader. onCreateLoader builds its query from the
                    // current fields, and reloadList restarts it under the same id.
                    JobOrdersFragment.this.getLoaderManager().initLoader(0, null, JobOrdersFragment.this);
                }

                // Standalone lists point the poller at job orders. They also fetch from the server
                // when the cache is stale or empty, unless a fetch is already running.
                if (!embeddedList) {
                    core.service().poller().setFocus(JobOrder.class);

                    if (!isRefreshing && (core.client().getJobOrderCache().getAge() > FETCH_INTERVAL || core.client().getJobOrderCache().isEmpty())) {
                        new FetchJobOrdersTask().execute();
                    }
                }

                // no_schedule comes from the primary group's configuration. With no primary group,
                // or a group missing from the cache, noSchedule stays false. For no_schedule
                // groups, a restored MINE or PENDING list type is replaced with ALL.
                noSchedule = false;
                if (core.client().getMe().getPrimaryGroupId() != null) {
                    Group group = core.client().getGroupCache().getGroupById(core.client().getMe().getPrimaryGroupId());
                    if (group != null) {
                        noSchedule = group.configured("no_schedule");
                        if (noSchedule && (listType == JobOrderCache.ListType.MINE || listType == JobOrderCache.ListType.PENDING )) {
                            listType = JobOrderCache.ListType.ALL; //my orders is not relevant for a group with no_schedule..
                        }
                    }
                }
            }
        });
    }

    /**
     * Requires the create_orders permission. When the user shares everything with a primary group,
     * that group's create_orders permission is also needed. A missing user, no primary group or no
     * sharing skips the group check. Returns false when the core or client is absent.
     */
    private boolean canCreateOrder() {

        boolean result = false;
        if (core != null && core.client() != null) {
            User me = core.client().getMe();
            result = core.service().hasPermission("create_orders") &&
                    (me == null || me.getPrimaryGroupId() == null ||
                            !me.isShareAllWithPrimaryGroup() ||
                            core.service().hasGroupPermission(me.getPrimaryGroupId(), "create_orders")
                            );
        }
        return result;

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Log.d("CDN.joborders","onCreateLoader");
        JobOrderSqliteCache cache = (JobOrderSqliteCache) core.client().getJobOrderCache();
        loader = new SQLiteCursorLoader(getActivity(), cache.getDbHelper(),
                                            cache.createQuery(listType, listObjectId,
                                                            listObjectString,
                                                            showDelivered,
                                                            showCanceled, showDrafts,
                                                            showConfirmed, showPending,
                                                            showActive, showInactive,
                                                            showScheduled, showPublished, null), null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d("CDN.joborders", "onLoaderFinished");
        this.loader = (SQLiteCursorLoader) loader;
        cursorAdapter.changeCursor(data);
        setupListAdapter();
        updateViews();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d("CDN:joborders", "onLoaderReset");
        cursorAdapter.changeCursor(null);
    }

    @EventHandler
    public void handlePollerUpdate(PollerUpdatedCache update) {

        if (JobOrder.class.equals(update.getEntityClass())) {
            if (searchResult == null) {
                Log.i("CDN.joborders", "Poller update - reload list");
                reloadList();
            }
        }
    }

    @EventHandler(matchType = JobOrder.class)
    public void handlePushUpdate(PushEntityUpdate<JobOrder> event) {

        if (searchResult == null) {

            Log.i("CDN.joborders", "Push update - reload list");
            reloadList();
        }
    }

    @EventHandler
    public void handleGroupMembershipsChanged(GroupMembershipsChanged change) {

        Log.i("CDN.joborders", "Group memberships changed - reload list");
        reloadList();
        onRefresh();
    }

    /**
     * With the search adapter installed, this only redraws the in-memory hits. Otherwise it
     * restarts loader 0 so the query runs again with the current filters. Before any loader exists
     * it returns without doing anything.
     */
    protected void reloadList() {

        if (getListAdapter() == searchResultAdapter) {
            searchResultAdapter.notifyDataSetChanged();
        } else {
            if (loader == null)
                return;
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onClick(View view) {

        // Only the filter button is handled here; it opens the list-type chooser.
        switch(view.getId()) {
            case R.id.bt_filter:
                selectList();
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Ignored when the fragment is detached. After creating an order the server is asked for
        // fresh data; after viewing one, a local reload is enough.
        if (isAdded()) {
            if (requestCode == REQUEST_NEW_JOB_ORDER) {

                onRefresh();
            } else {

                reloadList();
            }
        }
    }

    /**
     * Builds the chooser with fixed codes 1 to 10 and adds each entry only when it applies, so
     * codes can skip numbers. For example, a no_schedule group whose cache holds two customers and
     * one group shows all orders (4) and customer (8). Per-object entries appear only when the
     * cache has more than one distinct id or label. The asset title's resource name gets the
     * service's language variant appended.
     */
    void selectList() {

        JobOrderSqliteCache cache = (JobOrderSqliteCache) core.client().getJobOrderCache();
        LinkedHashMap<CharSequence, Integer> values = new LinkedHashMap<>();

        if (!noSchedule) values.put(getString(R.string.ListTypeMyOrders), 1);
        if (!noSchedule) values.put(getString(R.string.ListTypeAssignedToMe), 2);
        if (!noSchedule) values.put(getString(R.string.ListTypeOrderedByMe), 3);

        // All orders is always offered in no_schedule groups. Otherwise it needs any one of these
        // four permissions, in any group.
        if (noSchedule || core.client().hasPermissionInAnyGroup("view_others_orders") ||
                core.client().hasPermissionInAnyGroup( "create_orders") ||
                core.client().hasPermissionInAnyGroup("schedule_self") ||
                core.client().hasPermissionInAnyGroup("dispatch") )
            values.put(getString(R.string.ListTypeAllOrders), 4);

        // Pending needs schedule_self or dispatch in some group, and it never appears in
        // no_schedule groups.
        if (!noSchedule && (core.client().hasPermissionInAnyGroup("schedule_self") ||
                                core.client().hasPermissionInAnyGroup("dispatch") ))
            values.put(getString(R.string.ListTypePending), 5);

        // Captured as finals for the dialog callback. The sub-choosers remove entries from these
        // lists while building their names.
        final List<Long> userIds = cache.getUserIds();
        final List<Long> groupIds = cache.getGroupIds();
        final List<Long> customerIds = cache.getCustomerIds();
        final List<Long> assetIds = cache.getAssetIds();
        final List<String> labels = cache.getLabels();

        if (!noSchedule && userIds.size() > 1) values.put(getString(R.string.ListTypeUserName) + "...", 6);
        if (groupIds.size() > 1) values.put(getString(R.string.ListTypeGroup) + "...", 7);
        if (customerIds.size() > 1) values.put(getString(R.string.ListTypeCustomer) + "...", 8);
        if (assetIds.size() > 1 && core.service().hasPermission("view_assets"))
            values.put(getString(getResources().getIdentifier("ListTypeAsset" +
                    (core.service() != null ? core.service().getLanguageVariant() : ""), "string", getContext().getPackageName()))
                            + "..." , 9);
        if (labels.size() > 1) values.put( getString(R.string.ListTypeLabel) + "...", 10);

        CoreDialogs.choiceDialog(getActivity(), getString(R.string.Orders), values, new CoreDialogs.ChoiceListener() {

            @Override
            public void onSelected(int value) {

                // Codes 1 to 5 set the list type directly and clear the object ids. Codes 6 to 10
                // open a second chooser, which sets the type and object once the user picks.
                switch(value) {
                    case 1: {
                        listType = JobOrderCache.ListType.MINE;
                        listObjectId = null;
                        listSubObjectId = null;
                        prepareAndReloadList();
                        break;
                    }
                    case 2: {
                        listType = JobOrderCache.ListType.ASSIGNED_TO_ME;
                        listObjectId = null;
                        listSubObjectId = null;
                        prepareAndReloadList();
                        break;
                    }
                    case 3: {
                        listType = JobOrderCache.ListType.ORDERED_BY_ME;
                        listObjectId = null;
                        listSubObjectId = null;
                        prepareAndReloadList();
                        break;
                    }
                    case 4: {
                        listType = JobOrderCache.ListType.ALL;
                        listObjectId = null;
                        listSubObjectId = null;
                        prepareAndReloadList();
                        break;
                    }
                    case 5: {
                        listType = JobOrderCache.ListType.PENDING;
                        listObjectId = null;
                        listSubObjectId = null;
                        prepareAndReloadList();
                        break;
                    }
                    case 6: {
                        selectListUser(userIds);
                        break;
                    }
                    case 7: {
                        selectListGroup(groupIds);
                        break;
                    }
                    case 8: {
                        selectListCustomer(customerIds);
                        break;
                    }
                    case 9: {
                        selectListAsset(assetIds);
                        break;
                    }
                    case 10: {
                        selectListLabel(labels);
                        break;
                    }
                }
            }
        }).show();
    }

    /**
     * Refreshes the filter button label first. It then clears the focus id, the shared
     * scrollPosition and hasScrolled, so the new list scrolls to its default place after
     * reloading.
     */
    private void prepareAndReloadList() {

        updateViews();

        focusJobOrderId = -1;
        scrollPosition = -1;
        hasScrolled = false;
        reloadList();
    }

    /**
     * Does nothing before the view exists. The default scroll runs at most once per list
     * selection, posted 1 ms later so the list has taken in the new data first.
     */
    private void updateViews() {

        if (getView() == null)
            return;

        if (getListAdapter() != null && getListView() != null) {
            if (focusJobOrderId > 0 ) {

                scrollToJobOrderId(focusJobOrderId);

            } else {

                if (!hasScrolled) {

                    Log.d("CDN.jobs", "Not scrolled");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            try {

                                // Fallback order: an explicit position first, then today,
                                // tomorrow, future, untimed, yesterday and earlier. Section
                                // targets are placed 100 pixels below the top of the list.
                                if (scrollPosition >= 0) {
                                    getListView().setSelectionFromTop(scrollPosition, 0);
                                    hasScrolled = true;
                                    Log.d("CDN.jobs", "Scrolled to position " + scrollPosition);
                                } else if (firstTodayIndex != null) {
                                    getListView().setSelectionFromTop(firstTodayIndex, 100);
                                    hasScrolled = true;
                                    Log.d("CDN.jobs", "Scrolled to today " + String.valueOf(firstTodayIndex));
                                } else if (firstTomorrowIndex != null) {
                                    getListView().setSelectionFromTop(firstTomorrowIndex, 100);
                                    hasScrolled = true;
                                    Log.d("CDN.jobs", "Scrolled to tomorrow " + String.valueOf(firstTomorrowIndex));
                                } else if (firstFutureIndex != null) {
                                    getListView().setSelectionFromTop(firstFutureIndex, 100);
                                    hasScrolled = true;
                                    Log.d("CDN.jobs", "Scrolled to future " + String.valueOf(firstFutureIndex));
                                } else if (firstUntimedIndex != null) {
                                    getListView().setSelectionFromTop(firstUntimedIndex, 100);
                                    hasScrolled = true;
                                    Log.d("CDN.jobs", "Scrolled to untimed " + String.valueOf(firstUntimedIndex));
                                } else if (firstYesterdayIndex != null) {
                                    getListView().setSelectionFromTop(firstYesterdayIndex, 100);
                                    hasScrolled = true;
                                    Log.d("CDN.jobs", "Scrolled to yesterday " + String.valueOf(firstEarlierIndex));
                                } else if (firstEarlierIndex != null) {
                                    getListView().setSelectionFromTop(firstEarlierIndex, 100);
                                    hasScrolled = true;
                                    Log.d("CDN.jobs", "Scrolled to earlier " + String.valueOf(firstEarlierIndex));
                                }

                            } catch (IllegalStateException e) {

                            }
                        }
                    }, 1L);
                }
            }
        }
        // Treated as a basic client until the current user is known
        boolean isBasicClient = true;

        if (core.client() != null && core.client().getMe() != null) {
            User me = core.client().getMe();
            isBasicClient = me != null && me.getUserLevel() != null &&
                    me.getUserLevel().compareTo(UserLevel.RESTRICTED) <= 0;
        }

        // The filter button is hidden during search, in embedded lists and for basic clients.
        // Otherwise its text names the current list.
        if ((searchResult != null) || embeddedList || isBasicClient) {
            filterButton.setVisibility(View.GONE);
        } else {
            // title is the "?" fallback, used when the selected object is missing from its cache
            // or has no name.
            String title = "?";
            switch (listType) {
                case MINE:
                    filterButton.setText(R.string.ListTypeMyOrders);
                    break;
                case ASSIGNED_TO_ME:
                    filterButton.setText(R.string.ListTypeAssignedToMe);
                    break;
                case ORDERED_BY_ME:
                    filterButton.setText(R.string.ListTypeOrderedByMe);
                    break;
                case ALL:
                    filterButton.setText(R.string.ListTypeAllOrders);
                    break;
                case PENDING:
                    filterButton.setText(R.string.ListTypePending);
                    break;
                case USER:
                    filterButton.setText(core.client().getUserCache().longName(listObjectId));
                    break;
                case GROUP:
                    Group group = core.client().getGroupCache().getGroupById(listObjectId);
                    filterButton.setText((group != null && group.getName() != null) ? group.getName() : title);
                    break;
                case CUSTOMER:
                    Customer customer = core.client().getCustomerCache().getById(listObjectId);
                    filterButton.setText((customer != null && customer.getName() != null) ? customer.getName() : title);
                    break;
                case ASSET:
                    Asset asset = core.client().getAssetCache().getById(listObjectId);
                    // An asset label reads "assetNo - name" when the asset has a number, and just
                    // the name otherwise.
                    filterButton.setText((asset != null && asset.getName() != null) ? (asset.getAssetNo() != null ? asset.getAssetNo() + " - " : "") + asset.getName() : title);
                    break;
                case PROJECT:
                    // For PROJECT, the customer is looked up by listSubObjectId and the project by
                    // listObjectId within that customer.
                    CustomerProject project = core.client().getCustomerCache().getById(listSubObjectId).getProjectById(listObjectId);
                    filterButton.setText((project != null && project.getName() != null) ? project.getName() : title);
                    break;
                case LABEL:
                    filterButton.setText(listObjectString != null ? listObjectString : title);
                    break;
            }
            filterButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picking a label switches to LABEL mode, keeps the text in listObjectString, scrolls to the
     * top and reloads with the scroll state reset.
     */
    private void selectListLabel(List<String> labels) {

        List<String> result = new ArrayList<String>();
        CoreDialogs.selectStringDialog(getActivity(), getString(R.string.Labels),
                labels, new CoreDialogs.SelectTextListener() {
                @Override
                public void onSelected(String value) {

                    listType = JobOrderCache.ListType.LABEL;
                    listObjectId = null;
                    listSubObjectId = null;
                    listObjectString = value;
                    getListView().scrollTo(0,0);
                    prepareAndReloadList();
                }
        }).show();
    }

    /**
     * Removes the current user from the passed list while building names, which keeps ids and
     * names aligned by index. The caller's list is changed in place.
     */
    private void selectListUser(List<Long> userIds) {

        List<CharSequence> names = new ArrayList<CharSequence>();
        for (Iterator<Long> i = userIds.iterator(); i.hasNext();) {
            Long userId = i.next();
            if (userId.equals(core.client().getMe().getId())) {
                i.remove();
            } else {
                names.add(core.client().getUserCache().longName(userId));
            }
        }
        CoreDialogs.selectIdDialog(getActivity(), getString(R.string.User),
                names, userIds, new CoreDialogs.SelectIdListener() {
            @Override
            public void onSelected(Long id) {

                listType = JobOrderCache.ListType.USER;
                listObjectId = id;
                listSubObjectId = null;
                listObjectString = null;
                getListView().scrollTo(0,0);
                prepareAndReloadList();
            }
        }).show();
    }

    /**
     * Groups missing from the group cache, or without a name, are removed from the id list. Ids
     * and names stay aligned by index for selectIdDialog.
     */
    private void selectListGroup(List<Long> groupIds) {

        List<CharSequence> names = new ArrayList<CharSequence>();
        for (Iterator<Long> i = groupIds.iterator(); i.hasNext();) {
            Long groupId = i.next();
            Group group = core.client().getGroupCache().getGroupById(groupId);
            if (group == null || group.getName() == null)
                i.remove();
            else
                names.add(group.getName());
        }
        CoreDialogs.selectIdDialog(getActivity(), getString(R.string.Group),
                                    names, groupIds, new CoreDialogs.SelectIdListener() {
            @Override
            public void onSelected(Long id) {

                listType = JobOrderCache.ListType.GROUP;
                listObjectId = id;
                listSubObjectId = null;
                listObjectString = null;
                getListView().scrollTo(0,0);
                prepareAndReloadList();
            }
        }).show();
    }

    /**
     * Customers missing from the cache or without a name are dropped the same way, keeping ids and
     * names index-aligned.
     */
    private void selectListCustomer(List<Long> customerIds) {

        List<CharSequence> names = new ArrayList<CharSequence>();
        for (Iterator<Long> i = customerIds.iterator(); i.hasNext();) {
            Long customerId = i.next();
            Customer customer = core.client().getCustomerCache().getById(customerId);
            if (customer == null || customer.getName() == null)
                i.remove();
            else
                names.add(customer.getName());
        }
        CoreDialogs.selectIdDialog(getActivity(), getString(R.string.Customer), names,
                                    customerIds, new CoreDialogs.SelectIdListener() {
            @Override
            public void onSelected(Long id) {

                listType = JobOrderCache.ListType.CUSTOMER;
                listObjectId = id;
                listSubObjectId = null;
                listObjectString = null;
                getListView().scrollTo(0,0);
                prepareAndReloadList();
            }
        }).show();
    }

    /**
     * Assets missing from the cache are dropped. A name reads "assetNo - name" when there is a
     * number, and just the name otherwise.
     */
    private void selectListAsset(List<Long> assetIds) {
        List<CharSequence> names = new ArrayList<CharSequence>();
        for (Iterator<Long> i = assetIds.iterator(); i.hasNext();) {
            Long assetId = i.next();
            Asset asset = core.client().getAssetCache().getById(assetId);
            if (asset == null)
                i.remove();
            else
                names.add((asset.getAssetNo() != null ? asset.getAssetNo() + " - " : "") + asset.getName());
        }
        // The dialog title's resource name is "Asset" plus the service's language variant,
        // resolved at run time with getIdentifier.
        CoreDialogs.selectIdDialog(getActivity(),
                getString(getResources().getIdentifier("Asset" +
                        (core.service() != null ? core.service().getLanguageVariant() : ""), "string", getContext().getPackageName())),
                    names, assetIds, new CoreDialogs.SelectIdListener() {
                    @Override
                    public void onSelected(Long id) {

                        listType = JobOrderCache.ListType.ASSET;
                        listObjectId = id;
                        listSubObjectId = null;
                        listObjectString = null;
                        getListView().scrollTo(0, 0);
                        // Calls reloadList directly. The filter button label is then refreshed
                        // through onLoadFinished, which calls updateViews.
                        reloadList();
                    }
                }).show();

    }

    /**
     * Rebuilds resources as a fresh id-to-user map from the user cache. The old map stays when the
     * core or the cache is missing, and a RestClientException from fetch reaches the caller.
     */
    private void getUsersFromCache() throws RestClientException {
        if (core.client() != null && core.client().getUserCache() != null) {
            List<User> users = core.client().getUserCache().fetch();
            resources = new HashMap<Long,User>();
            for (Iterator<User> i = users.iterator(); i.hasNext();) {
                User user = i.next();
                resources.put(user.getId(), user);
            }
        }
    }
    /**
     * Same pattern for customers. The cast requires the customer cache to be the SQLite
     * implementation.
     */
    private void getCustomersFromCache() throws RestClientException {
        if (core.client() != null && core.client().getCustomerCache() != null) {
            List<Customer> fetchedCustomers = ((CustomerSqliteCache)core.client().getCustomerCache()).fetch();
            customers = new HashMap<Long,Customer>();
            for (Iterator<Customer> i = fetchedCustomers.iterator(); i.hasNext();) {
                Customer fetchedCustomer = i.next();
                customers.put(fetchedCustomer.getId(), fetchedCustomer);
            }
        }
    }
    /**
     * Same pattern for groups, keyed by group id; a later duplicate id overwrites the earlier
     * entry.
     */
    private void getGroupsFromCache() throws RestClientException {
        if (core.client() != null && core.client().getGroupCache() != null) {
            List<Group> groupsList = core.client().getGroupCache().fetch();

            groups = new HashMap<Long,Group>();
            for (Iterator<Group> i = groupsList.iterator(); i.hasNext();) {
                Group group = i.next();
                groups.put(group.getId(), group);
            }
        }
    }

    /**
     * In search mode the adapter item is the JobOrder itself. Otherwise it is the cursor moved to
     * that row, which the cache turns into a JobOrder. The id passed along is the adapter's row
     * id.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        Log.d("CDN.jobs", "Click item " + position + " id " + id);
        JobOrder jobOrder;
        if (searchResult != null) {
            jobOrder = (JobOrder) getListAdapter().getItem(position);
        } else {
            Cursor cursor = (Cursor) getListAdapter().getItem(position);
            jobOrder = ((JobOrderSqliteCache)core.client().getJobOrderCache()).jobOrderFromCursor(cursor);
        }
        showDetail(id, jobOrder);
    }

    private void showDetail(Long id, JobOrder jobOrder) {

        // Single-pane layouts and embedded lists open JobOrderViewPagerActivity with the id and
        // the order as extras. Two-pane MainActivity instead hosts a JobOrderViewPagerFragment
        // with the same values in its arguments.
        twoPane = getActivity() instanceof MainActivity && ((MainActivity) getActivity()).isTwoPane();
        if (!twoPane || embeddedList) {
            Intent i = new Intent(getActivity(), JobOrderViewPagerActivity.class);
            if (id != null) {
                i.putExtra("jobOrderId", id);
            }
            if (jobOrder != null) {
                i.putExtra("jobOrder", jobOrder);
            }
            startActivityForResult(i, REQUEST_VIEW_JOB_ORDER);

        } else {

            MainActivity mainActivity = (MainActivity) getActivity();
            JobOrderViewPagerFragment pagerFragment = new JobOrderViewPagerFragment();

            Bundle args = new Bundle();
            if (id != null)
                args.putLong("jobOrderId", id);
            if (jobOrder != null)
                args.putSerializable("jobOrder", jobOrder);
            pagerFragment.setArguments(args);
            mainActivity.hintDetailFragment();
            mainActivity.showDetailFragment(pagerFragment);

            Handler handler = new Handler();
            // Posted to the main handler so it runs after the current call returns. The redraw and
            // menu update then see the newly shown detail.
            handler.post(new Runnable() {
                public void run() {

                    ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
                    if (getActivity() != null)
                        getActivity().invalidateOptionsMenu();
                }
            });
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Bus subscription follows resume and pause, so the event handlers only run while the
        // fragment is in the foreground.
        Bus.subscribe(this);
        Application.trackScreenView(this);
    }

    @Override
    public void onPause() {

        // Unsubscribes first. Standalone lists then save the flags, the list type and the selected
        // object. Null ids and strings remove their keys, so onCreate does not restore old values.
        // commit writes synchronously before the pause completes.
        Bus.unsubscribe(this);

        if (!embeddedList) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("jobOrders_showActive", showActive);
            editor.putBoolean("jobOrders_showCanceled", showCanceled);
            editor.putBoolean("jobOrders_showInactive", showInactive);
            editor.putBoolean("jobOrders_showDrafts", showDrafts);
            editor.putBoolean("jobOrders_showPending", showPending);
            editor.putBoolean("jobOrders_showPublished", showPublished);
            editor.putBoolean("jobOrders_showConfirmed", showConfirmed);
            editor.putBoolean("jobOrders_showDelivered", showDelivered);
            editor.putBoolean("jobOrders_showScheduled", showScheduled);

            editor.putString("jobOrders_listType", listType.toString());
            if (listObjectId != null)
                editor.putLong("jobOrders_list_id", listObjectId);
            else
                editor.remove("jobOrders_list_id");
            if (listObjectString != null)
                editor.putString("jobOrders_list_string", listObjectString);
            else
                editor.remove("jobOrders_list_string");

            editor.commit();
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        boolean twoPane = ((getActivity() instanceof MainActivity && ((MainActivity)getActivity()).isTwoPane()));
        if (twoPane) {
            outState.putLong(BUNDLE_KEY_SELECTED_DETAIL_ID, selectedDetailId != null ? selectedDetailId : -1 );
        }

    }

    /**
     * Static, so it is shared by every instance of this fragment and survives re-creation.
     * updateViews scrolls to it whenever it is non-negative.
     */
    private static int scrollPosition = -1;

    @Override
    public void onRefresh() {

        if (core != null && core.client() != null) {
            new FetchJobOrdersTask().execute();
        }
    }

    /**
     * Runs a server fetch off the main thread. When listType, id and query are all set, it fetches
     * that one list and merges each order into the cache afterwards; otherwise it refreshes the
     * whole cache. A RestClientException is printed and the task still finishes normally.
     */
    private class FetchJobOrdersTask extends BackgroundTask {

        /**
         * The cache reference is taken when the task is constructed, on the calling thread.
         */
        private JobOrderCache cache = core.client().getJobOrderCache();
        private List<JobOrder> jobOrders;
        private JobOrderCache.ListType listType;
        private String id;
        private JobOrderCache.ListQuery query;

        FetchJobOrdersTask() {
            super(JobOrdersFragment.this.getActivity());
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // isRefreshing is set before the work starts. The menu invalidated here then hides the
            // refresh item until onPostExecute.
            isRefreshing = true;
            if (getActivity() != null) {
                swipeRefreshLayout.setRefreshing(true);
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            boolean progressIndicatorStarted = false;
            try {
                if (cache != null) {
                    if (listType != null && id != null && query != null) {
                        Log.d("CDN.jobOrders", "Fetching " + listType + " " + id);
                        jobOrders = cache.fetchList(listType, id, query);
                    } else {
                        // The progress flag is passed as false.
                        cache.fetch(progressIndicatorStarted);
                    }
                }
            } catch (RestClientException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            // Cleared whether or not the fragment is still attached, so a later refresh is not
            // blocked.
            isRefreshing = false;

            if (jobOrders != null && listType != null) {
                for (JobOrder jobOrder : jobOrders)
                    core.client().getJobOrderCache().merge(jobOrder);
            }

            // UI work runs only while attached. reloadList re-runs the query so the fetched rows
            // appear, and the menu is rebuilt to bring the refresh item back.
            if (getActivity() != null && isAdded()) {

                swipeRefreshLayout.setRefreshing(false);
                setupListAdapter();
                updateViews();
                reloadList();
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Holds the row's child views and is stored as the row's tag, so each inflated row looks them
     * up only once.
     */
    private class ViewHolder {
        TextView jobOrderTitle;
        TextView jobOrderSubtitle;
        TextView jobOrderSubtitle2;
        TextView jobOrderState;
        TextView jobOrderDate;
        TextView jobOrderNo;
        LinearLayout jobOrderLabelsLayout;

        public ViewHolder(View view) {

            jobOrderTitle = (TextView)view.findViewById(R.id.tv_job_order_title);
            jobOrderSubtitle = (TextView)view.findViewById(R.id.tv_job_order_subtitle);
            jobOrderSubtitle2 = (TextView)view.findViewById(R.id.tv_job_order_subtitle2);
            jobOrderState = (TextView)view.findViewById(R.id.tv_job_order_state);
            jobOrderDate = (TextView)view.findViewById(R.id.tv_job_order_date);
            jobOrderNo = (TextView)view.findViewById(R.id.tv_job_order_no);
            jobOrderLabelsLayout = (LinearLayout)view.findViewById(R.id.labelsLayout);
        }
    }

    /**
     * Draws one row for both adapters. Typeface, colour and visibility are reset on every call
     * because rows are recycled, and values from the previous order would otherwise remain.
     */
    private void bindView(View view, JobOrderListEntry listEntry, int position) {

        ViewHolder viewHolder = (ViewHolder)view.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        }

        TextView dateView = viewHolder.jobOrderDate;

        // Day boundaries are computed on each bind. startOfTwoDaysFromNow is tomorrow plus
        // 86400000 ms, and startOfNextWeek is today plus 604800000 ms, which is seven days.
        Date startOfToday = WorkReportsFragment.startOfToday();
        Date startOfTomorrow = WorkReportsFragment.startOfTomorrow();
        Date startOfYesterday = WorkReportsFragment.startOfYesterday();
        Date startOfTwoDaysFromNow = new Date(startOfTomorrow.getTime() + 24 * 60 * 60 * 1000);
        Date startOfNextWeek = new Date(startOfToday.getTime() + 7 * 24 * 60 * 60 * 1000);

        dateView.setTypeface(Typeface.DEFAULT);
        dateView.setTextColor(Color.BLACK);
        // Orders with a start date or time show those. Otherwise the creation time is shown, and
        // with neither the date view is hidden.
        if (listEntry.getStartTime() != null || listEntry.getStartDate() != null) {

            String dateText = "";
            String timeText = "";

            // Every branch formats the date with Formatting.datePart relative to now and adds a
            // trailing space.
            if (listEntry.getStartDate() != null) {

                if (listEntry.getStartDate().getTime() >= startOfToday.getTime() && listEntry.getStartDate().getTime() < startOfTomorrow.getTime()){
                    dateText = Formatting.datePart(listEntry.getStartDate(), new Date()) + " ";
                } else if (listEntry.getStartDate().getTime() >= startOfTomorrow.getTime() && listEntry.getStartDate().getTime() < startOfTwoDaysFromNow.getTime()) {
                    dateText = Formatting.datePart(listEntry.getStartDate(), new Date()) + " ";
                } else if (listEntry.getStartDate().getTime() >= startOfYesterday.getTime() && listEntry.getStartDate().getTime() < startOfToday.getTime()) {
                    dateText = Formatting.datePart(listEntry.getStartDate(), new Date()) + " ";
                } else if (listEntry.getStartDate().getTime() >= startOfTwoDaysFromNow.getTime() && listEntry.getStartDate().getTime() < startOfNextWeek.getTime()) {
                    dateText = Formatting.datePart(listEntry.getStartDate(), new Date()) + " ";
                }else {
                    Date today = new Date();
                    dateText = Formatting.datePart(listEntry.getStartDate(), today) + " ";
                }
            }

            // Start times from yesterday through tomorrow show as HH:mm after the date part. From
            // two to seven days out, the pattern cccc HH:mm gives the weekday and time and clears
            // the date text; a start two days ahead at 14:30 shows its weekday name followed by
            // 14:30.
            if (listEntry.getStartTime() != null) {

                if (listEntry.getStartTime().getTime() >= startOfToday.getTime() && listEntry.getStartTime().getTime() < startOfTomorrow.getTime()){
                    timeText = new SimpleDateFormat("HH:mm").format(listEntry.getStartTime());
                } else if (listEntry.getStartTime().getTime() >= startOfTomorrow.getTime() && listEntry.getStartTime().getTime() < startOfTwoDaysFromNow.getTime()) {
                    timeText = new SimpleDateFormat("HH:mm").format(listEntry.getStartTime());
                } else if (listEntry.getStartTime().getTime() >= startOfYesterday.getTime() && listEntry.getStartTime().getTime() < startOfToday.getTime()) {
                    timeText = new SimpleDateFormat("HH:mm").format(listEntry.getStartTime());
                } else if (listEntry.getStartTime().getTime() >= startOfTwoDaysFromNow.getTime() && listEntry.getStartTime().getTime() < startOfNextWeek.getTime()) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("cccc HH:mm");
                    timeText = dateFormat.format(listEntry.getStartTime());
                    dateText = "";
                }else {
                    // dateText is still the initial literal only when the entry has no start date.
                    // Then the full Formatting.date is used; otherwise only HH:mm follows the date
                    // part.
                    if (dateText == "") {
                        Date today = new Date();
                        timeText = Formatting.date(listEntry.getStartTime(), today, false);
                    } else {
                        timeText = new SimpleDateFormat("HH:mm").format(listEntry.getStartTime());
                    }
                }
            }

            dateView.setText(dateText + timeText);

            // Draft and inactive orders are greyed out. Other orders that are late show in bold
            // with the late colour.
            if (JobOrder.State.DRAFT.equals(listEntry.getState()) || JobOrder.State.INACTIVE.equals(listEntry.getState())) {
                dateView.setTextColor(Color.GRAY);
            } else {
                if (listEntry.late()) {
                    dateView.setTypeface(Typeface.DEFAULT_BOLD);
                    dateView.setTextColor(getResources().getColor(R.color.state_late));
                }
            }
            dateView.setVisibility(dateView.getText().length() > 0 ? View.VISIBLE : View.GONE);

        } else if (listEntry.getCreationTimeStamp() != null) {

            // Creation times from yesterday through tomorrow show HH:mm. From two to seven days
            // out they show weekday and time, and anything else uses Formatting.date. Unlike start
            // times, rows here that are not late are grey.
            String dateText;
            if ( (listEntry.getCreationTimeStamp().getTime() >= startOfToday.getTime() && listEntry.getCreationTimeStamp().getTime() < startOfTomorrow.getTime()) ||
                    (listEntry.getCreationTimeStamp().getTime() >= startOfTomorrow.getTime() && listEntry.getCreationTimeStamp().getTime() < startOfTwoDaysFromNow.getTime()) ||
                    (listEntry.getCreationTimeStamp().getTime() >= startOfYesterday.getTime() && listEntry.getCreationTimeStamp().getTime() < startOfToday.getTime())) {

                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                dateText = dateFormat.format(listEntry.getCreationTimeStamp());
            } else if (listEntry.getCreationTimeStamp().getTime() >= startOfTwoDaysFromNow.getTime() && listEntry.getCreationTimeStamp().getTime() < startOfNextWeek.getTime()) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("cccc HH:mm");
                dateText = dateFormat.format(listEntry.getCreationTimeStamp());
            } else {
                Date today = new Date();
                dateText = Formatting.date(listEntry.getCreationTimeStamp(), today, false);
            }
            dateView.setText(dateText);

            if (JobOrder.State.DRAFT.equals(listEntry.getState()) || JobOrder.State.INACTIVE.equals(listEntry.getState())) {
                dateView.setTextColor(Color.GRAY);
            } else {
                if (listEntry.late()) {
                    dateView.setTypeface(Typeface.DEFAULT_BOLD);
                    dateView.setTextColor(getResources().getColor(R.color.state_late));
                } else {
                    dateView.setTextColor(Color.GRAY);
                }
            }
            dateView.setVisibility(dateView.getText().length() > 0 ? View.VISIBLE : View.GONE);
        } else {
            dateView.setVisibility(View.GONE);
        }

        // Late orders get a bold, late-coloured title. Draft or inactive then turns it grey again,
        // so the state colour wins over lateness.
        TextView titleView = viewHolder.jobOrderTitle;
        titleView.setTypeface(Typeface.DEFAULT);
        if (listEntry.late()) {
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextColor(getResources().getColor(R.color.state_late));
        } else {
            titleView.setTextColor(Color.BLACK);
        }

        // A null or whitespace-only title is replaced with the untitled text.
        String title = listEntry.getTitleExtended();
        if (title == null || title.trim().length()<=0)
            title = getActivity().getString(R.string.UntitledOrder);
        titleView.setText(title);
        if (JobOrder.State.DRAFT.equals(listEntry.getState()) || JobOrder.State.INACTIVE.equals(listEntry.getState())) {
            titleView.setTextColor(Color.GRAY);
        }

        TextView orderNoView = viewHolder.jobOrderNo;
        // Order numbers get a # prefix; with no number the view is set to an empty string.
        orderNoView.setText(listEntry.getOrderNo() != null ? "#" + listEntry.getOrderNo().toString() : "");

        TextView subTitle1 = viewHolder.jobOrderSubtitle;
        TextView subTitle2 = viewHolder.jobOrderSubtitle2;
        subTitle1.setText(listEntry.subTitle);

        User me = core.client().getMe();

        viewHolder.jobOrderLabelsLayout.removeAllViews();

        // When the primary group has always_show_customer, the second subtitle becomes "customer:
        // subtitle2", or just the customer name if subtitle2 is null.
        if (me != null && me.getPrimaryGroupId() != null && core.client().primaryGroupHasConfiguration("always_show_customer") && listEntry.customerName != null) {
            subTitle2.setText(listEntry.customerName + (listEntry.subTitle2 != null ? ": " + listEntry.subTitle2 : ""));
        } else {
            subTitle2.setText(listEntry.subTitle2 != null ? listEntry.subTitle2 : "");
        }

        // If the first subtitle is empty, the second moves up into it, so the row never shows a
        // blank line above text.
        if (subTitle1.length() == 0 && subTitle2.length() > 0) {
            subTitle1.setText(subTitle2.getText());
            subTitle2.setText("");
        }

        subTitle2.setVisibility(subTitle2.getText().length() > 0 ? View.VISIBLE : View.GONE);

        // State label. An empty string makes the view INVISIBLE rather than GONE, so the row
        // layout keeps its space.
        String stateStr = getDisplayableStateForOrder(listEntry.getState());
        setupTextView(stateStr, viewHolder.jobOrderState);

        Log.d("CDN.joborders", "CursorAdapter bind view");
        if (view == null) {
            view = View.inflate(getActivity(), R.layout.job_orders_list_item, null);
        }
        // The row background follows the order state through drawableIdForState.
        view.setBackgroundDrawable(Application.instance().getResources().getDrawable(drawableIdForState(listEntry.getState())));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Returns true to consume submit; the search itself runs as the text changes.
        return true;
    }

    @Override
    public boolean onQueryTextChange(final String query) {

        // Stored before any work, so the comparison in the background task's onPostExecute always
        // sees the newest text.
        currentQuery = query;
        // An empty query clears searchResult and returns to the cursor list.
        if (TextUtils.isEmpty(query)) {
            searchResult = null;
            setupListAdapter();
            reloadList();
            updateViews();
            return true;
        }

        // Each text change starts its own search. Only the search for the latest query text
        // decides what is shown.
        new BackgroundTask(getActivity().getApplicationContext()) {

            List<JobOrder> jobOrders = null;

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    // Searches the cache with the delivered, canceled, drafts and inactive flags.
                    // On RestClientException jobOrders stays null; if that query is still current,
                    // the list then falls back to the cursor adapter.
                    jobOrders = ((JobOrderSqliteCache)JobOrdersFragment.this.core.client().getJobOrderCache()).search(query, showDelivered, showCanceled, showDrafts, showInactive);
                } catch (RestClientException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // A current result also stops the swipe refresh indicator.
                if (query.equals(currentQuery)) {
                    searchResult = jobOrders;
                    setupListAdapter();
                    reloadList();
                    swipeRefreshLayout.setRefreshing(false);
                }

                super.onPostExecute(result);
            }
        }.execute();

        return true;
    }

    /**
     * Adapter over the in-memory search hits. It reuses bindView through one shared entry, which
     * fromJobOrder refills for each row. getItem and getItemId log and return null or -1 when the
     * position is out of range or the list is null.
     */
    BaseAdapter searchResultAdapter = new BaseAdapter() {

        private JobOrderListEntry entry = new JobOrderListEntry();
        @Override
        public int getCount() {
            return searchResult != null ? searchResult.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            try {
                return searchResult.get(position);
            } catch (Throwable t) {
                Log.e("CDN.jobOrderss", null, t);
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            try {
                return searchResult.get(position).getId();
            } catch (Throwable t) {
                Log.e("CDN.jobOrders", null, t);
                return -1;
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null)
                view = inflater.inflate(R.layout.job_orders_list_item, parent, false);

            if (getActivity() != null) {
                // Skips binding once the fragment is detached and returns the row as inflated or
                // recycled.
                bindView(view, entry.fromJobOrder((JobOrder) getItem(position), core.client() != null ? core.client().getMe() : null), position);
            }

            return view;
        }
    };

    /**
     * Picks the adapter from searchResult and calls setListAdapter only when the installed one
     * differs. It needs the fragment attached and a client. The cursor adapter is also told to
     * redraw.
     */
    private void setupListAdapter() {

        if (getActivity() != null && isAdded() && core.client() != null) {
            if (searchResult != null) {
                if (getListAdapter() != searchResultAdapter) {
                    setListAdapter(searchResultAdapter);
                }
            } else if (cursorAdapter != null) {

                if (getListAdapter() != cursorAdapter) {
                    setListAdapter(cursorAdapter);
                }
                if (cursorAdapter.getCount() == 0) {
                    Log.d("cdn.joborders", "cursor was empty..");
                }
                cursorAdapter.notifyDataSetChanged();
            }
        }
    }

    private void scrollToJobOrderId(Long id) {
    }

    /**
     * Returns null for a null state. INITIAL, DRAFT and any state not listed share the base box;
     * each other state has its own drawable.
     */
    public static Integer drawableIdForState(JobOrder.State state) {

        if (state == null)
            return null;
        Integer stateDrawableId;
        switch (state) {
            case INITIAL:
                stateDrawableId = R.drawable.box_state_base;
                break;
            case DRAFT:
                stateDrawableId = R.drawable.box_state_base;
                break;
            case INACTIVE:
                stateDrawableId = R.drawable.box_state_closed;
                break;
            case PENDING:
                stateDrawableId = R.drawable.box_state_pending;
                break;
            case CONFIRMED:
                stateDrawableId = R.drawable.box_state_confirmed;
                break;
            case PUBLISHED:
                stateDrawableId = R.drawable.box_state_published;
                break;
            case SCHEDULED:
                stateDrawableId = R.drawable.box_state_scheduled;
                break;
            case ACTIVE:
                stateDrawableId = R.drawable.box_state_started;
                break;
            case DELIVERED:
                stateDrawableId = R.drawable.box_state_finished;
                break;
            case CANCELED:
                stateDrawableId = R.drawable.box_state_canceled;
                break;
            default:
                stateDrawableId = R.drawable.box_state_base;
                break;
        }

        return stateDrawableId;
    }

    /**
     * A null or empty value hides the view with INVISIBLE, which keeps its space in the layout.
     */
    private void setupTextView(String value, TextView textView) {
        if (!TextUtils.isEmpty(value)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(value);
        } else {
            textView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps each state to its label resource. Once the fragment is detached it returns an empty
     * string.
     */
    private String getDisplayableStateForOrder(JobOrder.State state) {
        int stateStringId = 0;

        switch (state) {
            case INITIAL:
                stateStringId = R.string.job_order_state_initial;
                break;
            case DRAFT:
                stateStringId = R.string.job_order_state_draft;
                break;
            case INACTIVE:
                stateStringId = R.string.job_order_state_inactive;
                break;
            case PENDING:
                stateStringId = R.string.job_order_state_pending;
                break;
            case CONFIRMED:
                stateStringId = R.string.job_order_state_confirmed;
                break;
            case PUBLISHED:
                stateStringId = R.string.job_order_state_published;
                break;
            case SCHEDULED:
                stateStringId = R.string.job_order_state_scheduled;
                break;
            case ACTIVE:
                stateStringId = R.string.job_order_state_active;
                break;
            case DELIVERED:
                stateStringId = R.string.job_order_state_delivered;
                break;
            case CANCELED:
                stateStringId = R.string.job_order_state_canceled;
                break;
            default:
                break;
        }
        return  getActivity() == null ? "" : getActivity().getString(stateStringId);
    }

    /**
     * Formats with the pattern yyyy-MM-dd HH:mm; a null date gives an empty string.
     */
    private String formatDate(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String result = "";
        if (date != null) {
            result = simpleDateFormat.format(date);
        }

        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.job_orders_options_menu, menu);
        int order = 10;
        // The add item is created in code in group 1 with order 10 and always shown as an action.
        MenuItem add = menu.add(1, MENU_ADD, order, R.string.NewJobOrder);
        add.setIcon(R.drawable.ic_action_add)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // The search view is wired again on every menu preparation, so its text changes always
        // reach this fragment.
        SearchView searchView = (SearchView) menu.findItem(R.id.job_order_search).getActionView();
        searchView.setQueryHint(getString(R.string.Search));
        searchView.setOnQueryTextListener(this);

        menu.findItem(R.id.job_order_refresh).setVisible(!isRefreshing);

        // Add visibility is updated only while the navigation drawer is closed.
        if (!(getActivity() instanceof MainActivity && ((MainActivity)getActivity()).isDrawerOpen())) {
            if (menu.findItem(MENU_ADD) != null)
                menu.findItem(MENU_ADD).setVisible(canCreateOrder());
        }

        // On Lollipop and later, the floating button copies the add item's visibility before that
        // item is hidden. The menu item must therefore be set visible or not before this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (addButton != null) {
                addButton.setVisibility(menu.findItem(MENU_ADD).isVisible() ? View.VISIBLE : View.GONE);
            }
            menu.findItem(MENU_ADD).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Handled items still return the superclass result. Both add paths pre-fill from the
        // current list; template creation passes true as the template flag, and plain add passes
        // false.
        switch (menuItem.getItemId()) {

            case R.id.job_order_new_from_template : {
                JobOrderActions.addJobOrder(this, listType,
                        JobOrderCache.ListType.LABEL.equals(listType) ? listObjectString : listObjectId,
                        true, REQUEST_NEW_JOB_ORDER);
                break;
            }
            case R.id.job_order_content:
                selectContentFilter();
                break;

            case R.id.job_order_time_period :
                selectTimePeriod();
                break;

            case MENU_ADD:
                JobOrderActions.addJobOrder(this, listType,
                        JobOrderCache.ListType.LABEL.equals(listType) ? listObjectString : listObjectId,
                        false, REQUEST_NEW_JOB_ORDER);
                break;

            case R.id.job_order_refresh:

                swipeRefreshLayout.setRefreshing(true);
                this.onRefresh();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Preselects the stored period by matching its index in the parallel arrays, or selects
     * nothing when there is no match. A choice is saved, scrolling is reset, the service reloads
     * its preferences and a server fetch applies the new period.
     */
    private void selectTimePeriod() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        String timePeriod =  prefs.getString("jobOrdersTimePeriod", "7d");
        final String values[] = getResources().getStringArray(R.array.timeperiod_values);
        String titles[] = getResources().getStringArray(R.array.timeperiod_titles);
        int current = -1;
        for (int i = 0; i<values.length; ++i) {
            if (timePeriod.equals(values[i])) {
                current = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pref_jobOrdersTimePeriod);

        builder.setSingleChoiceItems(titles, current, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int pos) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("jobOrdersTimePeriod", values[pos]);
                editor.commit();
                dialog.dismiss();

                hasScrolled = false;
                core.service().loadPreferences();
                new FetchJobOrdersTask().execute();
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }


    /**
     * items, checkedItems and the switch indexes 0 to 8 follow the same state order, so all three
     * must change together. Each tick reloads the list at once; cancelling the dialog also starts
     * a server fetch when logged in.
     */
    private void selectContentFilter() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Features);
        CharSequence[] items = {
                getString(R.string.job_order_state_draft),
                getString(R.string.job_order_state_pending),
                getString(R.string.job_order_state_confirmed),
                getString(R.string.job_order_state_published),
                getString(R.string.job_order_state_scheduled),
                getString(R.string.job_order_state_active),
                getString(R.string.job_order_state_delivered),
                getString(R.string.job_order_state_canceled),
                getString(R.string.job_order_state_inactive)
        };
        // Built from the current flags. The dialog keeps its own ticks in this array, and the
        // listener mirrors each change into the fields.
        boolean[] checkedItems = new boolean[] {
                showDrafts, showPending, showConfirmed, showPublished, showScheduled, showActive,
                showDelivered, showCanceled, showInactive };
        builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                switch(which) {
                    case 0:
                        showDrafts = isChecked;
                        break;
                    case 1:
                        showPending = isChecked;
                        break;
                    case 2:
                        showConfirmed = isChecked;
                        break;
                    case 3:
                        showPublished = isChecked;
                        break;
                    case  4:
                        showScheduled = isChecked;
                        break;
                    case 5:
                        showActive = isChecked;
                        break;
                    case 6:
                        showDelivered = isChecked;
                        break;
                    case 7:
                        showCanceled = isChecked;
                        break;
                    case 8:
                        showInactive = isChecked;
                        break;
                }

                reloadList();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (core.client() != null && core.client().isLoggedIn())
                    new FetchJobOrdersTask().execute();

            }
        });

        builder.show();
    }
}
