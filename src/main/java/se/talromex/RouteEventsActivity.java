/*
 * Lists the events of one route, newest first. onCreate reads routeId and reuses the static route
 * if it has the same id and was fetched under a minute ago. Otherwise it takes the cache's current
 * route when the ids match, and as a last resort starts a FetchRouteTask. The fetch runs off the
 * UI thread; onPostExecute replaces the route only on success, always refreshes the title and
 * list, and stamps the fetch time. The route and timestamp are static and shared across instances,
 * so reopening the same route soon after reuses the data. The adapter reads that route, and
 * bindView builds each row's text from the event type.
 */
package se.talromex;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Date;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreFormatting;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;

import se.talromex.common.Formatting;
import se.talromex.common.WorkResourceState;
import se.talromex.core.client.cache.RouteCache;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.RouteEvent;
import se.talromex.core.client.entities.RouteResource;

public class RouteEventsActivity extends ListActivity {
	private static long MAX_REFETCH_AGE = 60 * 1000; // A minute. If newer, don't refetch when opened anew 
	/**
	 * Set after every fetch attempt, failed ones included, and compared with MAX_REFETCH_AGE in
	 * onCreate.
	 */
	private static long fetchTimeStamp;
	private final static int MENU_REFRESH = 1001;
	
	private CoreServiceConnection core;
	/**
	 * Static, so it outlives a single activity instance. The adapter, the menu and bindView all
	 * read it.
	 */
	private static Route route;
	private RouteCache routeCache;
	private LayoutInflater inflater;
	private BaseAdapter eventsAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			// Returns zero while no route or event list is present, so the list shows empty
			// instead of failing.
			return route!=null && route.getEvents()!=null ? route.getEvents().size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Reverses the order: with 5 events, position 0 maps to index 4, so the last event in
			// the list is shown first.
			return route.getEvents().get(getCount()-position-1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        // When convertView is not null, we can reuse it directly, there is no need
	        // to reinflate it. We only inflate a new View when the convertView supplied
	        // by ListView is null.
	        if (convertView == null) {
	            convertView = createView(parent);
	        }
	        // Bind the data to the view.
	        bindView(convertView, getItem(position));
	
	        return convertView;
		}		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.jobevents);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The list starts at the top, where the newest event sits.
		getListView().setStackFromBottom(false);
		setListAdapter(eventsAdapter);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Intent intent = getIntent();
		core = Application.getCore();
		// Finishes at once when the core service or client is not yet available.
		if(core.service() == null || core.client()==null) {
			finish();
			return; // Not ready
		}
		if(core.service()==null)
			return; // Not ready
		routeCache = core.service().getCoreClient().getRouteCache();
		// Without a routeId extra nothing is fetched, and the list shows whatever route is held
		// statically, possibly none.
		if(intent.hasExtra("routeId")) {
			long routeId = intent.getLongExtra("routeId", -1);
			// Example: route 7 fetched 30 s ago and reopened with id 7 is reused as is. After 90 s
			// the same request falls through to the cache check or a new fetch.
			if(route!=null && route.getId()!=null && routeId==route.getId() && System.currentTimeMillis()-fetchTimeStamp<MAX_REFETCH_AGE) {
				// Already have it
				copyValues();
			} else if(routeCache.getCurrentRoute()!=null && routeCache.getCurrentRoute().getId()!=null &&
					routeId==routeCache.getCurrentRoute().getId()) {
				// The cached current route is used without updating fetchTimeStamp.
				route = routeCache.getCurrentRoute();
				copyValues();
			} else {
				// Clearing the route empties the list and hides the refresh item until the fetch
				// completes. Cancelling the progress dialog closes the activity.
				route = null;
				new FetchRouteTask(routeId).progressDialog(getString(R.string.GettingContent))
				.onCancel(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).execute();
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		// Refresh is offered only when there is a route to refetch by id.
		if(route!=null)
			menu.add(Menu.FIRST, MENU_REFRESH, Menu.NONE, R.string.Update).
				setIcon(R.drawable.ic_action_refresh).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case MENU_REFRESH:
			if(core.service() != null) {
				// route is non-null here because the item exists only when a route was present.
				// Cancelling just redisplays the current values.
				new FetchRouteTask(route.getId())
				.progressDialog(getString(R.string.GettingContent))
				.onCancel(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						copyValues();
					}
				}).execute();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
    private View createView(ViewGroup parent) {
    	return inflater.inflate(R.layout.jobevents_listitem, parent, false);
    }
    
    private void bindView(View view, Object item) {
    	RouteEvent event = (RouteEvent) item;
    	
    	TextView contentTextView = (TextView) view.findViewById(R.id.MissionEventContentText);
    	String content = "";
    	// Resource actions show the new resource state and state overrides show the new job state.
    	// Both fall back to the event type name when that state is missing; every other type shows
    	// its type name.
    	if(event.getType().equals(RouteEvent.Type.RESOURCE_ACTION.name())) {
    		// For whom is this?
    		if(event.getNewResourceState()!=null) {
    			WorkResourceState newState = event.getNewResourceState();
    			// The recipient is prefixed only when the action targets someone other than its
    			// author, with "?" when the resource or its short name is unknown.
    			if(event.getToUserId() != null && !event.getToUserId().equals(event.getUserId())) {
    				// Resolve to resource name
    				RouteResource resource = route.getResource(event.getToUserId());
    				content += (resource == null || resource.shortName()==null ? "?" : ""+resource.shortName())+": ";
    			}
    			content += Translations.jobResourceState(this, newState);
    		} else
    			content += Translations.routeEventType(this, event.getType());
    	} else if(event.getType().equals(JobEvent.Type.STATE_OVERRIDE.name())) {
    		if(event.getNewState()!=null)
    			content += Translations.jobState(this, event.getNewState());
    		else
    			content += Translations.routeEventType(this, event.getType());
    	} else {
    		content += Translations.routeEventType(this, event.getType());
    		if(event.getToUserId()!=null)
    			content += ": "+CoreFormatting.userNameOrMe(event.getToUserId(), this,core.client());
    	}
    	if(event.getComment()!=null && event.getComment().length()>0)
    		content += ": "+event.getComment();
    	// Newlines in the place name become commas, so "Main St 1\nTown" shows as "Main St 1,
    	// Town".
    	if(event.getDestinationId()!=null) {
    		Destination destination = route.getDestinationById(event.getDestinationId());
    		if(destination != null && destination.getLocation() != null)
    			content += " - "+destination.getLocation().getPlaceName().replaceAll("\n", ", ");
    	}
    	contentTextView.setText(content);
    	TextView timeTextView = (TextView) view.findViewById(R.id.MissionEventTimeText);
    	// Shows the author's name when known, followed by the event time formatted against the
    	// current time.
    	timeTextView.setText((event.getUserId()!=null ? (CoreFormatting.userNameOrMe(event.getUserId(), this, core.client())+" ") : "")+
    			Formatting.date(event.getEventTimeStamp(), new Date(), true));
    }

	/** Updates the title and refreshes the event list */
	private void copyValues() {
		if(route != null)
			getWindow().setTitle(getString(R.string.Events)+": "+route.getTitleExtended());
		eventsAdapter.notifyDataSetChanged();
	}
 
	// ------------ FetchRouteTask --------------------
	
	private class FetchRouteTask extends BackgroundTask {
		private long id;
		/**
		 * Kept apart from the static route, so a failed fetch leaves the shown route untouched.
		 */
		private Route fetched;
		public FetchRouteTask(long id) {
			super(RouteEventsActivity.this);
			this.id = id;
		}
		@Override
		protected Void doInBackground(Void... ignored) {
			try {
				// The static route is replaced on the UI thread in onPostExecute. On failure the
				// route keeps its previous value, which is null on a first open.
				fetched = routeCache.fetch(Long.toString(id));
			} catch(Exception e) {
				Log.e("CDN.missionDetails", "Failed to fetch route "+id, e);
				errorMessage = ErrorMessages.format(RouteEventsActivity.this, null, e, false);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void ignore) {
			super.onPostExecute(ignore);
			// The title and list are refreshed and the timestamp set even after a failure, when
			// the route keeps its previous value.
			if(errorMessage == null)
				route = fetched;
			copyValues();
			fetchTimeStamp = System.currentTimeMillis();
		}
	}

}
