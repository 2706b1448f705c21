/*
 * Shows one user's staff-ledger work reports for a customer project as a list, and lets the user
 * add a report, check out, or edit start and end times. The user id, period, project and customer
 * come from the fragment arguments, which are read once the core service reaches ME_AVAILABLE.
 * filterReportList then queries the local work report SQLite cache into reportList, which the
 * anonymous BaseAdapter renders through getOrCreateView and bindView. Swipe refresh runs
 * FetchTask, which fetches the period's reports from the server, merges them into the cache and
 * re-filters. Edits are passed to queueSave on the cache, and the list is then re-filtered from
 * the cache.
 */
package se.talromex;

import android.database.Cursor;
import android.graphics.LightingColorFilter;
import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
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

import roboguice.RoboGuice;
import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;

import se.talromex.common.Formatting;
import se.talromex.common.WorkReportType;
import se.talromex.core.client.cache.UserCache;
import se.talromex.core.client.cache.WorkReportCache;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.restclient.RestClientException;

public class StaffLedgerDetailsFragment extends RoboListFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	/**
	 * 30 * 1000L is 30000 milliseconds, i.e. 30 seconds.
	 */
	public static final long FETCH_INTERVAL = 30 * 1000L;
	/**
	 * Item id shared by onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected.
	 */
	public static final int MENU_ADD = 1002;

	private CoreServiceConnection core;
	/**
	 * Backing list for listAdapter; filterReportList clears and refills it and then notifies the
	 * adapter.
	 */
	private List<WorkReportListEntry> reportList = new ArrayList<WorkReportListEntry>();
	
	/**
	 * Filled by injectMembersWithoutViews in onCreate and used by getOrCreateView to inflate rows.
	 */
	@Inject
	private LayoutInflater inflater;

	/**
	 * The view fields are only filled by injectViewMembers in onViewCreated, so they are null
	 * before that runs.
	 */
	@InjectView(R.id.swipeRefreshLayout)
	SwipeRefreshLayout swipeLayout;

	@InjectView(R.id.Avatar)
	ImageView imageView;

	@InjectView(R.id.NameText)
	TextView nameText;

	/**
	 * Set from the "userId" argument; filterReportList calls userId.toString(), so it must be set
	 * before the list is filtered.
	 */
	private Long userId;
	private Customer customer;
	private CustomerProject customerProject;
	/**
	 * Period bounds from the arguments. When both are null or equal, the list shows reports active
	 * at one moment; otherwise it shows reports overlapping the interval.
	 */
	private Date from;
	private Date to;
	private ImageButton addButton;

	/**
	 * True from FetchTask.onPreExecute until its onPostExecute.
	 */
	private boolean refreshing = false;
	private boolean anyAvatar = false;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions imageOptions;

    /**
     * Caches a row's child views and is stored as the row's tag; getOrCreateView fills the four
     * buttons and midText.
     */
    static class ViewHolder {
    	Button inTimeButton;
        Button outTimeButton;
        Button checkInButton;
        Button checkOutButton;
        TextView midText;
        TextView nameText;
		ImageView imageView;
    }

	/**
	 * Row buttons carry their WorkReportListEntry as tag, set in bindView; a click on a view whose
	 * tag is not an entry does nothing.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.addButton:
			createNewReport();
			return;

		case R.id.InText:
			if (view.getTag() instanceof WorkReportListEntry) {
				WorkReportListEntry entry = (WorkReportListEntry)view.getTag();
				changeStartTime(entry.uuid);
			}
			return;

		case R.id.OutText:
			if (view.getTag() instanceof WorkReportListEntry) {
				WorkReportListEntry entry = (WorkReportListEntry)view.getTag();
				changeEndTime(entry.uuid);
			}
			return;

		case R.id.CheckOutButton:
			if (view.getTag() instanceof WorkReportListEntry) {
				WorkReportListEntry entry = (WorkReportListEntry)view.getTag();
				checkOut(entry.uuid);
			}
			return;

		default:
			break;
		}
	}

	/**
	 * Fetches the period's reports from the server into the cache; the refresh spinner shows from
	 * onPreExecute until onPostExecute re-filters the list.
	 */
	private class FetchTask extends BackgroundTask {
		
		List<WorkReport> reports;

		public FetchTask() {
			super(getActivity());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			refreshing = true;
			swipeLayout.setRefreshing(true);

			if (getActivity() != null) 
				getActivity().invalidateOptionsMenu();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Without a core connection nothing is fetched, but onPostExecute still re-filters
			// from the cache.
			if (core == null) {
				return null;
			}

			if (core.service() != null) {
				try {
					// User names are fetched only while the name cache is empty, so later
					// refreshes skip that request.
					if (core.client().getUserCache().getFullNames().isEmpty()) {
						Log.d("CDN.staffLedger", "fetching user names");

						core.client().getUserCache().fetchList();
					}
					Log.d("CDN.staffLedger", "fetching reports");

					// With no bounds, the period defaults to start of today up to start of
					// tomorrow, as computed by WorkReportsFragment.
					reports = core.client().getWorkReportCache().fetchByCustomerProject(
							customerProject.getId(), 
							(from != null) ? from : WorkReportsFragment.startOfToday(), 
							(to != null) ? to : WorkReportsFragment.startOfTomorrow()
					);

			        // Merging puts the fetched reports into the cache that filterReportList reads;
			        // without it the refresh would not change the list.
			        for (WorkReport report: reports) {
			        	core.client().getWorkReportCache().merge(report);
			        }
				} catch (Throwable e) {
					Log.e("CDN.staffLedger", "Exception fetching reports", e);
					this.errorMessage = ErrorMessages.format(getActivity(), R.string.FailedToFetchUsers, e, false);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Runs even after a failed fetch, so the list still shows what the cache holds.
			filterReportList();

			Log.v("CDN", listAdapter.getCount()+" reports");

			refreshing = false;
			swipeLayout.setRefreshing(false);

			if (getActivity() != null) 
				getActivity().invalidateOptionsMenu();
		}

	}

	/**
	 * True only when hosted in a MainActivity that reports two panes; set in onViewCreated.
	 */
	private boolean twoPane;
	/**
	 * When positive, the list is scrolled to this row after the first fill in onViewCreated.
	 */
	private int scrollPosition;

	@Override
	public void onRefresh() {
		new FetchTask().execute();
	}

	/**
	 * The round floating add button exists only on Lollipop and later; it starts hidden and
	 * onPrepareOptionsMenu decides whether to show it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.staffledger_reportdetails, container, false);

		if (android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			addButton = (ImageButton)view.findViewById(R.id.addButton);
			if (addButton != null) {
				// Round outline for the floating add button
				ViewOutlineProvider outlineProvider = new ViewOutlineProvider() {
					@Override
					public void getOutline(View view, Outline outline) {
						// The oval spans the dimension's diameter in both directions, giving a
						// circular shadow and clip outline.
						int diameter = getResources().getDimensionPixelSize(R.dimen.round_button_diameter);
						outline.setOval(0, 0, diameter, diameter);
					}
				};
				addButton.setOutlineProvider(outlineProvider);
			}
			addButton.setOnClickListener(this);
			addButton.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * The adapter is attached here, before any view exists; it stays empty until filterReportList
	 * fills reportList.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		this.core = Application.getCore();

		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

		setListAdapter(listAdapter);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(true);

		// View injection has to come before the swipeLayout calls below, which would otherwise
		// meet a null field.
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);

		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(R.color.refresh1, R.color.refresh2,
				R.color.refresh3, R.color.refresh4);

		// twoPane is assigned only for a MainActivity host; other hosts keep false and register
		// the context menu.
		if (getActivity() instanceof MainActivity)
			if (this.twoPane = ((MainActivity)getActivity()).isTwoPane()) {
				getListView().setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
			}
		if (!this.twoPane) {
			registerForContextMenu(getListView());
		}
		
		getListView().setOnItemClickListener(this);
		
		registerForContextMenu(getListView());

		// Outside MainActivity, a host whose core service is not bound is closed.
		if (!core.isBound() && getActivity() != null && !(getActivity() instanceof MainActivity)) {
			getActivity().finish();
		}

		// Deferred until the signed-in user is available, since the name, avatar and row
		// permission checks rely on the user cache and getMe.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {

			@Override
			public void run() {
				// "from" and "to" arrive as epoch milliseconds and are turned back into Dates.
				Bundle extras = getArguments();
				if (extras != null) {
					if (extras.containsKey("userId")) {
						userId = extras.getLong("userId");
					}
					if (extras.containsKey("from")) {
						from = new Date();
						from.setTime(extras.getLong("from"));
					}
					if (extras.containsKey("to")) {
						to = new Date();
						to.setTime(extras.getLong("to"));
					}
					if (extras.containsKey("customerProjectUuid")) {
						customerProject = ((CustomerSqliteCache) core.client().getCustomerCache()).getCustomerProjectByUuid(getArguments().getString("customerProjectUuid"));
					}
					if (extras.containsKey("customerUuid")) {
						customer = ((CustomerSqliteCache) core.client().getCustomerCache()).getByUuid(extras.getString("customerUuid"));
					}
				}
		
				// Name and avatar come from the user cache by userId; the avatar URL is built for
				// size 60.
				nameText.setText(core.client().getUserCache().longName(userId));
				String url = core.client().getUserCache().getAvatarUrl(userId);
				imageLoader.displayImage(UserCache.buildAvatarUrlForSize(core.client().getRestClient(), url, 60), imageView, imageOptions );
		
				// filterReportList already notifies the adapter; reloadList notifies it once more.
				filterReportList();
				reloadList();
		
				if (scrollPosition > 0) {
					getListView().setSelectionFromTop(scrollPosition, 0);
				}
			}

		});
	}
	
	/**
	 * getItemId returns 0 for every row.
	 */
	BaseAdapter listAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return reportList.size();
		}

		@Override
		public Object getItem(int position) {
			return reportList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			return getOrCreateView(this, position, convertView, container);
		}


	};

    /**
     * Recycles rows: a new row is inflated and given a ViewHolder tag, while a reused row gets its
     * holder back from the tag.
     */
    private View getOrCreateView(BaseAdapter adapter, int position, View convertView, ViewGroup container) {

    	ViewHolder holder;
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.staffledger_reportedititem, container, false);
          holder = new ViewHolder();

          holder.inTimeButton = (Button) convertView.findViewById(R.id.InText);

          holder.outTimeButton = (Button) convertView.findViewById(R.id.OutText);

          holder.checkInButton = (Button) convertView.findViewById(R.id.CheckInButton);

          holder.checkOutButton = (Button) convertView.findViewById(R.id.CheckOutButton);

          holder.midText = (TextView) convertView.findViewById(R.id.MidText);

          convertView.setTag(holder);
        } else {
          holder = (ViewHolder) convertView.getTag();
        }

        bindView(convertView, holder, adapter.getItem(position));

        return convertView;
    }

	/**
	 * A missing start time shows the check-in button, and a missing end time shows the check-out
	 * button; otherwise the time buttons appear. Time buttons get a click listener and tag only
	 * when the row's user is the signed-in user or the user has "report_for_others" in the
	 * report's group.
	 */
	private void bindView(View view, ViewHolder holder, Object item) {
        WorkReportListEntry report = (WorkReportListEntry)item;


		if (report.startTime != null) {
			// Label text plus the time, formatted by Formatting.date relative to the current date.
			holder.inTimeButton.setText(report.startTime != null ? getString(R.string.StaffLedgerListIn)+" "+Formatting.date(report.startTime, new Date(), false) : null);

			if (core.client().getMe().getId().equals(report.userId) || core
					.client().hasGroupPermission(report.groupId, "report_for_others"))  {
				holder.inTimeButton.setOnClickListener(this);
				holder.inTimeButton.setTag(report);
			}

			holder.inTimeButton.setVisibility(View.VISIBLE);
			holder.checkInButton.setVisibility(View.GONE);

            holder.checkInButton.getBackground()
                    .setColorFilter(new LightingColorFilter(0x66666666, 0xaac05400));
		} else {
			holder.inTimeButton.setVisibility(View.GONE);
			holder.checkInButton.setVisibility(View.VISIBLE);
			holder.checkInButton.setOnClickListener(this);
			holder.checkInButton.setTag(report);
		}

		if (report.endTime != null) {
			holder.outTimeButton.setText(report.endTime != null ? getString(R.string.StaffLedgerListOut)+" "+Formatting.date(report.endTime, new Date(), false) : null);

			if (core.client().getMe().getId().equals(report.userId) || core
					.client().hasGroupPermission(report.groupId, "report_for_others"))  {
				holder.outTimeButton.setOnClickListener(this);
				holder.outTimeButton.setTag(report);
			}

			holder.outTimeButton.setVisibility(View.VISIBLE);
			holder.checkOutButton.setVisibility(View.GONE);
		} else {
			holder.outTimeButton.setVisibility(View.GONE);
			holder.checkOutButton.setVisibility(View.VISIBLE);

            holder.checkOutButton.getBackground().setColorFilter(
                    new LightingColorFilter(0x66666666, 0xaac05400)
            );

			holder.checkOutButton.setOnClickListener(this);
			holder.checkOutButton.setTag(report);
		}

		// Finished reports are dimmed
		view.setAlpha((report.endTime != null && report.endTime.getTime() < System.currentTimeMillis()) ? 0.5f : 1f);
	}

	/**
	 * Takes the report from the cache, or fetches it from the server if absent; it returns
	 * silently if neither yields one. On OK, the picked value becomes both the work date and the
	 * start time.
	 */
	private void changeStartTime(String uuid) {
		WorkReport report = core.client().getWorkReportCache().getByUuid(uuid);
		if (report == null) {
			try {
				report = core.client().getWorkReportCache().fetch(uuid);
			} catch (RestClientException e) {
				e.printStackTrace();
			}
		}

		if (report == null) return;
		
		final WorkReport finalReport = report;
		
		CoreDialogs.showTimePickDialog(getContext(), R.string.StartTime, null, report.getStartTime(), new CoreDialogs.DateDialogListener() {
			
			@Override
			public void onOK(Date date, boolean allDay) {
				finalReport.setWorkDate(date);
				finalReport.setStartTime(date);
				try {
					core.client().getWorkReportCache().queueSave(finalReport);
				} catch (RestClientException e) {
					e.printStackTrace();
				}
				
				filterReportList();
			}
		});
	}

	/**
	 * Same lookup as changeStartTime, but OK changes only the end time.
	 */
	private void changeEndTime(String uuid) {
		WorkReport report = core.client().getWorkReportCache().getByUuid(uuid);
		if (report == null) {
			try {
				report = core.client().getWorkReportCache().fetch(uuid);
			} catch (RestClientException e) {
				e.printStackTrace();
			}
		}

		if (report == null) return;
		
		final WorkReport finalReport = report;
		
		CoreDialogs.showTimePickDialog(getContext(), R.string.EndTime, null, report.getEndTime(), new CoreDialogs.DateDialogListener() {
			
			@Override
			public void onOK(Date date, boolean allDay) {
				finalReport.setEndTime(date);
				try {
					core.client().getWorkReportCache().queueSave(finalReport);
				} catch (RestClientException e) {
					e.printStackTrace();
				}
				
				filterReportList();
			}
		});
	}
	
	/**
	 * Ends the report at the current moment without a dialog, then re-filters so the row shows its
	 * out time.
	 */
	private void checkOut(String uuid) {
		WorkReport report = core.client().getWorkReportCache().getByUuid(uuid);
		if (report == null) {
			try {
				report = core.client().getWorkReportCache().fetch(uuid);
			} catch (RestClientException e) {
				e.printStackTrace();
			}
		}

		if (report == null) return;
		
		report.setEndTime(new Date());
		try {
			core.client().getWorkReportCache().queueSave(report);
		} catch (RestClientException e) {
			e.printStackTrace();
		}
		
		filterReportList();
	}

    /**
     * Builds a STAFFLEDGER report for the displayed user that starts now. The creator is the
     * signed-in user and the group comes from customer, so customer must have been set from the
     * arguments. The FetchTask afterwards reloads and re-filters the list.
     */
    private void createNewReport() {
    	WorkReport report = new WorkReport();
    	
    	report.setType(WorkReportType.STAFFLEDGER);
    	report.setUserId(userId);
    	report.setWorkDate(new Date());
    	report.setStartTime(new Date());
    	report.setCustomerProject(customerProject);
    	report.setCustomer(customer);
    	report.setCustomerProject(customerProject);
    	report.setGroupId(customer.getGroupId());
    	report.setCreatorId(core.client().getMe().getId());
    	
		try {
			core.client().getWorkReportCache().queueSave(report);
		} catch (RestClientException e) {
			e.printStackTrace();
		}

		new FetchTask().execute();
	}

    /**
     * Returns without a view or user cache. When both bounds are null or equal, it lists the
     * user's reports active at that moment (or now); otherwise it lists reports overlapping the
     * interval.
     */
    private void filterReportList() {
    	if (getView() == null) return;
    	if (core == null || core.client() == null || core.client().getUserCache() == null) return;
        // && binds tighter than ||, so this reads as (both null) or (both set and equal).
        if (this.from == null && this.to == null || (this.from != null && this.to != null && this.from.getTime() == this.to.getTime())) {
            // Reports active at the given moment
            Cursor c = ((WorkReportSqliteCache)core.client().getWorkReportCache()).getCursor(WorkReportCache.WorkReportList.PROJECT, customerProject.getId(), null, true, true, true, true, "( userId = ? and startTime > 0 and startTime < ? and (endTime is null or endTime = 0 or endTime > ?) )", new String [] {userId.toString(), Long.toString((this.from != null) ? this.from.getTime() : System.currentTimeMillis()), Long.toString((this.from != null) ? this.from.getTime() : System.currentTimeMillis())});
            // The query above keeps a report when it started before the moment and has no end or
            // ends after it; e.g. at moment 1000, start 500 with end 0 is kept, and start 500 with
            // end 900 is not.
            reportList.clear();
            
            if (c.moveToFirst()) {
                do {
                	WorkReportListEntry entry = new WorkReportListEntry().fromCursor(c);
                	// The cursor can return other report types, so only STAFFLEDGER entries are
                	// kept.
                	if (entry.type != null && entry.type.equals(WorkReportType.STAFFLEDGER)) 
                    	reportList.add(entry);
                } while (c.moveToNext());
            }
            c.close();
        } else {
            // Reports overlapping the interval
            Cursor c = ((WorkReportSqliteCache)core.client().getWorkReportCache()).getCursor(WorkReportCache.WorkReportList.PROJECT, customerProject.getId(), null, true, true, true, true, "( userId = ? and ((startTime > 0 and startTime >= ? and startTime < ?) or (endTime > 0 and endTime >= ? and endTime < ?) or (startTime > 0 and endTime > 0 and endTime >= ? and startTime < ?)) )", new String [] {userId.toString(), Long.toString((this.from != null) ? this.from.getTime() : System.currentTimeMillis()), Long.toString((this.to != null) ? this.to.getTime() : System.currentTimeMillis()), Long.toString((this.from != null) ? this.from.getTime() : System.currentTimeMillis()), Long.toString((this.to != null) ? this.to.getTime() : System.currentTimeMillis()), Long.toString((this.from != null) ? this.from.getTime() : System.currentTimeMillis()), Long.toString((this.to != null) ? this.to.getTime() : System.currentTimeMillis()) });
            // The query above keeps reports starting in [from, to), ending in [from, to), or
            // spanning the interval. For from=100 and to=200: start 150 is kept, end 150 is kept,
            // start 50 with end 250 is kept, and start 50 with no end is not. A missing bound is
            // replaced by the current time.
            reportList.clear();

            if (c.moveToFirst()) {
                do {
                	WorkReportListEntry entry = new WorkReportListEntry().fromCursor(c);
                	if (entry.type != null && entry.type.equals(WorkReportType.STAFFLEDGER)) 
                    	reportList.add(entry);
                } while (c.moveToNext());
            }
            c.close();
        }       

        // Runs after either branch so the ListView redraws from the refilled reportList.
        listAdapter.notifyDataSetChanged();
	}

	/**
	 * Only redraws the current reportList; it does not query the cache again.
	 */
	public void reloadList() {
		if (listAdapter != null) 
			listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds nothing until the service exists; FetchTask invalidates the menu, so the item
		// appears on a later rebuild.
		if (core == null || core.service() == null) return;

		menu.add(1, MENU_ADD, 8, R.string.New).setIcon(R.drawable.ic_action_add).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		if (core == null || core.service() == null) return;

		if (menu.findItem(MENU_ADD) != null) {
			menu.findItem(MENU_ADD).setVisible(true);
		}

		// From Lollipop on, the item's visibility moves to the floating add button and the action
		// bar item is hidden.
		if (android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			if (addButton != null) {
				addButton.setVisibility(menu.findItem(MENU_ADD).isVisible() ? View.VISIBLE : View.GONE);
			}
			menu.findItem(MENU_ADD).setVisible(false);
		}
	}

	/**
	 * Creates the report and still returns the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ADD:
			createNewReport();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Row clicks do nothing; editing goes through the buttons inside each row.
	 */
	@Override
	public void onItemClick(AdapterView<?> a, View view, int position, long id) {
	}  

}
