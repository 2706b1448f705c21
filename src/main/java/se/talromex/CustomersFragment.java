/*
 * Shows customers from the local SQLite customer cache as a list, either all of them or only those
 * in the group ids that the group cache returns for a "groupId" argument. Typing in the search
 * view filters the list locally, and submitting the search queries the server. The list uses one
 * of two adapters. A cursor adapter reads the cache, and searchResultAdapter reads the static
 * searchResult list. reloadList picks between them, and while searchResult is non-null the server
 * result is shown. The static searchQuery, searchResult and scrollPosition are shared by every
 * instance and outlive the fragment. The cursor adapter only exists once the core service reaches
 * ME_AVAILABLE. With a "select" argument, choosing a customer hands it back to the calling
 * activity and finishes it. Otherwise the customer opens in the detail pane or in a new activity.
 */
package se.talromex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import java.io.Serializable;
import java.util.List;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.HideKeyboardOnScrollListener;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.cache.CustomerListEntry;
import net.talromex.android.core.cache.CustomerSqliteCache;
import net.talromex.android.core.event.GroupMembershipsChanged;
import net.talromex.android.core.event.PollerUpdatedCache;

import roboguice.RoboGuice;
import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;

import se.talromex.common.Formatting;
import se.talromex.core.client.cache.CustomerCache;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.Group;
import se.talromex.eb.Bus;
import se.talromex.eb.EventHandler;
import se.talromex.restclient.RestClientException;

public class CustomersFragment extends RoboListFragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Menu item ids, given to menu.add in onCreateOptionsMenu and matched again in
	 * onOptionsItemSelected and onPrepareOptionsMenu.
	 */
	public static final int MENU_REFRESH = 1001;
	public static final int MENU_ADD = 1002;
	public static final int MENU_CONTENT = 1003;
	public static final int MENU_NONE = 1004;
	public static final int MENU_SEARCH = 1005;
	
	/**
	 * Request code for CustomerEditActivity, used by both the add button and MENU_ADD;
	 * onActivityResult reacts only to this code.
	 */
	private static final int REQUEST_EDIT_CUSTOMER = 1;
	
	/**
	 * The static search state is cleared when a fragment in select mode is created, so a chooser
	 * never starts with an old filter.
	 */
	private static String searchQuery;
	/**
	 * A value of -1 means no saved position. onPause saves it only for the unfiltered list, and
	 * reloadList restores it once per view.
	 */
	private static int scrollPosition = -1;
	/**
	 * In select mode the search view expands by itself once the list holds more than this many
	 * rows.
	 */
	private static final int AUTO_SHOW_SEARCH_THRESHOLD = 20;
	/**
	 * While this is non-null, reloadList shows these customers from the server instead of the
	 * cursor.
	 */
	private static List<Customer> searchResult;
	
	private boolean twoPane;
	@InjectView(R.id.fetchProgressLayout)
	RelativeLayout fetchProgressLayout;
	@InjectView(R.id.progressBar)
	ProgressBar fetchProgressBar;
	@InjectView(R.id.fetchProgressText)
	TextView fetchProgressText;
	/**
	 * Makes reloadList restore scrollPosition only the first time after the view is created, not
	 * on every reload.
	 */
	private boolean hasScrolled;
	private boolean hasAutoShownSearch;
	@InjectView(R.id.swipeRefreshLayout)
	SwipeRefreshLayout swipeLayout;
	
	private CoreServiceConnection core;
	
	/**
	 * True while a FetchCustomersTask runs; onPrepareOptionsMenu hides the refresh item during
	 * that time.
	 */
	private boolean refreshing;

	private CustomerSqliteCache cache;
	
	/**
	 * Persisted under "showInactiveCustomers" in the default shared preferences, read in
	 * onViewCreated and written in onStop.
	 */
	private boolean showInactiveCustomers;
	/**
	 * Floating add button on Lollipop and later. onPrepareOptionsMenu copies the permission-based
	 * visibility of MENU_ADD onto it.
	 */
	private ImageButton addButton;
	
	@Inject
	private LayoutInflater inflater;
	
	/**
	 * Stays null until the core service reaches ME_AVAILABLE, and reloadList skips the cursor path
	 * while it is null.
	 */
	private CursorAdapter cursorAdapter;
	private MenuItem searchMenuItem;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.customers, container, false);
		// On Lollipop and later the add button gets an oval outline, which sets its shadow and
		// clip, and it starts hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			addButton = (ImageButton) view.findViewById(R.id.addButton);
			if (addButton != null) {
				ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
					@Override
					public void getOutline(View view, Outline outline) {
						// The outline is a circle whose diameter comes from the
						// round_button_diameter dimension, anchored at the top-left corner of the
						// view.
						int diameter = getResources().getDimensionPixelSize(R.dimen.round_button_diameter);
						outline.setOval(0, 0, diameter, diameter);
					}
				};
				addButton.setOutlineProvider(viewOutlineProvider);
			}

			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), CustomerEditActivity.class);
					startActivityForResult(intent, REQUEST_EDIT_CUSTOMER);
				}
			});
			// Stays hidden until onPrepareOptionsMenu has checked the create permissions.
			addButton.setVisibility(View.GONE);
		}
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only non-view members are injected here. View fields can only be filled after the layout
		// is inflated, which happens in onViewCreated.
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setHasOptionsMenu(true);

		// This view injection must come before any use of swipeLayout or fetchProgressLayout
		// below.
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);
		
		swipeLayout.setOnRefreshListener(this);
		
		swipeLayout.setColorScheme(R.color.refresh1, R.color.refresh2, R.color.refresh3, R.color.refresh4);
		
		fetchProgressLayout.setVisibility(View.GONE);
		
		// Two-pane mode applies only inside MainActivity. In that mode the scrollbar moves to the
		// left edge, next to the detail pane.
		if (getActivity() instanceof MainActivity) {
			twoPane = ((MainActivity) getActivity()).isTwoPane();
			if (twoPane) {
				getListView().setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
			}
		}
		
		refreshing = false;
		hasScrolled = false;
		hasAutoShownSearch = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The default is the field's current value, which is false on a fresh instance.
		showInactiveCustomers = prefs.getBoolean("showInactiveCustomers", showInactiveCustomers);
		
		// A chooser starts with a clean search, so a query left over from the main list does not
		// filter it.
		if (getArguments() != null && getArguments().containsKey("select")) {
			searchQuery = null;
			searchResult = null;
		}
		
		core = Application.getCore();
		// Deferred until the core has the user available. The cache, the adapter and the first
		// load all depend on core.client().
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			@Override
			public void run() {
				cache = (CustomerSqliteCache) core.client().getCustomerCache();
				cursorAdapter = new CursorAdapter(getActivity(), getCursor(), false) {
					
					@Override
					public View newView(Context context, Cursor cursor, ViewGroup parent) {
						View view = inflater.inflate(R.layout.customer_listitem, parent, false);
						bindView(view, context, cursor);
						return view;
					}

					@Override
					public void bindView(View view, Context context, Cursor cursor) {
						// Each row is converted to a CustomerListEntry and drawn by the fragment's
						// own bindView, the same path the search result adapter uses.
						CustomersFragment.this.bindView(view, new CustomerListEntry().fromCursor(cursor), cursor.getPosition());
					}
				};

				setListAdapter(cursorAdapter);
				
				// reloadList swaps in the search-filtered cursor if a query is already active.
				reloadList();

				// Rebuilds the menu so the add permission check sees a client that is now
				// available.
				if (getActivity() != null) getActivity().invalidateOptionsMenu();
			}
		});
	}

	/**
	 * With a groupId argument of 0 or more, this builds an SQL condition from the comma-joined
	 * group ids. For example, ids 7 and 3 give "groupId in (7,3)". Without that argument it
	 * returns all customers, honouring the inactive flag.
	 */
	private Cursor getCursor() {
		if (getArguments() != null && getArguments().getLong("groupId", -1) >= 0) {
			long groupId = getArguments().getLong("groupId");
			List groupIds = core.client().getGroupCache().getGroupAndAncestors(groupId);
			return cache.getCursor(showInactiveCustomers, "groupId in (" + Formatting.join(groupIds, ",") + ")", null);
		} else {
			return cache.getCursor(showInactiveCustomers);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Bus events reach the handlers below only between onResume and onPause.
		Bus.subscribe(this);
		Application.trackScreenView(this);
		// Reloads so that changes made while the fragment was in the background show up.
		reloadList();
	}
	
	@Override
	public void onPause() {
		Bus.unsubscribe(this);
		// The position is saved only for the unfiltered list, because row positions in a filtered
		// list do not match the full list.
		if ((searchQuery == null || searchQuery.length() == 0) && searchResult == null) {
			scrollPosition = getListView().getFirstVisiblePosition();
		}
		super.onPause();
	}
	
	@Override
	public void onStop() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("showInactiveCustomers", showInactiveCustomers);
		// commit writes synchronously, so the flag is stored before the fragment stops.
		edit.commit();

		super.onStop();
	}
	
	@Override
	public void onRefresh() {
		// Triggered by the swipe gesture. The task's onPostExecute turns the spinner off again.
		FetchCustomersTask fetchCustomers = new FetchCustomersTask();
		fetchCustomers.execute();
	}

	@EventHandler
	public void handlePollerUpdate(PollerUpdatedCache pollerUpdate) {
		// Outside select mode, this asks the poller to give priority to customers.
		if (getArguments() == null || !getArguments().containsKey("select")) {
			pollerUpdate.getPoller().setFocus(Customer.class);
		}
		if (Customer.class.equals(pollerUpdate.getEntityClass())) {
			// Customer updates reload the list only when no search is active, so an on-screen
			// filter or server result is not replaced.
			if ((searchQuery == null || searchQuery.length() == 0) && searchResult == null) {
				Log.i("CDN.customers", "Poller update - reload list");
				reloadList();
			}
		}
	}
	
	@EventHandler
	public void handleGroupMembershipsChanged(GroupMembershipsChanged event) {
		Log.i("CDN.customers", "Group memberships changed - reload list");
		// First redraws from the local cache, then fetches from the server.
		reloadList();
		onRefresh();
	}

	
	/**
	 * Reuses the ViewHolder stored in the view's tag, so findViewById runs only once per recycled
	 * row view.
	 */
	private void bindView(final View view, final CustomerListEntry customer, final int position) {
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			holder = new ViewHolder(view);
			view.setTag(holder);
		}

		holder.nameText.setText(customer.getName());
		// Inactive customers are drawn in grey (0xff888888) and active ones in black.
		holder.nameText.setTextColor(customer.isActive() ? 0xff000000 : 0xff888888);

		// The text form of the customer number wins over the numeric one, and a customer with
		// neither shows an empty field.
		if (customer.getCustomerNoText() != null) {
			holder.noText.setText(customer.getCustomerNoText());
		} else if (customer.getCustomerNo() != null) {
			holder.noText.setText(customer.getCustomerNo().toString());
		} else {
			holder.noText.setText("");
		}
		holder.noText.setTextColor(customer.isActive() ? 0xff000000 : 0xff888888);
		
		// Builds the subtitle from parts. For an inactive, non-invoiced customer with place
		// "Lund", it reads "<inactive> <not invoiced> | Lund". The view is hidden when the text is
		// empty.
		String subtitleText = "";
		if (!customer.isActive()) subtitleText = getString(R.string.CustomerInactive) + " ";
		if (!customer.isInvoiced()) subtitleText += getString(R.string.CustomerNotInvoiced) + " ";
		if (customer.getPlaceName() != null) subtitleText += (subtitleText.length() > 0 ? "| " : "") + customer.getPlaceName();

		holder.subtitleText.setText(subtitleText);
		holder.subtitleText.setVisibility(subtitleText.length() > 0 ? View.VISIBLE : View.GONE);

		Drawable defaultImage = this.getResources().getDrawable(customer.isIndividual() ? R.drawable.ic_glyphicons_003_user_light : R.drawable.ic_glyphicons_089_building_light);
		holder.image.setImageDrawable(defaultImage);

		// A customer whose invoice address is in another country than its group counts as foreign
		boolean foreignCustomer = customer.isForeign();
		// The group is looked up only when there is an invoice address. A missing group or group
		// country keeps the isForeign value.
		if (customer.getInvoiceAddress() != null) {
			Group primaryGroup = core.client().getGroupCache().getGroupById(customer.getGroupId());
			if (primaryGroup != null && primaryGroup.getCountry() != null && !primaryGroup.getCountry().equals(customer.getInvoiceAddress().getCountry())) {
				foreignCustomer = true;				
			}
		}

		// INVISIBLE rather than GONE keeps the flag's space, so rows stay aligned.
		holder.foreignImage.setVisibility(foreignCustomer ? View.VISIBLE : View.INVISIBLE);
		
		// The arrow exists only in some layouts. It marks the row whose uuid matches the customer
		// open in the detail fragment.
		if (holder.activeItemArrow != null) {
			CustomerViewPagerFragment detailFragment = getDetailFragment();
			holder.activeItemArrow.setVisibility(
					detailFragment != null && 
					detailFragment.getCustomerUuid() != null &&
					detailFragment.getCustomerUuid().equals(customer.getUuid()) ?
							View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d("CDN.customers", "Click item " + position + " id " + id);
		// Reads the entry from whichever adapter is currently installed.
		final CustomerListEntry customer = getListEntryAtPosition(position);
		selectCustomer(customer);
	}

	private void selectCustomer(final Customer customer) {
		UiUtils.hideSoftKeyboard(getActivity(), getView());
		// In select mode the result carries the uuid plus the full customer from the local cache.
		// It falls back to the given object when the cache has no such customer.
		if (getArguments() != null && getArguments().containsKey("select")) {
			Intent result = new Intent();
			result.putExtra("customerUuid", customer.getUuid());
			Customer customerByUuid = cache.getByUuid(customer.getUuid());
			result.putExtra("customer", customerByUuid != null ? customerByUuid : customer);
			getActivity().setResult(Activity.RESULT_OK, result);
			getActivity().finish();
		} else {
			viewCustomer(customer);
		}
	}

	private void viewCustomer(final Customer customer) {
		// Collapsing the search triggers the collapse listener, which clears the search state and
		// reloads the full list.
		if (searchMenuItem != null) searchMenuItem.collapseActionView();
		
		if (twoPane) {
			MainActivity activity = (MainActivity) getActivity();
			
			CustomerViewPagerFragment customerFragment = new CustomerViewPagerFragment();
			Bundle bundle = new Bundle();
			if (customer != null) {
				bundle.putString("customerUuid", customer.getUuid());
				bundle.putString("customerName", customer.getName());
			}
			customerFragment.setArguments(bundle);
			activity.hintDetailFragment();
			activity.showDetailFragment(customerFragment);
			
			// Posted so it runs after the detail fragment is shown. It redraws rows so the active
			// arrow moves, then scrolls to the first row whose item id equals the uuid's hashCode,
			// the same id searchResultAdapter reports.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				public void run() {
                    ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
					
					if (getActivity() != null) getActivity().invalidateOptionsMenu();
					for (int i = 0; i < getListAdapter().getCount(); i++) {
						if (getListAdapter().getItemId(i) == customer.getUuid().hashCode()) {
							getListView().smoothScrollToPosition(i);
							break;
						}
					}
				};
			});
		} else {
			Intent intent = new Intent(getActivity(), CustomerViewPagerActivity.class);
			intent.putExtra("customerUuid", customer.getUuid());
			intent.putExtra("customerName", customer.getName());
			startActivity(intent);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// In select mode, MENU_NONE lets the caller pick no customer at all.
		if (getArguments() != null && getArguments().containsKey("select")) {
			menu.add(1, MENU_NONE, 0, R.string.None)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		menu.add(1, MENU_REFRESH, 2, R.string.Update).setIcon(R.drawable.ic_action_refresh)
			.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(1, MENU_ADD, 10, R.string.NewCustomer).setIcon(R.drawable.ic_action_add)
		.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(1, MENU_CONTENT, 0, R.string.Content)
			.setIcon(android.R.drawable.ic_menu_agenda);
		
		// The search action view exists only on Honeycomb and later; below that, searchMenuItem
		// stays null and the code that uses it checks for null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			searchMenuItem = menu.add(1, MENU_SEARCH, 1, R.string.Search);
			searchMenuItem.setIcon(R.drawable.ic_action_search)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			setupSearch(menu, searchMenuItem);
		} else {
			searchMenuItem = null;
		}
	}

	private void setupSearch(Menu menu, MenuItem searchItem) {
		Log.d("CDN.customers", "setupSearch");
		// Scrolling the list hides the soft keyboard that the search item opened.
		getListView().setOnScrollListener(new HideKeyboardOnScrollListener(searchItem));
		final SearchView searchView = new SearchView(getActivity().getActionBar().getThemedContext());
		searchView.setQueryHint(getString(R.string.Search));
		searchItem.setActionView(searchView);
		
		// Restores a query kept from earlier, for example after the menu is rebuilt or the
		// fragment is recreated.
		if (searchQuery != null && searchQuery.length() > 0) {
			Log.d("CDN.assets", "Filter at search setup: " + searchQuery);
			searchItem.expandActionView();
			searchView.setQuery(searchQuery, false);
		}
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// Reacts only when the text really changed. Clearing a non-empty query stores
				// null; any other text is stored. Both cases reload the list, and returning false
				// keeps the SearchView's default handling.
				if (searchQuery == null || !searchQuery.equals(newText)) {
					Log.d("CDN.assets", "Filter: " + newText);
					if (newText.length() == 0 && (searchQuery != null && searchQuery.length() > 0)) {
						searchQuery = null;
						reloadList();
					} else {
						searchQuery = newText;
						reloadList();
					}
				}
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(final String query) {
				// Search on the server; a single hit is selected directly
				Log.d("CDN.assets", "Search " + query);
				searchView.clearFocus();
				
				// Runs the server search in the background behind a cancelable progress dialog. A
				// RestClientException is turned into the task's errorMessage.
				new BackgroundTask(getActivity()) {
					
					private List<Customer> customers = null;
					
					@Override
					protected Void doInBackground(Void... params) {
						try {
							customers = core.client().getCustomerCache().search(query);
						} catch (RestClientException e) {
							errorMessage = ErrorMessages.format(getActivity(), R.string.Failed, e, false);
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						// Skips the UI work if the fragment is no longer attached. With exactly
						// one hit, that customer is selected directly; otherwise the list is
						// reloaded. A null result, as after a failure, leaves the cursor list in
						// place.
						if (isAdded()) {
							searchResult = customers;
							if (searchResult != null && searchResult.size() == 1) {
								Customer customer = searchResult.get(0);
								selectCustomer(customer);
							} else {
								reloadList();
							}
						}
						super.onPostExecute(result);
					}
				}.progressDialog(getString(R.string.Searching)).cancelable().execute();
				
				return false;
			}
		});
			
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				Log.d("CDN.jobs", "Search collapse");
				// Collapsing clears both the typed query and the server result, which returns the
				// list to the cursor.
				searchView.setQuery("", false);
				searchQuery = null;
				searchResult = null;
				reloadList();
				return true;
			}
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				Log.d("CDN.jobs", "Search expand");
				// Expanding restores the stored query, and in two-pane mode it clears the detail
				// pane.
				searchView.setQuery(searchQuery, false);
				if (twoPane) {
					((MainActivity) getActivity()).showDetailFragment(null);
				}
				return true;
			}
		});	
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Refresh is hidden while a fetch runs or while a customer detail is shown.
		menu.findItem(MENU_REFRESH).setVisible(!refreshing && getDetailFragment() == null);
		// Adding requires the view_customers permission and create_customers in at least one
		// group. It stays hidden until the core client exists.
		menu.findItem(MENU_ADD).setVisible(core != null && core.client() != null && core.client().hasPermission("view_customers") && core.client().hasPermissionInAnyGroup("create_customers"));
		menu.findItem(MENU_CONTENT).setTitle(showInactiveCustomers ? R.string.HideInactiveCustomers : R.string.ShowInactiveCustomers);			

		// On Lollipop and later the floating button replaces the menu item. It takes over the
		// item's computed visibility, and then the item itself is hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (addButton != null) addButton.setVisibility(menu.findItem(MENU_ADD).isVisible() ? View.VISIBLE : View.GONE);
			menu.findItem(MENU_ADD).setVisible(false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH: 
			FetchCustomersTask fetchCustomers = new FetchCustomersTask();
			fetchCustomers.execute();
			return true;
		case MENU_ADD:
			Intent intent = new Intent(getActivity(), CustomerEditActivity.class);
			// A new customer inherits the listed group when the fragment was opened with a
			// groupId.
			if (getArguments() != null && getArguments().containsKey("groupId")) {
				intent.putExtra("groupId", getArguments().getLong("groupId"));
			}
			startActivityForResult(intent, REQUEST_EDIT_CUSTOMER);
			return true;
		case MENU_CONTENT: {
			// Turning inactive customers on when the cache holds none starts a fetch with a
			// dialog. Every other toggle just reloads from the cache. The menu is rebuilt so the
			// title flips.
			showInactiveCustomers = ! showInactiveCustomers;
			core.client().getCustomerCache().setIncludeInactive(showInactiveCustomers);
			if (showInactiveCustomers && !core.client().getCustomerCache().containsInactiveCustomers()) {
				new FetchCustomersTask().progressDialog(getString(R.string.PleaseWait)).cancelable().execute();
			} else {
				reloadList();
			}
			if (getActivity() != null) getActivity().invalidateOptionsMenu();
			return true;
		}
		// Returns RESULT_OK with null uuid and customer extras, meaning no customer was chosen. It
		// then falls through to the superclass call.
		case MENU_NONE: {
			Intent result = new Intent();
			result.putExtra("customerUuid", (String) null);
			result.putExtra("customer", (Serializable) null);
			getActivity().setResult(Activity.RESULT_OK, result);
			getActivity().finish();
			break;
		}
		}
			
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_CANCELED reloads the list. A returned customer is then
		// handed back in select mode or opened for viewing.
		if (requestCode == REQUEST_EDIT_CUSTOMER && resultCode != Activity.RESULT_CANCELED) {
			reloadList();
			if (data.hasExtra("customer")) {
				Customer customer = (Customer) data.getSerializableExtra("customer");
				if (getArguments() != null && getArguments().containsKey("select")) {
					Intent result = new Intent();
					result.putExtra("customerUuid", customer.getUuid());
					result.putExtra("customer", customer);
					getActivity().setResult(Activity.RESULT_OK, result);
					getActivity().finish();
				} else {
					viewCustomer(customer);
				}
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns the detail pane's fragment only in two-pane mode and only when it is a
	 * CustomerViewPagerFragment; otherwise null.
	 */
	private CustomerViewPagerFragment getDetailFragment() {
		if (!twoPane) return null;
		
		Fragment fragment = ((MainActivity) getActivity()).getDetailFragment();
		if (fragment instanceof CustomerViewPagerFragment) {
			return (CustomerViewPagerFragment) fragment;
		}
		return null;
	}
	
	public void reloadList() {
		// A server result takes priority over the cursor. The paging progress bar is hidden while
		// a server result is shown.
		if (searchResult != null) {
			setListAdapter(searchResultAdapter);
			searchResultAdapter.notifyDataSetChanged();
			fetchProgressLayout.setVisibility(View.GONE);
		} else {
			if (cursorAdapter != null) {
				if (getListAdapter() != cursorAdapter) {
					setListAdapter(cursorAdapter);
				}
				if (searchQuery != null && searchQuery.length() > 0) {
					// A leading "#" is stripped and the shorter text is stored back, so "#123"
					// filters on "123".
					if (searchQuery.startsWith("#")) {
						searchQuery = searchQuery.substring(1);
					}
				}
				if (searchQuery != null && searchQuery.length() > 0) {
					cursorAdapter.changeCursor(cache.getSearchFilterCursor(showInactiveCustomers, searchQuery));
				} else {
					cursorAdapter.changeCursor(getCursor());
				}
				cursorAdapter.getCursor();
				cursorAdapter.notifyDataSetChanged();
				
				// Shows paging progress while pages remain. For example, with page 2 of 5, a page
				// size of 50 and 230 customers in total, the bar reads 2 of 5 and the text reads
				// "100 / 230".
				if (cache.getTotalPages() != null && cache.getCurrentPage() < cache.getTotalPages()) {
					fetchProgressLayout.setVisibility(View.VISIBLE);
					fetchProgressBar.setMax(cache.getTotalPages());
					fetchProgressBar.setProgress(cache.getCurrentPage());
					fetchProgressText.setText(cache.getCurrentPage() * cache.getPageSize() + " / " + cache.getTotalCount());
				} else {
					fetchProgressLayout.setVisibility(View.GONE);
				}
				
				// Restores the saved scroll position only once per view, and only while the
				// fragment is attached.
				if (!hasScrolled && scrollPosition >= 0 && isAdded()) {
					getListView().setSelectionFromTop(scrollPosition, 0);
					hasScrolled = true;
				}
				
				if (getArguments() != null && getArguments().containsKey("select")) {
					// In select mode, after 100 ms, this expands the search once if the list then
					// has more than AUTO_SHOW_SEARCH_THRESHOLD rows.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!hasAutoShownSearch && searchMenuItem != null && isVisible() && getListView().getCount() > AUTO_SHOW_SEARCH_THRESHOLD) {
								searchMenuItem.expandActionView();
								hasAutoShownSearch = true;
							}
						}
					}, 100);
				}
			}
		}
	}

	/**
	 * Identifies the adapter by reference. For the cursor, it moves to the position and reads that
	 * row.
	 */
	private CustomerListEntry getListEntryAtPosition(final int position) {
		final CustomerListEntry customer;
		if (getListAdapter() == searchResultAdapter) {
			customer = new CustomerListEntry().fromCustomer((Customer) searchResultAdapter.getItem(position));
		} else {
			Cursor cursor = cursorAdapter.getCursor();
			cursor.moveToPosition(position);
			customer = new CustomerListEntry().fromCursor(cursor);
		}
		return customer;
	}
	
	/**
	 * Reads the static searchResult directly. reloadList installs this adapter only while that
	 * list is non-null.
	 */
	BaseAdapter searchResultAdapter = new BaseAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) view = inflater.inflate(R.layout.customer_listitem, parent, false);
			if (getActivity() != null) bindView(view, new CustomerListEntry().fromCustomer((Customer) getItem(position)), position);
			return view;
		}
		
		@Override
		public long getItemId(int position) {
			// The uuid's hashCode serves as the row id, which viewCustomer uses to find the row to
			// scroll to.
			return searchResult.get(position).getUuid().hashCode();
		}
		
		@Override
		public Object getItem(int position) {
			return searchResult.get(position);
		}
		
		@Override
		public int getCount() {
			return searchResult.size();
		}
	};
	
	/**
	 * Refreshes the customer cache from the server. Before the fetch it starts the spinner, marks
	 * the fragment as refreshing and applies the inactive flag to the cache. After the fetch it
	 * stops the spinner and reloads the list.
	 */
	private class FetchCustomersTask extends BackgroundTask {

		public FetchCustomersTask() {
			super(CustomersFragment.this.getActivity());
		}

		@Override
		protected void onPreExecute() {
			if (getActivity() != null) {
				swipeLayout.setRefreshing(true);
				refreshing = true;
				if (getActivity() != null) getActivity().invalidateOptionsMenu();

				core.client().getCustomerCache().setIncludeInactive(showInactiveCustomers);
			}
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... args) {
			CustomerCache customerCache = core.client().getCustomerCache();
			try {
				customerCache.fetchTotalCount();
				// Large sets are paged. With 230 customers and a page size of 50, only the first
				// page is fetched; with 30 customers, the whole set is fetched at once.
				if (customerCache.getTotalCount() != null && customerCache.getTotalCount() > customerCache.getPageSize()) {
					customerCache.fetchFirstPage();
				} else {
					customerCache.fetch();
				}
			} catch (RestClientException e) {
				Log.e("CDN", "Exception getting customers", e);
				// The message is stored in the task's errorMessage field; the task still completes
				// normally.
				errorMessage = ErrorMessages.format(getActivity(), null, e, false);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (getActivity() != null) {
				swipeLayout.setRefreshing(false);
				refreshing = false;
				if (getActivity() != null) getActivity().invalidateOptionsMenu();
			}
			// Reloads even after a failure, so the list shows whatever the cache now holds.
			reloadList();
		}
	}
	
	/**
	 * Caches the row's child views. activeItemArrow is null in layouts without an
	 * active_item_arrow view.
	 */
	static class ViewHolder {
		TextView nameText;
		TextView noText;
		TextView subtitleText;
		ImageView activeItemArrow;
		ImageView image;
		ImageView foreignImage;
		public ViewHolder(View view) {
			nameText = (TextView) view.findViewById(R.id.nameText);
			noText = (TextView) view.findViewById(R.id.noText);
			subtitleText = (TextView) view.findViewById(R.id.subtitleText);
			activeItemArrow= (ImageView) view.findViewById(R.id.active_item_arrow);
			image = (ImageView) view.findViewById(R.id.image);
			foreignImage = (ImageView) view.findViewById(R.id.foreignImage);
		}
	}
}
