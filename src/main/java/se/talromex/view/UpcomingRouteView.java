/*
 * Draws one row for a route in the same layout used for upcoming jobs and opens the route screen
 * when the info button is tapped. The constructor takes the core connection from Application,
 * calls updateViews, and then wires the button, which passes only the route's uuid. updateViews
 * sets the title and start time and colours the row by state. It builds a distance-and-duration
 * subtitle and hides the job-only priority icon and job number. A null route hides the whole row.
 */
package se.talromex.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;
import net.talromex.android.core.cache.RouteListEntry;
import net.talromex.android.core.view.CustomCompositeView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.Application;
import se.talromex.JobsFragment;
import se.talromex.RouteViewActivity;
import se.talromex.common.Formatting;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;

@ContentView(R.layout.job_upcoming_view)
public class UpcomingRouteView extends CustomCompositeView {
	
	private RouteListEntry route;
	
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
	
	public UpcomingRouteView(Context context, RouteListEntry route) {
		super(context);
		
		this.route = route;
		
		core = Application.getCore();
		updateViews();
		
		infoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), RouteViewActivity.class);
				intent.putExtra("routeUuid", route.uuid);
				getContext().startActivity(intent);
			}
		});
	}
	
	public void hideSeparator() {
		separator.setVisibility(View.GONE);
	}
	
	public void updateViews() {
		if(route != null) {
			setVisibility(VISIBLE);
			titleText.setText(route.title);
			// The time is hidden by default and shown only when a start time exists and its
			// formatted text is non-empty.
			timeText.setVisibility(View.GONE);
			if(route.startTime != null) {
				// Every "00:00" in the formatted text is removed, so a route starting at midnight
				// shows without a clock time.
				String startTimeText = Formatting.date(route.startTime, new Date(), false).replace("00:00", "");
				timeText.setText(startTimeText);
				timeText.setVisibility(timeText.getText().length() > 0 ? View.VISIBLE : View.GONE);
			}
			{
				// Resets the style first so late styling from an earlier call does not persist.
				titleText.setTextColor(Color.BLACK);
				titleText.setTypeface(Typeface.DEFAULT);
				timeText.setTextColor(Color.BLACK);
				timeText.setTypeface(Typeface.DEFAULT);
				
				// When myState is set it drives the background, lateness and status text;
				// otherwise the route's overall state does. ASSIGNED uses a drawable background.
				if(route.myState != null) {
					if(WorkResourceState.ASSIGNED.equals(route.myState)) {
						innerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_assigned_job));
					} else {
						innerLayout.setBackgroundColor(JobsFragment.colorForResourceState(route.myState));
					}
					if(route.iAmLate()) {
						titleText.setTextColor(getContext().getResources().getColor(R.color.state_late));
						titleText.setTypeface(Typeface.DEFAULT_BOLD);
						timeText.setTextColor(getContext().getResources().getColor(R.color.state_late));
						timeText.setTypeface(Typeface.DEFAULT_BOLD);
					}
					statusText.setText(Translations.jobResourceState(getContext(), route.myState));
				} else {
					if(WorkState.ASSIGNED.equals(route.state)) {
						innerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_assigned_job));
					} else {
						innerLayout.setBackgroundColor(JobsFragment.colorForState(route.state));
					}
					if(route.late()) {
						titleText.setTextColor(getContext().getResources().getColor(R.color.state_late));
						titleText.setTypeface(Typeface.DEFAULT_BOLD);
						timeText.setTextColor(getContext().getResources().getColor(R.color.state_late));
						timeText.setTypeface(Typeface.DEFAULT_BOLD);
					}
					statusText.setText(Translations.jobState(getContext(), route.state));
				}
			}
			
			String subTitle = "";
			// A distance is added only when it is non-null and positive. A positive duration adds
			// a space and then either "N min" below 60 or the durationMinutes format.
			if(route.totalDistance != null && route.totalDistance > 0) {
				subTitle = subTitle + Formatting.range(route.totalDistance);
			}
			if(route.totalDuration > 0) {
				subTitle = subTitle + " ";
				
				if(route.totalDuration < 60) {
					subTitle = subTitle + route.totalDuration + " min";
				}
				else
				{
					subTitle = subTitle + Formatting.durationMinutes(route.totalDuration);
				}
			}
			// Trimming removes the leading space left when there is a duration but no distance.
			// For example, no distance and a duration of 45 becomes "45 min".
			subTitle = subTitle.trim();
			
			subtitleText.setText(subTitle);
			priorityIcon.setImageDrawable(getResources().getDrawable(R.drawable.glyphicons_026_road));
			priorityIcon.setVisibility(View.GONE);
			// INVISIBLE keeps the job-number slot's space even though routes show no number.
			noText.setVisibility(View.INVISIBLE);
		} else {
			setVisibility(View.GONE);
		}
	}
}
