/*
 * Draws one row of an upcoming-jobs list from a JobListEntry and opens the job's detail pager when
 * the info button is tapped. The constructor takes the core connection from Application, fills in
 * the row through updateViews, and then wires up the button. updateViews hides the whole row when
 * the entry is null. Otherwise it formats the start time relative to today and sets the title,
 * subtitle and job number. It colours the row by state, highlights late jobs and shows or reserves
 * the priority icon.
 */
package se.talromex.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;
import net.talromex.android.core.cache.JobListEntry;
import net.talromex.android.core.view.CustomCompositeView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.Application;
import se.talromex.JobViewPagerActivity;
import se.talromex.JobsFragment;
import se.talromex.WorkReportsFragment;
import se.talromex.common.Formatting;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.entities.Group;

@ContentView(R.layout.job_upcoming_view)
public class UpcomingJobView extends CustomCompositeView {
	
	private JobListEntry job;
	/**
	 * When true, a job without a priority icon still keeps an empty, visible icon slot.
	 */
	private boolean usePriority;
	
	@InjectView(androidx.media.R.id.title)
	TextView titleText;
	@InjectView(R.id.subtitle)
	TextView subtitleText;
	@InjectView(androidx.media.R.id.time)
	TextView timeText;
	@InjectView(R.id.priorityIcon)
	ImageView priorityIcon;
	@InjectView(R.id.innerLayout)
	LinearLayout innerLayout;
	@InjectView(R.id.separator)
	View separator;
	@InjectView(R.id.noText)
	TextView noText;
	@InjectView(R.id.statusText)
	TextView statusText;
	@InjectView(R.id.infoButton)
	ImageButton infoButton;
	
	private CoreServiceConnection core;
	
	public UpcomingJobView(Context context, JobListEntry job, boolean usePriority) {
		super(context);
		
		this.job = job;
		this.usePriority = usePriority;
		
		core = Application.getCore();
		updateViews();
		
		infoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The detail screen receives both the numeric id and the uuid of the job as
				// extras.
				Intent intent = new Intent(getContext(), JobViewPagerActivity.class);
				intent.putExtra("jobId", job.getId());
				intent.putExtra("jobUuid", job.getUuid());
				
				// From an Activity, the detail screen opens with a scale-up animation that starts
				// from this row's measured bounds. Any other context launches it without an
				// animation.
				if(getContext() instanceof Activity) {
					ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(UpcomingJobView.this, 0, 0, UpcomingJobView.this.getMeasuredWidth(), UpcomingJobView.this.getMeasuredHeight());
					ActivityCompat.startActivity((Activity) UpcomingJobView.this.getContext(), intent, options.toBundle());
				} else {
					getContext().startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Accepts the listener and ignores it; no state view is added.
	 */
	public void addStateView(JobStateView.OnStateUpdateListener onStateUpdateListener) {
		/* Don't use */
	}
	
	public void hideSeparator() {
		separator.setVisibility(View.GONE);
	}
	
	public void updateViews() {
		
		if(job != null) {
			
			setVisibility(View.VISIBLE);
			
			// The day boundaries form half-open ranges. Example: if today starts Monday 00:00,
			// then dateEnd is Tuesday 00:00, dateTomorrow is Wednesday 00:00 and dateNextWeek is
			// next Monday 00:00. The weekday branches therefore cover Wednesday through Sunday.
			Date dateStart = WorkReportsFragment.startOfToday();
			Date dateEnd = WorkReportsFragment.startOfTomorrow();
			Date dateYesterdayStart = WorkReportsFragment.startOfYesterday();
			Date dateTomorrow = new Date(dateEnd.getTime() + 24 * 60 * 60 * 1000);
			Date dateNextWeek = new Date(dateStart.getTime() + 7 * 24 * 60 * 60 * 1000);
			
			// Resets the style first so bold or red text from an earlier call does not carry over.
			timeText.setTypeface(Typeface.DEFAULT);
			timeText.setTextColor(Color.BLACK);
			if(job.getStartTime() != null) {
				String startTimeText;
				// All-day jobs show only a day: Today, Tomorrow, Yesterday, a weekday name, or the
				// date part. Timed jobs have no "Today" label, so a timed job today falls through
				// to the full Formatting.date text.
				if(job.isAllDay()) {
					if(job.getStartTime().getTime() >= dateStart.getTime() && job.getStartTime().getTime() < dateEnd.getTime()) {
						startTimeText = getResources().getString(R.string.Today);
					} else if(job.getStartTime().getTime() >= dateEnd.getTime() && job.getStartTime().getTime() < dateTomorrow.getTime()) {
						startTimeText = getResources().getString(R.string.Tomorrow);
					} else if(job.getStartTime().getTime() >= dateYesterdayStart.getTime() && job.getStartTime().getTime() < dateStart.getTime()) {
						startTimeText = getResources().getString(R.string.Yesterday);
					} 
					//show weekday for next week
					else if(job.getStartTime().getTime() >= dateTomorrow.getTime() && job.getStartTime().getTime() < dateNextWeek.getTime()) {
						// "cccc" gives the full standalone weekday name in the default locale, for
						// example "Friday".
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("cccc");
						startTimeText = simpleDateFormat.format(job.getStartTime());
					}
					else { // Other dates: date part only
						String startTime = Formatting.date(job.getStartTime(), new Date(), false);
						// Keeps only the text before the first space of the formatted date,
						// dropping the rest.
						startTimeText = startTime.split(" ")[0];
					}
				} 
				else {
					if(job.getStartTime().getTime() >= dateEnd.getTime() && job.getStartTime().getTime() < dateTomorrow.getTime()) { // Tomorrow
						// The leading space in the pattern separates the label from the time,
						// giving for example "Tomorrow 14:30".
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat(" HH:mm");
						startTimeText = getResources().getString(R.string.Tomorrow) + simpleDateFormat.format(job.getStartTime());
					}
					else if(job.getStartTime().getTime() >= dateYesterdayStart.getTime() && job.getStartTime().getTime() < dateStart.getTime()) // Yesterday
					{
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat(" HH:mm");
						startTimeText = getResources().getString(R.string.Yesterday) + simpleDateFormat.format(job.getStartTime());
					}
					//show weekday for next week
					else if(job.getStartTime().getTime() >= dateTomorrow.getTime() && job.getStartTime().getTime() < dateNextWeek.getTime()) {
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("cccc HH:mm");
						startTimeText = simpleDateFormat.format(job.getStartTime());
					} else { // Other dates: full date and time
						startTimeText = Formatting.date(job.getStartTime(), new Date(), false);
					}
				}
				
				timeText.setText(startTimeText);
				// INVISIBLE rather than GONE keeps the time slot's space in the row even when the
				// text is empty.
				timeText.setVisibility(timeText.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
			} else {
				timeText.setText("");
				timeText.setVisibility(View.INVISIBLE);
				// Without a start time, the padding is also removed so the empty slot takes up
				// less space.
				timeText.setPadding(0, 0, 0, 0);
			}
			
			titleText.setText(job.getTitleExtended());
			subtitleText.setText(job.subTitle);
			// Fall back to the second subtitle when the first is empty
			if(subtitleText.length() == 0) {
				subtitleText.setText(job.subTitle2);
			}
			
			Group group = job.getGroupId() != null ? core.client().getGroupCache().getGroupById(job.getGroupId()) : null;
			// A group prefix "AB" and job number 42 give "#AB42". Without a group or prefix the
			// result is "#42", and without a job number the text is empty.
			noText.setText(job.getJobNo() != null ? "#" + (group != null && group.getPrefix() != null ? group.getPrefix() : "") + job.getJobNo() : "");
			titleText.setTextColor(Color.BLACK);
			titleText.setTypeface(Typeface.DEFAULT);
			timeText.setTextColor(Color.BLACK);
			timeText.setTypeface(Typeface.DEFAULT);
			
			// When myState is set, the background, lateness check and status text come from it.
			// Otherwise they come from the job's overall state and late(). In both cases ASSIGNED
			// uses a drawable instead of a flat colour.
			if(job.myState != null) {
				if(WorkResourceState.ASSIGNED.equals(job.myState)) {
					innerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_assigned_job));
				} else {
					innerLayout.setBackgroundColor(JobsFragment.colorForResourceState(job.myState));
				}
				// A late job gets bold text in the state_late colour for both the title and the
				// time.
				if(job.iAmLate()) {
					titleText.setTextColor(getContext().getResources().getColor(R.color.state_late));
					titleText.setTypeface(Typeface.DEFAULT_BOLD);
					timeText.setTypeface(Typeface.DEFAULT_BOLD);
					timeText.setTextColor(getResources().getColor(R.color.state_late));
				}
				statusText.setText(Translations.jobResourceState(getContext(), job.myState));
			} else {
				if(WorkState.ASSIGNED.equals(job.getState())) {
					innerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_assigned_job));
				} else {
					innerLayout.setBackgroundColor(JobsFragment.colorForState(job.getState()));
				}
				if(job.late()) {
					titleText.setTextColor(getContext().getResources().getColor(R.color.state_late));
					titleText.setTypeface(Typeface.DEFAULT_BOLD);
					timeText.setTypeface(Typeface.DEFAULT_BOLD);
					timeText.setTextColor(getResources().getColor(R.color.state_late));
				}
				statusText.setText(Translations.jobState(getContext(), job.getState()));
			}
			
			Drawable drawable = JobsFragment.getPriorityIcon(getResources(), job.getPriority());
			
			// The icon is shown only when there is a priority and a matching drawable. Otherwise
			// it is cleared and then either kept VISIBLE as empty space when usePriority is set,
			// or set to GONE.
			if(job.getPriority() != null && drawable != null) {
				priorityIcon.setImageDrawable(drawable);
				priorityIcon.setVisibility(View.VISIBLE);
			} else {
				priorityIcon.setImageDrawable(null);
				priorityIcon.setVisibility(usePriority ? View.VISIBLE : View.GONE);
			}
		} else {
			// A null entry hides the whole row.
			setVisibility(View.GONE);
		}
	}
}
