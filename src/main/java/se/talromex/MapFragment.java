/*
 * Shows a Google map of users, places, jobs, routes, assets, job destinations and the device's
 * track, and rebuilds every marker from the client caches whenever the camera settles, a poller or
 * push event arrives, a filter changes or an edited item comes back. renderContent is the hub. It
 * clears the map and all marker bookkeeping, then each render method adds markers for items inside
 * the visible region, widens viewAllBounds with every item it sees, and links markers to entities
 * in markerObject. A focused marker is remembered by class name and id so it can be found again
 * after each rebuild. The focus drives the options menu, the extra destination markers of a
 * focused job, and the follow modes that move the camera with the focus, the device location or
 * the current destination. Dragging a place, job or destination marker writes the new position
 * back through the caches, a long press offers navigation or creating a place or job, and tapping
 * where markers overlap opens a list of all of them.
 */
package se.talromex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.CommonIntents;
import net.talromex.android.common.util.DbUtils;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.GeocodeTask;
import net.talromex.android.common.util.TouchableWrapper;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;
import net.talromex.android.core.cache.AssetListEntry;
import net.talromex.android.core.cache.AssetSqliteCache;
import net.talromex.android.core.cache.JobListEntry;
import net.talromex.android.core.cache.JobSqliteCache;
import net.talromex.android.core.event.GroupMembershipsChanged;
import net.talromex.android.core.event.PollerUpdatedCache;
import net.talromex.android.core.event.PushEntityUpdate;

import se.talromex.common.AssetState;
import se.talromex.common.LatLon;
import se.talromex.common.UserLevel;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.cache.Cache;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.cache.UserCache;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.Place;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.TrackLocation;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.Vehicle;
import se.talromex.eb.Bus;
import se.talromex.eb.EventHandler;
import se.talromex.restclient.RestClientException;
import se.talromex.util.RecyclerItemClickListener;

/**
 * Acts as its own listener for every map callback registered in setMapListener and as the map's
 * location source, so the my-location dot is fed from the core service's locations rather than by
 * the map itself.
 */
@SuppressWarnings("unchecked")
public class MapFragment extends SupportMapFragment implements
		GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapLongClickListener,
		CoreService.LocationUpdateListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnMapClickListener,
		GoogleMap.InfoWindowAdapter, GoogleMap.OnCameraChangeListener, GoogleMap.OnMyLocationButtonClickListener,
		LocationSource
		{
	/**
	 * Stays null until getMapAsync delivers the map, so entry points that can run earlier check it
	 * before use.
	 */
	private GoogleMap map;
	private CoreServiceConnection core;
	/**
	 * Holds every entity marker and the argument location marker drawn in the current pass; label
	 * markers are kept out of it, so markersOnLocation never counts labels as overlapping markers.
	 */
	private ArrayList<Marker> markers = new ArrayList<Marker>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Links each entity marker to the object it was drawn from (User, Place, asset or job list
	 * entry, Job or Destination); edit, view, delete, drag and focus all look the object up here.
	 */
	private HashMap<Marker, Object> markerObject = new HashMap<Marker, Object>();
	/**
	 * Label marker drawn for each entity marker, kept so a drag start can remove the label that
	 * would otherwise stay at the old spot.
	 */
	private HashMap<Marker, Marker> labelForMarker = new HashMap<Marker, Marker>();
	/**
	 * Reverse of labelForMarker, so a tap on a label can be redirected to the entity marker it
	 * belongs to.
	 */
	private HashMap<Marker, Marker> markerForLabel = new HashMap<Marker, Marker>();
	/**
	 * The marker the user selected; while set, the options menu shows item actions instead of
	 * map-wide ones. It is nulled in onPause and by a map click.
	 */
	private Marker focusMarker;
	/**
	 * Line from the device location to the service's current destination, kept so the next
	 * location update can remove it before drawing a new one.
	 */
	private Polyline currentDestinationLine;
	/**
	 * Markers and polylines drawn for the focused job's destinations; clearFocusContent removes
	 * them one by one without clearing the whole map.
	 */
	private ArrayList<Object> focusContent = new ArrayList<Object>(); 
	/**
	 * Simple class name and id of the focused object. Unlike focusMarker they survive a rebuild,
	 * and each render method compares against them to refocus the newly drawn marker.
	 */
	private String focusObjectClass;
	private long focusId;
	/**
	 * Class name and id of the job whose destinations are shown as focus content; renderJobMarker
	 * uses them to redraw those destinations after a rebuild.
	 */
	private String focusContentObjectClass;
	private long focusContentId;
	/**
	 * Feature keys the user has hidden (users, assets, vehicles, places, jobs, labels); persisted
	 * to preferences in onPause and restored in onViewCreated.
	 */
	private HashSet<String> filterFeatures = new HashSet<String>();
	/**
	 * Covers every item seen during the last render, including items outside the visible region,
	 * and is what View all zooms to.
	 */
	private LatLngBounds.Builder viewAllBounds = new LatLngBounds.Builder();
	/**
	 * A single Job or Route passed in the arguments; when set, only it is drawn and poller and
	 * push updates no longer trigger renders.
	 */
	private Object displayObject;
	/**
	 * Position of the marker last checked for overlaps; markersAtPosition is recomputed only when
	 * a marker at another position is inspected.
	 */
	private LatLng lastPos;
	/**
	 * True while any refresh task runs; refreshTasks counts the running tasks so the flag drops
	 * only after the last one finishes.
	 */
	private boolean refreshing;
	private int refreshTasks;
	/**
	 * followFocus keeps the focused marker in view, followMe keeps the device location in view,
	 * and followCurrentDestination fits the device location together with the service's current
	 * destination.
	 */
	private boolean followFocus;
	private boolean followMe;
	private boolean followCurrentDestination;
	/**
	 * True while an animateCamera call runs, so location updates do not start a new follow
	 * animation on top of it.
	 */
	private boolean cameraAnimating;
	/**
	 * Keeps more than one delayed follow from being scheduled while the user is touching the map.
	 */
	private boolean followPostponed;
	/**
	 * True between drag start and drag end; renderContent does nothing meanwhile so the dragged
	 * marker is not wiped by a rebuild.
	 */
	private boolean dragging;
	private LatLng dragStartLocation;
	/**
	 * Wraps the map view and reports whether, and when last, the user touched it; the follow logic
	 * reads both.
	 */
	private TouchableWrapper touchWrapper;
	/**
	 * Set once a job or route has been zoomed to fit, so later rebuilds do not zoom again.
	 */
	private boolean initialZoomDone;
	/**
	 * Zoom level at which the marker list was last prepared; a change forces the overlap set to be
	 * recomputed, because screen distances change with zoom.
	 */
	private float lastZoomLevel;
	/**
	 * Click times used to detect a second click within two seconds on the my-location button and
	 * on View all.
	 */
	private long lastMyLocationButtonClickTime;
	private long lastViewAllClickTime;
	/**
	 * Ids of asset types that count as vehicles, loaded from the asset cache on the first asset
	 * render and used to pick the vehicle icon on the map and in the marker list.
	 */
	private List<Long> vehicleTypeIds;
	/**
	 * Job list chosen in the Jobs filter dialog; restricted users get MINE in renderJobs whatever
	 * is chosen here.
	 */
	private JobCache.ListType jobListType = JobCache.ListType.ALL;
	/**
	 * Label to filter jobs by when jobListType is LABEL, otherwise null.
	 */
	private String listObjectString = null;
	/**
	 * True for users whose level is RESTRICTED or lower; they see only their own jobs and get no
	 * Jobs filter menu item.
	 */
	private boolean restricted = true;
	/**
	 * Point, title and snippet of an extra marker requested through the lat, lon and title
	 * arguments.
	 */
	private LatLng locationMarkerLatLng;
	private String locationMarkerTitle;
	private String locationMarkerContent;
	/**
	 * Markers within MARKER_CLUSTER_DISTANCE screen pixels of the last inspected marker, including
	 * that marker itself; the list dialog's adapter reads this same list object.
	 */
	List<Marker> markersAtPosition = new ArrayList<Marker>();
	/**
	 * Track points whose accuracy is at or below this many meters get no accuracy ring.
	 */
	public static final float MIN_TRACKLOCATION_ACCURACYRING_ACCURACY = 10.0f;
	public static final long TRACK_AGE = 24 * 3600 * 1000;
	/**
	 * Zoom used when centring on a single point, such as a one-destination job or a second click
	 * on the my-location button.
	 */
	public static final int MEDIUM_ZOOM_LEVEL = 15;
	/**
	 * Follow waits this many milliseconds after the last touch before moving the camera; after a
	 * postponement it needs only FOLLOW_TOUCH_GRACETIME of quiet.
	 */
	public static final long FOLLOW_TOUCH_TIMEOUT = 3000;
	public static final long FOLLOW_TOUCH_GRACETIME = 1000;
	/**
	 * A marker drag longer than this many meters triggers reverse geocoding for a new place name.
	 */
	public static final float MOVE_MARKER_GEOCODE_ADDRESS_THRESHOLD = 100;
	/**
	 * Screen-pixel radius within which markers count as overlapping.
	 */
	private static final double MARKER_CLUSTER_DISTANCE = 60;
	public static final double VIEW_ALL_MAX_DISTANCE_KM = 1000;
	/**
	 * User locations older than one day are not drawn. With more than MAX_CONTENT_COUNT assets in
	 * view none are drawn, and places stop after one more than that many are drawn.
	 */
	private static final long MAX_CONTENT_AGE = 24 * 3600 * 1000;
	private static final int MAX_CONTENT_COUNT = 500;
	/**
	 * Entity objects of the markers in markersAtPosition, used by the list dialog to open items
	 * and to pick their icons.
	 */
	HashMap<Marker, Object> markerObjectsAtPosition = new HashMap<Marker, Object>();	
	private static final int MENU_MAPTYPE = 10001;
	private static final int MENU_VIEW_ALL = 10002;
	private static final int MENU_FEATURES = 10003;
	private static final int MENU_DELETE = 10004;
	private static final int MENU_CLOSE = 10005;
	private static final int MENU_EDIT = 10006;
	private static final int MENU_VIEW = 10007;
	private static final int MENU_REFRESH = 10008;
	private static final int MENU_NAVIGATE_TO = 10009;
	private static final int MENU_FOLLOW = 10010;
	private static final int MENU_FILTER_JOBS = 10011;
	/**
	 * Values returned by the long-press choice dialog.
	 */
	private static final int CHOICE_NAVIGATE_TO = 1;
	private static final int CHOICE_NEW_PLACE = 2;
	private static final int CHOICE_NEW_JOB = 3;
	/**
	 * Request codes for started activities; only REQUEST_NEW_JOB gets its own handling in
	 * onActivityResult.
	 */
	private static final int REQUEST_EDIT_PLACE = 1;
	private static final int REQUEST_EDIT_JOB = 2;
	private static final int REQUEST_EDIT_ASSET = 3;
	private static final int REQUEST_EDIT_USER = 4;
	private static final int REQUEST_EDIT_VEHICLE = 5;
	private static final int REQUEST_NEW_JOB = 6;
	/**
	 * Debounces camera changes into a single renderContent call.
	 */
	private MapStuffHandler mapStuffHandler;
	/**
	 * Given by the map through activate while its location layer is on; location updates from the
	 * core service are pushed through it.
	 */
	private LocationSource.OnLocationChangedListener locationChangedListener;
	/**
	 * Avatars show the placeholder profile drawable while loading or when the URL is empty, and
	 * loaded images are cached in memory and on disk.
	 */
	protected DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.profile_mm)
			.showImageForEmptyUri(R.drawable.profile_mm)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
	/**
	 * List row last tapped in the marker list dialog, kept highlighted until the started activity
	 * returns.
	 */
	View selectedItem;
	/**
	 * Content of the marker list dialog, inflated once and reused by later dialogs.
	 */
	RecyclerView markerRecyclerView;
	View markerListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The handler is created before the map is requested, so it exists by the time the map
		// starts reporting camera changes.
		mapStuffHandler = new MapStuffHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The map's view is wrapped in a TouchableWrapper so touches can be observed; getView
		// below hands out the original view.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		touchWrapper = new TouchableWrapper(getActivity(), view);
		return touchWrapper;
	}

	/**
	 * Callers of getView get the map's own view rather than the touch wrapper; touchWrapper is
	 * null until onCreateView has run.
	 */
	@Override
	public View getView() {
		return touchWrapper.getOriginalView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onViewCreated(view, savedInstanceState);
		
		MapsInitializer.initialize(getActivity());

		// Once the map arrives, listeners, the saved camera, the camera from the arguments and the
		// first render are applied in that order. The argument position overrides the saved one,
		// and renderContent needs a placed camera because it clips items to the visible region.
		getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				setMapListener();
				moveCameraToDefaultLocation();
				zoomCameraToLocation();
				renderContent();
			}
		});

		if (getActivity() != null) {
			// Hidden features saved by onPause are restored before the arguments are read.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
			if (prefs.contains("map_filterFeatures")) {
				Set<String> set = prefs.getStringSet("map_filterFeatures", new HashSet<String>());
				filterFeatures.addAll(set);
			}
			getActivity().setProgressBarIndeterminateVisibility(false);
		}

		// Arguments carry the focus, the follow flags, an optional titled point and an optional
		// single Job or Route; each follow flag keeps its current value when its key is absent.
		if (getArguments() != null) {
			Bundle args = getArguments();
			focusObjectClass = getArguments().getString("focusObjectClass");
			focusId = args.getLong("focusId");
			focusContentObjectClass = getArguments().getString("focusContentObjectClass");
			focusContentId = args.getLong("focusContentId");
			followFocus = args.getBoolean("followFocus", followFocus);
			followMe = args.getBoolean("followMe", followMe);
			followCurrentDestination = args.getBoolean("followCurrentDestination", followCurrentDestination);
			if (args.containsKey("lat") && args.containsKey("lon")) {
				LatLng latLng = new LatLng(args.getDouble("lat"), args.getDouble("lon"));
				if (args.containsKey("title")) {
					// render also as title
					locationMarkerLatLng = latLng;
					locationMarkerTitle = args.getString("title");
					locationMarkerContent = args.getString("content");
				}
			}
			if (args.containsKey("job")) {
				displayObject = (Job) args.getSerializable("job"); 
			} else if (args.containsKey("route")) {
				displayObject = (Route) args.getSerializable("route"); 
			}
		}

		// Saved state is read after the arguments, so after recreation the user's last focus and
		// follow modes win over the original arguments.
		if (savedInstanceState != null) {
			focusObjectClass = savedInstanceState.getString("focusObjectClass");
			focusId = savedInstanceState.getLong("focusId", 0);
			focusContentObjectClass = savedInstanceState.getString("focusContentObjectClass");
			focusContentId = savedInstanceState.getLong("focusContentId");
			followFocus = savedInstanceState.getBoolean("followFocus", followFocus);
			followMe = savedInstanceState.getBoolean("followMe", followMe);
			followCurrentDestination = savedInstanceState.getBoolean("followCurrentDestination", followCurrentDestination);
		}
		
		if (focusObjectClass != null) {
			filterFeatures.remove(focusObjectClass);
		}
		if (focusContentObjectClass != null) {
			filterFeatures.remove(focusContentObjectClass);
		}

		core = Application.getCore();
		
		if (core.client() != null) {
			User me = core.client().getMe();
			
			// Example: a level whose ordinal is above RESTRICTED's gives false, a level equal to
			// or below it gives true, and no user or no level gives false.
			restricted = (me == null || me.getUserLevel() == null ||
				    me.getUserLevel().ordinal() > UserLevel.RESTRICTED.ordinal() ? false : true);
		}
	}
	
	/**
	 * The my-location layer and its button are enabled only if coarse or fine location permission
	 * is already granted; without it the map still works, minus the dot.
	 */
	private void setMapListener() {
		if (map != null) {
			map.setOnMarkerClickListener(this);
			map.setOnInfoWindowClickListener(this);
			map.setOnMapLongClickListener(this);
			map.setOnMarkerDragListener(this);
			map.setOnMapClickListener(this);
			map.setInfoWindowAdapter(this);
			map.setOnCameraChangeListener(this);
			map.setLocationSource(this);
			if (getActivity() != null && (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) ||
				PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))) {
				map.setMyLocationEnabled(true);
				map.setOnMyLocationButtonClickListener(this);
			} else {
				Log.i("CDN.map", "My location disabled due to permissions");
			}
		}
	}

	/**
	 * Restores the camera stored by onPause. Zoom, bearing and tilt are applied only if each was
	 * saved, and nothing moves unless latitude and longitude were saved.
	 */
	private void moveCameraToDefaultLocation() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		if (map != null && prefs.contains("map_camera_lat") && prefs.contains("map_camera_lon")) {
			CameraPosition.Builder positionBuilder = CameraPosition.builder();
			positionBuilder.target(new LatLng(prefs.getFloat("map_camera_lat", 0), prefs.getFloat("map_camera_lon", 0)));
			if (prefs.contains("map_camera_zoom")) {
				positionBuilder.zoom(prefs.getFloat("map_camera_zoom", 11));
			}
			if (prefs.contains("map_camera_bearing")) {
				positionBuilder.bearing(prefs.getFloat("map_camera_bearing", 0));
			}
			if (prefs.contains("map_camera_tilt")) {
				positionBuilder.tilt(prefs.getFloat("map_camera_tilt", 0));
			}
			try {
				map.moveCamera(CameraUpdateFactory.newCameraPosition(positionBuilder.build()));
			} catch (Throwable e) {
				Log.e("CDN.map", "Failed to move camera", e);
			}
		}
	}

	/**
	 * Moves to the lat and lon arguments, with the zoom argument if present. Bundle.getDouble
	 * yields 0.0 for a missing key, so arguments without lat and lon put the camera at 0,0, which
	 * renderContent treats as not positioned and answers with View all.
	 */
	private void zoomCameraToLocation() {
		if (getArguments() == null) {
			return;
		}
		Bundle args = getArguments();
		LatLng latLng = new LatLng(args.getDouble("lat"), args.getDouble("lon"));
		try {
			if (args.containsKey("zoom")) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, args.getFloat("zoom")));
			} else {
				map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
			}
		} catch (Throwable e) {
			Log.e("CDN.map", "Failed to move camera", e);
		}
	}

	/**
	 * Only focus and follow state is saved here; the camera and hidden features go to preferences
	 * in onPause instead.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("focusObjectClass", focusObjectClass);
		outState.putLong("focusId", focusId);
		outState.putString("focusContentObjectClass", focusContentObjectClass);
		outState.putLong("focusContentId", focusContentId);
		outState.putBoolean("followFocus", followFocus);
		outState.putBoolean("followMe", followMe);
		outState.putBoolean("followCurrentDestination", followCurrentDestination);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		Bus.subscribe(this);
		
		// onPause nulls focusMarker, so a remembered focus needs a render to find its marker again
		// and refocus it.
		if (map != null && isAdded() && core != null && core.client() != null && core.service() != null && focusObjectClass != null && focusId > 0 && focusMarker == null) {
			renderContent();
		}

		// Without a bound core service, every host activity other than MainActivity closes itself.
		if (!core.isBound() && getActivity() != null && !(getActivity() instanceof MainActivity)) {
			getActivity().finish();
		}

		// Runs once the current user is available. It narrows the poller to the entity kinds the
		// map shows, starts receiving device locations, seeds the location dot with the current
		// location and renders 500 ms later.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			@Override
			public void run() {
				if (displayObject == null) {
					// only track poller updates if not showing single job
					core.service().poller().setFocus(new Class[] {User.class,
							Vehicle.class, Job.class, Route.class,
							Asset.class, Place.class});
				}
				core.service().addLocationUpdateListener(MapFragment.this);
				if (locationChangedListener != null && core.service().getCurrentLocation() != null) {
					locationChangedListener.onLocationChanged(core.service().getCurrentLocation());
				}
				// The delayed render is skipped if the fragment has been detached by then; the
				// toast reminds the user that a follow mode is still on.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isAdded()) {
							renderContent();
							if (followMe || followFocus) {
								toastFollowMode();
							}
						}
					}
				}, 500);
			}
		});
		
		Application.trackScreenView(this);
	}

	/**
	 * Saves the camera and hidden features for the next start, stops location updates and poller
	 * focus, and drops focusMarker because renderContent replaces every marker object.
	 */
	@Override
	public void onPause() {
		Bus.unsubscribe(this);
		if (getActivity() != null && map != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat("map_camera_lat", (float) map.getCameraPosition().target.latitude);
			editor.putFloat("map_camera_lon", (float) map.getCameraPosition().target.longitude);
			editor.putFloat("map_camera_zoom", map.getCameraPosition().zoom);
			editor.putFloat("map_camera_bearing", map.getCameraPosition().bearing);
			editor.putFloat("map_camera_tilt", map.getCameraPosition().tilt);
			// putStringSet exists only from Honeycomb on, so older devices do not persist hidden
			// features.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				editor.putStringSet("map_filterFeatures", filterFeatures);
			}
			editor.commit();
		}
		// The fragment has to be removed as a location listener here, or the service keeps calling
		// a paused fragment.
		if (core != null && core.service() != null) {
			core.service().removeLocationUpdateListener(this);
			core.service().poller().clearFocus();
		}
		focusMarker = null;
		super.onPause();
	}

	/**
	 * Re-renders for updates of the kinds drawn here, unless a single job or route is on show.
	 */
	@EventHandler
	public void handlePollerUpdate(PollerUpdatedCache update) {
		if (User.class.equals(update.getEntityClass()) || 
			Place.class.equals(update.getEntityClass()) || 
			Place.class.equals(update.getEntityClass()) || 
			Job.class.equals(update.getEntityClass()) || 
			Route.class.equals(update.getEntityClass())  || 
			Asset.class.equals(update.getEntityClass())) {
			Log.i("CDN.map", "Poller update");
			if (displayObject == null) {
				renderContent();
			}
		}
	}
	
	@EventHandler
	public void handlePushUpdate(PushEntityUpdate update) {
		Log.i("CDN.map", "Push update");
		if (displayObject == null) {
			renderContent();
		}
	}
	
	/**
	 * After a membership change the map is re-rendered from the caches, and refresh then reloads
	 * each shown kind from the server.
	 */
	@EventHandler
	public void handleGroupMembershipsChanged(GroupMembershipsChanged evt) {
		Log.i("CDN.map", "Group memberships changed - reload list");
		if (displayObject == null) {
			renderContent();
		}
		refresh();
	}

	/**
	 * Rebuilds the map from scratch. It draws places first, then either the single display object
	 * or the users, jobs, routes and assets not hidden, then the destination line, the device
	 * track and the argument marker. Most item renders add only items inside the visible region,
	 * which is why MapStuffHandler runs this again after each pan or zoom.
	 */
	private void renderContent() {
		Log.d("CDN.map", "renderContent focus " + focusMarker + " " +	focusObjectClass + " " + focusId + " content " + focusContentObjectClass + " " + focusContentId);

		// Skipped while a marker is being dragged, since clearing the map would remove the marker
		// mid-drag.
		if (map == null || dragging ||!isAdded()) {
			return;
		}
		
		// map.clear removes every marker, circle and polyline, so every bookkeeping collection
		// below is reset to match.
		map.clear();
		markers.clear();
		markerObject.clear();
		labelForMarker.clear();
		markerForLabel.clear();
		focusContent.clear();
		// A fresh builder, so View all covers only what this pass sees.
		viewAllBounds = new LatLngBounds.Builder();
		
		if (!filterFeatures.contains("places") && core != null && core.client() != null && core.client().getPlaceCache() != null) {
			renderPlaces();
		}
		if (displayObject != null) {
			if (displayObject instanceof Job) {
				// A single job or route is zoomed to fit only on the first pass and only when the
				// arguments gave no position of their own.
				renderJob((Job) displayObject, !initialZoomDone && (getArguments() == null || !getArguments().containsKey("lat")));
			} else if (displayObject instanceof Route) {
				renderRoute((Route) displayObject, !initialZoomDone && (getArguments() == null || !getArguments().containsKey("lat")));
			}
		} else if (core != null && core.client() != null) {
			if (!filterFeatures.contains("users") && core.client().getUserCache() != null) {
				renderUsers();
			}
			if (!filterFeatures.contains("jobs") && core.client().getJobCache() != null) {
				renderJobs();
			}
			if (!filterFeatures.contains("routes") && core.client().getRouteCache() != null) {
				renderRoutes();
			}
			if (!filterFeatures.contains("assets") && core.client().getAssetCache() != null) {
				renderAssets();
			}
		}
		renderCurrentDestinationLine();
		if (core != null && core.service() != null) {
			renderTrackLocations(core.service().getTrackLocations());
		}
		renderLocationMarker();
		// A target within 0.00001 degrees of 0,0 counts as an unplaced camera, and View all is
		// used to show the content instead.
		LatLng latLng = map.getCameraPosition().target;
		if (Math.abs(latLng.latitude) < 0.00001 && Math.abs(latLng.longitude) < 0.00001) {
			// not positioned yet 
			viewAll(false);
		}
		// Rebuilds the options menu, since focus and refresh state may have changed during the
		// render.
		if (getActivity() != null)
		  getActivity().invalidateOptionsMenu();
	}

	/**
	 * Draws only when the asset cache is the SQLite one; any other cache type draws no assets.
	 */
	private void renderAssets() {
		if (core.client().getAssetCache() == null || !(core.client().getAssetCache() instanceof AssetSqliteCache)) {
			return;
		}
		AssetSqliteCache assetCache = (AssetSqliteCache) core.client().getAssetCache();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		// Default state filter is every state except DRAFT and DISCARDED. A saved comma-separated
		// list replaces it entirely, and the token null selects assets without a state; for
		// example null,AVAILABLE shows stateless and available assets only.
		ArrayList<AssetState> assetStates = new ArrayList<AssetState>();
		assetStates.addAll(Arrays.asList(AssetState.values()));
		assetStates.remove(AssetState.DRAFT);
		assetStates.remove(AssetState.DISCARDED);
		String stateString = prefs.getString("assets_filterStates", null);
		if (stateString != null) {
			String[] states = stateString.split(",");
			assetStates.clear();
			for (String s : states) {
				if ("null".equals(s)) {
					assetStates.add(null);
				} else {
					assetStates.add(AssetState.valueOf(s));
				}
			}
		}
		// Vehicle type ids are loaded once per fragment instance and reused by later renders and
		// by the marker list.
		if (vehicleTypeIds == null) {
			vehicleTypeIds = new ArrayList<Long>();
			Cursor cursor = assetCache.getVehicleTypesCursor();
			if (cursor.moveToFirst()) {
				do {
					Long id = DbUtils.getLongOrNull(cursor, "id");
					if (id != null) {
						vehicleTypeIds.add(id);
					}					
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		// latLonWhereClause limits the query to the visible region, so the count check below
		// applies to what is on screen.
		Cursor cursor = assetCache.getCursor(assetStates, latLonWhereClause(), null);
		try {
			Log.d("CDN.map", cursor.getCount() + " assets");
			// More than MAX_CONTENT_COUNT matches draws no assets at all; for example 501 assets
			// in view give an empty asset layer until the user zooms in.
			if (cursor.getCount() > MAX_CONTENT_COUNT) {
				Log.w("CDN.map", "Too many assets");
				return;
			}
			if (cursor.moveToFirst()) {
				do {
					renderAssetMarker(cursor);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Only the current route is drawn, with a marker at every destination.
	 */
	private void renderRoutes() {
		Route route = core.client().getRouteCache().getCurrentRoute();
		if (route != null) {
			renderDestinationMarkers(route.getDestinations(), false, false);
		}
	}
	
	/**
	 * Queries the SQLite job cache with the chosen list and the job list preferences, limited to
	 * the visible region, draws one marker per row, and then the current job's destinations.
	 */
	private void renderJobs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		JobSqliteCache jobCache = (JobSqliteCache) core.client().getJobCache();
		// Restricted users get MINE whatever list was chosen. Drafts and closed jobs are hidden
		// unless their preferences say otherwise, and the other kinds are shown by default.
		Cursor cursor = jobCache.getCursor(
				restricted ? JobCache.ListType.MINE : jobListType,
				null,
				listObjectString, 
				prefs.getBoolean("jobs_showUntimed", true),
				prefs.getBoolean("jobs_showReported", true),
                prefs.getBoolean("jobs_showFinished", true), 
                prefs.getBoolean("jobs_showCanceled", true), 
                prefs.getBoolean("jobs_showDrafts", false),
                prefs.getBoolean("jobs_showClosed", false),
                latLonWhereClause(),
                null);
		
		try {
			if (cursor.moveToFirst()) {
				do {
					renderJobMarker(cursor);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

        // Render current job destinations
		Job currentJob = core.client().getJobCache().getCurrentJob();
        // The current job's destinations are skipped when that job is the focus content, whose
        // destinations renderFocusContent has already drawn.
        if (currentJob != null && focusContentId != currentJob.getId()) {
            renderDestinationMarkers(currentJob.getDestinations(), true, false);
        }
	}
	
	/**
	 * Iterates under the user collection's lock; a ConcurrentModificationException only ends this
	 * pass over users and is logged.
	 */
	private void renderUsers() {
		try {
			synchronized (core.client().getUserCache().getUsers()) {
				for (User user : core.client().getUserCache().getUsers()) {
					renderUserMarker(user);
				}
			}
		} catch (ConcurrentModificationException e) {
			Log.e("CDN.map", "Concurrent modification", e);
		}
	}
	
	/**
	 * count includes only places actually drawn, so the loop stops right after the 501st visible
	 * place.
	 */
	private void renderPlaces() {
		try {
			synchronized (core.client().getPlaceCache().getPlaces()) {
				int count = 0;
				for (Place place : core.client().getPlaceCache().getPlaces()) {
					if (renderPlaceMarker(place) != null) {
						count++;
					}
					if (count > MAX_CONTENT_COUNT) {
						Log.w("CDN.map", "Too many places");
						break;	
					}	
				}
			}
		} catch (ConcurrentModificationException e) {
			Log.e("CDN.map", "Concurrent modification", e);
		}		
	}

	/**
	 * Draws a user at their last reported location with an accuracy ring, an optional line to
	 * their current destination and a label, and refocuses the marker when it matches the
	 * remembered focus. Returns null for a missing user, an invalid location, a location older
	 * than MAX_CONTENT_AGE or one outside the visible region.
	 */
	private Marker renderUserMarker(User user) {
		if (user == null)
			return null;

		if (user.getLocation() != null && user.getLocation().valid()) {
			Marker marker = null;
			// Stale locations are dropped before the bounds are widened, so View all ignores them
			// too.
			if (user.getLocation().getTimeStamp() != null &&
				System.currentTimeMillis() - user.getLocation().getTimeStamp() > MAX_CONTENT_AGE) {
				return null;
			}
			
			LatLng latLng = new LatLng(user.getLocation().getLatitude(),
					user.getLocation().getLongitude());
			// Bounds grow even for users off screen, so View all reaches them.
			viewAllBounds.include(latLng);
			if (!map.getProjection().getVisibleRegion().latLngBounds.contains(latLng)) {
				return null;
			}
			// A location without a timestamp counts as age 0, so it is drawn fully opaque with the
			// freshest label colours; past one hour the marker fades to 0.7 alpha.
			long age = user.getLocation().getTimeStamp() != null ?
					System.currentTimeMillis() - user.getLocation().getTimeStamp() : 0;
			String snippet = UsersFragment.locationText(user.getLocation(), getActivity(), core.service() != null ? core.service().getCurrentLocation() : null) + "\n" + 
				UsersFragment.statusText(user, getActivity(), core.client());
			marker = map.addMarker(new MarkerOptions()
					.position(latLng)
					.title(user.longName())
					.snippet(snippet)
					.alpha(age > 3600 * 1000 ? 0.7f : 1.0f)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_user)));
			// The ring's radius is the reported accuracy in meters, so it shows the uncertainty
			// around the user.
			if (user.getLocation().hasAccuracy()) {
				map.addCircle(new CircleOptions()
						.center(latLng)
						.radius(user.getLocation().getAccuracy())
						.strokeColor(Color.argb(100, 180, 120, 40))
						.strokeWidth(convertToPixels(getActivity(), 2))
						.fillColor(Color.argb(30, 180, 120, 40)));
				
			}
			// The destination line is drawn only for users other than the device user, and only
			// while their job resource state is null or ordinally no later than PAUSED; the device
			// user's own line comes from renderCurrentDestinationLine.
			if (user.getCurrentDestination() != null && user.getCurrentDestination().hasValidLocation() && 
					(core.client().getMe() != null && !user.getId().equals(core.client().getMe().getId())) && 
					(user.getCurrentJobResourceState() == null || 
					 user.getCurrentJobResourceState().ordinal() <= WorkResourceState.PAUSED.ordinal())) {
				renderDestinationLine(marker.getPosition(), new LatLng(
						user.getCurrentDestination().getLocation().getLatitude(), 
						user.getCurrentDestination().getLocation().getLongitude()));
			}
			if (!filterFeatures.contains("labels")) {
				renderMarkerLabel(marker, user.shortName(), age);
			}
			markers.add(marker);
			markerObject.put(marker, user);
			// Matches the remembered focus by class name and id, so the focus survives the
			// rebuild.
			if ("User".equals(focusObjectClass) && user.getId() != null && user.getId().equals(focusId)) {
				focusMarker(marker);
				renderFocusContent(marker);
			}
			return marker;
		}
		
		return null;
	}
	
	/**
	 * Draws a place with its place name and description as snippet. Places without a group, or
	 * whose group grants admin_places, can be dragged to move them.
	 */
	private Marker renderPlaceMarker(Place place) {
		if (place == null)
			return null;

		if (place.getLocation() != null && place.getLocation().valid()) {
			Marker marker = null;
			LatLng latLng = new LatLng(place.getLocation().getLatitude(),
					place.getLocation().getLongitude());
			viewAllBounds.include(latLng);
			if (!map.getProjection().getVisibleRegion().latLngBounds.contains(latLng)) {
				return null;
			}
			String snippet = "";
			if (place.getLocation().getPlaceName() != null) {
				snippet += place.getLocation().getPlaceName() + "\n";
			}
			if (place.getDescription() != null) {
				snippet += place.getDescription();
			}
			marker = map.addMarker(new MarkerOptions()
					.position(latLng)
					.title(place.getName())
					.snippet(snippet)
					.icon(
							BitmapDescriptorFactory
									.fromResource(R.drawable.marker_place)));
			if (place.getGroupId() == null || core.service().hasGroupPermission(place.getGroupId(), "admin_places")) {
				marker.setDraggable(true);
			}				
			if (!filterFeatures.contains("labels")) {
				renderMarkerLabel(marker, place.getName(), 0);
			}
			markers.add(marker);
			markerObject.put(marker, place);
			if ("Place".equals(focusObjectClass) && place.getId() != null && place.getId().equals(focusId)) {
				focusMarker(marker);
			}
			return marker;
		}
		
		return null;
	}

	/**
	 * Draws the asset at the cursor's current row, reading lat, lon and accuracy straight from the
	 * cursor. Assets whose type is a vehicle type get the vehicle icon, others an icon for their
	 * state.
	 */
	private Marker renderAssetMarker(Cursor cursor) {
		AssetListEntry asset = new AssetListEntry().fromCursor(cursor);
		boolean isVehicle = (vehicleTypeIds != null && vehicleTypeIds.contains(asset.getAssetTypeId()));
		
		Marker marker = null;
		LatLng latLng = new LatLng(cursor.getDouble(cursor.getColumnIndex("lat")),
				cursor.getDouble(cursor.getColumnIndex("lon")));
		viewAllBounds.include(latLng);
		if (!map.getProjection().getVisibleRegion().latLngBounds.contains(latLng)) {
			return null;
		}
		// The snippet is the second subtitle on its own line, then the translated state, then the
		// subtitle cut to its first 60 characters, joined with a vertical bar.
		String snippet = "";
		if (asset.getSubtitle2() != null && asset.getSubtitle2().length() > 0) {
			snippet += asset.getSubtitle2() + "\n";
		}
		if (asset.getState() != null) {
			snippet += Translations.assetState(getActivity(), asset.getState());
  		}
		if (asset.getSubtitle() != null) {
			if (asset.getSubtitle().length() > 60) {
				snippet += " | " + asset.getSubtitle().substring(0, 60);  			
			} else if (asset.getSubtitle().length() > 0) {
				snippet += " | " + asset.getSubtitle();  								
			}
		}
		
		BitmapDescriptor markerIcon = isVehicle ?
				BitmapDescriptorFactory.fromResource(R.drawable.marker_vehicle) :
				BitmapDescriptorFactory.fromResource(markerDrawableForAssetState(asset.getState()));
		marker = map.addMarker(new MarkerOptions()
			.position(latLng)
			.title((asset.getAssetNo() != null ? asset.getAssetNo() + " - " : "") + asset.getName())
			.snippet(snippet)
			.icon(markerIcon));
		
		// accuracy may be null...
		if (!cursor.isNull(cursor.getColumnIndex("accuracy"))) {
			map.addCircle(new CircleOptions()
				.center(latLng)
				.radius(cursor.getDouble(cursor.getColumnIndex("accuracy")))
				.strokeColor(Color.argb(100, 180, 120, 40))
				.strokeWidth(convertToPixels(getActivity(), 2))
				.fillColor(Color.argb(30, 180, 120, 40)));
		}
		if (!filterFeatures.contains("labels")) {
			renderMarkerLabel(marker, asset.getAssetNo() != null ? asset.getAssetNo() : asset.getName(), 0);
		}
		markers.add(marker);
		markerObject.put(marker, asset);
		if ("Asset".equals(focusObjectClass) && asset.getId() != null && asset.getId().equals(focusId)) {
			focusMarker(marker);
		}
			
		return marker;
	}

	/**
	 * Draws one job list row. Its creator, or a user with admin_jobs in its group, can drag it,
	 * and dropping it moves the job's first valid destination (see updateMarkerLocation).
	 */
	private Marker renderJobMarker(Cursor cursor) {
		JobListEntry job = new JobListEntry().fromCursor(cursor);
		Marker marker = null;
		LatLng latLng = new LatLng(cursor.getDouble(cursor.getColumnIndex("lat")),
				cursor.getDouble(cursor.getColumnIndex("lon")));
		viewAllBounds.include(latLng);
		if (!map.getProjection().getVisibleRegion().latLngBounds.contains(latLng)) {
			return null;
		}
		User me = core.client().getMe();
		boolean draggable = (me != null && me.getId().equals(job.getCreatorId())) || (core.service().hasGroupPermission(job.getGroupId(), "admin_jobs")); 
		
		String snippet = (job.subTitle2 != null && job.subTitle2.length() > 0 ? job.subTitle2 + "\n" : "") + Translations.jobState(getActivity(), job.getState());
		if (job.subTitle != null) {
			if (job.subTitle.length() > 60) {
				snippet += " | " + job.subTitle.substring(0, 60);
			} else if (job.subTitle.length() > 0) {
				snippet += " | " + job.subTitle;
			}
		}
		marker = map.addMarker(new MarkerOptions()
			.position(latLng)
			.title(cursor.getString(cursor.getColumnIndex("title")))
			.snippet(snippet)
			.draggable(draggable)
			.icon(
					BitmapDescriptorFactory
							.fromResource(markerDrawableForJobState(WorkState.valueOf(cursor.getString(cursor.getColumnIndex("state")))))));
		markers.add(marker);
		markerObject.put(marker, job);
		// If this job is the remembered focus it is refocused and its destinations drawn; if it is
		// only the focus content, just its destinations are redrawn so they reappear after the
		// rebuild.
		if (("JobListEntry".equals(focusObjectClass) || "Job".equals(focusObjectClass)) && job.getId() != null && job.getId().equals(focusId)) {
			focusMarker(marker);
			renderFocusContent(marker);
		}
		else if (("JobListEntry".equals(focusContentObjectClass) || "Job".equals(focusContentObjectClass)) && job.getId().equals(focusContentId)) {
			renderFocusContent(marker);
		}
			
		return marker;
	}

	/**
	 * Draws a single Job from the arguments: one job marker at its first valid destination plus
	 * the destination markers and lines. When zoomToFit is set, the camera is fitted to the
	 * destinations 100 ms later.
	 */
	private void renderJob(final Job job, boolean zoomToFit) {
		if (job == null || !job.hasDestinationWithValidLocation()) {
			return;
		}
		Marker marker = null;
		LatLng latLng = null;
		for (Destination destination : job.getDestinations()) {
			if (destination.getLocation() == null || !destination.getLocation().valid()) {
				continue;
			}
			latLng = new LatLng(destination.getLocation().getLatitude(),
					destination.getLocation().getLongitude());
			break;
		}
		User me = core != null && core.client() != null ? core.client().getMe() : null; 
		boolean draggable = (me != null && me.getId().equals(job.getCreatorId())) || 
			(core != null && core.service() != null && core.service().hasGroupPermission(job.getGroupId(), "admin_jobs"));
		marker = map.addMarker(new MarkerOptions()
			.position(latLng)
			.title(job.getTitleExtended())
			.draggable(draggable)
			.icon(
					BitmapDescriptorFactory
							.fromResource(markerDrawableForJobState(job.getState()))));
		markers.add(marker);
		markerObject.put(marker, job);
		if (("JobListEntry".equals(focusObjectClass) || "Job".equals(focusObjectClass)) && job.getId() != null &&
			job.getId().equals(focusId)) {
			focusMarker(marker);
			renderFocusContent(marker);
		}
		
		// The first destination gets no marker here, since the job marker already sits on it.
		renderDestinationMarkers(job.getDestinations(), true, draggable);

		if (zoomToFit) {
			// zoom after the markers have been added
			new Handler().postDelayed(
					new Runnable() {
						@Override
						public void run() {
							try {
								// One destination centres on it at MEDIUM_ZOOM_LEVEL, several are
								// fitted with 100 px padding. An IllegalStateException, thrown for
								// instance when bounds are fitted before the map has a size,
								// leaves initialZoomDone false so a later pass tries again.
								if (job.getDestinations().size() == 1) {
									Destination destination = job.getDestinations().get(0);
									MapFragment.this.map
											.moveCamera(CameraUpdateFactory
													.newLatLngZoom(
															new LatLng(
																	destination
																			.getLocation()
																			.getLatitude(),
																	destination
																			.getLocation()
																			.getLongitude()),
															MEDIUM_ZOOM_LEVEL));
								} else {
									LatLngBounds.Builder builder = LatLngBounds
											.builder();
									for (Destination destination : job
											.getDestinations()) {
										if (destination.hasValidLocation()) {
											builder.include(new LatLng(
													destination.getLocation()
															.getLatitude(),
													destination.getLocation()
															.getLongitude()));
										}
									}
									MapFragment.this.map
											.moveCamera(CameraUpdateFactory
													.newLatLngBounds(
															builder.build(),
															100));
								}
								initialZoomDone = true;
							} catch (IllegalStateException e) {
							}
						}
					}, 100);
		}
		return;
	}

	/**
	 * Draws a route's destinations, each with its own marker, and can fit the camera to them 100
	 * ms later. Unlike renderJob, it sets initialZoomDone even when the camera move failed.
	 */
	private void renderRoute(final Route route, boolean zoomToFit) {
		if (route.getDestinations() != null) {
			renderDestinationMarkers(route.getDestinations(), false, false);
			if (zoomToFit) {
				// zoom after the markers have been added
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						LatLngBounds.Builder builder = LatLngBounds.builder();
						for (Destination destination : route
								.getDestinations()) {
							if (destination.hasValidLocation()) {
								builder.include(new LatLng(destination
										.getLocation().getLatitude(),
										destination.getLocation()
												.getLongitude()));
							}
						}
						try {
							MapFragment.this.map
									.moveCamera(CameraUpdateFactory
											.newLatLngBounds(
													builder.build(),
													100));
						} catch (IllegalStateException e) {
						}
						initialZoomDone = true;
					}
				}, 100);
			}			
		} else {
			Log.w("CDN.map", "Route " + route.getId() + " has no destinations");
		}
	}
	
	/**
	 * Maps a job state to its marker icon; null and any state not listed get the draft icon.
	 */
	private int markerDrawableForJobState(WorkState state) {
		if (state == null) {
			return R.drawable.marker_job_draft;
		}
		switch (state) {
		case PUBLISHED:
			return R.drawable.marker_job_published;
		case ASSIGNED:
			return R.drawable.marker_job_assigned;
		case SCHEDULED:
			return R.drawable.marker_job_scheduled;
		case IN_TRANSIT:
			return R.drawable.marker_job_in_transit;
		case ON_STATION:
			return R.drawable.marker_job_on_station;
		case STARTED:
			return R.drawable.marker_job_started;
		case PAUSED:
			return R.drawable.marker_job_paused;
		case FINISHED:
			return R.drawable.marker_job_finished;
		case CANCELED:
			return R.drawable.marker_job_canceled;
		default:
			return R.drawable.marker_job_draft;
		}
	}
	
	/**
	 * Null gets the generic asset icon, while states not listed get the draft icon.
	 */
	private int markerDrawableForAssetState(AssetState state) {
		if (state == null) {
			return R.drawable.marker_asset;
		}
		switch (state) {
		case PROCURED:
			return R.drawable.marker_asset_procured;
		case PREPARATION:
			return R.drawable.marker_asset_preparation;
		case AVAILABLE:
			return R.drawable.marker_asset_available;
		case RESERVED:
			return R.drawable.marker_asset_reserved;
		case OUT_OF_ORDER:
			return R.drawable.marker_asset_out_of_order;
		case REPAIR:
			return R.drawable.marker_asset_repair;
		case IN_USE:
			return R.drawable.marker_asset_in_use;
		case PROVISIONING:
			return R.drawable.marker_asset_provisioning;
		case UNPROVISIONING:
			return R.drawable.marker_asset_unprovisioning;
		case DISCARDED:
			return R.drawable.marker_asset_discarded;
		default:
			return R.drawable.marker_asset_draft;
		}
	}

	/**
	 * Draws markers for valid destinations, a grey line between each consecutive valid pair and,
	 * where route data exists, a thicker route line through its points. Returns every marker and
	 * polyline created so callers can remove them later. With addmarkers true the first
	 * destination gets no marker; with false every destination gets one.
	 */
	private List<Object> renderDestinationMarkers(List<Destination> destinations, boolean addmarkers, boolean draggable) {
		ArrayList<Object> created = new ArrayList<Object>();
		if (destinations == null) {
			return created;
		}
		LatLng prevLatLng = null;
		for (Destination destination : destinations) {
			if (!destination.hasValidLocation()) {
				// an invalid destination breaks the connecting line
				prevLatLng = null;
				continue;
			}
			// While following the current destination, the focus is moved to the destination
			// matching the service's current one, so the marker drawn below is picked up as the
			// focus.
			if (followCurrentDestination && core.service().getCurrentDestination() != null &&
				destination.getId() != null && destination.getId().equals(core.service().getCurrentDestination().getId())) {
				focusObjectClass = "Destination";
				focusId = destination.getId();
			}
			LatLng latLng = new LatLng(destination.getLocation().getLatitude(),
					destination.getLocation().getLongitude());
			if (!addmarkers || destinations.indexOf(destination) != 0) {
				// dont render marker for first destination currently
				Marker marker = null;
				// Destinations tied to a job show that job's state icon and title; others show the
				// plain destination icon.
				if (destination.getJobId() != null) {
					marker = map.addMarker(new MarkerOptions()
							.position(latLng)
							.title(destination.getLocation().getPlaceName())
							.snippet(destination.getJobTitle())
							.draggable(draggable)
							.icon(BitmapDescriptorFactory
									.fromResource(markerDrawableForJobState(destination
											.getJobState()))));
				} else {
					marker = map.addMarker(new MarkerOptions()
							.position(latLng)
							.title(destination.getLocation().getPlaceName())
							.draggable(draggable)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.marker_destination)));
				}
				// Recorded like any entity marker, so destinations can be focused, listed and
				// dragged.
				markers.add(marker);
				markerObject.put(marker, destination);
				created.add(marker);
				if ("Destination".equals(focusObjectClass) && destination.getId() != null &&
					destination.getId().equals(focusId)) {
					focusMarker(marker);
				}
			}
			// The grey connector runs only from the previous valid destination, because an invalid
			// one resets prevLatLng.
			if (prevLatLng != null) {
				created.add(map.addPolyline(new PolylineOptions()
					.color(Color.argb(100, 150, 150, 150))
					.width(convertToPixels(getActivity(), 3))
					.add(prevLatLng, latLng)));				
			}
			if (destination.getRouteData() != null) {
				ArrayList<LatLng> points = new ArrayList<LatLng>();
				// Each route point is a pair read as latitude then longitude.
				for (double[] point : destination.getRouteData().getRoutePoints()) {
					points.add(new LatLng(point[0], point[1]));
				}
				created.add(map.addPolyline(new PolylineOptions()
					.color(Color.argb(150, 170, 0, 136))
					.width(convertToPixels(getActivity(), 5))
					.addAll(points)));				
			}
			prevLatLng = latLng;
		}
		return created;
	}
	
	/**
	 * Draws an inner and an outer circle around each valid destination, with radii from
	 * innerRadiusOrDefault and outerRadiusOrDefault for the group; a null radius draws no circle.
	 * The inner circle has the stronger stroke and fill.
	 */
	private List<Object> renderDestinationGeofences(List<Destination> destinations, Group group) {
		ArrayList<Object> created = new ArrayList<Object>();
		if (destinations == null) {
			return created;
		}
		for (Destination destination : destinations) {
			if (!destination.hasValidLocation()) {
				continue;
			}
			LatLng latLng = new LatLng(destination.getLocation().getLatitude(),
					destination.getLocation().getLongitude());
			Integer radius = destination.innerRadiusOrDefault(group);
			if (radius != null) {
				created.add(map.addCircle(new CircleOptions()
					.center(latLng)
					.radius(radius)
					.strokeColor(Color.argb(200, 224, 116, 0))
					.strokeWidth(convertToPixels(getActivity(), 2))
					.fillColor(Color.argb(30, 224, 116, 0))));
			}
			radius = destination.outerRadiusOrDefault(group);
			if (radius != null) {
				created.add(map.addCircle(new CircleOptions()
					.center(latLng)
					.radius(radius)
					.strokeColor(Color.argb(100, 224, 116, 0))
					.strokeWidth(convertToPixels(getActivity(), 2))
					.fillColor(Color.argb(10, 224, 116, 0))));
			}
		}
		return created;
	}

	/**
	 * Removes the old line first so at most one exists; no new line is drawn without a device
	 * location or a destination with a valid location.
	 */
	private void renderCurrentDestinationLine() {
		if (core == null || core.service() == null) {
			return;
		}		
		Location location = core.service().getCurrentLocation();
		Destination destination = core.service().getCurrentDestination();
		if (currentDestinationLine != null) {
			currentDestinationLine.remove();
		}
		if (location != null && destination != null && destination.hasValidLocation()) {
			currentDestinationLine = renderDestinationLine(new LatLng(location.getLatitude(), location.getLongitude()), 
				new LatLng(destination.getLocation().getLatitude(), destination.getLocation().getLongitude()));
		}
	}

	private Polyline renderDestinationLine(LatLng fromLatLng, LatLng toLatLng) {
		return map.addPolyline(new PolylineOptions()
			.color(Color.argb(100, 0, 0, 0))
			.width(convertToPixels(getActivity(), 3))
			.add(fromLatLng, toLatLng));				
	}

	/**
	 * Draws the device track as one line through all points, adding accuracy rings only above
	 * MIN_TRACKLOCATION_ACCURACYRING_ACCURACY; for example a point with 25 m accuracy gets a ring,
	 * one with 8 m does not.
	 */
	private List<Object> renderTrackLocations(List<TrackLocation> locations) {
		ArrayList<Object> created = new ArrayList<Object>();
		if (locations == null) {
			return created;
		}

		ArrayList<LatLng> points = new ArrayList<LatLng>();
		for (TrackLocation location : locations) {
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			points.add(latLng);							
			if (location.hasAccuracy() && location.getAccuracy() > MIN_TRACKLOCATION_ACCURACYRING_ACCURACY) {
				created.add(map.addCircle(new CircleOptions()
					.center(latLng)
					.radius(location.getAccuracy())
					.strokeColor(Color.argb(100, 0, 136, 170))
					.strokeWidth(convertToPixels(getActivity(), 2))
					.fillColor(Color.argb(30, 0, 136, 170))));
			}
		}							
		created.add(map.addPolyline(new PolylineOptions()
			.color(Color.argb(150, 0, 136, 170))
			.width(convertToPixels(getActivity(), 5))
			.addAll(points)));				
		return created;
	}

	/**
	 * Draws the titled point from the arguments with its info window open. It has no entry in
	 * markerObject, so view, edit and focus actions find no object for it.
	 */
	private void renderLocationMarker() {
		if (locationMarkerLatLng != null) {
			Marker marker = map.addMarker(new MarkerOptions()
				.position(locationMarkerLatLng)
				.title(locationMarkerTitle)
				.snippet(locationMarkerContent)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_asset)));
			markers.add(marker);
			marker.showInfoWindow();
		}
	}

	/**
	 * The label is a separate marker at the same position, anchored at its top centre so the text
	 * hangs just below the point; both directions of the pairing are recorded.
	 */
	private void renderMarkerLabel(Marker fromMarker, String title, long age) {
		Marker labelMarker = map.addMarker(new MarkerOptions()
			.position(fromMarker.getPosition())
			.anchor(0.5f, 0)
			.icon(BitmapDescriptorFactory.fromBitmap(createLabel(getActivity(), title, age))));
		labelForMarker.put(fromMarker, labelMarker);
		markerForLabel.put(labelMarker, fromMarker);
	}

	/**
	 * Renders text into a 100 x 15 dp bitmap on a box sized to the text plus 2 px each side.
	 * Colours follow the age: over a day near-black with light grey text, over an hour dark grey
	 * with white text, over five minutes light grey with black text, otherwise white with black
	 * text.
	 */
	private Bitmap createLabel(Context context, String text, long age) {
		int bitmapWidth = convertToPixels(context, 100);
		int bitmapHeight = convertToPixels(context, 15);
		int textSize = convertToPixels(context, 12);
		
	    Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);

	    Paint backgroundPaint = new Paint();
	    Paint textPaint = new Paint();
	    textPaint.setStyle(Paint.Style.FILL);
	    textPaint.setTextAlign(Paint.Align.CENTER);
	    textPaint.setTextSize(textSize);
	    textPaint.setAntiAlias(true);
	    
	    if (age > 24 * 3600 * 1000) {
	    	backgroundPaint.setColor(Color.argb(150, 0, 0, 0));
		    textPaint.setColor(Color.argb(255, 200, 200, 200));
		} else if (age > 3600 * 1000) {
	    	backgroundPaint.setColor(Color.argb(150, 50, 50, 50));
		    textPaint.setColor(Color.argb(255, 255, 255, 255));
		} else if (age > 300 * 1000) {
	    	backgroundPaint.setColor(Color.argb(200, 200, 200, 200));
		    textPaint.setColor(Color.argb(255, 0, 0, 0));
		} else {
	    	backgroundPaint.setColor(Color.argb(200, 255, 255, 255));
		    textPaint.setColor(Color.argb(255, 0, 0, 0));
		}
	    
	    Rect bounds = new Rect();
	    textPaint.getTextBounds(text, 0, text.length(), bounds);	    
	    // Text wider than the bitmap minus 4 px drops from 12 dp to 7 dp.
	    if (bounds.width() >= (canvas.getWidth() - 4)) {
	    	textPaint.setTextSize(convertToPixels(context, 7));
	    }
	    // x is the centre for Align.CENTER; y places the baseline so that the band from ascent to
	    // descent is centred vertically in the bitmap.
	    int x = (canvas.getWidth() / 2) - 2;
	    int y = (int) (bitmapHeight / 2 - ((textPaint.descent() + textPaint.ascent()) / 2)) ;
	    canvas.drawRect((canvas.getWidth() - bounds.width()) / 2 - 2, 0, canvas.getWidth()
	    		- (canvas.getWidth() - bounds.width()) / 2 + 2, canvas.getHeight(), backgroundPaint);        
	    canvas.drawText(text, x, y, textPaint);
	    return bitmap;
	}

	/**
	 * Converts dp to pixels rounding to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
	 */
	public static int convertToPixels(Context context, int nDP) {
		final float conversionScale = context.getResources()
				.getDisplayMetrics().density;
		return (int) ((nDP * conversionScale) + 0.5f);
	}

	/**
	 * For a Job marker, replaces the previous focus content with the cached job's destinations
	 * and, when its group has the geofence feature, their geofence circles; other object types
	 * change nothing.
	 */
	private void renderFocusContent(Marker marker) {
		Object object = markerObject.get(marker);
		if (object instanceof Job) {
			if (core != null && core.client() != null && core.client().getJobCache() != null) {
				// The job is read from the job cache by id, so destinations and permissions come
				// from the cached copy rather than from the marker's object.
				Job originalJob = core.client().getJobCache().getById(((Job) object).getId());
				
				User me = core.client().getMe();
				boolean draggable = (me != null && me.getId().equals(originalJob.getCreatorId())) || 
					(core.service().hasGroupPermission(originalJob.getGroupId(), "admin_jobs"));			
				clearFocusContent();
				focusContent.addAll(renderDestinationMarkers(originalJob.getDestinations(), true, draggable));
				focusContentObjectClass = object.getClass().getSimpleName();
				focusContentId = originalJob.getId();
				if (originalJob.getGroupId() != null) {
					Group group = core.client().getGroupCache().getGroupById(originalJob.getGroupId());
					if (group != null && group.getFeatures() != null && group.getFeatures().contains("geofence")) {
						// These circles are not added to focusContent, so clearFocusContent leaves
						// them and they go only at the next map.clear.
						renderDestinationGeofences(originalJob.getDestinations(), group);
					}
				}
			}
		}
	}

	/**
	 * Builds an SQL condition limiting lat and lon to the visible region. For bounds 59.2 to 59.4
	 * latitude and 17.9 to 18.2 longitude it appends lat <= 59.4 and lat >= 59.2 and lon <= 18.2
	 * and lon >= 17.9 to the not-null checks; without a map or bounds only the not-null checks
	 * remain.
	 */
	private String latLonWhereClause() {
		if (map == null) {
			return "lat is not null and lon is not null";
		}
		LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
		if (bounds == null) {
			return "lat is not null and lon is not null";
		}
		String where = "lat is not null and lon is not null and lat <= " + bounds.northeast.latitude;
		where += " and lat >= " + bounds.southwest.latitude;
		where += " and lon <= " + bounds.northeast.longitude;
		where += " and lon >= " + bounds.southwest.longitude;
		return where;
	}
	
	/**
	 * Calls each object's public no-argument remove method reflectively, which Marker, Polyline
	 * and Circle all have. Failures are logged and skipped, and the focus content identity is
	 * reset afterwards.
	 */
	private void clearFocusContent() {
		for (Object object: focusContent) {
			try {
				Method remove = object.getClass().getMethod("remove");
				remove.invoke(object);
			} catch (Exception e) {
				Log.e("CDN.map", "Focus content " + object.getClass().getName(), e);
			}
		}
		focusContent.clear();
		focusContentObjectClass = null;
		focusContentId = 0;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The do-while(false) lets break skip building the menu, the super call included, while
		// the fragment is detached or the core service is missing.
		do {
			if (!isAdded() || core == null || core.service() == null) {
				break;
			}
			// Chase appears when there is something to follow. It reads Stop chasing, with the
			// cancel icon, while focus-follow or destination-follow is on, or while device-follow
			// is on with no focus.
			if (focusMarker != null || core.service().getCurrentLocation() != null) {
				menu.add(1, MENU_FOLLOW, 10, followFocus || followCurrentDestination
								|| (focusMarker == null && followMe) ? 
								R.string.StopChasing : R.string.Chase).setIcon(
						followFocus || followCurrentDestination
								|| (focusMarker == null && followMe) ? 
								R.drawable.ic_action_cancel : R.drawable.ic_action_follow)
						.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
			}
			if (focusMarker != null) {
	            Intent intent = CommonIntents.navigator(0, 0);
	            // Navigate to needs an app that handles the navigator intent, so users without one
	            // are never offered it.
	            if (getActivity() != null && CommonIntents.intentHasHandler(getActivity(), intent) && 
	            	("Place".equals(focusObjectClass) || 
	            		   "Job".equals(focusObjectClass) || 
	            		   "JobListEntry".equals(focusObjectClass) || 
	            		   "Destination".equals(focusObjectClass) || 
	            		   "Asset".equals(focusObjectClass))) {
					menu.add(1, MENU_NAVIGATE_TO, 15,
							R.string.NavigateTo).setIcon(R.drawable.ic_action_navigate).setShowAsActionFlags(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
				// Delete, Edit and View are left out while a single job or route is on show.
				if (displayObject == null) {
					if (isMarkerDeletable(focusMarker)) {
						menu.add(1, MENU_DELETE, 20,
								R.string.Delete).setIcon(R.drawable.ic_action_delete).setShowAsActionFlags(
								MenuItem.SHOW_AS_ACTION_IF_ROOM);
					}		
					if (isMarkerEditable(focusMarker)) {
						menu.add(1, MENU_EDIT, 20,
								R.string.Edit).setIcon(R.drawable.ic_action_edit).setShowAsActionFlags(
								MenuItem.SHOW_AS_ACTION_IF_ROOM);
					}		
					if (isMarkerViewable(focusMarker)) {
						menu.add(1, MENU_VIEW, 20,
								R.string.View).setIcon(R.drawable.ic_action_info).setShowAsActionFlags(
								MenuItem.SHOW_AS_ACTION_ALWAYS);
					}		
				}
				menu.add(1, MENU_CLOSE, 30, R.string.Close
								).setIcon(android.R.drawable.ic_menu_close_clear_cancel).setShowAsActionFlags(
								MenuItem.SHOW_AS_ACTION_ALWAYS);
				// With a focus the action bar shows the marker title; without one it shows the map
				// title.
				getActivity().getActionBar().setTitle(focusMarker.getTitle());
			} else {
				// Refresh is hidden while a refresh runs, so the same refresh cannot be started
				// twice from the menu.
				if (!refreshing) {
					menu.add(1, MENU_REFRESH, 30,
							R.string.Update).setIcon(R.drawable.ic_action_refresh).setShowAsActionFlags(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
				menu.add(1, MENU_VIEW_ALL, 30, 
							R.string.ViewAll).setIcon(R.drawable.ic_action_maximize).setShowAsActionFlags(
							MenuItem.SHOW_AS_ACTION_ALWAYS);				
				menu.add(1, MENU_FEATURES, 40,
						R.string.Features).setShowAsActionFlags(
						MenuItem.SHOW_AS_ACTION_NEVER);
				menu.add(1, MENU_MAPTYPE, 40,
						R.string.MapType).setShowAsActionFlags(
						MenuItem.SHOW_AS_ACTION_NEVER);
				if (!restricted) {
					menu.add(1, MENU_FILTER_JOBS, 40,
						R.string.MapFilterJobs).setShowAsActionFlags(
						MenuItem.SHOW_AS_ACTION_NEVER);
				}
				getActivity().getActionBar().setTitle(R.string.Map);
			}
			super.onCreateOptionsMenu(menu, inflater);
		} while (false);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// All items stay hidden until the map exists.
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(map != null);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("CDN.map", "Options item " + item.getItemId() + " focusMarker " + focusMarker);
		switch (item.getItemId()) {
		case MENU_MAPTYPE:
			selectMapType();
			break;
		case MENU_VIEW_ALL:
			viewAll();
			break;
		case MENU_FEATURES:
			selectFeatures();
			break;
		case MENU_FILTER_JOBS:
			selectJobFilter();
			break;
		case MENU_REFRESH:
			refresh();
			break;
		case MENU_DELETE:
			if (focusMarker != null) {
				deleteMarker(focusMarker);
			}
			break;
		case MENU_EDIT:
			if (focusMarker != null) {
				editMarker(focusMarker);
			}
			break;
		case MENU_VIEW:
			if (focusMarker != null) {
				viewMarker(focusMarker);
			}
			break;
		case MENU_FOLLOW:
			toggleFollow();
			break;
		case MENU_NAVIGATE_TO:
			if (focusMarker != null) {
				navigateToMarker(focusMarker);		
			}
			break;
		case MENU_CLOSE:
			focusMarker(null);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only places can be deleted, and only by those who may edit them.
	 */
	private boolean isMarkerDeletable(Marker marker) {
		if (marker != null && markerObject.get(marker) != null && markerObject
				.get(marker) instanceof Place) {
			return isMarkerEditable(marker);			
		}
		return false;
	}

	/**
	 * Places need the creator or admin_places in their group. Jobs need the creator or admin_jobs,
	 * judged on the cached job. Assets need the creator or any of admin_assets, dispatch_assets or
	 * alter_asset_state in their group.
	 */
	private boolean isMarkerEditable(Marker marker) {
		if (marker != null && markerObject.get(marker) != null) {
			Object object = markerObject.get(marker);
			User me = core.client().getMe();
			if (object instanceof Place) {
				Place place = (Place) object;
				return ((me != null && me.getId().equals(place.getCreatorId())) || 
						core.service().hasGroupPermission(place.getGroupId(), "admin_places"));
			}
			if (object instanceof Job) {
				Job job = (Job) object;
				Job fullJob = core.client().getJobCache().getById(job.getId());
				return ((me != null && me.getId().equals(fullJob.getCreatorId())) || 
						core.service().hasGroupPermission(fullJob.getGroupId(), "admin_jobs"));
			}
			if (object instanceof Asset) {
				Asset asset = (Asset) object;
				return ((me != null && me.getId().equals(asset.getCreatorId())) || 
						core.service().hasGroupPermission(asset.getGroupId(), "admin_assets") || 
						core.service().hasGroupPermission(asset.getGroupId(), "dispatch_assets") || 
						core.service().hasGroupPermission(asset.getGroupId(), "alter_asset_state"));
			}
		}
		return false;
	}

	/**
	 * Places are viewable only when editable; jobs, assets, users and vehicles are viewable for
	 * everyone.
	 */
	private boolean isMarkerViewable(Marker marker) {
		if (marker != null && markerObject.get(marker) != null) {
			Object object = markerObject.get(marker);
			if (object instanceof Place) {
				return isMarkerEditable(marker);
			}
			return (object instanceof Job || object instanceof Asset || object instanceof User || object instanceof Vehicle);
		}
		return false;
	}

	/**
	 * Cycles follow modes. With a focus and no focus-follow it starts following the focus, with
	 * neither mode on it starts following the device, and otherwise it stops both. So with a focus
	 * one tap follows it and the next stops both; without one, taps toggle device-follow.
	 * Destination-follow ends in every case.
	 */
	private void toggleFollow() {
		if (!followFocus && focusMarker != null) {
			followFocus = true;
		} else if (!followFocus && !followMe) {
			followMe = true;
		} else {
			followMe = false;
			followFocus = false;
		}
		followCurrentDestination = false;
		
		toastFollowMode();
		updateFollow();
		if (getActivity() != null)
		  getActivity().invalidateOptionsMenu();
	}

	/**
	 * Builds the toast text from the active modes; nothing is shown when no mode applies.
	 */
	private void toastFollowMode() {
		String action = getString(R.string.Chasing);
		String toastMsg = null;
		if ((followFocus || followCurrentDestination) && focusMarker != null && followMe) {
			toastMsg = action + " " + focusMarker.getTitle() + " " + getString(R.string.and) + " " + getString(R.string.mylocation);
		} else if (followFocus && focusMarker != null) {
			toastMsg = action + " " + focusMarker.getTitle();
		} else if (followMe) {
			toastMsg = action + " " + getString(R.string.mylocation);
		}
		if (toastMsg != null) {
			Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The chosen value goes straight to setMapType, so the choice values are the GoogleMap map
	 * type constants.
	 */
	private void selectMapType() {
		if (map == null) {
			return;
		}

		LinkedHashMap<CharSequence, Integer> choices = new LinkedHashMap<CharSequence, Integer>();
		choices.put(getString(R.string.MapTypeNormal), GoogleMap.MAP_TYPE_NORMAL);
		choices.put(getString(R.string.MapTypeTerrain), GoogleMap.MAP_TYPE_TERRAIN);
		choices.put(getString(R.string.MapTypeSatellite), GoogleMap.MAP_TYPE_SATELLITE);
		choices.put(getString(R.string.MapTypeHybrid), GoogleMap.MAP_TYPE_HYBRID);
		AlertDialog.Builder dialog = CoreDialogs.choiceDialog(getActivity(), getString(R.string.MapType), choices, new CoreDialogs.ChoiceListener() {
			@Override
			public void onSelected(int which) {
				map.setMapType(which);
			}
		});
		dialog.show();
	}
	
	/**
	 * Offers job lists by code: 1 mine, 2 all (needs one of four permissions in some group), 3
	 * assigned to me, 4 ordered by me, 5 unassigned (needs schedule_self or dispatch), 6 pick a
	 * label (only with more than one label). Codes 1 to 5 clear the label filter and re-render at
	 * once.
	 */
	private void selectJobFilter() {
		if (map == null) {
			return;
		}
		JobSqliteCache cache = (JobSqliteCache) core.client().getJobCache();
		
		LinkedHashMap<CharSequence, Integer> choices = new LinkedHashMap<CharSequence, Integer>();
		choices.put(getString(R.string.ListTypeMine), 1);
		if (core.client().hasPermissionInAnyGroup("view_others_jobs") || 
			core.client().hasPermissionInAnyGroup("create_jobs") || 
			core.client().hasPermissionInAnyGroup("schedule_self") ||
			core.client().hasPermissionInAnyGroup("dispatch")) {
			choices.put(getString(R.string.ListTypeAll), 2);
		}
		choices.put(getString(R.string.ListTypeAssignedToMe), 3);
		choices.put(getString(R.string.ListTypeOrderedByMe), 4);
		if (core.client().hasPermissionInAnyGroup("schedule_self") ||
			core.client().hasPermissionInAnyGroup("dispatch")) 
		{
			choices.put(getString(R.string.ListTypeUnassigned), 5);
		}		
		final List<String> labels = cache.getLabels();
		if (labels.size() > 1) {
			choices.put(getString(R.string.ListTypeLabel) + "...", 6);
		}
		AlertDialog.Builder dialog = CoreDialogs.choiceDialog(getActivity(), getString(R.string.Jobs), choices, new CoreDialogs.ChoiceListener() {
			@Override
			public void onSelected(int which) {
				switch (which) {
				case 1:
					listObjectString = null;
					jobListType = JobCache.ListType.MINE;
					renderContent();
					break;
				case 2:
					listObjectString = null;
					jobListType = JobCache.ListType.ALL;
					renderContent();
					break;
				case 3:
					listObjectString = null;
					jobListType = JobCache.ListType.ASSIGNED_TO_ME;
					renderContent();
					break;
				case 4:
					listObjectString = null;
					jobListType = JobCache.ListType.ORDERED_BY_ME;
					renderContent();
					break;
				case 5:
					listObjectString = null;
					jobListType = JobCache.ListType.UNASSIGNED;
					renderContent();
					break;
				case 6:
					selectListLabel(labels);
					break;
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Switches to the LABEL list with the chosen label and re-renders.
	 */
	private void selectListLabel(final List<String> labels) {
		AlertDialog.Builder dialog = CoreDialogs.selectStringDialog(getActivity(), getString(R.string.Labels), labels, new CoreDialogs.SelectTextListener() {
				@Override public void onSelected(String string) {
					jobListType = JobCache.ListType.LABEL;
					listObjectString = string;
					renderContent();
				}
			});
		dialog.show();
	}
	
	/**
	 * Shows one checkbox per feature key; items and features share indices, a checked box means
	 * the feature is shown, and each toggle re-renders at once. The asset item's text comes from a
	 * string resource whose name ends with the service's language variant.
	 */
	private void selectFeatures() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.Features);
		CharSequence[] items = new CharSequence[6];
		
		items[0] = 
			getString(R.string.feature_Users);
		items[1] = getString(getResources().getIdentifier(
				"feature_Assets" + (core.service() != null ? core.service().getLanguageVariant() : ""), "string",
				getContext().getPackageName()));
		items[2] = getString(R.string.feature_Vehicles);  			
		items[3] = getString(R.string.feature_Places);
		items[4] =getString(R.string.feature_Jobs); 			
		items[5] =getString(R.string.feature_Labels); 			
		// In this code the vehicles key is read only by refresh; renderContent has no vehicles
		// check.
		final String[] features = {"users", "assets", "vehicles", "places", "jobs", "labels"};
		boolean[] checks = new boolean[6];
		for (int i = 0; i < 6; i++) {
			checks[i] = filterFeatures.contains(features[i]) ? false : true;
		}
		builder.setMultiChoiceItems(items, checks , new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				String feature = features[which];
				if (isChecked) {
					filterFeatures.remove(feature);
				} else {
					filterFeatures.add(feature);
				}
				renderContent();
			}
		});
		builder.show();
	}

	/**
	 * focus is true when more than two seconds have passed since the previous View all click.
	 */
	private void viewAll() {
		viewAll(System.currentTimeMillis() - lastViewAllClickTime > 2000);
		lastViewAllClickTime = System.currentTimeMillis();
	}
	
	/**
	 * Animates to viewAllBounds with 100 px padding. Building bounds with nothing included throws
	 * IllegalStateException, which is ignored, so an empty map simply does not move.
	 */
	private void viewAll(boolean focus) {
		if (map == null) {
			return;
		}
		try {						
			animateCamera(CameraUpdateFactory.newLatLngBounds(viewAllBounds.build(), 100));
		} catch (IllegalStateException e) {
		}
	}
	
	/**
	 * Starts one background cache refresh for each shown kind the user may view (places need no
	 * permission) and re-renders as each one finishes.
	 */
	private void refresh() {
		ArrayList<Class> classes = new ArrayList<Class>();
		if (!filterFeatures.contains("users") && core.service().hasPermission("view_other_users")) {
			classes.add(User.class);
		}
		if (!filterFeatures.contains("vehicles") && core.service().hasPermission("view_vehicles")) {
			classes.add(Vehicle.class);
		}
		if (!filterFeatures.contains("places")) {
			classes.add(Place.class);
		}
		if (!filterFeatures.contains("jobs") && core.service().hasPermission("view_jobs")) {
			classes.add(Job.class);
		}
		if (!filterFeatures.contains("assets") && core.service().hasPermission("view_assets")) {
			classes.add(Asset.class);
		}
		
		for (final Class entityClass : classes) {
			new BackgroundTask(getActivity()) {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Raised once per task and lowered once per finish, so refreshing stays true
					// until the last one ends: with three kinds the counter goes 3, 2, 1, 0.
					refreshTasks++;
					refreshing = true;
					if (getActivity() != null) {
						getActivity().setProgressBarIndeterminateVisibility(true);
						getActivity().invalidateOptionsMenu();
					}
				}

				@Override
				protected Void doInBackground(Void... params) {
					Cache cache = core.client().getCache(entityClass);
					if (cache != null) {
						try {
							cache.refresh();
						} catch (RestClientException e) {
							// A REST failure becomes the task's errorMessage instead of
							// propagating out of the background thread.
							errorMessage = ErrorMessages.format(getActivity(), R.string.Failed, e, false);
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					refreshing = --refreshTasks > 0;
					if (getActivity() != null) {
						getActivity().setProgressBarIndeterminateVisibility(refreshing);
						getActivity().invalidateOptionsMenu();
						renderContent();					
					}
				}
			}.execute();
		}
	}

	/**
	 * Setting a marker opens its info window, records the object's simple class name and id, and
	 * follows it if focus-follow is on. Clearing forgets the class and id, ends focus-follow
	 * (re-centring on the device if device-follow is still on) and removes the focus content.
	 */
	private void focusMarker(Marker marker) {
		if (focusMarker != null) { 
			focusMarker.hideInfoWindow();
		}
		focusMarker = marker;
		if (marker == null) { 
			focusObjectClass = null;
			focusId = 0;
			if (followFocus) {
				followFocus = false;
				if (followMe) {
					toastFollowMode();
					updateFollow();
				}
			}
			clearFocusContent();
			if (getActivity() != null)
			  getActivity().invalidateOptionsMenu();
			return;
		}
		
		if (!focusMarker.isInfoWindowShown()) {
			focusMarker.showInfoWindow();
		}
				
		Object object = markerObject.get(marker);
		if (object != null) {
			// Simple class names are what the render methods compare against, which is why they
			// check for both JobListEntry and Job.
			focusObjectClass = object.getClass().getSimpleName();
			Long id = null;
			if (object instanceof User) {
				id = ((User) object).getId();				
			} else if (object instanceof Vehicle) {
				id = ((Vehicle) object).getId();				
			} else if (object instanceof Place) {
				id = ((Place) object).getId();				
			} else if (object instanceof Job) {
				id = ((Job) object).getId();				
			} else if (object instanceof Destination) {
				id = ((Destination) object).getId();				
			} else if (object instanceof Asset) {
				id = ((Asset) object).getId();				
			}
			focusId = id != null ? id : 0;
		}
		if (followFocus) {
			updateOrPostponeFollow();
		}
		if (getActivity() != null)
		  getActivity().invalidateOptionsMenu();
	}

	/**
	 * Example: a touch lifted at time t and a location update at t+1 s postpone the follow to t+4
	 * s. If the map has been untouched for more than FOLLOW_TOUCH_GRACETIME by then, the camera
	 * follows; otherwise every follow mode is switched off.
	 */
	private void updateOrPostponeFollow() {
		// Update follow from markerFocus - if there are no touch events or waiting time elapsed. otherwise postpone.
		if (!touchWrapper.isTouched() && System.currentTimeMillis() - touchWrapper.getLastTouchUpTime() > FOLLOW_TOUCH_TIMEOUT) {
			updateFollow();
			followPostponed = false;
		} else if (!followPostponed) {
			followPostponed = true;
			new Handler().postDelayed(
				new Runnable() {
					@Override
					public void run() {
						followPostponed = false;
						if (isAdded()) {
							if (!touchWrapper.isTouched() && System.currentTimeMillis() - touchWrapper.getLastTouchUpTime() > FOLLOW_TOUCH_GRACETIME) {
								updateFollow();
							} else {
								Log.i("CDN.map", "Cancel follow due to camera movement");
								followMe = followFocus = followCurrentDestination = false;
								Toast.makeText(getActivity(), R.string.StoppedChasing, Toast.LENGTH_SHORT).show();
								if (getActivity() != null)
								  getActivity().invalidateOptionsMenu();
							}
						}
					}
				},
				FOLLOW_TOUCH_TIMEOUT);
		}
	}

	/**
	 * Focus-follow with device-follow fits both points with 100 px padding, but only once a device
	 * location exists; focus-follow alone centres on the marker. A focused destination that is the
	 * service's current destination hands over to followCurrentDestination. Device-follow centres
	 * on the device, or fits it together with the destination when followCurrentDestination is on.
	 */
	private void updateFollow() {
		if (followFocus && focusMarker != null) {
			if (followMe) {
				LatLngBounds.Builder builder = LatLngBounds.builder();
				builder.include(focusMarker.getPosition());
				if (core.service() != null) {
					Location location = core.service().getCurrentLocation();
					if (location != null) {
						builder.include(new LatLng(location.getLatitude(),
								location.getLongitude()));
						animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
					}
				}
			} else {
				animateCamera(CameraUpdateFactory.newLatLng(focusMarker.getPosition()));
			}
			if (core.service() != null) {
				Object object = markerObject.get(focusMarker);
				if (object != null && object instanceof Destination) {
					if (core.service().getCurrentDestination() != null &&
						((Destination) object).getId().equals(core.service().getCurrentDestination().getId())) {
						followFocus = false;
						followCurrentDestination = true;
						Log.d("CDN.map", "Following current destination instead of focus");
						return;
					}
				}
			}
			
		} else if (followMe && core.service() != null) {
			Location location = core.service().getCurrentLocation();
			if (location != null) {
				LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
				if (followCurrentDestination && core.service().getCurrentDestination() != null && core.service().getCurrentDestination().hasValidLocation()) {
					se.talromex.core.client.entities.Location destination = core.service().getCurrentDestination().getLocation();
					LatLngBounds.Builder builder = LatLngBounds.builder();
					builder.include(new LatLng(destination.getLatitude(), destination.getLongitude()));
					builder.include(latLng);
					animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
				} else {
					animateCamera(CameraUpdateFactory.newLatLng(latLng));
				}
			}
		}
	}

	/**
	 * Keeps cameraAnimating true while an animation runs. It is reset on finish, on cancel and
	 * when the map throws IllegalStateException.
	 */
	private void animateCamera(CameraUpdate update) {
		cameraAnimating = true;
		try {
			map.animateCamera(update, new GoogleMap.CancelableCallback() {
				@Override
				public void onFinish() {
					cameraAnimating = false;
				}
				
				@Override
				public void onCancel() {
					cameraAnimating = false;
				}
			});
		} catch (IllegalStateException e) {
			cameraAnimating = false;
		}
	}

	private void viewMarker(Marker marker) {
		viewMarker(markerObject.get(marker));
	}
	
	/**
	 * Opens the detail screen for a job, place, asset or user; results come back to
	 * onActivityResult, which re-renders. Any other object opens nothing.
	 */
	private void viewMarker(Object object) {
		if (object == null) {
			return;
		}
		if (object instanceof Job) {
			Job job = (Job) object;
			Intent intent = new Intent(getActivity(),
					JobViewPagerActivity.class);
			intent.putExtra("jobId", job.getId());
			startActivityForResult(intent, REQUEST_EDIT_JOB);
		} else if (object instanceof Place) {
			Place place = (Place) object;
			Intent intent = new Intent(getActivity(),
					PlaceDetailsActivity.class);
			intent.putExtra("id", place.getId());
			startActivityForResult(intent, REQUEST_EDIT_PLACE);
		} else if (object instanceof Asset) {
			Asset asset = (Asset) object;
			Intent intent = new Intent(getActivity(),
					AssetViewPagerActivity.class);
			intent.putExtra("assetUuid", asset.getUuid());
			startActivityForResult(intent, REQUEST_EDIT_ASSET);
		} else if (object instanceof User) {
			User user = (User) object;
			Intent intent = new Intent(getActivity(),
					UserViewPagerActivity.class);
			intent.putExtra("userId", user.getId());
			startActivityForResult(intent, REQUEST_EDIT_USER);
		}
	}

	/**
	 * Opens the editor for a job, place or asset; places use their detail screen for editing too.
	 */
	private void editMarker(Marker marker) {
		Object object = markerObject.get(marker);
		if (object == null) {
			return;
		}
		if (object instanceof Job) {
			Job job = (Job) object;
			Intent intent = new Intent(getActivity(),
					JobEditActivity.class);
			intent.putExtra("jobId", job.getId());
			startActivityForResult(intent, REQUEST_EDIT_JOB);
		} else if (object instanceof Place) {
			Place place = (Place) object;
			Intent intent = new Intent(getActivity(),
					PlaceDetailsActivity.class);
			intent.putExtra("id", place.getId());
			startActivityForResult(intent, REQUEST_EDIT_PLACE);
		} else if (object instanceof Asset) {
			Asset asset = (Asset) object;
			Intent intent = new Intent(getActivity(),
					AssetEditActivity.class);
			intent.putExtra("assetUuid", asset.getUuid());
			startActivityForResult(intent, REQUEST_EDIT_ASSET);
		}
	}

	/**
	 * Deletes places only, after confirmation. The delete is queued in the place cache, the marker
	 * removed at once, the focus cleared and the map re-rendered; a REST failure shows a toast and
	 * leaves the marker in place.
	 */
	private void deleteMarker(final Marker marker) {
		Object object = markerObject.get(marker);
		if (object == null) {
			return;
		}
		if (object instanceof Place) {
			final Place place = (Place) object;
			AlertDialog.Builder dialog = CoreDialogs.yesNoDialog((Context) getActivity(), (String) null, MessageFormat.format(getString(R.string.ConfirmDeletePlace), place.getName()),
				(DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						try {
							core.client().getPlaceCache().queueDeletePlace(place.getId());
							marker.remove();
							focusMarker(null);
							renderContent();
						} catch (RestClientException e) {
							Toast toast = Toast.makeText(getActivity(), 
								ErrorMessages.format(getActivity(), R.string.Failed, e, false), Toast.LENGTH_LONG);
							toast.show();							
						}
					}
				});
			dialog.show();
		}
	}

	private void navigateToMarker(Marker marker) {
        startActivity(CommonIntents.navigator(marker.getPosition().latitude, marker.getPosition().longitude));
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Toggle info window if label anchor was clicked
		if (markerForLabel.get(marker) != null) {
			Marker origin = markerForLabel.get(marker);
			origin.showInfoWindow();
			onMarkerClick(origin);
			// The recursive call handles the entity marker; entity markers are never keys of
			// markerForLabel, so it recurses at most once.
			return true;
		}
		Log.d("CDN.map", "Marker click " + markerObject.get(marker));
		renderMarkerDialog(marker);
		focusMarker(marker);
		renderFocusContent(marker);
		// Returning false lets the map run its default click handling, which centres on the marker
		// and shows its info window.
		return false;
	}

	@Override
	public void onMapClick(LatLng latLng) {
		Log.d("CDN.map", "Map click");
		// A click on empty map clears the focus and with it the focus content.
		focusMarker(null);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		Log.d("CDN.map", "Info window click");
		viewMarker(marker);
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	/**
	 * The label would stay behind at the old spot, so it is removed; the render after the drop
	 * draws a new one. dragging keeps renderContent from clearing the map mid-drag.
	 */
	@Override
	public void onMarkerDragStart(Marker marker) {
		Log.d("CDN.map", "drag start");
		Marker labelMarker = labelForMarker.get(marker);
		if (labelMarker != null) {
			labelMarker.remove();
		}
		dragging = true;
		dragStartLocation = new LatLng(marker.getPosition().latitude, 
				marker.getPosition().longitude);
	}

	@Override
	public void onMarkerDragEnd(final Marker marker) {
		// Distance in meters between the drop point and the start point. Beyond
		// MOVE_MARKER_GEOCODE_ADDRESS_THRESHOLD a reverse geocode supplies a new place name;
		// shorter moves keep the old name.
		double distance = LatLon.distanceSloc(marker.getPosition().latitude, marker.getPosition().longitude, 
				dragStartLocation.latitude, dragStartLocation.longitude, 6.36745E06);
		Log.d("CDN.map", "drag end " + distance + " m");
		dragging = false;
		if (distance > MOVE_MARKER_GEOCODE_ADDRESS_THRESHOLD) {
			new GeocodeTask(getActivity(), marker.getPosition().latitude, marker.getPosition().longitude) {						
				@Override
				protected void onGeocodeResult(double latitude, double longitude, Address address, String resultString) {
					updateMarkerLocation(marker, address, resultString);
				}
			}.execute();
		} else {
			updateMarkerLocation(marker, null, null);
		}
	}

	/**
	 * Writes the dropped position into the dragged object and queues a save. Places are updated
	 * directly; a job marker moves the first valid destination of the cached job; a destination is
	 * changed inside the job found through the display object, the focus or the focus content. A
	 * non-empty location name replaces the place name, and the final render redraws everything,
	 * including the label removed at drag start.
	 */
	private void updateMarkerLocation(Marker marker, Address address, String locationName) {
		Object object = markerObject.get(marker);
		if (object == null) {
			return;
		}
		if (object instanceof Place) {
			Place place = (Place) object;
			if (locationName != null && locationName.length() > 0) {
				place.getLocation().setPlaceName(locationName);
			} 
			place.getLocation().setLatitude(marker.getPosition().latitude);
			place.getLocation().setLongitude(marker.getPosition().longitude);
			try {
				core.client().getPlaceCache().queueUpdatePlace(place);
			} catch (RestClientException e) {
				Toast toast = Toast.makeText(getActivity(), 
					ErrorMessages.format(getActivity(), R.string.Failed, e, false), Toast.LENGTH_LONG);
				toast.show();							
			}	
		}
		else if (object instanceof Job) {
			// The job marker stands on the first valid destination, so that is the destination
			// that moves.
			Job job = (Job) object;
			
			// Use full job for future save - from cache
			Job fullJob = core.client().getJobCache().getById(job.getId());

			// Remember - this can be the first destination
			for (Destination destination : fullJob.getDestinations()) {
				if (!destination.hasValidLocation()) {
					continue;
				}
				if (locationName != null && locationName.length() > 0) {
					destination.getLocation().setPlaceName(locationName);
				} 
				destination.getLocation().setLatitude(marker.getPosition().latitude);
				destination.getLocation().setLongitude(marker.getPosition().longitude);
				break;
			}
			try {
				core.client().getJobCache().queueSave(
					fullJob, 
					null, null);
			} catch (RestClientException e) {
				Toast toast = Toast.makeText(getActivity(), 
					ErrorMessages.format(getActivity(), R.string.Failed, e, false), Toast.LENGTH_LONG);
				toast.show();
			}	
		}
		else if (object instanceof Destination) {
			Job job = null;
			// middle or last destination will be a destination
			if (displayObject instanceof Job) {
				job = (Job) displayObject;
			} else if ("JobListEntry".equals(focusObjectClass) || "Job".equals(focusObjectClass)) {
				job = core.client().getJobCache().getById(focusId);
			} else if ("JobListEntry".equals(focusContentObjectClass) || "Job".equals(focusContentObjectClass)) {
				job = core.client().getJobCache().getById(focusContentId);
			}
			// A destination is changed through its owning job because the save is queued per job,
			// not per destination.
			Destination marked = (Destination) object;
			if (job != null) {
				Destination destination = job.getDestinationById(marked.getId());
				if (destination != null) {
					if (locationName != null && locationName.length() > 0) {
						destination.getLocation().setPlaceName(locationName);
					} 
					destination.getLocation().setLatitude(marker.getPosition().latitude);
					destination.getLocation().setLongitude(marker.getPosition().longitude);
					try {
						core.client().getJobCache().queueSave(
							job, null, null);
					} catch (RestClientException e) {
						Toast toast = Toast.makeText(getActivity(), 
							ErrorMessages.format(getActivity(), R.string.Failed, e, false), Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					Log.e("CDN.map", "Job does not contain destination!");
				}
			} else {
				Log.e("CDN.map", "No job!?");
			}
		}
		renderContent();
	}

	/**
	 * Reverse geocodes the pressed point behind a cancelable progress dialog, then offers Navigate
	 * to, New place and New job as permitted. With no address a toast says so, but the dialog
	 * still opens, titled with resultString.
	 */
	@Override
	public void onMapLongClick(LatLng latLng) {
		new GeocodeTask(getActivity(), latLng.latitude, latLng.longitude) {						
			@Override
			protected void onGeocodeResult(final double latitude, final double longitude, final Address address, final String resultString) {
				if (!(core != null && core.service() != null && core.client() != null && getActivity() != null)) {
					return;
				}
				if (address == null) {
					Toast.makeText(getActivity(), R.string.NoGeocodeResult, Toast.LENGTH_SHORT).show();
				}
				
				LinkedHashMap<CharSequence, Integer> choices = new LinkedHashMap<CharSequence, Integer>();
	            Intent intent = CommonIntents.navigator(0, 0);
	            if (getActivity() != null && CommonIntents.intentHasHandler(getActivity(), intent)) {
					choices.put(getString(R.string.NavigateTo), CHOICE_NAVIGATE_TO);
				}
				User me = core.client().getMe();
				// New place is allowed unless the user shares everything with a primary group and
				// lacks admin_places there. New job also needs create_jobs, plus create_jobs in
				// that primary group under the same sharing condition.
				if (me == null || me.getPrimaryGroupId() == null || !me.isShareAllWithPrimaryGroup() ||
					core.service().hasGroupPermission(me.getPrimaryGroupId(), "admin_places")) {
					choices.put(getString(R.string.NewPlace), CHOICE_NEW_PLACE);	
				}
				if (core.service().hasPermission("create_jobs") &&
					(me == null || me.getPrimaryGroupId() == null || !me.isShareAllWithPrimaryGroup() ||
				    core.service().hasGroupPermission(me.getPrimaryGroupId(), "create_jobs"))) {	
					choices.put(getString(R.string.NewJob), CHOICE_NEW_JOB);	
				}
				AlertDialog.Builder dialog = CoreDialogs.choiceDialog(getActivity(), resultString, choices, new CoreDialogs.ChoiceListener() {
					@Override
					public void onSelected(int which) {
						Intent intent = null;
						switch (which) {
						case CHOICE_NAVIGATE_TO:
							startActivity(CommonIntents.navigator(latitude, longitude));
							break;
						case CHOICE_NEW_PLACE:
							intent = new Intent(getActivity(), PlaceDetailsActivity.class);
							if (resultString != null) {
								intent.putExtra("locationName", resultString);
							}
							intent.putExtra("lat", latitude);
							intent.putExtra("lon", longitude);
							startActivityForResult(intent, REQUEST_EDIT_PLACE);
							break;
						case CHOICE_NEW_JOB:
							intent = new Intent(getActivity(), JobEditActivity.class);
							if (address != null) {
								intent.putExtra("address", address);
							}
							intent.putExtra("lat", latitude);
							intent.putExtra("lon", longitude);
							startActivityForResult(intent, REQUEST_NEW_JOB);
							break;
						}
					}
				});
				dialog.show();
			}
		}.progressDialog(getString(R.string.PleaseWait)).cancelable().execute();
	}
	
	/**
	 * While following the focus, the button adds device-follow and fits both points, consuming the
	 * click.
	 */
	@Override
	public boolean onMyLocationButtonClick() {
		if (followFocus) {
			if (!followMe) {
				followMe = true;
				toastFollowMode();
			}
			updateFollow();
			return true;
		}
		// A second click within two seconds zooms in on the current location
		if (System.currentTimeMillis() - lastMyLocationButtonClickTime < 2000) {
			Location location = core.service() != null ? core.service().getCurrentLocation() : null;
			if (location != null) {
				animateCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(location.getLatitude(), location.getLongitude()), MEDIUM_ZOOM_LEVEL));
				return true;
			}
		}
		lastMyLocationButtonClickTime = System.currentTimeMillis();
		// Returning false lets the map centre on the device location as it normally does.
		return false;
	}

	/**
	 * Each change cancels the pending render and schedules a new one 300 ms later, so a pan or
	 * zoom gesture leads to one render after it settles.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
		mapStuffHandler.removeMessages(MapStuffHandler.MESSAGE_PAN_ZOOM);
		mapStuffHandler.sendEmptyMessageDelayed(MapStuffHandler.MESSAGE_PAN_ZOOM, 300);
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A new job returned by the editor is opened in the job viewer, carrying the job and its
		// uuid.
		if (requestCode == REQUEST_NEW_JOB && data != null) {
			Intent intent = new Intent(getActivity(), JobViewPagerActivity.class);
			intent.putExtra("job", data.getSerializableExtra("job"));
			intent.putExtra("jobUuid", data.getStringExtra("jobUuid"));
			startActivity(intent);
		}
		// Any result other than cancel may have changed data, so the map is re-rendered.
		if (resultCode != Activity.RESULT_CANCELED) {
			renderContent();
		}
		if (selectedItem != null) {
			selectedItem.setSelected(false);
			selectedItem = null;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Feeds each device location to the map's location layer, redraws the destination line and,
	 * unless a camera animation is running, follows the device.
	 */
	@Override
	public void onLocationUpdate(Location location, boolean familyLocation) {
		if (map == null || !isAdded()) {
			return;
		}
		Log.d("CDN.map", "Location update " + (followMe ? "follow" : ""));
		if (locationChangedListener != null) {
			locationChangedListener.onLocationChanged(location);
		}
		renderCurrentDestinationLine();
		if (followMe && !cameraAnimating) {
			updateOrPostponeFollow();
		}
	}

	/**
	 * When several markers overlap the clicked one, an empty layout replaces the info window,
	 * because renderMarkerDialog lists them instead. Returning null lets the map use its default
	 * frame with getInfoContents.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		if (lastPos == null || !marker.getPosition().equals(lastPos)) {
			markersOnLocation(marker);
			lastPos = marker.getPosition();
		}
		if (markersAtPosition.size() > 1) {
			return getActivity().getLayoutInflater().inflate(R.layout.empty, null);
		} else {
			return null;
		}
	}

	/**
	 * Builds the info window body with the title, the trimmed snippet (hidden along with its
	 * separator when blank) and, for users, their avatar at size 60.
	 */
	@Override
	public View getInfoContents(final Marker fmarker) {
		if (getActivity() == null) {
			return null;
		}
		View v = getActivity().getLayoutInflater().inflate(R.layout.map_popup, null);
		TextView titleText = (TextView) v.findViewById(R.id.titleText);
		TextView contentText = (TextView) v.findViewById(R.id.contentText);
		final View separator = v.findViewById(R.id.separator);
		ImageView image = (ImageView) v.findViewById(R.id.image);
		titleText.setText(fmarker.getTitle());
		if (fmarker.getSnippet() != null && fmarker.getSnippet().trim().length() > 0) {
			contentText.setText(fmarker.getSnippet().trim());
		} else {
			contentText.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		}
		
		Object o = markerObject.get(fmarker);
		if (o instanceof User) {
			User user = (User) o;
			if (user.getAvatarUrl() != null) {
				imageLoader.displayImage(UserCache.buildAvatarUrlForSize(core.client().getRestClient(), 
						user.getAvatarUrl(), 60), image,
					imageOptions, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							// The map draws an info window as a static image, so once the avatar
							// arrives the window is hidden and shown again to pick it up.
							if (fmarker.isInfoWindowShown()) {
								fmarker.hideInfoWindow();
								fmarker.showInfoWindow();
							}
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
			}
		} else {
			image.setVisibility(View.GONE);
		}
		return v;
	}

	/**
	 * The map calls this when its location layer starts; keeping the listener lets
	 * onLocationUpdate drive the location dot.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		locationChangedListener = listener;
	}

	@Override
	public void deactivate() {
		locationChangedListener = null;
	}
	
	/**
	 * Turns the delayed MESSAGE_PAN_ZOOM posted by onCameraChange into a renderContent call on the
	 * thread that created it in onCreate.
	 */
	private static class MapStuffHandler extends Handler {
		public static final int MESSAGE_PAN_ZOOM = 1;
		private MapFragment fragment;

		public MapStuffHandler(MapFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_PAN_ZOOM: {
				Log.d("CDN.map", "Pan/zoom");
				fragment.renderContent();
				break;
			}
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Shows a list dialog of all markers overlapping the tapped one and does nothing when there is
	 * at most one. The overlap set is recomputed when the marker position or the zoom changed, and
	 * the list view and adapter are created once and reused.
	 */
	public void renderMarkerDialog(final Marker marker){
		if (getActivity() == null) {
			return;
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (lastPos == null || !marker.getPosition().equals(lastPos) || map.getCameraPosition().zoom != lastZoomLevel) {
			markersOnLocation(marker);
		}
		if (markersAtPosition.size() <= 1) {
			return;
		}
		
		if(markerRecyclerView == null || markerListView == null) {
			LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
			markerListView = getActivity().getLayoutInflater().inflate(R.layout.marker_list, null);
			RecyclerView recyclerView = markerListView.findViewById(R.id.marker_recyclerview);
			recyclerView.setLayoutManager(linearLayoutManager);
			recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity().getBaseContext(),
					recyclerView, new RecyclerItemClickListener.OnItemClickListener() {

				@Override
				public void onItemClick(View view, int position) {
					Log.d("renderMarkerDialog", "onItemClick: " + position);
					// position indexes markersAtPosition, the same list the adapter shows, and the
					// matching object is opened through viewMarker.
					Marker marker = markersAtPosition.get(position);
					Object object = markerObjectsAtPosition.get(marker);
					view.setSelected(true);
					selectedItem = view;
					viewMarker(object);
				}

				@Override
				public void onLongItemClick(View view, int position) {
				}
			}));

			// Specify an adapter
			RecyclerView.Adapter markerAdapter = new MarkerListAdapter(markersAtPosition);
			recyclerView.setAdapter(markerAdapter);
		}

		lastPos = marker.getPosition();
		lastZoomLevel = map.getCameraPosition().zoom;
		// Dismissing the list closes the tapped marker's info window, which getInfoWindow left
		// empty.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (marker != null)
					marker.hideInfoWindow();
			}
		});
			
		builder.setView(markerListView).show();
		
	}
	
	/**
	 * Collects every marker within MARKER_CLUSTER_DISTANCE screen pixels of the given one, which
	 * includes itself at distance 0. Markers at pixels (100,100) and (130,140) are 50 px apart,
	 * under 60, so both are listed. Markers without an entity, such as the argument marker, are
	 * listed without an object.
	 */
	private void markersOnLocation(Marker marker){
		markersAtPosition.clear();
		markerObjectsAtPosition.clear();
		Projection projection = map.getProjection();
		Point popUpLoc = projection.toScreenLocation(marker.getPosition());
		String t = marker.getTitle();
		for(Marker mk : markers){
			Point markerLoc = projection.toScreenLocation(mk.getPosition());
			String title = mk.getTitle();
			double distance = Math.sqrt(Math.pow((markerLoc.y - popUpLoc.y), 2) + Math.pow(markerLoc.x - popUpLoc.x, 2));
			if(distance < MARKER_CLUSTER_DISTANCE){
				markersAtPosition.add(mk);
				if (markerObject.containsKey(mk))
					markerObjectsAtPosition.put(mk, markerObject.get(mk));
			}
		}
	}
	/**
	 * Lists overlapping markers with their title, trimmed snippet and an icon chosen from their
	 * entity type; it holds the fragment's markersAtPosition list itself rather than a copy.
	 */
	public class MarkerListAdapter extends RecyclerView.Adapter<MarkerListAdapter.ViewHolder> {
		private View.OnClickListener mOnClickListener;
		private List<Marker> markers = new ArrayList<>();

		public class ViewHolder extends RecyclerView.ViewHolder {
			protected TextView title;
			protected ImageView image;
			protected TextView content;

			public ViewHolder(View v) {
				super(v);
				title =  v.findViewById(R.id.titleText);
				image = v.findViewById(R.id.image);
				content = v.findViewById(R.id.contentText);
			}
		}
		public MarkerListAdapter(List<Marker> markers) {
			this.markers = markers;
		}
		@Override
		public MarkerListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.map_listitem, parent, false);
			// mOnClickListener stays null unless setOnItemClickListener was called first; row taps
			// reach the fragment through RecyclerItemClickListener.
			v.setOnClickListener(mOnClickListener);
			ViewHolder vh = new ViewHolder(v);
			return vh;
		}

		public void setOnItemClickListener(View.OnClickListener listener) {
			mOnClickListener = listener;
		}
		/**
		 * Visibility is reset on every bind because recycled rows may have hidden the image or
		 * content. Users load their avatar, other kinds get the same icon as their map marker, and
		 * unknown kinds hide the image.
		 */
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			final Marker fmarker = markers.get(position);
			holder.title.setText(fmarker.getTitle());
			if (fmarker.getSnippet() != null && fmarker.getSnippet().trim().length() > 0) {
				holder.content.setText(fmarker.getSnippet().trim());
				holder.content.setVisibility(View.VISIBLE);
			} else {
				holder.content.setVisibility(View.GONE);
			}

			Object o = markerObjectsAtPosition.get(fmarker);
			holder.image.setVisibility(View.VISIBLE);
			if (o instanceof User) {
				User user = (User) o;
				if (user.getAvatarUrl() != null) {
					imageLoader.displayImage(UserCache.buildAvatarUrlForSize(core.client().getRestClient(),
							user.getAvatarUrl(), 60), holder.image,
							imageOptions, new ImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri, View view,
															FailReason failReason) {
								}

								@Override
								public void onLoadingComplete(String imageUri, View view,
															  Bitmap loadedImage) {
									if (fmarker.isInfoWindowShown()) {
										fmarker.hideInfoWindow();
										fmarker.showInfoWindow();
									}
								}

								@Override
								public void onLoadingCancelled(String imageUri, View view) {
								}
							});
				}
			} else if (o instanceof Job) {
				Job job = (Job) o;
				if (job.getState() != null) {
					holder.image.setImageResource(markerDrawableForJobState(job.getState()));
				}
			} else if (o instanceof AssetListEntry) {
				Asset asset = (Asset) o;
				boolean isVehicle = (vehicleTypeIds != null && vehicleTypeIds.contains(asset.getAssetTypeId()));
				holder.image.setImageResource(isVehicle ?
						R.drawable.marker_vehicle :
						markerDrawableForAssetState(asset.getState()));
			} else if (o instanceof Destination) {
				Destination destination = (Destination) o;
				holder.image.setImageResource(destination.getJobId() != null
						? markerDrawableForJobState(destination.getJobState())
						: R.drawable.marker_destination);
			} else if (o instanceof Place) {
				holder.image.setImageResource(R.drawable.marker_place);
			}else {
				holder.image.setVisibility(View.GONE);
			}
		}

		@Override
		public int getItemCount() {
			return markers.size();
		}
	}
}
