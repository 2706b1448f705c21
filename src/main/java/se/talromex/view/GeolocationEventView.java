/*
 * Shows the arrival and departure clock times of two job events and how far the time between them
 * differs from a planned number of minutes. Callers pass both events, either of which may be null,
 * to updateViews, which writes into the three text views injected from the layout.
 */
package se.talromex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import net.talromex.android.core.R;
import net.talromex.android.core.view.CustomCompositeView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.core.client.entities.JobEvent;

@ContentView(R.layout.geolocation_event_view)
public class GeolocationEventView extends CustomCompositeView {

	@InjectView(R.id.arriveTime) TextView mArriveTime;
	@InjectView(R.id.departTime) TextView mDepartTime;
	@InjectView(R.id.timeDifference) TextView mDifference;
	
	Context mContext;

	public GeolocationEventView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		}
	
	/**
	 * plannedTime is in minutes, and each timestamp is read in the default time zone through
	 * GregorianCalendar.getInstance.
	 */
	public void updateViews(JobEvent arrive, JobEvent depart, int plannedTime) {

		// Update arrival time
		if (arrive != null) {
			Date d = arrive.getEventTimeStamp();
			Calendar c = GregorianCalendar.getInstance();
			c.setTime(d);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			mArriveTime.setText(String.format("%02d:%02d", hour, minute));
		}
		else
			mArriveTime.setText("-:-");
		
		// Update departure time
		if (depart != null) {
			Date d = depart.getEventTimeStamp();
			Calendar c = GregorianCalendar.getInstance();
			c.setTime(d);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			mDepartTime.setText(String.format("%02d:%02d", hour, minute));
		} 
		else 
			mDepartTime.setText("-:-");

		// Update difference between planned time and real time
		if (depart != null && arrive != null) {
			// The elapsed time is taken as an absolute value, so swapped events give the same
			// result: 08:00 to 09:30 with 60 planned gives 30 minutes, and 45 elapsed against 60
			// planned gives minus 15.
			long milis = Math.abs(depart.getEventTimeStamp().getTime() - arrive.getEventTimeStamp().getTime()) - TimeUnit.MINUTES.toMillis(plannedTime);			
			long absMilis = Math.abs(milis);
			// Hours come from the magnitude, minutes are what remains after whole hours, and the
			// sign is prefixed separately, so minus 15 minutes prints as -0:15 and 90 minutes as
			// 1:30.
			String timeDifference = String.format("%s%d:%02d", milis < 0 ? "-" : "",
					TimeUnit.MILLISECONDS.toHours(absMilis),
					TimeUnit.MILLISECONDS.toMinutes(absMilis) - 
					TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(absMilis))
					);
			
			mDifference.setText(timeDifference);
		}

	}
	
}
