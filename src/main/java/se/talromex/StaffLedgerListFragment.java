/*
 * Shows a per-user staff ledger for one customer project: which users checked in and out within a
 * chosen time span, built from staff-ledger work reports. Once the core is ready, onViewCreated
 * resolves the project, customer and group from the fragment arguments. buildModels then queries
 * the local work report cache and groups its rows by user into ViewModel objects, which the
 * BaseAdapter renders. FetchTask pulls fresh reports from the server into that cache and rebuilds
 * the models afterwards. It is started by a 30-second handler loop that runs between onResume and
 * onPause, by swipe-to-refresh, by the refresh item, and after a check-in or a change of span. The
 * from and to fields hold the span shared by the query, the fetch and the details screen.
 */
package se.talromex;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Outline;
import android.os.Build;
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
import android.view.ViewOutlineProvider;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.cache.CustomerSqliteCache;
import net.talromex.android.core.cache.WorkReportListEntry;
import net.talromex.android.core.cache.WorkReportSqliteCache;
import net.talromex.android.core.event.PollerUpdatedCache;

import roboguice.RoboGuice;
import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;

import se.talromex.common.Formatting;
import se.talromex.common.WorkReportType;
import se.talromex.core.client.cache.UserCache;
import se.talromex.core.client.cache.WorkReportCache;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.GroupMembership;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.eb.Bus;
import se.talromex.eb.EventHandler;
import se.talromex.restclient.RestClientException;

public class StaffLedgerListFragment extends RoboListFragment implements AdapterView.OnItemClickListener,
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
	
	/*
	 * Constants
	 */
	
	public static final long FETCH_INTERVAL = 1000*30;
	
	public static final int MENU_REFRESH = 1002;
	public static final int MENU_SHARE = 1003;
	public static final int MENU_ADD = 1004;
	
	/**
	 * Message code of the handler's self-rescheduling fetch loop.
	 */
	private static final int MESSAGE_FETCH = 1;
	
	/**
	 * Group id stamped on this fragment's context items; onContextItemSelected ignores any other
	 * group, because the activity passes context item selections to each of its fragments.
	 */
	private static final int CONTEXT_MENU_GROUP = 101;
	private static final int CONTEXT_MENU_VIEW = 1001;
	private static final int CONTEXT_MENU_EDIT = 1002;
	
	private static final int REQUEST_EDIT_WORK_REPORT = 1;

	/*
	 * Static member classes
	 */
	
	public static class ViewModel {
		/**
		 * Only STAFFLEDGER entries in the span are added here; a user whose matching entries all
		 * have other types keeps an empty list.
		 */
		ArrayList<WorkReportListEntry> reports = new ArrayList<WorkReportListEntry>();
		String name;
		String avatarUrl;
		Long userId;
		/**
		 * Earliest start and latest end over the reports, set at the end of buildModels; endTime
		 * is cleared while any report is still open.
		 */
		Date startTime;
		Date endTime;
	}
	
	/**
	 * Caches the row's child views so that recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		ImageView imageView;
		TextView nameText;
		TextView inText;
		TextView outText;
		TextView midText;
	}
	
	/*
	 * Members
	 */
	
	private CoreServiceConnection core;
	
	/**
	 * First visible row, saved in onPause and restored after the models are rebuilt.
	 */
	private int scrollPosition;
	
	private ArrayList<ViewModel> models = new ArrayList<ViewModel>();
	private boolean refreshing = false;
	private boolean twoPane;
	private CustomerProject customerProject;
	private Customer customer;
	private Group group;
	private Date from;
	private Date to;
	/**
	 * Set by buildModels when any user has an avatar URL; while false, the avatar column is hidden
	 * in every row.
	 */
	private boolean anyAvatar = false;
	private StaffLedgerDetailsFragment detailsFragment;
	private ImageButton addButton;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Rows without an avatar URL, or whose image is still loading, show the default profile
	 * drawable.
	 */
	protected DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.profile_mm)
		.showImageForEmptyUri(R.drawable.profile_mm)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
	
	/*
	 * Injected Dependencies
	 */

	@InjectView(R.id.SelectListButton)
	Button selectListButton;

	@InjectView(R.id.swipeRefreshLayout)
	SwipeRefreshLayout swipeLayout;
	
	@Inject private LayoutInflater inflater;
	
	/**
	 * Each MESSAGE_FETCH tick starts a fetch when logged in and schedules the next tick, so the
	 * loop keeps running until removeMessages is called.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_FETCH) {
				if (core.client() != null && core.client().isLoggedIn() == true) 
					new FetchTask().execute();
				// The next tick is scheduled even when no one is logged in, so polling picks up
				// once login completes.
				handler.sendEmptyMessageDelayed(MESSAGE_FETCH, FETCH_INTERVAL);
			}
		}
	};

	/*
	 * List view adapter.
	 */
	
	BaseAdapter listAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return models.size();
		}

		@Override
		public Object getItem(int position) {
			return models.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Unboxes userId; buildModels only adds models whose userId is non-null.
			return models.get(position).userId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getOrCreateView(this, position, convertView, parent);
		}

		
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Add button
		View view = inflater.inflate(R.layout.staffledger, container, false);
		// On Lollipop and later the add action is a round floating button; the oval outline
		// matches the diameter dimension, so its elevation shadow is round too.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			addButton = (ImageButton)view.findViewById(R.id.addButton);
			if (this.addButton != null) {
				ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
					@SuppressWarnings("deprecation")
					@Override
					public void getOutline(View view, Outline outline) {
						int buttonSize = StaffLedgerListFragment.this.getResources().getDimensionPixelSize(R.dimen.round_button_diameter);
						outline.setOval(0, 0, buttonSize, buttonSize);
					}
				};
				this.addButton.setOutlineProvider(viewOutlineProvider);
			}
			this.addButton.setOnClickListener(this);
			// The button stays hidden until onPrepareOptionsMenu finds the add action available.
			this.addButton.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.core = Application.getCore();
		// Only non-view members are injected here; view members follow in onViewCreated, once the
		// layout exists.
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
		
		setListAdapter(listAdapter);
		
		// The default span is today, from midnight to the next midnight.
		from = WorkReportsFragment.startOfToday();
		to = WorkReportsFragment.startOfTomorrow();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(true);
    	
    	RoboGuice.getInjector(getActivity()).injectViewMembers(this);
    	this.selectListButton.setOnClickListener(this);
		swipeLayout.setOnRefreshListener(this);
    	swipeLayout.setColorSchemeResources(R.color.refresh1, R.color.refresh2, R.color.refresh3, R.color.refresh4);

    	// twoPane is assigned inside the condition and stays false for any host other than
    	// MainActivity.
    	if (this.getActivity() instanceof MainActivity && (twoPane = ((MainActivity)this.getActivity()).isTwoPane()) == true) {
    		this.getListView().setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
    	}
    	if (twoPane==false) registerForContextMenu(getListView());
		getListView().setOnItemClickListener(this);
		registerForContextMenu(getListView());
		
		// Outside MainActivity, an unbound core service leaves nothing to show, so the host
		// activity is closed.
		if (core.isBound()==false && getActivity() != null && (getActivity() instanceof MainActivity)==false) 
			getActivity().finish();

		// Deferred until the core reaches the ME_AVAILABLE init state, since the lookups below go
		// through the client's caches.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			public void run() {
				// The customer and its group are read from the local caches first and fetched from
				// the server only on a miss; fetch failures are just printed and leave the field
				// null.
				if (StaffLedgerListFragment.this.getArguments()!=null && StaffLedgerListFragment.this.getArguments().containsKey("customerProjectUuid")) 
					customerProject = ((CustomerSqliteCache)core.client().getCustomerCache()).getCustomerProjectByUuid(getArguments().getString("customerProjectUuid"));
				if (StaffLedgerListFragment.this.getArguments()!=null && StaffLedgerListFragment.this.getArguments().containsKey("customerUuid")) {
					getArguments().getString("customerUuid");
					customer = ((CustomerSqliteCache)core.client().getCustomerCache()).getByUuid(getArguments().getString("customerUuid"));
					if (customer == null) try {
						customer = ((CustomerSqliteCache)core.client().getCustomerCache()).fetch(getArguments().getString("customerUuid"));
					} catch (RestClientException e) {
						e.printStackTrace();
					}
					if (customer != null) {
						group = core.client().getGroupCache().getGroupById(customer.getGroupId());
						if (group==null) try {
							group = core.client().getGroupCache().fetch(customer.getGroupUuid());
						} catch (RestClientException e) {
							e.printStackTrace();
						}
					}
				}
				// Without a project nothing can be queried, so the whole view is hidden and no
				// models are built.
				if (customerProject == null) {
					Log.e("CDN.staffLedger", "No project!?");
					StaffLedgerListFragment.this.getView().setVisibility(View.GONE);
					return;
				}
				buildModels();
				reloadList();
				if (scrollPosition > 0) 
					getListView().setSelectionFromTop(scrollPosition, 0);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Subscribing here and unsubscribing in onPause means poller events reach this fragment
		// only while it is resumed.
		Bus.subscribe(this);
		Application.trackScreenView(this);
		// Starts the fetch loop that onPause stops.
		handler.sendEmptyMessage(MESSAGE_FETCH);
	}
	
	@Override
	public void onPause() {
		Bus.unsubscribe(this);
		// The position is kept only when rows exist, so an empty list does not overwrite a saved
		// position with zero.
		if (getListView().getAdapter().getCount() > 0) 
			scrollPosition = getListView().getFirstVisiblePosition();
		handler.removeMessages(MESSAGE_FETCH);
		super.onPause();

	}
	
	@Override
	public void onDestroy() {
		// Pending ticks are cleared here as well, so no delayed fetch fires after destruction.
		handler.removeMessages(MESSAGE_FETCH);
		super.onDestroy();
	}

	@EventHandler
	public void handlePollerUpdate(PollerUpdatedCache pollerUpdatedCache) {
		// Each update sets the poller's focus to users before the entity class is checked.
		pollerUpdatedCache.getPoller().setFocus(User.class);
		// Only user and work report updates affect the rows; updates for other entity classes are
		// ignored.
		if (User.class.equals(pollerUpdatedCache.getEntityClass()) || WorkReport.class.equals(pollerUpdatedCache.getEntityClass())) {
			Log.i("CDN.users","Poller update - reload list");
			StaffLedgerListFragment.this.buildModels();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Items are added only while the core service is bound; onPrepareOptionsMenu repeats the
		// same check.
		if (core==null || core.service()==null) return;
		menu.add(1, MENU_REFRESH, 8, R.string.Update).setIcon(R.drawable.ic_action_refresh).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(1, MENU_ADD, 8, R.string.New).setIcon(R.drawable.ic_action_add).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(1, MENU_SHARE, 40, R.string.Share).setIcon(R.drawable.ic_action_social_share).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (core==null || core.service()==null) return;
		if (menu.findItem(MENU_REFRESH) != null) 
			menu.findItem(MENU_REFRESH).setVisible(refreshing == false);
		if (menu.findItem(MENU_ADD) != null) 
			menu.findItem(MENU_ADD).setVisible(customerProject!=null);
		if (menu.findItem(MENU_SHARE) != null) 
			menu.findItem(MENU_SHARE).setVisible(customerProject!=null);
		// On Lollipop and later the floating button takes over the add action: it copies the
		// item's visibility, and the item itself is then hidden.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) { 
			if (this.addButton != null) 
				this.addButton.setVisibility(menu.findItem(MENU_ADD).isVisible() ? View.VISIBLE : View.GONE);
			menu.findItem(MENU_ADD).setVisible(false);
		}

		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Refresh and add fall through to the superclass result; only share reports the item
			// as handled.
			case (MENU_REFRESH) : 
				new FetchTask().execute();
				break;
			case (MENU_SHARE) :
				Intent shareIntent = new Intent(getActivity(), ShareActivity.class);
				shareIntent.putExtra("staffLedgerProject", customerProject);
				startActivity(shareIntent);
				return true;
			case (MENU_ADD) : 
				checkInUser();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		if (adapterMenuInfo==null) return;
		ViewModel viewModel = (ViewModel)listAdapter.getItem(adapterMenuInfo.position);
		menu.setHeaderTitle(viewModel.name);
		menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_VIEW, 0, R.string.ViewUserDetails);
		// Edit is offered only when the user has reports and the client holds the
		// alter_work_reports permission on the group of the first report.
		if (viewModel.reports.isEmpty()==false && core.client().hasGroupPermission(viewModel.reports.get(0).groupId, "alter_work_reports")==true) 
			menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_EDIT, 0, R.string.StaffLedgerEdit);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() != CONTEXT_MENU_GROUP) return false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		final ViewModel model = (ViewModel)listAdapter.getItem(info.position);
		if (model==null) return false;
		switch (item.getItemId()) {
		case (CONTEXT_MENU_VIEW) : 
			viewUser(model);
			return true;
		case (CONTEXT_MENU_EDIT) : 
			// A single report opens the editor directly; with several, a picker comes first.
			if (model.reports.size()==1) editReport(model.reports.get(0));
			else {
				editReports(model);
			}
			return true;
		default : return super.onContextItemSelected(item);
		}
	}
	
	public StaffLedgerDetailsFragment getDetailsFragment() {
		return detailsFragment;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The details screen needs the customer UUID, so clicks are ignored until the customer has
		// been resolved.
		if (customer == null) return;
		detailsFragment = new StaffLedgerDetailsFragment();
        Bundle arguments = new Bundle();
        // from and to are passed as epoch milliseconds and left out when null, as with the open
        // 'now' span.
        arguments.putLong("userId", models.get(position).userId);
        if (from!=null) 
        	arguments.putLong("from", from.getTime());
        if (to!=null) 
        	arguments.putLong("to", to.getTime());
        arguments.putString("customerProjectUuid", customerProject.getUuid());
        arguments.putString("customerProjectName", customerProject.getName());
        arguments.putString("customerUuid", customer.getUuid());
        detailsFragment.setArguments(arguments);
        // In two-pane layouts the details go into the detail frame beside the list; otherwise they
        // replace the whole content view.
        if (twoPane==true) {
        	getFragmentManager().beginTransaction().replace(R.id.detail_frame, detailsFragment, "staffledgerdetails").commit();        	
        } else {
        	getFragmentManager().beginTransaction().replace(android.R.id.content, detailsFragment, "staffledgerdetails").commit();        	
        }
        
        
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.SelectListButton) {
			selectTimeSpan(); 
		} else if (id == R.id.addButton) {
			checkInUser(); 
		}
		
	}

	/**
	 * Offers a name-to-user-id choice and, on a pick, queues a staff-ledger report for that user
	 * that starts now and has no end time.
	 */
	private void checkInUser() {
		// group is set only when both the customer and its group were resolved; without it, no
		// choice is shown.
		if (group == null) return;
		LinkedHashMap<CharSequence, Long> options = new LinkedHashMap<CharSequence, Long>();
		// The 'me' entry is put again on every pass, but a LinkedHashMap keeps a key at its first
		// position. Other members are added only with the report_for_others permission. Names are
		// the keys, so members with the same display name share one entry.
		for (GroupMembership membership : group.getMembers()) {
			User me = core.client().getMe();
			options.put(getString(R.string.me), me.getId());
			if (core.client().hasGroupPermission(customer.getGroupId(), "report_for_others")==true && 
					core.client().getMe().getId().equals(membership.getUserId())==false) {
				String name = core.service().getCoreClient().getUserCache().getFullName(membership.getUserId());
				// Falls back to the short name when no full name is cached.
				if (name==null) name = core.service().getCoreClient().getUserCache().shortName(membership.getUserId());
				options.put(name, membership.getUserId());
			}
		}
		CoreDialogs.choiceByIdDialog(
				getContext(), 
				getString(R.string.username), 
				options, 
				new CoreDialogs.ChoiceByIdListener() {
			@Override
			public void onSelected(Long optionId) {
				if (optionId != null) {
					// With a start and no end, buildModels treats the user as still checked in, so
					// no out time is shown.
					WorkReport workReport = new WorkReport();
					workReport.setType(WorkReportType.STAFFLEDGER);
					workReport.setUserId(optionId);
					workReport.setWorkDate(new Date());
					workReport.setStartTime(new Date());
					workReport.setCustomer(customer);
					workReport.setCustomerProject(customerProject);
					workReport.setGroupId(customer.getGroupId());
					workReport.setCreatorId(core.client().getMe().getId());
					try {
						// The report is saved through the cache's queue, and a fetch then
						// refreshes the list from the server.
						core.client().getWorkReportCache().queueSave(workReport);
						new FetchTask().execute();
					} catch (RestClientException e) {
						e.printStackTrace();
					}
				}
			}
		}).show();
		
	}

	/**
	 * Option 0 keeps the span open from midnight today up to now; option 1 covers the whole day.
	 */
	private void selectTimeSpan() {
		LinkedHashMap<CharSequence, Integer> options = new LinkedHashMap<CharSequence, Integer>();
		options.put(getString(R.string.StaffLedgerSelectTimeNow), Integer.valueOf(0));
		options.put(getString(R.string.StaffLedgerSelectTimeToday), Integer.valueOf(1));
		CoreDialogs.choiceDialog(
				getActivity(), 
				getString(R.string.TimePeriod), 
				options, 
				new CoreDialogs.ChoiceListener() {
			@Override
			public void onSelected(int optionRef) {
				switch (optionRef) {
				case (0) : 
					from = WorkReportsFragment.startOfToday();
					// A null end makes buildModels use the current time as the end and drop users
					// whose latest report has already ended.
					to = null;
					break;
				case (1) : 
					from = WorkReportsFragment.startOfToday();
					to = WorkReportsFragment.startOfTomorrow();
					break;
				}
				// Models are rebuilt from the cache at once, and again when the fetch finishes.
				buildModels();
				new FetchTask().execute();
			}
		}).show();
		
	}

	private void viewUser(ViewModel model) {
		if (model.userId == null) return;
		Intent intent = new Intent(getActivity(), UserViewPagerActivity.class);
		intent.putExtra("userId", model.userId);
		if (model.name != null) intent.putExtra("userName", model.name);
		startActivity(intent);
	}

	private void editReport(WorkReportListEntry entry) {
		Intent intent = new Intent(getActivity(), WorkReportEditActivity.class);
		intent.putExtra("workReportUuid", entry.uuid);
		intent.putExtra("staffledger", true);
		// The request code is not checked on return; onActivityResult rebuilds the models for any
		// result.
		startActivityForResult(intent, REQUEST_EDIT_WORK_REPORT);
	}
	
	private void editReports(final ViewModel model) {
		LinkedHashMap<CharSequence, Integer> options = new LinkedHashMap<CharSequence, Integer>();
		for (WorkReportListEntry entry : model.reports) {
			// Labels read 'start - end', or just ' - end' when the start is missing. Because
			// labels are the map keys, reports with the same times share one entry, and its value
			// is the index that indexOf finds.
			String label = "";
			if (entry.startTime != null) label = Formatting.date(entry.startTime, new Date(), false);
			if (entry.endTime != null) label += " - " + Formatting.date(entry.endTime, new Date(), false);
			options.put(label, Integer.valueOf(model.reports.indexOf(entry)));
		}
		CoreDialogs.choiceDialog(
				getActivity(), 
				model.name, 
				options, 
				new CoreDialogs.ChoiceListener() {
			@Override
			public void onSelected(int optionRef) {
				editReport(model.reports.get(optionRef));
			}
		}).show();
	}

	@Override
	public void onRefresh() {
		new FetchTask().execute();
	}

	public void reloadList() {
		if (listAdapter !=null) listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rebuilds from the cache so that edits saved in the editor show at once.
		buildModels();
		super.onActivityResult(requestCode, resultCode, data);
	}

	private View getOrCreateView(BaseAdapter adapter, int position,
			View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		// A row is inflated and given its holder only when no recycled view is passed in.
		if (view==null) {
			int id = R.layout.staffledger_listitem;
			view = inflater.inflate(id, parent, false);
			holder = new ViewHolder();
			
			holder.imageView = (ImageView)view.findViewById(R.id.Avatar);
			holder.nameText = (TextView)view.findViewById(R.id.NameText);
			holder.inText = (TextView)view.findViewById(R.id.InText);
			holder.outText = (TextView)view.findViewById(R.id.OutText);
			holder.midText = (TextView)view.findViewById(R.id.MidText);
			view.setTag(holder);
		} 
		else {
			holder = (ViewHolder)view.getTag();
		}
		bindView(view, holder, adapter.getItem(position));
		return view;
	}

	private void bindView(View view, ViewHolder holder, Object item) {
		final ViewModel model = (ViewModel)item;
		holder.nameText.setText(model.name);
		// Null clears the text left over in a recycled row when the user has no start or no end.
		holder.inText.setText(model.startTime != null ? getString(R.string.StaffLedgerListIn) + " " + Formatting.date(model.startTime, new Date(), false) : null);
		holder.outText.setText(model.endTime != null ? getString(R.string.StaffLedgerListOut) + " " + Formatting.date(model.endTime, new Date(), false) : null);
		// With exactly two reports, the middle line shows entry 1's end followed by entry 0's
		// start. For example, if entry 1 ended at 12:00 and entry 0 started at 13:00, it gives the
		// out text with 12:00, then the in text with 13:00. With more reports only the count is
		// shown, such as (3).
		if (model.reports != null && model.reports.size() == 2 && model.reports.get(1).endTime != null && model.reports.get(0).startTime != null) {
			holder.midText.setText(getString(R.string.StaffLedgerListOut) + " " + Formatting.date(model.reports.get(1).endTime, new Date(), false) + 
					"   " + 
					getString(R.string.StaffLedgerListIn) + " " + Formatting.date(model.reports.get(0).startTime, new Date(), false));
		} else if (model.reports != null && model.reports.size() > 1) {
			holder.midText.setText("("+model.reports.size()+")");
		} else {
			holder.midText.setText(null);
		}
		
		if (anyAvatar==true) {
			holder.imageView.setVisibility(View.VISIBLE);
			// Avatars are requested at size 60 through the UserCache URL builder; users without an
			// avatar get the default drawable.
			if (model.avatarUrl != null) 
				imageLoader.displayImage(
							UserCache.buildAvatarUrlForSize(
									core.client().getRestClient(), 
									model.avatarUrl, 
									60), 
							holder.imageView, 
							imageOptions);
			else 
				holder.imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.profile_mm));
		} else {
			holder.imageView.setVisibility(View.GONE);
		}
		// Rows of users whose latest end lies in the past are drawn at half opacity; open or
		// future ends stay fully opaque.
		view.setAlpha(model.endTime != null && model.endTime.getTime() < System.currentTimeMillis() ? 0.5f : 1f);
	}

	/**
	 * Rebuilds models from the local work report cache for the current span, with no network
	 * access; customerProject must already be set, because its id selects the rows.
	 */
	private void buildModels() {
		// A null view means there is no layout yet or any more, and the empty text and span button
		// below need one.
		if (getView()==null) return;
		if (core==null || core.client() == null || core.client().getUserCache() == null) return;
		if (getActivity() !=null && getActivity().getActionBar() != null && customerProject != null)
			getActivity().getActionBar().setSubtitle(customerProject.getName());
		Cursor cursor;
		
		String selection = null;
		// A missing or zero-length span is a single instant: it matches reports that started
		// before that instant and had not ended by it. Both parameters are that instant, which is
		// from, or now when from is missing.
		if ((from==null && to == null) || (from!=null && to!=null && from.getTime()==to.getTime()) ) { 
			String time = Long.toString(from!=null?from.getTime():System.currentTimeMillis());
			selection = "( startTime > 0 and startTime < ? and (endTime is null or endTime = 0 or endTime > ?) )";
			cursor = ((WorkReportSqliteCache)core.client().getWorkReportCache()).getCursor(
					WorkReportCache.WorkReportList.PROJECT, 
					customerProject.getId(), 
					null, 
					true, 
					true, 
					true, 
					true, 
					selection, 
					new String[]{time, time});
		}
		else {
			// Otherwise a report matches if it starts in [start, end), ends in [start, end), or
			// runs across the span. For example, with today 00:00 to 24:00, a report from 22:00
			// yesterday to 02:00 today matches the second clause. An open report has endTime null
			// or 0, so only the first clause can match it. A null to means now.
			String start = Long.toString(from!=null?from.getTime():System.currentTimeMillis());
			String end = Long.toString(to != null ? to.getTime() : System.currentTimeMillis());
			selection = "( (startTime > 0 and startTime >= ? and startTime < ?) or (endTime > 0 and endTime >= ? and endTime < ?) or (startTime > 0 and endTime > 0 and endTime >= ? and startTime < ?) )";
			cursor = ((WorkReportSqliteCache)core.client().getWorkReportCache()).getCursor(
					WorkReportCache.WorkReportList.PROJECT, 
					customerProject.getId(), 
					null, 
					true, 
					true, 
					true, 
					true, 
					selection, 
					new String[]{start, end, start, end, start, end});
		}
		models.clear();
		anyAvatar=false;
		// Maps each user id to its model so that all of one user's entries land in one row; models
		// keeps the cursor's first-seen order.
		HashMap<Long, ViewModel> modelMap = new HashMap<Long, ViewModel>();
		if (cursor.moveToFirst()) {
			do {
				WorkReportListEntry entry = new WorkReportListEntry().fromCursor(cursor);
				// Entries without a user id are skipped.
				if (entry.userId != null) {
					ViewModel model = modelMap.get(entry.userId);
					if (model == null) {
						model = new ViewModel();
						model.userId = entry.userId;
						models.add(model);
						modelMap.put(entry.userId, model);
					}
					// Name and avatar are read again for each entry, so the last read wins.
					model.name = core.client().getUserCache().longName(entry.userId);
					model.avatarUrl = core.client().getUserCache().getAvatarUrl(entry.userId);
					if (model.avatarUrl != null) anyAvatar=true;
					if (entry.type != null && entry.type.equals(WorkReportType.STAFFLEDGER)) {
						model.reports.add(entry);
					}
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		// Aggregates each user: earliest start and latest end. For example, 08:00-12:00 and
		// 13:00-17:00 give 08:00 and 17:00; if the second report had no end, endTime would become
		// null and the user would count as still in.
		for (ViewModel model : models) {
			model.startTime = null;
			model.endTime = null;
			for (WorkReportListEntry entry : model.reports) {
				if (entry.startTime != null && (model.startTime==null || model.startTime.getTime() > entry.startTime.getTime())) model.startTime = entry.startTime;
				if (entry.endTime != null && (model.endTime==null || model.endTime.getTime() < entry.endTime.getTime())) model.endTime = entry.endTime;
			}
			for (WorkReportListEntry entry : model.reports) {
				if (entry.endTime == null && model.endTime != null) model.endTime = null;					
			}
		}
		// For open spans, users who have already checked out are removed, leaving those still in
		// or ending later.
		if (to==null) {
			if (models != null && models.size() > 0) {
				Iterator<ViewModel> it = models.iterator();
				while (it.hasNext()) {
					ViewModel model = it.next();
					if (model.endTime != null && model.endTime.getTime() < new Date().getTime())
						it.remove();
				}
			}
		}
		// models backs the adapter, so a zero count means there are no rows to show.
		if (listAdapter.getCount() == 0) {
			String emptyText = getString(R.string.NoUsersToDisplay);
			((TextView)getView().findViewById(android.R.id.empty)).setText(emptyText);
			((TextView)getView().findViewById(android.R.id.empty)).invalidate();
		}
		// The button label names the span. For example, from today 00:00 to tomorrow 00:00,
		// checked at 15:00, gives 15 hours since from and a 24-hour span, so the today label with
		// the date is used. Other closed spans read 'from to to' with 00:00 times stripped; a span
		// with only from shows the now label alone.
		if ((from == null && to == null)) 
			this.selectListButton.setText(getString(R.string.StaffLedgerSelectTimeNow) + " " + Formatting.date(new Date(), null, false));
		else if (from != null && System.currentTimeMillis() - from.getTime() < (1000 * 60 * 60 * 24) && to != null && to.getTime() - from.getTime() <= (1000 * 60 * 60 * 24)) 
			this.selectListButton.setText(getString(R.string.StaffLedgerSelectTimeToday) + " " + Formatting.datePart(from, null));
		else if (from != null && to != null) 
			this.selectListButton.setText(Formatting.date(from, null, false).replaceAll(" 00:00", "") + " " + getString(R.string.to) + " " + Formatting.date(to, null, false).replaceAll(" 00:00", ""));
		else 
			this.selectListButton.setText(getString(R.string.StaffLedgerSelectTimeNow));

		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Fetches the project's reports for the current span from the server into the local cache,
	 * then rebuilds the list from that cache on the UI thread.
	 */
	private class FetchTask extends BackgroundTask {

		List<WorkReport> reports;
		
		public FetchTask() {
			super(getActivity());
		}

		@Override 
		protected void onPreExecute() {
			super.onPreExecute();
			// The flag hides the refresh item until onPostExecute clears it.
			refreshing = true;
			swipeLayout.setRefreshing(true);
			if (getActivity() != null) 
				getActivity().invalidateOptionsMenu();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (core != null && core.service() != null)
				try {
					// User names are fetched only while the name cache is empty, so the rows can
					// show names.
					if (core.client().getUserCache().getFullNames().isEmpty()) {
						Log.d("CDN.staffLedger", "fetching user names");
						core.client().getUserCache().fetchList();
					}
					Log.d("CDN.staffLedger", "fetching reports");
					// A null bound falls back to today's bounds, so the open 'now' span fetches
					// the whole day.
					reports = core.client().getWorkReportCache().fetchByCustomerProject(
							customerProject.getId(),
							(from!=null)?from:WorkReportsFragment.startOfToday(), 
							(to!=null)?to:WorkReportsFragment.startOfTomorrow()
					);
					// Each fetched report is merged into the local cache, which buildModels reads.
					for (WorkReport report : reports) {
						core.client().getWorkReportCache().merge(report);						
					}
				} catch (Throwable e) {
					// Any failure is logged and stored in the inherited errorMessage;
					// onPostExecute still runs.
					Log.e("CDN.staffLedger", "Exception fetching reports", e);
					this.errorMessage = ErrorMessages.format(getActivity(), R.string.FailedToFetchUsers, e, false);
				}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Models are rebuilt even after a failure, from whatever the cache holds.
			buildModels();
			Log.v("CDN", listAdapter.getCount() + " users");
			refreshing = false;
			swipeLayout.setRefreshing(false);
			if (getActivity() != null) 
				getActivity().invalidateOptionsMenu();
		}
		
	}

}
