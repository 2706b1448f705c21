/*
 * Shows a form for editing a place found in the client's place cache, or for creating one from
 * intent extras (coordinates, names, optional category), with name, description, address, group
 * and category. onCreate loads or builds the Place, copyValues pushes it into the widgets, and the
 * text watcher and the two selection dialogs set the dirty flag. Saving copies the text fields
 * back into the Place, stores a new place's group and category as presets for the next one, merges
 * it into the cache, then creates or updates it on a background task and returns RESULT_SAVED.
 * Leaving with unsaved edits asks whether to save, discard or cancel.
 */
package se.talromex;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.task.ReverseGeocodeTask;

import se.talromex.core.client.entities.Category;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.Place;
import se.talromex.core.client.entities.User;
import se.talromex.restclient.RestClientException;

public class PlaceDetailsActivity extends Activity implements View.OnClickListener {

	private static final int MENU_SAVE = 1001;

	/**
	 * Result code set after a save, so the caller can tell a save apart from a plain back or
	 * cancel.
	 */
	public static final int RESULT_SAVED = RESULT_FIRST_USER;
	
	/**
	 * Starts as an empty Place so the create path can fill it in; the edit path replaces it with
	 * the place returned by the cache.
	 */
	private Place place = new Place();
	private EditText nameText;
	private EditText descriptionText;
	private EditText addressText;
	private Button groupButton;
    private Button categoryButton;
	/**
	 * Set by any text edit or dialog selection, and read by back and up to decide whether to ask
	 * before leaving.
	 */
	private boolean dirty;
	/**
	 * Group and category as first loaded, restored by Discard, because the dialogs write their
	 * choice into place at once while text fields reach place only in commitChanges.
	 */
	private Long originalGroupId;
	private Long originalCategoryId;

	private CoreServiceConnection core;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.placedetails);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        nameText = (EditText)findViewById(R.id.NameText);
        nameText.addTextChangedListener(dirtyTextWatcher);
        descriptionText = (EditText)findViewById(R.id.DescriptionText);
        descriptionText.addTextChangedListener(dirtyTextWatcher);
        addressText = (EditText)findViewById(R.id.AddressText);
        addressText.addTextChangedListener(dirtyTextWatcher);
        groupButton = (Button)findViewById(R.id.GroupButton);
        groupButton.setOnClickListener(this);
        categoryButton = (Button)findViewById(R.id.CategoryButton);
        categoryButton.setOnClickListener(this);
        
		core = Application.getCore();
        // Without both the service and the client nothing can be loaded, so the activity finishes.
        if (core.service() == null || core.client() == null) {
        	finish();
        } else {
        	// Check if we are allowed to set group, hide row otherwise
        	User me = core.client().getMe();
        	// The group row is shown only if the user holds admin_places in at least one cached
        	// group, and is hidden when the user has a primary group, shares all with it and holds
        	// admin_places there, since new places are then given that primary group below.
        	findViewById(R.id.GroupRow).setVisibility(
        			(countGroupsWithAdminPlacesPermission() > 0
        					&& !(me != null && me.getPrimaryGroupId() != null && me.isShareAllWithPrimaryGroup()
        					&& core.service().hasGroupPermission(me.getPrimaryGroupId(), "admin_places")))
        					? View.VISIBLE : View.GONE);
        	// If no categories, hide that row
            findViewById(R.id.CategoryRow).setVisibility(
            		(!core.client().getCategoryCache().isEmpty()) ? View.VISIBLE : View.GONE);
        	
        	Intent intent = getIntent();
        	if (intent.hasExtra("id")) {
        		// Edit an existing place
        		long id = intent.getLongExtra("id", -1);
        		place = core.client().getPlaceCache().getPlaceById(id);
        		// An id that the cache does not know closes the screen.
        		if (place == null) {
        			finish();
        			return;
        		}
        		setTitle(place.getName());
        	} else {
        		// Create new place
        		Location location = new Location();
        		// Missing coordinates default to 0.
        		location.setLatitude(intent.getDoubleExtra("lat", 0));
        		location.setLongitude(intent.getDoubleExtra("lon", 0));
        		location.setPlaceName(intent.getStringExtra("locationName"));
        		
        		// Only a valid position with no supplied location name is reverse geocoded. The
        		// result is written only if the address field is still empty, so text typed
        		// meanwhile is kept; writing it fires the text watcher after dirty was cleared, so
        		// the form then counts as changed.
        		if (location.valid() && (location.getPlaceName() == null || location.getPlaceName().length() == 0)) {
        			// Reverse geocode position to find an address
        			ReverseGeocodeTask geocodeTask = new ReverseGeocodeTask(this, location) {
    					@Override
    					protected void onPostExecute(Void result) {
    						super.onPostExecute(result);
    						if (addressText.length() == 0) {
    							addressText.setText(location.getPlaceName());
    						}
    					}
        			};
           			geocodeTask.execute();
        		}

        		place.setName(intent.getStringExtra("placeName"));
        		place.setLocation(location);
        		setTitle(R.string.NewPlace);

        		// Pre-set group/category selection
    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    			// These presets are written by saveChanges when a new place is saved; an intent
    			// categoryId takes precedence over the stored category preset.
    			if (prefs.contains("placeDetails_groupId")) {
    				place.setGroupId(prefs.getLong("placeDetails_groupId", -1));
    			}
    			if (intent.hasExtra("categoryId")) {
    				place.setCategoryId(intent.getLongExtra("categoryId", -1));
    			} else if (prefs.contains("placeDetails_categoryId")) {
    				place.setCategoryId(prefs.getLong("placeDetails_categoryId", -1));
    			}
    			// Primary group overrides the preset group
    			if (me != null && me.getPrimaryGroupId() != null) {
    				place.setGroupId(me.getPrimaryGroupId());
    			}
        	}
        	// setText inside copyValues fires the text watcher, so dirty must be cleared after
        	// this call, not before.
        	copyValues();
        	dirty = false;
        	originalGroupId = place.getGroupId();
        	originalCategoryId = place.getCategoryId();
        }
		
		UiUtils.showSoftKeyboard(this, nameText);
    }
    
    /**
     * Writes place into the widgets; a group or category id missing from its cache shows "???",
     * and the buttons are left as they are when there is no client. Also used by Discard when the
     * screen stays open.
     */
    private void copyValues() {
    	nameText.setText(place.getName());
    	descriptionText.setText(place.getDescription());
    	if (place.getLocation() != null) {
    		addressText.setText(place.getLocation().getPlaceName());
    	}
    	if (core.client() != null) {
    		if (place.getGroupId() != null) {
    			Group group = core.client().getGroupCache().getGroupById(place.getGroupId());
    			groupButton.setText(group != null ? group.getName() : "???");
    		} else {
    			groupButton.setText(R.string.NoneSelection);
    		}
    		if (place.getCategoryId() != null) {
    			Category category = core.client().getCategoryCache().getCategoryById(place.getCategoryId());
    			categoryButton.setText(category != null ? category.getName() : "???");
    		} else {
    			categoryButton.setText(R.string.NoneSelection);
    		}
    	}
    }
    
    /**
     * Counts cached groups in which the service grants admin_places; callers only test the count
     * against zero.
     */
    private int countGroupsWithAdminPlacesPermission() {
    	int count = 0;
    	for (Group g : core.client().getGroupCache().getGroups()) {
    		if (core.service().hasGroupPermission(g.getId(), "admin_places")) {
    			count++;
    		}
    	}
    	return count;
    }
    
    private TextWatcher dirtyTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Inserted, replaced or deleted text marks the form dirty. A pure deletion has count 0;
			// for example, backspacing one character gives before=1, count=0 and is caught by the
			// before check.
			if (count != 0 || before != 0) {
				dirty = true;
			}
		}
    };
    
    private void commitChanges() {
    	// The name is kept as typed while description and address are trimmed; saveChanges rejects
    	// an empty name before this runs, but a name of only spaces passes.
    	place.setName(nameText.getText().toString());
    	place.setDescription(descriptionText.getText().toString().trim());
    	if (place.getLocation() != null) {
    		place.getLocation().setPlaceName(addressText.getText().toString().trim());
    	}
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.GroupButton:
			// Offers groups using the admin_places permission name; a null or negative id is the
			// none choice and clears the group. Any pick, even the current group, marks the form
			// dirty.
			CoreDialogs.selectGroupDialog(this, core.service(), true, "", false, "admin_places",
					new CoreDialogs.SelectIdListener() {
				@Override
				public void onSelected(Long id) {
					dirty = true;
					if (id != null && id >= 0) {
						Group group = core.client().getGroupCache().getGroupById(id);
						place.setGroupId(group.getId());
						groupButton.setText(group.getName());
					} else {
						place.setGroupId(null);
						groupButton.setText(R.string.NoneSelection);
					}
				}
			}).show();
			break;

		case R.id.CategoryButton:
			// catNames and catIds are parallel lists with None at index 0 and id -1, which
			// onSelected maps to null. For example categories A (id 7) and B (id 9) give names
			// [None, A, B] and ids [-1, 7, 9].
			List<CharSequence> catNames = new ArrayList<CharSequence>();
			List<Long> catIds = new ArrayList<Long>();
			catNames.add(getString(R.string.NoneSelection));
			catIds.add(-1L);
			for (Category c : core.client().getCategoryCache().getCategories()) {
				catNames.add(c.getName());
				catIds.add(c.getId());
			}
			CoreDialogs.selectIdDialog(this, null, catNames, catIds, new CoreDialogs.SelectIdListener() {
				@Override
				public void onSelected(Long id) {
					dirty = true;
					if (id != null && id >= 0) {
						Category category = core.client().getCategoryCache().getCategoryById(id);
						place.setCategoryId(category.getId());
						categoryButton.setText(category.getName());
					} else {
						place.setCategoryId(null);
						categoryButton.setText(R.string.NoneSelection);
					}
				}
			}).show();
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu runs each time the menu is prepared, so the old Save item is
		// removed first to avoid adding it twice.
		menu.removeGroup(Menu.FIRST);
		MenuItem item = menu.add(Menu.FIRST, MENU_SAVE, 0, R.string.Save);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SAVE:
			saveChanges(true);
			return true;

		case android.R.id.home: {
			// Return to parent activity
    		if (dirty) {
    			askSaveChanges(true);
    		} else {
    			finish();
    		}
    		return true;
		}

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		if (dirty) {
			askSaveChanges(true);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * finish chooses whether Save or Discard closes the screen or keeps it open and, on Discard,
	 * reloads the widgets; both callers here pass true.
	 */
	private void askSaveChanges(final boolean finish) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(R.string.SaveChangesDialogMessage);
		alert.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveChanges(finish);
			}
		});
		
		alert.setNegativeButton(R.string.Discard, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only group and category need restoring, because edited text has not been copied
				// into place yet.
				place.setGroupId(originalGroupId);
				place.setCategoryId(originalCategoryId);
				if (finish) {
					finish();
				} else {
					copyValues();
				}
			}
		});
		
		alert.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		alert.show();
	}

	private void saveChanges(final boolean finish) {
		// An empty name shows a toast, focuses the field and saves nothing, leaving dirty and the
		// screen as they were.
		if (nameText.getText().length() == 0) {
			Toast.makeText(PlaceDetailsActivity.this, R.string.PlaceNeedsName, Toast.LENGTH_SHORT).show();
			nameText.requestFocus();
			return;
		}
		
		commitChanges();
		
		// A place without an id is new; its group and category become the presets read in
		// onCreate, and a null value removes the preset.
		if (place.getId() == null) {
			// New place, save group and category as preset
			SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
			if (place.getGroupId() != null) {
				prefsEditor.putLong("placeDetails_groupId", place.getGroupId());
			} else {
				prefsEditor.remove("placeDetails_groupId");
			}
			if (place.getCategoryId() != null) {
				prefsEditor.putLong("placeDetails_categoryId", place.getCategoryId());
			} else {
				prefsEditor.remove("placeDetails_categoryId");
			}
			prefsEditor.commit();
		}
		
		// The cache is merged on the UI thread before the background create or update starts.
		core.client().getPlaceCache().merge(place);
		
		new BackgroundTask(this) {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					if (place.getId() != null) {
						core.client().getPlaceCache().updatePlace(place);
					} else {
						core.client().getPlaceCache().createPlace(place);
					}
				} catch (RestClientException e) {
					Log.e("CDN.place", "Failed to create/update place", e);
				}
				return null;
			}
		}.execute();
		
		setResult(RESULT_SAVED, null);
		
		if (finish) {
			finish();
		}
	}
}
