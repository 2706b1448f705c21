/*
 * Shows a searchable, swipe-to-refresh list of customer projects read from the customer SQLite
 * cache. The fragment arguments decide the scope: one customer, staff-ledger projects, a group and
 * its ancestor groups, or all projects. The list adapter is built only once the core service
 * reaches the ME_AVAILABLE init state. After that, reloadList swaps in a fresh cursor whenever the
 * search text changes, the fragment resumes, a poller updates the Customer cache, or a background
 * fetch finishes. A tapped row is either returned to the calling activity as a result (when the
 * "select" argument is present) or opened in a detail pane or a new activity.
 */
package se.talromex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.inject.Inject;

import java.util.List;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.HideKeyboardOnScrollListener;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.cache.CustomerProjectListEntry;
import net.talromex.android.core.cache.CustomerSqliteCache;
import net.talromex.android.core.event.PollerUpdatedCache;

import roboguice.RoboGuice;
import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;

import se.talromex.common.Formatting;
import se.talromex.core.client.cache.CustomerCache;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.eb.Bus;
import se.talromex.eb.EventHandler;
import se.talromex.restclient.RestClientException;

public class CustomerProjectsFragment extends RoboListFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Row count above which, in select mode, the search field is expanded automatically after a
     * reload.
     */
    private static final int AUTO_SHOW_SEARCH_THRESHOLD = 20;
    public static final long FETCH_INTERVAL = 1000 * 30; // 30 seconds
    private static final int CONTEXT_MENU_GROUP = 105;
    private static final int CONTEXT_MENU_VIEW_MAP = 1001;
    private static final int CONTEXT_MENU_GET_DIRECTIONS = 1003;
    private static final int CONTEXT_MENU_NAVIGATE_TO = 1004;

	/**
	 * Created inside the ME_AVAILABLE callback and null until then; reloadList does nothing while
	 * it is null.
	 */
	private CursorAdapter cursorAdapter;
	private CustomerSqliteCache cache;
    private CoreServiceConnection core;
	/**
	 * Static, so the query is shared by all instances of this fragment and outlives a recreated
	 * view. onViewCreated clears it when a customer is given or when the fragment is in select
	 * mode.
	 */
	private static String searchQuery;
	private static int scrollPosition;
	/**
	 * Comes from saved state first, then from the "customerUuid" argument. When set, the list
	 * shows only that customer's projects, and the subtitle shows status and place instead of the
	 * customer name.
	 */
	private String customerUuid;
    /**
     * Loaded from the cache in the init callback and replaced by a refresh fetch. An inactive
     * customer forces inactive projects into the list.
     */
    private Customer customer;
    /**
     * Stored under "showInactiveProjects" in the default shared preferences: read in onViewCreated
     * and written in onPause.
     */
    private boolean showInactiveCustomerProjects = false;
    private ImageButton addButton;
	@Inject
    private LayoutInflater inflater;
    @InjectView(R.id.swipeRefreshLayout) SwipeRefreshLayout swipeLayout;
    @InjectView(R.id.fetchProgressLayout) RelativeLayout fetchProgressLayout;
    @InjectView(R.id.progressBar) ProgressBar fetchProgressBar;
    @InjectView(R.id.fetchProgressText) TextView fetchProgressText;
    private boolean twoPane;
    /**
     * Reset on each view creation, so the automatic search expansion happens at most once per
     * view.
     */
    private boolean hasAutoShownSearch;
    private MenuItem searchMenuItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On Lollipop and later the add button gets a circular outline and is then hidden. Below
        // Lollipop the field stays null, so getAddButton returns null there.
        View view = inflater.inflate(R.layout.customer_projects, container, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addButton = (ImageButton) view.findViewById(R.id.addButton);
            if (addButton != null) {
                ViewOutlineProvider vop = new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        int diameter = getResources().getDimensionPixelSize(R.dimen.round_button_diameter);
                        // An oval at the origin with equal width and height, so a button of
                        // round_button_diameter size casts a round shadow.
                        outline.setOval(0, 0, diameter, diameter);
                    }
                };
                addButton.setOutlineProvider(vop);
            }
            addButton.setVisibility(View.GONE);
        }
        return view;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Only non-view members such as the inflater are injected here, because no view exists
        // yet; view fields are injected in onViewCreated.
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

        core = Application.getCore();
        setHasOptionsMenu(true);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before the swipe layout and progress views are touched below, since those
        // fields are filled by this injection.
        RoboGuice.getInjector(getActivity()).injectViewMembers(this);

        swipeLayout.setOnRefreshListener(this);

        swipeLayout.setColorScheme(R.color.refresh1, R.color.refresh2,
                R.color.refresh3, R.color.refresh4);

        // Stays hidden until reloadList finds the cache only partly paged in.
        fetchProgressLayout.setVisibility(View.GONE);

        Bundle args = getArguments();
        // A customerUuid in saved state takes precedence over the one in the arguments.
        if (savedInstanceState != null && savedInstanceState.containsKey("customerUuid")) {
            customerUuid = savedInstanceState.getString("customerUuid");
        } else if (args != null && args.containsKey("customerUuid")) {
            customerUuid = args.getString("customerUuid");
        }
        if (customerUuid != null || getArguments() != null && getArguments().containsKey("select")) {
            // Clear search when showing a single customer's projects or when selecting a project
            searchQuery = null;
        }
        hasAutoShownSearch = false;

        // Do we have two panes?
        if (getActivity() instanceof MainActivity) {
            twoPane = ((MainActivity) getActivity()).isTwoPane();
            if (twoPane) {
                // In the two-pane layout the list's scrollbar is drawn on the left edge.
                getListView().setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
            }
        }

        // Deferred until the core reports ME_AVAILABLE, because the client's caches are read here.
        // Loading the customer, creating the adapter and the first list load all happen inside
        // this callback.
        core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
            @Override
            public void run() {
                // Cast to the SQLite implementation to reach its cursor, search and paging
                // queries.
                cache = (CustomerSqliteCache)core.client().getCustomerCache();

                if (customerUuid != null) {
                    customer = cache.getByUuid(customerUuid);
                }

                // Auto-requery is off; reloadList feeds the adapter new cursors through
                // changeCursor instead.
                cursorAdapter = new CursorAdapter(getActivity(), getCursor(), false) {
                    @Override
                    public View newView(Context context, Cursor cursor, ViewGroup parent) {
                        final View view = inflater.inflate(R.layout.customer_projects_listitem, parent, false);
                        bindView(view, context, cursor);
                        return view;
                    }

                    @Override
                    public void bindView(View view, Context context, final Cursor cursor) {
                        // Each row is copied into a fresh CustomerProjectListEntry and rendered by
                        // the fragment's own bindView.
                        CustomerProjectsFragment.this.bindView(view, new CustomerProjectListEntry().fromCursor(cursor), cursor.getPosition());
                    }
                };

                setListAdapter(cursorAdapter);
                // Applies any remembered static search query to the first cursor instead of
                // showing the unfiltered list.
                reloadList();
                if (getActivity() != null) {
                    // The activity may be gone by the time the init state is reached, hence the
                    // null check before refreshing the menu.
                    getActivity().invalidateOptionsMenu();
                }
            }
        });

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The current field value (false) is the default when nothing has been stored yet.
        showInactiveCustomerProjects = sharedPrefs.getBoolean("showInactiveProjects", showInactiveCustomerProjects);
        getActivity().setProgressBarIndeterminateVisibility(false);

        // Finish the activity if the service is not bound
        if (!core.isBound() && getActivity() != null && !(getActivity() instanceof MainActivity)) {
            getActivity().finish();
        }
    }

    /**
     * Picks the base query when no search is active. The order of checks is: one customer's
     * projects; staff-ledger projects via the raw clause "staffLedger = 1"; projects of a group;
     * otherwise all projects. A missing groupId argument reads as -1, so it selects no group.
     */
    private Cursor getCursor() {
        if (customerUuid != null) {
            // Inactive projects are included when the user asked for them or when the customer
            // itself is inactive, so an inactive customer's projects are shown anyway.
            return cache.getCustomerProjectsCursor(customerUuid, showInactiveCustomerProjects || (customer != null && !customer.isActive()));
        } else if (getArguments() != null && getArguments().containsKey("staffledger")) {
            return cache.getProjectsCursor(showInactiveCustomerProjects, "staffLedger = 1", null);
        } else if (getArguments() != null && getArguments().getLong("groupId", -1) >= 0) {
            // For group, get projects for the group and its ancestor groups
            long groupId = getArguments().getLong("groupId");
            List<Long> groupIds = core.client().getGroupCache().getGroupAndAncestors(groupId);
            // If getGroupAndAncestors returns 7, 3 and 1, the where clause becomes "groupId in
            // (7,3,1)".
            return cache.getProjectsCursor(showInactiveCustomerProjects, "groupId in (" + Formatting.join(groupIds, ",") + ")", null);
        } else {
            return cache.getProjectsCursor(showInactiveCustomerProjects || (customer != null && !customer.isActive()));
        }
    }

    @Override
	public void onResume() {
        super.onResume();
        // Subscribing here and unsubscribing in onPause means poller events reach the fragment
        // only while it is resumed.
        Bus.subscribe(this);
        Application.trackScreenView(this);
		// Reloads on every resume so that cache changes made while paused show up.
		reloadList();
	}
	
	@Override
	public void onPause() {
        Bus.unsubscribe(this);
        // Records the first visible row in a static field that is shared across instances.
        scrollPosition = getListView().getFirstVisiblePosition();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
        prefsEdit.putBoolean("showInactiveProjects", showInactiveCustomerProjects);
        // commit writes the flag synchronously before the pause completes.
        prefsEdit.commit();

        super.onPause();
	}

    @EventHandler
    public void handlePollerUpdate(PollerUpdatedCache event) {
        // Every poller update first moves the poller's focus to Customer; only updates for the
        // Customer cache reload the list.
        event.getPoller().setFocus(Customer.class);
        if (Customer.class.equals(event.getEntityClass())) {
            Log.i("CDN.customer_projects", "Poller update - reload list");
            reloadList();
        }
    }

    /** Set up the search view in the action bar */
    public void setupSearch(Menu menu, MenuItem searchItem) {
        Log.d("CDN.customers", "setupSearch");
        // Kept so that the delayed runnable in reloadList can expand search automatically.
        searchMenuItem = searchItem;
        // Setup expand/collapse for search and keyboard disappearing when scrolling beneath it
        getListView().setOnScrollListener(new HideKeyboardOnScrollListener(searchItem));
        // Get the SearchView and set the searchable configuration
        SearchView searchView = new SearchView(getActivity().getActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.Search));
        searchItem.setActionView(searchView);
        // A non-empty query left over from an earlier instance reopens the search field with that
        // text, without submitting it.
        if (searchQuery != null && searchQuery.length() > 0) {
            Log.d("CDN.assets", "Filter at search setup: " + searchQuery);
            searchItem.expandActionView();
            searchView.setQuery(searchQuery, false);
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                // Acts only when the text differs from the stored query, so a repeated callback
                // with the same text does not reload.
                if (searchQuery == null || !searchQuery.equals(newText)) {
                    Log.d("CDN.assets", "Filter: " + newText);
                    // Clearing a non-empty query stores null; any other change stores the new
                    // text. Both paths reload, so the list filters as the user types.
                    if (newText.length() == 0 && searchQuery != null && searchQuery.length() > 0) {
                        searchQuery = null;
                        reloadList();
                    } else {
                        searchQuery = newText;
                        reloadList();
                    }
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            public boolean onQueryTextSubmit(String query) {
                Log.d("CDN.assets", "Search " + query);
                // Submitting only drops focus from the field, because the list was already
                // filtered by the text changes.
                searchView.clearFocus();
                return false;
            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            public boolean onMenuItemActionExpand(MenuItem item) {
                Log.d("CDN.jobs", "Search expand");
                return true;
            }

            public boolean onMenuItemActionCollapse(MenuItem item) {
                Log.d("CDN.jobs", "Search collapse");
                // Collapsing clears both the field and the stored query, then reloads the full
                // list. Returning true lets the collapse happen.
                searchView.setQuery("", false);
                searchQuery = null;
                reloadList();
                return true;
            }
        });
    }

	@Override
    public void onListItemClick(ListView list, View v, int position, long id) {
        Log.d("CDN.customer_projects", "Click item " + position + " id " + id);
        // The row is read directly from the adapter's cursor at the clicked position.
        CustomerProjectListEntry customerProject = getListEntryAtPosition(position);
        selectCustomerProject(customerProject);
	}
	
	private void selectCustomerProject(final CustomerProjectListEntry customerProject) {
        // Hides the soft keyboard first, since the search field may still hold focus.
        UiUtils.hideSoftKeyboard(getActivity(), getView());
		// In select mode the project is returned to the caller with RESULT_OK and the activity
		// finishes. The full CustomerProject from the cache is preferred, and the list entry is
		// sent when the cache has no match. Outside select mode, staff-ledger lists open the
		// ledger and other lists open the project.
		if (getArguments() != null && getArguments().containsKey("select")) {
	    	Intent data = new Intent();
	    	data.putExtra("customerUuid", customerProject.getCustomerUuid());
	    	data.putExtra("customerProjectUuid", customerProject.getUuid());
            CustomerProject customerProjectObj = cache.getCustomerProjectByUuid(customerProject.getUuid());
	    	data.putExtra("customerProject", customerProjectObj != null ? customerProjectObj : customerProject);
	    	getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		} else {
            if (getArguments() != null && getArguments().containsKey("staffledger")) {
                viewStaffLedger(customerProject);
            } else {
                viewCustomerProject(customerProject);
            }
		}
	}

    private void viewStaffLedger(final CustomerProjectListEntry customerProject) {
        // In two-pane mode the ledger opens in the detail pane. The list is then refreshed and
        // scrolled on the next message-loop pass, after the pane change has been queued.
        if (twoPane) {
            // Two pane - show in detail fragment
            MainActivity activity = (MainActivity) getActivity();
            StaffLedgerListFragment fragment = new StaffLedgerListFragment();
            Bundle args = new Bundle();
            args.putString("customerUuid", customerProject.getCustomerUuid());
            args.putString("customerProjectUuid", customerProject.getUuid());
            args.putString("customerProjectName", customerProject.getName());
            fragment.setArguments(args);
            activity.hintDetailFragment();
            activity.showDetailFragment(fragment);
            // On a slight delay, scroll to the selected customer project
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                    // The activity may have gone before the posted runnable runs.
                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                    // Scans the adapter for the row whose item id equals the hash code of the
                    // project's UUID and scrolls to the first match.
                    for (int i = 0; i < getListAdapter().getCount(); i++) {
                        if (getListAdapter().getItemId(i) == customerProject.getUuid().hashCode()) {
                            getListView().smoothScrollToPosition(i);
                            break;
                        }
                    }
                }
            });
        } else {
            // One pane - start in new activity
            Intent intent = new Intent(getActivity(), StaffLedgerActivity.class);
            // The fragment's own customer takes precedence; in all-projects or staff-ledger lists
            // the row's customer is used instead.
            intent.putExtra("customerUuid", customerUuid != null ? customerUuid : customerProject.getCustomerUuid());
            intent.putExtra("customerProjectUuid", customerProject.getUuid());
            intent.putExtra("customerProjectName", customerProject.getName());
            startActivity(intent);
        }
    }

    private void viewCustomerProject(final CustomerProjectListEntry customerProject) {
        // Entries without a UUID are ignored, so the click does nothing.
        if (customerProject != null && customerProject.getUuid() != null) {
            if (twoPane) {
                // Two pane - show in detail fragment
                MainActivity activity = (MainActivity) getActivity();
                CustomerProjectViewPagerFragment fragment = new CustomerProjectViewPagerFragment();
                Bundle args = new Bundle();
                args.putString("customerUuid", customerProject.getCustomerUuid());
                args.putString("customerProjectUuid", customerProject.getUuid());
                args.putString("customerProjectName", customerProject.getName());
                fragment.setArguments(args);
                activity.hintDetailFragment();
                activity.showDetailFragment(fragment);
                // On a slight delay, scroll to the selected item
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                        if (getActivity() != null) {
                            getActivity().invalidateOptionsMenu();
                        }
                        for (int i = 0; i < getListAdapter().getCount(); i++) {
                            // The same id-equals-UUID-hash search as in viewStaffLedger, used to
                            // scroll to the opened project.
                            if (getListAdapter().getItemId(i) == customerProject.getUuid().hashCode()) {
                                getListView().smoothScrollToPosition(i);
                                break;
                            }
                        }
                    }
                });
            } else {
                // One pane - start in new activity
                Intent intent = new Intent(getActivity(), CustomerProjectViewPagerActivity.class);
                intent.putExtra("customerUuid", customerUuid);
                intent.putExtra("customerProjectUuid", customerProject.getUuid());
                intent.putExtra("customerProjectName", customerProject.getName());
                startActivity(intent);
            }
        }
    }

    public void reloadList() {
        // Does nothing until the init callback has created the adapter.
        if (cursorAdapter != null) {

            // Re-attaches the adapter if a different one has been set on the list.
            if (getListAdapter() != cursorAdapter) {
                setListAdapter(cursorAdapter);
            }

            // Strips one leading "#" from the stored query, so "#123" is searched as "123".
            if (searchQuery != null && searchQuery.length() > 0 && searchQuery.startsWith("#")) {
                searchQuery = searchQuery.substring(1);
            }

            // A non-empty query uses the search cursor, scoped to one customer or to all projects,
            // with the same inactive rule as getCursor; otherwise the base cursor from getCursor
            // is used.
            if (searchQuery != null && searchQuery.length() > 0) {
                boolean includeInactive = showInactiveCustomerProjects || (customer != null && !customer.isActive());
                if (customerUuid != null) {
                    // changeCursor closes the previous cursor as it swaps in the new one.
                    cursorAdapter.changeCursor(
                            cache.getCustomerProjectsSearchFilterCursor(customerUuid, includeInactive, searchQuery));
                } else {
                    cursorAdapter.changeCursor(
                            cache.getProjectsSearchFilterCursor(includeInactive, searchQuery));
                }
            } else {
                cursorAdapter.changeCursor(getCursor());
            }

            cursorAdapter.getCursor();

            cursorAdapter.notifyDataSetChanged();

            // Show/hide fetch progress
            if (customerUuid == null && cache.getTotalPages() != null && cache.getCurrentPage() < cache.getTotalPages()) {
                fetchProgressLayout.setVisibility(View.VISIBLE);
                fetchProgressBar.setMax(cache.getTotalPages());
                fetchProgressBar.setProgress(cache.getCurrentPage());
                fetchProgressText.setText(cache.getCurrentPage() + " / " + cache.getTotalPages());
            } else {
                fetchProgressLayout.setVisibility(View.GONE);
            }

            // Automatically show search when there are many items
            if (getArguments() != null && getArguments().containsKey("select")) {
                // In select mode, 100 ms after the reload, search expands once if the menu item
                // exists, the fragment is visible and the list holds more than 20 rows.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!hasAutoShownSearch && searchMenuItem != null && isVisible() && getListView().getCount() > AUTO_SHOW_SEARCH_THRESHOLD) {
                            // Open search
                            searchMenuItem.expandActionView();
                            hasAutoShownSearch = true;
						}
					}
                }, 100);
            }
        }
	}

    @Override
    public void onRefresh() {
        // Each swipe starts a new fetch task.
        new FetchCustomerProjectsTask().execute();
    }

    /**
     * The background fetch fills the customer cache from the server. onPreExecute shows the
     * spinner, doInBackground fetches, and onPostExecute reloads the list and hides the spinner.
     */
    private class FetchCustomerProjectsTask extends BackgroundTask {
        public FetchCustomerProjectsTask() {
            super(CustomerProjectsFragment.this.getActivity());
        }

        @Override
        protected void onPreExecute() {
            // The swipe layout is touched only while the fragment is attached to an activity.
            if (CustomerProjectsFragment.this.getActivity() != null) {
                swipeLayout.setRefreshing(true);
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            CustomerCache customerCache = core.client().getCustomerCache();
            try {
                // For one customer, that customer is refetched and stored, which also refreshes
                // the inactive rule. Otherwise the total count is fetched first. With a page size
                // of 100, a total of 250 fetches only the first page and leaves the paging
                // progress visible, while a total of 80 or a null total fetches everything at
                // once.
                if (customerUuid != null) {
                    customer = customerCache.fetch(customerUuid);
                } else {
                    customerCache.fetchTotalCount();
                    if (customerCache.getTotalCount() != null && customerCache.getTotalCount() > customerCache.getPageSize()) {
                        customerCache.fetchFirstPage();
                    } else {
                        customerCache.fetch();
                    }
                }
            } catch (RestClientException e) {
                // A REST failure is kept as a formatted message in errorMessage instead of being
                // thrown.
                errorMessage = ErrorMessages.format(CustomerProjectsFragment.this.getActivity(), null, e, false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The list reloads even after a failed fetch, showing whatever the cache already
            // holds.
            reloadList();

            if (CustomerProjectsFragment.this.getActivity() != null) {
                swipeLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Holds the row's subviews so that bindView looks them up only once per row view, through the
     * view tag. The active_item_arrow may be absent from the row layout, so it can be null.
     */
    static class ViewHolder {
        TextView nameText;
        TextView noText;
        TextView refText;
        TextView subtitleText;
        ImageView activeItemArrow;

        public ViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.nameText);
            noText = (TextView) view.findViewById(R.id.noText);
            refText = (TextView) view.findViewById(R.id.refText);
            subtitleText = (TextView) view.findViewById(R.id.subtitleText);
            activeItemArrow = (ImageView) view.findViewById(R.id.active_item_arrow);
        }
    }

    private void bindView(View view, CustomerProjectListEntry customerProject, int position) {

        // A recycled row already carries its holder in the tag; a new row gets one created and
        // attached here.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        holder.nameText.setText(customerProject.getName());
        // Inactive projects are drawn in grey, and their secondary texts use the lighter
        // rgb(160,160,160).
        holder.nameText.setTextColor(customerProject.isActive() ? Color.BLACK : Color.GRAY);
        // Prefers the text project number over the numeric one, and shows blank when neither is
        // set.
        if (customerProject.getProjectNoText() != null) {
            holder.noText.setText(customerProject.getProjectNoText());
        } else if (customerProject.getProjectNo() != null) {
            holder.noText.setText(customerProject.getProjectNo().toString());
        } else {
            holder.noText.setText("");
        }
        holder.noText.setTextColor(customerProject.isActive() ? Color.rgb(80, 80, 80) : Color.rgb(160, 160, 160));
        if (customerProject.getReferenceNo() != null) {
            holder.refText.setText(customerProject.getReferenceNo());
        } else {
            holder.refText.setText("");
        }
        holder.refText.setTextColor(customerProject.isActive() ? Color.rgb(80, 80, 80) : Color.rgb(160, 160, 160));
        // For a single customer, the subtitle is built from flags and place. Inactive and not
        // invoiced with place "Depot" gives "<CustomerInactive> <CustomerNotInvoiced> | Depot". A
        // place alone gives "Depot" with no separator. An empty subtitle hides the view.
        if (customerUuid != null) {
            String subtitle = "";
            if (!customerProject.isActive()) {
                subtitle += getString(R.string.CustomerInactive) + " ";
            }
            if (!customerProject.isInvoiced()) {
                subtitle += getString(R.string.CustomerNotInvoiced) + " ";
            }
            if (customerProject.getPlaceName() != null) {
                subtitle += (subtitle.length() > 0 ? "| " : "") + customerProject.getPlaceName();
            }
            holder.subtitleText.setText(subtitle);
            holder.subtitleText.setVisibility(subtitle.length() > 0 ? View.VISIBLE : View.GONE);
        } else {
            // In the other list modes the subtitle is the customer name, hidden when it is null or
            // empty.
            holder.subtitleText.setText(customerProject.getCustomerName());
            holder.subtitleText.setVisibility(customerProject.getCustomerName() != null && !customerProject.getCustomerName().isEmpty() ? View.VISIBLE : View.GONE);
        }
        holder.subtitleText.setTextColor(customerProject.isActive() ? Color.rgb(80, 80, 80) : Color.rgb(160, 160, 160));

        // Active item indicator
        if (holder.activeItemArrow != null) {
            // The arrow shows only on the row whose UUID matches the project held by a
            // CustomerProjectDetailsFragment in the detail pane.
            CustomerProjectDetailsFragment detailsFragment = getDetailFragment();
            holder.activeItemArrow.setVisibility(detailsFragment != null && detailsFragment.getCustomerProjectUuid() != null &&
                    detailsFragment.getCustomerProjectUuid().equals(customerProject.getUuid()) ? View.VISIBLE : View.GONE);
        }
    }

    private CustomerProjectDetailsFragment getDetailFragment() {
        // Returns null in one-pane mode, or when the detail pane holds any other fragment type.
        if (!twoPane) {
            return null;
        }
        Fragment currentFragment = ((MainActivity) getActivity()).getDetailFragment();
        if (currentFragment instanceof CustomerProjectDetailsFragment) {
            return (CustomerProjectDetailsFragment) currentFragment;
        } else {
            return null;
        }
    }

    private CustomerProjectListEntry getListEntryAtPosition(int position) {
        // Moves the adapter's shared cursor to the row and copies that row into a new entry; the
        // cursor is left at that position.
        Cursor cursor = cursorAdapter.getCursor();
        cursor.moveToPosition(position);
        return new CustomerProjectListEntry().fromCursor(cursor);
    }

    public ImageButton getAddButton() {
		// Null below Lollipop, because only the Lollipop branch of onCreateView assigns it.
		return addButton;
	}

    public boolean isShowInactiveCustomerProjects() {
        return showInactiveCustomerProjects;
    }

    public void setShowInactiveCustomerProjects(boolean showInactiveCustomerProjects) {
        // Only stores the flag. The list changes on the next reloadList, and the flag is written
        // to preferences in onPause.
        this.showInactiveCustomerProjects = showInactiveCustomerProjects;
    }

    public Customer getCustomer() {
        // Null when the fragment has no customerUuid, or before the init callback or a fetch has
        // loaded the customer.
        return customer;
    }

}
