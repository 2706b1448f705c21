/*
 * Shows the users held in the core client's user cache as a list with status, location, distance
 * and avatar, and offers per-user actions from a tap or a context menu. A Handler runs two
 * self-rescheduling loops: one fetches users from the server every 30 seconds while logged in, and
 * a one-second tick reverse geocodes one queued user at a time. Users are queued during row
 * binding, and both a finished fetch and a finished geocode call copyUsers, which refills the list
 * behind userAdapter from the cache. The loops are started in onResume and in the init-state
 * callback from onViewCreated, and stopped in onPause and onDestroy. The static helpers build the
 * status and location strings from a User.
 */
package se.talromex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import net.talromex.android.common.util.AndroidUtils;
import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.CommonIntents;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;
import net.talromex.android.core.event.GroupMembershipsChanged;
import net.talromex.android.core.event.PollerUpdatedCache;

import roboguice.RoboGuice;
import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;

import se.talromex.common.Formatting;
import se.talromex.common.LatLon;
import se.talromex.common.WorkResourceState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.UserCache;
import se.talromex.core.client.entities.Activity;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.Vehicle;
import se.talromex.eb.Bus;
import se.talromex.eb.EventHandler;
import se.talromex.restclient.RestClientException;

public class UsersFragment extends RoboListFragment implements
	AdapterView.OnItemClickListener,
	SwipeRefreshLayout.OnRefreshListener {
	
	/**
	 * Message codes for the handler's two loops: the periodic server fetch and the one-second
	 * geocode tick.
	 */
	private static final int MESSAGE_FETCH = 1;
	private static final int MESSAGE_TIMED_TASK = 2;
	/**
	 * Period of the fetch loop in milliseconds (30,000). The init-state callback also uses it as
	 * the maximum cache age before an immediate fetch.
	 */
	public static final long FETCH_INTERVAL = 30*1000l;
	private static final int TIMED_TASK_INTERVAL = 1000;

	/**
	 * Option menu item ids handled by onOptionsItemSelected.
	 */
	private static final int MENU_GROUPS = 1001;
	private static final int MENU_REFRESH = 1002;
	private static final int MENU_ADD = 1003;
	private static final int MENU_INVITATIONS = 1004;
	
	/**
	 * Group id for every context menu item. onContextItemSelected uses it to tell its own items
	 * apart, because the item ids reuse the same numbers as the option menu ids.
	 */
	private static final int CONTEXT_MENU_GROUP = 101;
	private static final int CONTEXT_MENU_VIEW_MAP = 1001;
	private static final int CONTEXT_MENU_SEND_MESSAGE = 1002;
	private static final int CONTEXT_MENU_GET_DIRECTIONS = 1003;
	private static final int CONTEXT_MENU_NAVIGATE_TO = 1004;
	private static final int CONTEXT_MENU_CALL = 1005;
	private static final int CONTEXT_MENU_SEND_SMS = 1006;
	private static final int CONTEXT_MENU_SEND_EMAIL = 1007;
	private static final int CONTEXT_MENU_INVITE_TO_GROUP = 1008;

	private static final int REQUEST_USER_DETAILS = 1;
	
	private CoreServiceConnection core;

	/**
	 * Snapshot of the cached users that backs userAdapter; copyUsers clears and refills this same
	 * list, so the adapter keeps its reference.
	 */
	private ArrayList<User> users = new ArrayList<User>();
	/**
	 * True while a FetchUsersTask runs; onPrepareOptionsMenu hides the refresh item while it is
	 * set.
	 */
	private boolean refreshing = false;
	/**
	 * Recomputed on each copyUsers; when no user has an avatar URL, bindView hides the image view
	 * on every row.
	 */
	private boolean anyAvatar = false;

	@InjectView(R.id.swipeRefreshLayout)	SwipeRefreshLayout swipeLayout;
	@Inject									private LayoutInflater inflater;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Users waiting for a place name. bindView pushes them, and the timed tick pops one at a time,
	 * most recently pushed first.
	 */
	private Stack<User> geocodeStack = new Stack<User>();
	
	private boolean twoPane;
	/**
	 * Static, so the first visible row saved in onPause can be restored by a later instance of
	 * this fragment.
	 */
	private static int scrollPosition;
	
	/**
	 * Counts geocode tasks started since onCreate. Once it exceeds 10, each tick empties the
	 * stack, so later queued users are dropped.
	 */
	int geocodesDone = 0;
	
	/**
	 * Each message sends itself again at the end of its case, so a loop keeps running until
	 * removeMessages cancels it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_FETCH:
				// The fetch is skipped while logged out, but the next fetch is still scheduled so
				// the loop survives a logout.
				if (core.client() != null && core.client().isLoggedIn()) {
					(new FetchUsersTask()).execute();
				}
				handler.sendEmptyMessageDelayed(MESSAGE_FETCH, FETCH_INTERVAL);
				break;
			case MESSAGE_TIMED_TASK:
				if (!geocodeStack.isEmpty() && geocodesDone > 10) {
					Log.w("CDN.users", "Done my 10 geocodes. Cowardly refusing to do more.");
					geocodeStack.clear();
				}
				if (!geocodeStack.isEmpty()) {
					Log.d("CDN.users", "Geocode stack is " + geocodeStack.size() + " deep");
					// Only one geocode runs at a time. If one is busy, the remaining users stay on
					// the stack for a later tick.
					if (geocodeTask == null) {
						geocodesDone++;
						final User user = geocodeStack.pop();
						// A failed geocode is only logged. onPostExecute clears geocodeTask to
						// free the slot and calls copyUsers so the new place name is shown.
						geocodeTask = new BackgroundTask(getActivity()) {

							@Override
							protected Void doInBackground(Void... params) {
								try {
									core.client().getUserCache().geocode(user);
								} catch (RestClientException e) {
									Log.e("CDN.user", "Geocode failed", e);
								}
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								geocodeTask = null;
								copyUsers();
							}
						};
						geocodeTask.execute();
					} else {
						Log.w("CDN.users", "Geocode task busy");
					}
				}
				handler.sendEmptyMessageDelayed(MESSAGE_TIMED_TASK, TIMED_TASK_INTERVAL);
				break;
			}
		}
	};
	
	/**
	 * Non-null while a geocode task is running; the timed tick reads it to keep geocodes one at a
	 * time.
	 */
	private BackgroundTask geocodeTask;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates the layout. The @InjectView fields are filled later, in onViewCreated,
		// once the view exists.
		View view = inflater
			.inflate(R.layout.users, container, false);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Non-view members such as the inflater are injected here. The adapter starts empty,
		// because users is filled by copyUsers.
		core = Application.getCore();
		RoboGuice.getInjector(getActivity())
			.injectMembersWithoutViews(UsersFragment.this);

		setListAdapter(userAdapter);
		
		// Resets the geocode cap for each new fragment instance.
		geocodesDone = 0;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(true);
		RoboGuice.getInjector(getActivity()).injectViewMembers(UsersFragment.this);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(R.color.refresh1,
            R.color.refresh2,
            R.color.refresh3,
            R.color.refresh4);
		// twoPane stays false unless the host is MainActivity, so getDetailFragment's cast only
		// runs inside MainActivity.
		if (getActivity() instanceof MainActivity) {
			twoPane = ((MainActivity)getActivity()).isTwoPane();
		}
		if (twoPane) {
			getListView().setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		}
		if (!twoPane) {
			registerForContextMenu(getListView());
		}
		getListView().setOnItemClickListener(this);
		registerForContextMenu(getListView());
		// Without a bound core service, a host other than MainActivity is closed.
		if (!core.isBound()) {
			if (getActivity() != null && !(getActivity() instanceof MainActivity)) {
				getActivity().finish();
			}
		}
		// Deferred until the core service reaches ME_AVAILABLE. It fills the list from the cache
		// if it is empty and fetches when the cache is over 30 s old (a 45,000 ms age fetches at
		// once). It then restarts both loops, removing pending messages first so no duplicate
		// chains run.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			@Override
			public void run() {
				if (getListAdapter().getCount() == 0) {
					copyUsers();
				}
				if (core.client().isLoggedIn() &&
					core.client().getUserCache().getAge() > FETCH_INTERVAL)
				{
					(new FetchUsersTask()).execute();
				}
				handler.removeMessages(MESSAGE_FETCH);
				handler.sendEmptyMessageDelayed(MESSAGE_FETCH, FETCH_INTERVAL);
				handler.removeMessages(MESSAGE_TIMED_TASK);
				handler.sendEmptyMessageDelayed(MESSAGE_TIMED_TASK, TIMED_TASK_INTERVAL);
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
				reloadList();
				// Restores the row saved in onPause; position 0 needs no restore.
				if (scrollPosition > 0) {
					getListView().setSelectionFromTop(scrollPosition, 0);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		PreferenceManager
			.getDefaultSharedPreferences(getActivity());
		Bus.subscribe(UsersFragment.this);
		Application.trackScreenView(this);
		// Removing before sending keeps one chain per message even if the init callback already
		// started the loops.
		handler.removeMessages(MESSAGE_FETCH);
		handler.sendEmptyMessageDelayed(MESSAGE_FETCH, FETCH_INTERVAL);
		handler.removeMessages(MESSAGE_TIMED_TASK);
		handler.sendEmptyMessageDelayed(MESSAGE_TIMED_TASK, TIMED_TASK_INTERVAL);
	}

	@Override
	public void onPause() {
		// Stops event handlers, which touch the list and views, from running while the fragment is
		// paused.
		Bus.unsubscribe(this);
		// Saved only for a non-empty list, so an empty list does not overwrite the last useful
		// position.
		if (getListView().getAdapter().getCount() > 0) {
			scrollPosition = getListView().getFirstVisiblePosition();
		}
		// Both loops stop while paused. They are restarted in onResume and from the
		// init-state callback in onViewCreated.
		handler.removeMessages(MESSAGE_FETCH);
		handler.removeMessages(MESSAGE_TIMED_TASK);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Clears queued messages so the handler stops calling into the fragment after it is
		// destroyed.
		handler.removeMessages(MESSAGE_FETCH);
		handler.removeMessages(MESSAGE_TIMED_TASK);
		super.onDestroy();
	}

	@EventHandler
	public void handlePollerUpdate(PollerUpdatedCache update) {
		update.getPoller().setFocus(User.class);
		if (User.class.equals(update.getEntityClass())) {
			Log.i("CDN.users", "Poller update - reload list");
			copyUsers();
		}
	}
	
	@EventHandler
	public void handleGroupMembershipsChanged(GroupMembershipsChanged event) {
		Log.i("CDN.users", "Group memberships changed - reload list");
		reloadList();
		onRefresh();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Items are added only while the service is available; onPrepareOptionsMenu checks
		// findItem for null for that reason.
		if (core != null && core.service() != null) {
			menu.add(1, MENU_REFRESH, 8, R.string.Update)
				.setIcon(R.drawable.ic_action_refresh)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(1, MENU_GROUPS, 0, R.string.Groups)
				.setIcon(android.R.drawable.ic_menu_agenda);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Refresh is hidden while this fragment's fetch runs or while the two-pane detail fragment
		// is refreshing.
		if (core != null && core.service() != null && menu.findItem(MENU_REFRESH) != null) {
			menu.findItem(MENU_REFRESH).setVisible(
				!refreshing && 
				(getDetailFragment() == null || !getDetailFragment().isRefreshing()));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items still fall through to the superclass, whose return value is returned.
		switch (item.getItemId()) {
		case MENU_ADD:
			AchievementAdapter.act(getActivity(), core.service(), "companionship");
			break;
		case MENU_REFRESH:
			(new FetchUsersTask()).execute();
			break;
		case MENU_GROUPS:
			// Once the dialog reports a selection, users are fetched again behind a cancelable
			// progress dialog.
			CoreDialogs.selectGroupsDialog(getActivity(), core.service(), new CoreDialogs.SelectMultipleIdListener() {
				@Override
				public void onSelected(List<Long> selectedIds) {
					(new FetchUsersTask())
						.progressDialog(getString(R.string.FetchingUsers))
						.cancelable()
						.execute();
				}
			}).show();
			break;
		case MENU_INVITATIONS: {
			Intent intent = new Intent(getActivity(), WebActivity.class);
			intent.putExtra("url", "#invitations");
			intent.putExtra("api", true);
			startActivity(intent);
			break; }
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
		ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// info is null when the menu was not opened for a list row, and then no items are added.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (info != null) {
			User user = (User) userAdapter.getItem(info.position);
			menu.setHeaderTitle(user.shortName());
			// Map items need Google Maps, a known user location and the view_map permission.
			// Directions and navigation also need the device's own location.
			if (AndroidUtils.isGoogleMapsAvailable(getActivity())
				&& user.getLocation() != null
				&& core.service().hasPermission("view_map"))
			{
				menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_VIEW_MAP, 0, R.string.ViewOnMap);
				if (core.service().getCurrentLocation() != null) {
					menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_GET_DIRECTIONS, 0, R.string.GetDirections);
					menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_NAVIGATE_TO, 0, R.string.NavigateTo);
				}
			}
			menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_SEND_MESSAGE, 0, R.string.SendMessage);
			// Call and SMS are offered only when a phone number is known; email likewise needs an
			// address.
			if (user.getPhoneNo() != null) {
				menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_CALL, 0, R.string.Call);
				menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_SEND_SMS, 0, R.string.SendSMS);
			}
			if (user.getEmailAddress() != null) {
				menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_SEND_EMAIL, 0, R.string.SendEmail);
			}
			menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_INVITE_TO_GROUP, 0, R.string.InviteToGroup);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items from other groups return false, leaving them to other handlers.
		if (item.getGroupId() == CONTEXT_MENU_GROUP) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			User user = (User) userAdapter.getItem(info.position);
			Location location = user.getLocation();
			switch (item.getItemId()) {
			case CONTEXT_MENU_VIEW_MAP:
				if (user != null) {
					viewUser(user);
				}
				return true;
			case CONTEXT_MENU_SEND_MESSAGE: {
				Intent intent = new Intent(getActivity(), SendMessageActivity.class);
				intent.putExtra("to", user.shortName());
				startActivity(intent);
				return true; }
			// Current location is read again because it may have changed since the menu was built;
			// with none, nothing starts.
			case CONTEXT_MENU_GET_DIRECTIONS: {
				android.location.Location currentLocation = core.service().getCurrentLocation();
				if (currentLocation != null) {
					startActivity(
						CommonIntents.directions(
							currentLocation.getLatitude(),
							currentLocation.getLongitude(),
							location.getLatitude(),
							location.getLongitude()
						)
					);
				}
				return true; }
			case CONTEXT_MENU_NAVIGATE_TO:
				startActivity(
					CommonIntents.navigator(
						location.getLatitude(),
						location.getLongitude()
					)
				);
				return true;
			case CONTEXT_MENU_CALL: {
				startActivity(CommonIntents.phoneCall(user.getPhoneNo()));
				return true; }
			case CONTEXT_MENU_SEND_SMS: {
				startActivity(CommonIntents.sendSMS(user.getPhoneNo(), null));
				return true; }
			case CONTEXT_MENU_SEND_EMAIL: {
				// Wrapped in a chooser so the user picks the mail app.
				startActivity(Intent.createChooser(
					CommonIntents.sendEmail(
						user.getEmailAddress(), null, null
					), null
				));
				return true; }
			case CONTEXT_MENU_INVITE_TO_GROUP: {
				// Copied into a final local for the listener. The invite starts only when both the
				// group and user ids are non-null.
				final Long userId = user.getId();
				CoreDialogs.selectGroupDialog(getActivity(), core.service(), false, "", true, "invite",
					new CoreDialogs.SelectIdListener() {
						@Override
						public void onSelected(Long groupId) {
							if (groupId != null && userId != null) {
								Intent intent = new Intent(getActivity(), InviteActivity.class);
								intent.putExtra("groupId", groupId);
								intent.putExtra("userId", userId);
								startActivity(intent);
							}
						}
					}).show();
				return true; }
			}
			return super.onContextItemSelected(item);
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		User user = (User) userAdapter.getItem(position);
		viewUser(user);
	}
	
	/**
	 * In two-pane mode this swaps a new UserViewPagerFragment into the detail pane and redraws the
	 * list so the active-row arrow moves. Otherwise it starts UserViewPagerActivity with the same
	 * userId and userName extras.
	 */
	private void viewUser(User user) {
		if (twoPane) {
			MainActivity activity = (MainActivity) getActivity();
			UserViewPagerFragment detail = new UserViewPagerFragment();
			Bundle arguments = new Bundle();
			if (user != null) {
				arguments.putLong("userId", user.getId());
				arguments.putString("userName", user.longName());
			}
			detail.setArguments(arguments);
			activity.hintDetailFragment();
			activity.showDetailFragment(detail);
			userAdapter.notifyDataSetChanged();
		} else {
			Intent intent = new Intent(getActivity(), UserViewPagerActivity.class);
			intent.putExtra("userId", user.getId());
			intent.putExtra("userName", user.longName());
			startActivity(intent);
		}
	}

	/**
	 * Redraws rows from the current users list without reading the cache again.
	 */
	public void reloadList() {
		if (userAdapter != null) {
			userAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onRefresh() {
		(new FetchUsersTask()).execute();
	}
	
	/**
	 * Positions index the users list directly, and each row's id is the user's id.
	 */
	BaseAdapter userAdapter = new BaseAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getOrCreateView(this, position, convertView, parent);
		}
		
		@Override
		public long getItemId(int position) {
			return users.get(position).getId();
		}
		
		@Override
		public Object getItem(int position) {
			return users.get(position);
		}
		
		@Override
		public int getCount() {
			return users.size();
		}
	};

	/**
	 * Shows the default profile image while loading and when the URI is empty, and caches images
	 * in memory and on disk.
	 */
	protected DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.profile_mm)
		.showImageForEmptyUri(R.drawable.profile_mm)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
	
	/**
	 * Holder pattern: a new row is inflated and its child views are looked up once and stored in
	 * the tag, while a recycled row reuses its holder.
	 */
	private View getOrCreateView(BaseAdapter adapter, int position, View convertView, ViewGroup container) {
		ViewHolder holder = null;
		View view = null;
		if (convertView == null) {
			view = inflater.inflate(R.layout.resources_listitem, container, false);
			holder = new ViewHolder();
			holder.tableLayout = (TableLayout) view.findViewById(R.id.tableLayout);
			holder.nameText = (TextView) view.findViewById(R.id.FriendsListNameText);
			holder.statusText = (TextView) view.findViewById(R.id.FriendsListStatusText);
			holder.locationText = (TextView) view.findViewById(R.id.FriendsListLocationText);
			holder.imageView = (ImageView) view.findViewById(R.id.FriendsListImage);
			holder.activeItemArrow = (ImageView) view.findViewById(R.id.active_item_arrow);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		bindView(view, holder, adapter.getItem(position));
		return (view);
	}
	
	private void bindView(View view, ViewHolder holder, Object item) {
		User user = (User) item;
		holder.nameText.setText(user.longName());
		
		// An empty status hides the status line; otherwise the age from statusAge is appended and
		// sets the colour.
		String statusText = statusText(user, getActivity(), core.client());
		
		if (statusText.length() == 0) {
			holder.statusText.setVisibility(View.GONE);
		} else {
			holder.statusText.setVisibility(View.VISIBLE);
			Long age = statusAge(user);
			if (age != null) {
				statusText += " " + Formatting.dateDifference(-age);
			}
			holder.statusText.setText(statusText);
			// Colour by age: one hour or less is dark grey, up to 24 h is GRAY, and older or
			// unknown is red. For example, 7,200,000 ms (2 h) is above 3,600,000 and at most
			// 86,400,000, so GRAY.
			if (age != null && age <= 1000l * 86400) {
				if (age > 1000l * 3600) {
					holder.statusText.setTextColor(Color.GRAY);
				} else {
					holder.statusText.setTextColor(Color.rgb(96, 96, 96));
				}
			} else {
				holder.statusText.setTextColor(Color.RED);
			}
		}
		
		// Passes the device location when the service exists, so locationText can add range and
		// bearing.
		String locationSummary = locationText(user
			.getLocation(), getActivity(),
			core.service() != null ? 
				core.service().getCurrentLocation() : 
				null
		);
		holder.locationText.setText(locationSummary);
		setLocationTextProperties(user.getLocation(), holder.locationText);
		if (!anyAvatar) {
			holder.imageView.setVisibility(View.GONE);
		} else {
			holder.imageView.setVisibility(View.VISIBLE);
			if (user.getAvatarUrl() != null) {
				// Requests a size-60 avatar URL built against the REST client; users without an
				// avatar get the default drawable.
				imageLoader.displayImage(
					UserCache.buildAvatarUrlForSize(
						core.client().getRestClient(),
						user.getAvatarUrl(),
						60
					),
					holder.imageView,
					imageOptions);
			} else {
				holder.imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.profile_mm));
			}
		}
		
		// The arrow exists only in layouts that include it, and it shows on the row of the user
		// open in the detail pane.
		if (holder.activeItemArrow != null) {
			UserViewPagerFragment detailFragment = getDetailFragment();
			holder.activeItemArrow.setVisibility(
				detailFragment != null && 
				detailFragment.getUser() != null && 
				detailFragment.getUserId().equals(user.getId()) ?
					View.VISIBLE : View.GONE);
		}
		// Queue users with a valid position but no place name for reverse geocoding
		if (user.getLocation() != null && user.getLocation().valid() && user.getLocation().getPlaceName() == null && !geocodeStack.contains(user)) {
			geocodeStack.push(user);
		}
	}
	
	/**
	 * Returns null in single-pane mode or when the detail pane holds something other than a user
	 * pager.
	 */
	private UserViewPagerFragment getDetailFragment() {
		if (!twoPane) {
			return null;
		}
		Fragment fragment = ((MainActivity)getActivity()).getDetailFragment();
		if (fragment instanceof UserViewPagerFragment) {
			return (UserViewPagerFragment) fragment;
		} else {
			return null;
		}
	}

	static class ViewHolder {
		ImageView statusImageView;
		ImageView imageView;
		ImageView activeItemArrow;
		TextView nameText;
		TableLayout tableLayout;
		TextView statusText;
		TextView locationText;
	}
	
	/**
	 * A status set within the last 24 h gives "activity: text", with the activity named only if
	 * found in the cache. With no such status, the connection state is used. A vehicle name and
	 * then a route title, or else a job title, are prefixed with " | ". For example, route "R",
	 * vehicle "V" and activity "A" give "R | V | A".
	 */
	public static String statusText(User user, Context context, CoreClient client) {
		String ret = "";
		if (user.getStatusTimeStamp() != null &&
			(System.currentTimeMillis() - user.getStatusTimeStamp().getTime() < 86400*1000l))
		{
			if (user.getStatusActivityId() != null) {
				Activity activity = client.getActivityCache().getActivityById(user.getStatusActivityId());
				if (activity != null) {
					ret += activity.getName();
					if (user.getStatusText() != null) {
						ret += ": ";
					}
				}
			}
			if (user.getStatusText() != null) {
				ret += user.getStatusText();
			}
		}
		if (ret.length() == 0) {
			if ("ONLINE".equals(user.getConnectionState())) {
				ret += context.getString(R.string.state_online);
			} else if ("OFFLINE".equals(user.getConnectionState())) {
				ret += context.getString(R.string.state_offline);
			} else if ("ACTIVE".equals(user.getConnectionState())) {
				ret += context.getString(R.string.state_active);
			}
		}
		if (user.getInVehicleId() != null) {
			Vehicle vehicle = client.getVehicleCache().getVehicleById(user.getInVehicleId());
			if (vehicle != null) {
				ret = vehicle.getName() + " | " + ret;
			}
		}
		if (user.getCurrentRouteTitle() != null) {
			ret = user.getCurrentRouteTitle() + " | " + ret;
		} else if (user.getCurrentJobTitle() != null) {
			String jobString = "" + user.getCurrentJobTitle();
			// The job's resource state is appended unless it is null or INACTIVE.
			if (user.getCurrentJobResourceState() != null && user.getCurrentJobResourceState() != WorkResourceState.INACTIVE) {
				jobString += ": " + Translations.jobResourceState(context, user.getCurrentJobResourceState());
			}
			ret = jobString + " | " + ret;
		}
		
		return ret;
	}
	
	/**
	 * Milliseconds since the status timestamp when that is under 24 h old, else since the last
	 * activity, else null. This matches statusText's 24 h window.
	 */
	public static Long statusAge(User user) {
		if (user.getStatusTimeStamp() != null &&
			(System.currentTimeMillis() - user.getStatusTimeStamp().getTime() < 86400000l)) {
			return (new Date()).getTime() - user.getStatusTimeStamp().getTime();
		} else if (user.getLastActivityTimeStamp() != null) {
			return (new Date()).getTime() - user.getLastActivityTimeStamp().getTime();
		}
		return null;
	}

	/**
	 * Empty for a missing or invalid location. Otherwise it builds the place name, the range and
	 * half-cardinal bearing from the device when its location is known, or a "Positioned"
	 * fallback, and then always appends the position's age.
	 */
	public static String locationText(Location location, Context context, android.location.Location currentLocation) {
		String ret = "";
		if (location != null && location.valid()) {
			if (location.getPlaceName() != null && location.getPlaceName().trim().length() > 0) {
				ret += location.getPlaceName() + " ";
			}
			if (currentLocation != null) {
				double range = LatLon.distanceSloc(
					currentLocation.getLatitude(),
					currentLocation.getLongitude(),
					location.getLatitude(),
					location.getLongitude(),
					6367450);
				// Both accuracies are summed into one uncertainty for the range; it stays 0 when
				// neither side reports one.
				float accuracy = 0;
				if (currentLocation.hasAccuracy()) {
					accuracy += currentLocation.getAccuracy();
				}
				if (location.hasAccuracy()) {
					accuracy += location.getAccuracy();
				}
				float bearing = LatLon.bearing(
					currentLocation.getLatitude(),
					currentLocation.getLongitude(),
					location.getLatitude(),
					location.getLongitude()
				);
				ret += 
					Formatting.range(range, accuracy) + " " +
					Formatting.bearingAsHalfCardinal(bearing);
			}
			if (ret.length() == 0) {
				ret += context.getString(R.string.Positioned);
			}
			ret += " " + 
				Formatting.dateDifference(location.getTimeStamp() - System.currentTimeMillis());
		}
		return ret;
	}
	
	/**
	 * Hides the text when there is no location, no text, or a fix older than 24 h. Otherwise the
	 * colour is GRAY above one hour and dark grey below it.
	 */
	public void setLocationTextProperties(Location location, TextView text) {
		if (location == null || text.getText().length() == 0) {
			text.setVisibility(View.GONE);
		} else {
			text.setVisibility(View.VISIBLE);
			long age = (new Date()).getTime() - location.getTimeStamp();
			if (age > 86400*1000) {
				text.setVisibility(View.GONE);
			} else if (age > 1000 * 3600) {
				text.setTextColor(Color.GRAY);
			} else {
				text.setTextColor(Color.rgb(96, 96, 96));
			}
		}
	}

	/**
	 * Runs only once the view exists, because the empty-list message is written into it. After
	 * copying the users, anyAvatar is recomputed.
	 */
	private void copyUsers() {
		if (getView() != null &&
			core != null &&
			core.client() != null &&
			core.client().getUserCache() != null)
		{
			users.clear();
			users.addAll(core.client().getUserCache().getUsers());
			anyAvatar = false;
			for (User user : users) {
				if (user.getAvatarUrl() != null) {
					anyAvatar = true;
				}
			}
			// The empty message adds an invite hint when the cache knows no user names at all, or
			// a groups hint when a group filter is set.
			if (userAdapter.getCount() == 0) {
				String text = getString(R.string.NoUsersToDisplay);
				if (core.client().getUserCache().getUserNames().size() == 0) {
					text += "\n\n" + getString(R.string.NoUsersInvite);
				} else if (core.client().getUserCache().getIncludedGroupIds() != null) {
					text += "\n\n" + getString(R.string.NoUsersGroups);
				}
				((TextView) getView().findViewById(android.R.id.empty)).setText(text);
				((TextView) getView().findViewById(android.R.id.empty)).invalidate();
			}
			userAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * onPreExecute sets refreshing, shows the swipe spinner and rebuilds the menu; doInBackground
	 * fetches the cache; onPostExecute copies the users and undoes the refreshing state.
	 */
	private class FetchUsersTask extends BackgroundTask {
		
		public FetchUsersTask() {
			super(getActivity());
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
		protected Void doInBackground(Void... arg0) {
			// With the service gone no fetch happens, but onPostExecute still runs and clears the
			// refreshing state.
			if (core == null || core.service() == null) {
				return null;
			}
			CoreClient client = core.client();
			try {
				Log.d("CDN", "fetching users");
				client.getUserCache().fetch();
			} catch (Throwable t) {
				Log.e("CDN", "Exception getting users", t);
				errorMessage = ErrorMessages.format(getActivity(), R.string.FailedToFetchUsers, t, false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			copyUsers();
			Log.v("CDN", userAdapter.getCount() + " users");
			refreshing = false;
			if (getActivity() != null) {
				swipeLayout.setRefreshing(false);
				getActivity().invalidateOptionsMenu();
			}
		}
	}

}
