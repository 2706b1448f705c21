/*
 * Shows the signed-in user's current route as a dashboard card: its title, start time and tracked
 * state, a toggle that locks automatic updates, the current destination with time, distance and
 * bearing, and the next destination. updateViews reads the route and job caches and the core
 * service, and hides the card when there is no client or no open route. It then schedules the job
 * view refresh after 200 ms and the destination refresh after 100 ms. Every click goes through
 * onClick, which opens other screens, shows state dialogs, or steps between destinations by
 * posting messages to the internal handler after a 150 ms slide animation, and each change ends in
 * updateViews. setup must run before the card can show or react to clicks, because it binds the
 * listeners and fetches core.
 */
package se.talromex.dashboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.inject.Inject;

import java.util.Date;
import java.util.List;

import net.talromex.android.common.util.AndroidUtils;
import net.talromex.android.common.util.CommonAnimations;
import net.talromex.android.common.util.CommonIntents;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreFormatting;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.Application;
import se.talromex.DashboardFragment;
import se.talromex.MainActivity;
import se.talromex.RouteViewActivity;
import se.talromex.common.Formatting;
import se.talromex.common.LatLon;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.RouteResource;
import se.talromex.view.CustomCard;

/**
 * Dashboard card showing the current route, its state and its current and next destination.
 */
@ContentView(R.layout.dash_currentroute)
public class CurrentRouteDashView extends CustomCard implements View.OnClickListener {

	
	/**
	 * These views are filled by injection from the dash_currentroute layout. setup calls
	 * setOnClickListener on several of them, so they must be non-null by the time it runs.
	 */
	@InjectView(R.id.routeHeaderLayout) private LinearLayout routeHeaderLayout;
	@InjectView(R.id.routeTitleText) private TextView routeTitleText;
	@InjectView(R.id.routeStateText) private TextView routeStateText;
	@InjectView(R.id.LockAutoUpdateButton) private ImageView lockAutoUpdateButton;
	@InjectView(R.id.routeTimeText) private TextView routeTimeText;
	@InjectView(R.id.NextButton) private Button nextButton;
	@InjectView(R.id.DoneButton) private Button doneButton;		
	// destinationLayout
	@InjectView(R.id.CurrentDescriptionText) private TextView currentDescriptionText;
	@InjectView(R.id.CurrentDestinationMapButton) private ImageButton currentDestinationMapButton;
	@InjectView(R.id.CurrentDestinationTitleText) private TextView currentDestinationTitleText;
	@InjectView(R.id.CurrentDestinationDescriptionText) private TextView currentDestinationDescriptionText;
	@InjectView(R.id.CurrentDestinationTimeText) private TextView currentDestinationTimeText;
	@InjectView(R.id.CurrentDestinationLayout) private LinearLayout currentDestinationLayout;
	
	@InjectView(R.id.CurrentDestinationDistanceText) private TextView currentDestinationDistanceText;
	@InjectView(R.id.CurrentDestinationIndexText) private TextView currentDestinationIndexText;
	@InjectView(R.id.CurrentDestinationNavigateButton) private ImageButton currentDestinationNavigateButton;
	
	@InjectView(R.id.nextRouteDestinationLayout) private LinearLayout nextRouteDestinationLayout;
	@InjectView(R.id.nextRouteDestinationText) private TextView nextRouteDestinationText;
	@InjectView(R.id.nextRouteDestinationDistanceText) private TextView nextRouteDestinationDistanceText;
	@InjectView(R.id.nextRouteDestinationIndexText) private TextView nextRouteDestinationIndexText;
	@InjectView(R.id.nextRouteDestinationTimeText) private TextView nextRouteDestinationTimeText;
	@InjectView(R.id.PreviousButton) private Button previousButton;
	
	@InjectView(R.id.routeStateLayout) private RelativeLayout routeStateLayout;
	@InjectView(R.id.noCurrentRouteButton) private ImageButton noCurrentRouteButton;
	
	/**
	 * Nested card for the current job. setup passes it the same fragment, and updateViews
	 * refreshes it only when the current job belongs to the current route.
	 */
	@InjectView(R.id.jobDashView) private CurrentJobDashView jobDashView;

	/**
	 * activity, fragment and core stay null until setup runs. While core is null, updateViews
	 * hides the card and onClick returns early.
	 */
	private FragmentActivity activity;	
	private Fragment fragment;
	private CoreServiceConnection core;
	// not used yet
	private Destination lastShownDestination;
	
    @Inject LayoutInflater inflater;

    
    /**
     * Creates the card for a fragment and wires it at once. The fragment's activity becomes the
     * view context, so the fragment must already be attached.
     */
    public CurrentRouteDashView(Fragment fragment) {
    	super(fragment.getActivity());
        setup(fragment);
	}
        
    
    /**
     * Constructor used when the card is inflated from XML. It does not call setup, so core stays
     * null and the card stays hidden until the caller calls setup.
     */
    @Inject
    public CurrentRouteDashView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }
        
    

    /**
     * Registers this card as the click listener on every interactive view, so onClick can dispatch
     * by view id. Calling it again rebinds the card to the new fragment and activity.
     */
    public final void setup(Fragment fragment) {
    	this.fragment = fragment;
    	this.activity = fragment.getActivity();
    	this.core = Application.getCore();
    	routeHeaderLayout.setOnClickListener(this);
    	routeStateText.setOnClickListener(this);
    	nextButton.setOnClickListener(this);
    	nextRouteDestinationLayout.setOnClickListener(this);
    	previousButton.setOnClickListener(this);
    	doneButton.setOnClickListener(this);
    	noCurrentRouteButton.setOnClickListener(this);
    	currentDestinationMapButton.setOnClickListener(this);
    	currentDestinationNavigateButton .setOnClickListener(this);
    	lockAutoUpdateButton.setOnClickListener(this);
    	    	
    	jobDashView.setup(fragment , true);
    }
        
    /**
     * Stops Next and Previous from queuing a second step while the slide-out animation runs.
     * onClick sets it and the handler clears it once the message is processed.
     */
    private boolean animating;
    
    /**
     * Redraws the whole card from the caches and the service. The destination rows and the job
     * view are updated later through posted runnables, so for a short moment they still show the
     * old values.
     */
    public void updateViews() {
    	
    	if ( core == null || core.client() == null ) {
    		setVisibility(GONE);
    		return;
    	}
    	
		final Route currentRoute = core.client().getRouteCache().getCurrentRoute();
		    	
    	if ( currentRoute == null || WorkState.CLOSED.equals(currentRoute.getState()) ) {
    		setVisibility(GONE);
    		return;
    	}
    		    	
    	setVisibility(VISIBLE);
    	    	
    	// e is the user's own resource on the route. It is null when the user is not on the
    	// route's resource list, which leads to the not-scheduled text and a hidden Done button.
    	RouteResource e = currentRoute.getResource(core.client().getMe());
    	Destination currentDestination = core.service().getCurrentDestination();
    	
    	routeTitleText.setText(currentRoute.getTitleExtended());    	
    	    	    	
    	// the start time is only shown while the route hasn't been started yet
    	if ( currentRoute.getStartTime() != null && e != null && e.getState() != null && e.getState().ordinal() < WorkResourceState.IN_TRANSIT.ordinal() 
    					&& ( currentDestination == null || currentDestination.equals( currentRoute.getDestinations().get(0) ) ) ) {
    		
    		// The condition needs a start time, a resource state before IN_TRANSIT, and a current
    		// destination that is unset or is the first destination. For example, SCHEDULED at the
    		// first destination shows the row, while IN_TRANSIT or the second destination hides
    		// it.
    		routeTimeText.setVisibility(VISIBLE);
    		    		
    		// With a first arrival time, the text combines the start time and how far it is from
    		// now, in red when resourceIsLate holds. The colour is set in every branch because a
    		// TextView keeps the colour it was last given.
    		if ( currentRoute.firstArrivalTime() != null) {
    			routeTimeText.setText(fragment.getString(R.string.StatusStartTime) + " " + 
    					Formatting.date(currentRoute.getStartTime(), new Date(), false)  + ", " + Formatting.dateDifference(currentRoute.getStartTime(), new Date()));
    			if (currentRoute.resourceIsLate(e)) {
            		// overdue!
            		routeTimeText.setTextColor(Color.rgb(185,74,72));
    			}
    			else {
            		routeTimeText.setTextColor(Color.rgb(48,48,48));        			
    			}
    		}
    		else {
    			routeTimeText.setText(Formatting.datePart(currentRoute.getStartTime(), new Date()));
        		routeTimeText.setTextColor(Color.rgb(48,48,48));        			
    		}
    	}
    	else {
    		routeTimeText.setVisibility(GONE);		
    	}
    	
    	
    	// The state row appears only for state-tracked routes, and only when the current
    	// destination is unset or belongs to this route. A pending route state from the service
    	// takes precedence and is drawn in grey.
    	if ( currentRoute.isStateTracked() && (currentRoute.getDestinations().contains(currentDestination) || currentDestination == null) ) {
	    	routeStateLayout.setVisibility(VISIBLE);
	    	if ( e != null ) {
	    		if (core.service().getPendingRouteState() != null ) {    			
	    			updateJobStateViews(core.service().getPendingRouteState(), true);
	    		}
	    		else {
	    			updateJobStateViews(e.getState(), false);
	    		}
	    	}
	    	else {
	    		// should we ever get here?
	    		routeStateText.setText(R.string.NotScheduledSelection);    				    	    		
	    	}	    		    	
    	}
    	else {
    		routeStateLayout.setVisibility(GONE);    		
    	}
    	// Hides Done unless the resource state lies in the range from SCHEDULED up to but not
    	// including FINISHED. updateDestinationViews sets Done again when its delayed run happens.
    	if ( e == null || e.getState() == null || e.getState().ordinal() >= WorkResourceState.FINISHED.ordinal() || e.getState().ordinal() < WorkResourceState.SCHEDULED.ordinal() ) {
    		doneButton.setVisibility(GONE);
    	}
    	
    	// the job view is only shown when the current job belongs to this route
    	JobCache jobCache = core.client().getJobCache();
    	// The refresh is posted 200 ms later and checks isAdded first, so a fragment that was
    	// detached in the meantime is never touched.
    	if ( jobCache != null && jobCache.getCurrentJob() != null && currentRoute.containsJobId( jobCache.getCurrentJob().getId() ) ) {
    		new Handler().postDelayed(new Runnable() {
    			 public void run() {
    				 if ( fragment != null && fragment.isAdded() ) {
    						jobDashView.updateViews();					
 				  	}
    			 }
    	    }, 200);

    	}
    	else {
    		jobDashView.setVisibility(GONE);
    	}
    	
		// currentRoute is final and captured, so the delayed run draws the route read in this
		// call, even if the cache has changed since.
		new Handler().postDelayed(new Runnable() {
			 public void run() {
				 if ( fragment != null && fragment.isAdded() ) {
						updateDestinationViews(currentRoute);		
				  	}
			 }
	    }, 100);      		
    }
    
    /**
     * Sets the state label from the translated state, or the not-scheduled text when the state is
     * null. Grey marks a pending state that has not been confirmed yet.
     */
    private void updateJobStateViews(WorkResourceState state, boolean pending) {
		if ( state != null ) { 			
			routeStateText.setText(Translations.jobResourceState(activity, state));
		}
		else {
			routeStateText.setText( R.string.NotScheduledSelection );    				
		}
		
		if (pending) {
    		routeStateText.setTextColor(Color.GRAY);    		
		}
		else {
    		routeStateText.setTextColor(Color.rgb(80,80,80));
		} 
		
		// show / hide lock
    	if ( core.service() != null && ( core.service().isAutoSelectNextDestination() || core.service().isAutoUpdateJobResourceState() ) ) {
			// The lock only appears while the service auto-selects destinations or auto-updates
			// states. It uses INVISIBLE instead of GONE so the row keeps its layout.
			lockAutoUpdateButton.setVisibility(View.VISIBLE);
			if ( core.service().isAutoUpdateLocked() ) {
				lockAutoUpdateButton.setImageResource(R.drawable.glyphicons_203_lock);
			}
			else {
				lockAutoUpdateButton.setImageResource(R.drawable.glyphicons_204_unlock);
			}
		}
		else {
			lockAutoUpdateButton.setVisibility(View.INVISIBLE);
		}	
    }
    
	/**
	 * Both destination rows are hidden first, so any row the later steps do not show again stays
	 * hidden. For example, a route with no next destination leaves the next row gone.
	 */
	private void updateDestinationViews(Route route) {
		
		currentDestinationLayout.setVisibility(GONE);
    	nextRouteDestinationLayout.setVisibility(GONE);

    	if ( route == null || route.getDestinations() == null || route.getDestinations().isEmpty() ) {
    		
    		// should we ever get here?
			doneButton.setVisibility(VISIBLE);
    		nextButton.setVisibility(GONE);
    		previousButton.setVisibility(GONE);
    		return;
    	}

		List<Destination> destinations = route.getDestinations(); 
		
		Job currentJob = core.client().getJobCache().getCurrentJob();
		Destination currentDestination = core.service().getCurrentDestination();

		// fall back to the first destination of the route
		if ( currentDestination == null || !destinations.contains(currentDestination) ) {
			// The fallback is written back to the service, so later clicks and handler steps start
			// from the same destination the card shows. This means drawing the card can change the
			// service state.
			currentDestination = destinations.get(0);
			core.service().setCurrentDestination(currentDestination);
		}
			
		currentDestinationLayout.setVisibility(VISIBLE);			
		// The map and navigate buttons each need the matching app to be available and the
		// destination to have a valid location.
		currentDestinationMapButton.setVisibility(AndroidUtils.isGoogleMapsAvailable(activity) && 
				currentDestination.hasValidLocation() ? VISIBLE :GONE);
		currentDestinationNavigateButton.setVisibility(AndroidUtils.isGoogleNavigatorAvailable(activity) && currentDestination.hasValidLocation() ? VISIBLE :GONE);
					
		if ( currentDestination.getLocation() != null  ) {
			currentDestinationTitleText.setText(currentDestination.getLocation().getPlaceName());			
		}
		else {
			currentDestinationTitleText.setText("?");			
		}

		if ( currentDestination.getLocationDescription() != null && currentDestination.getLocationDescription().length() > 0 )  {					
			currentDestinationDescriptionText.setText(currentDestination.getLocationDescription());
			currentDestinationDescriptionText.setVisibility(View.VISIBLE);
		}
		else {
			currentDestinationDescriptionText.setVisibility(View.GONE);
		}
		
		updateDestinationTimeText(currentDestination, currentDestinationTimeText);				
		updateDestinationDistanceText(currentDestination, currentDestinationDistanceText);			
    	
		// For a route with four destinations, index 0 reads as the start, 3 as the end, and 1 and
		// 2 appear as the numbers themselves. For a single-destination route the index is hidden.
		if (destinations.size() > 1 ) {
			currentDestinationIndexText.setVisibility(VISIBLE);
			int index = destinations.indexOf(currentDestination);
			currentDestinationIndexText.setText( destinationIndexText(index, destinations) );
		}
		else {
			currentDestinationIndexText.setVisibility(GONE);
		}
    	
		Destination next = route.getNextDestination(currentDestination); 
		
		// The next row is shown only when a next destination exists and has a location. Otherwise
		// it stays hidden from the reset at the top of this method.
		if ( next != null && next.getLocation() != null ) {
			nextRouteDestinationText.setText(next.getLocation().getPlaceName());
			nextRouteDestinationLayout.setVisibility(VISIBLE);
			updateDestinationTimeText(next, nextRouteDestinationTimeText);
			updateDestinationDistanceText(next, nextRouteDestinationDistanceText);			
			int index = destinations.indexOf(next);
			nextRouteDestinationIndexText.setText(destinationIndexText(index, destinations));			
		}		    	    		
    	
		WorkResourceState currentResourceState = core.service().getCurrentResourceState();

		// The three branches below decide how the buttons look. At the first destination, a start
		// action is highlighted. At the last destination, Done replaces Next. Everywhere else,
		// Next is shown and tinted based on state. On a single-destination route the first branch
		// is checked before the last-destination branch.
		nextButton.setVisibility(VISIBLE);
		doneButton.setVisibility(GONE);
		
		// highlight the button for the action that is expected next
		if ( currentDestination != null && route != null && currentDestination.equals( destinations.get(0) )
						&& !core.service().isAutoUpdateLocked() && ( currentResourceState == null || currentResourceState.ordinal() < WorkResourceState.IN_TRANSIT.ordinal() ) ) {
			
			nextButton.setText( R.string.NextActionStart );
			// The same tint marks the action expected next. The other branches reset the filter to
			// null because a drawable keeps any filter set on it earlier.
			nextButton.getBackground().setColorFilter(new LightingColorFilter(0x66666666, 0xAAC05400));		
		}
		else if ( currentDestination != null && currentDestination.equals( destinations.get(destinations.size() - 1) ) ) {
    		doneButton.setVisibility(VISIBLE);
    		nextButton.setVisibility(GONE);
    		// Done is tinted once the resource has reached ON_STATION, up to and including
    		// FINISHED.
    		if ( currentResourceState != null && currentResourceState.ordinal() >= WorkResourceState.ON_STATION.ordinal() && currentResourceState.ordinal() <= WorkResourceState.FINISHED.ordinal() ) {		
    			doneButton.getBackground().setColorFilter(new LightingColorFilter(0x66666666, 0xAAC05400));
    		}
    		else {
    			doneButton.getBackground().setColorFilter(null);
    		}
		}		
		else {

			// While auto update is locked, Next keeps its place but has no label and no tint.
			if ( core.service().isAutoUpdateLocked() ) {
				nextButton.setText("");
				nextButton.getBackground().setColorFilter(null);					
			}
			else {						
				nextButton.setText(R.string.Next);
				// && binds tighter than ||, so this reads as (state at least ON_STATION and no
				// current job) or (state at least PAUSED).
				if ( currentResourceState != null && ( currentResourceState.ordinal() >= WorkResourceState.ON_STATION.ordinal() && currentJob == null ||  currentResourceState.ordinal() >= WorkResourceState.PAUSED.ordinal() )  ) {		
	    			nextButton.getBackground().setColorFilter(new LightingColorFilter(0x66666666, 0xAAC05400));
	    		}
	    		else {
	    			nextButton.getBackground().setColorFilter(null);
	    		}				
			}	
		}
		// At index 0 the Previous button becomes INVISIBLE rather than GONE, so the button row
		// keeps its width.
		previousButton.setVisibility( currentDestination != null && destinations.indexOf(currentDestination) > 0 ? VISIBLE : View.INVISIBLE );
    	lastShownDestination = currentDestination;
	}
    	
    /**
     * Renders the service-formatted time as HTML and hides the view when the text is empty. A null
     * result would throw at length().
     */
    private void updateDestinationTimeText (Destination dest, TextView view) {
		String timeText = CoreFormatting.destinationTime(dest);
			
		if ( timeText.length() > 0 ) {
			view.setText(Html.fromHtml(timeText));
			view.setVisibility(View.VISIBLE);
		}
		else {
			view.setVisibility(View.GONE);
		}   			
    }
    
    
    /**
     * Shows the straight-line distance and a half-cardinal bearing from the last known device
     * location to the destination.
     */
    private void updateDestinationDistanceText (Destination dest, TextView view) {
    		    	
    	Location lastLocation = core.service().getCurrentLocation();
    		
		
		if (  dest.hasValidLocation() && lastLocation != null ) {
    		
    		se.talromex.core.client.entities.Location loc = dest.getLocation();
    		
			double distance = LatLon.distanceSloc(lastLocation.getLatitude(), lastLocation.getLongitude(), loc.getLatitude(), loc.getLongitude(), 6.36745E06);
			// The error margin is the sum of both accuracies when each is known. For example, a
			// device accuracy of 10 and a destination accuracy of 25 give 35, which is passed to
			// Formatting.range.
			float distance_error = 0f;
    		if ( lastLocation.hasAccuracy() ) {
    			distance_error += lastLocation.getAccuracy();
    		}
    		if ( loc.hasAccuracy() ) {
    			distance_error += loc.getAccuracy();
    		}
    		float bearing = LatLon.bearing(lastLocation.getLatitude(), lastLocation.getLongitude(), loc.getLatitude(), loc.getLongitude());
			    			
    		view.setText(Formatting.range(distance, distance_error) + " " + Formatting.bearingAsHalfCardinal(bearing));  		
    		view.setVisibility(View.VISIBLE);
		}
    	else {      		
    		// INVISIBLE keeps the row height stable while there is no location fix or no valid
    		// destination location.
    		view.setVisibility(View.INVISIBLE);
    	}  
    }
    
    
    /**
     * Index 0 maps to the route start text and the last index to the route end text, and every
     * other index shows as a number. For a route of two destinations, 0 gives start and 1 gives
     * end.
     */
    private String destinationIndexText(int index, List<Destination> destinations) {
    	if ( index == 0 ) {
    		return fragment.getString(R.string.RouteStart);
    	}
    	else if ( index == destinations.size() -1 ) {
    		return fragment.getString(R.string.RouteEnd);
    	}
    	else return Integer.toString(index);
    }
	
    
    
	@Override
	public void onClick(View view) {
		// Ignores clicks until setup has run and the service and client exist, because every
		// branch below uses them.
		if ( core == null || core.service() == null || core.client() == null ) {
			return;
		}
    	final Route currentRoute;
    	
		int id = view.getId();
		switch (id) {
		case R.id.routeHeaderLayout:
			currentRoute = core.client().getRouteCache().getCurrentRoute();						
			if ( currentRoute != null ) {
				// Opens the route screen, passing the route id under the key routeId.
				Intent intent = new Intent(activity, RouteViewActivity.class);
				intent.putExtra("routeId", currentRoute.getId());
				activity.startActivity(intent);
			}
			else {
				// Shouldn't happen, but nothing particular to do then ..
				updateViews();
			}
			break;
		case R.id.routeStateText:
			selectRouteState();
			break;		
		case R.id.LockAutoUpdateButton:
			if ( core.service() != null ) {
				// Toggling to locked also clears the pending job and route states, so a grey
				// pending state is not left on screen. A toast reports the new lock state and the
				// card redraws.
				core.service().setAutoUpdateLocked( !core.service().isAutoUpdateLocked() );    			    				
				if ( core.service().isAutoUpdateLocked() ) {
					core.service().clearPendingJobState();
					core.service().clearPendingRouteState();
				}
				Toast.makeText(activity, core.service().isAutoUpdateLocked() ? R.string.AutoUpdateLocked : 
						R.string.AutoUpdateUnlocked, Toast.LENGTH_SHORT).show();
				updateViews();
			}
			break;							
		case R.id.CurrentDestinationNavigateButton:
			Destination currentDestination = core.service().getCurrentDestination();
			// Starts navigation only when the location is present and valid, because the
			// coordinates are unboxed with doubleValue.
			if ( currentDestination != null && currentDestination.getLocation() != null && currentDestination.getLocation().valid() ) {						
				activity.startActivity(CommonIntents.navigator(
						currentDestination.getLocation().getLatitude().doubleValue(), 
						currentDestination.getLocation().getLongitude().doubleValue()));	    						
			}		    					    				
			break;	
		case R.id.CurrentDestinationMapButton:    				
			currentDestination = core.service().getCurrentDestination();
			if ( currentDestination != null && currentDestination.getLocation() != null && currentDestination.getLocation().valid() ) {  					    				
				// The map can only be opened inside MainActivity. The follow flags are added only
				// while location is enabled in the service.
				if ( activity instanceof MainActivity ) {
	    			final Bundle bundle = new Bundle();
	    			bundle.putDouble("lat", currentDestination.getLocation().getLatitude());
	    			bundle.putDouble("lon", currentDestination.getLocation().getLongitude());
	    			bundle.putString("focusObjectClass", "Destination");
	    			bundle.putLong("focusId", currentDestination.getId());    			
	    			if ( core.service().isLocationEnabled() ) {
	        			bundle.putBoolean("followCurrentDestination", true);
	        			bundle.putBoolean("followMe", true);    				
	    			}
	    			((MainActivity)activity).selectItemByTag("map", bundle);
				}
			}							
			break;
		// Next and the next-destination row behave the same. If the current row is visible, it
		// slides out to the left over 150 ms and the step is posted after the same 150 ms, so the
		// new destination appears as the animation ends. Otherwise the step runs at once.
		case R.id.NextButton:
		case R.id.nextRouteDestinationLayout:
			if ( animating ) {
				break;
			}
			
			if ( currentDestinationLayout.getVisibility() == View.VISIBLE ) {
				currentDestinationLayout.setAnimation(CommonAnimations.outToLeft(150));
				currentDestinationLayout.setVisibility(View.INVISIBLE);
				handler.sendEmptyMessageDelayed(MESSAGE_NEXT_DESTINATION, 150);
				animating = true;
			}
			else {
				handler.sendEmptyMessage(MESSAGE_NEXT_DESTINATION);
			}
			break;
		// Mirror of the Next case, except the row slides out to the right and steps back.
		case R.id.PreviousButton: 
			if ( animating ) {
				break;
			}
			if ( currentDestinationLayout.getVisibility() == View.VISIBLE ) {
				currentDestinationLayout.setAnimation(CommonAnimations.outToRight(150));
				currentDestinationLayout.setVisibility(View.INVISIBLE);	
				handler.sendEmptyMessageDelayed(MESSAGE_PREV_DESTINATION, 150);	
				animating = true;
			}
			else {
				handler.sendEmptyMessage(MESSAGE_PREV_DESTINATION);		  
			}
			break;
		case R.id.DoneButton:
			WorkResourceState currentState = core.service().getCurrentResourceState();
			// When the state is between ON_STATION and FINISHED, the route finishes without
			// asking. Any other state first asks for confirmation.
			if ( currentState != null && currentState.ordinal() >= WorkResourceState.ON_STATION.ordinal() 
					&& currentState.ordinal() <= WorkResourceState.FINISHED.ordinal() ) {
				finishRoute();
			}
			else {		
    			CoreDialogs.yesNoDialog(activity, null, R.string.ConfirmFinishRoute, 
    					new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface _dialog, int which) {
    					finishRoute();
    				}
    			}).show();
			}
			break;
		case R.id.noCurrentRouteButton:
			noCurrentRoute();			   				
			break;
		default:
		}
		
		
	}
	
	
	
	/**
	 * The route, the user's resource and the current destination are captured when the dialog
	 * opens. The choice is applied to these objects even if the caches change before the user
	 * picks a state.
	 */
	private void selectRouteState() {
		final Route route = core.client().getRouteCache().getCurrentRoute();
		final RouteResource myRouteResource = route.getResource(core.client().getMe());
		final Destination currentDestination = core.service().getCurrentDestination();
		
		CoreDialogs.selectRouteResourceStateDialog(activity, core.service(), route , 
				new CoreDialogs.SelectJobResourceStateListener() {
			
			public void onSelect(final WorkResourceState state, String note) {
				
				// Any pending route state is dropped for every choice, so the picked state
				// replaces it.
				core.service().clearPendingRouteState();
				
				// Well, if we are not on resource list anymore, "my" will be null    					
				if ( myRouteResource != null ) {
					
					// The destination is looked up by id to find the route's own instance, giving
					// -1 when nothing is current. For example, with five destinations and the
					// current one at index 2, choosing FINISHED asks the question, while index 0
					// or 4 applies the state directly. An index of -1 also asks, unless the route
					// has no destinations.
					final int destinationIndex = currentDestination == null ? -1 : route.getDestinations().indexOf(route.getDestinationById(currentDestination.getId()));
					
					// finishing or cancelling at an intermediate destination: ask whether to move on instead
					if ( state.ordinal() >= WorkResourceState.FINISHED.ordinal() && destinationIndex != 0 && destinationIndex != route.getDestinations().size() - 1) {
	    					
	    				// Offers three choices: move on to the next destination, apply the
	    				// finished or cancelled state to the whole route, or do nothing.
	    				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			            builder.setTitle(R.string.RouteState);
			            builder.setMessage(state == WorkResourceState.FINISHED ? R.string.RouteStateFinishedQuestion : R.string.RouteStateCanceledQuestion);
			            
			            builder.setPositiveButton(R.string.NextDestination, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	// Moves on through the handler, the same way Next does, and leaves
			                	// the resource state unchanged.
			                	handler.sendEmptyMessage(MESSAGE_NEXT_DESTINATION);
			                	dialog.dismiss();
			                }
			            });
			            builder.setNeutralButton(state == WorkResourceState.FINISHED  ? R.string.RouteFinishedSelection : R.string.RouteCanceledSelection, new DialogInterface.OnClickListener() {
			            	public void onClick(DialogInterface dialog, int which) {
			    				// Applies the chosen state, lets the route recompute its overall
			    				// state, and reports it through the service.
			    				myRouteResource.setState(state);
			    				route.updateDeterminedState();
			    				core.service().reportCurrentRouteState(null);
			    				dialog.dismiss();
			                }
			            });
			            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	dialog.dismiss();
			                    // Do nothing
			                }
			            });
		            	builder.show();
				    }
				    else {
	    				myRouteResource.setState(state);
	    				route.updateDeterminedState();
	    				core.service().reportCurrentRouteState(null);
	    			}
				}
				
				// Runs straight after the selection, even while the question dialog is still open.
				updateViews();
			}
		}).show();
		
			
	}
	
	
	private static final int MESSAGE_TIMED_TASK = 1;
	private static final int MESSAGE_NEXT_DESTINATION = 2;
	private static final int MESSAGE_PREV_DESTINATION = 3;
	
	
	/**
	 * Steps the current destination in response to the Next and Previous messages. A Handler built
	 * with no arguments runs on the thread that creates this card. If no current route exists, the
	 * message is dropped and animating stays set.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {  			
			
			Destination destination;
			final Route route = core.client().getRouteCache().getCurrentRoute();
			if ( route == null ) {
				return;
			}
    		Destination currentDestination = core.service().getCurrentDestination();

			
			switch (msg.what) {      			
			case MESSAGE_NEXT_DESTINATION:
				destination = route.getNextDestination(currentDestination);
    			// When there is no next destination, the service is left unchanged. The redraw
    			// still makes the slid-out row visible again and clears animating.
    			if ( destination != null ) {
    				core.service().setCurrentDestinationAndUpdateStates(destination);
					currentDestinationLayout.setAnimation(CommonAnimations.inFromRight(150));
    			}
    			lastShownDestination = destination;
    			updateViews();
    			animating = false;
    			break;
			case MESSAGE_PREV_DESTINATION:    				
				destination = route.getPreviousDestination(currentDestination);
    			// The previous destination may be null and is passed on as is.
    			// updateDestinationViews then falls back to the first destination and stores it in
    			// the service.
    			core.service().setCurrentDestinationAndUpdateStates(destination);
    			
    			if ( destination != null  ) {
	    			currentDestinationLayout.setAnimation(CommonAnimations.inFromLeft(150));
    			}
    			
    			lastShownDestination = destination;
    			updateViews();
    			animating = false;
    			break;
			}      		
		}
	};
	
	
	/**
	 * Marks the user's resource FINISHED only when its state is below FINISHED, so a finished or
	 * cancelled state is kept. It then drops the current route whether or not the state changed.
	 */
	private void finishRoute() {
		
		final Route currentRoute = core.client().getRouteCache().getCurrentRoute();
		if ( currentRoute != null ) {
			
			RouteResource myRouteResource = currentRoute.getResource(core.client().getMe());
		
			if (myRouteResource != null && myRouteResource.getState() != null && (myRouteResource.getState().ordinal() < WorkResourceState.FINISHED.ordinal())) {                     
    			core.service().clearPendingRouteState();
        		myRouteResource.setState(WorkResourceState.FINISHED);
				currentRoute.updateDeterminedState();
				core.service().reportCurrentRouteState(null);
    		}
    		
    		noCurrentRoute();			
    		
		}
		updateViews();
	}
	
	
	/**
	 * Clears the current route and job in the service, then redraws. If the cache no longer has a
	 * current route, the redraw hides the card. Finally it asks a host DashboardFragment to
	 * refresh its job views.
	 */
	private void noCurrentRoute() {
		
		// NOTE: we don't set next route
		core.service().setCurrentRoute(null);
		core.service().setCurrentJob(null);
		updateViews();

		if ( fragment instanceof DashboardFragment ) {
			((DashboardFragment)fragment).updateJobViews();
		}			
	}

}
