/*
 * Edits one job destination in a composite Android view: a place text field, a description, a
 * location status label, optional work items and custom fields, and buttons for picking a place,
 * an asset or the device position. The held Destination is the model; updateViews copies it into
 * the widgets, setting up listeners on its first call, and commit copies widget values back into
 * it. Typing in the place field marks the view dirty and flags the text as changed, and losing
 * focus or calling geocodeIfNecessary then geocodes that text in a background task and stores the
 * first match as the Location. Picks from the place or asset dialog and the device position
 * replace the Location directly and clear the changed flag, so no geocode follows. The
 * updatingViews flag keeps programmatic widget updates from counting as user edits.
 */
package se.talromex.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.LocationMapper;
import net.talromex.android.core.R;
import net.talromex.android.core.cache.AssetSqliteCache;
import net.talromex.android.core.task.GetLocationTask;
import net.talromex.android.core.task.ReverseGeocodeTask;
import net.talromex.android.core.view.CustomCompositeView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.Application;
import se.talromex.AssetsActivity;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.Place;
import se.talromex.core.client.entities.WorkItem;
import se.talromex.restclient.RestClientException;

@ContentView(R.layout.destination_edit)
public class DestinationEditView extends CustomCompositeView implements View.OnClickListener {

    /**
     * Request code used by selectAsset when it starts the asset picker for a result; the hosting
     * activity must match results on this value.
     */
    public static int REQUEST_SELECT_Destination_ASSET = 7;

    @InjectView(R.id.destinationText)
    private EditText destinationText;

    @InjectView(R.id.destinationDescriptionText)
    private EditText descriptionText;

    @InjectView(R.id.destinationLocationText)
    private TextView locationText;

    @InjectView(R.id.placeButton)
    private ImageButton placeButton;

    @InjectView(R.id.AssetButton)
    private Button assetButton;

    @InjectView(R.id.addWorkItemButton)
    private Button addWorkItemButton;

    @InjectView(R.id.CustomFieldsLayout)
    private LinearLayout customFieldsLayout;

    @InjectView(R.id.workItemsLayout)
    private LinearLayout workItemsLayout;

    @InjectView(R.id.removebutton)
    private ImageButton removeButton;

    @InjectView(R.id.headerText)
    private TextView headerText;

    @InjectView(R.id.separator)
    private View separator;

    @Inject
    LayoutInflater inflater;

    /**
     * Created in setupViews, so it is null until updateViews has run once; commit calls it and
     * therefore needs that first updateViews call.
     */
    CustomFieldEditView mCustomFieldEditView;

    /**
     * Group whose configuration decides whether the asset button is shown; it stays null unless
     * setGroupId is called, and then the button stays hidden.
     */
    private Long groupId;

    private Destination destination = new Destination();

    /**
     * Set when the user inserts characters into the place field and cleared once a geocode is
     * started or a picked location has replaced the text, so one edit leads to at most one lookup.
     */
    private boolean destinationTextChanged;

    // True if geocoding in progress
    private AtomicBoolean geocoding = new AtomicBoolean();
    /**
     * Holds one view per work item, in list order, as built by renderWorkItems; commit and isDirty
     * walk it, so it is empty while work items are hidden.
     */
    private ArrayList<WorkItemEditView> workItemEditViews = new ArrayList<>();
    /**
     * May be null; the asset button and asset name lookups only run when it and its core client
     * are present.
     */
    private CoreService coreService = null;

    /**
     * Read by updateViews; changing it has no visible effect until updateViews runs again.
     */
    private boolean showWorkItems;
    /**
     * User-edit flag, raised by the text watchers and by a finished geocode, cleared by
     * setDestination and clearDirty.
     */
    private boolean dirty;

    private OnRemoveListener onRemoveListener;

    /**
     * Only set when the constructor's context is an Activity; dialogs, tasks, string lookups and
     * the geocoder all go through it.
     */
    private Activity activity;

    /**
     * Sent to the asset picker as the destinationIndex extra so the result can be routed back to
     * the right destination view.
     */
    private int index = 0;

    /**
     * Lets updateViews run setupViews once, on its first call.
     */
    private boolean haveSetupViews = false;

    /**
     * True only while updateViews is writing model values into the widgets, so the watchers don't
     * mark those writes as user edits.
     */
    private boolean updatingViews = false;

    /**
     * Watches the description field and only feeds the dirty flag.
     */
    private TextWatcher dirtyTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            // The last argument is the number of characters inserted, so logging is limited to
            // edits that add text.
            if (arg3 != 0) {
                Log.d("CDN.jobDetails", "onTextChanged " + arg1 + " " + arg2 + " " + arg3);
            }
            if (!updatingViews) {
                dirty = true;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher destinationTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            // The count argument is zero for a pure deletion, so only inserted characters flag the
            // text for geocoding; deleting one letter from "Main St" leaves the flag as it was.
            if (arg3 > 0 && !updatingViews) {
                destinationTextChanged = true;
            }
            // Any non-empty text guarantees a Location object exists, so commit has something to
            // write the place name into.
            if (destinationText.getText().length() > 0) {
                descriptionText.setEnabled(true);
                if (destination.getLocation() == null)
                    destination.setLocation(new Location());
            } else {
                // Emptying the place field wipes the description and the status label and drops
                // the Location to null, so an empty destination carries no stale coordinates.
                descriptionText.setEnabled(false);
                descriptionText.setText("");
                locationText.setText("");
                locationText.setVisibility(View.GONE);
                destination.setLocation(null);
            }
            if (!updatingViews) {
                dirty = true;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Geocodes the typed place text when the field loses focus, but only if characters were
     * inserted since the last lookup or pick.
     */
    private View.OnFocusChangeListener destinationFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The flag is cleared even when the text is empty, so re-focusing an empty field
            // doesn't trigger a lookup later.
            if (destinationTextChanged && !hasFocus) {
                Log.d("CDN.jobDetails", "destination changed - geocodeIfNeeded");
                if (destinationText.length() > 0) {
                    new GeocodeDestinationTask().execute();
                }
                destinationTextChanged = false;
            }
        }
    };

    /**
     * The context is kept as the activity only when it is an Activity; with any other context the
     * activity field stays null.
     */
    public DestinationEditView(Context context) {
        super(context);

        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Inject
    public DestinationEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Inject
    public DestinationEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    /**
     * Wires listeners and computes the asset button state once; updateViews calls it on its first
     * run, so the injected child views must already be bound by then.
     */
    protected void setupViews() {

        // Gives each instance its own child ids, since several destination views can be inflated
        // from the same layout and Android saves and restores EditText state by id; the buttons
        // keep their layout ids, which onClick switches on.
        destinationText.setId(this.hashCode() + 1);
        descriptionText.setId(this.hashCode() + 2);
        locationText.setId(this.hashCode() + 3);

        destinationText.addTextChangedListener(destinationTextWatcher);
        destinationText.setOnFocusChangeListener(destinationFocusChangeListener);

        descriptionText.addTextChangedListener(dirtyTextWatcher);

        placeButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        addWorkItemButton.setOnClickListener(this);

        this.locationText.setVisibility(View.GONE);

        // Starts from a clean state so no geocode runs until the user actually edits the text.
        this.geocoding.set(false);
        this.destinationTextChanged = false;

        // Custom field rows are drawn into customFieldsLayout; commitCustomFields later reads them
        // back from the same layout.
        this.mCustomFieldEditView = new CustomFieldEditView(activity, null, customFieldsLayout, null);
        haveSetupViews = true;

        // The asset button is visible only when the group is found and has
        // geofence_from_asset_location configured; without a core service, client or group id it
        // stays hidden.
        boolean isGeofenceFromAsset = false;
        if (coreService != null && coreService.getCoreClient() != null && groupId != null) {
            Group group = coreService.getCoreClient().getGroupCache().getGroupById(groupId);
            if (group != null) {
                isGeofenceFromAsset = group.configured("geofence_from_asset_location");
            }
        }
        if (!isGeofenceFromAsset) {
            assetButton.setVisibility(View.GONE);
        } else {
            assetButton.setVisibility(View.VISIBLE);
            assetButton.setOnClickListener(this);
        }
    }

    /**
     * Copies the Destination into the widgets and refreshes visibility; call it after
     * setDestination or after changing work item or group settings.
     */
    public void updateViews() {

        if (!haveSetupViews) {
            setupViews();
        }

        // Must stay true until the end of the method, since every setText below fires the text
        // watchers.
        updatingViews = true;
        if (this.destination.getLocation() != null) {
            // Text is only written when it differs, which avoids needless watcher calls and keeps
            // the cursor where the user left it.
            if (!this.destinationText.getText().toString().equals(this.destination.getLocation().getPlaceName())) {
                this.destinationText.setText(this.destination.getLocation().getPlaceName());
            }
        } else {
            if (this.destinationText.getText().length() > 0) {
                this.destinationText.setText("");
            }
        }
        if (this.destination.getLocationDescription() != null) {
            if (!this.descriptionText.getText().toString().equals(this.destination.getLocationDescription())) {
                this.descriptionText.setText(this.destination.getLocationDescription());
            }
        } else {
            if (this.descriptionText.getText().length() > 0) {
                this.descriptionText.setText("");
            }
        }
        // A place text with no Location gets the no-location notice; any existing Location, even
        // one without coordinates, hides the label.
        if (this.destination.getLocation() == null && this.destinationText.getText().length() > 0) {
            this.locationText.setText(R.string.NoDestinationLocation);
            this.locationText.setVisibility(View.VISIBLE);
        } else {
            this.locationText.setVisibility(View.GONE);
        }
        // The description can only be edited once there is place text.
        this.descriptionText.setEnabled(this.destinationText.getText().length() > 0);

        // Hidden work items are neither rendered nor collected, so commit and isDirty then ignore
        // them.
        if (showWorkItems) {
            workItemsLayout.setVisibility(View.VISIBLE);
            addWorkItemButton.setVisibility(View.VISIBLE);
            renderWorkItems();
        } else {
            workItemsLayout.setVisibility(View.GONE);
            addWorkItemButton.setVisibility(View.GONE);
        }

        // Show Asset name on button
        if (destination.getAssetId() != null &&
                coreService != null && coreService.getCoreClient() != null) {
            // The cast assumes the client's asset cache is an AssetSqliteCache.
            AssetSqliteCache cache = (AssetSqliteCache)coreService.getCoreClient().getAssetCache();
            Asset asset = cache.getById(destination.getAssetId());
            if (asset != null) {
                // Builds the label from the asset number and name, e.g. number "A12" and name
                // "Crane" give "A12 Crane"; if the cached asset isn't found the button keeps its
                // previous text.
                String assetName = "";
                if (asset.getAssetNo() != null) {
                    assetName += asset.getAssetNo() + " ";
                }
                if (asset.getName() != null) {
                    assetName += asset.getName();
                }
                assetButton.setText(assetName);
            }
        } else if (destination.getAssetId() != null) {
            // Without a core service the raw asset id is shown, e.g. 4711 becomes "4711".
            assetButton.setText(destination.getAssetId().toString());
        } else {
            assetButton.setText("");
        }

        // Checked again on every update, because the group id or core service may be set after
        // setupViews has run.
        boolean isGeofenceFromAsset = false;
        if (coreService != null && coreService.getCoreClient() != null && groupId != null) {
            Group group = coreService.getCoreClient().getGroupCache().getGroupById(groupId);
            if (group != null) {
                isGeofenceFromAsset = group.configured("geofence_from_asset_location");
            }
        }
        if (!isGeofenceFromAsset) {
            assetButton.setVisibility(View.GONE);
        } else {
            assetButton.setVisibility(View.VISIBLE);
            assetButton.setOnClickListener(this);
        }

        // Rebuilds the custom field rows from the model each time.
        mCustomFieldEditView.renderCustomFields(this.destination.getCustomFields());

        updatingViews = false;
    }

    /**
     * Discards and recreates every work item view from the Destination's list, so unsaved edits in
     * the old views are lost unless commit ran first.
     */
    private void renderWorkItems() {
        if (this.destination.getWorkItems() != null) {
            this.workItemsLayout.removeAllViews();
            workItemEditViews.clear();
            for (WorkItem wi : this.destination.getWorkItems()) {
                WorkItemEditView wiev = new WorkItemEditView(activity, wi, destination.getWorkItems());
                workItemsLayout.addView(wiev);
                workItemEditViews.add(wiev);
                EditText descText = wiev.getEditText();
                // An editor action (such as Enter or Next on the soft keyboard) in any work item
                // description adds a new work item, and returning true consumes the action.
                descText.setOnEditorActionListener(new EditText.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        addWorkItemButton.performClick();
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Writes the widget values back into the Destination; the place text only lands in the model
     * when a Location object exists.
     */
    public void commit() {
        if (this.destination.getLocation() != null) {
            this.destination.getLocation().setPlaceName(this.destinationText.getText().toString());
        }
        // Each work item view writes into its own WorkItem, which belongs to the same list held by
        // the Destination.
        for (WorkItemEditView view : workItemEditViews) {
            view.commit();
        }
        this.destination.setLocationDescription(this.descriptionText.getText().toString());
        mCustomFieldEditView.commitCustomFields(this.destination.getCustomFields(), customFieldsLayout);
    }

    /**
     * Routes button clicks by layout id; the place and description fields have instance-specific
     * ids, so only the buttons match these cases.
     */
    @Override
    public void onClick(View v) {
        final CoreServiceConnection core = Application.getCore();
        // Every branch needs the core connection, so with no client or service the click does
        // nothing.
        if (core == null || core.client() == null || core.service() == null) {
            // Essential objects are null, we can do nothing
            return;
        }
        switch (v.getId()) {
            case R.id.AssetButton: {
                selectAsset();
            }
            break;
            case R.id.addWorkItemButton: {
                // commit runs before the list grows because renderWorkItems rebuilds all work item
                // views from the model and would otherwise drop text typed into them.
                commit();
                if (this.destination.getWorkItems() == null) {
                    this.destination.setWorkItems(new ArrayList<WorkItem>());
                }
                this.destination.getWorkItems().add(new WorkItem());
                renderWorkItems();
                // Focuses the newest row, which is last because views are built in list order.
                if (!workItemEditViews.isEmpty()) {
                    workItemEditViews.get(workItemEditViews.size() - 1).focus();
                }
                UiUtils.showSoftKeyboard2(activity);
            }
            break;
            case R.id.placeButton: {
                Log.d("CDN.jobDetails", "place");
                // An empty place cache is filled first in a cancelable background task with a
                // progress dialog; the picker opens afterwards unless the task was cancelled.
                if (core.client().getPlaceCache().isEmpty()) {
                    (new BackgroundTask(activity) {

                        @Override
                        protected Void doInBackground(Void... args) {
                            try {
                                core.client().getPlaceCache().fetch();
                            } catch (RestClientException e) {
                                // A failed fetch only sets the error message; the picker still
                                // opens, with whatever places the cache holds.
                                this.errorMessage = context.getString(R.string.FailedToFetchPlaces);
                                Log.e("CDN.jobDetails", "Failed to fetch places", e);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void arg) {
                            super.onPostExecute(arg);
                            if (!isCancelled()) {
                                selectPlaceDestination();
                            }
                        }
                    }).progressDialog(activity.getString(R.string.FetchingPlaces)).cancelable().execute();
                } else {
                    selectPlaceDestination();
                }
            }
            break;
            case R.id.removebutton: {
                if (this.onRemoveListener != null) {
                    this.onRemoveListener.onRemove(this);
                }
            }
        }
    }

    /**
     * Opens the asset list in selection mode for a result; getContext() must be an Activity, or
     * the cast below throws ClassCastException.
     */
    private void selectAsset() {
        if (CoreService.createCoreClient(getContext()) != null) {
            if (destination != null) {
                Intent intent = new Intent(getContext(), AssetsActivity.class);
                Bundle extras = new Bundle();
                extras.putBoolean("select", true);
                extras.putBoolean("onlyUsableAsObject", true);
                // The view's index travels with the request so the result handler can tell which
                // destination asked.
                extras.putInt("destinationIndex", index);
                extras.putBoolean("onlyValidLocation", true);
                intent.putExtras(extras);
                ((Activity)getContext()).startActivityForResult(intent, REQUEST_SELECT_Destination_ASSET);
            }
        }
    }

    /**
     * Shows the combined place and asset dialog for the group and applies the chosen id.
     */
    private void selectPlaceDestination() {
        final CoreServiceConnection core = Application.getCore();
        if (core != null && core.service() != null) {
		    CoreDialogs.selectPlaceOrAssetDialog(activity,
                    core.service(), null, groupId, null, new CoreDialogs.SelectIdListener() {

                @Override
                public void onSelected(Long id) {

                    // An id of -3 starts the device position lookup; any other id is looked up
                    // first as a place, then as an asset, and is ignored if neither cache knows
                    // it.
                    if (id == -3) {
                        setMyLocation(core);
                    } else {
                        Place place = core.client().getPlaceCache().getPlaceById(id);
                        if (place != null) {
                            DestinationEditView.this.setDestinationLocation(place);
                            // Setting the place text fires the text watcher and raises the flag,
                            // so it is cleared again to keep the picked location from being
                            // replaced by a geocode.
                            destinationTextChanged = false;
                        } else {
                            Asset asset = core.client().getAssetCache().getById(id);
                            if (asset != null) {
                                DestinationEditView.this.setDestinationLocation(asset);
                                destinationTextChanged = false;
                            }
                        }
                    }
                }
            }).show();
        }
    }

    /**
     * Clears the current location and text, then looks up the device position in a cancelable task
     * with a progress dialog.
     */
    private void setMyLocation(final CoreServiceConnection core) {
        Log.d("CDN.jobDetails", "my location");
        // An address of null leaves an empty Location, and emptying the text then makes the text
        // watcher drop it to null.
        setDestinationLocation(null, null);
        destinationText.setText("");
        locationText.setVisibility(View.GONE);
        destinationTextChanged = false;
        (new GetLocationTask(activity, core) {

            @Override
            protected void onLocationFound(android.location.Location loc) {
                // Only a valid mapped location is stored; otherwise the destination keeps no
                // location and the notice is shown.
                final Location cloc = LocationMapper.createCoreLocation(loc);
                if (cloc.valid()) {
                    DestinationEditView.this.setDestinationLocation(cloc);
                    locationText.setText(R.string.MyLocation);
                    locationText.setVisibility(View.VISIBLE);
                    destinationTextChanged = false;
                    (new ReverseGeocodeTask(context, cloc) {
                        // Fills the place field with the reverse geocoded name only when the user
                        // hasn't typed anything meanwhile, and clears the flag that this setText
                        // raises.
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            if (destinationText.length() == 0) {
                                destinationText.setText(cloc.getPlaceName());
                                destinationTextChanged = false;
                            }
                        }
                    }).execute();
                } else {
                    locationText.setText(R.string.NoDestinationLocation);
                    locationText.setVisibility(View.VISIBLE);
                }
            }

        }).progressDialog(activity.getString(R.string.GettingLocation)).cancelable().execute();

    }

    /**
     * Starts a background geocode of the place text if it changed and no lookup is running; an
     * empty text just clears the flag.
     */
    public void geocodeIfNecessary() {
        if (destinationTextChanged && !geocoding.get()) {
            if (destinationText.length() > 0) {
                (new GeocodeDestinationTask()).execute();
            }
            destinationTextChanged = false;
        }
    }

    /**
     * True only when a Location exists and reports itself valid; a place name without coordinates
     * therefore fails if valid() requires them.
     */
    public boolean isValid() {
        boolean retval = false;
        if (this.destination != null) {
            if (this.destination.getLocation() != null) {
                if (this.destination.getLocation().valid()) {
                        retval = true;
                }
            }
        }
        return retval;
    }

    /**
     * Geocodes the place text on the calling thread, so the caller blocks until the lookup
     * returns; an IOException or no match leaves the Location unchanged.
     */
    public void doItNowGeocode(boolean setLabel) {
        geocoding.set(true);
        // The geocoder uses the device's default locale for matching and for the returned address
        // lines.
        Geocoder geocoder = new Geocoder(this.activity, Locale.getDefault());
        List<Address> addresses = null;
        try {
            // Line breaks become commas so a multi-line entry reads as one query, e.g. "Main St
            // 1\nTown" becomes "Main St 1, Town"; only the first match is requested.
            addresses = geocoder.getFromLocationName(destinationText.getText().toString().replaceAll("\n", ", "), 1);
        } catch (IOException e) {
            Log.e("CDN.jobDetails", "Exception geocoding", e);
        }

        if (addresses != null && !addresses.isEmpty()) {
            Address address = addresses.get(0);
            // With setLabel the status label shows the full address; without it only the model is
            // updated and the label is left untouched.
            if (setLabel) {
                setDestinationLocation(address, formatAddress(address));
            } else {
                Location location = new Location();
                location.setPlaceName(formatAddress(address));

                if (address.hasLatitude() && address.hasLongitude()) {
                    location.setLatitude(address.getLatitude());
                    location.setLongitude(address.getLongitude());
                }
                destination.setLocation(location);

            }
        }
        geocoding.set(false);
    }

    public void setGroupId(Long groupId) {
       this.groupId = groupId;
    }

    public void setCoreService(CoreService coreService) {
        this.coreService = coreService;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Geocodes the place text off the calling thread; the geocoding flag is raised before the
     * background step and lowered when the result is applied.
     */
    private class GeocodeDestinationTask extends BackgroundTask {
        private List<Address> addresses;
        private String query;

        public GeocodeDestinationTask() {
            super(DestinationEditView.this.activity);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            DestinationEditView.this.geocoding.set(true);
            // The query is read here, before the background step, so that step never reads the
            // view.
            query = destinationText.getText().toString().replaceAll("\n", ", ");
        }

        @Override
        protected Void doInBackground(Void... args) {
            // Uses the task's own context; an IOException sets the error message, which leaves
            // addresses null.
            Geocoder geocoder = new Geocoder(this.context, Locale.getDefault());
            try {
                addresses = geocoder.getFromLocationName(query, 1);
            } catch (IOException e) {
                Log.e("CDN.jobDetails", "Exception geocoding", e);
                this.errorMessage = ErrorMessages.format(this.context, null, e, false);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Lowered before the result is applied, so geocodeIfNecessary can start a new lookup
            // right away.
            geocoding.set(false);

            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                setDestinationLocation(address, formatAddress(address));
            } else {
                // No match or a failure clears the Location and shows the no-location notice.
                setDestinationLocation(null, null);
            }

            // Any finished lookup counts as a user edit, since it may have changed the stored
            // location.
            dirty = true;
        }
    }

    /**
     * Stores a new Location named placeName, with coordinates only if the address has both
     * latitude and longitude; a null address clears the Location instead.
     */
    public void setDestinationLocation(Address address, String placeName) {
        // The label is shown in both branches: the formatted address on success, the no-location
        // notice on null.
        locationText.setVisibility(View.VISIBLE);
        if (address == null) {
            clearLocation();
            this.locationText.setText(R.string.NoDestinationLocation);
        } else {
            locationText.setText(formatAddress(address));
            Location location = new Location();
            location.setPlaceName(placeName);

            if (address.hasLatitude() && address.hasLongitude()) {
                location.setLatitude(address.getLatitude());
                location.setLongitude(address.getLongitude());
            }
            destination.setLocation(location);
        }
    }

    /**
     * Replaces the Location as given; null is stored as an empty Location and shows the notice
     * rather than leaving no location.
     */
    public void setDestinationLocation(Location location) {
        if (location == null) {
            clearLocation();
            this.locationText.setText(R.string.NoDestinationLocation);
            this.locationText.setVisibility(View.VISIBLE);
        } else {
            this.destination.setLocation(location);
            this.locationText.setVisibility(View.GONE);
        }
    }

    /**
     * A null place replaces the whole Destination with a new empty one; a non-null place must have
     * a non-null Location.
     */
    public void setDestinationLocation(Place place) {
        if (place == null) {
            // The replaced Destination's work items, custom fields and asset are no longer held by
            // this view.
            destination = new Destination();
            locationText.setText(R.string.NoDestinationLocation);
            locationText.setVisibility(View.VISIBLE);
        } else {
            setDestinationLocation(place.getLocation());
            locationText.setText("");
            locationText.setVisibility(View.GONE);
            if (place.getLocation().getPlaceName() != null && place.getLocation().getPlaceName().length() > 0) {
                destinationText.setText(place.getLocation().getPlaceName());
                // With a place name the place field gets it and the description gets name plus
                // description, e.g. "Depot" and "Gate B" give "Depot\nGate B", or just "Depot"
                // when the description is null.
                descriptionText.setText((place.getName() + (place.getDescription() != null ? ("\n" + place.getDescription()) : "")).trim());
            } else {
                destinationText.setText(place.getName());
                descriptionText.setText(place.getDescription());
            }
        }
    }

    /**
     * Mirrors the place variant: a null asset replaces the whole Destination, and a non-null asset
     * must have a Location.
     */
    public void setDestinationLocation(Asset asset) {
        if (asset == null) {
            destination = new Destination();
            locationText.setText(R.string.NoDestinationLocation);
            locationText.setVisibility(View.VISIBLE);
        } else {
            setDestinationLocation(asset.getLocation());
            locationText.setText("");
            locationText.setVisibility(View.GONE);

            if (asset.getLocation().getPlaceName() != null && asset.getLocation().getPlaceName().length() > 0) {
                destinationText.setText(asset.getLocation().getPlaceName());
                descriptionText.setText((asset.getName() + (asset.getDescription() != null ? ("\n" + asset.getDescription()) : "")).trim());
            } else {
                destinationText.setText(asset.getName());
                descriptionText.setText(asset.getDescription());
            }
        }
    }

    /**
     * Stores bare coordinates under the localized Place label and clears the changed flag raised
     * by setting the text, so no geocode replaces them.
     */
    public void setDestinationLocation(double latitude, double longitude) {
        Location location = new Location();
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setPlaceName(this.activity.getString(R.string.Place));
        this.destination.setLocation(location);
        this.destinationText.setText(R.string.Place);
        this.destinationTextChanged = false;
        this.locationText.setText("");
        this.locationText.setVisibility(View.GONE);
    }

    /**
     * Keeps the typed text as a Location with only a place name and no coordinates; empty text
     * leaves an empty Location.
     */
    public void setDestinationLocationTextOnly() {
        String newDest = this.destinationText.getText().toString();
        if (newDest.length() == 0) {
            clearLocation();
        } else {
            Location location = new Location();
            location.setPlaceName(newDest);
            this.destination.setLocation(location);
        }
        this.locationText.setText("");
        this.locationText.setVisibility(View.GONE);
    }



    /**
     * Loads a given location and description into the view; the place text is set first, so the
     * Location the text watcher creates is then replaced by loc.
     */
    public void setLocationAndDescription(Location loc, String description) {
        // A null loc leaves the place text as it is, while setDestinationLocation below still
        // clears the Location.
        if (loc != null) destinationText.setText(loc.getPlaceName());
        locationText.setText("");
        locationText.setVisibility(View.GONE);
        setDestinationLocation(loc);
        descriptionText.setText(description);
        // The changed flag is only cleared for a valid location, so an invalid one lets the next
        // geocodeIfNecessary look up the text.
        if (loc != null && loc.valid()) destinationTextChanged = false;
    }

    /**
     * Joins the address lines with line breaks and trims the result, e.g. lines "Main St 1" and
     * "12345 Town" give "Main St 1\n12345 Town"; a max index of -1 gives an empty string.
     */
    public static String formatAddress(Address address) {
        String txt = "";
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            txt += address.getAddressLine(i) + "\n";
        }
        return txt.trim();
    }

    /**
     * Stores an empty Location instead of null, so code that reads the Location still finds an
     * object.
     */
    private void clearLocation() {
        this.destination.setLocation(new Location());
    }

    public Destination getDestination() {
        return destination;
    }

    /**
     * A null argument becomes a new empty Destination; widgets are not refreshed here, so
     * updateViews must follow to show the new values.
     */
    public void setDestination(Destination destination) {
        this.destination = destination == null ? new Destination() : destination;
        destinationTextChanged = false;
        dirty = false;
    }

    /**
     * True if either text field or the model's custom fields or work items hold anything; a
     * Location alone doesn't count.
     */
    public boolean hasValue() {
        return !destinationText.getText().toString().isEmpty() ||
                !descriptionText.getText().toString().isEmpty() ||
               (destination.getCustomFields() != null && !destination.getCustomFields().isEmpty()) ||
               (destination.getWorkItems() != null && !destination.getWorkItems().isEmpty());
    }

    /**
     * Checks only the place field text, not whether a Location or coordinates exist.
     */
    public boolean hasAddress() {
        return destinationText.length() > 0;
    }

    public boolean isDestinationTextChanged() {
        return destinationTextChanged;
    }

    public boolean isGeocoding() {
        return geocoding.get();
    }

    /**
     * Dirty when this view was edited or any rendered work item view reports changes; the loop
     * stops at the first dirty one.
     */
    @Override
    public boolean isDirty() {
        boolean workItemsDirty = false;
        for (WorkItemEditView view : workItemEditViews) {
            if (workItemsDirty || view.isDirty()) {
                workItemsDirty = true;
                break;
            }
        }
        return dirty || workItemsDirty;
    }

    /**
     * Clears only this view's flags; work item views keep their own dirty state.
     */
    public void clearDirty() {
        destinationTextChanged = false;
        dirty = false;
    }

    /**
     * Toggles the two text fields and hides the place button when disabled; the work item, asset
     * and remove buttons are left as they are.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.destinationText.setEnabled(enabled);
        this.descriptionText.setEnabled(enabled);
        placeButton.setVisibility(enabled?View.VISIBLE:View.GONE);
    }

    /**
     * An empty or null text hides the header; a width above zero is taken in dp and converted to
     * pixels.
     */
    public void setHeaderText(String text, float width) {
        if (text != null && text.length() > 0) {
            headerText.setText(text);
            headerText.setVisibility(View.VISIBLE);
            if (width > 0) {
                headerText.setWidth(UiUtils.convertDpToPixels(width, getContext()));
            }
        } else {
            headerText.setVisibility(View.GONE);
        }
    }

    /**
     * The remove button only becomes visible once a listener is set, and the listener passed in is
     * returned.
     */
    public OnRemoveListener setOnRemoveListener(OnRemoveListener onRemoveListener) {
        this.removeButton.setVisibility(View.VISIBLE);
        return this.onRemoveListener = onRemoveListener;
    }

    public void showSeparator(boolean show) {
        if (show) {
            separator.setVisibility(View.VISIBLE);
        } else {
            separator.setVisibility(View.GONE);
        }
    }

    public void focus() {
        this.destinationText.requestFocus();
    }

    public boolean isShowWorkItems() {
        return showWorkItems;
    }

    public void setShowWorkItems(boolean showWorkItems) {
        this.showWorkItems = showWorkItems;
    }

    public EditText getDestinationText() {
        return destinationText;
    }

    public EditText getDescriptionText() {
        return descriptionText;
    }

    public Long getGroupId(Long groupId) {
        return this.groupId;
    }

    /**
     * Called by the remove button with the view to remove; removing it from its parent is up to
     * the listener.
     */
    public interface OnRemoveListener {
        public void onRemove(DestinationEditView view);
    }
}
