/*
 * Edits one asset, new or existing, in a fragment. Once the core service reports the current user
 * as available, it loads the asset from the arguments or the cache, or builds a new one prefilled
 * with group, default type and customer, and then draws it with updateViews. Typed values stay in
 * the views until commit() copies them into the asset. Each selection dialog and child-activity
 * result calls commit() before changing the asset, sets dirty and redraws, so pending text
 * survives the redraw. Saving runs commit, an optional geocoding wait and a location check, then
 * validate, and queues the asset in the asset cache. Choosing a customer or project can propose
 * its location and contact; the auto-set flags record which values were filled in that way, so
 * later choices may replace or clear them.
 */
package se.talromex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.talromex.common.AssetState;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.AssetType;
import se.talromex.core.client.entities.Contact;
import se.talromex.core.client.entities.CustomField;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.User;
import se.talromex.restclient.RestClientException;
import se.talromex.view.ContactEditView;
import se.talromex.view.CustomFieldEditView;
import se.talromex.view.DestinationEditView;

public class AssetEditFragment extends RoboFragment implements View.OnClickListener {
	/**
	 * Id of the single Save item built in onPrepareOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	public static final int MENU_SAVE = 1003;

	/**
	 * Request codes that onActivityResult dispatches on. editCustomer reuses
	 * REQUEST_SELECT_CUSTOMER and editCustomerProject reuses REQUEST_SELECT_CUSTOMER_PROJECT, so
	 * results from the edit screens go through the same handling as selections.
	 */
	private static final int REQUEST_CONTACTS = 1;
	private static final int REQUEST_SELECT_CUSTOMER = 2;
	private static final int REQUEST_SELECT_CUSTOMER_PROJECT = 3;

	@Inject LayoutInflater inflater;

	/**
	 * Assigned in onCreate from Application.getCore(); service() and client() are read through it
	 * everywhere below, and several methods return early when either is null.
	 */
	private CoreServiceConnection core;

	@InjectView(R.id.AssetNoLabel) TextView assetNoLabel;
	@InjectView(R.id.AssetNoText) EditText assetNoText;
	@InjectView(R.id.AssetNoRow) TableRow assetNoRow;

	@InjectView(R.id.AssetTypeLabel) TextView assetTypeLabel;
	@InjectView(R.id.AssetTypeButton) Button assetTypeButton;
	@InjectView(R.id.AssetTypeRow) TableRow assetTypeRow;

	@InjectView(R.id.GroupButton) Button groupButton;
	@InjectView(R.id.GroupRow) TableRow groupRow;

	@InjectView(R.id.NameText) EditText nameText;
	@InjectView(R.id.DescriptionText) EditText descriptionText;
	@InjectView(R.id.InfoLayout) LinearLayout infoLayout;

	@InjectView(R.id.StateBoxLayout) RelativeLayout stateBoxLayout;
	@InjectView(R.id.StateButton) Button stateButton;
	@InjectView(R.id.StateRow) TableRow stateRow;
	@InjectView(R.id.StateLayout) LinearLayout stateLayout;
	@InjectView(R.id.CustomerButton) Button customerButton;
	@InjectView(R.id.CustomerRow) TableRow customerRow;
	@InjectView(R.id.EditCustomerButton) ImageButton editCustomerButton;
	@InjectView(R.id.CustomerProjectButton) Button customerProjectButton;
	@InjectView(R.id.CustomerProjectRow) TableRow customerProjectRow;
	@InjectView(R.id.EditCustomerProjectButton) ImageButton editCustomerProjectButton;

	@InjectView(R.id.ContactLayout) LinearLayout contactLayout;
	@InjectView(R.id.contactView) ContactEditView contactView;

	@InjectView(R.id.LocationLayout) LinearLayout locationLayout;
	@InjectView(R.id.DestinationEditView) private DestinationEditView destinationEditView;

	@InjectView(R.id.CustomFieldsLayout) private LinearLayout customFieldsLayout;
	/**
	 * Created in onViewCreated with customFieldsLayout as its container; it renders the asset's
	 * custom fields in updateViews and writes them back in commit.
	 */
	CustomFieldEditView mCustomFieldEditView;

	/**
	 * Stays null until the init-state runnable in onViewCreated runs; while it is null,
	 * updateViews hides the whole view.
	 */
	private Asset asset;

	/**
	 * Set by handlers that change values with no EditText behind them (type, group, state,
	 * customer, project) and cleared only after a successful queueSave. isDirty combines it with
	 * the text and subview checks.
	 */
	private boolean dirty;
	/**
	 * True while the destination or contact holds a value copied from a customer or project rather
	 * than typed. Changing the customer or project may then replace or clear it silently. commit
	 * resets each flag once its view reports its own edits.
	 */
	private boolean destinationAutoSet = false;
	private boolean contactAutoSet = false;

	/**
	 * Times in milliseconds of the last location and contact prompts; askSetDerivedLocation and
	 * askSetDerivedContact drop a new proposal that comes within 5000 ms of the previous one.
	 */
	private long lastAskLocationTime, lastAskContactTime;

	/**
	 * Matched to the asset's fields by name or label and refreshed on every type change; the list
	 * is recreated in onViewCreated and not otherwise emptied.
	 */
	private List<CustomField> savedCustomFields; // For the case where the asset type is changed and then un-changed

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only non-view members can be injected here because the layout does not exist yet; view
		// fields are injected in onViewCreated.
		RoboGuice.getInjector(getActivity())
				.injectMembersWithoutViews(this);

		core = Application.getCore();

		// Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the framework attaches the returned view to
		// container itself.
		return inflater.inflate(R.layout.asset_edit, container, false);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Must run before any listener is set below, since it is what makes the button and layout
		// fields non-null.
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);

		if (getActivity() == null)
			return;

		// Close the screen if the service or client is gone
		if (core.service() == null || core.client() == null) {
			getActivity().finish();
		}

		savedCustomFields = new ArrayList<CustomField>();

		assetTypeButton.setOnClickListener(this);
		groupButton.setOnClickListener(this);
		stateButton.setOnClickListener(this);
		customerButton.setOnClickListener(this);
		customerProjectButton.setOnClickListener(this);

		// Lets contactView start the contact picker from this fragment with REQUEST_CONTACTS, so
		// its result arrives in onActivityResult here and is handed back to contactView.
		contactView.setFragmentAndContactsRequestCode(this, REQUEST_CONTACTS);

		editCustomerButton.setOnClickListener(this);
		editCustomerProjectButton.setOnClickListener(this);

		mCustomFieldEditView = new CustomFieldEditView(getActivity(), this, customFieldsLayout, null);

		// Deferred until the service reaches ME_AVAILABLE, because the defaults below need getMe()
		// and the group, asset and customer caches.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			@Override
			public void run() {
				// The label resource is looked up by name: "AssetNo" followed by the service's
				// language variant, so each variant can have its own string. With no service the
				// suffix is empty and the plain "AssetNo" string is used. The same pattern is used
				// for other variant strings in this class.
				assetNoLabel.setText(getString(getResources().getIdentifier("AssetNo" + (core.service()!=null?core.service().getLanguageVariant():""), "string", getContext().getPackageName())));
				assetTypeLabel.setText(getString(getResources().getIdentifier("AssetType" + (core.service()!=null?core.service().getLanguageVariant():""), "string", getContext().getPackageName())));

				// A serialized "asset" argument takes precedence over "assetUuid". If the uuid is
				// not found in the asset cache, asset stays null and a new asset is built below.
				Bundle args = getArguments(); 
				if (args != null) {
					if (args.containsKey("asset"))
						asset = (Asset)args.getSerializable("asset");
					else if (args.containsKey("assetUuid"))
						asset = core.client().getAssetCache().getByUuid(args.getString("assetUuid"));
				}

				// Defaults for a new asset: the group comes from the "groupId" argument, or else
				// from the user's primary group. When that group is cached, its default asset type
				// is applied with no previous type.
				if (asset == null) {
					asset = new Asset();
					Long groupId;
					if (getArguments()!=null && getArguments().containsKey("groupId"))
						groupId = getArguments().getLong("groupId");
					else
						groupId = core.client().getMe().getPrimaryGroupId();
					if (groupId != null) {
						asset.setGroupId(groupId);
						Group group = core.client().getGroupCache().getGroupById(groupId);
						if (group != null) {
							AssetType assetType = core.client().getAssetCache().getTypeById(group.getDefaultAssetTypeId());
							if (assetType != null)
								asset.applyAssetType(assetType, null);
						}
					}
					// The customer uuid is stored even when that customer is not cached; id, name
					// and numbers are copied only when it is found. A project is filled in only
					// when both the customer and the project inside it can be resolved, although
					// its uuid is always kept.
					if (getArguments()!=null && getArguments().containsKey("customerUuid")) {
						asset.setCustomerUuid(getArguments().getString("customerUuid"));
						Customer customer = core.client().getCustomerCache().getByUuid(getArguments().getString("customerUuid"));
						if (customer != null) {
							asset.setCustomerId(customer.getId());									
							asset.setCustomerName(customer.getName());					
							asset.setCustomerNo(customer.getCustomerNo());					
							asset.setCustomerNoText(customer.getCustomerNoText());					
						}
						if (getArguments().containsKey("customerProjectUuid")) {
							asset.setCustomerProjectUuid(getArguments().getString("customerProjectUuid"));
							if (customer != null) {
								CustomerProject customerProject = customer.getProjectByUuid(asset.getCustomerProjectUuid());
								if (customerProject != null) {
									asset.setCustomerProjectId(customerProject.getId());									
									asset.setCustomerProjectName(customerProject.getName());					
									asset.setCustomerProjectNo(customerProject.getProjectNo());					
									asset.setCustomerProjectNoText(customerProject.getProjectNoText());					
								}
							}
						}
					}
				}

				// Seeds the contact and destination views from the asset, so that a later commit()
				// writes the same values back if the user leaves them alone.
				contactView.setContact(asset.getJobContact());

				destinationEditView.getDestination().setLocation(asset.getLocation());
				destinationEditView.getDestination().setLocationDescription(asset.getLocationDescription());

				updateViews();

				// Rebuilds the options menu now that the asset is known.
				if (getActivity() != null)
					getActivity().invalidateOptionsMenu();

				// Clearing here keeps the values just loaded from counting as user edits in
				// isDirty and commit.
				destinationEditView.clearDirty();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		Application.trackScreenView(this);
	}

	// Sets up the options menu
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first makes each prepare pass end with exactly one Save item, however often it
		// runs.
		menu.clear();
		menu.add(1, MENU_SAVE, 0, R.string.Save)
		.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	}

	// Main menu actions
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SAVE:
			// A false result means checkDestinationBeforeSave has started a geocoding wait or a
			// confirmation dialog, and that path saves on its own later.
			if (checkDestinationBeforeSave(true, true)) 
				saveChanges(true);
			return true;
		case android.R.id.home:
			// Up navigation prompts when there are unsaved edits.
			if (isDirty())
				askSaveChanges(true);
			else
				getActivity().finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Compares the trimmed field text with value, treating null as "". A field holding "  Pump "
	 * against "Pump" counts as unchanged, and an empty field against null also counts as
	 * unchanged.
	 */
	private boolean textChanged(EditText text, String value) {
		return !text.getText().toString().trim().equals(value != null ? value : "");
	}

	/**
	 * Draws the whole asset into the views. It also overwrites the EditTexts with the asset's
	 * values, which is why every caller that changes the asset runs commit() first, so typed text
	 * is not lost. The visibility rules are applied in a fixed order: asset-type exclusions first,
	 * then group permissions, which can only hide more.
	 */
	public void updateViews() {
		if (getView() == null) return;

		if (asset == null || getActivity() == null || core == null || core.client() == null) {
			getView().setVisibility(View.GONE);
			return;
		}

		// Keys listed as excluded by the asset's type each hide a row; for example, a type
		// excluding "assetNo" hides assetNoRow. With no type or no cached type, nothing is
		// excluded.
		List<String> excluded = new ArrayList<String>();
		if (asset.getAssetTypeId() != null) {
			AssetType assetType = core.client().getAssetCache().getTypeById(asset.getAssetTypeId());
			if (assetType != null && assetType.getExcludedFields() != null)
				excluded.addAll(assetType.getExcludedFields());
		}

		if (getView().getVisibility() != View.VISIBLE)
			getView().setVisibility(View.VISIBLE);

		// The title becomes the name when it is non-empty. Otherwise it becomes the "NewAsset"
		// string, but only for an unsaved asset with no id; an existing unnamed asset keeps the
		// current title.
		if (asset.getName() != null && asset.getName().length() > 0)
			getActivity().setTitle(asset.getName());
		else {
			if (asset.getId() == null)
				getActivity().setTitle(getString(getResources().getIdentifier("NewAsset" + (core.service()!=null?core.service().getLanguageVariant():""), "string", getContext().getPackageName())));
		}

		nameText.setText(asset.getName());

		assetNoText.setText(asset.getAssetNo());
		assetNoRow.setVisibility(excluded.contains("assetNo") ? View.GONE : View.VISIBLE);

		if (asset.getAssetTypeId() != null)
			assetTypeButton.setText(asset.getAssetTypeName());
		else
			assetTypeButton.setText(R.string.NoneSelection);
		assetTypeRow.setVisibility(excluded.contains("assetType") ? View.GONE : View.VISIBLE);

		if (asset.getGroupId() != null) {
			Group group = core.client().getGroupCache().getGroupById(asset.getGroupId());
			// A group id missing from the cache is shown as "??" rather than "none".
			groupButton.setText(group != null ? group.getName() : "??");
		} else
			groupButton.setText(R.string.NoneSelection);

		User me = core.client().getMe();

		// Hide the group row when everything is shared with a primary group the user may create assets in
		View view = getView().findViewById(R.id.GroupRow);
		// The group row is hidden when the type excludes it, or when the user shares everything
		// with a primary group in which they hold create_assets. me can be null here, and then
		// only the exclusion decides.
		if (excluded.contains("group") || (me != null && me.getPrimaryGroupId() != null && me.isShareAllWithPrimaryGroup() && core.service().hasGroupPermission(me.getPrimaryGroupId(), "create_assets")))
			view.setVisibility(View.GONE);
		else
			view.setVisibility(View.VISIBLE);

		descriptionText.setText(asset.getDescription());
		descriptionText.setVisibility(excluded.contains("description") ? View.GONE : View.VISIBLE);

		UiUtils.setVisibilityFromOthers(infoLayout, new View[] { assetNoRow, assetTypeRow, groupRow, descriptionText });

		Integer drawable = AssetsFragment.drawableIdForState(asset.getState());
		// When the state has no drawable id, the background is cleared.
		stateBoxLayout.setBackgroundDrawable(drawable != null ? getResources().getDrawable(drawable) : null);
		stateButton.setText(Translations.assetState(getActivity(), asset.getState()));
		stateRow.setVisibility(excluded.contains("state") ? View.GONE : View.VISIBLE);

		// Excluding "customer" also hides the project row, while "customerProject" can be excluded
		// by itself.
		if (excluded.contains("customer")) {
			customerRow.setVisibility(View.GONE);
			customerProjectRow.setVisibility(View.GONE);
		} else  {
			customerRow.setVisibility(View.VISIBLE);
			customerProjectRow.setVisibility(excluded.contains("customerProject") ? View.GONE : View.VISIBLE);

			// "?" marks a customer uuid that is not in the cache, or a project uuid that the
			// customer does not contain. NoneSelection2 is shown when there is no project or the
			// customer could not be resolved.
			if (asset.getCustomerUuid() != null) {
				Customer customer = core.client().getCustomerCache().getByUuid(asset.getCustomerUuid());
				customerButton.setText(customer != null ? customer.getName() : "?");
				if (asset.getCustomerProjectUuid() != null && customer != null) {
					CustomerProject customerProject = customer.getProjectByUuid(asset.getCustomerProjectUuid());
					if (customerProject != null)
						customerProjectButton.setText((customerProject.getProjectNo() != null ? customerProject.getProjectNo() + " " : "") + customerProject.getName());
					else
						customerProjectButton.setText("?");
				} else
					customerProjectButton.setText(R.string.NoneSelection2);
			} else {
				customerButton.setText(R.string.NoneSelection);
				customerProjectButton.setText(R.string.NoneSelection2);
			}
		}
		renderEditButtons();

		UiUtils.setVisibilityFromOthers(stateLayout, new View[] { stateRow, customerRow, customerProjectRow });

		// Custom fields
		mCustomFieldEditView.renderCustomFields(asset.getCustomFields());

		contactView.updateViews();
		contactLayout.setVisibility(excluded.contains("contact") ? View.GONE : View.VISIBLE);

		destinationEditView.updateViews();
		locationLayout.setVisibility(excluded.contains("location") ? View.GONE : View.VISIBLE);

		// These checks run after the exclusion-based visibility, so a missing permission hides a
		// row even when the type allows it. They apply only when the asset has a group.
		if (asset.getGroupId() != null && !core.service().hasGroupPermission(asset.getGroupId(), "alter_asset_state")) {
			locationLayout.setVisibility(View.GONE);
			stateRow.setVisibility(View.GONE);
		}

		if (asset.getGroupId() != null && !core.service().hasGroupPermission(asset.getGroupId(), "dispatch_assets")) {
			customerRow.setVisibility(View.GONE);
			customerProjectRow.setVisibility(View.GONE);
			contactView.setVisibility(View.GONE);
		}

		// Only existing assets, those with an id, lose the name and info section without
		// admin_assets, so a new asset stays fully editable.
		if (asset.getId() != null && asset.getGroupId() != null && !core.service().hasGroupPermission(asset.getGroupId(), "admin_assets")) {
			infoLayout.setVisibility(View.GONE);
			nameText.setVisibility(View.GONE);
		}
	}

	/**
	 * The edit-customer button shows when the customer is cached and the user either holds
	 * admin_customers in the customer's group, or created the customer and holds create_customers
	 * there (&& binds tighter than ||). The project button shows only alongside it and only when a
	 * project is set.
	 */
	private void renderEditButtons() {
		if (asset == null || core.client() == null || core.client().getMe() == null)
			return;

		Customer customer = core.client().getCustomerCache().getByUuid(asset.getCustomerUuid());
		User me = core.client().getMe();
		editCustomerButton.setVisibility(
			customer != null && 
			(core.client().hasGroupPermission(customer.getGroupId(), "admin_customers") ||
				me.getId().equals(customer.getCreatorId()) && core.client().hasGroupPermission(customer.getGroupId(), "create_customers"))
			? View.VISIBLE : View.GONE);
		editCustomerProjectButton.setVisibility((asset.getCustomerProjectUuid() != null && editCustomerButton.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Commits the views first. With geocode true it may start geocoding; while that runs, a
	 * cancelable background task polls every second and then calls this method again with geocode
	 * false, so no second geocode is started, and saves if that check passes. It returns true only
	 * when the caller may save at once.
	 */
	private boolean checkDestinationBeforeSave(boolean geocode, final boolean finish) {
		commit();

		if (geocode) {
			destinationEditView.geocodeIfNecessary();

			if (destinationEditView.isGeocoding()) {
				new BackgroundTask(getActivity()) {

					@Override
					protected Void doInBackground(Void... params) {
						while (destinationEditView.isGeocoding() && !isCancelled()) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e)	 {}
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						// The repeated check skips geocoding and goes straight to the location
						// test below.
						if (checkDestinationBeforeSave(false, finish))
							saveChanges(finish);
					}

				}
				.progressDialog(getString(R.string.GeocodingWaitMessage))
				.cancelable()
				.execute();
				return false;
			}
		}

		// The destination has a value but commit produced no location for the asset. "Save anyway"
		// keeps only the text of the destination and then saves, while cancel leaves the asset
		// unsaved.
		if (destinationEditView.hasValue() && asset.getLocation() == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.JobDestinationNeedsLocationMessage);
			builder.setPositiveButton(R.string.SaveAnyway, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					destinationEditView.setDestinationLocationTextOnly();
					saveChanges(finish);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
			return false;
		}

		return true;
	}

	/**
	 * Offers save, discard or cancel. Save goes through the same destination check as the menu.
	 * Discard does not revert the asset: with finish it closes the activity, and otherwise
	 * updateViews rewrites the fields from the asset's current values.
	 */
	public void askSaveChanges(final boolean finish) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		.setMessage(R.string.SaveChangesDialogMessage)
		.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (checkDestinationBeforeSave(true, finish))
					saveChanges(finish);
			}
		})
		.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.Discard, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (finish)
					getActivity().finish();
				else
					updateViews();
			}
		})
		.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();

	}

	/**
	 * Copies the views into the asset. Text is trimmed and empty strings are kept as ""; validate
	 * later turns an empty asset number or description into null. The contact is set to null when
	 * contactView has no value. A subview with its own edits resets its auto-set flag, so an
	 * edited value is no longer replaced silently.
	 */
	private void commit() {
		asset.setName(nameText.getText().toString().trim());

		asset.setAssetNo(assetNoText.getText().toString().trim());

		asset.setDescription(descriptionText.getText().toString().trim());

		// Custom fields
		mCustomFieldEditView.commitCustomFields(asset.getCustomFields(), getView());

		if (contactView.isDirty())
			contactAutoSet = false;
		if (contactView.hasValue()) {
			contactView.commit();
			asset.setJobContact(contactView.getContact());
		} else {
			asset.setJobContact(null);
		}

		if (destinationEditView.isDirty())
			destinationAutoSet = false;

		destinationEditView.commit();
		asset.setLocation(destinationEditView.getDestination().getLocation());
		asset.setLocationDescription(destinationEditView.getDestination().getLocationDescription());
	}

	/**
	 * Both checks always run, so two toasts can appear together. A non-empty asset number is
	 * rejected when the cache holds another asset with that number; the lookup list containing
	 * this asset itself is allowed. A null name passes; only an empty name fails.
	 */
	private boolean validate() {
		boolean valid = true;

		if (asset.getAssetNo() != null) {
			if (asset.getAssetNo().length() == 0) {
				asset.setAssetNo(null);
			} else {
				List<Asset> assets = core.client().getAssetCache().findByAssetNo(asset.getAssetNo());
				if (assets != null && !assets.isEmpty() && !assets.contains(asset)) {
					Toast.makeText(getActivity(), getResources().getIdentifier("AssetNoIsTaken" + (core.service()!=null?core.service().getLanguageVariant():""), "string", getContext().getPackageName()), Toast.LENGTH_SHORT).show();
					valid = false;
				}
			}
		}

		if (asset.getDescription() != null && asset.getDescription().length() == 0)
			asset.setDescription(null);

		if (asset.getName() != null && asset.getName().length() == 0) {
			Toast.makeText(getActivity(), R.string.NameCannotBeEmpty, Toast.LENGTH_SHORT).show();
			valid = false;
		}

		return valid;
	}

	/**
	 * Commits again so edits made while a dialog or geocoding wait was open are included. If
	 * queueSave throws, a toast shows the error and dirty stays set. On success with finish, the
	 * asset goes back to the caller as RESULT_OK with an "asset" extra.
	 */
	private void saveChanges(boolean finish) {
		commit();
		if (!validate())
			return;

		try {
			Log.i("CDN.assetEdit", "Queue save");
			core.client().getAssetCache().queueSave(asset);
			dirty = false;
			destinationEditView.clearDirty();

			if (finish && getActivity() != null) {
				Intent intent = new Intent();
				intent.putExtra("asset", asset);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		} catch (RestClientException e) {
			Log.e("CDN.assetEdit", "Error queuing save", e);
			Toast.makeText(getActivity(), ErrorMessages.format(getActivity(), null, e, false), Toast.LENGTH_LONG).show();
		}
	}


	@Override
	public void onClick(View v) {
		// Routes each registered button to its handler by view id; other ids are ignored.
		switch (v.getId()) {
		case R.id.AssetTypeButton:
			selectAssetType();
			break;
		case R.id.GroupButton:
			selectGroup();
			break;
		case R.id.StateButton:
			selectState();
			break;
		case R.id.CustomerButton:
			selectCustomer();
			break;
		case R.id.EditCustomerButton:
			editCustomer();
			break;
		case R.id.CustomerProjectButton:
			selectCustomerProject();
			break;
		case R.id.EditCustomerProjectButton:
			editCustomerProject();
			break;
		}
	}

	/**
	 * Before the type dialog opens, current custom field values are stored in savedCustomFields,
	 * matched by name or label, either updating stored copies or adding new ones. After a new type
	 * is applied, each field left empty takes a stored value by the same match. Example: type A's
	 * field "Serial" holds "123"; switching to B and back to A leaves Serial empty after
	 * applyAssetType, and it gets "123" back.
	 */
	private void selectAssetType() {
		commit();

		// For the case where the asset type is changed and then un-changed
		if (asset.getCustomFields() != null)
			for (CustomField field: asset.getCustomFields()) {
				boolean found = false;
				for (CustomField savedField: savedCustomFields)
					if ((field.getName() != null && field.getName().equals(savedField.getName()))
							|| (field.getLabel() != null && field.getLabel().equals(savedField.getLabel()))) {
						// Every stored field that matches gets the value, not only the first.
						savedField.setValue(field.getValue());
						found = true;
					}
				if (!found)
					savedCustomFields.add(new CustomField(field));
			}

		CoreDialogs.selectAssetTypeDialog(getActivity(), core.service(), true, false, asset.getGroupId(), new CoreDialogs.SelectIdListener() {

			@Override
			public void onSelected(Long id) {
				Log.d("CDN.assetEdit", "Asset type select");
				commit();
				dirty = true;
				AssetType assetType = core.client().getAssetCache().getTypeById(id);
				// The old type is looked up from getAssetTypeId() while the arguments are
				// evaluated, which is before applyAssetType changes it.
				asset.applyAssetType(assetType, core.client().getAssetCache().getTypeById(asset.getAssetTypeId()));
				// For the case where the asset type is changed and then un-changed
				if (asset.getCustomFields() != null) {
					for (CustomField field: asset.getCustomFields()) {
						if (field.getValue() == null || field.getValue().isEmpty())
							for (CustomField savedField: savedCustomFields)
								if ((field.getName() != null && field.getName().equals(savedField.getName()))
										|| (field.getLabel() != null && field.getLabel().equals(savedField.getLabel())))
									field.setValue(savedField.getValue());
					}
				}
				updateViews();
			}
		}
	).show();
	}

	private void selectGroup() {
		// Passes "create_assets" as the permission for the group dialog.
		CoreDialogs.selectGroupDialog(getActivity(), core.service(), true, "", false, "create_assets", new CoreDialogs.SelectIdListener() {

			@Override
			public void onSelected(Long id) {
				// Acts only on a real change and compares null-safely: null against a set group is
				// a change, null against null is not.
				if (id == null ? asset.getGroupId() != null : !id.equals(asset.getGroupId())) {
					Log.d("CDN.assetEdit", "Group select");
					commit();
					dirty = true;
					asset.setGroupId(id);
					updateViews();
				}
			}
		}
	).show();
	}

	private void selectState() {		
		stateButton.requestFocus();

		CoreDialogs.selectAssetStateDialog(getActivity(), core.service(), asset, new CoreDialogs.SelectAssetStateListener() {

			@Override
			public void onSelect(AssetState state) {
				commit();
				dirty = true;
				asset.setState(state);
				updateViews();
			}
		}
	).show();
	}

	/**
	 * Opens the customer list in select mode, limited to the asset's group when it has one; the
	 * choice returns under REQUEST_SELECT_CUSTOMER.
	 */
	private void selectCustomer() {
		if (core == null || core.service() == null || core.client() == null || asset == null)
			return;

		Intent i = new Intent(getActivity(), CustomersActivity.class);
		i.putExtra("select", true);
		if (asset.getGroupId() != null)
			i.putExtra("groupId", asset.getGroupId());
		startActivityForResult(i, REQUEST_SELECT_CUSTOMER);
	}

	/**
	 * Callers run commit() and set dirty beforehand. The project fields are always cleared at the
	 * end, for a new customer and for none alike. A customer with a location or contact proposes
	 * it through the ask methods. Without one, an auto-set value is cleared. When the customer is
	 * removed, auto-set values are cleared only if the user has not edited them.
	 */
	private void setCustomer(Customer customer) {
		if (customer != null) {
			asset.setCustomerId(customer.getId());
			asset.setCustomerUuid(customer.getUuid());
			asset.setCustomerName(customer.getName());
			asset.setCustomerNo(customer.getCustomerNo());
			asset.setCustomerNoText(customer.getCustomerNoText());

			customerButton.setText(customer.getName());

			Location customerLocation = customer.getLocation();
			String customerLocationDescription = customer.getLocationDescription();
			if (customerLocation != null)
				askSetDerivedLocation(getResources().getIdentifier("SetCustomerLocationAsAssetLocation" + (core.service()!=null?core.service().getLanguageVariant():""), "string", getContext().getPackageName()), customerLocation, customerLocationDescription);
			else if (destinationAutoSet) {
				destinationEditView.setDestination(null);
				destinationEditView.updateViews();
			}

			if (customer.getJobContact() != null)
				askSetDerivedContact(R.string.SetCustomerContactAsAssetContact, customer.getJobContact());
			else if (contactAutoSet) {
				contactView.setContact(null);
				contactView.updateViews();
			}
		} else {
			asset.setCustomerId(null);
			asset.setCustomerUuid(null);
			asset.setCustomerName(null);
			asset.setCustomerNo(null);
			asset.setCustomerNoText(null);

			customerButton.setText(R.string.NoneSelection);

			if (destinationAutoSet && !destinationEditView.isDirty()) {
				destinationEditView.setDestination(null);
				destinationEditView.updateViews();
			}

			if (contactAutoSet && !contactView.isDirty()) {
				contactView.setContact(null);
				contactView.updateViews();
			}
		}
		asset.setCustomerProjectId(null);
		asset.setCustomerProjectUuid(null);
		asset.setCustomerProjectName(null);
		asset.setCustomerProjectNo(null);
		asset.setCustomerProjectNoText(null);
	}

	/**
	 * Opens the customer screen in select mode, scoped to the asset's customer when it is cached.
	 * Without one the result may carry a customer, which onActivityResult then adopts.
	 */
	private void selectCustomerProject() {
		if (core == null || core.service() == null)
			return;

		if (asset == null)
			return;

		Customer customer = null;
		if (asset.getCustomerUuid() != null)
			customer = core.client().getCustomerCache().getByUuid(asset.getCustomerUuid());
		Intent intent = new Intent(getActivity(), CustomerViewPagerActivity.class);
		if (customer != null) {
			intent.putExtra("customerUuid", customer.getUuid());
			intent.putExtra("customerName", customer.getName());
		}
		intent.putExtra("select", true);
		startActivityForResult(intent, REQUEST_SELECT_CUSTOMER_PROJECT);
	}

	/**
	 * The edit screen's result reuses the select code; a returned customer with the same uuid only
	 * triggers a redraw.
	 */
	private void editCustomer() {
		Intent i = new Intent(getActivity(), CustomerEditActivity.class);
		i.putExtra("customerUuid", asset.getCustomerUuid());
		startActivityForResult(i, REQUEST_SELECT_CUSTOMER);
	}

	private void editCustomerProject() {
		Intent i = new Intent(getActivity(), CustomerProjectEditActivity.class);
		i.putExtra("customerUuid", asset.getCustomerUuid());
		i.putExtra("customerProjectUuid", asset.getCustomerProjectUuid());
		startActivityForResult(i, REQUEST_SELECT_CUSTOMER_PROJECT);
	}

	/**
	 * Asks when the user entered a destination themselves, or the view has uncommitted edits
	 * ((!auto && hasValue) || dirty). Otherwise the location is applied silently and marked
	 * auto-set; for example, an empty destination or an untouched auto-set one is replaced without
	 * a prompt. A proposal within 5 s of the last prompt is dropped, not applied.
	 */
	private void askSetDerivedLocation(int messageResId, final Location location, final String locationDescription) {
		if (!destinationAutoSet && destinationEditView.hasValue() || destinationEditView.isDirty()) {
			if (System.currentTimeMillis() - lastAskLocationTime < 5000) // Avoid multiple dialogs
				return;
			lastAskLocationTime = System.currentTimeMillis();
			// The dialog title is the proposed place's name; only the positive button applies the
			// location, and any other choice leaves the destination as it was.
			CoreDialogs.yesNoDialog(getActivity(), location.getPlaceName(), getString(messageResId), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					destinationEditView.setLocationAndDescription(location, locationDescription);
					destinationEditView.clearDirty();
					destinationAutoSet = true;
				}
			}).show();
		} else {
			destinationEditView.setLocationAndDescription(location, locationDescription);
			destinationEditView.clearDirty();
			destinationAutoSet = true;
		}

	}

	/**
	 * Follows the same ask-or-apply rule and 5 s window as askSetDerivedLocation, for the contact
	 * view.
	 */
	private void askSetDerivedContact(int messageResId, final Contact contact) {
		Log.d("CDN.assetEdit", "contact auto " + contactAutoSet + " hasValue " + contactView.hasValue() + " dirty " + contactView.isDirty());
		if (!contactAutoSet && contactView.hasValue() || contactView.isDirty()) {
			if (System.currentTimeMillis() - lastAskContactTime < 5000) // Avoid multiple dialogs
				return;
			lastAskContactTime = System.currentTimeMillis();
			CoreDialogs.yesNoDialog(getActivity(), contact.getName(), getString(messageResId), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A copy is set so that edits in contactView do not change the customer's or
					// project's own contact object.
					contactView.setContact(new Contact(contact));
					contactView.updateViews();
					contactAutoSet = true;
				}
			}).show();
		} else {
			contactView.setContact(new Contact(contact));
			contactView.updateViews();
			contactAutoSet = true;
		}
	}

	/**
	 * True if the flag is set, either subview reports edits, or any of the three text fields
	 * differs from the asset under textChanged's trimmed, null-as-empty comparison. Custom fields
	 * are not part of this check.
	 */
	public boolean isDirty() {
		return dirty || destinationEditView.isDirty() || contactView.isDirty() || (asset != null && (textChanged(nameText, asset.getName()) || textChanged(descriptionText, asset.getDescription()) || textChanged(assetNoText, asset.getAssetNo())));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Contact results are forwarded whatever their result code; the other two codes are
		// handled only on RESULT_OK and otherwise fall through to super.
		if (requestCode == REQUEST_CONTACTS) {
			contactView.onActivityResult(requestCode, resultCode, data);
		} else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SELECT_CUSTOMER) {
			// A null "customer" extra means "none" was chosen and the customer is cleared. A
			// customer whose uuid equals the current one is left alone, and only the redraw below
			// runs.
			Customer customer = (Customer)data.getExtras().getSerializable("customer");
			if (customer != null) { // If we edit or select other
				if (!customer.getUuid().equals(asset.getCustomerUuid())) {
					commit();
					dirty = true;
					setCustomer(customer);
				}
			} else { // If none
				commit();
				dirty = true;
				setCustomer(null);
			}

			updateViews();
		} else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SELECT_CUSTOMER_PROJECT) {
			// If the asset had no customer yet, the returned customer is adopted first;
			// setCustomer clears the project fields, and the chosen project is then set below. For
			// location and contact the fallback order is project, then customer, then clearing,
			// and it applies only where the current value was auto-set.
			Customer customer = core.client().getCustomerCache().getByUuid(data.getStringExtra("customerUuid"));
			CustomerProject customerProject = (CustomerProject)data.getSerializableExtra("customerProject");
			if (customer != null && asset.getCustomerUuid() == null)
				setCustomer(customer);
			if (customerProject != null) {
				commit();
				dirty = true;
				asset.setCustomerProject(customerProject);

				customerProjectButton.setText((customerProject.getProjectNo() != null ? customerProject.getProjectNo() + " " : "") + customerProject.getName());

				Location customerProjectLocation = customerProject.getLocation();
				String customerProjectLocationDescription = customerProject.getLocationDescription();
				if (customerProjectLocation != null)
					askSetDerivedLocation(R.string.SetCustomerProjectLocationAsAssetLocation, customerProjectLocation, customerProjectLocationDescription);
				else if (destinationAutoSet) {
					if (customer != null && customer.getLocation() != null)
						askSetDerivedLocation(getResources().getIdentifier("SetCustomerLocationAsAssetLocation" + (core.service()!=null?core.service().getLanguageVariant():""), "string", getContext().getPackageName()), customer.getLocation(), customer.getLocationDescription());
					else {
						destinationEditView.setDestination(null);
						destinationEditView.updateViews();
					}
				}

				if (customerProject.getJobContact() != null)
					askSetDerivedContact(R.string.SetCustomerProjectContactAsAssetContact, customerProject.getJobContact());
				else if (contactAutoSet) {
					if (customer != null && customer.getJobContact() != null)
						askSetDerivedContact(R.string.SetCustomerContactAsAssetContact, customer.getJobContact());
					else {
						contactView.setContact(null);
						contactView.updateViews();
					}
				}
			} else if (asset.getCustomerProjectUuid() != null) {
				commit();
				dirty = true;
				asset.setCustomerProject(null);

				customerProjectButton.setText(R.string.NoneSelection);

				// After the project is removed, the customer's location and contact are offered
				// again, but only in place of auto-set values the user has not edited.
				if (destinationAutoSet && !destinationEditView.isDirty())
					if (customer != null && customer.getLocation() != null)
						askSetDerivedLocation(getResources().getIdentifier("SetCustomerLocationAsAssetLocation" + (core.service()!=null?core.service().getLanguageVariant():""), "string", getContext().getPackageName()), customer.getLocation(), customer.getLocationDescription());
					else {
						destinationEditView.setDestination(null);
						destinationEditView.updateViews();
					}
				if (contactAutoSet && !contactView.isDirty())
					if (customer != null && customer.getJobContact() != null)
						askSetDerivedContact(R.string.SetCustomerContactAsAssetContact, customer.getJobContact());
					else {
						contactView.setContact(null);
						contactView.updateViews();
					}
			}

			// Redraws for every customer-project result; commit() ran before any change above, so
			// typed text survives.
			updateViews();
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// When the first result is granted, the contact selection that needed the permission is
		// retried. A denial does nothing, and other request codes are ignored without calling
		// super.
		switch (requestCode) {
		case 180: // Contacts permission request
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				if (contactView != null)
					contactView.selectContact();
			return;
		}
	}
}
