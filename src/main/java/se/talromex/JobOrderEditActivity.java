package se.talromex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.CommonAnimations;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;
import net.talromex.android.core.cache.CustomerSqliteCache;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.common.ActivityType;
import se.talromex.common.Formatting;
import se.talromex.common.ItemUnit;
import se.talromex.common.WorkState;
import se.talromex.core.client.cache.JobOrderCache;
import se.talromex.core.client.entities.Activity;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.Contact;
import se.talromex.core.client.entities.CustomField;
import se.talromex.core.client.entities.CustomForm;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobCustomForm;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.JobOrderEvent;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.JobSpecification;
import se.talromex.core.client.entities.Label;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkItem;
import se.talromex.core.client.entities.WorkReportItem;
import se.talromex.core.client.factory.JobFactory;
import se.talromex.core.client.factory.JobOrderFactory;
import se.talromex.helper.ContactEditViewHelper;
import se.talromex.restclient.RestClientException;
import se.talromex.util.PriceUtil;
import se.talromex.util.RequiredFieldViews;
import se.talromex.view.CommonViews;
import se.talromex.view.ContactEditView;
import se.talromex.view.CustomFieldEditView;
import se.talromex.view.DestinationEditView;
import se.talromex.view.JobResourceView;
import se.talromex.view.WorkItemEditView;
import se.talromex.view.WorkReportItemView;

/**
 * The activity is its own click listener and its own remove listener for destination and contact
 * editors, so every button and every editor's remove action calls back into methods of this class.
 */
@ContentView(R.layout.joborderdetails)
public class JobOrderEditActivity extends RoboFragmentActivity implements View.OnClickListener,
		DestinationEditView.OnRemoveListener, ContactEditView.OnRemoveListener {
	/**
	 * Set by saveChanges before validation and never cleared here; until it is true,
	 * checkRequiredFields still computes its result but decorates each missing field as if it were
	 * filled (filled || !saveAttempted), so error styling only appears after the first save
	 * attempt.
	 */
	private boolean saveAttempted;

	/**
	 * One minute in milliseconds. onCreate reuses the in-memory order for a requested jobOrderId
	 * only when the ids match and fetchTimeStamp is younger than this; otherwise it fetches again.
	 */
	private static long MAX_REFETCH_AGE = 60000L;

	/**
	 * Returned through setResult after a save that finishes the screen; the result intent carries
	 * the order, its uuid, and its id when one has been assigned.
	 */
	public static final int RESULT_SAVED = RESULT_FIRST_USER;
	/**
	 * Also used by editCustomer, so a RESULT_OK from the customer editor goes through the same
	 * onActivityResult branch as a selection and reapplies the customer through setCustomer.
	 */
	public static final int REQUEST_SELECT_CUSTOMER = 2;
	/**
	 * Shared by selectProject and editProject; onActivityResult expects "customerUuid" and
	 * "customerProject" extras in the result.
	 */
	public static final int REQUEST_SELECT_PROJECT = 3;
	/**
	 * Shared by selectAsset and editAsset; the result must carry the chosen asset under "asset",
	 * and a null asset clears it through setAsset.
	 */
	public static final int REQUEST_SELECT_ASSET = 4;
	/**
	 * The schedule screen gets the current job and returns a job whose resource list replaces the
	 * current one in onActivityResult.
	 */
	public static final int REQUEST_SCHEDULE = 5;

	@Inject
	LayoutInflater inflater;
	
	@InjectView(R.id.ActivityButton)
	private Button activityButton;

	/**
	 * Created in onCreate with jobCustomFieldsLayout as its target; it commits order-level fields
	 * from customFieldsLayout and job-level fields from jobCustomFieldsLayout, and its change
	 * listener marks the form dirty and reruns the required-field check.
	 */
	CustomFieldEditView mCustomFieldEditView;

	@InjectView(R.id.TitleText)
	private EditText titleText;

	@InjectView(R.id.ReferenceNoRow)
	TableRow referenceNoRow;

	@InjectView(R.id.ReferenceNoText)
	EditText referenceNoText;

	@InjectView(R.id.LabelsText)
	private MultiAutoCompleteTextView labelsText;

	@InjectView(R.id.DescriptionText)
	private EditText descriptionText;

	@InjectView(R.id.StartTimeButton)
	private Button startTimeButton;

	@InjectView(R.id.DurationButton)
	private Button durationButton;

	@InjectView(R.id.EndTimeButton)
	private Button endTimeButton;

	@InjectView(R.id.StartTimeRow)
	private TableRow startTimeRow;

	@InjectView(R.id.DurationRow)
	private TableRow durationTimeRow;

	@InjectView(R.id.EndTimeRow)
	private TableRow endTimeRow;

	@InjectView(R.id.AssetButton)
	private Button assetButton;

	@InjectView(R.id.EditAssetButton)
	private ImageButton editAssetButton;

	@InjectView(R.id.CustomerButton)
	private Button customerButton;

	@InjectView(R.id.EditCustomerButton)
	private ImageButton editCustomerButton;

	@InjectView(R.id.CustomerProjectButton)
	private Button customerProjectButton;

	@InjectView(R.id.EditCustomerProjectButton)
	private ImageButton editProjectButton;

	@InjectView(R.id.DeliveryDateButton)
	private Button deliveryDateButton;

	@InjectView(R.id.OrderedByButton)
	private Button orderedByButton;
	
	@InjectView(R.id.OrderedByRow)
	private TableRow orderedByRow;

	@InjectView(R.id.GroupButton)
	private Button groupButton;

	@InjectView(R.id.DestinationListLayout)
	private LinearLayout destinationListLayout;

	@InjectView(R.id.addDestinationButton)
	private Button addDestinationButton;

	@InjectView(R.id.ResourcesListLayout)
	private LinearLayout resourcesListLayout;

	@InjectView(R.id.AddResourceButton)
	private Button addResourceButton;

	@InjectView(R.id.addItemButton)
	private Button addItemButton;

	@InjectView(R.id.ItemsListLayout)
	private LinearLayout itemsListLayout;

	@InjectView(R.id.ItemsLayout)
	private LinearLayout itemsLayout;

	@InjectView(R.id.AddFormButton)
	private Button addFormButton;

	@InjectView(R.id.FormsListLayout)
	private LinearLayout formsListLayout;

	@InjectView(R.id.FormsLayout)
	private LinearLayout formsLayout;

	@InjectView(R.id.ScheduleMeButton)
	private Button scheduleMeButton;

	@InjectView(R.id.SendMessageCheckBox)
	private Switch sendMessageCheckBox;

	@InjectView(R.id.ScheduleButton)
	private Button scheduleButton;

	@InjectView(R.id.CustomFieldsLayout)
	private LinearLayout customFieldsLayout;

	@InjectView(R.id.JobCustomFieldsLayout)
	private LinearLayout jobCustomFieldsLayout;

	@InjectView(R.id.WorkItemsLayout)
	private LinearLayout workItemsLayout;

	@InjectView(R.id.addWorkItemButton)
	private Button addWorkItemButton;

	@InjectView(R.id.JobGroupButton)
	private Button jobGroupButton;

	@InjectView(R.id.JobGeneralLayout)
	private TableLayout jobGeneralLayout;

	@InjectView(R.id.ContactsListLayout)
	private LinearLayout contactListLayout;

	@InjectView(R.id.addContactButton)
	private Button addContactButton;

	@InjectView(R.id.updateContactButton)
	private Button updateCustomerContactButton;

	@InjectView(R.id.updateProjectLocationButton)
	private Button updateProjectLocationButton;

	@InjectView(R.id.updateProjectContactButton)
	private Button updateProjectContactButton;

	@InjectView(R.id.updateAssetLocationButton)
	private Button updateAssetLocationButton;

	@InjectView(R.id.updateAssetContactButton)
	private Button updateAssetContactButton;

	@InjectView(R.id.ContactsHeader)
	private TextView contactsHeader;

	@InjectView(R.id.updateCustomerLocationButton)
	private Button updateCustomerLocationButton;

	@InjectView(R.id.momentCountLabel)
	TextView momentCountLabel;

	@InjectView(R.id.momentSpinner)
	Button momentSpinner;

	@InjectView(R.id.momentSpinnerLayout)
	LinearLayout momentSpinnerLayout;

	//Buttons for job specifications
	@InjectView(R.id.addJobSpecificationButton)
	Button addJobSpecificationButton;

	@InjectView(R.id.removeJobSpecificationButton)
	Button removeJobSpecificationButton;

	/**
	 * Editors for the destinations of the current job specification, rebuilt by copyValues from
	 * the job and written back by commitChanges in this same order, which also decides the From/To
	 * or numbered headers set in updateViews.
	 */
	private List<DestinationEditView> destinationEditViews = new ArrayList<>();

	/**
	 * Rebuilt by renderWorkItems from the current job's work items each time it runs.
	 */
	private List<WorkItemEditView> workItemEditViews = new ArrayList<>();

	/**
	 * One editor per entry of jobOrder.getContacts(), in the same order; onRemove(ContactEditView)
	 * relies on editor index i matching contact index i.
	 */
	private List<ContactEditView> contactEditViews = new ArrayList<>();
	
	/**
	 * Assigns each contact editor its request code in renderContacts and routes matching results
	 * back in onActivityResult before any other request code is checked.
	 */
	private ContactEditViewHelper contactEditViewHelper = new ContactEditViewHelper();

	boolean isEditMode = false;

	/**
	 * Replaced in onCreate by the application-wide connection; most methods check core.client() or
	 * core.service() for null because the service may not be ready yet.
	 */
	private CoreServiceConnection core;
	/**
	 * The model under edit; it is null while FetchJobOrderTask is running or when a fetch fails,
	 * and most rendering and dirty checks return early in that case.
	 */
	private JobOrder jobOrder;
	/**
	 * Assigned only inside the ME_AVAILABLE runnable in onCreate; saving, fetching and template
	 * lookups all need it.
	 */
	private JobOrderCache jobOrderCache;

	private boolean showSettings;

	public static final int MENU_SAVE = 1003;

	/**
	 * Group id handed to a JobResourceView when it fills the context menu, so
	 * onContextItemSelected can recognise the item and pass it back to that same view.
	 */
	private static final int MENU_GROUP_RESOURCE = Menu.FIRST + 7;

	/**
	 * Built in onCreate with the placeholder drawable for loading and empty URIs and with memory
	 * and disc caching, then passed to every JobResourceView.
	 */
	protected DisplayImageOptions imageOptions;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * The JobResourceView that most recently opened a context menu; onContextItemSelected casts it
	 * back to dispatch the chosen item.
	 */
	private View contextView;

	/**
	 * True when the first contact was derived from the customer, project or asset rather than
	 * typed; while it is true, autoSetContact may replace or clear the contact without asking.
	 * findAutoSetSources recomputes it from whether the current contact matches a source.
	 */
	private boolean contactAutoSet = false;

	//Index for Job Specifications
	private int jobSpecificationIndex = 0;

	/**
	 * Filled by setupLabelsView with every non-blank label from the label cache; entries are only
	 * ever appended.
	 */
	private final ArrayList<String> labels = new ArrayList<>();
	
	private final String TAG = "CDN.JobOrderEditActivity";

	/**
	 * Offers to replace the current contact with one derived from a customer, project or asset,
	 * but stays silent when the last offer was under 5000 ms ago. Example: offers at t = 0 s and t
	 * = 3 s show one dialog; an offer at t = 6 s shows a second one. On "yes" the derived contact
	 * becomes the only one, the sources are recomputed and the form is redrawn.
	 */
	private void askSetDerivedContact(int resourceId, final Contact contact) {
		long age = System.currentTimeMillis() - lastAskContactTime;
		if (age < 5000L) {
			// Do not nag
			return;
		}
		// The timestamp is taken before the dialog is shown, so even a dismissed dialog starts the
		// five-second quiet window.
		lastAskContactTime = System.currentTimeMillis();
		CoreDialogs.yesNoDialog(JobOrderEditActivity.this, contact.getName(),
				getString(resourceId), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Emptying the list first drops every existing contact, typed or derived,
						// before the derived one is set.
						jobOrder.setContacts(new ArrayList<Contact>());
						// A new Contact built from the source is stored rather than the source
						// object itself.
						jobOrder.setContact(new Contact(contact));
						contactAutoSet = true;
						findAutoSetSources();
						updateViews();
					}
				}).show();
	}

	/**
	 * Registers listeners and picks the order source synchronously, then leaves every
	 * cache-dependent step to the runnable that runs once the core service reaches ME_AVAILABLE.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Up arrow is handled in onOptionsItemSelected under android.R.id.home, which asks
		// about unsaved changes.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		// Every button registered with this activity is dispatched by id in onClick; a view
		// registered here without a matching case there does nothing.
		groupButton.setOnClickListener(this);
		durationButton.setOnClickListener(this);
		startTimeButton.setOnClickListener(this);
		endTimeButton.setOnClickListener(this);
		addContactButton.setOnClickListener(this);
		updateCustomerContactButton.setOnClickListener(this);
		deliveryDateButton.setOnClickListener(this);
		assetButton.setOnClickListener(this);
		editAssetButton.setOnClickListener(this);
		updateAssetLocationButton.setOnClickListener(this);
		updateAssetContactButton.setOnClickListener(this);
		customerButton.setOnClickListener(this);
		editCustomerButton.setOnClickListener(this);
		updateCustomerLocationButton.setOnClickListener(this);
		customerProjectButton.setOnClickListener(this);
		editProjectButton.setOnClickListener(this);
		updateProjectLocationButton.setOnClickListener(this);
		updateProjectContactButton.setOnClickListener(this);
		addDestinationButton.setOnClickListener(this);
		addWorkItemButton.setOnClickListener(this);
		scheduleButton.setOnClickListener(this);
		addResourceButton.setOnClickListener(this);
		scheduleMeButton.setOnClickListener(this);
		sendMessageCheckBox.setOnClickListener(this);
		addItemButton.setOnClickListener(this);
		addFormButton.setOnClickListener(this);

		momentSpinner.setOnClickListener(this);
		addJobSpecificationButton.setOnClickListener(this);
		removeJobSpecificationButton.setOnClickListener(this);

		activityButton.setOnClickListener(this);
		jobGroupButton.setOnClickListener(this);
		orderedByButton.setOnClickListener(this);

		// The listener keeps the dirty flag and required-field decoration in step with custom
		// field edits, which isDirty does not detect on its own for the job-level fields.
		mCustomFieldEditView = new CustomFieldEditView(this, null, jobCustomFieldsLayout,
			new CustomFieldEditView.OnCustomFieldChangedListener() {
				@Override
				public void onChanged(CustomField field, View view) {
					dirty = true;
					checkRequiredFields();
				}
			});

		// The comma tokenizer lets several labels be completed in one field; commitChanges later
		// splits the text on commas.
		labelsText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		// The adapter is set by copyValues only when the order has a group, so without a group
		// neither click nor focus opens a dropdown.
		labelsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (labelsText.getAdapter() != null) {
					labelsText.showDropDown();
				}
			}
		});
		// Any failure from showDropDown during a focus change is caught and ignored.
		labelsText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					if (hasFocus && labelsText.getAdapter() != null) {
						labelsText.showDropDown();
					}
				} catch (Throwable e) {}
			}
		});

		// A non-null bundle means the activity is being recreated, and then the bundle's order
		// takes priority over every intent extra.
		boolean startedFromStateChange = savedInstanceState != null;
		core = new CoreServiceConnection();
		final Intent intent = getIntent();
		if (startedFromStateChange) {
			// Keys written by onSaveInstanceState; the "isDirty" and "isDestinationsDirty" keys
			// are read later in onRestoreInstanceState.
			if (savedInstanceState.containsKey("jobOrder")) {
				jobOrder = (JobOrder) savedInstanceState.getSerializable("jobOrder");
			}
		    if (savedInstanceState.containsKey("dirty")) {
			    dirty = savedInstanceState.getBoolean("dirty");
		    }
		}
		// Resolution order: a restored order wins; otherwise an order passed in the intent;
		// otherwise, when neither jobOrderId nor jobOrderUuid is present, a new empty JobOrder.
		// With an id or uuid extra, jobOrder stays null here and is loaded inside the runnable
		// below.
		if (jobOrder == null && intent.hasExtra("jobOrder")) {
			if (!startedFromStateChange) {
				jobOrder = (JobOrder) intent.getSerializableExtra("jobOrder");
			}
		} else if (!intent.hasExtra("jobOrderId") && !intent.hasExtra("jobOrderUuid")) {
			if (!startedFromStateChange) {
				jobOrder = new JobOrder();
			}
		}
		// Both editor lists start empty; copyValues and renderWorkItems refill them once the order
		// is known.
		destinationEditViews.clear();
		workItemEditViews.clear();

		imageOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.placeholder)
		.showImageForEmptyUri(R.drawable.placeholder)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
		// The anonymous runnable below needs a final copy of whether the activity was recreated.
		final boolean isSaved = startedFromStateChange;
		// The application-wide connection replaces the instance created above, and everything
		// below uses it.
		core = Application.getCore();
		// Runs once the core service is in the ME_AVAILABLE state, which is when the current user,
		// caches and permission checks used below are available.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			@Override
			public void run() {
				// The string resource is looked up by name, suffixed with the service's language
				// variant, so a variant-specific label is used; without a service the unsuffixed
				// name is looked up.
				updateAssetContactButton.setText(getString(getResources().getIdentifier("UpdateAssetContact" + (
						core.service() != null ? core.service().getLanguageVariant() : ""),
						"string", getPackageName())));
				updateAssetLocationButton.setText(getString(getResources().getIdentifier("UpdateAssetLocation" + (
						core.service() != null ? core.service().getLanguageVariant() : ""),
						"string", getPackageName())));
				CoreService service = core.service();
				jobOrderCache = service.getCoreClient().getJobOrderCache();
				// Only a fresh start loads from the intent; a recreated activity just redraws the
				// restored order further down.
				if (!isSaved) {
					if (intent != null && intent.hasExtra("jobOrder")) {
						copyValues();
					} else if (intent != null && intent.hasExtra("jobOrderId")) {
						// A missing extra yields -1, which cannot match any assigned order id.
						long id = intent.getLongExtra("jobOrderId", -1L);
						if (jobOrder != null && jobOrder.getId() != null && id == jobOrder.getId() &&
								System.currentTimeMillis() - fetchTimeStamp < MAX_REFETCH_AGE) {
							copyValues();
						} else {
							// The order is cleared and the form drawn empty before the fetch
							// starts; cancelling the progress dialog closes the screen, since
							// there is nothing to edit.
							jobOrder = null;
							copyValues();
							new FetchJobOrderTask(id)
									.progressDialog(getString(R.string.GettingContent))
									.onCancel(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											finish();
										}
									}).execute();
						}
					} else if (intent != null && intent.hasExtra("jobOrderUuid")) {
						// The lookup is synchronous against the local cache; a uuid not in the
						// cache leaves jobOrder null and the form empty.
						jobOrder = jobOrderCache.getByUuid(intent.getStringExtra("jobOrderUuid"));
						copyValues();
					} else {
						// A brand-new order: loadDefaults applies preference defaults and any
						// template, and updateViews creates the first job specification when there
						// is none, so the destination editors exist before the intent's location
						// is applied to them.
						loadDefaults();
						updateViews();
						// Pre-fill from the intent only applies to an order that has not been
						// saved yet.
						if (intent != null && jobOrder.getId() == null) {
					    	// An address extra takes precedence over lat/lon, and either one only
					    	// fills the first destination editor; with no editors nothing is
					    	// applied.
					    	if (intent.hasExtra("address")) {
					    		Log.d("CDN.job", "Location by address");
					    		Address address = intent.getParcelableExtra("address");
					    		String description = DestinationEditView.formatAddress(address);
					    		if (destinationEditViews.size() > 0) {
						    		destinationEditViews.get(0).setDestinationLocation(address, description);
					    		}
					    	} else if (intent.hasExtra("lat") && intent.hasExtra("lon")) {
					    		Log.d("CDN.jobOrder", "Location by lat/lon");
					    		if (destinationEditViews.size() > 0) {
					    			destinationEditViews.get(0).setDestinationLocation(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lon", 0));
					    		}
					    	}
					    	// A uuid extra is preferred over an id extra; a missing id reads as
					    	// -1.
					    	if (intent.hasExtra("assetUuid") || intent.hasExtra("assetId")) {
					    		Asset a;
					    		if (intent.hasExtra("assetUuid")) {
					    			a = core.client().getAssetCache().getByUuid(intent.getStringExtra("assetUuid"));
					    		} else {
					    			a = core.client().getAssetCache().getById(intent.getLongExtra("assetId", -1L));
					    		}
					    		if (a != null) {
						    		Log.d("CDN.jobOrder", "Asset " + a.getName());
						    		setAsset(a);
						    		// The group follows the asset first; a customer extra below
						    		// can replace it, and a group extra after that replaces it
						    		// again, so the group extra wins when the user has
						    		// create_orders there.
						    		jobOrder.setGroupId(a.getGroupId());
					    		}
					    	}
					    	if (intent.hasExtra("customerUuid") || intent.hasExtra("customerId")) {
					    		Customer c;
					    		if (intent.hasExtra("customerUuid")) {
					    			c = core.client().getCustomerCache().getByUuid(intent.getStringExtra("customerUuid"));
					    		} else {
					    			c = core.client().getCustomerCache().getById(intent.getLongExtra("customerId", -1L));
					    		}
					    		if (c != null) {
						    		Log.d("CDN.job", "Customer " + c.getName());
						    		setCustomer(c);
						    		jobOrder.setGroupId(c.getGroupId());
					    			if (intent.hasExtra("customerProjectUuid") || intent.hasExtra("customerProjectId")) {
					    				CustomerProject p;
					    				if (intent.hasExtra("customerProjectUuid")) {
					    					p = c.getProjectByUuid(intent.getStringExtra("customerProjectUuid"));
					    				} else {
					    					p = c.getProjectById(intent.getLongExtra("customerProjectId", -1L));
					    				}
					    				if (p != null) {
								    		setCustomerProject(p);
					    				}
					    			}
						    		// Writes any typed text into the model before the final
						    		// copyValues redraws the widgets from the model.
						    		commitChanges(false);
					    		}
					    	}
					    	// The group extra is applied only when the user has the create_orders
					    	// permission in that group; otherwise the earlier choice stays.
					    	if (intent.hasExtra("groupUuid") || intent.hasExtra("groupId")) {
					    		Group g;
					    		if (intent.hasExtra("groupUuid")) {
					    			g = core.client().getGroupCache().getByUuid(intent.getStringExtra("groupUuid"));
					    		} else {
					    			g = core.client().getGroupCache().getGroupById(intent.getLongExtra("groupId", -1L));
					    		}
					    		if (g != null && core.client().hasGroupPermission(g.getId(), "create_orders")) {
						    		Log.d("CDN.job", "Group " + g.getName());
						    		jobOrder.setGroupId(g.getId());
					    		}
					    	}
						}
						// Redraws every widget from the model after defaults and intent values
						// have been applied.
						copyValues();
					}
				} else {
					copyValues();
				}
				// Runs last so the contact and location source flags reflect the order as loaded.
				findAutoSetSources();
			}
		});
	}

	/**
	 * Only resource rows get custom items; they are added under MENU_GROUP_RESOURCE and the row is
	 * remembered so the selection can be routed back to it.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v instanceof JobResourceView) {
			JobResourceView view = (JobResourceView) v;
			view.onCreateContextMenu(MENU_GROUP_RESOURCE, menu, v, menuInfo, true);
			contextView = view;
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Items outside the resource group fall through to the default handling.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		if (item.getGroupId() == MENU_GROUP_RESOURCE) {
			return ((JobResourceView) contextView).onContextItemSelected(item);
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Redraws first, then restores the dirty flag, because the redraw itself can set flags on
	 * rebuilt editors.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateViews();
		// dirty is overwritten with savedDirty after the views are refreshed. savedDirty holds the
		// state recorded by onSaveInstanceState or restored from the "isDirty" key.
		dirty = savedDirty;
		// When no destination editor was dirty at the last saved state, their dirty flags are
		// cleared and the three update-location buttons hidden, so freshly rebuilt editors do not
		// count as edits.
		if (!savedDestinationsDirty) {
			clearDirtyDestinationViews();
		}
		Application.trackScreenView(this);
	}

	/**
	 * Records both the overall dirty state (flag plus child editors and custom fields) and the
	 * plain dirty flag, reading isDirty() before commitChanges(false) runs.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		savedDirty = isDirty();
		savedDestinationsDirty = false;
		for (DestinationEditView view : destinationEditViews) {
			// OR across all destination editors: one dirty editor makes the destinations dirty.
			savedDestinationsDirty |= view.isDirty();
		}
		outState.putBoolean("isDirty", savedDirty);
		outState.putBoolean("isDestinationsDirty", savedDestinationsDirty);
		outState.putSerializable("jobOrder", jobOrder);
	    outState.putBoolean("dirty", dirty);
		// Writes pending widget text into the order after its state has been recorded.
		commitChanges(false);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs after onCreate; the values read here feed onResume, which restores the dirty flag from
	 * savedDirty.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("isDirty")) {
			savedDirty = savedInstanceState.getBoolean("isDirty");
		}
		if (savedInstanceState.containsKey("isDestinationsDirty")) {
			savedDestinationsDirty = savedInstanceState.getBoolean("isDestinationsDirty");
		}
		if (savedInstanceState.containsKey("showSettings")) {
			showSettings = savedInstanceState.getBoolean("showSettings");
		}
		// Keeps the current value when the bundle has no "saveAttempted" key.
		saveAttempted = savedInstanceState.getBoolean("saveAttempted", saveAttempted);
	}

	/**
	 * The menu is rebuilt on each preparation with a single Save action always shown; updateViews
	 * calls invalidateOptionsMenu to trigger this.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuItem save = menu.add(Menu.FIRST, MENU_SAVE, Menu.NONE, R.string.Save);
		save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * With unsaved changes the user chooses between saving, discarding and staying; otherwise the
	 * screen closes normally.
	 */
	public void onBackPressed() {
		if (isDirty()) {
			askSaveChanges(true);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The finish flag decides what happens after the choice: close the screen, or stay and keep
	 * editing.
	 */
	private void askSaveChanges(final boolean finish) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.SaveChangesDialogMessage);
		dialog.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Save only runs right away when every destination with an address is already
				// valid; otherwise checkDestinations starts geocoding or asks first and saves
				// later itself.
				if (checkDestinationsBeforeSave(true, finish)) {
					saveChanges(finish);
				}
			}
		});
		dialog.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Discard while staying redraws the widgets from the model.
		dialog.setNegativeButton(R.string.Discard, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (finish) {
					finish();
				} else {
					copyValues();
				}
			}
		});
		dialog.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * commitChanges(true) leaves out destination editors that have no value, so empty rows are not
	 * validated or saved.
	 */
	private boolean checkDestinationsBeforeSave(boolean doGeocode, final boolean finish) {
		commitChanges(true);
		return checkDestinations(destinationEditViews, doGeocode, finish);
	}

	/**
	 * Returns true only when every destination that has an address is valid; destinations without
	 * an address are ignored. With doGeocode set and some invalid, it geocodes them in the
	 * background and returns false; when that finishes it checks again without geocoding and saves
	 * if all are valid. Example: two addressed destinations, one invalid, first call geocodes and
	 * returns false; afterwards, if that one is now valid the order is saved, otherwise the "save
	 * anyway" dialog appears.
	 */
	private boolean checkDestinations(final List<DestinationEditView> destinationEditViews, boolean doGeocode,
			final boolean finish) {
		boolean allValid = true;
		for (DestinationEditView view : destinationEditViews) {
			if (view.hasAddress()) {
				// &= keeps allValid false once any addressed destination fails.
				allValid &= view.isValid();
			}
		}
		// Editors already geocoding are skipped so no second lookup is started for them.
		if (doGeocode && !allValid) {
			new BackgroundTask(this) {

				@Override
				protected Void doInBackground(Void... params) {
					for (DestinationEditView view : destinationEditViews) {
						if (view.hasAddress() && !view.isValid() && !view.isGeocoding()) {
							view.doItNowGeocode(false);
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					if (checkDestinations(destinationEditViews, false, finish)) {
						saveChanges(finish);
					}
				}
			}.progressDialog(getString(R.string.GeocodingWaitMessage)).cancelable().execute();
			// False tells the caller not to save now; the save happens in onPostExecute once
			// geocoding is done.
			return false;
		}
		// Reached only without geocoding; the user may save an order whose destinations lack a
		// location.
		if (!allValid) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(R.string.JobDestinationNeedsLocationMessage);
			dialog.setPositiveButton(R.string.SaveAnyway, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					saveChanges(finish);
				}
			});
			dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Null order (during a fetch or after a failed fetch) counts as unchanged. Otherwise the
	 * result is the dirty flag OR a change in order-level custom fields OR any dirty destination,
	 * work item or contact editor; once a loop finds one dirty editor the rest of that loop cannot
	 * reset it.
	 */
	public boolean isDirty() {
		if (jobOrder == null) {
			return false;
		}
		boolean anyDestinationChanged = false;
		for (DestinationEditView view : destinationEditViews) {
			if (anyDestinationChanged || view.isDirty()) {
				anyDestinationChanged = true;
			}
		}
		// Compares only the order-level fields in customFieldsLayout; job-level custom field edits
		// reach the dirty flag through the listener set in onCreate.
		boolean customFields = mCustomFieldEditView.checkForChanges(jobOrder.getCustomFields(), customFieldsLayout);
		boolean anyWorkItemChanged = false;
		for (WorkItemEditView view : workItemEditViews) {
			if (anyWorkItemChanged || view.isDirty()) {
				anyWorkItemChanged = true;
			}
		}
		boolean anyContactChanged = false;
		for (ContactEditView view : contactEditViews) {
			if (anyContactChanged || view.isDirty()) {
				anyContactChanged = true;
			}
		}
        return dirty || customFields || anyDestinationChanged || anyWorkItemChanged ||
        		anyContactChanged;
	}

	/**
	 * A "templateId" extra is passed on so a new order can be saved with the template it came
	 * from; without the extra it is null.
	 */
	private void saveChanges(final boolean finish) {
		saveChanges(finish, getIntent().hasExtra("templateId") ? getIntent().getLongExtra("templateId", -1L) : null, null);
	}
	/**
	 * Order of steps: commit widget text, mark the save attempt, validate, add a CREATE event for
	 * a new order, then queue the save. A failed validation returns after showing its dialog, with
	 * the form still marked as a save attempt so missing fields show their error styling.
	 */
	private void saveChanges(final boolean finish, final Long jobOrderTemplateId, String originatedFrom) {
		commitChanges(true);
		saveAttempted = true;
		if (!validate()) {
			return;
		}
		// An order without an id is new; only a new order receives the CREATE event and the
		// template id.
		boolean isNew = jobOrder.getId() == null;
		if (isNew) {
			if (jobOrder.getEvents() == null) {
				jobOrder.setEvents(new ArrayList<JobOrderEvent>());
			}

			// The CREATE event records now and the current user; an order with no event list gets
			// one first.
			JobOrderEvent created = new JobOrderEvent();
			created.setType(JobOrderEvent.Type.CREATE.name());
			created.setEventTimeStamp(new Date());
			created.setUserId(core.client().getMe().getId());
			jobOrder.getEvents().add(created);
		}
		try {
			// The send-message flag counts only when the switch is visible, which renderResources
			// allows only when a resource belongs to another user.
			jobOrderCache.queueSave(jobOrder, isNew ? jobOrderTemplateId : null, originatedFrom,
					sendMessageCheckBox.getVisibility() == View.VISIBLE && sendMessageCheckBox.isChecked(),
							true, true);
			// Reached only when queueSave did not throw; the fetch timestamp is static, so it is
			// shared with other instances of this activity.
			dirty = false;
			clearDirtyDestinationViews();
			fetchTimeStamp = System.currentTimeMillis();
			// Finishing returns the saved order, its uuid and, when assigned, its id, with
			// RESULT_SAVED.
			if (finish) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("jobOrder", jobOrder);
				if (jobOrder.getId() != null) {
					returnIntent.putExtra("jobOrderId", (long) jobOrder.getId());
				}
				returnIntent.putExtra("jobOrderUuid", jobOrder.getUuid());
				setResult(RESULT_SAVED, returnIntent);
				finish();
				jobOrder = new JobOrder();
			}
			if (core != null && core.client() != null) {
				core.client().getAchievementCache().clearTodoAchievement("create_order");
			}
		} catch (Exception e) {
			// Any failure while queueing or finishing is logged and shown as a toast; the dirty
			// flag is left as it was, so the user can save again.
			Log.e("CDN.jobDetails", "Exception while saving changes", e);
			Toast.makeText(this, ErrorMessages.format(this, null, e, false), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The update-location buttons only make sense for a dirty destination, so they are hidden
	 * together with the flags.
	 */
	private void clearDirtyDestinationViews() {
		for (DestinationEditView view : destinationEditViews) {
			view.clearDirty();
		}
		updateCustomerLocationButton.setVisibility(View.GONE);
		updateProjectLocationButton.setVisibility(View.GONE);
		updateAssetLocationButton.setVisibility(View.GONE);
	}

	/**
	 * Three checks in order, stopping at the first failure: required fields (dialog), an end date
	 * before the start date (dialog), and a missing group, which only turns the group button to
	 * the error color.
	 */
	private boolean validate() {
		if (!checkRequiredFields()) {
			AlertDialog.Builder validateDialog = new AlertDialog.Builder(this);
			validateDialog.setTitle(R.string.MissingRequiredFieldsTitle);

			//Check if the missing required field is for items
			boolean missingItemDisplayed = false;
			// A job specification that requires items but has none switches the message to the
			// items text and moves focus to the add-item button.
			if(jobOrder.getJobSpecifications() != null)
			for (JobSpecification jobSpec : jobOrder.getJobSpecifications()) {
				if (jobSpec != null && jobSpec.getJobContent() != null) {
					Job job = jobSpec.getJobContent();
					if (job.getRequiredFields() != null && job.getRequiredFields().contains("items") &&
						(job.getItems() == null || job.getItems().isEmpty())) {
						missingItemDisplayed = true;
					}
				}
			}
			if (missingItemDisplayed) {
				validateDialog.setMessage(R.string.JobOrderMissingRequiredItems);
				addItemButton.requestFocus();
			} else {
				validateDialog.setMessage(R.string.MissingRequiredFieldsMessage);
			}
			validateDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			validateDialog.show();
			return false;
		}
		// Compares the order's own start and end dates in milliseconds. Example: end at 09:00 and
		// start at 10:00 on the same day is rejected; equal values pass.
		if (jobOrder != null && jobOrder.getEndDate() != null && jobOrder.getStartDate() != null &&
				jobOrder.getEndDate().getTime() < jobOrder.getStartDate().getTime()) {
			AlertDialog.Builder validateDialog = new AlertDialog.Builder(this);
			validateDialog.setMessage(R.string.JobOrderCannotEndBeforeItStarts);
			validateDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			validateDialog.show();
			return false;
		}
		// Applies even when "group" is not a required field, and shows no dialog.
		if (jobOrder != null && jobOrder.getGroupId() == null) {
			groupButton.setTextColor(getResources().getColor(R.color.label_error));			
			return false;
		}
		return true;
	}

	/*Returns true if every required field is fullfilled, else false*/
	private boolean checkRequiredFields() {
		// Each rule applies only when the required list names the field and its view is visible,
		// so hidden fields never fail. The result is the AND of all rules; a null or empty list
		// returns true without decorating anything.
		boolean hasFullfilledRequirements = true;
		List<String> required = jobOrder.getRequiredFields();
		if (required != null && !required.isEmpty()) {
			boolean filled = false;
			if (required.contains("title") && (titleText.getVisibility() == View.VISIBLE)) {
				filled = !titleText.getText().toString().trim().isEmpty();
				// Once one rule fails the result stays false; a filled field cannot make it true
				// again.
				hasFullfilledRequirements = filled ? hasFullfilledRequirements : false;
				RequiredFieldViews.decorateRequiredFieldHint(titleText, filled || !saveAttempted);
			}
			if (required.contains("description") && descriptionText.getVisibility() == View.VISIBLE) {
				filled = !descriptionText.getText().toString().trim().isEmpty();
				hasFullfilledRequirements = filled ? hasFullfilledRequirements : false;
				RequiredFieldViews.decorateRequiredFieldHint(descriptionText, filled || !saveAttempted);
			}
			if (required.contains("labels") && labelsText.getVisibility() == View.VISIBLE) {
				filled = !labelsText.getText().toString().trim().isEmpty();
				hasFullfilledRequirements = filled ? hasFullfilledRequirements : false;
				RequiredFieldViews.decorateRequiredFieldHint(labelsText, filled || !saveAttempted);
			}
			// The start date is edited with the delivery date button, so this rule follows the
			// delivery date row's visibility.
			if (required.contains("startDate") && findViewById(R.id.DeliveryDateRow).getVisibility() == View.VISIBLE) {
				filled = jobOrder.getStartDate() != null;
				hasFullfilledRequirements = filled ? hasFullfilledRequirements : false;
				RequiredFieldViews.decorateRequiredFieldLabelButton(
					(TextView) findViewById(R.id.DeliveryDateLabel),
					deliveryDateButton, filled || !saveAttempted);
			}
			// The add-contact button is first dimmed to the normal label look, and turned to the
			// error color at full opacity when there are no contact editors, regardless of
			// saveAttempted.
			if (required.contains("contactName") || required.contains("contactEmailAddress") ||
					required.contains("contactPhoneNo")) {
				final int contactColor = getResources().getColor(R.color.label);
				addContactButton.setTextColor(contactColor);
				addContactButton.setAlpha(0.5f);
				if (contactEditViews.isEmpty()) {
					addContactButton.setTextColor(getResources().getColor(R.color.label_error));
					addContactButton.setAlpha(1.0f);
				} else {
					// Every editor is decorated from jobOrder.getContact(), so all editors share
					// one verdict for each contact field.
					for (ContactEditView view : contactEditViews) {
						if (required.contains("contactName")) {
							filled = 	(jobOrder.getContact() != null
										&& jobOrder.getContact().getName() != null
										&& !jobOrder.getContact().getName()
										.trim().isEmpty());

							hasFullfilledRequirements = filled ? hasFullfilledRequirements : false;
							RequiredFieldViews.decorateRequiredFieldHint(
									(EditText) view.findViewById(R.id.nameEdit),
									filled || !saveAttempted);
						}
						if (required.contains("contactEmailAddress")) {
							filled = 	(jobOrder.getContact() != null
										&& jobOrder.getContact().getEmailAddress() != null
										&& !jobOrder.getContact().getEmailAddress()
										.trim().isEmpty());
							hasFullfilledRequirements = filled ? hasFullfilledRequirements : false;
							RequiredFieldViews.decorateRequiredFieldHint(
									(EditText) view.findViewById(R.id.emailEdit),
									filled || !saveAttempted);
						}
						if (required.contains("contactPhoneNo")) {
							filled = 	(jobOrder.getContact() != null
										&& jobOrder.getContact().getPhoneNo() != null
										&& !jobOrder.getContact().getPhoneNo()
										.trim().isEmpty());
							hasFullfilledRequirements = filled ? hasFullfilledRequirements : false;
							RequiredFieldViews.decorateRequiredFieldHint(
									(EditText) view.findViewById(R.id.phoneEdit),
									filled || !saveAttempted);
						}
					}
				}
			}
			// Either typed text or the project's reference number, which updateViews shows as the
			// hint, satisfies the rule.
			if (required.contains("referenceNo") && referenceNoRow.getVisibility() == View.VISIBLE) {
				filled = !referenceNoText.getText().toString().trim().isEmpty() ||
						jobOrder.getCustomerProjectReferenceNo() != null;
				hasFullfilledRequirements = filled ? hasFullfilledRequirements : false;
				RequiredFieldViews.decorateRequiredFieldLabelText(
					(TextView) findViewById(R.id.ReferenceNoLabel),
					referenceNoText, filled || !saveAttempted);
			}
			// Time rules run for every job specification but decorate the single shared set of
			// time buttons, so those buttons end up showing the verdict of the last specification
			// with content.
			if (jobOrder.getJobSpecifications() != null){
				for (int i = 0; i < jobOrder.getJobSpecifications().size(); i++) {
					JobSpecification spec = jobOrder.getJobSpecifications().get(i);
					Job job = spec != null ? spec.getJobContent() : null;
					if (job != null){
						if (required.contains("startTime") &&
							findViewById(R.id.StartTimeRow).getVisibility() == View.VISIBLE) {
							filled = job.getStartTime() != null;
							hasFullfilledRequirements = filled ? hasFullfilledRequirements : false;
							RequiredFieldViews.decorateRequiredFieldLabelButton(
								(TextView) findViewById(R.id.StartTimeLabel),
								startTimeButton, filled || !saveAttempted);
						}
						if (required.contains("endTime") && findViewById(R.id.EndTimeRow).getVisibility() == View.VISIBLE) {
							filled = job.getEndTime() != null;
							hasFullfilledRequirements = filled ? hasFullfilledRequirements : false;
							RequiredFieldViews.decorateRequiredFieldLabelButton(
								(TextView) findViewById(R.id.EndTimeLabel),
								endTimeButton, filled || !saveAttempted);
						}
						if (required.contains("duration") && findViewById(R.id.DurationRow).getVisibility() == View.VISIBLE) {
							// A duration of 0 means none was set; the duration dialog stores 0
							// when cleared.
							filled = job.getDuration() != 0;
							hasFullfilledRequirements = filled ? hasFullfilledRequirements : false;
							RequiredFieldViews.decorateRequiredFieldLabelButton(
								(TextView) findViewById(R.id.DurationLabel),
								durationButton, filled || !saveAttempted);
						}
					}
				}
			}
			if (required.contains("group") && findViewById(R.id.GroupRow).getVisibility() == View.VISIBLE) {
				filled = jobOrder.getGroupId() != null;
				hasFullfilledRequirements = filled ? hasFullfilledRequirements : false;
				RequiredFieldViews.decorateRequiredFieldLabelButton(
					(TextView) findViewById(R.id.GroupLabel),
					groupButton, filled || !saveAttempted);
			}
			if (required.contains("customer") && findViewById(R.id.CustomerRow).getVisibility() == View.VISIBLE) {
				filled = jobOrder.getCustomerUuid() != null;
				hasFullfilledRequirements = filled ? hasFullfilledRequirements : false;
				RequiredFieldViews.decorateRequiredFieldLabelButton(
					(TextView) findViewById(R.id.CustomerLabel),
					customerButton, filled || !saveAttempted);
			}
			if (required.contains("customerProject") && findViewById(R.id.CustomerProjectRow).getVisibility() == View.VISIBLE) {
				filled = jobOrder.getCustomerProjectUuid() != null;
				hasFullfilledRequirements = filled ? hasFullfilledRequirements : false;
				RequiredFieldViews.decorateRequiredFieldLabelButton(
					(TextView) findViewById(R.id.CustomerProjectLabel),
					customerProjectButton, filled || !saveAttempted);
			}
			if (required.contains("asset") && findViewById(R.id.AssetRow).getVisibility() == View.VISIBLE) {
				filled = jobOrder.getAssetUuid() != null;
				hasFullfilledRequirements = filled ? hasFullfilledRequirements : false;
				RequiredFieldViews.decorateRequiredFieldLabelButton(
					(TextView) findViewById(R.id.AssetLabel),
					assetButton, filled || !saveAttempted);
			}
			// A destination counts as filled when it has a non-blank place name or a non-blank
			// location description; filled is reset only once, before the loop over all
			// specifications.
			if (required.contains("destination") && addDestinationButton.getVisibility() == View.VISIBLE &&
				jobOrder.getJobSpecifications() != null) {
				filled = false;
				for (JobSpecification spec : jobOrder.getJobSpecifications()) {
					Job job = spec != null ? spec.getJobContent() : null;
					if (job != null) {
						// break outer leaves this labelled if-block, which ends the scan at the
						// first named destination of this job.
						outer: if (job.getDestinations() != null) {
							for (Destination d : job.getDestinations()) {
								if ((d.getLocation() == null || d.getLocation().getPlaceName() == null ||
										d.getLocation().getPlaceName().trim().isEmpty()) &&
										(d.getLocationDescription() == null ||
										d.getLocationDescription().trim().isEmpty())) {
									// A destination with neither a place name nor a description
									// does not satisfy the rule.
									continue;
								}
								filled = true;
								break outer;
							}
						}

						final int destinationColor = getResources().getColor(R.color.label);
						addDestinationButton.setTextColor(destinationColor);
						addDestinationButton.setAlpha(0.5f);
						if(destinationEditViews != null && !(destinationEditViews.isEmpty())){ //Decorate the first destination if any is shown
							RequiredFieldViews.decorateRequiredFieldHint(destinationEditViews.get(0).getDestinationText(), filled || !saveAttempted);
						}
						if (!filled){
							if (saveAttempted && ((destinationEditViews == null) || (destinationEditViews.isEmpty()))){
								addDestinationButton.setTextColor(getResources().getColor(R.color.label_error));
								addDestinationButton.setAlpha(1.0f);
							}
							hasFullfilledRequirements = false;
						}

						// Job-level required custom fields are checked only inside this branch,
						// that is when "destination" is required and the add-destination button is
						// visible, and only after a save attempt.
						if (saveAttempted) {
							if (!mCustomFieldEditView.checkRequired(job.getCustomFields(), customFieldsLayout)) {
								hasFullfilledRequirements = false;
							}
						}
					}
				}
			}
			if (jobOrder.getJobSpecifications() != null) {
				for (JobSpecification spec : jobOrder.getJobSpecifications()) {
					Job job = spec != null ? spec.getJobContent() : null;
					if (job != null) {
						// Work items may sit on the job itself or on any of its destinations; one
						// with a non-blank description on either satisfies the rule.
						if (required.contains("workItems") && addWorkItemButton.getVisibility() == View.VISIBLE) {

							boolean workItemsFilled = false;
							outer: if (job.getWorkItems() != null) {
								for (WorkItem d : job.getWorkItems()) {
									if (d.getDescription() == null || d.getDescription().trim().isEmpty()) {
										continue;
									}
									workItemsFilled = true;
									break outer;
								}
							}
							if (!workItemsFilled) {
								// A second labelled block, so the nested loops over destinations
								// and their work items stop at the first described item.
								outer_: if (job.getDestinations() != null) {
									for (Destination dest : job.getDestinations()) {
										if (dest.getWorkItems() != null) {
											for (WorkItem d : dest.getWorkItems()) {
												if (d.getDescription() == null || d.getDescription().trim().isEmpty()) {
													continue;
												}
												workItemsFilled = true;
												break outer_;
											}
										}
									}
								}
							}

							// The add button only turns red after a save attempt, but the
							// requirement fails at once.
							if (!workItemsFilled) {
								if (saveAttempted) {
									addWorkItemButton.setTextColor(getResources().getColor(R.color.label_error));
									addWorkItemButton.setAlpha(1.0f);
								}
								hasFullfilledRequirements = false;
							} else {
								final int workItemDestinationColor = getResources().getColor(R.color.label);
								addWorkItemButton.setTextColor(workItemDestinationColor);
								addWorkItemButton.setAlpha(0.5f);
							}
						}
						// Any item at all satisfies the rule; item contents are not inspected.
						if (required.contains("items") && addItemButton.getVisibility() == View.VISIBLE) {
							if (job.getItems() == null || job.getItems().isEmpty()) {
								if (saveAttempted) {
									addItemButton.setTextColor(getResources().getColor(R.color.label_error));
									addItemButton.setAlpha(1.0f);
								}
								hasFullfilledRequirements = false;
							} else {
								final int itemsColor = getResources().getColor(R.color.label);
								addItemButton.setTextColor(itemsColor);
								addItemButton.setAlpha(0.5f);
							}
						}
						// Forms count by presence only; renderForms hides the forms section.
						if (required.contains("forms") && addFormButton.getVisibility() == View.VISIBLE) {
							if (job.getForms() == null || job.getForms().isEmpty()) {
								if (saveAttempted) {
									addFormButton.setTextColor(getResources().getColor(R.color.label_error));
									addFormButton.setAlpha(1.0f);
								}
								hasFullfilledRequirements = false;
							} else {
								final int formsColor = getResources().getColor(R.color.label);
								addFormButton.setTextColor(formsColor);
								addFormButton.setAlpha(0.5f);
							}
						}
					}
				}
			}
			// Order-level required custom fields are only checked once a save has been attempted.
			if (saveAttempted) {
				if (!mCustomFieldEditView.checkRequired(jobOrder.getCustomFields(), customFieldsLayout)) {
					hasFullfilledRequirements = false;
				}
			}
			return hasFullfilledRequirements;
		}
		// Nothing required: always satisfied.
		return true;

	}


	/**
	 * All buttons registered in onCreate land here and are dispatched by id; a null view is
	 * ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.GroupButton: {
				// Resets the error color that validate sets on a missing group.
				groupButton.setTextColor(Color.BLACK);
				if (getCurrentFocus() != null) {
					getCurrentFocus().clearFocus();
				}
				// The dialog offers only groups in which the user has create_orders.
				CoreDialogs.selectGroupDialog(this,
						core.service(), true, "", false, "create_orders",
						new CoreDialogs.SelectIdListener() {
							@Override
							public void onSelected(Long id) {
								// Null-safe equality: picking the group already set changes
								// nothing and does not mark the form dirty.
								if (id == null ? jobOrder.getGroupId() == null : id.equals(jobOrder.getGroupId())) {
									return;
								}
								Log.d("CDN.jobDetails", "Group select");
								dirty = true;
								jobOrder.setGroupId(id);
								Group newGroup = null;
								if (id != null) {
									newGroup = core.client().getGroupCache().getGroupById(id);
								}
								if (newGroup != null) {
									groupButton.setText(newGroup.getName());
								} else {
									groupButton.setText(R.string.NoneSelection);
								}
								// Destination editors get the new group before the model is
								// committed and every widget redrawn from it.
								for (DestinationEditView dev : destinationEditViews) {
									dev.setGroupId(id);
								}
								commitChanges(false);
								copyValues();
							}
						}).show();
				break;
			}
			// Sets the group of the current job specification only, from groups where the user has
			// create_jobs; the order's own group is left alone.
			case R.id.JobGroupButton: {
				if (getCurrentFocus() != null) {
					getCurrentFocus().clearFocus();
				}
				final Job currentJobContent = getCurrentJobSpecificationContent();
				// The job content is captured before the dialog opens, so the choice applies to
				// the specification shown at that moment even if another is shown later.
				CoreDialogs.selectGroupDialog(this,
						core.service(), true, "", false, "create_jobs",
						new CoreDialogs.SelectIdListener() {
							@Override
							public void onSelected(Long id) {
								if (id == currentJobContent.getGroupId()) {
									return;
								}
								Log.d("CDN.jobDetails", "JobGroup select");
								dirty = true;
								currentJobContent.setGroupId(id);
								Group newGroup = null;
								if (id != null) {
									newGroup = core.client().getGroupCache().getGroupById(id);
								}
								if (newGroup != null) {
									jobGroupButton.setText(newGroup.getName());
								} else {
									jobGroupButton.setText(R.string.NoneSelection);
								}
								for (DestinationEditView dev : destinationEditViews) {
									dev.setGroupId(id);
								}
								commitChanges(false);
								copyValues();
							}
						}).show();
				break;
			}
			case R.id.OrderedByButton: {
				// The list is built as an anonymous ArrayList subclass with an instance
				// initializer holding the two permissions a listed user may have.
				List<String> permissions = new ArrayList<String>() {{
					add("create_orders");
					add("create_jobs");
				}};
				CoreDialogs.selectUserByPermissionsDialog(
						this, R.string.Users, core.service(), true,
						permissions, false, jobOrder.getGroupId(), new CoreDialogs.SelectIdListener() {

							@Override
							public void onSelected(Long id) {
								// A null id clears the orderer, and renderOrderedBy then shows the
								// creator in gray.
								jobOrder.setOrdererId(id);
								renderOrderedBy();
								checkRequiredFields();
							}
						}).show();
				break;
			}
			// Edits the duration of the current job specification in minutes.
			case R.id.DurationButton: {
				if (getCurrentFocus() != null) {
					getCurrentFocus().clearFocus();
				}
				final Job job = getCurrentJobSpecificationContent();
				CoreDialogs.showDurationPickDialog(JobOrderEditActivity.this, R.string.Duration,
						job.getDuration(), 15, new CoreDialogs.DurationDialogListener() {
					@Override
					public void onOK(int minutes) {
						// Positive minutes are stored; zero or less clears the duration to 0,
						// which the required check treats as missing.
						if (minutes > 0) {
							job.setDuration(minutes);
							String str = Formatting.durationMinutes(minutes);
							// A unit word is appended only when the formatted text has no colon:
							// exactly 60 minutes gets the singular "hour" string, any other value
							// the plural.
							if (!str.contains(":")) {
								str += " " + (minutes == 60 ? getString(R.string.hour) : getString(R.string.hours));
							}
							durationButton.setText(str);
						} else {
							job.setDuration(0);
							durationButton.setText(R.string.NoneSelection);
						}
						dirty = true;
						checkRequiredFields();
					}
				});
				break;
			}
			// Picks the start time of the current job; an all-day job opens the picker without a
			// preset time.
			case R.id.StartTimeButton: {
				if (getCurrentFocus() != null) {
					getCurrentFocus().clearFocus();
				}
				final Job job = getCurrentJobSpecificationContent();
				final Date previousDate = job.getStartTime();
				// Both the title and the Clear button label come from string resources; Clear
				// returns a null date.
				CoreDialogs.showTimePickDialog(JobOrderEditActivity.this, R.string.StartTime,
						R.string.Clear, job.isAllDay() ? null : job.getStartTime(),
						new CoreDialogs.DateDialogListener() {
					@Override
					public void onOK(Date date, boolean cleared) {
						// Clearing turns the job into an all-day job and moves its start to
						// midnight of the same day. Example: a start at 14:30 becomes 00:00:00.000
						// on that day.
						if (date == null) {
							if (job.getStartTime() != null) {
								Calendar cal = Calendar.getInstance();
								cal.setTime(job.getStartTime());
								cal.set(Calendar.HOUR_OF_DAY, 0);
								cal.set(Calendar.MINUTE, 0);
								cal.set(Calendar.SECOND, 0);
								cal.set(Calendar.MILLISECOND, 0);
								job.setStartTime(cal.getTime());
							}
							job.setAllDay(true);
						} else {
							// The picked time keeps only hour and minute; the day comes from the
							// order's start date, or today when none is set. Example: start date
							// day D and a picked 08:15 give D 08:15:00.000.
							Calendar tmp = Calendar.getInstance();
							tmp.setTime(date);
							Calendar cal = Calendar.getInstance();
							cal.setTime(jobOrder.getStartDate() != null ? jobOrder.getStartDate() : new Date());
							cal.set(Calendar.HOUR_OF_DAY, tmp.get(Calendar.HOUR_OF_DAY));
							cal.set(Calendar.MINUTE, tmp.get(Calendar.MINUTE));
							cal.set(Calendar.SECOND, 0);
							cal.set(Calendar.MILLISECOND, 0);
							job.setStartTime(cal.getTime());
							job.setAllDay(false);
						}
						// The end time moves by the same amount as the start, keeping the interval
						// length. Example: start moved from 08:00 to 09:30 shifts an end of 10:00
						// to 11:30.
						if (job.getStartTime() != null && previousDate != null &&
								job.getEndTime() != null) {
							long diff = job.getStartTime().getTime() - previousDate.getTime();
							job.setEndTime(new Date(job.getEndTime().getTime() + diff));
						}
						// commitChanges(false) first writes pending widget text into the model,
						// because copyValues next overwrites every widget from the model.
						commitChanges(false);
						copyValues();
						dirty = true;
						startTimeButton.requestFocus();
					}
				});
				break;
			}
			// The picker's preset is the existing end time, otherwise start plus duration (plus
			// nothing for an all-day job), otherwise none. Example: start 08:00 with a 90-minute
			// duration, not all-day, presets 09:30.
			case R.id.EndTimeButton: {
				if (getCurrentFocus() != null) {
					getCurrentFocus().clearFocus();
				}
				final Job job = getCurrentJobSpecificationContent();
				// The duration is widened to long before multiplying by 60000, so large minute
				// counts do not overflow int.
				final Date defaultValue = job.getEndTime() != null ? job.getEndTime() : (
						job.getStartTime() != null ? new Date(job.getStartTime().getTime() +
						(job.isAllDay() ? 0L : ((long) job.getDuration()) * 60000L)) : null);
				CoreDialogs.showTimePickDialog(JobOrderEditActivity.this, R.string.StartTime,
						R.string.Clear, defaultValue, new CoreDialogs.DateDialogListener() {
					@Override
					public void onOK(Date date, boolean cleared) {
						if (date == null) {
							if (job.getEndTime() != null) {
								Calendar cal = Calendar.getInstance();
								cal.setTime(job.getEndTime());
								cal.set(Calendar.HOUR_OF_DAY, 0);
								cal.set(Calendar.MINUTE, 0);
								cal.set(Calendar.SECOND, 0);
								cal.set(Calendar.MILLISECOND, 0);
								job.setEndTime(cal.getTime());
							}
							job.setAllDay(true);
						} else {
							Calendar tmp = Calendar.getInstance();
							tmp.setTime(date);
							Calendar cal = Calendar.getInstance();
							// The day comes from the preset, or today when there was no start and
							// no end.
							cal.setTime(defaultValue != null ? defaultValue : new Date());
							cal.set(Calendar.HOUR_OF_DAY, tmp.get(Calendar.HOUR_OF_DAY));
							cal.set(Calendar.MINUTE, tmp.get(Calendar.MINUTE));
							cal.set(Calendar.SECOND, 0);
							cal.set(Calendar.MILLISECOND, 0);
							job.setEndTime(cal.getTime());
							job.setAllDay(false);
						}
						commitChanges(false);
						copyValues();
						dirty = true;
					}
				});
				break;
			}
			// Reads the job content at jobSpecificationIndex directly; the dialog offers JOB
			// activities for the order's group.
			case R.id.ActivityButton: {
				if (getCurrentFocus() != null) {
					getCurrentFocus().clearFocus();
				}
				final Job jobContent = jobOrder.getJobSpecifications().get(jobSpecificationIndex).getJobContent();
				if (jobContent != null) {
					CoreDialogs.selectActivityDialog(
							this, core.service(), true, false, jobOrder.getGroupId(),
							ActivityType.JOB, new CoreDialogs.SelectIdListener() {

						@Override
						public void onSelected(Long id) {
							Activity a = null;
							// A non-negative id selects that activity and copies its name into the
							// job; any other choice clears both, leaving the button empty.
							if (id != null && id >= 0) {
								a = core.client().getActivityCache().getActivityById(id);
								jobContent.setActivityId(id);
								jobContent.setActivityName(a.getName());
							} else {
								jobContent.setActivityId(null);
								jobContent.setActivityName(null);
							}
							if (a != null) {
								activityButton.setText(a.getName());
							} else {
								activityButton.setText(null);
							}
							dirty = true;
							renderTitleHint();
							checkRequiredFields();								
						}
					}).show();
				}
				break;
			}
			// Adds the current user as a resource of the current job and redraws the resource
			// list; without a known user nothing happens.
			case R.id.ScheduleMeButton: {
				User me = core.client().getMe();
				if (me == null) {
					break;
				}
				getCurrentJobSpecificationContent().getOrAddScheduledResource(me);
				renderResources(getCurrentJobSpecificationContent());
				break;
			}
			// The result comes back under REQUEST_SCHEDULE and replaces the current job's
			// resources.
			case R.id.ScheduleButton: {
				Intent intent = new Intent(JobOrderEditActivity.this, ScheduleActivity.class);
				intent.putExtra("job", getCurrentJobSpecificationContent());
				startActivityForResult(intent, REQUEST_SCHEDULE);
				break;
			}
			case R.id.AddResourceButton: {
				getCurrentJobSpecificationContent().addResource();
				renderResources(getCurrentJobSpecificationContent());
				break;
			}
			// Commits first so earlier edits survive the redraw, then appends an empty work item,
			// focuses its editor, raises the keyboard and restores the add button from any error
			// styling.
			case R.id.addWorkItemButton: {
				commitChanges(false);
				final Job job = getCurrentJobSpecificationContent();
				if (job != null) {
					if (job.getWorkItems() == null) {
				    	job.setWorkItems(new ArrayList<WorkItem>());
				    }
					job.getWorkItems().add(new WorkItem());
			    	renderWorkItems(job);
			    	if (!workItemEditViews.isEmpty()) {
			    		workItemEditViews.get(workItemEditViews.size() - 1).focus();
			    	}
					UiUtils.showSoftKeyboard2(this);
					addWorkItemButton.setTextColor(getResources().getColor(R.color.label));
					addWorkItemButton.setAlpha(0.5f);
				}
		        break;
			}
			case R.id.updateContactButton: {
				updateCustomerContact();
				break;
			}
			case R.id.updateProjectContactButton: {
				updateProjectContact();
				break;
			}
			case R.id.updateAssetContactButton: {
				updateAssetContact();
				break;
			}
			// The article dialog gets the price list derived from the order's customer and
			// project, and the order's group; a selection is added as an item of the current job.
			case R.id.addItemButton: {
				final WorkReportItem item = new WorkReportItem();
				Long priceListId = null;
				Long groupId = null;

				JobOrder jo = jobOrder;
				if (jo != null) {
					// Both inputs stay null when there is no order.
					priceListId = PriceUtil.getPriceListId(core, jo.getCustomerId(), jo.getCustomerProjectId());
					groupId = jo.getGroupId();
				}

				WorkReportItemView.selectArticleDialog(JobOrderEditActivity.this, core, item,
						groupId, true, false, priceListId, new CoreDialogs.ChoiceListener() {

							@Override
							public void onSelected(int which) {
								addItem(item);
								addItemButton.setTextColor(getResources().getColor(R.color.label));
								addItemButton.setAlpha(0.5f);
							}
						}).show();
				break;
			}
			// The new contact only gets an editor through updateViews, which rebuilds all contact
			// editors; the last editor, the new one, then gets focus.
			case R.id.addContactButton: {
				commitChanges(false);
				if (jobOrder.getContacts() == null) {
					jobOrder.setContacts(new ArrayList<Contact>());
				}
				jobOrder.getContacts().add(new Contact());
				updateViews();
				contactEditViews.get(contactEditViews.size() - 1).focus();
				addContactButton.setTextColor(getResources().getColor(R.color.label));
				addContactButton.setAlpha(0.5f);
				break;
			}
			// Destination editors are committed and refreshed before a new one is appended.
			case R.id.addDestinationButton: {
				commitChanges(false);
				for (DestinationEditView dev : destinationEditViews) {
					dev.commit();
					dev.updateViews();
				}
				// The new editor goes into the editor list only; it reaches the job at the next
				// commitChanges and the screen through updateViews.
				DestinationEditView destinationEditView = addDestination(null);
				updateViews();
				destinationEditView.focus();
				addDestinationButton.setTextColor(getResources().getColor(R.color.label));
				addDestinationButton.setAlpha(0.5f);
				break;
			}
			case R.id.AssetButton: {
				if (getCurrentFocus() != null) {
					getCurrentFocus().clearFocus();
				}
				selectAsset();
				break;
			}
			// Both the edit button and the update-location button open the asset editor, whose
			// result returns under REQUEST_SELECT_ASSET.
			case R.id.EditAssetButton:
			case R.id.updateAssetLocationButton: {
				editAsset();
				break;
			}
			case R.id.EditCustomerButton:
			case R.id.updateCustomerLocationButton: {
				editCustomer();
				break;
			}
			case R.id.EditCustomerProjectButton: {
				editProject();
				break;
			}
			case R.id.CustomerButton: {
				if (getCurrentFocus() != null) {
					getCurrentFocus().clearFocus();
				}
				selectCustomer();
				break;
			}
			case R.id.CustomerProjectButton: {
				if (getCurrentFocus() != null) {
					getCurrentFocus().clearFocus();
				}
				selectProject();
				break;
			}
			// Edits the order's start date, shown on the delivery date button; Clear removes it.
			case R.id.DeliveryDateButton: {
				if (getCurrentFocus() != null) {
					getCurrentFocus().clearFocus();
				}
				boolean clearable = jobOrder.getStartDate() != null;
				CoreDialogs.showDatePickDialog(JobOrderEditActivity.this,
						R.string.StartTime, R.string.Clear,
						jobOrder.getStartDate(), new CoreDialogs.DateDialogListener() {
							@Override
							public void onOK(Date date, boolean cleared) {
								if (date == null) {
									jobOrder.setStartDate(null);
								} else {
									Calendar tmp = Calendar.getInstance();
									tmp.setTime(date);
									Calendar cal = Calendar.getInstance();
									cal.setTime(jobOrder.getStartDate() != null ? jobOrder.getStartDate() : new Date());
									// YEAR, MONTH and then DAY_OF_YEAR are copied from the pick;
									// DAY_OF_YEAR is set last, so with YEAR it fixes the date, and
									// the time is reset to midnight. Example: picking day D keeps
									// D 00:00:00.000.
									cal.set(Calendar.YEAR, tmp.get(Calendar.YEAR));
									cal.set(Calendar.MONTH, tmp.get(Calendar.MONTH));
									cal.set(Calendar.DAY_OF_YEAR, tmp.get(Calendar.DAY_OF_YEAR));
									cal.set(Calendar.HOUR_OF_DAY, 0);
									cal.set(Calendar.MINUTE, 0);
									cal.set(Calendar.SECOND, 0);
									cal.set(Calendar.MILLISECOND, 0);
									jobOrder.setStartDate(cal.getTime());
								}
								Date startDate = jobOrder.getStartDate();
								commitChanges(false);
								copyValues();
								dirty = true;
								deliveryDateButton.requestFocus();
							}
						});
				break;
			}
			case R.id.updateProjectLocationButton: {
				editProject();
				break;
			}
			// Lists job templates, builds a new job from the chosen one, wraps it in a new
			// specification carrying the template id and title, appends it, renumbers same-named
			// titles and shows it.
			case R.id.addJobSpecificationButton: {
				commitChanges(false);
				final List<Long> jobTemplateIds = new ArrayList<Long>();
				final List<CharSequence> jobTemplateTitles = new ArrayList<>();
				// Null templates are skipped, keeping ids and titles aligned by position for the
				// dialog.
				for (Job j : core.client().getJobCache().getTemplates()) {
					if (j != null) {
						jobTemplateIds.add(j.getId());
						jobTemplateTitles.add(j.getTitle());
					}
				}

				final Job currentJob = getCurrentJobSpecificationContent();

				CoreDialogs.selectIdDialog(this, getResources().getString(R.string.NewFromTemplate), jobTemplateTitles, jobTemplateIds,
						new CoreDialogs.SelectIdListener() {
							@Override
							public void onSelected(Long id) {

								Job fetchedJobTemplate = core.client().getJobCache().getTemplateById(id);

								JobFactory factory = new JobFactory(core.client());
								Job job = factory.createJobFromTemplate(fetchedJobTemplate);

								JobSpecification newSpecification = new JobSpecification();
								newSpecification.setJobTemplateId(id);
								newSpecification.setTitle(fetchedJobTemplate.getTitle());
								//Run code if primaryGroup configuration is set for copying values from the current job to the new job:
								if(core.client().primaryGroupHasConfiguration("copy_job_specification_content")){
									// Copy values of description, customfields, destinations, items, times, groupId and activity
									copyJobContent(currentJob, job);
								}
								// With the primary group's copy_job_specification_content
								// configuration, the values of the job being shown were copied in
								// just above, before the job is attached.
								newSpecification.setJobContent(job);
								jobOrder.getJobSpecifications().add(newSpecification);
								// Renumbers every specification whose title starts with this
								// template's title, including the one just added.
								fixJobSpecificationTitlesFor(fetchedJobTemplate.getTitle());
								//Display the newly selected job specification
								setupJobSpecificationView(jobOrder.getJobSpecifications().size() - 1);
							}
					}).show();
				break;
			}
			// The last specification cannot be removed; the view moves to the previous one, or
			// stays at 0. Example: showing index 2 of 3 removes it and shows index 1; removing
			// index 0 shows the new index 0.
			case R.id.removeJobSpecificationButton: {
				if (jobOrder.getJobSpecifications().size() > 1) {
					// The chosen template title is looked up before removal, because the title
					// renumbering after removal needs it.
					int nextDisplayIdx = (jobSpecificationIndex - 1 >= 0) ? jobSpecificationIndex - 1 : 0;
					// Store the old template name so that we may modify its copies
					String oldTemplateTitle = jobOrder.getJobSpecifications().get(jobSpecificationIndex).getJobTemplateId() != null ?
							core.client().getJobCache().getTemplateById(jobOrder.getJobSpecifications()
							.get(jobSpecificationIndex).getJobTemplateId()).getTitle() : null;
					jobOrder.getJobSpecifications().remove(jobSpecificationIndex); //Remove current specification
					// Renumber the remaining copies of the same template
					fixJobSpecificationTitlesFor(oldTemplateTitle);
					//Display the correct job specification to avoid having an index pointing to a non-existing specification
					setupJobSpecificationView(nextDisplayIdx);
				}
				break;
			}
			// Opens a chooser with one entry per job specification; with no order or no
			// specifications nothing happens.
			case R.id.momentSpinner: {
				if (getCurrentFocus() != null) {
					getCurrentFocus().clearFocus();
				}
				if (jobOrder == null || jobOrder.getJobSpecifications() == null) {
					break;
				}
                //Show a combobox with the job specifications titles
                Map<String, Integer> moments = new LinkedHashMap<>();
                // A LinkedHashMap keeps list order; titles are the keys, so two specifications
                // with the same title collapse into one entry pointing at the later index.
                // Untitled ones are shown as the JobSpecification string plus their 1-based
                // position.
                for (int x = 0; x < jobOrder.getJobSpecifications().size(); x++) {
					JobSpecification jobSpecification = jobOrder.getJobSpecifications().get(x);
                    String title = (jobSpecification.getTitle() != null && !jobSpecification.getTitle().isEmpty()) ?
                            jobSpecification.getTitle() : getString(R.string.JobSpecification) + " " + (x + 1);
                    moments.put(title, x);
                }

				CoreDialogs.choiceDialog(this, getString(R.string.ChooseJobSpecification), moments, new CoreDialogs.ChoiceListener() {
					@Override
					public void onSelected(int which) {
						// Commits before switching so pending edits go to the specification being
						// left.
						commitChanges(false);
						setupJobSpecificationView(which);
					}
				}).show();
				break;
			}
		default:
			break;
		}
	}

	/* When we add a new copy of a specification that exists in the system
	   we go through and change all titles that have the same root name
	   to add their (respective location in order of creation) serial number at the end*/
	private void fixJobSpecificationTitlesFor(String oldTemplateTitle) {
		// A null title, as for a specification without a template, changes nothing. Titles
		// starting with the given text are counted; with more than one, each gets the text plus
		// its 1-based position among them in list order, otherwise the plain text. Example:
		// "Service" and "Service" become "Service 1" and "Service 2"; after one is removed,
		// "Service 2" becomes "Service". A title such as "Service check" also matches the prefix
		// "Service".
		if (oldTemplateTitle == null) {
			return;
		}
		// Counts first, since whether a serial is appended depends on the total.
		Integer nrOfInstances = 0;
		for (JobSpecification specification : jobOrder.getJobSpecifications()) {
			if (specification != null && specification.getTitle() != null &&
					specification.getTitle().startsWith(oldTemplateTitle)) {
				nrOfInstances++;
			}
		}
		// Serials follow list order, not creation time, so removals renumber the rest.
		int serial = 1;
		for (JobSpecification specification : jobOrder.getJobSpecifications()) {
			if (specification != null && specification.getTitle() != null &&
					specification.getTitle().startsWith(oldTemplateTitle)) {
				specification.setTitle(oldTemplateTitle + (nrOfInstances > 1 ? " " + serial : ""));
				serial++;
			}
		}
	}

	/**
	 * Copies description, custom field values by name, destinations by position, items, times,
	 * duration, activity (only when the new job has none) and group from the old job into the new
	 * one.
	 */
	private void copyJobContent(Job oldJobContent, Job job) {
		//Copy the description
		job.setDescription(oldJobContent.getDescription());
		//Copy the values of as many custom fields as are allowed by the new job specification
		for (CustomField jobCustomField : job.getCustomFields()) {
			// Every old field with a matching name overwrites the value, so with duplicate names
			// the last one wins.
			for(CustomField oldJobCustomField : oldJobContent.getCustomFields()) {
				if (jobCustomField.getName().equals(oldJobCustomField.getName())) {
					jobCustomField.setValue(oldJobCustomField.getValue());
				}
			}
		}
		//Copy the values of as many destinations as are allowed by the new job specification
		if(job.getDestinations() != null && oldJobContent.getDestinations() != null){
			// Only positions present in both lists are replaced: extra old destinations are
			// dropped, extra new ones keep their template values.
			JSONSerializer serializer = new JSONSerializer();
			JSONDeserializer<Destination> deserializer = new JSONDeserializer<Destination>();
			for (int i = 0; i < job.getDestinations().size(); i++) { // Use i as index
				if (oldJobContent.getDestinations().size() > i) { // Only inject values existing in the old list
					// The flexjson round trip yields a separate object graph, and deepSerialize
					// includes nested collections; the id is cleared so the copy does not carry
					// the old destination's id.
					Destination destination = deserializer.deserialize(serializer.deepSerialize(oldJobContent.getDestinations().get(i)));
					destination.setId(null);
					job.getDestinations().set(i, destination);
				}
			}
		}
		//Copy the items to the new job
		if(oldJobContent.getItems() != null){
			// Items are appended to whatever the template already provides rather than replacing
			// them.
			JSONSerializer serializer = new JSONSerializer();
			JSONDeserializer<WorkReportItem> deserializer = new JSONDeserializer<WorkReportItem>();
			for (WorkReportItem o: oldJobContent.getItems()){
				// flexjson's serialize, unlike deepSerialize, leaves out collection properties, so
				// only the item's plain values are copied; id and uuid are cleared on the copy.
				WorkReportItem item = deserializer.deserialize(serializer.serialize(o));
				item.setId(null);
				item.setUuid(null);
				job.getItems().add(item);
			}
		}
		// Times and duration are taken over as they are, including nulls and 0.
		job.setStartTime(oldJobContent.getStartTime());
		job.setEndTime(oldJobContent.getEndTime());
		job.setDuration(oldJobContent.getDuration());
		// An activity set by the template wins; the old job's activity fills in only when there is
		// none.
		if(job.getActivityId() == null) {
			job.setActivityId(oldJobContent.getActivityId());
			job.setActivityName(oldJobContent.getActivityName());
		}
		// The group is always taken from the old job, overriding the template's group.
		job.setGroupId(oldJobContent.getGroupId());
		job.setGroupUuid(oldJobContent.getGroupUuid());
		job.setGroupName(oldJobContent.getGroupName());
	}

	/**
	 * Adds the item to the current job and appends its view without a full redraw, then marks the
	 * form dirty.
	 */
	private void addItem(WorkReportItem item) {
		// An item counted in pieces with no amount defaults to 1.
		if (item.getAmount() == null && ItemUnit.ITEMS.name().equals(item.getUnit())) {
			item.setAmount(1d);
		}
		getCurrentJobSpecificationContent().addItem(item);
		final WorkReportItemView view = createItemView(getCurrentJobSpecificationContent(), item);
		view.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		itemsListLayout.addView(view);
		// Posting defers focus until the view has been attached and laid out.
		view.post(new Runnable() {
			@Override
			public void run() {
				view.focus();
				// The keyboard is not raised for items measured in hours.
				if (!ItemUnit.HOURS.name().equals(item.getUnit())) {
					UiUtils.showSoftKeyboard2(JobOrderEditActivity.this);
				}
			}
		});
		dirty = true;
	}

	/**
	 * Stores the first contact editor's contact as the customer's job contact and queues the
	 * customer for saving; on success the button fades out and the editor's dirty mark is cleared,
	 * on failure a toast shows the error.
	 */
	private void updateCustomerContact() {
		if (contactEditViews.isEmpty()) {
			return;
		}
		ContactEditView contactView = contactEditViews.get(0);
		// Commit first so the saved contact includes text still in the editor.
		contactView.commit();
		Customer customer = core.client().getCustomerCache().getByUuid(jobOrder.getCustomerUuid());
		customer.setJobContact(new Contact(contactView.getContact()));
		try {
			core.client().getCustomerCache().queueSave(customer);
			updateCustomerContactButton.startAnimation(CommonAnimations.toGone(
					updateCustomerContactButton, CommonAnimations.fadeOut(300)));
			contactView.clearDirty();
		} catch (RestClientException e) {
			e.printStackTrace();
			Toast.makeText(this, ErrorMessages.format(this, null, e, false), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same as updateCustomerContact but for the order's project, saved through the customer cache
	 * under the order's customer uuid; failures are only printed.
	 */
	private void updateProjectContact() {
		if (contactEditViews.isEmpty()) {
			return;
		}
		ContactEditView contactView = contactEditViews.get(0);
		contactView.commit();
		Customer customer = core.client().getCustomerCache().getByUuid(jobOrder.getCustomerUuid());
		CustomerProject project = customer.getProjectByUuid(jobOrder.getCustomerProjectUuid());
		project.setJobContact(new Contact(contactView.getContact()));
		try {
			core.client().getCustomerCache().queueSaveProject(jobOrder.getCustomerUuid(), project);
			updateProjectContactButton.startAnimation(CommonAnimations.toGone(
					updateProjectContactButton, CommonAnimations.fadeOut(300)));
			contactView.clearDirty();
		} catch (RestClientException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as updateCustomerContact but for the order's asset; failures are only printed.
	 */
	private void updateAssetContact() {
		if (contactEditViews.isEmpty()) {
			return;
		}
		ContactEditView contactView = contactEditViews.get(0);
		contactView.commit();
		Asset asset = core.client().getAssetCache().getByUuid(jobOrder.getAssetUuid());
		asset.setJobContact(new Contact(contactView.getContact()));
		try {
			core.client().getAssetCache().queueSave(asset);
			updateAssetContactButton.startAnimation(CommonAnimations.toGone(
					updateAssetContactButton, CommonAnimations.fadeOut(300)));
			contactView.clearDirty();
		} catch (RestClientException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the job content of the shown specification, or null for a missing list, an empty
	 * list or a null entry. An index past the end is clamped to the last element and stored.
	 * Example: two specifications and index 5 give index 1; an empty list sets the index to -1 and
	 * returns null.
	 */
	private Job getCurrentJobSpecificationContent() {
		if (jobOrder.getJobSpecifications() == null) {
			return null;
		}
		// Assigning here changes which specification later calls show.
		if (jobOrder.getJobSpecifications().size() <= jobSpecificationIndex) {
			jobSpecificationIndex = jobOrder.getJobSpecifications().size() - 1;
		}
		if (jobSpecificationIndex < 0) {
			return null;
		}
		if (jobOrder.getJobSpecifications().get(jobSpecificationIndex) == null) {
			return null;
		}
		return jobOrder.getJobSpecifications().get(jobSpecificationIndex).getJobContent();
	}

	/**
	 * Returns through REQUEST_SELECT_CUSTOMER, so the edited customer is reapplied with
	 * setCustomer.
	 */
	private void editCustomer() {
		Intent intent = new Intent(this, CustomerEditActivity.class);
		intent.putExtra("customerUuid", jobOrder.getCustomerUuid());
		startActivityForResult(intent, REQUEST_SELECT_CUSTOMER);
	}

	private void editProject() {
		Intent intent = new Intent(this, CustomerProjectEditActivity.class);
		intent.putExtra("customerUuid", jobOrder.getCustomerUuid());
		intent.putExtra("customerProjectUuid", jobOrder.getCustomerProjectUuid());
		startActivityForResult(intent, REQUEST_SELECT_PROJECT);
	}

	private void editAsset() {
		Intent intent = new Intent(this, AssetEditActivity.class);
		intent.putExtra("assetUuid", jobOrder.getAssetUuid());
		startActivityForResult(intent, REQUEST_SELECT_ASSET);
	}

	//Update job specification index
	private void setupJobSpecificationView(int jobSpecificationIndex) {
        // Clamps the requested index into 0..size-1 and redraws with copyValues. Example: three
        // specifications and a request of 7 show index 2; a request of -1 shows index 0. With a
        // null list the index is stored as given and nothing is redrawn; with an empty list it
        // ends at -1.
        this.jobSpecificationIndex = jobSpecificationIndex;
        if (jobOrder.getJobSpecifications() == null) {
        	return;
        }
        if (this.jobSpecificationIndex >= jobOrder.getJobSpecifications().size()) {
        	this.jobSpecificationIndex = jobOrder.getJobSpecifications().size() - 1;
        }
        if (this.jobSpecificationIndex < 0 && jobOrder.getJobSpecifications().size() > 0) {
        	this.jobSpecificationIndex = 0;
        }
        if (this.jobSpecificationIndex < 0) {
        	return;
        }
        copyValues();
	}

	/**
	 * Opens the asset list in selection mode limited to assets usable as an object, passing the
	 * customer and project from the cache or, if not cached, from the order's stored values, plus
	 * the order's group.
	 */
	private void selectAsset() {
		if (core != null && core.service() != null &&
				core.client() != null && jobOrder != null) {
			Intent intent = new Intent(JobOrderEditActivity.this, AssetsActivity.class);
			if (jobOrder.getCustomerUuid() != null) {
				Customer customer = core.client().getCustomerCache().getByUuid(jobOrder.getCustomerUuid());
				if (customer != null) {
					intent.putExtra("customerUuid", customer.getUuid());
					intent.putExtra("customerName", customer.getName());
				} else if (jobOrder.getCustomerUuid() != null) {
					intent.putExtra("customerUuid", jobOrder.getCustomerUuid());
					intent.putExtra("customerName", jobOrder.getCustomerName());
				}
				if (jobOrder.getCustomerProjectUuid() != null) {
					CustomerProject project = customer != null ? customer.getProjectByUuid(
							jobOrder.getCustomerProjectUuid()) : null;
					if (project != null) {
						intent.putExtra("customerProjectUuid", project.getUuid());
						intent.putExtra("customerProjectName", project.getName());
					} else if (jobOrder.getCustomerProjectUuid() != null) {
						intent.putExtra("customerProjectUuid", jobOrder.getCustomerProjectUuid());
						intent.putExtra("customerProjectName", jobOrder.getCustomerProjectName());
					}
				}
			}
			if (jobOrder.getGroupId() != null) {
				intent.putExtra("groupId", jobOrder.getGroupId());				
			}
			intent.putExtra("select", true);
			intent.putExtra("onlyUsableAsObject", true);
			if (jobOrder.getGroupId() != null) {
				intent.putExtra("groupId", jobOrder.getGroupId());
			}
			startActivityForResult(intent, REQUEST_SELECT_ASSET);
		}
	}

	/**
	 * The result returns under REQUEST_SELECT_CUSTOMER; nothing opens until the service, client
	 * and order are available.
	 */
	private void selectCustomer() {
		if (core != null && core.service() != null &&
				core.client() != null && jobOrder != null) {
			Intent intent = new Intent(JobOrderEditActivity.this, CustomersActivity.class);
			intent.putExtra("select", true);
			startActivityForResult(intent, REQUEST_SELECT_CUSTOMER);
		}
	}

	/**
	 * Opens the customer screen in selection mode for the order's customer, taken from the cache
	 * or from the order's stored values; without a customer no customer extras are sent.
	 */
	private void selectProject() {
		if (core == null || core.service() == null || jobOrder == null) {
			return;
		}
		Customer customer = jobOrder.getCustomerUuid() != null ?
				core.client().getCustomerCache().getByUuid(jobOrder.getCustomerUuid()) :
					null;
		Intent intent = new Intent(JobOrderEditActivity.this, CustomerViewPagerActivity.class);
		if (customer != null) {
			intent.putExtra("customerUuid", customer.getUuid());
			intent.putExtra("customerName", customer.getName());
		} else if (jobOrder.getCustomerUuid() != null) {
			intent.putExtra("customerUuid", jobOrder.getCustomerUuid());
			intent.putExtra("customerName", jobOrder.getCustomerName());
		}
		intent.putExtra("select", true);
		startActivityForResult(intent, REQUEST_SELECT_PROJECT);
	}

	/**
	 * Sets visibility and content of every section from the model, permissions and configuration,
	 * then renders contacts, work items, resources, items, forms, title hint, edit buttons and
	 * documents, applies excluded fields and reruns the required check. It returns early without a
	 * client or an order.
	 */
	private void updateViews() {
		if (core == null || core.client() == null) {
			return;
		}
		if (jobOrder == null) {
			return;
		}
//		Set visibility of spinner
//		Show spinner as default, hide it if job order has only one job specification
		int spinnerFlag = View.VISIBLE;
		// The specification chooser appears only when there are two or more specifications.
		if(jobOrder != null && jobOrder.getJobSpecifications() != null &&
				jobOrder.getJobSpecifications().size() <= 1){
				spinnerFlag = View.GONE;
		}
		momentSpinnerLayout.setVisibility(spinnerFlag);
		User me = core != null && core.client() != null ? core.client().getMe() : null;
		JobSpecification specification = jobOrder != null && jobOrder.getJobSpecifications() != null &&
				jobOrder.getJobSpecifications().size() > jobSpecificationIndex && jobSpecificationIndex >= 0 ?
				jobOrder.getJobSpecifications().get(jobSpecificationIndex) : null;
		// With no specification at the current index, a new job owned by the current user is
		// wrapped in a new specification and appended; setupJobSpecificationView(0) then calls
		// copyValues, which calls updateViews again and finds it.
		if (specification == null) {
			Job newJob = new Job();
			if (me != null && me.getId() != null) {
				newJob.setCreatorId(me.getId());
			}
			specification = new JobSpecification();
			specification.setJobContent(newJob);
			jobOrder.getJobSpecifications().add(specification);
			jobSpecificationIndex = 0;
			setupJobSpecificationView(0);
		}
		Job job = specification != null ? specification.getJobContent() : null;
		if (job != null) {
			// The header follows the model's destinations, not the editors: "Route" for more than
			// one, otherwise the job location text.
			if (job.getDestinations() != null && job.getDestinations().size() > 1) {
				((TextView) findViewById(R.id.DestinationHeader)).setText(R.string.Route);
			} else {
				((TextView) findViewById(R.id.DestinationHeader)).setText(R.string.JobLocation);
			}
		}
		titleText.setHint(R.string.JobOrderTitleHint);
		descriptionText.setVisibility(View.VISIBLE);
		findViewById(R.id.DestinationLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.StartTimeRow).setVisibility(View.VISIBLE);
		findViewById(R.id.DurationRow).setVisibility(View.VISIBLE);
		findViewById(R.id.EndTimeRow).setVisibility(View.VISIBLE);
		// The group row shows when the user has create_orders in at least one group, unless the
		// user's primary group shares everything and itself grants create_orders. Example: such a
		// primary group hides the row even if other groups also allow ordering.
		findViewById(R.id.GroupRow).setVisibility(countGroupsWithCreateOrdersPermission() > 0 &&
				(me == null || me.getPrimaryGroupId() == null || !me.isShareAllWithPrimaryGroup() ||
				!core.service().hasGroupPermission(me.getPrimaryGroupId(), "create_orders")) ? View.VISIBLE : View.GONE);
		View assetRow = findViewById(R.id.AssetRow);
		// Needs view_assets overall and, when the order has a group, in that group too.
		assetRow.setVisibility(core.service() != null &&
				core.service().hasPermission("view_assets") &&
				(jobOrder.getGroupId() == null || core.service().hasGroupPermission(jobOrder.getGroupId(), "view_assets")) ?
				View.VISIBLE : View.GONE);
		orderedByRow.setVisibility(View.VISIBLE);
		findViewById(R.id.CustomerRow).setVisibility(
				jobOrder != null && (jobOrder.getGroupId() == null ||
					core.client().hasGroupPermission(jobOrder.getGroupId(), "view_customers"))
				? View.VISIBLE : View.GONE);
		findViewById(R.id.CustomerProjectRow).setVisibility(
				jobOrder != null && (jobOrder.getGroupId() == null ||
					core.client().hasGroupPermission(jobOrder.getGroupId(), "view_customers"))
				? View.VISIBLE : View.GONE);
		findViewById(R.id.ReferenceNoRow).setVisibility(
				jobOrder != null && jobOrder.getCustomerUuid() != null
				? View.VISIBLE : View.GONE);

		Group primaryGroup = me == null || me.getPrimaryGroupId() == null ? null :
				core.client().getGroupCache().getGroupById(me.getPrimaryGroupId());

		// With the primary group's asset_primary configuration the asset row moves to just before
		// the customer row.
		boolean moveAssetSelect = false;
		if (primaryGroup != null) {
			primaryGroup.configured("no_schedule");
			moveAssetSelect = primaryGroup.configured("asset_primary");
		}
		if (moveAssetSelect) {
			TableLayout tl = (TableLayout) assetRow.getParent();
			tl.removeView(assetRow);
			tl.addView(assetRow, tl.indexOfChild(findViewById(R.id.CustomerRow)));
		}
    	// With several specifications the start, duration and end rows move into the job section;
    	// each is inserted at position 0, in reverse, so they end up in start, duration, end
    	// order. Later passes take them out of the job section and put them back the same way.
    	if (jobOrder != null && jobOrder.getJobSpecifications() != null && jobOrder.getJobSpecifications().size() > 1) {
    		TableLayout tl = (TableLayout) startTimeRow.getParent();
    		tl.removeView(startTimeRow);
    		tl.removeView(durationTimeRow);
    		tl.removeView(endTimeRow);
    		jobGeneralLayout.addView(endTimeRow, 0);
    		jobGeneralLayout.addView(durationTimeRow, 0);
    		jobGeneralLayout.addView(startTimeRow, 0);
    	}
		// One destination gets no header, two get From/To at width 45, otherwise they are numbered
		// from 1 at width 15, or 25 once there are more than nine. Example: three destinations are
		// labelled "1", "2", "3".
		if (destinationEditViews.size() == 1) {
			destinationEditViews.get(0).setHeaderText("", 0);
		} else if (destinationEditViews.size() == 2) {
			destinationEditViews.get(0).setHeaderText(getString(R.string.From), 45);
			destinationEditViews.get(1).setHeaderText(getString(R.string.To), 45);
		} else {
			int n = 0;
			for (DestinationEditView dev : destinationEditViews) {
				dev.setHeaderText("" + (++n), destinationEditViews.size() > 9  ? 25 : 15);
			}
		}
		// The layout is refilled from the list on every pass, so list order is display order.
		destinationListLayout.removeAllViews();
		destinationListLayout.invalidate();
		for (int i = 0; i < destinationEditViews.size(); i++) {
			destinationEditViews.get(i).updateViews();
			destinationListLayout.addView(destinationEditViews.get(i));
		}
		destinationListLayout.invalidate();
		// Order-level custom fields are rendered into the view created in onCreate.
		if (jobOrder != null) {
			mCustomFieldEditView.renderCustomFields(jobOrder.getCustomFields());
		} else if (job != null) {
			mCustomFieldEditView.renderCustomFields(job.getCustomFields());
		}

		// The job group button appears only with the primary group's
		// set_group_from_jobspecification configuration and when the shown job has a group; an
		// uncached group shows "?".
		if (job != null && job.getGroupId() != null &&
				core.client().primaryGroupHasConfiguration("set_group_from_jobspecification")) {
			// If the primary group has set_group_from_jobspecification, show the job group when the job specification has a groupId
				findViewById(R.id.JobGroupButton).setVisibility(View.VISIBLE);
				Group jobGroup = core.client().getGroupCache().getGroupById(job.getGroupId());
				jobGroupButton.setText(jobGroup != null ? jobGroup.getName() : "?");
		}
		else {
			findViewById(R.id.JobGroupButton).setVisibility(View.GONE);
		}

		renderContacts();
		renderWorkItems(job);
		renderResources(job);
		renderItems(job);
		renderForms(job);
		renderTitleHint();
		renderEditButtons();
		renderDocuments();
		// The project's reference number becomes the hint, and checkRequiredFields accepts it as a
		// filled reference number.
		referenceNoText.setHint(jobOrder.getCustomerProjectReferenceNo());
		// Labels show when the label cache has entries, or when the order has a group and already
		// carries labels.
		labelsText.setVisibility(core != null && core.client() != null && (
				!core.client().getLabelCache().isEmpty() ||
					jobOrder == null || (jobOrder.getGroupId() != null &&
						jobOrder.getLabels() != null && !jobOrder.getLabels().isEmpty())
				) ? View.VISIBLE : View.GONE);
		// Exclusions run after the visibility settings above, so an excluded field is always
		// hidden; nothing here shows a field again.
		List<String> excludedFields = new ArrayList<>();
		if (jobOrder != null && jobOrder.getExcludedFields() != null) {
			excludedFields.addAll(jobOrder.getExcludedFields());
		}
		if (excludedFields.contains("title")) {
			titleText.setVisibility(View.GONE);
		}
		if (excludedFields.contains("labels")) {
			labelsText.setVisibility(View.GONE);
		}
		if (excludedFields.contains("description")) {
			descriptionText.setVisibility(View.GONE);
		}
		if (excludedFields.contains("work")) {
			findViewById(R.id.WorkLayout).setVisibility(View.GONE);
		}
		if (excludedFields.contains("time")) {
			findViewById(R.id.TimeLayout).setVisibility(View.GONE);
		}
		if (excludedFields.contains("startTime")) {
			findViewById(R.id.StartTimeRow).setVisibility(View.GONE);
		}
		if (excludedFields.contains("duration")) {
			findViewById(R.id.DurationRow).setVisibility(View.GONE);
		}
		if (excludedFields.contains("endTime")) {
			findViewById(R.id.EndTimeRow).setVisibility(View.GONE);
		}
		if (excludedFields.contains("group")) {
			findViewById(R.id.GroupRow).setVisibility(View.GONE);
		}
		if (excludedFields.contains("activity")) {
			if (findViewById(R.id.ActivityRow) != null) {
				findViewById(R.id.ActivityRow).setVisibility(View.GONE);
			}
			if (findViewById(R.id.ActivityButton) != null) {
				findViewById(R.id.ActivityButton).setVisibility(View.GONE);
			}
		}
		if (excludedFields.contains("asset")) {
			findViewById(R.id.AssetRow).setVisibility(View.GONE);
		}
		if (excludedFields.contains("customer")) {
			findViewById(R.id.CustomerRow).setVisibility(View.GONE);
		}
		if (excludedFields.contains("customerProject")) {
			findViewById(R.id.CustomerProjectRow).setVisibility(View.GONE);
		}
		if (excludedFields.contains("referenceNo")) {
			findViewById(R.id.ReferenceNoRow).setVisibility(View.GONE);
		}
		if (excludedFields.contains("destination")) {
			findViewById(R.id.DestinationLayout).setVisibility(View.GONE);
		}
		if (excludedFields.contains("resources")) {
			findViewById(R.id.ResourcesLayout).setVisibility(View.GONE);
		}
		if (excludedFields.contains("documents")) {
			findViewById(R.id.DocumentsLayout).setVisibility(View.GONE);
		}
		if (excludedFields.contains("contact")) {
			findViewById(R.id.contactLayout).setVisibility(View.GONE);
		}
		if (excludedFields.contains("workItems")) {
			workItemsLayout.setVisibility(View.GONE);
			addWorkItemButton.setVisibility(View.GONE);
		}
		if (excludedFields.contains("items")) {
			findViewById(R.id.ItemsLayout).setVisibility(View.GONE);
			addItemButton.setVisibility(View.GONE);
		}
		// The required check runs after visibility is final, since every rule skips hidden fields.
		checkRequiredFields();
		invalidateOptionsMenu();
		// An update-contact button shows only with a single contact editor that has been edited,
		// whose contact came from that source, and when the user may edit the source.
		updateCustomerContactButton.setVisibility(canEditCustomer && contactFromCustomer &&
				contactEditViews.size() == 1 && contactEditViews.get(0).isDirty() ? View.VISIBLE : View.GONE);
		updateProjectContactButton.setVisibility(canEditCustomer && contactFromProject &&
				contactEditViews.size() == 1 && contactEditViews.get(0).isDirty() ? View.VISIBLE : View.GONE);
		updateAssetContactButton.setVisibility(canEditAsset && contactFromAsset &&
				contactEditViews.size() == 1 && contactEditViews.get(0).isDirty() ? View.VISIBLE : View.GONE);
		// The update-location buttons follow the same idea for a single edited destination.
		if (destinationEditViews.size() == 1 && destinationEditViews.get(0).isDirty()) {
			updateCustomerLocationButton.setVisibility(canEditCustomer && locationFromCustomer ?
					View.VISIBLE : View.GONE);
			updateProjectLocationButton.setVisibility(canEditCustomer && locationFromProject ?
					View.VISIBLE : View.GONE);
			updateAssetLocationButton.setVisibility(canEditAsset && locationFromAsset ?
					View.VISIBLE : View.GONE);
		} else {
			updateCustomerLocationButton.setVisibility(View.GONE);
			updateProjectLocationButton.setVisibility(View.GONE);
			updateAssetLocationButton.setVisibility(View.GONE);
		}

		// Each destination editor gets the order's group, the service and its position before
		// refreshing.
		int i = 0;
		for (DestinationEditView dev : destinationEditViews) {
			if (jobOrder != null && jobOrder.getGroupId() != null) {
				dev.setGroupId(jobOrder.getGroupId());
			}
			if (core.service() != null) {
				dev.setCoreService(core.service());
			}
			dev.setIndex(i++);
			dev.updateViews();
		}

		// The activity button uses the stored name first, then the activity cache; "?" means no
		// service, "???" means not in the cache, and no activity leaves it empty.
		if (job != null) {
			if (job.getActivityId() == null) {
				activityButton.setText(null);
			} else if (job.getActivityName() != null) {
				activityButton.setText(job.getActivityName());
			} else {
				if (core == null || core.service() == null) {
					activityButton.setText("?");
				} else {
					Activity a = core.client().getActivityCache().getActivityById(job.getActivityId());
					activityButton.setText(a != null ? a.getName() : "???");
				}
			}
		}
	}

	/**
	 * Shows the extended title as a hint rather than as text. If the text equals the UnplannedWork
	 * string it is moved into the hint. If there is no extended title or a title is required, the
	 * plain hint is used. Otherwise text equal to the extended title is cleared and the hint shows
	 * it. Example: extended title "Repair 12" with the same text clears the field and hints
	 * "<JobTitleHint>: Repair 12".
	 */
	private void renderTitleHint() {
		String extTitle = jobOrder.getTitleExtended();
		if (extTitle != null) {
			extTitle = extTitle.trim();
		}
		// Compares with the exact text in the field, untrimmed.
		if (getString(R.string.UnplannedWork).equals(titleText.getText().toString())) {
			titleText.setText("");
			titleText.setHint(getString(R.string.JobTitleHint) + ": " + getString(R.string.UnplannedWork));
		} else if (jobOrder == null || extTitle == null || extTitle.length() <= 0 || (
				jobOrder.getRequiredFields() != null && jobOrder.getRequiredFields().contains("title"))) {
			titleText.setHint(R.string.JobTitleHint);
		} else {
			// Text differing from the extended title is kept; only the hint changes.
			if (titleText.getText().toString().trim().equals(extTitle)) {
				titleText.setText("");
			}
			titleText.setHint(getString(R.string.JobTitleHint) + ": " + jobOrder.getTitleExtended());
		}
	}

	/**
	 * Rebuilds one editor per contact, in list order; the header is plural for more than one
	 * contact. A null contact list leaves the existing editors in place.
	 */
	private void renderContacts() {
		if (jobOrder.getContacts() == null) {
			return;
		}
		contactsHeader.setText(jobOrder.getContacts().size() > 1 ? R.string.Contacts : R.string.JobContact);
		contactListLayout.removeAllViews();
		contactEditViews.clear();
		boolean isMain = true;
		for (Contact contact : jobOrder.getContacts()) {
			ContactEditView cev;
			cev = new ContactEditView(this);
			cev.setGroupId(jobOrder.getGroupId());
			cev.setCustomerId(jobOrder.getCustomerUuid());
			cev.setCustomerProjectId(jobOrder.getCustomerProjectUuid());
			cev.setAssetId(jobOrder.getAssetUuid());
			contactEditViewHelper.setContactRequestCodeForView(this, cev);
			// The first contact cannot be removed while any contact field is required; every later
			// contact always can.
			if (!isMain || jobOrder.getRequiredFields() == null ||
					(	!jobOrder.getRequiredFields().contains("contactName") &&
						!jobOrder.getRequiredFields().contains("contactPhoneNo") &&
						!jobOrder.getRequiredFields().contains("contactEmailAddress")		)
			) {
				cev.setOnRemoveListener(this);
			}
			cev.setContact(contact);
			cev.updateViews();
			contactEditViews.add(cev);
			contactListLayout.addView(cev);
			isMain = false;
		}
	}

	/**
	 * Rebuilds the work item editors from the job; the keyboard action of any editor adds a new
	 * item, so pressing enter moves on to a fresh line.
	 */
	private void renderWorkItems(final Job job) {
		workItemsLayout.removeAllViews();
		workItemEditViews.clear();
		if (job == null || job.getWorkItems() == null) {
			return;
		}
		for (WorkItem workItem : job.getWorkItems()) {
			WorkItemEditView view = new WorkItemEditView(this, workItem, job.getWorkItems());
			workItemsLayout.addView(view);
			workItemEditViews.add(view);
			// Returning true consumes the action, so the keyboard's default handling does not also
			// run.
			view.getEditText().setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					addWorkItemButton.performClick();
					return true;
				}
			});
		}
	}

	/**
	 * Resources are only edited for a job without an id; saved jobs and a missing client hide the
	 * section. allowSelf holds when a job without group was created by the current user, or the
	 * user may dispatch in the job's group.
	 */
	private void renderResources(final Job job) {
		if (job != null && job.getId() == null && core != null && core.client() != null) {
			User me = core.client().getMe();

			boolean allowSelf = (job.getGroupId() == null && me != null && me.getId().equals(job.getCreatorId())) ||
					core.service().hasGroupPermission(job.getGroupId(), "dispatch");

			Group jobOrderGroup = null;
			if (job.getGroupId() != null) {
				jobOrderGroup = core.client().getGroupCache().getGroupById(job.getGroupId());
			}
			// A job group configured with no_schedule hides all resource actions.
			boolean noSchedule = jobOrderGroup != null && jobOrderGroup.configured("no_schedule");

			View actions = findViewById(R.id.ResourceActionsLayout);
			if (noSchedule) {
				actions.setVisibility(View.GONE);
			} else {
				scheduleButton.setVisibility(allowSelf ? View.VISIBLE : View.GONE);
				addResourceButton.setVisibility(allowSelf ? View.VISIBLE : View.GONE);
				// "Schedule me" needs allowSelf or a self-scheduled job, the user not already a
				// resource, and, for a job with a group, the schedule_self permission there.
				scheduleMeButton.setVisibility(
						((allowSelf || job.isSelfScheduled()) && job.getResource(me) == null &&
								(job.getGroupId() == null || core.service().hasGroupPermission(job.getGroupId(), "schedule_self")))
								? View.VISIBLE : View.GONE
				);
				actions.setVisibility(
						(scheduleButton.getVisibility() == View.VISIBLE ||
						scheduleMeButton.getVisibility() == View.VISIBLE)
								? View.VISIBLE : View.GONE
				);
			}
			resourcesListLayout.setVisibility(View.VISIBLE);
			resourcesListLayout.removeAllViews();
			// Becomes true once any resource belongs to a user other than the current one.
			boolean anyOtherUser = false;
			if (job.getResources() != null) {
				for (final JobResource resource : job.getResources()) {
					anyOtherUser = anyOtherUser || resource.getUserId() != null &&
							!resource.getUserId().equals(me.getId());
					JobResourceView view = new JobResourceView(this, core, imageLoader, imageOptions,
							job, resource, null);
					view.setTag(resource);
					// Resources of a closed job get no context menu.
					if (job.getState() != WorkState.CLOSED) {
						registerForContextMenu(view);
					}
					view.getRemoveButton().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							job.getResources().remove(resource);
							renderResources(job);
						}
					});
					resourcesListLayout.addView(view);
				}
			}
			// The send-message switch is only meaningful when someone besides the current user is
			// scheduled; saveChanges ignores it while hidden.
			sendMessageCheckBox.setVisibility(anyOtherUser ? View.VISIBLE : View.GONE);
			UiUtils.setVisibilityFromOthers(findViewById(R.id.ResourcesLayout),
					new View[] { resourcesListLayout, actions });
		} else {
			findViewById(R.id.ResourcesLayout).setVisibility(View.GONE);
		}
	}

	/**
	 * No job or a null item list hides the section; an empty list keeps it visible with the
	 * add-item label, and a non-empty one switches the button to the edit-items label.
	 */
	private void renderItems(Job job) {
		if (job == null || job.getItems() == null) {
			itemsLayout.setVisibility(View.GONE);
			return;
		}
		itemsLayout.setVisibility(View.VISIBLE);
		itemsListLayout.removeAllViews();
		for (WorkReportItem item : job.getItems()) {
			itemsListLayout.addView(createItemView(job, item));
		}
        if (job.getItems().isEmpty()) {
            addItemButton.setText(R.string.AddItem);
        } else {
            addItemButton.setText(R.string.EditItems);
        }
	}

	/**
	 * Invoice amounts need the order group's invoiced_amounts permission and pricing needs the job
	 * group's pricing permission; both also require an invoiced job and a field not excluded on
	 * the job.
	 */
	private WorkReportItemView createItemView(final Job job, WorkReportItem item) {
		boolean workItems = job.isToBeInvoiced() && (jobOrder.getGroupId() == null || core.service().hasGroupPermission(jobOrder.getGroupId(), "invoiced_amounts")) &&
				(job.getExcludedFields() == null || !job.getExcludedFields().contains("invoicingAmounts"));
		boolean pricing = job.isToBeInvoiced() && (job.getGroupId() == null || core.service().hasGroupPermission(job.getGroupId(), "pricing")) &&
				(job.getExcludedFields() == null || !job.getExcludedFields().contains("pricing"));
		WorkReportItemView view = new WorkReportItemView(this, core, job, item,
				workItems, pricing, true);
		view.setOnItemDeletedListener(new WorkReportItemView.OnItemDeletedListener() {
			@Override
			public void onItemDeleted(WorkReportItem item) {
				renderItems(job);
			}
		});
		return view;
	}

	/**
	 * The forms section is always hidden.
	 */
	private void renderForms(Job job) {
		formsLayout.setVisibility(View.GONE);
	}

	/**
	 * Builds one form row: title, translated state with its timestamp, a tinted background for
	 * started forms, a delete button only for forms not yet created, and no fill-in button.
	 */
	private View createFormView(final Job job, final JobCustomForm jobForm) {
		View view = inflater.inflate(R.layout.form_list_item, null);
		((TextView) view.findViewById(R.id.titleText)).setText(jobForm.getTitle());
		CustomForm.State formState = null;
		String state = "";
		try {
			if (jobForm.getFormState() != null) {
				formState = CustomForm.State.valueOf(jobForm.getFormState());
			}
			// A form with no uuid but a template id is shown as published; any failure while
			// building the state text leaves it as built so far.
			state = Translations.formState(this, formState  != null ? formState : (
					jobForm.getFormUuid() == null && jobForm.getFormTemplateId() != null ?
							CustomForm.State.PUBLISHED : null));
			if (jobForm.getFormStateTimeStamp() != null) {
				state += " " + Formatting.date(jobForm.getFormStateTimeStamp(), new Date(), false);
			}
		} catch (Throwable e) {
		}
		((TextView) view.findViewById(R.id.stateText)).setText(state);
		if (CustomForm.State.STARTED.name().equals(jobForm.getFormState())) {
			view.setBackgroundColor(Color.argb(128, 227, 227, 161));
		}
		view.findViewById(R.id.innerLayout).setClickable(false);
		// Only forms that do not exist yet, with no uuid, can be deleted from the job.
		view.findViewById(R.id.deleteButton).setVisibility(jobForm.getFormUuid() != null ?
				View.GONE : View.VISIBLE);
		view.findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				job.getForms().remove(jobForm);
				renderForms(job);
			}
		});
		view.findViewById(R.id.fillInButton).setVisibility(View.GONE);
		return view;
	}

	/**
	 * The edit buttons use the same rules as canEditCustomer and canEditAsset in
	 * findAutoSetSources: admin permission, or creator plus create permission, in the object's
	 * group.
	 */
	private void renderEditButtons() {
		if (jobOrder == null || core.client() == null || core.client().getMe() == null) {
			return;
		}
		Customer customer = core.client().getCustomerCache().getByUuid(jobOrder.getCustomerUuid());
		Asset asset = core.client().getAssetCache().getByUuid(jobOrder.getAssetUuid());
		User me = core.client().getMe();
		// The project edit button follows the customer edit button and also needs a project on the
		// order.
		editCustomerButton.setVisibility(customer != null && (
				core.client().hasGroupPermission(customer.getGroupId(), "admin_customers") ||
				(me.getId().equals(customer.getCreatorId()) && core.client().hasGroupPermission(customer.getGroupId(), "create_customers"))) ?
						View.VISIBLE : View.GONE);
		editProjectButton.setVisibility(jobOrder.getCustomerProjectUuid() != null &&
				editCustomerButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
		editAssetButton.setVisibility(asset != null && (
				core.client().hasGroupPermission(asset.getGroupId(), "admin_assets") ||
				(me.getId().equals(asset.getCreatorId()) && core.client().hasGroupPermission(asset.getGroupId(), "create_assets"))) ?
						View.VISIBLE : View.GONE);
	}

	private void renderDocuments() {
		findViewById(R.id.DocumentsLayout).setVisibility(View.GONE);
	}

    /**
     * Fetches one order by id off the UI thread and redraws afterwards; on failure jobOrder stays
     * null and the form stays empty.
     */
    private class FetchJobOrderTask extends BackgroundTask {
		private long id;

		public FetchJobOrderTask(long id) {
			super(JobOrderEditActivity.this);
			this.id = id;
		}

		/**
		 * Assigns the activity's field directly from the background thread; errorMessage is the
		 * inherited field that BackgroundTask uses for reporting.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				jobOrder = jobOrderCache.fetch(id);
			} catch (Exception e) {
				Log.e("CDN.jobOrderDetails", "Failed to fetch jobOrder " + id, e);
				errorMessage = ErrorMessages.format(JobOrderEditActivity.this, null, e, false);
			}
			return null;
		}

		/**
		 * Redraws and stamps the fetch time whether or not the fetch succeeded.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			copyValues();
			fetchTimeStamp = System.currentTimeMillis();
		}
	}
	/**
	 * Creates an editor for the destination, or for a new empty one, and appends it to the editor
	 * list only; the caller must call updateViews to show it, and the job receives it at the next
	 * commitChanges.
	 */
	private DestinationEditView addDestination(Destination destination) {
		if (destination == null) {
			destination = new Destination();
		}
		DestinationEditView view = new DestinationEditView(this);
		view.setGroupId(jobOrder.getGroupId());
		view.setDestination(destination);
		// Destination work items show only when the work items section is visible and not excluded
		// on the order.
		view.setShowWorkItems(workItemsLayout.getVisibility() == View.VISIBLE && (
				jobOrder.getExcludedFields() == null ||
				!jobOrder.getExcludedFields().contains("workItems")
		));
		view.showSeparator(true);
		// A destination without a location gets an empty Location.
		if (destination.getLocation() == null) {
			view.setDestinationLocation(new Location());
		}
		view.setOnRemoveListener(this);
		// The shared watcher marks the form dirty and shows the update-location buttons on typing.
		view.getDestinationText().addTextChangedListener(dirtyDestinationTextWatcher);
		view.getDescriptionText().addTextChangedListener(dirtyDestinationTextWatcher);
		destinationEditViews.add(view);
		return view;
	}

	/**
	 * Applies preference defaults to a new order: the send-message switch, per-job tracking and
	 * reporting flags (each falling back to the job's current value) and an activity id if one is
	 * stored. It then sets the user's primary group and, with a templateId extra, builds the order
	 * from that template.
	 */
	private void loadDefaults() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		sendMessageCheckBox.setChecked(settings.getBoolean(
				"scheduleDefault_sendMessage", true));
		if (jobOrder != null && jobOrder.getJobSpecifications() != null) {
			for (JobSpecification specification : jobOrder.getJobSpecifications()) {
				if (specification != null && specification.getJobContent() != null) {
					Job j = specification.getJobContent();
					j.setStateTracked(settings.getBoolean(
							"missionDefault_stateTracked", j.isStateTracked()));
					j.setTransitStatesUsed(settings.getBoolean(
							"missionDefault_transitStatesUsed", j.isTransitStatesUsed()));
					j.setSelfScheduled(settings.getBoolean(
							"missionDefault_selfScheduled", j.isSelfScheduled()));
					j.setAutoAddResources(settings.getBoolean(
							"missionDefault_autoAddResources", j.isAutoAddResources()));
					j.setToBeReported(settings.getBoolean(
							"missionDefault_toBeReported", j.isToBeReported()));
					j.setMultipleReports(settings.getBoolean(
							"missionDefault_multipleReports", j.isMultipleReports()));
					// The activity default applies only when the preference key exists; otherwise
					// the job keeps its own.
					if (settings.contains("missionDefault_activityId")) {
						j.setActivityId(settings.getLong(
								"missionDefault_activityId", -1));
					}
				}
			}
		}

		// The primary group is applied when the user has none or has create_orders in it.
		if (core != null && core.service() != null && core.client().getMe() != null &&
				(core.client().getMe().getPrimaryGroupId() == null || (
				core.client().getMe().getPrimaryGroupId() != null &&
				core.service().hasGroupPermission(core.client().getMe().getPrimaryGroupId(),
						"create_orders")))) { // When a JobOrder is created
			User me = core.client().getMe();
			jobOrder.setGroupId(me.getPrimaryGroupId());
			// The job flags above were applied to the order that existed before; a template order
			// replaces it here.
			if (getIntent().hasExtra("templateId")) {
				JobOrder jobOrderTemplate = jobOrderCache.getTemplateById(getIntent().getLongExtra("templateId", -1L));
				if (jobOrderTemplate == null) {
					jobOrderTemplate = jobOrderCache.getById(getIntent().getLongExtra("templateId", -1L));
				}
				if (jobOrderTemplate != null) {
					Log.i("CDN.jobOrderDetails", "Using template " + jobOrderTemplate.getTitleExtended());
					JobOrderFactory factory = new JobOrderFactory(core.client());
					jobOrder = factory.createJobOrderFromTemplate(jobOrderTemplate);
					Group primaryGroup = core.client().getPrimaryGroup();
					// With force_select_group, a required group equal to the template's own group
					// is cleared so the user must pick one; otherwise a primary group valid for
					// the order's group replaces it.
					if (primaryGroup != null && primaryGroup.configured("force_select_group") &&
							jobOrder.getId() == null &&
							jobOrder.getRequiredFields() != null && jobOrder.getRequiredFields().contains("group") &&
							jobOrder.getGroupId() != null && jobOrder.getGroupId().equals(jobOrderTemplate.getGroupId())) {
						jobOrder.setGroupId(null);
					} else if (primaryGroup != null && jobOrder.getGroupId() != null &&
							core.client().getGroupCache().isEntityGroupValidForGroup(jobOrder.getGroupId(), primaryGroup.getId())) {
						jobOrder.setGroupId(primaryGroup.getId());
					}			
				} else {
					Log.e("CDN.jobOrderDetails", "JobOrder template " + getIntent().getLongExtra("templateId", -1L)
							+ " not found in cache!");
				}
			}
		}
		copyValues();
	}

	/**
	 * Counts groups in which the user has create_orders; without a client the count is 0.
	 */
	private int countGroupsWithCreateOrdersPermission() {
		int count = 0;
		if (core != null && core.client() != null) {
			for (Group g : core.client().getGroupCache().getGroups()) {
				if (core.service().hasGroupPermission(g.getId(), "create_orders")) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Writes widget values into the model; the argument, when true, leaves destination editors
	 * with no value out of the job.
	 */
	private void commitChanges(boolean checkEmptyContacts) {
		if (jobOrder == null) {
			return;
		}
		// An order not yet saved is always written in the published state.
		if (jobOrder.getId() == null) {
			jobOrder.setState(JobOrder.State.PUBLISHED);
		}
		if (titleText.getVisibility() == View.VISIBLE){
			// Empty title text leaves the previous title in place.
			if (titleText.getText().length() > 0) {
				jobOrder.setTitle(titleText.getText().toString());
			}
			// A title equal to the generated title is stored as null, so the generated one is not
			// saved as literal text.
			if (jobOrder.getTitle() != null && jobOrder.getTitle().equals(jobOrder.createTitle())) {
				jobOrder.setTitle(null);
			}
			// Labels are split on commas with surrounding spaces and written only while the title
			// field is shown. Example: "a, b ,c" becomes [a, b, c]; empty text becomes a single
			// empty string.
			jobOrder.setLabels(Arrays.asList(labelsText.getText().toString().split("\\s*,\\s*")));
		}
		Job job = getCurrentJobSpecificationContent();
		if (job != null) {
			// An empty description is stored as null.
			job.setDescription(descriptionText.length() > 0 ? descriptionText.getText().toString() : null);
			if (job.getDestinations() == null) {
				job.setDestinations(new ArrayList<Destination>());
			}
			// The job's destinations are rebuilt from the editors in order; an empty result is
			// stored as null.
			job.getDestinations().clear();
			for (DestinationEditView dev : destinationEditViews) {
				dev.commit();
				if (checkEmptyContacts && !dev.hasValue()) {
					continue;
				}
				job.addDestination(dev.getDestination());
			}
			if (job.getDestinations().isEmpty()) {
				job.setDestinations(null);
			}
			// Job-level custom fields come from jobCustomFieldsLayout; order-level ones from
			// customFieldsLayout below.
			mCustomFieldEditView.commitCustomFields(job.getCustomFields(), jobCustomFieldsLayout);
		}
		for (ContactEditView view : contactEditViews) {
			view.commit();
		}
		// Every child of the items layout is cast to WorkReportItemView, so only item views may be
		// added there.
		for (int i = 0; i < itemsListLayout.getChildCount(); i++) {
			WorkReportItemView view = (WorkReportItemView) itemsListLayout.getChildAt(i);
			view.commitChanges();
		}
		mCustomFieldEditView.commitCustomFields(jobOrder.getCustomFields(), customFieldsLayout);
		for (WorkItemEditView view : workItemEditViews) {
			view.commit();
		}
		// The reference number is written to both the order and the shown job, and only while its
		// row is visible.
		if (referenceNoRow.getVisibility() == View.VISIBLE) {
			jobOrder.setReferenceNo(referenceNoText.length() > 0 ? referenceNoText.getText().toString() : null);
			if (job != null) {
				job.setReferenceNo(referenceNoText.length() > 0 ? referenceNoText.getText().toString() : null);
			}
		}
	}

	/**
	 * Pushes the model into the widgets and then calls updateViews. The destination editors are
	 * rebuilt as new objects, so their dirty state starts over each time.
	 */
	private void copyValues() {
		if (jobOrder != null) {
			if (jobOrder.getId() == null) {
				getActionBar().setTitle(R.string.NewJobOrder);
			} else {
				getActionBar().setTitle(jobOrder.getTitleExtended());
			}
			// Any index other than the list size is used as is; an index equal to the size yields
			// no specification.
			JobSpecification specification = jobOrder.getJobSpecifications() != null &&
					jobOrder.getJobSpecifications().size() != jobSpecificationIndex ?
					jobOrder.getJobSpecifications().get(jobSpecificationIndex) : null;
			Job job = specification != null ? specification.getJobContent() : null;
			if (job != null) {
				if (job.getGroupId() == null) {
					jobGroupButton.setText(R.string.NoneSelection);
				} else if(core == null || core.client() == null){
					jobGroupButton.setText("?");
				} else {
					Group newGroup = core.client().getGroupCache().getGroupById(job.getGroupId());
					// A job group missing from the cache is replaced in the model by the order's
					// group, so drawing can change the job.
					if(newGroup == null){
						job.setGroupId(jobOrder.getGroupId());
						newGroup = core.client().getGroupCache().getGroupById(job.getGroupId());
					}
					jobGroupButton.setText(newGroup != null ? newGroup.getName() : "?");
				}
				if (job.getDescription() == null || job.getDescription().length() <= 0) {
					descriptionText.setText("");
				} else {
					descriptionText.setText(job.getDescription());
				}
				if (job.getStartTime() != null) {
					if(!job.isAllDay()){
						startTimeButton.setText(Formatting.date(job.getStartTime(), job.getStartTime(), false));
					} else {
						startTimeButton.setText("");
					}
				} else {
					startTimeButton.setText("");
				}
				if(job.getDuration() > 0){
					durationButton.setText(formatHours(job.getDuration()));
				} else {
					durationButton.setText("");
				}
				if (job.getEndTime() != null) {
					if(!job.isAllDay()){
						endTimeButton.setText(Formatting.date(job.getEndTime(), job.getEndTime(), false));
					} else {
						endTimeButton.setText("");
					}
				} else {
					endTimeButton.setText("");
				}
				// The editors wrap the job's own Destination objects, so their commit writes into
				// those objects.
				if (job.getDestinations() != null) {
					destinationEditViews.clear();
					for (Destination dest : job.getDestinations()) {
						DestinationEditView view = new DestinationEditView(this);
						view.setGroupId(jobOrder.getGroupId());
						view.setDestination(dest);
						view.setOnRemoveListener(this);
						view.getDestinationText().addTextChangedListener(dirtyDestinationTextWatcher);
						view.getDescriptionText().addTextChangedListener(dirtyDestinationTextWatcher);
						destinationEditViews.add(view);
					}
				} else {
					destinationEditViews.clear();
				}
				// Untitled specifications are shown as the JobSpecification string plus their
				// 1-based position.
				momentSpinner.setText(specification.getTitle() != null && !specification.getTitle().isEmpty() ?
						specification.getTitle() : getString(R.string.JobSpecification) + " " + (this.jobSpecificationIndex + 1));
				// Shows the 1-based position and the total. Example: the second of three reads
				// "2(3)".
				momentCountLabel.setText((jobOrder.getJobSpecifications().indexOf(specification) + 1) + "("+ jobOrder.getJobSpecifications().size()+")");
			}

			titleText.setText(jobOrder.getTitle());
			// Text in the field is kept when the model has no reference number.
			if (jobOrder.getReferenceNo() != null) {
				referenceNoText.setText(jobOrder.getReferenceNo());
			}
			// Without a group the labels adapter and text stay as they were.
			if (jobOrder.getGroupId() != null) {
				labelsText.setAdapter(CommonViews.createLabelsAdapter(this, jobOrder.getGroupId()));
				labelsText.setText(jobOrder.getLabels() != null ? Formatting.join(
						jobOrder.getLabels(), ", ") : "");
			}
			if (jobOrder.getGroupId() == null) {
				groupButton.setText(R.string.NoneSelection);
			} else {
				if(core == null || core.client() == null){
					groupButton.setText("?");
				} else {
					Group group = core.client().getGroupCache().getGroupById(jobOrder.getGroupId());
					groupButton.setText(group != null ? group.getName() : "?");
				}
			}

			if (jobOrder.getAssetId() == null) {
				assetButton.setText(R.string.NoneSelection);
			} else {
				if(core == null || core.client() == null){
					assetButton.setText("?");
				} else {
					Asset asset = core.client().getAssetCache().getById(jobOrder.getAssetId());
					assetButton.setText(asset != null ? asset.getName() : "?");
				}
			}
			renderOrderedBy();
			// The stored customer name is preferred; the cache is asked only when it is empty.
			if(jobOrder.getCustomerId() == null){
				customerButton.setText(R.string.NoneSelection);
			} else{
				if((jobOrder.getCustomerName()) != null && (jobOrder.getCustomerName().length() > 0)){
					customerButton.setText(jobOrder.getCustomerName());
				} else {
					if(core == null || core.client() == null){
						customerButton.setText("?");
					} else{
						Customer customer = core.client().getCustomerCache().getById(jobOrder.getCustomerId());		
						customerButton.setText(customer != null ? customer.getName() : "?");
					}
				}
			}
			if(jobOrder.getCustomerProjectId() == null){
				customerProjectButton.setText(R.string.NoneSelection);
			} else {
				if((jobOrder.getCustomerProjectName()) != null && (jobOrder.getCustomerProjectName().length() > 0)){
					customerProjectButton.setText(jobOrder.getCustomerProjectName());
				} else {
					if(core == null || core.client() == null){
						customerProjectButton.setText("?");
					} else {
						CustomerProject project = core.client().getCustomerCache().getById(jobOrder.getCustomerId()).getProjectById(jobOrder.getCustomerProjectId());
						customerProjectButton.setText(project.getName());
					}
				}
			}
			if (jobOrder.getStartDate() != null) {
				deliveryDateButton.setText(Formatting.datePart(jobOrder.getStartDate(), null));
			} else {
				deliveryDateButton.setText("");
			}
		}
		updateViews();
	}

	/**
	 * Shows the orderer, or the creator in gray when no orderer is set; names fall back from the
	 * long name to the short name to "?". With neither id the button keeps its text.
	 */
	private void renderOrderedBy() {
		Long id = jobOrder.getOrdererId();
		// A null orderer means the creator is shown in its place.
		boolean creatorShown = id == null;
		if (creatorShown) {
			id = jobOrder.getCreatorId();
			orderedByButton.setTextColor(Color.GRAY);			
		} else {
			orderedByButton.setTextColor(Color.BLACK);
		}
		if (id != null) {
			core.client().getUserCache().getUserList();
			String name = core.client().getUserCache().longName(id);
			// "?" from the user cache counts as no name, the same as null or empty.
			if (name == null || name.length() <= 0 || "?".equals(name)) {
				CharSequence orderer = core.client().getUserCache().shortName(id);
				name = orderer != null && orderer.length() > 0 && !"?".equals(orderer) ?
						orderer.toString() : "?";
			}
			orderedByButton.setText(name);
		}
	}

	/**
	 * Always appends a unit word, "hour" for exactly 60 minutes and "hours" otherwise; the
	 * duration dialog adds none when the text has a colon.
	 */
	private String formatHours(int minutes) {
		String str = Formatting.durationMinutes(minutes) + " ";
		return minutes == 60 ? str + getString(R.string.hour) : str + getString(R.string.hours);
	}

	/**
	 * Switching assets first clears order custom fields that hold values of the previous asset.
	 * The new asset then supplies customer and project (from the cache, else from the asset's own
	 * copies), labels and custom fields, and the contact, sources and screen are updated.
	 */
	private void setAsset(Asset asset) {
		if (jobOrder.getAssetUuid() != null && (asset == null ||
				!jobOrder.getAssetUuid().equals(asset.getUuid()))) {
			Asset oldAsset = core.client().getAssetCache().getByUuid(
					jobOrder.getAssetUuid());
			if (oldAsset != null) {
				unsetCustomFields(oldAsset.getCustomFields());
			}
		}
		// A null asset only clears the asset; customer and project stay.
		jobOrder.setAsset(asset);
		if (asset != null) {
			if (asset.getCustomerUuid() != null) {
				// An asset of another customer also drops the order's project before the customer
				// is replaced.
				if (!asset.getCustomerUuid().equals(jobOrder.getCustomerUuid())) {
					jobOrder.setCustomerProject(null);
				}
				Customer customer = core.client().getCustomerCache().getByUuid(
						asset.getCustomerUuid());
				if (customer != null) {
					jobOrder.setCustomer(customer);
				} else {
					jobOrder.setCustomerId(asset.getCustomerId());
					jobOrder.setCustomerUuid(asset.getCustomerUuid());
					jobOrder.setCustomerName(asset.getCustomerName());
					jobOrder.setCustomerNo(asset.getCustomerNo());
					jobOrder.setCustomerNoText(asset.getCustomerNoText());
				}
			}
			// The project lookup goes through the SQLite customer cache; an uncached project is
			// filled from the asset's stored project values.
			if (asset.getCustomerProjectUuid() != null) {
				CustomerProject project = ((CustomerSqliteCache)core.client().getCustomerCache()).getCustomerProjectByUuid(
						asset.getCustomerProjectUuid());
				if (project != null) {
					jobOrder.setCustomerProject(project);
				} else {
					jobOrder.setCustomerProjectId(asset.getCustomerProjectId());
					jobOrder.setCustomerProjectUuid(asset.getCustomerProjectUuid());
					jobOrder.setCustomerProjectName(asset.getCustomerProjectName());
					jobOrder.setCustomerProjectNo(asset.getCustomerProjectNo());
				}
			}
			autoSetLabels(asset.getLabels());
			autoSetCustomFields(asset.getCustomFields());
		}
		autoSetContact();
		findAutoSetSources();
		updateViews();
	}

	/**
	 * Appends each label not already in the text, comma separated with a trailing ", ". Example:
	 * text "a" and labels ["b"] give "a, b, ".
	 */
	private void autoSetLabels(List<String> labels) {
		if (labels == null) {
			return;
		}
		for (String label : labels) {
			// A plain substring test: an existing label "ab" stops "a" from being added.
			if (!labelsText.getText().toString().contains(label)) {
				labelsText.append((labelsText.length() > 0 &&
						!labelsText.getText().toString().endsWith(", ") ?
						", " : "") + label + ", ");
			}
		}
	}

	/**
	 * Fills same-named order fields only when they are empty or "false", as an unticked checkbox
	 * is; set values are kept. Example: source "yes" replaces "false" but not "no".
	 */
	private void autoSetCustomFields(List<CustomField> customFields) {
		if (customFields == null || jobOrder.getCustomFields() == null) {
			return;
		}
		for (CustomField f : customFields) {
			for (CustomField f2 : jobOrder.getCustomFields()) {
				if (f2.getName() == null || !f2.getName().equals(f.getName())) {
					continue;
				}
				if (f2.getValue() == null || f2.getValue().length() == 0 ||
						"false".equals(f2.getValue())) {// f2 empty or false when/if it is a checkbox
					f2.setValue(f.getValue());
				}
			}
		}
	}

	/**
	 * Clears every order field whose value equals any value of the old source, whatever the field
	 * name.
	 */
	private void unsetCustomFields(List<CustomField> customFields) {
		if (customFields == null || jobOrder.getCustomFields() == null) {
			return;
		}
		for (CustomField f : customFields) {
			for (CustomField f2 : jobOrder.getCustomFields()) {
				if (f2.getValue() != null && f2.getValue().equals(f.getValue())) {
					f2.setValue(null);
				}
			}
		}
	}

	private void autoSetDestination() {
	}

	/**
	 * Sets or clears the project, shows it as "number name" when it has a number, merges its
	 * labels, then updates contact, currency, sources and screen.
	 */
	private void setCustomerProject(CustomerProject proj) {
		jobOrder.setCustomerProject(proj);
		if (proj != null) {
			customerProjectButton.setText((proj.getProjectNo() != null ? proj.getProjectNo() +
					" " : "") + proj.getName());
			autoSetLabels(proj.getLabels());
		} else {
			customerProjectButton.setText(R.string.NoneSelection2);
		}
		autoSetDestination();
		autoSetContact();
		autoSetCurrency();
		findAutoSetSources();
		updateViews();
	}

	/**
	 * Currency precedence: project, then customer, then the order's group or the primary group
	 * default; with none of them the currency is unchanged. Every item of every specification then
	 * gets the order's currency.
	 */
	private void autoSetCurrency(){
		Group group = jobOrder.getGroupId() != null ? core.client().getGroupCache().getGroupById(jobOrder.getGroupId()) : core.client().getPrimaryGroup();
		Customer customer = core.client().getCustomerCache().getByUuid(jobOrder.getCustomerUuid());
		CustomerProject proj = customer != null ? customer.getProjectByUuid(jobOrder.getCustomerProjectUuid()) : null;
		if(proj != null && proj.getCurrency() != null){
			jobOrder.setCurrency(proj.getCurrency());
		} else if(customer != null && customer.getCurrency() != null){
			jobOrder.setCurrency(customer.getCurrency());
		} else if(group != null && group.getDefaultCurrency() != null){
			jobOrder.setCurrency(group.getDefaultCurrency());
		}
		if(jobOrder != null && jobOrder.getJobSpecifications() != null){
			for(JobSpecification spec : jobOrder.getJobSpecifications()){
				if(spec != null && spec.getJobContent() != null){
					Job job = spec.getJobContent();
					if(job.getItems() != null){
						for (WorkReportItem item : job.getItems()){
							item.setCurrency(jobOrder.getCurrency());
						}
					}
				}
			}
		}
	}

	/**
	 * Derives the contact from the asset, then the project, then the customer, taking the first
	 * with a job contact; with more than one contact nothing happens.
	 */
	private void autoSetContact() {
		if (jobOrder.getContacts() == null) {
			jobOrder.setContacts(new ArrayList<Contact>());
		}
		// Several contacts means the user has built a list, which is left alone.
		if (jobOrder.getContacts().size() > 1) {
			return;
		}
		Customer c = core.client().getCustomerCache().getByUuid(jobOrder.getCustomerUuid());
		CustomerProject p = c != null ? c.getProjectByUuid(jobOrder.getCustomerProjectUuid()) : null;
		Asset a = core.client().getAssetCache().getByUuid(jobOrder.getAssetUuid());
		// Stores the source's Contact object itself, unlike askSetDerivedContact which stores a
		// copy.
		Contact newContact = a != null && a.getJobContact() != null ? a.getJobContact() : (
				p != null && p.getJobContact() != null ? p.getJobContact() : (
				c != null && c.getJobContact() != null ? c.getJobContact() : null ));
		if (newContact != null) {
			// Replaces without asking when the contact was derived before, there are no editors,
			// or the first editor is empty.
			if (contactAutoSet || contactEditViews.isEmpty() ||
					(!contactEditViews.isEmpty() && !contactEditViews.get(0).hasValue())) {
				jobOrder.getContacts().add(0, newContact);
				// With exactly two entries after the insert, the one that was first is dropped, so
				// the derived contact replaces it.
				if (jobOrder.getContacts().size() == 2) {
					jobOrder.getContacts().remove(1);
				}
				renderContacts();
				contactAutoSet = true;
			} else if (!contactsMatch(jobOrder.getContact(), newContact)) {
				// A typed contact that differs from the source triggers the throttled question.
				askSetDerivedContact(R.string.ResetJobContact, newContact);
			}
		} else if (contactAutoSet) {
			// With no source contact, a derived contact is removed.
			jobOrder.getContacts().clear();
			renderContacts();
		}
	}

	/**
	 * Null on either side never matches; name, email and phone must be equal, with null equal only
	 * to null. Example: both names null and equal email and phone match.
	 */
	private boolean contactsMatch(Contact contact1, Contact contact2) {
		if (contact1 == null || contact2 == null) {
			return false;
		}
		// Each field fails on differing values or when exactly one side is null.
		if ((contact1.getName() != null && !contact1.getName().equals(contact2.getName())) ||
				(contact1.getName() == null && contact2.getName() != null) ||
				(contact1.getEmailAddress() != null && !contact1.getEmailAddress().equals(
						contact2.getEmailAddress())) ||
				(contact1.getEmailAddress() == null && contact2.getEmailAddress() != null) ||
				(contact1.getPhoneNo() != null && !contact1.getPhoneNo().equals(contact2.getPhoneNo())) ||
				(contact1.getPhoneNo() == null && contact2.getPhoneNo() != null)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Compares a destination's place name and description with a location and description; null
	 * destination never matches.
	 */
	private boolean destinationsMatch(Destination destination, Location location, String locationDescription) {
		if (destination == null) {
			return false;
		}
		// A place name on the destination is only compared when the other location is non-null; a
		// missing place name fails only when the other side has one.
		if ((destination.getLocation() != null && destination.getLocation().getPlaceName() != null &&
				location != null && !destination.getLocation().getPlaceName().equals(
				location.getPlaceName())) || (
				(destination.getLocation() == null || destination.getLocation().getPlaceName() == null) &&
				location != null && location.getPlaceName() != null)) {
			return false;
		}
		// Descriptions must be equal, with null equal only to null.
		if ((destination.getLocationDescription() != null && !destination.getLocationDescription().equals(
				locationDescription)) || (destination.getLocationDescription() == null &&
				locationDescription != null)) {
			return false;
		}
		return true;
	}

	/**
	 * Recomputes which source the current contact and single destination match, and whether the
	 * user may edit customer and asset; updateViews uses these to show the update buttons.
	 */
	private void findAutoSetSources() {
		if (jobOrder == null || core.client() == null) {
			return;
		}
		User me = core.client().getMe();
		if (me == null) {
			return;
		}
		// Every flag is reset first, so afterwards contactAutoSet means the current contact equals
		// a source contact.
		contactAutoSet = false;
		contactFromCustomer = false;
		contactFromProject = false;
		contactFromAsset = false;
		locationFromCustomer = false;
		locationFromProject = false;
		locationFromAsset = false;
		Customer c = core.client().getCustomerCache().getByUuid(jobOrder.getCustomerUuid());
		CustomerProject p = c != null ? c.getProjectByUuid(jobOrder.getCustomerProjectUuid()) : null;
		Asset a = core.client().getAssetCache().getByUuid(jobOrder.getAssetUuid());
		if (c != null && contactsMatch(jobOrder.getContact(), c.getJobContact())) {
			contactAutoSet = true;
			contactFromCustomer = true;
		}
		if (p != null && contactsMatch(jobOrder.getContact(), p.getJobContact())) {
			contactAutoSet = true;
			contactFromProject = true;
		}
		if (a != null && contactsMatch(jobOrder.getContact(), a.getJobContact())) {
			contactAutoSet = true;
			contactFromAsset = true;
		}
		// Only specifications with exactly one destination are compared; any one that matches sets
		// the flag.
		if (jobOrder.getJobSpecifications() != null) {
			for (JobSpecification specification : jobOrder.getJobSpecifications()) {
				if (specification != null && specification.getJobContent() != null) {
					Job job = specification.getJobContent();
					if (job.getDestinations() == null || job.getDestinations().size() != 1) {
						continue;
					}
					Destination destination = job.getDestinations().get(0);
					if (c != null && destinationsMatch(destination, c.getLocation(), c.getLocationDescription())) {
						locationFromCustomer = true;
					}
					if (p != null && destinationsMatch(destination, p.getLocation(), p.getLocationDescription())) {	
						locationFromProject = true;
					}
					if (a != null && destinationsMatch(destination, a.getLocation(), a.getLocationDescription())) {
						locationFromAsset = true;
					}
				}
			}
		}
		// Same permission rules as renderEditButtons.
		canEditCustomer = false;
		canEditAsset = false;
		if (c != null && (
				core.client().hasGroupPermission(c.getGroupId(), "admin_customers") ||
				(me.getId() != null && me.getId().equals(c.getCreatorId()) &&
				core.client().hasGroupPermission(c.getGroupId(), "create_customers")))) {
			canEditCustomer = true;
		}
		if (a != null && (core.client().hasGroupPermission(a.getGroupId(), "admin_assets") ||
				(me.getId() != null && me.getId().equals(a.getCreatorId()) &&
				core.client().hasGroupPermission(a.getGroupId(), "create_assets")))) {
			canEditAsset = true;
		}
	}

	/**
	 * Switching customers first clears custom fields holding values of the previous customer, may
	 * drop an asset belonging to another customer, then applies the new customer's labels and
	 * custom fields and updates contact, currency, sources and screen.
	 */
	private void setCustomer(Customer customer) {
		if (jobOrder.getCustomerUuid() != null && (customer == null ||
				!jobOrder.getCustomerUuid().equals(customer.getUuid()))) {
			Customer oldCustomer = core.client().getCustomerCache().getByUuid(jobOrder.getCustomerUuid());
			if (oldCustomer != null) {
				unsetCustomFields(oldCustomer.getCustomFields());
			}
		}
		User me = core.client().getMe();
		// Uses the user's primary group, or the order's group when the user has none.
		Group primaryGroup = me != null && me.getPrimaryGroupId() != null ?
				core.client().getGroupCache().getGroupById(me.getPrimaryGroupId()) :
				core.client().getGroupCache().getGroupById(jobOrder.getGroupId());
		// With asset_primary the asset is kept; otherwise an asset tied to a different customer,
		// or to any customer when clearing, is removed.
		if (jobOrder.getAssetUuid() != null && primaryGroup != null &&
				!primaryGroup.configured("asset_primary")) {
			Asset asset = core.client().getAssetCache().getByUuid(jobOrder.getAssetUuid());
			if (asset != null && asset.getCustomerUuid() != null && (
					customer == null ||
					(customer != null && !customer.getUuid().equals(asset.getCustomerUuid()))
			)) {
				jobOrder.setAsset(null);
				assetButton.setText(R.string.NoneSelection2);
			}
		}
		// A null customer clears it and shows the plain none text.
		jobOrder.setCustomer(customer);
		if (customer != null) {
			customerButton.setText(customer.getName());
			autoSetLabels(customer.getLabels());
			autoSetCustomFields(customer.getCustomFields());
		} else {
			customerButton.setText(R.string.NoneSelection);
		}
		autoSetDestination();
		autoSetContact();
		autoSetCurrency();
		findAutoSetSources();
		updateViews();
	}

	/**
	 * Save checks destinations (geocoding if needed) before saving and closing; Up asks about
	 * unsaved changes first.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SAVE:
				// A false result means the save, if any, happens later from the geocoding task or
				// the dialog.
				if (checkDestinationsBeforeSave(true, true)) {
					saveChanges(true);
				}
				return true;
			case android.R.id.home:
				if (isDirty()) {
					askSaveChanges(true);
				} else {
					finish();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * Builds a label adapter from every non-blank label in the cache and sets the comma tokenizer
	 * and click dropdown; each call appends to labels again.
	 */
	private void setupLabelsView() {
		for (Label label : core.client().getLabelCache().getLabels()) {
			if (label.getLabel() != null && label.getLabel().trim().length() > 0) {
				labels.add(label.getLabel());
			}
		}
		labelsText.setAdapter(new ArrayAdapter<String>(
				this, android.R.layout.simple_list_item_1, labels));
		labelsText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		labelsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (labelsText.getAdapter() != null) {
					labelsText.showDropDown();
				}
			}
		});
	}

	/**
	 * When the request coded 180 is granted and there is a single contact editor, its contact
	 * picker is opened.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 180:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (contactEditViews.size() == 1) {
						contactEditViews.get(0).selectContact();
					}
				}
				break;
		}
	}

	/**
	 * Contact request codes are routed to the helper first; the other results update customer,
	 * project, asset, destination asset, resources or items, and most then mark the form dirty
	 * after a delay.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (contactEditViewHelper.isContactRequestCode(requestCode)) {
			contactEditViewHelper.bindingContactResultToView(requestCode, resultCode, data);
		} else if (resultCode == RESULT_OK && requestCode == REQUEST_SELECT_CUSTOMER) {
			Customer customer = (Customer) data.getExtras().getSerializable("customer");
			if (customer != null) {
				// A customer missing from the cache is merged in, so later uuid lookups find it.
				Customer c = core.client().getCustomerCache().getByUuid(customer.getUuid());
				if (c == null) {
					core.client().getCustomerCache().merge(customer);
				}
				setCustomer(customer);
			} else {
				setCustomer(null);
			}
			// A project that does not belong to the new customer is dropped.
			if (jobOrder.getCustomerProjectUuid() != null && (
					customer == null ||
					customer.getProjectByUuid(jobOrder.getCustomerProjectUuid()) == null
			)) {
				jobOrder.setCustomerProject(null);
				customerProjectButton.setText(R.string.NoneSelection2);
			}
			commitChanges(false);
			updateViews();
			// Dirty is set after the redraws, once the delay has passed.
			setDirtyDelayed();
		} else if (resultCode == RESULT_OK && requestCode == REQUEST_SELECT_PROJECT) {
			// Both customer and project must be present; otherwise an existing project is cleared.
			Customer customer = core.client().getCustomerCache().getByUuid(data.getStringExtra("customerUuid"));
			CustomerProject project = (CustomerProject) data.getSerializableExtra("customerProject");
			if (project != null && customer != null) {
				Customer c = core.client().getCustomerCache().getByUuid(customer.getUuid());
				if (c == null) {
					core.client().getCustomerCache().merge(customer);
				}
				setCustomer(customer);
				setCustomerProject(project);
			} else if (jobOrder.getCustomerProjectUuid() != null) {
				setCustomerProject(null);
			}
			commitChanges(false);
			updateViews();
			setDirtyDelayed();
		} else if (resultCode == RESULT_OK && requestCode == REQUEST_SELECT_ASSET) {
			// A null asset from the result clears the asset.
			Asset asset = (Asset) data.getSerializableExtra("asset");
			setAsset(asset);
			commitChanges(false);
			copyValues();
			setDirtyDelayed();
		} else if (resultCode == RESULT_OK && requestCode == DestinationEditView.REQUEST_SELECT_Destination_ASSET) {
			// A missing index reads as -1, which setDestinationAsset ignores.
			this.setDestinationAsset((Asset) data.getSerializableExtra("asset"), data.getIntExtra("destinationIndex", -1));
			commitChanges(false);
			copyValues();
			setDirtyDelayed();
			Log.d("JobEditActivity", "Setting object to destination");
		} else if (resultCode == RESULT_OK && requestCode == REQUEST_SCHEDULE) {
			// The returned job's resource list replaces the current job's.
			Job job = (Job) data.getSerializableExtra("job");
			getCurrentJobSpecificationContent().setResources(job.getResources());
			renderResources(getCurrentJobSpecificationContent());
			updateViews();
		} else if (requestCode == 42 && resultCode == RESULT_OK) { // Returning from barcode scanner
			JobActions.AddItemCommand cmd = item -> addItem(item);
			JobActions.createArticleByBarcode(this, data.getExtras(), cmd);
		}
	}
	/**
	 * Sets or clears the asset id on the editor's destination and on the job's destination at the
	 * same position, so both lists must be aligned.
	 */
	private void setDestinationAsset(Asset asset, int destID) {
		if (destID < 0) {
			return;
		}
		if (asset != null) {
			destinationEditViews.get(destID).getDestination().setAssetId(asset.getId());
			if (getCurrentJobSpecificationContent() != null &&
					getCurrentJobSpecificationContent().getDestinations() != null) {
				getCurrentJobSpecificationContent().getDestinations().get(destID).setAssetId(asset.getId());
			}
		} else {
			destinationEditViews.get(destID).getDestination().setAssetId(null);
			if (getCurrentJobSpecificationContent() != null &&
					getCurrentJobSpecificationContent().getDestinations() != null) {
				getCurrentJobSpecificationContent().getDestinations().get(destID).setAssetId(null);
			}
		}
		updateViews();
	}

	/**
	 * Commits first so other edits are kept; the removed editor's destination leaves the job at
	 * the next commitChanges.
	 */
	@Override
	public void onRemove(DestinationEditView destinationEditView) {
		// The job still holds the removed destination until the next commit.
		commitChanges(false);
		for (int i = 0; i < destinationEditViews.size(); i++) {
			if (destinationEditViews.get(i) == destinationEditView) {
				destinationEditViews.remove(i);
				updateViews();
				return;
			}
		}
	}

	/**
	 * Removes the contact at the editor's position; editors and contacts must be in the same
	 * order.
	 */
	@Override
	public void onRemove(ContactEditView contactEditView) {
		commitChanges(false);
		for (int i = 0; i < contactEditViews.size(); i++) {
			// Removes only when the position exists in the contact list.
			if (contactEditViews.get(i) == contactEditView && i < jobOrder.getContacts().size()) {
				jobOrder.getContacts().remove(i);
				updateViews();
				return;
			}
		}
	}

	/**
	 * Overall dirty state recorded by onSaveInstanceState or read from "isDirty", restored into
	 * dirty by onResume.
	 */
	private boolean savedDirty;

	private boolean savedDestinationsDirty;

	/**
	 * Set by field edits, pickers and delayed result handling, cleared after a queued save;
	 * isDirty adds child editor states on top.
	 */
	private boolean dirty = false;

	/**
	 * Starts at 0, so the first contact question is never suppressed.
	 */
	private long lastAskContactTime;

    private static final String ARG_KEY_JOB_ORDER = "JOB_ORDER";

	/**
	 * Static, so the last fetch or save time is shared across instances of this activity.
	 */
	private static long fetchTimeStamp;

	/**
	 * Computed by findAutoSetSources; gates the customer and project update buttons.
	 */
	private boolean canEditCustomer;

	private boolean canEditAsset;

	/**
	 * Set when the current contact equals that source's job contact.
	 */
	private boolean contactFromCustomer;

	private boolean contactFromProject;

	private boolean contactFromAsset;

	/**
	 * Set when a single destination matches that source's location and description.
	 */
	private boolean locationFromCustomer;

	private boolean locationFromProject;

	private boolean locationFromAsset;

	/**
	 * Sets dirty 500 ms after the call, from the UI thread.
	 */
	public void setDirtyDelayed() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				dirty = true;
			}
		}, 500);
	}

	/**
	 * Marks the form dirty on any destination text change and, with a single destination, slides
	 * in the update-location buttons for each matching source the user may edit.
	 */
	private TextWatcher dirtyDestinationTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			// With several destinations no update-location button appears.
			if (destinationEditViews.size() == 1) {
				if (canEditCustomer && locationFromCustomer) {
					updateCustomerLocationButton.setVisibility(View.VISIBLE);
					updateCustomerLocationButton.setAnimation(AnimationUtils.makeInAnimation(JobOrderEditActivity.this, false));
				}

				if (canEditCustomer && locationFromProject) {
					updateProjectLocationButton.setVisibility(View.VISIBLE);
					updateProjectLocationButton.setAnimation(AnimationUtils.makeInAnimation(JobOrderEditActivity.this, false));
				}
				if (canEditAsset && locationFromAsset) {
					updateAssetLocationButton.setVisibility(View.VISIBLE);
					updateAssetLocationButton.setAnimation(AnimationUtils.makeInAnimation(JobOrderEditActivity.this, false));
				}
			}
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		// Runs on every keystroke, so any typing in a destination editor makes the form dirty.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			JobOrderEditActivity.this.dirty = true;
		}
	};
}
