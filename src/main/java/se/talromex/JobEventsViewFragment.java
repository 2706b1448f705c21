/*
 * Shows one job's event history as a list in reverse of its stored order, one row per event with a
 * state colour, a title, the user and the time. The job comes from saved state, from the fragment
 * arguments (object, uuid or id) or, when the cache lacks it, from an update requested through the
 * parent pager fragment. Loading waits until the core reports the current user is available. The
 * adapter reads the job field on every call, so updateJob and updateViews only need to swap the
 * job and notify.
 */
package se.talromex;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

import net.talromex.android.core.CoreFormatting;
import net.talromex.android.core.CoreService.InitState;
import net.talromex.android.core.CoreService.InitStateRunnable;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;

import roboguice.RoboGuice;
import roboguice.fragment.RoboListFragment;

import se.talromex.common.Formatting;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobEvent;

public class JobEventsViewFragment extends RoboListFragment {

	/**
	 * Core connection; its client supplies the job cache, user names and translations.
	 */
	private CoreServiceConnection core;
	private JobCache cache;

	/**
	 * Stored in onCreateView; rows can only be created after that call.
	 */
	private LayoutInflater inflater;
	private Job job;
	private JobViewPagerFragment parentFragment;
	private static final int MESSAGE_TIMED_TASK = 1;

	/**
	 * Sets the same parent field as setParentFragment; one of them must be called before onStart
	 * needs a job update.
	 */
	public void FragmentSetParent(JobViewPagerFragment parent) {
		parentFragment = parent;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.jobevents, container, false);

		// store the inflater for creating list item views
		this.inflater = inflater;

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		this.core = Application.getCore();

		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

		// A fresh start clears job so it is looked up from the arguments in onStart.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("job")) {
				job = (Job) savedInstanceState.getSerializable("job");
			}
		} else {
			job = null;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);
		
		// Without a bound core the hosting activity closes, unless it is MainActivity.
		if(! core.isBound() && getActivity()!=null && !(getActivity() instanceof MainActivity)){
			getActivity().finish();
		}
		
		// The body runs once the core reaches ME_AVAILABLE, which may be after onStart returns.
		core.runOnInitState(new InitStateRunnable(InitState.ME_AVAILABLE) {
			
			@Override
			public void run() {
				cache = core.client().getJobCache();
				
				// A fragment detached by then skips all view work.
				if(!isAdded()){
					return;
				}
				
				if (getArguments() != null) {
					String uuid = null;

					// Lookup order: a full job object, then a uuid looked up in the cache, then a
					// positive id looked up in the cache.
					if (job == null) {
						Bundle b = getArguments();

						if (b.containsKey("job")) {
							job = (Job) b.getSerializable("job");
							uuid = job.getUuid();
						} else if (b.containsKey("jobUuid")) {
							uuid = b.getString("jobUuid");
							job = cache.getByUuid(uuid);
						} else if (b.getLong("jobId") > 0) {
							job = cache.getById(b.getLong("jobId"));
							uuid = job != null ? job.getUuid() : null;
						}
					}

					// Not found: a placeholder job with just the uuid, possibly null, is kept
					// while the parent fetches it; cancelling that wait closes the activity.
					if (job==null) {
						job = new Job();
						job.setUuid(uuid);
						
						parentFragment.requestJobUpdateWithDialog(job.getUuid(), getString(R.string.PleaseWait), new Runnable() {

							@Override
							public void run() {
								updateViews();
							}
						}, new OnCancelListener(){
							@Override
							public void onCancel(DialogInterface arg0) {
								if(getActivity()!=null){
									getActivity().finish();
								}
							}
						});
					}
				}
				
				getListView().setStackFromBottom(false);
				
				setListAdapter(eventsAdapter);
				updateViews();
			}
		});
	}


	private BaseAdapter eventsAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			if (job != null && job.getEvents() != null) {
				return job.getEvents().size();
			} else {
				return 0;
			}
		}
		

		@Override
		public Object getItem(int pos) {
			// Positions run backwards through the list: with 3 events, position 0 shows index 2
			// and position 2 shows index 0.
			return job.getEvents().get(getCount()-pos-1);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			if (v == null) {
				// Only a missing view is inflated; recycled rows are reused and fully rebound.
				v = JobEventsViewFragment.this.createView(parent);
			}
			bindView(v, getItem(pos));

			return v;
		}
	};

	
	private void updateViews() {
		eventsAdapter.notifyDataSetChanged();
	}

	private View createView(ViewGroup parent) {
		return inflater.inflate(R.layout.jobevents_listitem, parent, false);
	}

	private void bindView(View view, Object o) {
		JobEvent event = (JobEvent)o;
		TextView contentText = (TextView) view
				.findViewById(R.id.MissionEventContentText);

		RelativeLayout statusBox = (RelativeLayout)view
				.findViewById(R.id.MissionEventStatusBox);

		// Events without a new state get a transparent box so a recycled row does not keep an old
		// colour.
		if(event.getNewState() != null){
			statusBox.setBackgroundColor(JobsFragment.colorForState(event.getNewState()));
		} else {
			statusBox.setBackgroundColor(Color.TRANSPARENT);
		}
		
		String title = Translations.jobEventTitle(getActivity(), event, job, core.client());

		// A non-empty comment is appended to the title as "title: comment".
		if(event.getComment() != null && event.getComment().length() > 0){
			title+=": "+event.getComment();
		}

		contentText.setText(title);

		TextView timeText = (TextView) view
				.findViewById(R.id.MissionEventTimeText);
		
		// Shows the user name (or "me" form) followed by the date relative to now; events without
		// a user show only the date.
		String detail = "";
		if(event.getUserId()!=null){
			detail+=CoreFormatting.userNameOrMe(event.getUserId(), getActivity(), core.client())+" ";
		}
		
		detail += Formatting.date(event.getEventTimeStamp(), new Date(), true);
		
		timeText.setText(detail);
        // Internal events get a translucent grey background and all others opaque white, which
        // also resets recycled rows.
        view.setBackgroundColor(event.isInternal() ? 0xaadddddd : 0xffffffff);
	}

	/**
	 * Replaces the shown job and refreshes the list, which rereads the new job's events.
	 */
	public void updateJob(Job job) {
		this.job = job;
		updateViews();
	}
	
	public void setParentFragment(JobViewPagerFragment parentFragment){
		this.parentFragment=parentFragment;
	}
}
