/*
 * Shows a job order's events newest first. onStart waits until the core reaches ME_AVAILABLE, then
 * resolves the job order from the arguments: a serialized object, a uuid, or a positive id looked
 * up in the cache. When none is found it fetches the order in the background, then asks the parent
 * fragment for an update. The adapter reads the jobOrder field live, and updateViews sorts its
 * events and refreshes the list.
 */
package se.talromex;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreFormatting;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import roboguice.RoboGuice;
import roboguice.fragment.RoboListFragment;

import se.talromex.common.Formatting;
import se.talromex.core.client.cache.JobOrderCache;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.JobOrderEvent;
import se.talromex.restclient.RestClientException;

public class JobOrderEventsViewFragment extends RoboListFragment {
	
	private CoreServiceConnection core;
	private JobOrderCache cache;
	/**
	 * Row source for the adapter; set by updateJobOrder, the argument lookup or the background
	 * fetch.
	 */
	private JobOrder jobOrder;
	/**
	 * Must be set with setParentFragment before a background fetch completes, as onPostExecute
	 * calls it.
	 */
	private JobOrderViewPagerFragment parentFragment;

	public static JobOrderEventsViewFragment newInstance() {
		JobOrderEventsViewFragment fragment = new JobOrderEventsViewFragment();
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

		core = Application.getCore();
	}
	
	@Override 
	public void onStart() {
		super.onStart();

		// Closes the activity when the core is not bound and the host is not MainActivity, but
		// still registers the init callback below.
		if (!core.isBound() && getActivity()!=null && !(getActivity() instanceof MainActivity))
			getActivity().finish();

		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			@Override
			public void run() {
				// Assigned before the isAdded check so the cache is available even if the fragment
				// has been detached.
				cache = core.client().getJobOrderCache();
				if (!isAdded())
					return;

				if (getArguments() != null) {
					String uuid;
					// An order already held, e.g. from updateJobOrder, is kept rather than looked
					// up again.
					if (jobOrder == null) {
						Bundle arguments = getArguments();
						if (arguments.containsKey("jobOrder")) {
							jobOrder = (JobOrder) arguments.getSerializable("jobOrder");
							if (jobOrder != null) {
								uuid = jobOrder.getUuid();
							}
						}
						if (jobOrder == null && arguments.containsKey("jobOrderUuid")) {
							uuid = arguments.getString("jobOrderUuid");
							jobOrder = cache.getByUuid(uuid);
						}
						// getLong returns 0 for a missing key, so this path needs a positive id.
						if (jobOrder == null && arguments.getLong("jobOrderId") > 0) {
							jobOrder = cache.getById(arguments.getLong("jobOrderId"));
							if(jobOrder!=null) uuid = jobOrder.getUuid();
						}
					}

					if (jobOrder == null) {
						new BackgroundTask(getActivity()) {
							@Override
							protected Void doInBackground(Void... params) {
								try {
									// Like the cache lookup, prefers the uuid over the id.
									if (getArguments().containsKey("jobOrderUuid"))
										jobOrder = core.client().getJobOrderCache().fetch(getArguments().getString("jobOrderUuid"));
									else if (getArguments().containsKey("jobOrderId"))
										jobOrder = core.client().getJobOrderCache().fetch(getArguments().getLong("jobOrderId"));
								} catch (RestClientException e) {
									errorMessage = ErrorMessages.format(getActivity(), R.string.Failed, e, false);
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void results) {
								super.onPostExecute(results);

								// Shows the fetched order at once and also requests a fresher
								// copy; cancelling that request finishes the activity.
								if (errorMessage == null && jobOrder != null) {
									parentFragment.requestJobOrderUpdateWithDialog(jobOrder.getUuid(), JobOrderEventsViewFragment.this.getString(R.string.PleaseWait), new Runnable() {
										@Override public void run() {
											updateViews();
										}
									}, new DialogInterface.OnCancelListener() {
										@Override public void onCancel(DialogInterface dialog) {
											if (getActivity() != null)
												getActivity().finish();
										}
									});
									updateViews();
								} else if (getActivity() != null && !(getActivity() instanceof MainActivity)) {
									// A failed or empty fetch closes a standalone host;
									// MainActivity stays open.
									getActivity().finish();
								}
							}
						}.progressDialog(getString(R.string.FetchingDetails)).onCancel(new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {
								if (getActivity() != null && !(getActivity() instanceof MainActivity))
									getActivity().finish();
							}
						}).execute();
					}
				}

				// The adapter is set even while a fetch is pending; it reports zero rows until
				// jobOrder is set.
				getListView().setStackFromBottom(false);
				setListAdapter(jobOrderEventAdapter);
				updateViews();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_job_order_detail_event, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);
	}

	public void updateJobOrder(JobOrder jobOrder) {
		this.jobOrder=jobOrder;
		updateViews();
	}

	public void updateViews() {
		// A no-op while detached or hidden, so onStart calls it again once the view is set up.
		if (!isAdded() || !isVisible())
			return;

		if(jobOrder!=null && jobOrder.getEvents()!=null) {
			// Sorts the order's own list in place by descending timestamp, e.g. events at 10:00
			// and 12:00 list the 12:00 one first.
			Collections.sort(jobOrder.getEvents(),new Comparator<JobOrderEvent>() {
				@Override public int compare(JobOrderEvent lhs,JobOrderEvent rhs) {
					return rhs.getEventTimeStamp().compareTo(lhs.getEventTimeStamp());
				}
			});

			jobOrderEventAdapter.notifyDataSetChanged();
		}
	}
	
	private BaseAdapter jobOrderEventAdapter=new BaseAdapter() {
		@Override public int getCount() {
			// Zero rows when there is no job order or no event list, which keeps the other methods
			// from being called.
			return jobOrder!=null && jobOrder.getEvents()!=null ? jobOrder.getEvents().size() : 0;
		}

		@Override public Object getItem(int position) {
			return jobOrder.getEvents().get(position);
		}

		@Override public long getItemId(int position) {
			JobOrderEvent event=jobOrder!=null && jobOrder.getEvents()!=null ? jobOrder.getEvents().get(position) : null;
			return event!=null && event.getId()!=null ? event.getId() : 0;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			JobOrderEvent event=jobOrder.getEvents().get(position);

			if (convertView==null)
				convertView=View.inflate(getActivity(), R.layout.jobevents_listitem, null);

			// Capitalizes the type and appends "d", e.g. "CREATE" becomes "Created"; the type must
			// be non-empty.
			String contentText=event.getType().substring(0,1)+event.getType().substring(1).toLowerCase()+"d";
			// Prefixes the user's name, or the "me" wording, only when the event has a user, then
			// the date formatted relative to now.
			String timeText=(event.getUserId()!=null ? (CoreFormatting.userNameOrMe(event.getUserId(), getActivity(), core.client())+" ") : "")+Formatting.date(event.getEventTimeStamp(),new Date(),true);

			((TextView) convertView.findViewById(R.id.MissionEventContentText)).setText(contentText);
			((TextView) convertView.findViewById(R.id.MissionEventTimeText)).setText(timeText);
			convertView.findViewById(R.id.MissionEventStatusBox).setBackgroundColor(colorForState(event.getNewState()));

			return convertView;
		}
		
		// A null state gives opaque black, each listed state a half-transparent tint (alpha 128),
		// and any other value half-transparent white.
		public int colorForState(JobOrder.State state) {
			if(state==null)
				return Color.argb(255,0,0,0);
			switch(state) {
			case PUBLISHED: return Color.argb(128,186,218,239);
			case SCHEDULED: return Color.argb(128,228,228,228);
			case ACTIVE: return Color.argb(128,227,227,161);
			case DELIVERED: return Color.argb(128,165,208,154);
			case CANCELED: return Color.argb(128,208,181,175);
			case INACTIVE: return Color.argb(128,196,196,196);
			}
			return Color.argb(128,255,255,255);
		}
	};

	public void setParentFragment(JobOrderViewPagerFragment parentFragment) {
		this.parentFragment=parentFragment;
	}
}
