/*
 * Renders one destination of a job or a route as a card: place name, description and time lines,
 * work item checkboxes, a job box, an asset box, delivery notification info, custom fields and
 * map, navigation and set-as-current buttons. The constructors that take a destination store it
 * with its job, route and sibling list, then call updateViews. updateViews attaches listeners once
 * and rebuilds every child from those fields and from the core service connection. Clicks are
 * routed by view id to methods that start map, navigation, job or asset screens, change the
 * current destination, or open a notification dialog whose callback redraws the card. The setters
 * only store values, so updateViews must be called afterwards for changes to appear.
 */
package se.talromex.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.talromex.android.common.util.AndroidUtils;
import net.talromex.android.common.util.CommonIntents;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreFormatting;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.cache.AssetSqliteCache;
import net.talromex.android.core.view.CustomCompositeView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.Application;
import se.talromex.AssetViewPagerActivity;
import se.talromex.JobActions;
import se.talromex.JobViewPagerActivity;
import se.talromex.JobsFragment;
import se.talromex.MapActivity;
import se.talromex.common.Formatting;
import se.talromex.common.WorkState;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.Contact;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.Notification;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkItem;
import se.talromex.restclient.RestClientException;

/**
 * The fields below are bound by id from the destination_view layout and must be populated before
 * setupViews or updateViews touches them.
 */
@ContentView(value = R.layout.destination_view)
public class DestinationView extends CustomCompositeView implements View.OnClickListener {
	@InjectView(androidx.media.R.id.title) TextView title;
	@InjectView(R.id.subtitle) TextView subtitle;
	@InjectView(R.id.indexText) TextView indexText;
	@InjectView(R.id.mapButton) ImageButton mapButton;
	@InjectView(R.id.navigateButton) ImageButton navigateButton;
	@InjectView(R.id.setAsCurrentButton) ImageButton setAsCurrentButton;
	@InjectView(R.id.WorkItemsLayout) LinearLayout workItemsLayout;
	@InjectView(R.id.NotificationLayout) LinearLayout notificationLayout;	
	@InjectView(R.id.CustomFieldsLayout) LinearLayout customFieldsLayout;
	@InjectView(R.id.separator) View separator;
	@InjectView(R.id.jobBox) RelativeLayout jobBox;
	@InjectView(R.id.jobButton) Button jobButton;
	@InjectView(R.id.assetBox) RelativeLayout assetBox;
	@InjectView(R.id.assetButton) Button assetButton;	
	
	@Inject LayoutInflater inflater;
	/**
	 * Starts as an empty Destination so views built by the plain constructors still have an object
	 * to read; the destination constructors replace it.
	 */
	private Destination destination = new Destination();
	private Job job;
	/**
	 * Sibling destinations from the job or the route. Their count decides whether the title is
	 * bold, whether the action buttons are considered, and whether the separator shows.
	 */
	private List<Destination> destinations;
	/**
	 * Non-null only in the route constructor. It enables the job box and the set-as-current
	 * button.
	 */
	private Route route;
	/**
	 * When true, the action buttons are evaluated even when the list has more than three
	 * destinations.
	 */
	private boolean selected;
	private boolean showTimeStamp;
	/**
	 * Guards setupViews so listeners are attached only once, however often updateViews runs.
	 */
	private boolean haveSetupViews = false;
	/**
	 * The focus class and id are passed to MapActivity as extras, but only when both are set.
	 */
	private String focusObjectClass;
	private Long focusId;
	/**
	 * When set, showMap also sends a marker title and a content text built from the place name and
	 * the description.
	 */
	private String locationMarkerTitle;
	private Context context;
	
	public DestinationView(Context context) {
		super(context);
		this.context = context;
	}
	
    @Inject
    public DestinationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }	

    @Inject
    public DestinationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Job variant. The job must be non-null, because its destinations list and id are read right
     * away; the focus is on that job.
     */
    public DestinationView(Context context, Destination destination, Job job) {
    	this(context);
        this.destination = destination;
        this.job = job;
        this.destinations = job.getDestinations();
        focusObjectClass = "Job";
        focusId = job.getId();
        updateViews();
    }
    
    /**
     * Route variant. The route must be non-null for its destinations. The job may be null, which
     * leaves the focus unset, hides the notification block and disables the work item checkboxes.
     */
    public DestinationView(Context context, Destination destination, Job job, Route route) {
    	this(context);
    	this.destination = destination;
    	this.job = job;
    	this.route = route;
        this.destinations = route.getDestinations();
        if ( job != null ) {
        	focusObjectClass = "Job";
        	focusId = job.getId();
        }
        updateViews();
    }
    
	/**
	 * Registers this view as the handler for each button. A click anywhere else on the card opens
	 * the map. The index label stays hidden until setIndexText supplies text.
	 */
	protected void setupViews() {
		mapButton.setOnClickListener(this);
		navigateButton.setOnClickListener(this);
		setAsCurrentButton.setOnClickListener(this);
		jobButton.setOnClickListener(this);
		indexText.setVisibility(View.GONE);
		assetButton.setOnClickListener(this);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showMap();				
			}
		});
	}
	
    /**
     * Empty text hides the label. The width is in dp and converted to pixels, and it is applied
     * only when positive, so 0 keeps the current width.
     */
    public void setIndexText(String text, int width) {
    	if ( text.length() > 0 ) {
    		indexText.setText(text);
    		indexText.setVisibility(View.VISIBLE);
    	} else {
    		indexText.setVisibility(View.GONE);
    	}
    	if ( width > 0 ) {
    		indexText.setWidth(UiUtils.convertDpToPixels(width, getContext()));
    	}
    }
    
    public void updateViews() {
    	if ( !haveSetupViews ) {
    		setupViews();
    		haveSetupViews = true;
    	}
    	CoreServiceConnection core = Application.getCore();
    	// The typeface is reset on every pass because a redraw may follow a change of the current
    	// destination. It turns bold only when this is the current destination and the list has
    	// two or more entries.
    	title.setTypeface(Typeface.DEFAULT);
    	Location location = destination.getLocation();
		// The title is blanked when there is no location or the core service is not connected.
		if ( location != null && core.service() != null ) {
			title.setText(destination.getLocation().getPlaceName());
			Log.d("CDN.destination", "Checked destinaton equals");
			if ( destination.equals(core.service().getCurrentDestination()) ) {
				if ( destinations != null && destinations.size() > 1 ) {
					title.setTypeface(Typeface.DEFAULT_BOLD);
				}
			}
		} else {
			title.setText("");
		}
    	// Each part gets a leading newline. The trim then drops the first one, and the remaining
    	// ones become <br/> for Html.fromHtml. Example: a description of "Gate 4" and a time of
    	// "10:00" give "\nGate 4\n10:00", which is shown as "Gate 4<br/>10:00".
    	String subtitleText = "";
    	if ( destination.getLocationDescription() != null && destination.getLocationDescription().trim().length() > 0 ) {
    		subtitleText += "\n" + destination.getLocationDescription();
    	}
    	subtitleText += "\n" + CoreFormatting.destinationTime(destination);
    	// The timestamp line needs showTimeStamp and a location timestamp above 0. It adds the
    	// formatted date and the difference from now.
    	if ( showTimeStamp && destination.getLocation()!=null && destination.getLocation().getTimeStamp()>0 ) {
        	subtitleText += "\n" + Formatting.date(new Date(destination.getLocation().getTimeStamp()), new Date(), true)
        			+ ", "+ Formatting.dateDifference(new Date(destination.getLocation().getTimeStamp()),  new Date());
        }
    	String status = subtitleText.trim();
    	if ( status.length() > 0 ) {
    		subtitle.setText(Html.fromHtml(status.replaceAll("\n", "<br/>")));
    		subtitle.setVisibility(View.VISIBLE);
    	} else {
    		subtitle.setVisibility(View.GONE);
    	}
		// Old rows are removed before adding, so repeated updateViews calls do not duplicate work
		// items.
		if ( destination.getWorkItems() != null && !destination.getWorkItems().isEmpty() ) {
			workItemsLayout.setVisibility(View.VISIBLE);
			workItemsLayout.removeAllViews();
			for ( WorkItem workItem : destination.getWorkItems() ) {
				workItemsLayout.addView(createWorkItemView(workItem));
			}
		} else {
			workItemsLayout.setVisibility(View.GONE);
		}
		// The job box appears only for route-based cards whose destination has a job title. A
		// state drawable is set only when the job state differs from the route state; otherwise
		// the background is cleared.
		if ( route != null && destination.getJobTitle() != null ) {
			jobBox.setVisibility(View.VISIBLE);
			jobButton.setText(destination.getJobTitle());
			if ( destination.getJobState() != null && !destination.getJobState().equals(route.getState()) ) {
				Integer drawableId = JobsFragment.drawableIdForState(destination.getJobState());
	        	if ( drawableId != null ) {
	        		jobBox.setBackgroundDrawable(context.getResources().getDrawable(drawableId));
	        	} else {
	        		jobBox.setBackgroundDrawable(null);
	        	}
			} else {
				jobBox.setBackgroundDrawable(null);				
			}
		} else {
			jobBox.setVisibility(View.GONE);			
		}
		// With more than three siblings and the card not selected, all three action buttons are
		// hidden. Map and navigate also need the matching app and a valid location.
		if ( selected || destinations == null || destinations.size() <= 3 ) {
			if ( AndroidUtils.isGoogleMapsAvailable(context) && destination.getLocation() != null && destination.getLocation().valid() ) {
				mapButton.setVisibility(View.VISIBLE);
			} else {
				mapButton.setVisibility(View.GONE);
			}
			if ( AndroidUtils.isGoogleNavigatorAvailable(context) && destination.getLocation() != null && destination.getLocation().valid() ) {
				navigateButton.setVisibility(View.VISIBLE);
			} else {
				navigateButton.setVisibility(View.GONE);
			}
			// Set-as-current shows only when this card's route is the cached current route and
			// this destination is not already the current one.
			if ( route != null && core.service() != null && route.equals(core.client().getRouteCache().getCurrentRoute()) 
					&& !destination.equals(core.service().getCurrentDestination()) ) {				
				setAsCurrentButton.setVisibility(View.VISIBLE);
				setAsCurrentButton.getBackground().setColorFilter(new LightingColorFilter(0x66666666, 0xaac05400));
			} else {
				setAsCurrentButton.setVisibility(View.GONE);
			}
		} else {
			mapButton.setVisibility(View.GONE);
			navigateButton.setVisibility(View.GONE);
			setAsCurrentButton.setVisibility(View.GONE);
		}
		if ( destination != null && destination.getAssetId() != null ) {
			// The asset comes from the local asset cache. The label is "assetNo name", and each
			// part is optional. If the asset is not cached, the box is hidden.
			Asset asset = ((AssetSqliteCache)core.client().getAssetCache()).getById(destination.getAssetId());
			if ( asset != null ) {
				String assetString = "";
				if ( asset.getAssetNo() != null ) {
					assetString += asset.getAssetNo() + " ";
				}
				if ( asset.getName() != null ) {
					assetString += asset.getName();
				}
				assetButton.setText(assetString);
				assetBox.setVisibility(View.VISIBLE);				
			} else {
				assetBox.setVisibility(View.GONE);
			}
		} else {
			assetBox.setVisibility(View.GONE);
		}
		// Notification info needs a job, because createNotificationInfoView reads the job's state
		// and destinations.
		if ( job != null && destination.getNotification() != null ) {
			notificationLayout.setVisibility(View.VISIBLE);
			notificationLayout.removeAllViews();
			notificationLayout.addView(createNotificationInfoView(destination.getNotification()));
		} else {
			notificationLayout.setVisibility(View.GONE);
		}
		// Custom fields are rendered again into their layout on every update.
		CustomFieldView.renderCustomFields(context, inflater, destination.getCustomFields(), customFieldsLayout);

		// A separator is shown under every entry except the last of a list of two or more. If the
		// destination is not in the list, indexOf returns -1, which is less than size-1, so the
		// separator shows.
		separator.setVisibility((destinations != null && destinations.size() > 1 
				&& destinations.indexOf(destination) < (destinations.size()-1) ) ? View.VISIBLE : View.GONE);
    }
    
	/**
	 * Editing is allowed for the job's creator or for holders of admin_jobs in the job's group.
	 * The checkbox stays interactive only while the job state comes before CLOSED in enum order,
	 * and only for an editor or a resource scheduled on the job.
	 */
	private View createWorkItemView(final WorkItem workItem) {
		final CoreServiceConnection core = Application.getCore();
		View view = inflater.inflate(R.layout.job_view_workitem, null);
	    final CheckBox checkbox = (CheckBox)view.findViewById(R.id.WorkItemCheckBox);
        checkbox.setText(workItem.getDescription());
        checkbox.setChecked(workItem.isDone());
	    User me = core.client().getMe();
		boolean editAllowed = false;
		if ( job != null 
				&& ( ( me != null && me.getId().equals(job.getCreatorId()) ) 
						|| core.service().hasGroupPermission(job.getGroupId(), "admin_jobs") ) ) {
			editAllowed = true;
		}
		if ( job != null && job.getState()!=null && job.getState().ordinal() < WorkState.CLOSED.ordinal() 
				&& ( editAllowed || (me != null && job.getScheduledResource(me.getId()) != null ) ) ) {
		    checkbox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CoreServiceConnection core = Application.getCore();
					try {
						// The new checked state is queued in the job cache. On RestClientException
						// the box is flipped back, so it matches what was actually queued.
						core.client().getJobCache().queueWorkItemDone(job, workItem, checkbox.isChecked());
					} catch (RestClientException e) {
						Log.e("CDN.job","Failed to queue work item done", e);
						checkbox.setChecked(!checkbox.isChecked());
					}
				}            	
            });
        } else {
            // A disabled checkbox still shows the done state but cannot be toggled.
            checkbox.setEnabled(false);
        }
        return view;
	}
	
	/**
	 * Builds the notification row: contact name, phone with a "tel." prefix, and the manual
	 * arrival estimate as HH:mm, which is hidden when absent. The notification's contact must be
	 * non-null.
	 */
	private View createNotificationInfoView(Notification notification) {
		String status = null;
		View deliveryNotificationInfoLayout = inflater.inflate(R.layout.destination_notification_info, null);
		Contact contact = notification.getContact();
		TextView contactName = (TextView) deliveryNotificationInfoLayout.findViewById(R.id.notificationContactName);
		TextView contactPhoneNo = (TextView) deliveryNotificationInfoLayout.findViewById(R.id.notificationContactPhoneNo);
		TextView manuallyEstimatedArrivalTime = (TextView) deliveryNotificationInfoLayout.findViewById(R.id.notificationManuallyEstimatedArrivalTime);
		contactName.setText(contact.getName());
		contactPhoneNo.setText("tel." + contact.getPhoneNo());
		if (notification.getManuallyEstimatedTimeStamp() != null) {
			String time = new SimpleDateFormat("HH:mm").format(notification.getManuallyEstimatedTimeStamp());
			String text = context.getString(R.string.deliveryNotificationSuppliedManuallyEstimatedArrivalTime) + " "+ time;
			manuallyEstimatedArrivalTime.setText(text);
		} else {
			manuallyEstimatedArrivalTime.setVisibility(View.GONE);
		}
		RelativeLayout openDialogButton = (RelativeLayout) deliveryNotificationInfoLayout.findViewById(R.id.notificationOpenDialogButton);
		TextView openDialogText = (TextView)deliveryNotificationInfoLayout.findViewById(R.id.openDialogText);
		// Triggered, unsent and not cancelled gives the pending status. The send button is made
		// visible only when the job state equals the notification's send-on state.
		if ( notification.getTriggeredTimeStamp() != null && notification.getSentTimeStamp() == null && !notification.isCancelled() ) {
			// not sent, can send
			status = context.getString(R.string.deliveryNotificationStatusTriggeredButNotYetSent);			
			if ( job.getState().equals(notification.getSendOnState()) ) {
				openDialogButton.setVisibility(View.VISIBLE);
				openDialogButton.setOnClickListener(this);
			}
		} else {
			// In every other case the button starts hidden and unwired. A sent notification shows
			// its sent time, and a cancelled one shows the cancelled status.
			openDialogButton.setVisibility(View.GONE);
			openDialogButton.setOnClickListener(null);
			if ( notification.getTriggeredTimeStamp() != null ) {
				if (notification.getSentTimeStamp() != null) {
					// sent, can send
					String time = Formatting.date(notification.getSentTimeStamp(), null, false);
					status = context.getString(R.string.deliveryNotificationStatusSent) + " " + time;
				} else if (notification.isCancelled()) {
					// not sent, can not send
					status = context.getString(R.string.deliveryNotificationStatusCancelled);
				} 
				// For a job with exactly one destination, a triggered notification that is not
				// cancelled and whose job state matches gets the button back, relabeled as send
				// again.
				if ( job.getDestinations().size() == 1 && !notification.isCancelled()
						&& job.getState().equals(notification.getSendOnState()) ) {
					// only one delivery
					openDialogText.setText(context.getString(R.string.deliveryNotificationSendAgain));
					openDialogButton.setVisibility(View.VISIBLE);
					openDialogButton.setOnClickListener(this);
				}
			}
		} 
		TextView textStatus = (TextView) deliveryNotificationInfoLayout.findViewById(R.id.notificationStatus);
		// Status stays null when the notification was never triggered, so the status line is
		// hidden.
		if ( status != null ) {
			textStatus.setText(status);
			textStatus.setVisibility(View.VISIBLE);
		} else {
			textStatus.setVisibility(View.GONE);
		}
		return deliveryNotificationInfoLayout;
	}
    
    
    
	@Override
	public void onClick(View v) {
		// Ids without a case are ignored. Clicks on the card itself go through the listener set in
		// setupViews.
		switch ( v.getId() ) {
		case R.id.mapButton:
			showMap();
			break;
		case R.id.navigateButton:
			startNavigator();
			break;
		case R.id.setAsCurrentButton:
			setAsCurrent();
			break;
		case R.id.jobButton:
			showJob();
			break;
		case R.id.assetButton:
			showAsset();
			break;
		case R.id.notificationOpenDialogButton:
			showNotificationDialog();
			break;
		}
	}

	/**
	 * Needs a valid location, otherwise it shows a short toast. The content extra joins the place
	 * name and the description with a newline and is sent only if it is non-blank.
	 */
	public void showMap() {
		if ( destination!=null && destination.getLocation()!=null && destination.getLocation().valid() ) {
			Intent intent = new Intent(context, MapActivity.class);
			intent.putExtra("lat", destination.getLocation().getLatitude());
			intent.putExtra("lon", destination.getLocation().getLongitude());
			if ( locationMarkerTitle != null ) {
				intent.putExtra("title", locationMarkerTitle);
				String content = "";
				if ( destination.getLocation().getPlaceName()!=null && destination.getLocation().getPlaceName().length() > 0 ) {
					content += destination.getLocation().getPlaceName();					
				}
		    	if ( destination.getLocationDescription() != null && destination.getLocationDescription().trim().length() > 0 ) {
		    		if ( content.length() > 0 ) {
		    			content += "\n";
		    		}
		    		content += destination.getLocationDescription();
		    	}
		    	if ( content.trim().length() > 0 ) {
		    		intent.putExtra("content", content);
		    	}
			}
			if ( focusObjectClass != null && focusId != null ) {
				intent.putExtra("focusObjectClass", focusObjectClass);
				intent.putExtra("focusId", focusId);
			}
			// The job is attached only when present, as a Parcelable or Serializable extra.
			if ( job != null ) {
				intent.putExtra("job", job);
			}
			context.startActivity(intent);				
		} else {
			Toast.makeText(context, R.string.LocationMissingLatLon, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void showAsset() {
		// Does nothing when there is no asset id or the asset is not in the cache.
		if ( destination!=null && destination.getAssetId()!=null ) {
			CoreServiceConnection core = Application.getCore();
			Asset asset = ((AssetSqliteCache)core.client().getAssetCache()).getById(destination.getAssetId());
			if ( asset != null ) {
				Intent intent = new Intent(context, AssetViewPagerActivity.class );
				intent.putExtra("asset", asset);
				context.startActivity(intent);
			}
		}
	}

	public void showNotificationDialog() {
		Notification notification = destination.getNotification();
		final CoreServiceConnection core = Application.getCore();
		// The callback runs updateViews, so the notification status and buttons reflect what the
		// dialog did.
		JobActions.showDeliveryNotificationDialog(context, core, job, notification, new Runnable() {            		
    		@Override
			public void run() {
    			updateViews();
			}
    	});
	}	

	public void startNavigator() {
		// Uses the same location checks and toast as showMap, but hands the coordinates to a
		// directions intent instead.
		if ( destination!=null && destination.getLocation()!=null && destination.getLocation().valid() ) {
			context.startActivity(CommonIntents.directions(destination.getLocation().getLatitude(), 
					destination.getLocation().getLongitude()));
		} else {
			Toast.makeText(context, R.string.LocationMissingLatLon, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void showJob() {
		// Opens the job pager by the destination's job id. It does nothing when the id is null.
		if ( destination.getJobId() != null ) {
			Intent intent = new Intent(context, JobViewPagerActivity.class);
			intent.putExtra("jobId", destination.getJobId());
			context.startActivity(intent);
		}
	}
	
	public void setAsCurrent() {
		// Changes the current destination in the core service, then redraws this card only. Other
		// cards refresh when their own updateViews runs.
		Application.getCore().service().setCurrentDestination(destination);
		updateViews();
	}

	public Destination getDestination() {
		return destination;
	}

	/**
	 * Stores only; the sibling list, the job and the route are not updated to match.
	 */
	public void setDestination(Destination destination) {
		this.destination = destination;
	}
	
	public List<Destination> getDestinations() {
		return destinations;
	}

	public void setDestinations(List<Destination> destinations) {
		this.destinations = destinations;
	}	

	public Job getJob() {
		return job;
	}

	public void setJob(Job job) {
		this.job = job;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Replaces View's selected state with a plain field. super is not called, so the framework's
	 * selected state is unchanged, and updateViews must follow for the buttons to react.
	 */
	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isShowTimeStamp() {
		return showTimeStamp;
	}

	/**
	 * Read only by updateViews when it builds the subtitle.
	 */
	public void setShowTimeStamp(boolean showTimeStamp) {
		this.showTimeStamp = showTimeStamp;
	}

	public String getLocationMarkerTitle() {
		return locationMarkerTitle;
	}

	public void setLocationMarkerTitle(String locationMarkerTitle) {
		this.locationMarkerTitle = locationMarkerTitle;
	}

	/**
	 * Overrides the focus chosen by the constructor for later showMap calls. Both values must be
	 * non-null to be sent.
	 */
	public void setFocus(String focusObjectClass, Long focusId) {
		this.focusObjectClass = focusObjectClass;
		this.focusId = focusId;		
	}

}
