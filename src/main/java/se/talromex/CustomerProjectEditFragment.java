/*
 * Edits one project of a customer: it finds the customer and project, fills the form, tracks
 * whether anything changed, and queues the edited project for saving. Once the core service
 * reports the current user, onViewCreated resolves the customer and project from saved state,
 * activity extras or fragment arguments (or builds a new or template project), then updateViews
 * copies the project into the views. commit copies the views back into the project before state
 * saving, validation and saving. Saving runs checkDestinationBeforeSave, then saveChanges,
 * validate and queueSaveProject, and geocoding or dialogs can defer the save to a later callback.
 * The dirty flag, set by the shared text watcher and the click handlers, is combined with the
 * child views' own dirty flags.
 */
package se.talromex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.inject.Inject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.CommonDialogs;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.FormattingUtils;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.cache.CustomerSqliteCache;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.talromex.common.Formatting;
import se.talromex.core.client.entities.Address;
import se.talromex.core.client.entities.Contact;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.User;
import se.talromex.restclient.RestClientException;
import se.talromex.util.RequiredFieldViews;
import se.talromex.view.CommonViews;
import se.talromex.view.ContactEditView;
import se.talromex.view.DestinationEditView;

/**
 * Edit a customer project.
 */
public class CustomerProjectEditFragment extends RoboFragment implements android.view.View.OnClickListener {
	
	private static final int REQUEST_EDIT_CUSTOMER = 1;
	/**
	 * Request codes handed to the two contact edit views so a contact picker result can be routed
	 * back to the view that launched it in onActivityResult.
	 */
	private static final int REQUEST_CONTACTS = 2;
	private static final int REQUEST_INVOICE_CONTACTS = 3;
	
	/**
	 * Id of the single options item; onPrepareOptionsMenu looks the item up by this id to show or
	 * hide it.
	 */
	public static final int MENU_SAVE = 1003;
	
	@Inject LayoutInflater inflater;
	
	/**
	 * Connection to the core service, taken from Application in onCreate; it supplies the caches,
	 * the current user and the group permission checks.
	 */
	private CoreServiceConnection core;
	
	/**
	 * Owner of the edited project; its group decides automatic numbering, the label suggestions,
	 * the required fields and the edit permission, and its uuid is the key used when the save is
	 * queued.
	 */
	private Customer customer;
	/**
	 * The project being edited; commit writes view values into it, and this object is what is
	 * serialized into saved state, queued for saving and returned to the caller.
	 */
	private CustomerProject customerProject;
	
	@InjectView(R.id.CustomerProjectNameEdit) EditText customerProjectNameEdit;
	@InjectView(R.id.CustomerProjectNrEdit) EditText customerProjectNrEdit;
	@InjectView(R.id.ReferenceNoEdit) EditText referenceNoEdit;
	@InjectView(R.id.LabelsText) MultiAutoCompleteTextView labelsText;
	@InjectView(R.id.CustomerProjectDescriptionEdit) EditText customerProjectDescriptionEdit;
	@InjectView(R.id.ActiveCheckBox) CheckBox activeCheckBox;
	@InjectView(R.id.InvoicedCheckBox) CheckBox invoicedCheckBox;
	@InjectView(R.id.SeparateInvoiceCheckBox) CheckBox separateInvoiceCheckBox;
	@InjectView(R.id.contactView) private ContactEditView jobContactEditView;
	@InjectView(R.id.DestinationEditView) private DestinationEditView destinationEditView;
	
	@InjectView(R.id.InvoicingLayout) TableLayout invoicingLayout;
	@InjectView(R.id.invoiceContactEditView) ContactEditView invoiceContactEditView;
	@InjectView(R.id.InvoicingAddressPostalAdr1Edit) EditText invoicingAddressPostalAdr1Edit;
	@InjectView(R.id.InvoicingAddressPostalAdr2Edit) EditText invoicingAddressPostalAdr2Edit;
	@InjectView(R.id.InvoicingAddressPostalCodeEdit) EditText invoicingAddressPostalCodeEdit;
	@InjectView(R.id.InvoicingAddressCityEdit) EditText invoicingAddressCityEdit;
	@InjectView(R.id.InvoicingAddressCountryButton) Button invoicingAddressCountryButton;
	
	/**
	 * A single watcher shared by every text field: any change marks the form dirty and re-runs the
	 * required-field check.
	 */
	private ProjectEditTextWatcher textWatcher;
	
	/**
	 * True after askSetDerivedContact has filled the job contact by itself; commit resets it once
	 * the user edits the job contact by hand, so a later derived contact needs confirmation.
	 */
	private boolean contactAutoSet = false;
	
	/**
	 * Set from the customer's group configuration; when true the project number field is hidden
	 * and commit leaves the project number untouched.
	 */
	private boolean automaticProjectNr;
	
	/**
	 * Edits made in this fragment only; isDirty also asks the contact and destination views.
	 */
	private boolean dirty;
	/**
	 * checkRequiredFields passes "ok || !saveAttempted" to the decorators, so until the first save
	 * no field is marked as missing.
	 */
	private boolean saveAttempted;	// Set after user tries to save to show info about missing fields
	
	/**
	 * Only set when the host is MainActivity; when true, updateViews reloads the project list
	 * shown beside this fragment.
	 */
	private boolean twoPane;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
		
		core = Application.getCore();
		
		dirty = false;
		
		setHasOptionsMenu(true);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup content fragment
		return inflater.inflate(R.layout.customer_project_edit, container, false);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Must run before any of the @InjectView fields below are used.
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);
		
		textWatcher = new ProjectEditTextWatcher();
		
		// These clicks, and the country button below, are handled by this fragment's onClick.
		activeCheckBox.setOnClickListener(this);
		invoicedCheckBox.setOnClickListener(this);
		separateInvoiceCheckBox.setOnClickListener(this);
		
		customerProjectNameEdit.addTextChangedListener(textWatcher);
		
		customerProjectNrEdit.addTextChangedListener(textWatcher);
		referenceNoEdit.addTextChangedListener(textWatcher);
		
		referenceNoEdit.addTextChangedListener(textWatcher);
		
		customerProjectDescriptionEdit.addTextChangedListener(textWatcher);
		
		// The contact view launches its picker with this request code; the inner name, email and
		// phone fields then feed the shared watcher like every other text field.
		jobContactEditView.setFragmentAndContactsRequestCode(this, REQUEST_CONTACTS);
		((EditText) jobContactEditView.findViewById(R.id.nameEdit)).addTextChangedListener(textWatcher);
		((EditText) jobContactEditView.findViewById(R.id.emailEdit)).addTextChangedListener(textWatcher);
		((EditText) jobContactEditView.findViewById(R.id.phoneEdit)).addTextChangedListener(textWatcher);
		
		invoiceContactEditView.setFragmentAndContactsRequestCode(this, REQUEST_INVOICE_CONTACTS);
		((EditText) invoiceContactEditView.findViewById(R.id.nameEdit)).addTextChangedListener(textWatcher);
		((EditText) invoiceContactEditView.findViewById(R.id.emailEdit)).addTextChangedListener(textWatcher);
		((EditText) invoiceContactEditView.findViewById(R.id.phoneEdit)).addTextChangedListener(textWatcher);

		invoicingAddressCountryButton.setOnClickListener(this);
		
		destinationEditView.getDestinationText().addTextChangedListener(textWatcher);
		destinationEditView.getDescriptionText().addTextChangedListener(textWatcher);

		invoicingAddressPostalAdr1Edit.addTextChangedListener(textWatcher);
		invoicingAddressPostalAdr2Edit.addTextChangedListener(textWatcher);
		invoicingAddressPostalCodeEdit.addTextChangedListener(textWatcher);
		invoicingAddressCityEdit.addTextChangedListener(textWatcher);
		
		// The comma tokenizer lets several labels be entered in one field; commit splits the text
		// on commas again.
		labelsText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		// The adapter is only set by updateViews, so before the project is loaded a tap or focus
		// shows no suggestions.
		labelsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (labelsText.getAdapter() != null) {
					labelsText.showDropDown();
				}
			}
		});
		labelsText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus && labelsText.getAdapter() != null) {
					labelsText.showDropDown();
				}
			}
		});
		labelsText.addTextChangedListener(textWatcher);

		// Determine if two panes are used for display (in which case any edit to the project
		// must be refreshed in the list)
		if (getActivity() instanceof MainActivity) {
			twoPane = ((MainActivity) getActivity()).isTwoPane();
		}
		
		// A recreated view starts with no fields marked as missing.
		saveAttempted = false;
		
		// The loading below reads getMe() and the customer and group caches, so it waits until the
		// core reports that the current user is available; savedInstanceState is read when the
		// runnable runs.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			@Override
			public void run() {
				Bundle args = getArguments();
				Bundle extras = getActivity().getIntent().getExtras();
				
				// Precedence: saved state first, then activity extras, then fragment arguments;
				// when extras exist, the arguments are not consulted even if the extras hold none
				// of these keys.
				if (savedInstanceState != null && savedInstanceState.containsKey("customerProject")) {
					customerProject = (CustomerProject) savedInstanceState.getSerializable("customerProject");
					customer = (Customer) savedInstanceState.getSerializable("customer");
				} else {
					// In the extras path each lookup runs only if the previous one found nothing:
					// serialized customer, then cache by id, then cache by uuid. The project is
					// looked up by uuid only once a customer is known.
					if (extras != null) {
						if (extras.containsKey("customer")) {
							customer = (Customer) extras.getSerializable("customer");
						}
						if (customer == null && extras.containsKey("customerId")) {
							customer = core.client().getCustomerCache().getById(extras.getLong("customerId"));
						}
						if (customer == null && extras.containsKey("customerUuid")) {
							customer = core.client().getCustomerCache().getByUuid(extras.getString("customerUuid"));
						}
						if (customer != null && extras.containsKey("customerProjectUuid")) {
							customerProject = customer.getProjectByUuid(extras.getString("customerProjectUuid"));
						}
					} else if (args != null) {
						// Unlike the extras path, this else-if chain tries only the first key
						// present, so a cache miss by id does not fall back to the uuid.
						if (args.containsKey("customer")) {
							customer = (Customer) args.getSerializable("customer");
						} else if (args.containsKey("customerId")) {
							customer = core.client().getCustomerCache().getById(args.getLong("customerId"));
						} else if (args.containsKey("customerUuid")) {
							customer = core.client().getCustomerCache().getByUuid(args.getString("customerUuid"));
						}
						if (customer != null && args.containsKey("customerProjectUuid")) {
							customerProject = customer.getProjectByUuid(args.getString("customerProjectUuid"));
						}
					}
				}
				
				// Only recomputed when the customer has a group; otherwise the flag keeps its
				// current value, which starts as false.
				if (customer != null && customer.getGroupId() != null) {
					Group group = core.client().getGroupCache().getGroupById(customer.getGroupId());
					automaticProjectNr = group != null && group.configured("auto_increment_customerprojectno");
				}
				
				// No existing project was found, so a new one is made; if the current user's
				// primary group has a customer template, the project is built from that template
				// instead.
				if (customerProject == null) {
					customerProject = new CustomerProject();
					
					Group primaryGroup = null;
					if (core.client().getMe().getPrimaryGroupId() != null) {
						primaryGroup = core.client().getGroupCache().getGroupById(core.client().getMe().getPrimaryGroupId());
					}
					
					// Check for customer template. Use it if any found.
					if (primaryGroup != null) {
						Customer customerTemplate = core.client().getCustomerCache().getTemplateForGroupId(primaryGroup.getId());
						if (customerTemplate != null){
							customerProject = core.client().getCustomerCache().createProjectFromCustomerTemplate(customerTemplate);
						}
					}
				}
				
				// Contacts are pushed only when present, so a missing contact leaves the view as
				// it is.
				if (customerProject.getJobContact() != null) {
					jobContactEditView.setContact(customerProject.getJobContact());
				}
				
				if (customerProject.getInvoiceContact() != null) {
					invoiceContactEditView.setContact(customerProject.getInvoiceContact());
				}
				
				// The destination view is filled before updateViews so its refresh shows the
				// project's location.
				destinationEditView.getDestination().setLocation(customerProject.getLocation());
				destinationEditView.getDestination().setLocationDescription(customerProject.getLocationDescription());
				
				// Options are invalidated after loading because onPrepareOptionsMenu returns early
				// while the project is still null.
				updateViews();
				
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
				
				// Loading the project into the views must not make it look edited
				destinationEditView.clearDirty();
				
				isDirty();
			}
		});
	}

	/**
	 * Android restores the text of the edits in the super call, which fires the watcher and sets
	 * dirty; the flag is then overwritten: the saved "isDirty" value when present, true when only
	 * a saved project exists, and false with no saved state.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState); // Restores text edits
		
		if (savedInstanceState != null && (savedInstanceState == null
				|| savedInstanceState.containsKey("customerProject")
				|| savedInstanceState.containsKey("isDirty"))) {
			// We have a saved state, so do not reset dirty state
			if (savedInstanceState != null && savedInstanceState.containsKey("isDirty")) {
				dirty = savedInstanceState.getBoolean("isDirty");
			} else {
				dirty = true;
			}
		} else {
			// No saved state - not dirty
			dirty = false;
			destinationEditView.clearDirty();
		}
	}

	/**
	 * The dirty flag is recorded before commit runs; commit copies the on-screen text into the
	 * project so the serialized project matches what the user typed, and onViewCreated reads both
	 * objects back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("isDirty", isDirty());
		commit();	// Make sure all text edits have been executed so it is saved properly
		outState.putSerializable("customerProject", customerProject);
		outState.putSerializable("customer", customer);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Copies the project into every view and returns early when nothing is loaded or the fragment
	 * is detached. The setText calls fire the shared watcher, which sets dirty. A project with an
	 * id takes its own name as the title, while an unsaved project gets the new-project title.
	 */
	public void updateViews() {
		if (customerProject == null || getActivity() == null) {
			return;
		}
		
		if (customerProject.getId() != null) {
			getActivity().setTitle(customerProject.getName());
		} else {
			getActivity().setTitle(getString(R.string.NewProject));
		}
		
		customerProjectNameEdit.setText(customerProject.getName());
		
		// The suggestion adapter is built for the customer's group id, or for null when there is
		// no customer.
		labelsText.setAdapter(CommonViews.createLabelsAdapter(getActivity(), customer != null ? customer.getGroupId() : null));
		// Labels are joined with ", ", which the comma split in commit reverses.
		labelsText.setText(customerProject.getLabels() != null ? Formatting.join(customerProject.getLabels(), ", ") : "");
		// The labels field is shown when the label cache holds any label or the project already
		// has labels, so existing labels stay visible and editable.
		labelsText.setVisibility(core != null && core.client() != null
				&& (!core.client().getLabelCache().isEmpty() || (customerProject.getLabels() != null && !customerProject.getLabels().isEmpty()))
				? View.VISIBLE
				: View.GONE);

		// The text form of the number is preferred; with projectNoText null and projectNo 42 the
		// field shows "42". When numbering is automatic the field is hidden, and the
		// required-field and duplicate checks skip it because they test its visibility.
		if (!automaticProjectNr) {
			String projectNoText = customerProject.getProjectNoText();
			if (projectNoText == null && customerProject.getProjectNo() != null) {
				projectNoText = customerProject.getProjectNo().toString();
			}
			customerProjectNrEdit.setText(projectNoText);
			customerProjectNrEdit.setVisibility(View.VISIBLE);
		} else {
			customerProjectNrEdit.setVisibility(View.GONE);
		}
		
		referenceNoEdit.setText(customerProject.getReferenceNo());
		
		// Only the keyboard type is set; commit still accepts non-numeric text and keeps it as
		// projectNoText.
		customerProjectNrEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		referenceNoEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		
		// A null description leaves whatever the field currently holds.
		if (customerProject.getDescription() != null) {
			customerProjectDescriptionEdit.setText(customerProject.getDescription());
		}
		
		activeCheckBox.setChecked(customerProject.isActive());
		invoicedCheckBox.setChecked(customerProject.isInvoiced());
		separateInvoiceCheckBox.setChecked(customerProject.isSeparateInvoice());
		
		// The invoiced box is hidden for a customer that is not invoiced. Separate invoicing is
		// hidden in that case too, or when the project is not invoiced; with no customer only the
		// project's checkbox decides.
		invoicedCheckBox.setVisibility(customer != null && !customer.isInvoiced() ? View.GONE : View.VISIBLE);
		separateInvoiceCheckBox.setVisibility(customer != null && !customer.isInvoiced()
			       || !invoicedCheckBox.isChecked() ? View.GONE : View.VISIBLE);

		if (customerProject.getLocation() != null) {
			destinationEditView.setDestinationLocation(customerProject.getLocation());
		}
		// Dirtiness of the destination is cleared after the refresh so loading the project does
		// not count as an edit.
		destinationEditView.updateViews();
		destinationEditView.clearDirty();
		
		if (customerProject.getJobContact() != null) {
			jobContactEditView.setContact(customerProject.getJobContact());
		}
		jobContactEditView.updateViews();
		
		invoiceContactEditView.updateViews();
		
		// Default country: the user's country, or else the device locale's country in lower case
		// (locale sv_SE gives "se"). It is shown when the project has no invoice address or the
		// address has no country.
		String country = core.client().getMe().getCountry();
		if (country == null) {
			country = Locale.getDefault().getCountry().toLowerCase();
		}
		Log.d("CDN.customerEdit", "Default country: " + country);
		if (customerProject.getInvoiceAddress() != null) {
			if (customerProject.getInvoiceAddress().getAddress1() != null) {
				invoicingAddressPostalAdr1Edit.setText(customerProject.getInvoiceAddress().getAddress1());
			}

			if (customerProject.getInvoiceAddress().getAddress2() != null) {
				invoicingAddressPostalAdr2Edit.setText(customerProject.getInvoiceAddress().getAddress2());
			}

			if (customerProject.getInvoiceAddress().getPostalCode() != null) {
				invoicingAddressPostalCodeEdit.setText(customerProject.getInvoiceAddress().getPostalCode());
			}

			if (customerProject.getInvoiceAddress().getCity() != null) {
				invoicingAddressCityEdit.setText(customerProject.getInvoiceAddress().getCity());
			}
			
			// A country code that cannot be turned into a name shows the none-selection text.
			if (customerProject.getInvoiceAddress().getCountry() != null) {
				String countryName = FormattingUtils.getCountryNameFromCode(getActivity(), 
						customerProject.getInvoiceAddress().getCountry());
				
				invoicingAddressCountryButton.setText(countryName != null ? countryName : 
					getString(R.string.NoneSelection));
			} else {
				invoicingAddressCountryButton.setText(FormattingUtils.getCountryNameFromCode(getActivity(), country));
			}
		} else {
			invoicingAddressCountryButton.setText(FormattingUtils.getCountryNameFromCode(getActivity(), country));
		}
		
		// The invoicing section follows the separate-invoice flag, as it does in
		// setSeparateInvoice.
		invoicingLayout.setVisibility(customerProject.isSeparateInvoice() ? View.VISIBLE : View.GONE);
		
		invoicingAddressPostalCodeEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		
		// In two-pane mode the list beside this fragment is reloaded so it shows the current
		// project values.
		if (twoPane && getListFragment() != null) {
			getListFragment().reloadList();
		}
		
		// Runs last so the required-field markings match the values just loaded.
		checkRequiredFields();
	}
	
	public CustomerProject getCustomerProject() {
		return customerProject;
	}
	
	/**
	 * Returns null in single-pane mode, or when the activity's current fragment is not the
	 * projects list.
	 */
	public CustomerProjectsFragment getListFragment() {
		if (!twoPane) {
			return null;
		}
		
		MainActivity activity = (MainActivity) getActivity();
		Fragment listFragment = activity.getCurrentFragment();
		if (listFragment instanceof CustomerProjectsFragment) {
			return (CustomerProjectsFragment) listFragment;
		} else {
			return null;
		}
	}

	/**
	 * The menu is cleared first so this fragment shows only its own Save item.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		menu.add(1, MENU_SAVE, 0, R.string.Save).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	/**
	 * Nothing changes until the project is loaded. Save is visible only to the creator of the
	 * customer or to a user with the "admin_customers" permission in the customer's group.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (core == null || core.service() == null || customerProject == null) {
			return;
		}
		
		// Enable save for creator of customer or group administrators
		User me = core.client().getMe();
		boolean isCreator = me != null && me.getId().equals(customer.getCreatorId());
		boolean canEdit = isCreator || core.service().hasGroupPermission(customer.getGroupId(), "admin_customers");
		
		menu.findItem(MENU_SAVE).setVisible(canEdit);
	}

	/**
	 * Save goes ahead at once only when checkDestinationBeforeSave returns true; otherwise its
	 * background task or dialog calls saveChanges later. Home asks about unsaved changes when
	 * dirty and otherwise just finishes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SAVE:
			Log.d("CDN.ProjectEdit", "MENU_SAVE click");

			if (checkDestinationBeforeSave(true, true)) {
				Log.d("CDN.ProjectEdit", "checkDestinationBeforeSave Done");

				saveChanges(true);
			}
			return true;
		case android.R.id.home:
			if (isDirty()) {
				askSaveChanges(true);
			} else {
				getActivity().finish();
			}

			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Save takes the same path as the menu item. Discard either finishes the activity or, when
	 * finish is false, reloads the views from the project.
	 */
	public void askSaveChanges(final boolean finish) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.SaveChangesDialogMessage);
		builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int arg) {
				if (checkDestinationBeforeSave(true, finish)) {
					saveChanges(finish);
				}
			}
		});
		builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int arg) {
				dlg.dismiss();
			}
		});
		builder.setNegativeButton(R.string.Discard, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int arg) {
				if (finish) {
					getActivity().finish();
				} else {
					updateViews();
				}
			}
		});
		builder.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int arg) {
				dlg.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Returns true only when the caller may save now. Commit runs first so the destination text is
	 * in the project. When fetches are allowed and geocoding is running, a background task polls
	 * every second until it stops or the task is cancelled, then calls this method again with
	 * fetches disallowed, so no second fetch starts, and saves if that call returns true;
	 * meanwhile the method returns false.
	 */
	private boolean checkDestinationBeforeSave(boolean coordinateFetchesOk, final boolean finish) {
		Log.d("CDN.ProjectEdit", "checkDestinationBeforeSave");

		commit();

		// Return false if a coordinate fetch will be attempted
		if (coordinateFetchesOk) {
			destinationEditView.geocodeIfNecessary();
			if (destinationEditView.isGeocoding()) {
				new BackgroundTask(getActivity()) {
					@Override
					protected Void doInBackground(Void... arg0) {
						while (destinationEditView.isGeocoding() && !isCancelled()) {
							try {
								Log.d("CDN.ProjectEdit", "checkDest... doInBackground");
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);

						if (checkDestinationBeforeSave(false, finish)) {
							Log.d("CDN.ProjectEdit", "checkDest... onPostExecute");

							saveChanges(finish);
						}
					}
				}.progressDialog(getString(R.string.GeocodingWaitMessage)).cancelable().execute();
				return false;
			}
		}

		// After commit, a destination with text but no location means no coordinates were found;
		// the user may save the text alone or cancel, and in both cases the caller must not save
		// now.
		if (destinationEditView.hasValue() && customerProject.getLocation() == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.JobDestinationNeedsLocationMessage);
			builder.setPositiveButton(R.string.SaveAnyway, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int arg) {
					destinationEditView.setDestinationLocationTextOnly();

					saveChanges(finish);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int arg) {
					dlg.dismiss();
				}
			});
			builder.show();

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Commit runs again because this is also reached from dialog and background callbacks, after
	 * the views may have changed. saveAttempted is set before validation so missing fields are
	 * marked. On a queue error a toast is shown and the form stays dirty; only a queued save
	 * clears dirty, and with finish the customer uuid and project go back to the caller as
	 * RESULT_OK.
	 */
	private void saveChanges(boolean finish) {
		commit();
		
		saveAttempted = true;
		if (!validate()) {
			return;
		}
		
		try {
			core.client().getCustomerCache().queueSaveProject(customer.getUuid(), customerProject);
		} catch (RestClientException e) {
			Log.e("CDN.projectEdit", "Error queuing save", e);
			Toast.makeText(getActivity(), ErrorMessages.format(getActivity(), null, e, false),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (finish) {
			// Return customer and project to the caller
			Intent answer = new Intent();
			answer.putExtra("customerUuid", customer.getUuid());
			answer.putExtra("customerProject", customerProject);
			getActivity().setResult(Activity.RESULT_OK, answer);

			getActivity().finish();
		}
		
		dirty = false;
	}
	
	/**
	 * The project number must be unique within the customer's group, with the text form preferred.
	 * Example: typing "A-12" while another project in the group already has "A-12" opens a dialog
	 * naming that project and returns focus to the field. A match with the same uuid is this
	 * project itself. The lookup needs the SQLite cache implementation because of the cast.
	 */
	private boolean validate() {
		// Check project nr only within group of customer
		CustomerProject oldProject = null;
		CustomerSqliteCache cache = (CustomerSqliteCache) core.client().getCustomerCache();
		if (customer != null && customer.getGroupId() != null) {
			if (customerProject.getProjectNoText() != null) {
				oldProject = cache.getProjectByNoInGroup(customerProject.getProjectNoText(), customer.getGroupId());
			} else if (customerProject.getProjectNo() != null) {
				oldProject = cache.getProjectByNoInGroup(customerProject.getProjectNo().toString(), customer.getGroupId());
			}
		}
		
		// The duplicate check only applies while the number field is visible, so it is skipped
		// under automatic numbering.
		if (oldProject != null && !oldProject.getUuid().equals(customerProject.getUuid())
				&& customerProjectNrEdit.getVisibility() == View.VISIBLE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.CustomerProjectNoTakenTitle);
			builder.setMessage(getString(R.string.CustomerProjectNoTakenMessage) + " " + oldProject.getName());
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int arg) {
					dlg.dismiss();
					customerProjectNrEdit.requestFocus();
					customerProjectNrEdit.selectAll();
				}
			});
			builder.show();
			
			return false;
		}
		
		// Check required fields
		boolean allValid = checkRequiredFields();

		if (!allValid) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle(R.string.MissingRequiredFieldsTitle);
			dialog.setMessage(R.string.MissingRequiredFieldsMessage);
			dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int id) {
					d.dismiss();
				}
			});
			dialog.show();

			return false;
		}
		
		return true;
	}
	
	/**
	 * Writes the views into the project and does nothing before a project is loaded. Project
	 * number: the trimmed text is parsed as a Long. "  17 " gives number 17 and no text. "17b"
	 * gives text "17b", kept untrimmed, with a null number. Empty text gives null for both.
	 */
	private void commit() {
		if (customerProject == null) {
			return;
		}
		
		customerProject.setName(customerProjectNameEdit.getText() != null ? customerProjectNameEdit.getText().toString().trim() : null);

		if (!automaticProjectNr) {
			Long projectNo = null;
			if (customerProjectNrEdit.getText() != null && customerProjectNrEdit.getText().length() > 0) {
				try {
					projectNo = Long.parseLong(customerProjectNrEdit.getText().toString().trim());
					customerProject.setProjectNoText(null);
				} catch (Exception e) {
					customerProject.setProjectNoText(customerProjectNrEdit.getText().toString());
				}
			} else {
				customerProject.setProjectNoText(null);
			}
			customerProject.setProjectNo(projectNo);
		}
		
		// Blank reference text is stored as null, not as an empty string.
		if (referenceNoEdit.getText().toString().trim().length() > 0) {
			customerProject.setReferenceNo(referenceNoEdit.getText().toString().trim());
		} else {
			customerProject.setReferenceNo(null);
		}
		
		// The split removes whitespace around the commas, so "a, b ,c" gives [a, b, c]; empty text
		// gives a one-element list holding an empty string.
		customerProject.setLabels(Arrays.asList(labelsText.getText().toString().split("\\s*,\\s*")));

		if (customerProjectDescriptionEdit.getText() != null) {
			customerProject.setDescription(customerProjectDescriptionEdit.getText().toString().trim());
		}
		
		// The destination view commits first so the location read on the next lines is current.
		destinationEditView.commit();
		customerProject.setLocation(destinationEditView.getDestination().getLocation());
		customerProject.setLocationDescription(destinationEditView.getDestination().getLocationDescription());

		// A hand edit of the job contact means it is no longer one set by askSetDerivedContact.
		if (jobContactEditView.isDirty()) {
			contactAutoSet = false;
		}

		// The job contact is committed and stored only when the view holds a contact with some
		// value; otherwise the project's job contact is cleared.
		if (jobContactEditView.getContact() != null && jobContactEditView.hasValue()) {
			jobContactEditView.commit();
			customerProject.setJobContact(jobContactEditView.getContact());
		} else {
			customerProject.setJobContact(null);
		}

		// The invoice contact is committed only when its view is dirty, whereas the job contact is
		// committed whenever it has a value.
		if (invoiceContactEditView.isDirty()) {
			invoiceContactEditView.commit();
		}

		if (invoiceContactEditView.getContact() != null && invoiceContactEditView.hasValue()) {
			customerProject.setInvoiceContact(invoiceContactEditView.getContact());
		} else {
			customerProject.setInvoiceContact(null);
		}
		
		// Create invoice address if any address field is entered
		if (customerProject.getInvoiceAddress() == null && invoiceAddressEntered()) {
			if (customerProject.getInvoiceAddress() == null) {
				customerProject.setInvoiceAddress(new Address());
			}
		} else if (customerProject.getInvoiceAddress() != null && !invoiceAddressEntered()) {
			// No address fields entered, so drop the invoice address
			customerProject.setInvoiceAddress(null);
		}
		
		// Lengths are tested on the raw text but the values are stored trimmed, so a field holding
		// only spaces stores an empty string, not null. The country button shows a name, which is
		// converted back to a code.
		if (customerProject.getInvoiceAddress() != null) {
			if (invoicingAddressPostalAdr1Edit.getText().toString().length() > 0) {
				customerProject.getInvoiceAddress().setAddress1(invoicingAddressPostalAdr1Edit.getText().toString().trim());
			} else {
				customerProject.getInvoiceAddress().setAddress1(null);
			}
			
			if (invoicingAddressPostalAdr2Edit.getText().toString().length() > 0) {
				customerProject.getInvoiceAddress().setAddress2(invoicingAddressPostalAdr2Edit.getText().toString().trim());
			} else {
				customerProject.getInvoiceAddress().setAddress2(null);
			}
			
			if (invoicingAddressPostalCodeEdit.getText().toString().length() > 0) {
				customerProject.getInvoiceAddress().setPostalCode(invoicingAddressPostalCodeEdit.getText().toString().trim());
			} else {
				customerProject.getInvoiceAddress().setPostalCode(null);
			}
			
			if (invoicingAddressCityEdit.getText().toString().length() > 0) {
				customerProject.getInvoiceAddress().setCity(invoicingAddressCityEdit.getText().toString().trim());
			} else {
				customerProject.getInvoiceAddress().setCity(null);
			}
			
			customerProject.getInvoiceAddress().setCountry(FormattingUtils.getCountryCodeFromName(getActivity(),
					invoicingAddressCountryButton.getText().toString()));
		}
	}
	
	/**
	 * Checks required fields and updates views indicating which fields are missing
	 * @return All required fields filled
	 */
	private boolean checkRequiredFields() {
		boolean valid = true;
		
		boolean ok = !customerProjectNameEdit.getText().toString().trim().isEmpty();
		valid = valid && ok;
		
		RequiredFieldViews.decorateRequiredFieldHint(customerProjectNameEdit, ok || !saveAttempted);

		// Required fields configured for the customer's group
		Group group = core.client().getGroupCache().getGroupById(customer.getGroupId());
		
		if (group != null && group.getConfiguration() != null) {
			String required = group.getConfiguration().get("customer_project_required_fields");
			if (required != null && !required.isEmpty()) {
				// The tokens are separated by whitespace; for example "projectNo labels" makes
				// those two fields required.
				String[] requiredFields = required.split("\\s+");
				List<String> fieldList = Arrays.asList(requiredFields);

				// Project number, reference and labels are required only while their fields are
				// visible.
				if (fieldList.contains("projectNo") && customerProjectNrEdit.getVisibility() == View.VISIBLE) {
					ok = !customerProjectNrEdit.getText().toString().trim().isEmpty();
					valid = valid && ok;
					
					RequiredFieldViews.decorateRequiredFieldHint(customerProjectNrEdit, ok || !saveAttempted);
				}

				if (fieldList.contains("referenceNo") && referenceNoEdit.getVisibility() == View.VISIBLE) {
					ok = !referenceNoEdit.getText().toString().trim().isEmpty();
					valid = valid && ok;

					RequiredFieldViews.decorateRequiredFieldHint(referenceNoEdit, ok || !saveAttempted);
				}

				if (fieldList.contains("labels") && labelsText.getVisibility() == View.VISIBLE) {
					ok = !labelsText.getText().toString().trim().isEmpty();
					valid = valid && ok;

					RequiredFieldViews.decorateRequiredFieldHint(labelsText, ok || !saveAttempted);
				}

				if (fieldList.contains("description")) {
					ok = !customerProjectDescriptionEdit.getText().toString().trim().isEmpty();
					valid = valid && ok;

					RequiredFieldViews.decorateRequiredFieldHint(customerProjectDescriptionEdit, ok || !saveAttempted);
				}

				if (fieldList.contains("address")) {
					ok = !destinationEditView.getDestinationText().getText().toString().trim().isEmpty();
					valid = valid && ok;

					RequiredFieldViews.decorateRequiredFieldHint(destinationEditView.getDestinationText(), ok || !saveAttempted);
				}

				if (fieldList.contains("locationDescription")) {
					ok = !destinationEditView.getDescriptionText().getText().toString().trim().isEmpty();
					valid = valid && ok;

					RequiredFieldViews.decorateRequiredFieldHint(destinationEditView.getDescriptionText(), ok || !saveAttempted);
				}

				// Contact checks read the contacts last committed into the project, not the text
				// on screen, so their result reflects the most recent commit.
				if (fieldList.contains("jobContactName")) {
					ok = customerProject.getJobContact() != null && customerProject.getJobContact().getName() != null
							&& !customerProject.getJobContact().getName().trim().isEmpty();
					valid = valid && ok;

					RequiredFieldViews.decorateRequiredFieldHint((EditText) jobContactEditView.findViewById(R.id.nameEdit),
							ok || !saveAttempted);
				}

				if (fieldList.contains("jobContactEmailAddress")) {
					ok = customerProject.getJobContact() != null && customerProject.getJobContact().getEmailAddress() != null
							&& !customerProject.getJobContact().getEmailAddress().trim().isEmpty();
					valid = valid && ok;

					RequiredFieldViews.decorateRequiredFieldHint((EditText) jobContactEditView.findViewById(R.id.emailEdit),
							ok || !saveAttempted);
				}

				if (fieldList.contains("jobContactPhoneNo")) {
					ok = customerProject.getJobContact() != null && customerProject.getJobContact().getPhoneNo() != null
							&& !customerProject.getJobContact().getPhoneNo().trim().isEmpty();
					valid = valid && ok;

					RequiredFieldViews.decorateRequiredFieldHint((EditText) jobContactEditView.findViewById(R.id.phoneEdit),
							ok || !saveAttempted);
				}
				
				// Invoice contact and invoice address requirements apply only when the project is
				// invoiced separately, which is also when that section is visible.
				if (customerProject.isSeparateInvoice()) {
					if (fieldList.contains("invoiceContactName")) {
						ok = customerProject.getInvoiceContact() != null && customerProject.getInvoiceContact().getName() != null
								&& !customerProject.getInvoiceContact().getName().trim().isEmpty();
						valid = valid && ok;

						RequiredFieldViews.decorateRequiredFieldHint((EditText) invoiceContactEditView.findViewById(R.id.nameEdit),
								ok || !saveAttempted);
					}

					if (fieldList.contains("invoiceContactEmailAddress")) {
						ok = customerProject.getInvoiceContact() != null && customerProject.getInvoiceContact().getEmailAddress() != null
								&& !customerProject.getInvoiceContact().getEmailAddress().trim().isEmpty();
						valid = valid && ok;

						RequiredFieldViews.decorateRequiredFieldHint((EditText) invoiceContactEditView.findViewById(R.id.emailEdit),
								ok || !saveAttempted);
					}

					if (fieldList.contains("invoiceContactPhoneNo")) {
						ok = customerProject.getInvoiceContact() != null && customerProject.getInvoiceContact().getPhoneNo() != null
								&& !customerProject.getInvoiceContact().getPhoneNo().trim().isEmpty();
						valid = valid && ok;

						RequiredFieldViews.decorateRequiredFieldHint((EditText) invoiceContactEditView.findViewById(R.id.phoneEdit),
								ok || !saveAttempted);
					}

					// Address fields are marked through their label text and not through the hint.
					if (fieldList.contains("invoiceAddress")) {
						ok = !invoicingAddressPostalAdr1Edit.getText().toString().trim().isEmpty();
						valid = valid && ok;

						RequiredFieldViews.decorateRequiredFieldLabelText((TextView) getView().findViewById(R.id.InvoicingAddressPostalAdr1Label),
								invoicingAddressPostalAdr1Edit, ok || !saveAttempted);
					}

					if (fieldList.contains("invoiceAddressPostalCode")) {
						ok = !invoicingAddressPostalCodeEdit.getText().toString().trim().isEmpty();
						valid = valid && ok;

						RequiredFieldViews.decorateRequiredFieldLabelText((TextView) getView().findViewById(R.id.InvoicingAddressPostalCodeLabel),
								invoicingAddressPostalCodeEdit, ok || !saveAttempted);
					}

					if (fieldList.contains("invoiceAddressCity")) {
						ok = !invoicingAddressCityEdit.getText().toString().trim().isEmpty();
						valid = valid && ok;

						RequiredFieldViews.decorateRequiredFieldLabelText((TextView) getView().findViewById(R.id.InvoicingAddressCityLabel),
								invoicingAddressCityEdit, ok || !saveAttempted);
					}
				}
			}
		}
		
		return valid;
	}
	
	/**
	 * Raw lengths are used, so a field holding only spaces counts as entered; the country is not
	 * considered.
	 */
	private boolean invoiceAddressEntered() {
		return invoicingAddressPostalAdr1Edit.getText().length() > 0 || invoicingAddressPostalAdr2Edit.getText().length() > 0
				|| invoicingAddressPostalCodeEdit.getText().length() > 0 || invoicingAddressCityEdit.getText().length() > 0;
	}
	
	/**
	 * Picker results with RESULT_OK go to the contact view that launched the picker and are then
	 * committed into its contact; everything else, including cancelled picks, goes to the
	 * superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent answer) {
		Log.d("CDN.project", "onActivityResult " + requestCode + " " + resultCode);
		
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CONTACTS) {
	    	jobContactEditView.onActivityResult(requestCode, resultCode, answer);
	    	jobContactEditView.commit();
		} else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_INVOICE_CONTACTS) {
	    	invoiceContactEditView.onActivityResult(requestCode, resultCode, answer);
	    	invoiceContactEditView.commit();
		} else {
			super.onActivityResult(requestCode, resultCode, answer);
		}
	}
	
	/**
	 * Clicks on the checkboxes and the country button registered in onViewCreated are dispatched
	 * here by view id.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ActiveCheckBox:
			setActive();
			break;
		case R.id.InvoicedCheckBox:
			setInvoiced();
			break;
		case R.id.InvoicingAddressCountryButton:
			selectCountry();
			break;
		case R.id.SeparateInvoiceCheckBox:
			setSeparateInvoice();
			break;
		}
	}
	
	/**
	 * The dialog preselects the invoice address country, or the default country when there is no
	 * invoice address. A selection only changes the button text and sets dirty; commit turns the
	 * name back into a code.
	 */
	private void selectCountry() {
		String country = core.client().getMe().getCountry();
		if (country == null) {
			country = Locale.getDefault().getCountry().toLowerCase();
		}
		
		CommonDialogs.showSelectCountryDialog(getActivity(), R.string.SelectCountry,
				customerProject.getInvoiceAddress() != null ? customerProject.getInvoiceAddress().getCountry() : country,
				new CommonDialogs.OnCountrySelectedListener() {
			@Override
			public void onCountrySelected(String code, String name) {
				Log.d("CDN.projectEdit", "Selected country " + code + " " + name);
				
				invoicingAddressCountryButton.setText(name);
				dirty = true;
			}
		});
	}
	
	/**
	 * The checkbox state is written into the project immediately rather than at commit time.
	 */
	private void setActive() {
		customerProject.setActive(activeCheckBox.isChecked());
		dirty = true;
	}
	
	private void setInvoiced() {
		customerProject.setInvoiced(invoicedCheckBox.isChecked());
		
		// Separate invoicing is only shown when the project is invoiced and the customer is not uninvoiced
		separateInvoiceCheckBox.setVisibility(customer != null && !customer.isInvoiced()
			       || !invoicedCheckBox.isChecked() ? View.GONE : View.VISIBLE);

		// Marks the form changed because this edit does not pass through the text watcher.
		dirty = true;
	}
	
	/**
	 * Writes the flag at once and toggles the invoicing section; the invoice checks in
	 * checkRequiredFields follow the same flag.
	 */
	private void setSeparateInvoice() {
		customerProject.setSeparateInvoice(separateInvoiceCheckBox.isChecked());
		
		invoicingLayout.setVisibility(customerProject.isSeparateInvoice() ? View.VISIBLE : View.GONE);
		
		dirty = true;
	}
	
	/**
	 * Replaces the job contact with a new Contact built from the given one. The user is asked
	 * first when the job contact was not auto-set and already has a value, or when it has been
	 * edited; otherwise it is replaced without asking. Either way contactAutoSet becomes true.
	 */
	private void askSetDerivedContact(int messageResId, final Contact contact) {
		if (!contactAutoSet && jobContactEditView.hasValue() || jobContactEditView.isDirty()) {
			CoreDialogs.yesNoDialog(getActivity(), contact.getName(), getString(messageResId),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					jobContactEditView.setContact(new Contact(contact));
					jobContactEditView.updateViews();
					contactAutoSet = true;
				}
			}).show();
		} else {
			jobContactEditView.setContact(new Contact(contact));
			jobContactEditView.updateViews();
			contactAutoSet = true;
		}
	}
	
	/**
	 * True if this fragment or any of the three child edit views has unsaved changes.
	 */
	public boolean isDirty() {
		return dirty 
				|| jobContactEditView.isDirty()
				|| destinationEditView.isDirty() || invoiceContactEditView.isDirty();
	}
	
	/**
	 * onTextChanged marks dirty on every change, including the setText calls made by updateViews;
	 * afterTextChanged re-runs the required-field check so markings update while typing.
	 */
	public class ProjectEditTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable arg0) {
			checkRequiredFields();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			dirty = true;
		}
	}

	/**
	 * Fetches the customer by id through the customer cache on a worker thread and writes the
	 * fragment's customer field from there. A failure is kept as a formatted error message.
	 */
	private class FetchCustomerTask extends BackgroundTask {
		private long id;
		
		public FetchCustomerTask(long id) {
			super(CustomerProjectEditFragment.this.getActivity());
			this.id = id;
		}
		
		@Override
		protected void onPreExecute() {
			if (getActivity() != null) {
				getActivity().setProgressBarIndeterminateVisibility(true);
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
			}
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
					customer = core.client().getCustomerCache().fetch(Long.toString(id));
			} catch (RestClientException e) {
				errorMessage = ErrorMessages.format(getActivity(), null, e, false);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (getActivity() != null) {
				getActivity().setProgressBarIndeterminateVisibility(false);
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
				
				// The project is looked up again by the current project's id so it belongs to the
				// fetched customer; if no customer came back, the activity is finished.
				if (customer != null) {
					customerProject = customer.getProjectById(customerProject.getId());
					updateViews();
				} else {
					// Unable to retrieve the customer
					getActivity().finish();
				}
			}
		}
	}
}
