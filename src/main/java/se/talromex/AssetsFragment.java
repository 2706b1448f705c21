/*
 * Shows the asset directory from the local SQLite asset cache as a list. It works as the main
 * browser, as a list embedded for one customer or project, or as a picker that returns the chosen
 * asset to its caller when the "select" argument is present. Once the core client exists, a cursor
 * adapter is built from a filtered query, and reloadList then swaps between that cursor, a local
 * text-filtered cursor and a remote search result list, which share static search state that
 * outlives the fragment instance. Background tasks fetch assets page-wise and geocode assets that
 * lack place names, driven by a one-second timer that runs between onResume and onPause. Bus
 * events from the poller and group changes trigger reloads, and the chosen state filter is saved
 * to preferences on pause and read back on create.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.inject.Inject;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.HideKeyboardOnScrollListener;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;
import net.talromex.android.core.cache.AssetListEntry;
import net.talromex.android.core.cache.AssetSqliteCache;
import net.talromex.android.core.event.GroupMembershipsChanged;
import net.talromex.android.core.event.PollerUpdatedCache;

import roboguice.RoboGuice;
import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;

import se.talromex.common.AssetState;
import se.talromex.common.Formatting;
import se.talromex.core.client.cache.AssetCache;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.AssetType;
import se.talromex.core.client.entities.User;
import se.talromex.eb.Bus;
import se.talromex.eb.EventHandler;
import se.talromex.restclient.RestClientException;

/**
 * Implements the swipe-to-refresh callback so a pull gesture starts the same fetch as the refresh
 * menu item.
 */
public class AssetsFragment extends RoboListFragment
		implements SwipeRefreshLayout.OnRefreshListener {

	public static final int MENU_REFRESH = 6001;
	public static final int MENU_ADD = 6002;
	public static final int MENU_CONTENT = 6003;
	public static final int MENU_SEARCH = 6004;
	public static final int MENU_NONE = 6005;

	public static final int REQUEST_NEW_ASSET = 1;
	public static final int LISTITEM_BACKGROUND_ALPHA = 128;
	public static final long FETCH_INTERVAL = 60 * 1000;
	/**
	 * Static so the first visible row survives recreation of the fragment; -1 means nothing to
	 * restore, and reloadList applies it once per view.
	 */
	private static int scrollPosition = -1;

	private static final int TIMED_TASK_INTERVAL = 1000;
	private static final int MESSAGE_TIMED_TASK = 1;
	/**
	 * In picker mode the search field opens by itself once the list holds more than this many
	 * rows.
	 */
	private static final int AUTO_SHOW_SEARCH_THRESHOLD = 20;

	private ImageButton addButton;

	@InjectView(android.R.id.empty)
	TextView emptyText;

	@InjectView(R.id.fetchText) TextView fetchText;
	@InjectView(R.id.progressBar) ProgressBar fetchProgressBar;
	@InjectView(R.id.fetchProgressText) TextView fetchProgressText;
	@InjectView(R.id.fetchProgressLayout)
	RelativeLayout fetchProgressLayout;

	@InjectView(R.id.swipeRefreshLayout)
	SwipeRefreshLayout swipeLayout;

	@Inject private LayoutInflater inflater;

	private CoreServiceConnection core;
	private AssetSqliteCache cache;
	private CursorAdapter cursorAdapter;
	private HashMap<String, Integer> firstAssetTypeIndex = new HashMap<>();
	private boolean refreshing;
	private boolean embeddedList;
	private boolean twoPane;
	/**
	 * States the cursor queries include; may also hold null, which the preference parser in
	 * onCreate reads back from the token "null".
	 */
	private ArrayList<AssetState> filterStates = new ArrayList<>();
	/**
	 * searchQuery and searchResult are static, so a typed filter or remote search carries over to
	 * the next instance until a picker or embedded list clears them.
	 */
	private static String searchQuery;
	private MenuItem searchMenuItem;
	private boolean hasAutoShownSearch;
	/**
	 * Maps an asset type name to the list position whose row shows that type's section header;
	 * cleared on each reload.
	 */
	private HashMap<String, Integer> assetTypeSectionHeaderIndex = new HashMap<>();
	private boolean hasScrolled;
	/**
	 * Slot index passed in by a caller in picker mode and echoed back in every result intent, so
	 * the caller knows which field the chosen asset fills.
	 */
	private int destinationIndex = -1;
	/**
	 * Assets with a valid location but no place name, waiting for the timer to geocode them one at
	 * a time.
	 */
	private Stack<Asset> geocodeStack = new Stack<>();
	/**
	 * Counts geocode tasks started since onCreate; once it exceeds ten the timer drops the pending
	 * stack.
	 */
	int geocodesDone = 0;

	private static List<Asset> searchResult;
	private TimedTaskHandler handler = new TimedTaskHandler(this);

	/**
	 * Default filter shows every state except DRAFT and DISCARDED; onCreate replaces it when a
	 * saved filter exists.
	 */
	public AssetsFragment() {
		filterStates.addAll(Arrays.asList(AssetState.values()));
		filterStates.remove(AssetState.DRAFT);
		filterStates.remove(AssetState.DISCARDED);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.assets, container, false);

		// On Lollipop and later a round floating add button stands in for the add menu item;
		// onPrepareOptionsMenu decides its visibility, so it starts hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			addButton = (ImageButton) v.findViewById(R.id.addButton);
			if (addButton != null) {
				// Clips the button and its shadow to a circle of the configured diameter.
				ViewOutlineProvider outlineProvider = new ViewOutlineProvider() {
					@Override
					public void getOutline(View view, Outline outline) {
						int size = getResources().getDimensionPixelSize(R.dimen.round_button_diameter);
						outline.setOval(0, 0, size, size);
					}
				};
				addButton.setOutlineProvider(outlineProvider);
				addButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						newAsset();
					}
				});
				addButton.setVisibility(View.GONE);
			}
		}

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		core = Application.getCore();
		// Non-view members are injected here; view fields are injected in onViewCreated once the
		// layout exists.
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
		geocodesDone = 0;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		// Stored as a comma-separated list of enum names, e.g. "AVAILABLE,IN_USE" restores exactly
		// those two states; empty parts are skipped, and a name unknown to AssetState makes
		// valueOf throw.
		String tasks_filterStates = prefs.getString("assets_filterStates", null);
		if (tasks_filterStates != null) {
			String[] parts = tasks_filterStates.split(",");
			filterStates.clear();
			for (String part : parts) {
				if (part != null && !part.isEmpty()) {
					if ("null".equals(part)) {
						filterStates.add(null);
					} else {
						filterStates.add(AssetState.valueOf(part));
					}
				}
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(true);
		// Must run before swipeLayout and the other @InjectView fields are used below.
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);

		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(
				R.color.refresh1,
				R.color.refresh2,
				R.color.refresh3,
				R.color.refresh4);

		fetchProgressLayout.setVisibility(View.GONE);
		if (getActivity() instanceof MainActivity) {
			twoPane =((MainActivity)getActivity()).isTwoPane();
			if (twoPane) {
				// In two-pane layout the detail sits on the right, so the scrollbar moves to the
				// left edge.
				getListView().setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
			}
		}
		hasScrolled = false;
		hasAutoShownSearch = false;
		// Opening as a picker or embedded list discards any static search left over from the main
		// list, so it starts unfiltered.
		if (getArguments() != null &&
				(getArguments().containsKey("select") ||
				 getArguments().containsKey("customerUuid") ||
				 getArguments().containsKey("customerProjectUuid"))) {
			searchQuery = null;
			searchResult = null;
		}
		if (getArguments() != null && getArguments().containsKey("destinationIndex")) {
			destinationIndex = getArguments().getInt("destinationIndex", -1);
		}

		// The cache and adapter need the core client, so setup waits until it exists. Invalidating
		// the menu lets onCreateOptionsMenu, which bailed out earlier, add its items, and the
		// timed task starts its one-second loop.
		core.runOnInitState(new CoreService.InitStateRunnable(
				CoreService.InitState.CLIENT_CREATED) {
			@Override
			public void run() {
				if (getContext() != null) {
					// The empty-list text resource is looked up by name with the service's
					// language variant appended, or with no suffix when the service is absent.
					emptyText.setText(getString(getResources().getIdentifier(
							"NoAssets" + (core.service() != null ? core.service().getLanguageVariant() : ""), "string",
							getContext().getPackageName())));
				}
				cache = (AssetSqliteCache) core.client().getAssetCache();
				cursorAdapter = new CursorAdapter(getActivity(), getCursor(), false) {
					@Override
					public View newView(Context context, Cursor cursor, ViewGroup parent) {
						View view = inflater.inflate(R.layout.assets_listitem, parent, false);
						bindView(view, context, cursor);
						return view;
					}

					@Override
					public void bindView(View view, Context context, Cursor cursor) {
						AssetListEntry entry = new AssetListEntry().fromCursor(cursor);
						// Rows are bound through the fragment's own bindView, which the
						// search-result adapter also uses, so both lists look alike.
						AssetsFragment.this.bindView(view, entry, cursor.getPosition());
					}
				};
				setListAdapter(cursorAdapter);

				reloadList();
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
				handler.removeMessages(MESSAGE_TIMED_TASK);
				handler.sendEmptyMessage(MESSAGE_TIMED_TASK);
			}
		});
	}

	/**
	 * Builds the base query from the fragment arguments and also sets embeddedList, which later
	 * hides the search item and keeps asset views in a separate activity. It needs cache to be
	 * set, so it is only called after the client exists.
	 */
	private Cursor getCursor() {
		embeddedList = false;

		String embeddedCustomerUuid = null;
		String embeddedProjectUuid = null;
		String groupFilter = null;
		String usableAsObjectFilter = null;
		String locationFilter = null;

		if (getArguments() != null) {
			embeddedCustomerUuid = getArguments().getString("customerUuid");
			embeddedProjectUuid = getArguments().getString("customerProjectUuid");
			// e.g. groupId 7 whose group cache lists 7, 3 and 1 yields "groupId in (7,3,1)", so
			// assets of the group and of its ancestors match.
			long groupId = getArguments().getLong("groupId", -1);
			if (groupId >= 0) {
				groupFilter = "groupId in (" +
						Formatting.join(
								core.client().getGroupCache().getGroupAndAncestors(getArguments().getLong("groupId")),
								",") +
						")";
			}
			// Keeps untyped assets plus those whose type is usable as an object; type uuids are
			// quoted, giving e.g. "(assetTypeUuid is null or assetTypeUuid in ('a','b'))".
			if (getArguments().getBoolean("onlyUsableAsObject", false)) {
				Cursor assetTypesCursor = cache.getTypesCursor();
				usableAsObjectFilter = "(assetTypeUuid is null or assetTypeUuid in (";
				if (assetTypesCursor != null && assetTypesCursor.getCount() > 0) {
					List<String> usableIds = new ArrayList<>();
					assetTypesCursor.moveToFirst();
					while (!assetTypesCursor.isAfterLast()) {
						AssetType type = cache.getTypeById(assetTypesCursor.getLong(0));
						if (type != null && type.isUsableAsObject()) {
							usableIds.add("'" + type.getUuid() + "'");
						}
						assetTypesCursor.moveToNext();
					}
					usableAsObjectFilter = "(assetTypeUuid is null or assetTypeUuid in (" + Formatting.join(usableIds, ",");
				}
				if (assetTypesCursor != null) {
					assetTypesCursor.close();
				}
				// Closes both the "in (" list and the outer parenthesis in either branch above.
				usableAsObjectFilter += "))";
			}
			if (getArguments().getBoolean("onlyValidLocation", false)) {
				locationFilter = "(lat is not null and lon is not null)";
			}
		}

		// A project uuid only narrows the list together with a customer uuid, and the remaining
		// filters are appended with " and ". For example, customer "c1" in picker mode with
		// onlyValidLocation gives "(customerUuid = ? or customerUuid is null) and (lat is not null
		// and lon is not null)" with arguments {"c1"}.
		if (embeddedCustomerUuid != null &&
				embeddedProjectUuid != null) {
			embeddedList = true;
			// In picker mode, assets without a customer or project stay selectable alongside those
			// bound to the given ones.
			String filter =
					getArguments() != null && getArguments().containsKey("select") ?
							"(customerUuid = ? or customerUuid is null) and (customerProjectUuid = ? or customerProjectUuid is null)" :
							"customerUuid = ? and customerProjectUuid = ?";
			return cache.getCursor(filterStates, filter +
							(usableAsObjectFilter == null ? "" : " and " + usableAsObjectFilter) +
							(groupFilter == null ? "" : " and " + groupFilter) +
							(locationFilter == null ? "" : " and " + locationFilter),
					new String[]{embeddedCustomerUuid, embeddedProjectUuid});
		} else if (embeddedCustomerUuid != null) {
			embeddedList = true;
			String filter =
					getArguments() != null && getArguments().containsKey("select") ?
							"(customerUuid = ? or customerUuid is null)" :
							"customerUuid = ?";
			return cache.getCursor(filterStates, filter +
							(usableAsObjectFilter == null ? "" : " and " + usableAsObjectFilter) +
							(groupFilter == null ? "" : " and " + groupFilter) +
							(locationFilter == null ? "" : " and " + locationFilter),
					new String[]{embeddedCustomerUuid});
		} else if (groupFilter != null) {
			return cache.getCursor(filterStates, groupFilter +
							(usableAsObjectFilter == null ? "" : " and " + usableAsObjectFilter) +
							(locationFilter == null ? "" : " and " + locationFilter),
					null);
		} else if (usableAsObjectFilter != null) {
			return cache.getCursor(filterStates, usableAsObjectFilter +
							(locationFilter == null ? "" : " and " + locationFilter),
					null);
		} else if (locationFilter != null) {
			return cache.getCursor(filterStates, locationFilter, null);
		}
		// With no argument filters, only the state filter applies.
		return cache.getCursor(filterStates);
	}

	@Override
	public void onResume() {
		super.onResume();
		Bus.subscribe(this);
		Application.trackScreenView(this);
		// Picks up cache changes made while paused and restarts the timer, removing any queued
		// tick first so only one loop runs.
		reloadList();
		handler.removeMessages(MESSAGE_TIMED_TASK);
		handler.sendEmptyMessage(MESSAGE_TIMED_TASK);
	}

	@Override
	public void onPause() {
		handler.removeMessages(MESSAGE_TIMED_TASK);

		Bus.unsubscribe(this);

		// Only the unfiltered list's position is remembered, since a search list's row numbers
		// would not match it.
		if ((searchQuery == null || searchQuery.length() == 0) &&
				searchResult == null) {
			scrollPosition = getListView().getFirstVisiblePosition();
		}

		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).edit();
		// Written synchronously so onCreate of the next instance reads the current filter.
		prefs.putString("assets_filterStates", Formatting.join(filterStates, ","));
		prefs.commit();

		super.onPause();
	}

	@EventHandler
	public void handlePollerUpdate(PollerUpdatedCache pollerUpdatedCache) {
		// Outside picker mode the poller is told to focus on assets while this list is shown.
		if (getArguments() == null || !getArguments().containsKey("select")) {
			pollerUpdatedCache.getPoller().setFocus(Asset.class);
		}
		if (Asset.class.equals(pollerUpdatedCache.getEntityClass())) {
			// Updates are ignored while a filter or remote search is shown, so the user's results
			// are not swapped underneath them.
			if ((searchQuery == null || searchQuery.length() == 0) &&
					searchResult == null) {
				Log.i("CDN.assets", "Poller update - reload list");
				reloadList();
			}
		}
	}

	@EventHandler
	public void handleGroupMembershipsChanged(GroupMembershipsChanged groupMembershipsChanged) {
		Log.i("CDN.assets", "Group memberships changed - reload list");
		// Shows what the local cache allows now, then fetches again from the server, since the
		// visible assets depend on group membership.
		reloadList();
		onRefresh();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Returns with no items until the core is ready; the init runnable in onViewCreated
		// invalidates the menu to rebuild it.
		if (core == null || core.service() == null || core.client() == null) {
			return;
		}
		if (getArguments() != null && getArguments().containsKey("select")) {
			MenuItem none = menu.add(1, MENU_NONE, Menu.NONE, R.string.None2);
			none.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		MenuItem item = menu.add(1, MENU_CONTENT, Menu.NONE, R.string.Content);
		item.setIcon(android.R.drawable.ic_menu_agenda);
		MenuItem refreshItem = menu.add(1, MENU_REFRESH, 8, R.string.Update);
		refreshItem.setIcon(R.drawable.ic_action_refresh);
		refreshItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// The order values place search (1) before refresh (8) and add (10).
		MenuItem newAssetItem = menu.add(1, MENU_ADD, 10,
				getResources().getIdentifier(
						"NewAsset" + (core.service() != null ? core.service().getLanguageVariant() : ""), "string",
						getContext().getPackageName()));
		newAssetItem.setIcon(R.drawable.ic_action_add);
		newAssetItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Embedded lists get no search item; searchMenuItem is reset to null so later code treats
		// search as absent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
				!embeddedList) {
			searchMenuItem = menu.add(1, MENU_SEARCH, 1, R.string.Search);
			searchMenuItem.setIcon(R.drawable.ic_action_search);
			searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
					MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			setupSearch(menu, searchMenuItem);
		} else {
			searchMenuItem = null;
		}
	}

	private void setupSearch(Menu menu,  MenuItem searchMenuItem) {
		Log.d("CDN.assets", "setupSearch");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// The SearchView is built on the action bar's themed context so it matches the bar's
			// styling.
			SearchView searchView = new SearchView(getActivity().getActionBar().getThemedContext());
			getListView().setOnScrollListener(new HideKeyboardOnScrollListener(searchMenuItem));
			searchView.setQueryHint(getString(R.string.Search));
			searchMenuItem.setActionView(searchView);
			if (searchQuery != null && searchQuery.length() > 0) {
				Log.d("CDN.assets", "Filter at search setup: " + searchQuery);
				searchMenuItem.expandActionView();
				searchView.setQuery(searchQuery, false);
			}

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(final String newText) {
					// Typing filters the local cache on each change. Clearing a non-empty query
					// resets it to null; otherwise the new text, even when empty, becomes the
					// query.
					if (searchQuery == null || !searchQuery.equals(newText)) {
						Log.d("CDN.assets", "Filter: " + newText);
						if (newText.length() == 0 && searchQuery != null && searchQuery.length() > 0) {
							searchQuery = null;
							reloadList();
						} else {
							searchQuery = newText;
							reloadList();
						}
					}
					return false;
				}

				// Submitting runs a server search in the background. A single hit is selected at
				// once; otherwise the hits replace the list through searchResult. A failed search
				// leaves assets null, so the list stays on the cursor.
				@Override
				public boolean onQueryTextSubmit(final String query) {
					Log.d("CDN.assets", "Search " + query);
					searchView.clearFocus();
					new BackgroundTask(getActivity()) {
						List<Asset> assets = null;

						@Override
						protected Void doInBackground(Void... voids) {
							try {
								assets = core.client().getAssetCache().search(query);
							} catch (RestClientException e) {
								errorMessage = ErrorMessages.format(getActivity(), R.string.Failed, e, false);
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void aVoid) {
							// The result is dropped if the fragment was detached while the search
							// ran.
							if (isAdded()) {
								searchResult = assets;
								if (searchResult != null && searchResult.size() == 1) {
									Asset asset = searchResult.get(0);
									selectAsset(asset);
								} else {
									reloadList();
								}
							}
							super.onPostExecute(aVoid);
						}
					}
							.progressDialog(getString(R.string.Searching))
							.cancelable()
							.execute();
					return false;
				}
			});
			searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					Log.d("CDN.jobs", "Search expand");
					// Opening the field restores the stored query; in two-pane layout the detail
					// pane is cleared.
					searchView.setQuery(searchQuery, false);
					if (twoPane) {
						((MainActivity)getActivity()).showDetailFragment(null);
					}
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					Log.d("CDN.jobs", "Search collapse");
					// Closing search resets both the typed filter and any remote result, returning
					// to the plain cursor list.
					searchView.setQuery("", false);
					searchQuery = null;
					searchResult = null;
					reloadList();
					return true;
				}
			});
		}
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		if (core == null || core.service() == null || core.client() == null) {
			return;
		}

		boolean navigationDrawerOpen = false;
		if (getActivity() instanceof MainActivity) {
			navigationDrawerOpen = ((MainActivity)getActivity()).isDrawerOpen();
		}
		// While the navigation drawer is open the items keep their current visibility.
		if (!navigationDrawerOpen) {
			if (menu.findItem(MENU_REFRESH) != null) {
				// Refresh is hidden during a fetch and while an asset detail is shown beside the
				// list.
				menu.findItem(MENU_REFRESH).setVisible(!refreshing && getDetailFragment() == null);
			}
			if (menu.findItem(MENU_ADD) != null) {
				menu.findItem(MENU_ADD).setVisible(canCreateAsset());
			}
		}

		// The floating button takes the visibility the add item just received, and the menu item
		// itself is then hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (addButton != null) {
				addButton.setVisibility(menu.findItem(MENU_ADD).isVisible() ? View.VISIBLE : View.GONE);
			}
			menu.findItem(MENU_ADD).setVisible(false);
		}
	}

	/**
	 * Requires the "create_jobs" service permission. When the user shares everything with a
	 * primary group, that group must also grant "create_assets"; a missing user or primary group
	 * skips the group check.
	 */
	private boolean canCreateAsset() {
		boolean canCreate = false;
		if (core != null && core.client() != null) {
			User me = core.client().getMe();
			canCreate =
					core.service().hasPermission("create_jobs") &&
							(me == null ||
									me.getPrimaryGroupId() == null ||
									!me.isShareAllWithPrimaryGroup() ||
									core.service().hasGroupPermission(
											me.getPrimaryGroupId(),
											"create_assets"));
		}
		return canCreate;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ADD:
				newAsset();
				break;
			case MENU_REFRESH:
				new FetchAssetsTask().execute();
				break;
			case MENU_CONTENT:
				selectContentFilter();
				break;
			// "None" answers the picker with a null asset so the caller can clear its choice.
			case MENU_NONE: {
				Intent intent = new Intent();
				intent.putExtra("assetUuid", (String)null);
				intent.putExtra("asset", (Serializable)null);
				intent.putExtra("destinationIndex", destinationIndex);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
				break;
			}
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Carries group, customer and project from this list's arguments to the editor; the created
	 * asset comes back through onActivityResult.
	 */
	private void newAsset() {
		Intent intent = new Intent(getActivity(), AssetEditActivity.class);

		if (getArguments() != null && getArguments().containsKey("groupId")) {
			intent.putExtra("groupId", getArguments().getLong("groupId"));
		}
		if (getArguments() != null && getArguments().containsKey("customerUuid")) {
			intent.putExtra("customerUuid", getArguments().getString("customerUuid"));
		}
		if (getArguments() != null && getArguments().containsKey("customerProjectUuid")) {
			intent.putExtra("customerProjectUuid", getArguments().getString("customerProjectUuid"));
		}

		startActivityForResult(intent, REQUEST_NEW_ASSET);
	}

	private void selectContentFilter() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.Features);

		// The dialog offers every state, including DRAFT and DISCARDED, which are hidden by
		// default.
		final ArrayList<AssetState> assetStateList = new ArrayList<>();
		assetStateList.addAll(Arrays.asList(AssetState.values()));
		final AssetState[] assetStates = assetStateList.toArray(new AssetState[0]);

		CharSequence[] items = new CharSequence[assetStates.length];
		final boolean[] checkedItems = new boolean[assetStates.length];
		for (int i = 0; i < assetStates.length; i++) {
			AssetState state = assetStates[i];
			// INITIAL is labelled with the generic "none" text instead of its translation.
			items[i] = state != AssetState.INITIAL ?
					Translations.assetState(getActivity(), state) : getString(R.string.NoneSelection);
			checkedItems[i] = filterStates.contains(state);
		}

		builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Each tick rebuilds filterStates in enum order from the checkboxes and reloads at
				// once, so a null entry restored from preferences is lost on the first change.
				checkedItems[which] = isChecked;
				filterStates.clear();
				for (int i = 0; i < assetStates.length; i++) {
					if (checkedItems[i]) {
						filterStates.add(assetStates[i]);
					}
				}
				reloadList();
			}
		});
		builder.show();
	}

	@Override
	public void onRefresh() {
		new FetchAssetsTask().execute();
	}

	private void bindView(View view, AssetListEntry entry, int position) {
		// The holder caches the child views on the row so recycled rows skip the lookups.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			holder = new ViewHolder(view);
			view.setTag(holder);
		}
		// e.g. asset number "A-17" and name "Pump" give "A-17 - Pump"; without a number only the
		// name shows.
		holder.titleText.setText((entry.getAssetNo() != null ? entry.getAssetNo() + " - " : "") + entry.getName());

		holder.subtitleText.setText(entry.getSubtitle());
		holder.subtitleText.setVisibility(View.VISIBLE);
		if (entry.getSubtitle2() != null && entry.getSubtitle2().trim().length() > 0) {
			holder.locationText.setText(entry.getSubtitle2());
			holder.locationText.setVisibility(View.VISIBLE);
			// When a second subtitle is present, an empty first subtitle is hidden rather than
			// leaving a blank line.
			if (holder.subtitleText.getText().length() == 0) {
				holder.subtitleText.setVisibility(View.GONE);
			}
		} else {
			holder.locationText.setVisibility(View.GONE);
		}

		// The first position bound for a type name after reloadList cleared the map claims that
		// type's header. Rebinding the same position keeps it, and any other row of that type
		// hides it.
		Integer sectionHeaderRow = assetTypeSectionHeaderIndex.get(entry.getAssetTypeName());
		if (sectionHeaderRow == null || sectionHeaderRow == position) {
			assetTypeSectionHeaderIndex.put(entry.getAssetTypeName(), position);
			holder.header.setText(entry.getAssetTypeName());
			holder.header.setVisibility(View.VISIBLE);
		} else {
			holder.header.setVisibility(View.GONE);
		}

		if (entry.getState() != null) {
			holder.stateText.setText(Translations.assetState(getActivity(), entry.getState()));
			holder.stateText.setVisibility(View.VISIBLE);
		} else {
			holder.stateText.setVisibility(View.GONE);
		}
		holder.innerLayout.setBackgroundColor(colorForState(entry.getState()));
		// Only layouts with the arrow view mark the row whose asset is open in the detail pane.
		if (holder.activeItemArrow != null) {
			AssetViewPagerFragment detailFragment = getDetailFragment();
			holder.activeItemArrow.setVisibility(
					(detailFragment != null &&
							detailFragment.getAsset() != null &&
							detailFragment.getAsset().getUuid().equals(entry.getUuid())) ?
							View.VISIBLE : View.GONE);
		}

		// Queues the asset for the timed geocoder when it has coordinates but no place name and is
		// not already queued.
		if (entry.getLocation() != null &&
				entry.getLocation().valid() &&
				entry.getLocation().getPlaceName() == null &&
				!geocodeStack.contains(entry)) {
			geocodeStack.push(entry);
		}
	}

	/**
	 * Maps a state to its box drawable; null and states without a case, such as DRAFT and INITIAL,
	 * give null.
	 */
	public static Integer drawableIdForState(AssetState state) {
		if (state == null) {
			return null;
		}
		switch (state) {
			case PREPARATION:
			case REPAIR:
				return R.drawable.box_state_published;
			case AVAILABLE:
				return R.drawable.box_state_finished;
			case RESERVED:
				return R.drawable.box_state_scheduled;
			case PROVISIONING:
			case UNPROVISIONING:
				return R.drawable.box_state_paused;
			case IN_USE:
				return R.drawable.box_state_started;
			case OUT_OF_ORDER:
				return R.drawable.box_state_canceled;
			case DISCARDED:
				return R.drawable.box_state_closed;
			default:
				break;
		}
		return null;
	}

	/**
	 * Row background with alpha 128 of 255, about half transparent. For example, AVAILABLE gives
	 * argb(128, 165, 208, 154), while null and unlisted states give half-transparent white.
	 */
	public static int colorForState(AssetState state) {
		if (state == null) {
			return Color.argb(LISTITEM_BACKGROUND_ALPHA, 255, 255, 255);
		}
		switch (state) {
			case PREPARATION:
			case REPAIR:
				return Color.argb(LISTITEM_BACKGROUND_ALPHA, 186, 218, 239);
			case AVAILABLE:
				return Color.argb(LISTITEM_BACKGROUND_ALPHA, 165, 208, 154);
			case RESERVED:
				return Color.argb(LISTITEM_BACKGROUND_ALPHA, 228, 228, 228);
			case PROVISIONING:
			case UNPROVISIONING:
				return Color.argb(LISTITEM_BACKGROUND_ALPHA, 218, 218, 153);
			case IN_USE:
				return Color.argb(LISTITEM_BACKGROUND_ALPHA, 227, 227, 161);
			case OUT_OF_ORDER:
				return Color.argb(LISTITEM_BACKGROUND_ALPHA, 208, 181, 175);
			case DISCARDED:
				return Color.argb(LISTITEM_BACKGROUND_ALPHA, 196, 196, 196);
			default:
				return Color.argb(LISTITEM_BACKGROUND_ALPHA, 255, 255, 255);
		}
	}

	@Override
	public void onListItemClick(ListView list, View view, final int position, long id) {
		Log.d("CDN.assets", "Click item " + position + " id " + id);
		AssetListEntry entry = getListEntryAtPosition(position);
		selectAsset(entry);
	}

	/**
	 * Reads the row from whichever adapter is active: the search list by index, or the cursor
	 * after moving it to the position.
	 */
	private AssetListEntry getListEntryAtPosition(int position) {
		AssetListEntry entry;
		if (getListAdapter() == searchResultAdapter) {
			entry = new AssetListEntry().fromAsset((Asset)searchResultAdapter.getItem(position));
		} else {
			Cursor cursor = cursorAdapter.getCursor();
			cursor.moveToPosition(position);
			entry = new AssetListEntry().fromCursor(cursor);
		}
		return entry;
	}

	private void selectAsset(Asset asset) {
		UiUtils.hideSoftKeyboard(getActivity(), getView());
		// In picker mode the caller gets the uuid plus the cached copy of the asset when the cache
		// has one, falling back to the passed object.
		if (getArguments() != null && getArguments().containsKey("select")) {
			Intent intent = new Intent();
			intent.putExtra("assetUuid", asset.getUuid());
			Asset cached = cache.getByUuid(asset.getUuid());
			intent.putExtra("asset", cached != null ? cached : asset);
			intent.putExtra("destinationIndex", destinationIndex);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		} else {
			viewAsset(asset);
		}
	}

	public void viewAsset(final Asset asset) {
		// Collapsing search fires the collapse listener, which clears the search and reloads
		// before the asset is shown.
		if (searchMenuItem != null) {
			searchMenuItem.collapseActionView();
		}
		// Two-pane, non-embedded lists open the asset in the detail pane; otherwise a separate
		// activity shows it.
		if (twoPane && !embeddedList) {
			final MainActivity activity = (MainActivity)getActivity();
			AssetViewPagerFragment fragment = new AssetViewPagerFragment();
			Bundle arguments = new Bundle();
			arguments.putString("assetUuid", asset.getUuid());
			fragment.setArguments(arguments);
			activity.hintDetailFragment();
			activity.showDetailFragment(fragment);
			Handler handler = new Handler();
			// Posted to run after the detail fragment is shown. The rebind then sees the new
			// detail for the arrow, the menu updates, and the list scrolls to the row whose
			// adapter id equals the asset id.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!isAdded()) {
						return;
					}
					((BaseAdapter)getListAdapter()).notifyDataSetChanged();
					if (getActivity() != null) {
						getActivity().invalidateOptionsMenu();
					}
					for (int i = 0; i < getListAdapter().getCount(); i++) {
						if (getListAdapter().getItemId(i) == asset.getId()) {
							getListView().smoothScrollToPosition(i);
							break;
						}
					}
				}
			});
		} else {
			Intent intent = new Intent(getActivity(), AssetViewPagerActivity.class);
			intent.putExtra("assetUuid", asset.getUuid());
			startActivity(intent);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		Log.d("CDN.assets", "onActivityResult");
		// Only a successful create is handled; the reload and follow-up wait for the client in
		// case it is not ready yet.
		if (requestCode == REQUEST_NEW_ASSET && resultCode == Activity.RESULT_OK) {
			core.runOnInitState(new CoreService.InitStateRunnable(
					CoreService.InitState.CLIENT_CREATED) {
				@Override
				public void run() {
					Log.d("CDN.assets", "reloading assets");
					reloadList();
					Asset asset = (Asset)data.getSerializableExtra("asset");
					// In picker mode the new asset is returned straight to the caller, as if it
					// had been picked from the list.
					if (getArguments() != null && getArguments().containsKey("select")) {
						Intent intent = new Intent();
						intent.putExtra("assetUuid", asset.getUuid());
						intent.putExtra("asset", asset);
						intent.putExtra("destinationIndex", destinationIndex);
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
					} else {
						viewAsset(asset);
					}
				}
			});
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Null in single-pane layout or when the detail pane holds a different fragment type.
	 */
	private AssetViewPagerFragment getDetailFragment() {
		if (!twoPane) {
			return null;
		}
		Fragment detailFragment = ((MainActivity)getActivity()).getDetailFragment();
		if (detailFragment instanceof AssetViewPagerFragment) {
			return (AssetViewPagerFragment)detailFragment;
		}
		return null;
	}

	static class ViewHolder {
		TextView titleText;
		TextView subtitleText;
		TextView locationText;
		TextView stateText;
		TextView header;
		View innerLayout;
		View activeItemArrow;

		public ViewHolder(View view) {
			header = (TextView)view.findViewById(R.id.ListSectionHeader);
			titleText = (TextView)view.findViewById(R.id.TitleText);
			subtitleText = (TextView)view.findViewById(R.id.SubtitleText);
			locationText = (TextView)view.findViewById(R.id.LocationText);
			stateText = (TextView)view.findViewById(R.id.StateText);
			innerLayout = view.findViewById(R.id.ListInnerLayout);
			activeItemArrow = view.findViewById(R.id.active_item_arrow);
		}
	}

	/**
	 * Chooses the adapter: a remote search result wins; otherwise the cursor adapter gets a fresh
	 * cursor, text-filtered when a query is set. The header map is cleared first so section
	 * headers are recomputed from the new rows.
	 */
	public void reloadList() {
		assetTypeSectionHeaderIndex.clear();
		if (searchResult != null) {
			setListAdapter(searchResultAdapter);
			searchResultAdapter.notifyDataSetChanged();
			fetchProgressLayout.setVisibility(View.GONE);
		} else if (cursorAdapter != null) {
			if (getListAdapter() != cursorAdapter) {
				setListAdapter(cursorAdapter);
			}
			// A leading "#" is dropped and the stored query is changed too, e.g. "#123" searches
			// the cache for "123".
			if (searchQuery != null && searchQuery.length() > 0 &&
					searchQuery.startsWith("#")) {
				searchQuery = searchQuery.substring(1);
			}

			if (searchQuery != null && searchQuery.length() > 0) {
				// changeCursor closes the previous cursor, so the old query's cursor does not stay
				// open.
				cursorAdapter.changeCursor(cache.getSearchFilterCursor(filterStates, searchQuery));
			} else {
				cursorAdapter.changeCursor(getCursor());
			}
			cursorAdapter.getCursor();
			cursorAdapter.notifyDataSetChanged();

			// A progress bar shows while the directory is paged in; e.g. page 3 of 10 with page
			// size 100 and 950 in total shows "300 / 950".
			if (cache.getTotalPages() != null &&
					cache.getCurrentPage() < cache.getTotalPages()) {
				fetchProgressLayout.setVisibility(View.VISIBLE);
				fetchProgressBar.setMax(cache.getTotalPages());
				fetchProgressBar.setProgress(cache.getCurrentPage());
				fetchProgressText.setText(cache.getCurrentPage() * cache.getPageSize() +
						" / " +
						cache.getTotalCount());
				fetchText.setText(getString(
						getResources().getIdentifier(
								"FetchingAssetDirectory" + (core.service() != null ? core.service().getLanguageVariant() : ""), "string",
								getContext().getPackageName())));
			} else {
				fetchProgressLayout.setVisibility(View.GONE);
			}

			// The saved scroll position is applied once per view, on the first reload after the
			// adapter is ready.
			if (!hasScrolled && scrollPosition >= 0 && isAdded()) {
				getListView().setSelectionFromTop(scrollPosition, 0);
				hasScrolled = true;
			}

			if (getArguments() != null && getArguments().containsKey("select")) {
				// In picker mode the search field opens by itself once per view when more than 20
				// rows show. This runs 100 ms after the reload and only if the fragment is
				// visible.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!hasAutoShownSearch &&
								searchMenuItem != null &&
								isVisible() &&
								getListView().getCount() > AUTO_SHOW_SEARCH_THRESHOLD) {
							searchMenuItem.expandActionView();
							hasAutoShownSearch = true;
						}
					}
				}, 100);
			}
		}
	}

	/**
	 * Reads the static searchResult, so it is only set as adapter when that list is non-null; its
	 * row ids are the assets' hash codes.
	 */
	BaseAdapter searchResultAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return searchResult.size();
		}

		@Override
		public Object getItem(int position) {
			return searchResult.get(position);
		}

		@Override
		public long getItemId(int position) {
			return searchResult.get(position).hashCode();
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = inflater.inflate(R.layout.assets_listitem, viewGroup, false);
			}
			if (getActivity() != null) {
				bindView(view,new AssetListEntry().fromAsset((Asset) getItem(position)), position);
			}
			return view;
		}
	};

	/**
	 * Runs the one-second geocode loop. The fragment is held only through a WeakReference, so
	 * queued messages do not keep it reachable, and a cleared reference ends the loop.
	 */
	private static class TimedTaskHandler extends Handler {
		private final WeakReference<AssetsFragment> fragmentRef;
		private BackgroundTask geocodeTask;

		public TimedTaskHandler(AssetsFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			final AssetsFragment fragment = fragmentRef.get();
			if (fragment == null) {
				return;
			}

			switch (msg.what) {
				case MESSAGE_TIMED_TASK:
					// Once more than ten geocodes have been started, the pending stack is dropped
					// for the rest of this fragment's life.
					if (!fragment.geocodeStack.isEmpty() && fragment.geocodesDone > 10) {
						Log.w("CDN.assets", "Done my 10 geocodes. Cowardly refusing to do more.");
						fragment.geocodeStack.clear();
					}
					if (!fragment.geocodeStack.isEmpty()) {
						Log.d("CDN.assets", "Geocode stack is " + fragment.geocodeStack.size() + " deep");
						// Only one geocode runs at a time, and the stack pops the most recently
						// queued asset. When it ends, the list reloads to show the new place name.
						if (geocodeTask == null) {
							fragment.geocodesDone++;
							final Asset asset = fragment.geocodeStack.pop();
							geocodeTask = new BackgroundTask(fragment.getActivity()) {
								@Override
								protected Void doInBackground(Void... voids) {
									try {
										fragment.core.client().getAssetCache().geocode(asset);
									} catch (RestClientException e) {
										Log.e("CDN.assets", "Geocode failed", e);
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void aVoid) {
									super.onPostExecute(aVoid);
									geocodeTask = null;
									fragment.reloadList();
								}
							};
							geocodeTask.execute();
						} else {
							Log.w("CDN.assets", "Geocode task busy");
						}
					}
					// Reschedules itself every tick, whether or not work was done, until onPause
					// removes the messages.
					sendEmptyMessageDelayed(MESSAGE_TIMED_TASK, TIMED_TASK_INTERVAL);
					break;
			}
		}
	}

	/**
	 * Fetches assets from the server; refreshing drives the swipe spinner and, through
	 * onPrepareOptionsMenu, the refresh item's visibility.
	 */
	private class FetchAssetsTask extends BackgroundTask {

		public FetchAssetsTask() {
			super(AssetsFragment.this.getActivity());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			refreshing = true;
			if (getActivity() != null) {
				swipeLayout.setRefreshing(true);
				getActivity().invalidateOptionsMenu();
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			if (core != null && core.service() != null) {
				AssetCache cache = core.client().getAssetCache();
				try {
					cache.fetchTypes();
					cache.fetchTotalCount();
					// With more assets than fit in one page, only the first page is fetched and
					// the progress bar follows later pages. For example, 250 assets at page size
					// 100 take the paged route, while 80 take a single fetch.
					if (cache.getTotalCount() != null &&
							cache.getTotalCount() > cache.getPageSize()) {
						cache.fetchFirstPage();
					} else {
						cache.fetch();
					}
				} catch (Throwable e) {
					// Any failure is caught here and turned into a localized message in
					// errorMessage, looked up with the language variant suffix.
					Log.e("CDN", "Exception getting assets",e);
					errorMessage = ErrorMessages.format(getActivity(),
							getResources().getIdentifier(
									"FailedToFetchAssets" + (core.service() != null ? core.service().getLanguageVariant() : ""), "string",
									context.getPackageName()),
							e, false);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			// Reloads even after a failure so the list shows what the cache holds, then clears the
			// flag and the spinner.
			reloadList();
			refreshing = false;
			if (getActivity() != null) {
				swipeLayout.setRefreshing(false);
				getActivity().invalidateOptionsMenu();
			}
		}
	}
}
