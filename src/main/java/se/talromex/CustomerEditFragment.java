/*
 * Lets the user create or edit one customer in a form: it loads the customer from saved state,
 * from the arguments or from the customer cache, shows it in the widgets, and writes the widgets
 * back into it. Once core reaches ME_AVAILABLE, onViewCreated picks or builds the customer and
 * calls updateViews, which pushes each customer field into its widget; commit does the reverse.
 * Typing, clicks and picker dialogs set the shared dirty flag, and checkRequiredFields redecorates
 * required fields after each change. Saving runs commit, an optional geocoding wait, a destination
 * check and validate, then queues the customer in the cache.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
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
import se.talromex.core.client.entities.Currency;
import se.talromex.core.client.entities.CustomField;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.PriceList;
import se.talromex.core.client.entities.User;
import se.talromex.restclient.RestClientException;
import se.talromex.util.RequiredFieldViews;
import se.talromex.view.CommonViews;
import se.talromex.view.ContactEditView;
import se.talromex.view.CustomFieldEditView;
import se.talromex.view.DestinationEditView;

/**
 * The fragment is also the one click listener for its buttons and checkboxes; onClick dispatches
 * each click by view id.
 */
public class CustomerEditFragment extends RoboFragment implements android.view.View.OnClickListener {
	
	private static final int REQUEST_EDIT_CUSTOMER = 1;
	/**
	 * Request codes 2 and 3 are handed to the two contact edit views, so onActivityResult can send
	 * a picked contact back to the view that asked for it.
	 */
	private static final int REQUEST_JOB_CONTACTS = 2;
	private static final int REQUEST_INVOICE_CONTACTS = 3;
	/**
	 * Menu item id shared by onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected.
	 */
	public static final int MENU_SAVE = 1003;
	
	CoreServiceConnection core;
	private Customer customer;
	/**
	 * True when no existing customer was found. It picks the window title, always permits Save,
	 * and is kept across recreation through the saved state.
	 */
	private boolean isNew;
	/**
	 * Set only when hosted by a two-pane MainActivity; updateViews then reloads the customer list
	 * beside the form.
	 */
	private boolean twoPane;
	private boolean refreshing;
	/**
	 * Local edit flag. isDirty combines it with the flags of the destination and contact views,
	 * and onResume resets it from savedDirty.
	 */
	private boolean dirty;
	private CustomerEditTextWatcher textWatcher;
	
	private final String TAG = "CDN.CustomerEditFragment";
	
    @InjectView(R.id.CustomerNameEdit) EditText customerNameEdit;
    @InjectView(R.id.LabelsText) MultiAutoCompleteTextView labelsText;
    @InjectView(R.id.CustomFieldsLayout) LinearLayout customFieldsLayout;
	@InjectView(R.id.CustomerDescriptionEdit) EditText customerDescriptionEdit;
	@InjectView(R.id.CustomerNrEdit) EditText customerNrEdit;
	@InjectView(R.id.OrgNrEdit) EditText orgNrEdit;
	@InjectView(R.id.OrgNrLabel) TextView orgNrLabel;
	@InjectView(R.id.TermsOfPaymentEdit) EditText termsOfPaymentEdit;
	@InjectView(R.id.OurReferenceEdit) EditText ourReferenceEdit;
	@InjectView(R.id.VatCheckBox) CheckBox vatCheckBox;
	@InjectView(R.id.InvoicedCheckBox) CheckBox invoicedCheckBox;
    @InjectView(R.id.EmailInvoiceCheckBox) CheckBox emailInvoiceCheckBox;
    @InjectView(R.id.ActiveCheckBox) CheckBox activeCheckBox;
    @InjectView(R.id.GroupButton) Button groupButton;
    @InjectView(R.id.GroupRow) TableRow groupRow;
	@InjectView(R.id.InvoicingLayout) TableLayout invoicingLayout;
	@InjectView(R.id.InvoicingAddressPostalAdr1Edit) EditText invoicingAddressPostalAdr1Edit;
	@InjectView(R.id.InvoicingAddressPostalAdr2Edit) EditText invoicingAddressPostalAdr2Edit;
	@InjectView(R.id.InvoicingAddressPostalCodeEdit) EditText invoicingAddressPostalCodeEdit;
	@InjectView(R.id.InvoicingAddressCityEdit) EditText invoicingAddressCityEdit;
	@InjectView(R.id.InvoicingAddressCountryButton) Button invoicingAddressCountryButton;
    @InjectView(R.id.TypeButton) Button typeButton;

    @InjectView(R.id.DestinationEditView) private DestinationEditView destinationEditView;
    @InjectView(R.id.jobContactEditView) ContactEditView jobContactEditView;
    @InjectView(R.id.invoiceContactEditView) ContactEditView invoiceContactEditView;

    @InjectView(R.id.LanguageButton) Button languageButton;
    @InjectView(R.id.PriceListButton) Button priceListButton;
    @InjectView(R.id.CurrencyButton) Button currencyButton;
    @InjectView(R.id.CurrencyRow) TableRow currencyRow;
    @InjectView(R.id.PriceListRow) TableRow priceListRow;

	@InjectView(R.id.VatNumberRow) TableRow vatNumberRow;
	@InjectView(R.id.VatNumberEdit) EditText vatNumberEdit;

    @Inject LayoutInflater inflater;
    /**
     * Renders the customer's custom fields into customFieldsLayout, commits them back, and checks
     * the required ones.
     */
    private CustomFieldEditView mCustomFieldEditView;
    private String selectedCountryCode;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Only non-view members can be injected here, because the layout does not exist yet; the
        // @InjectView fields are filled in onViewCreated.
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
		core = Application.getCore();
        dirty = false;
		// Needed so onCreateOptionsMenu is called and the Save action appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.customer_edit, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // Must run before any @InjectView field is used; every line below depends on those fields.
        RoboGuice.getInjector(getActivity()).injectViewMembers(this);

		// The watcher is created here but attached only in onResume, through activateTextWatchers,
		// after the fields have been filled.
		textWatcher = new CustomerEditTextWatcher();
		groupButton.setOnClickListener(this);
        typeButton.setOnClickListener(this);
        languageButton.setOnClickListener(this);
        activeCheckBox.setOnClickListener(this);
        invoicedCheckBox.setOnClickListener(this);
        emailInvoiceCheckBox.setOnClickListener(this);
        // Each contact view gets this fragment and its own request code, so it can start a contact
        // picker whose result comes back to onActivityResult.
        jobContactEditView.setFragmentAndContactsRequestCode(CustomerEditFragment.this, REQUEST_JOB_CONTACTS);
        invoiceContactEditView.setFragmentAndContactsRequestCode(CustomerEditFragment.this, REQUEST_INVOICE_CONTACTS);
		invoicingAddressCountryButton.setOnClickListener(this);
		priceListButton.setOnClickListener(this);
		currencyButton.setOnClickListener(this);
		vatCheckBox.setOnClickListener(this);

        // A custom field change marks the form dirty and rechecks required fields straight away,
        // as typing does through the text watcher.
        mCustomFieldEditView = new CustomFieldEditView(getActivity(), this, customFieldsLayout, new CustomFieldEditView.OnCustomFieldChangedListener() {
            @Override
            public void onChanged(CustomField customField, View view) {
                dirty = true;
                checkRequiredFields();
            }
        });

        // The comma tokenizer autocompletes each comma-separated label on its own; commit later
        // splits the text on the same commas.
        labelsText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        labelsText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dropdown is shown only once updateViews has set an adapter; before that
                // there are no suggestions.
                if (labelsText.getAdapter() != null)
                    labelsText.showDropDown();
            }
        });
        labelsText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && labelsText.getAdapter() != null)
                    labelsText.showDropDown();
            }
        });

		// Any other host activity leaves twoPane false.
		if (getActivity() instanceof MainActivity) 
			twoPane = ((MainActivity) getActivity()).isTwoPane();

		// While false, required-field decorations stay neutral, so an empty form does not show
		// errors before the first save.
		saveAttempted = false;

        // Runs once the user record is available, because the new-customer defaults below read
        // getMe().
        core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
			public void run() {

				Bundle args = getArguments();

				// Precedence is saved state, then a serialized customer argument, then a lookup by
				// customerId, then by customerUuid. Saved state wins because onSaveInstanceState
				// commits unsaved edits into the customer it stores.
				if (savedInstanceState != null && savedInstanceState.containsKey("customer")) {
					customer = (Customer) savedInstanceState.getSerializable("customer");
				} 
				else if (args != null) {
					if (args.containsKey("customer")) {
						customer = (Customer) args.getSerializable("customer");
					}
					else if (args.containsKey("customerId")) {				
						customer = core.client().getCustomerCache().getById(args.getLong("customerId"));
					} 
					else if (args.containsKey("customerUuid")) {
						customer = core.client().getCustomerCache().getByUuid(args.getString("customerUuid"));
					}
				}

				// A saved isNew flag wins. Otherwise a found customer is not new, and a missing
				// one is marked new in the block below.
				if (savedInstanceState != null && savedInstanceState.containsKey("isNew")) {
					isNew = savedInstanceState.getBoolean("isNew");
				} 
				else if (customer != null) {
					isNew = false;
				}

				// New customer. The group comes from the groupId argument, else from the user's
				// primary group. If the cache has a template for that group, the customer is built
				// from it.
				if (customer == null) {
					customer = new Customer();
					isNew = true;
					Long groupId;
					if (getArguments() != null && getArguments().containsKey("groupId"))
						groupId = getArguments().getLong("groupId");
					else
						groupId = core.client().getMe().getPrimaryGroupId();
					if (groupId != null) {
						Customer template = core.client().getCustomerCache().getTemplateForGroupId(groupId);
						if (template != null)
							customer = core.client().getCustomerCache().createCustomerFromTemplate(template);
                        // Set after the template step because createCustomerFromTemplate returns a
                        // different object, which replaces the blank customer.
                        customer.setGroupId(groupId);
					}
                    // Language falls back from the template's value to the user's, then to the
                    // device locale, lowercased (for example "sv").
                    if (customer.getLanguage() == null) {
                        if (core.client().getMe().getLanguage() != null)
                            customer.setLanguage(core.client().getMe().getLanguage());
                        else
                            customer.setLanguage(Locale.getDefault().getLanguage().toLowerCase());
                    }
				}
				
				// The destination view is seeded straight from the customer before updateViews.
				destinationEditView.getDestination().setLocation(customer.getLocation());
				destinationEditView.getDestination().setLocationDescription(customer.getLocationDescription());

				// Contacts are set only when present; otherwise each view keeps its own state.
				if (customer.getJobContact() != null) {
					jobContactEditView.setContact(customer.getJobContact());
					jobContactEditView.updateViews();
				}

				if (customer.getInvoiceContact() != null) {
					invoiceContactEditView.setContact(customer.getInvoiceContact());
					invoiceContactEditView.updateViews();
				}

				updateViews();
				
				// onPrepareOptionsMenu returns early while customer is null, so the menu is
				// rebuilt now that customer and isNew are known.
				if (getActivity() != null)
					getActivity().invalidateOptionsMenu();

                // Reset the destination's dirty state after populating the views
                destinationEditView.clearDirty();

                isDirty();
			}
		});
	}

	/**
	 * Attaches the one shared watcher to every free-text field, including the destination texts
	 * and the name, email and phone fields of both contact views. Typing in any of them sets dirty
	 * and rechecks required fields.
	 */
	private void activateTextWatchers() {
		customerNameEdit.addTextChangedListener(textWatcher);
		customerDescriptionEdit.addTextChangedListener(textWatcher);
		customerNrEdit.addTextChangedListener(textWatcher);
		orgNrEdit.addTextChangedListener(textWatcher);
		ourReferenceEdit.addTextChangedListener(textWatcher);
		termsOfPaymentEdit.addTextChangedListener(textWatcher);
		labelsText.addTextChangedListener(textWatcher);
        invoicingAddressPostalAdr1Edit.addTextChangedListener(textWatcher);
        invoicingAddressPostalAdr2Edit.addTextChangedListener(textWatcher);
        invoicingAddressPostalCodeEdit.addTextChangedListener(textWatcher);
        invoicingAddressCityEdit.addTextChangedListener(textWatcher);
		vatNumberEdit.addTextChangedListener(textWatcher);
		destinationEditView.getDestinationText().addTextChangedListener(textWatcher);
		destinationEditView.getDescriptionText().addTextChangedListener(textWatcher);
		((EditText) jobContactEditView.findViewById(R.id.nameEdit)).addTextChangedListener(textWatcher);
		((EditText) jobContactEditView.findViewById(R.id.emailEdit)).addTextChangedListener(textWatcher);
		((EditText) jobContactEditView.findViewById(R.id.phoneEdit)).addTextChangedListener(textWatcher);
		((EditText) invoiceContactEditView.findViewById(R.id.nameEdit)).addTextChangedListener(textWatcher);
		((EditText) invoiceContactEditView.findViewById(R.id.emailEdit)).addTextChangedListener(textWatcher);
		((EditText) invoiceContactEditView.findViewById(R.id.phoneEdit)).addTextChangedListener(textWatcher);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (jobContactEditView != null)
			jobContactEditView.updateViews();
		if (invoiceContactEditView != null)
			invoiceContactEditView.updateViews();

		updateViews();

		// Reset after updateViews, so text-change events from refilling the fields do not count as
		// edits; only the flag carried across recreation survives.
		dirty = savedDirty;
		
		activateTextWatchers();

        Application.trackScreenView(this);
	}

    /**
     * The dirty state carried across recreation. onViewStateRestored sets it and onResume applies
     * it.
     */
    private boolean savedDirty = false;

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null) {
            savedDirty = false;
            destinationEditView.clearDirty();
        }
        else if (savedInstanceState.containsKey("isDirty")) {
            savedDirty = savedInstanceState.getBoolean("isDirty");
            if (!savedDirty)
                destinationEditView.clearDirty();
        }
        else
            savedDirty = false;
    }

    @Override
	public void onSaveInstanceState(Bundle saveState) {
        saveState.putBoolean("isNew", isNew);
        saveState.putBoolean("isDirty", isDirty());
        commit();
		saveState.putSerializable("customer", customer);
		super.onSaveInstanceState(saveState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Clears the children of both contact views before the view hierarchy is torn down.
		invoiceContactEditView.removeAllViews();
		jobContactEditView.removeAllViews();
		super.onDestroyView();
	}

	/**
	 * True only when the customer has a group, that group is in the cache, and it has
	 * auto_increment_customerno configured. Any missing piece gives false, which means the number
	 * field is shown and editable.
	 */
	private boolean customerNoAutoIncremented() {
		if (core == null || core.client() == null || core.client().getGroupCache() == null 
				|| customer == null || customer.getGroupId() == null)
			return false;

		Group group = core.client().getGroupCache().getGroupById(customer.getGroupId());
		if (group == null)
			return false;
		
		return group.configured("auto_increment_customerno");
	}

	/**
	 * Writes each customer field into its widget and sets row visibility from the group, the price
	 * lists and the country. It does nothing until customer, activity and client exist. It is
	 * called at init and on resume, and by the pickers that change dependent fields.
	 */
	public void updateViews() {
		if (customer == null || getActivity() == null || core == null || core.client() == null)
			return;

        // The name field is filled only for an existing customer; a new one keeps whatever the
        // user typed.
        if (isNew)
            getActivity().setTitle(getString(R.string.NewCustomer));
        else {
            customerNameEdit.setText(customer.getName());
            getActivity().setTitle(customer.getName());
        }

        // The label suggestions depend on the group. The labels are joined with ", ", for example
        // [a, b] becomes "a, b", which commit splits back.
        labelsText.setAdapter(CommonViews.createLabelsAdapter(getActivity(), customer.getGroupId()));
        labelsText.setText(customer.getLabels() != null ? Formatting.join(customer.getLabels(), ", ") : "");
        // The labels field is hidden when the label cache is empty and the customer has no labels.
        labelsText.setVisibility(core != null && core.client() != null && (!core.client().getLabelCache().isEmpty()
                || (customer.getLabels() != null && !customer.getLabels().isEmpty())) ? View.VISIBLE : View.GONE);
        if (customer.getDescription() != null)
			customerDescriptionEdit.setText(customer.getDescription());
		
		// The text number wins over the numeric one: CustomerNoText "A-12" is shown as is,
		// otherwise CustomerNo 42 is shown as "42".
		if (!customerNoAutoIncremented()) {
			customerNrEdit.setVisibility(View.VISIBLE);
            if (customer.getCustomerNoText() != null)
                customerNrEdit.setText(customer.getCustomerNoText());
            else if (customer.getCustomerNo() != null)
                customerNrEdit.setText("" + customer.getCustomerNo());
            else
                customerNrEdit.setText("");
        }
		else
			customerNrEdit.setVisibility(View.GONE);

		orgNrEdit.setText(customer.getOrgNumber());
		ourReferenceEdit.setText(customer.getOurReference());
		termsOfPaymentEdit.setText(customer.getTermsOfPaymentDays() != null ? customer.getTermsOfPaymentDays().toString() : null);

		User me = core.client().getMe();
		// The group row is shown when the user may create customers in at least one group. It
		// stays hidden when the user exists, has a primary group, shares everything with it and
		// holds create_customers there.
		boolean showGroupRow = countGroupsWithCreateCustomersPermission() > 0 && (me == null || me.getPrimaryGroupId() == null || !me.isShareAllWithPrimaryGroup() || !core.service().hasGroupPermission(me.getPrimaryGroupId(), "create_customers"));
		getView().findViewById(R.id.GroupRow).setVisibility(showGroupRow ? View.VISIBLE : View.GONE);

		Group group = null;
		if (customer.getGroupId() != null)  {
			group = core.client().getGroupCache().getGroupById(customer.getGroupId());
            // "??" marks a group id that is not in the cache.
            groupButton.setText(group != null ? group.getName() : "??");
		}
        else
            groupButton.setText(R.string.NoneSelection);

        activeCheckBox.setChecked(customer.isActive());
		invoicedCheckBox.setChecked(customer.isInvoiced());

		// The location is set only when present. The clearDirty call below keeps this filling-in
		// from counting as an edit.
		if (customer.getLocation() != null)
			destinationEditView.setLocationAndDescription(customer.getLocation(), customer.getLocationDescription());
        destinationEditView.updateViews();
        destinationEditView.clearDirty();

        if (customer.getGroupId() != null)
            destinationEditView.setGroupId(customer.getGroupId());

        jobContactEditView.updateViews();
		invoiceContactEditView.updateViews();

		emailInvoiceCheckBox.setChecked(customer.isEmailInvoice());
		vatCheckBox.setChecked(customer.isChargedVat());
		vatNumberEdit.setText(customer.getVatNumber());

		// The default country is the group's, then the user's, then the device locale's,
		// lowercased. A country on the invoice address replaces it below, and the result feeds the
		// EU check.
		String country = group != null ? group.getCountry() : core.client().getMe().getCountry();
		if (country == null)
			country = Locale.getDefault().getCountry().toLowerCase();
		
		Log.d("CDN.customerEdit", "Default country: " + country);

		if (customer.getInvoiceAddress() != null) {
			if (customer.getInvoiceAddress().getAddress1()!= null)
				invoicingAddressPostalAdr1Edit.setText(customer.getInvoiceAddress().getAddress1());
			if (customer.getInvoiceAddress().getAddress2() != null)
				invoicingAddressPostalAdr2Edit.setText(customer.getInvoiceAddress().getAddress2());
			if (customer.getInvoiceAddress().getPostalCode() != null) 
				invoicingAddressPostalCodeEdit.setText(customer.getInvoiceAddress().getPostalCode());
			if (customer.getInvoiceAddress().getCity() != null)
				invoicingAddressCityEdit.setText(customer.getInvoiceAddress().getCity());
			if (customer.getInvoiceAddress().getCountry() != null) {
				country = customer.getInvoiceAddress().getCountry();

				String countryName = FormattingUtils.getCountryNameFromCode(getActivity(), country);
				// A code with no known country name shows the NoneSelection text.
				invoicingAddressCountryButton.setText(countryName == null ? getString(R.string.NoneSelection) : countryName);
			}
			else
				invoicingAddressCountryButton.setText(FormattingUtils.getCountryNameFromCode(getActivity(), country));
		} else
			invoicingAddressCountryButton.setText(FormattingUtils.getCountryNameFromCode(getActivity(), country));

		// The VAT number row needs an EU country and a cached group, plus either no VAT charged or
		// a group country that differs. With group "se", invoice country "de" and VAT charged, it
		// is shown; with both "se" and VAT charged, it is hidden.
		boolean defaultInEU = isCountryCodeWithinEU(country);

		if (defaultInEU && group != null && (!customer.isChargedVat()
				|| (group.getCountry() != null && !group.getCountry().equals(country))))
			vatNumberRow.setVisibility(View.VISIBLE);
		else
			vatNumberRow.setVisibility(View.GONE);

		invoicingLayout.setVisibility(customer.isInvoiced() ? View.VISIBLE : View.GONE);

		// These fields ask for a numeric keyboard. commit still accepts a non-numeric customer
		// number and stores it as text.
		customerNrEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		orgNrEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		invoicingAddressPostalCodeEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		// Business is the label when the type is null; the org number label is then left as it is.
		int customerTypeStringId = R.string.CustomerTypeBusiness;

        if (customer.getType() != null) {
            switch (customer.getType()) {
                case BUSINESS: customerTypeStringId = R.string.CustomerTypeBusiness; break;
                case INDIVIDUAL: customerTypeStringId = R.string.CustomerTypeIndividual; break;
                case FOREIGN_BUSINESS: customerTypeStringId = R.string.CustomerTypeForeignBusiness; break;
                case FOREIGN_INDIVIDUAL: customerTypeStringId = R.string.CustomerTypeForeignIndividual; break;
            }

		    if (Customer.Type.INDIVIDUAL.equals(customer.getType()) || Customer.Type.FOREIGN_INDIVIDUAL.equals(customer.getType()))
                orgNrLabel.setText(R.string.PersonNr);
            else
                orgNrLabel.setText(R.string.OrgNr);
        }
        typeButton.setText(customerTypeStringId);

        if (customer.getLanguage() != null) {
            String language = FormattingUtils.getLanguageNameFromCode(getActivity(), customer.getLanguage());
            // Falls back to the raw language code when no display name is found.
            languageButton.setText(language != null ? language : customer.getLanguage());
        }
        else
            languageButton.setText(R.string.NoneSelection2);

		// With no price list set and at most one list cached, the row is hidden. Otherwise it
		// shows the default label or the list's name, and an unknown id shows in parentheses, for
		// example "(17)".
		if (customer.getPriceListId() == null && core.client().getArticleCache().getPriceLists().size() <= 1)
			priceListRow.setVisibility(View.GONE);
		else if (customer.getPriceListId() == null)
			priceListButton.setText(R.string.DefaultPriceListShort);
		else {
			PriceList priceList = core.client().getArticleCache().getPriceListById(customer.getPriceListId());
			priceListButton.setText(priceList != null ? priceList.getName() : "(" + customer.getPriceListId() + ")");
		}

		// The row is hidden when neither the customer nor its group has a currency. The customer's
		// currency wins over the group default.
		if (customer.getCurrency() == null && (group == null || group.getDefaultCurrency() == null))
			currencyRow.setVisibility(View.GONE);
		else if (customer.getCurrency() != null)
			currencyButton.setText(customer.getCurrency());
		else
			currencyButton.setText(group.getDefaultCurrency());

		// In two-pane mode the list beside the form is reloaded.
		if (twoPane && getListFragment() != null) 
			getListFragment().reloadList();

        mCustomFieldEditView.renderCustomFields(customer.getCustomFields());

        checkRequiredFields();
	}
	
	/**
	 * Counts the cached groups where the service grants create_customers; the count is 0 when core
	 * or its client is missing.
	 */
	private int countGroupsWithCreateCustomersPermission() {
		int count = 0;
		if (core != null && core.client() != null) {
			for (Group group : core.client().getGroupCache().getGroups()) {
				if (core.service().hasGroupPermission(group.getId(), "create_customers"))
					count++;
			}
		}
		return count;
	}

	/**
	 * Returns null in single-pane mode, or when MainActivity's current fragment is not a
	 * CustomersFragment.
	 */
	public CustomersFragment getListFragment() {
		if (!twoPane)
			return null;
		else {
			Fragment fragment = ((MainActivity) getActivity()).getCurrentFragment();
			if (fragment instanceof CustomersFragment)
				return (CustomersFragment) fragment;
			else
				return null;
		}
	}

    public Customer getCustomer() {
		return customer;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared first so Save is its only item.
		menu.clear();
		menu.add(Menu.FIRST, MENU_SAVE, Menu.NONE, R.string.Save).setShowAsActionFlags(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {		
		CoreService service;

		// The menu stays as it is until the service and the customer exist; the init runnable then
		// invalidates it so this method runs again.
		if (core == null || (service = core.service()) == null || customer == null)
			return;
		
		User me = core.client().getMe();

		// && binds tighter than ||, so Save is shown for a new customer (its creator is this user,
		// offered New only with create_customers), when the user created this customer, or the
		// customer has no group, or the user holds admin_customers in the customer's group.
		boolean permitted = isNew || me != null && me.getId().equals(customer.getCreatorId())
				|| customer.getGroupId() == null
				|| service.hasGroupPermission(customer.getGroupId(), "admin_customers");

		menu.findItem(MENU_SAVE).setVisible(permitted);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // checkDestinationBeforeSave returns true only when saving may go ahead now. Otherwise it
	    // carries on by itself, through a geocoding wait or a confirm dialog, and calls
	    // saveChanges itself. Home asks about unsaved changes, or finishes straight away when
	    // nothing is dirty.
	    switch (item.getItemId()) {
	    case MENU_SAVE:
	    	if (checkDestinationBeforeSave(true, true))
	    		saveChanges(true);
	    	return true;
	    case android.R.id.home:
	    	if (isDirty()) {
	    		askSaveChanges(true);
	    	} else
	    		getActivity().finish();
			return true;
	    default: return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Save goes through the same destination check. Discard sets RESULT_CANCELED, then either
	 * finishes or refills the widgets from the customer object. Cancel just closes the dialog.
	 */
	public void askSaveChanges(final boolean finish) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage(R.string.SaveChangesDialogMessage);
	    builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		if (checkDestinationBeforeSave(true, finish))
	    			saveChanges(finish);
	    	}
	    });
	    builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		dialog.dismiss();
	    	}
	    });
	    builder.setNegativeButton(R.string.Discard, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		getActivity().setResult(Activity.RESULT_CANCELED);
	    		
	    		if (finish)
	    			getActivity().finish();
	    		else {
				    updateViews();
	    		}
	    	}
	    });
	    builder.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		dialog.dismiss();
	    	}
	    });
	    
	    builder.show();

	}
	
	/**
	 * commit runs first so customer.location matches the destination view. When geocoding starts,
	 * a background task polls once a second until it ends or the user cancels. It then calls this
	 * method again with geocode false, so no second geocode starts, and saves if that call returns
	 * true. A false return tells the caller not to save now.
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
							} catch (InterruptedException e) {
								// Ignore
							}
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						if (checkDestinationBeforeSave(false, finish))
			    			saveChanges(finish);
					}
				}.progressDialog(getString(R.string.GeocodingWaitMessage)).cancelable().execute();

				return false;
			}
		}

		// Destination text with no coordinates needs confirmation: Save anyway keeps the text only
		// and saves, and Cancel aborts. Either way the caller gets false, because the dialog
		// decides.
		if (destinationEditView.hasValue() && customer.getLocation() == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.JobDestinationNeedsLocationMessage);
				builder.setPositiveButton(R.string.SaveAnyway, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						destinationEditView.setDestinationLocationTextOnly();
						saveChanges(finish);
					}
				});
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				builder.show();
		} else
			return true;

		return false;
	}

    /**
     * Once true, required-field decorations show errors and custom fields are checked; it is never
     * reset to false after a save attempt.
     */
    private boolean saveAttempted = false;

    /**
     * commit runs again so edits made since the check are included. On success the customer is
     * queued in the cache and, when finishing, returned in a RESULT_OK intent. A
     * RestClientException shows a toast and leaves the form open.
     */
    private void saveChanges(boolean finish) {
        commit();

        saveAttempted = true;
		if (!validate())
			return;
		
		try {
			Log.i("CDN.customerEdit", "Queue save");
			core.client().getCustomerCache().queueSave(customer);
			if (finish && getActivity() != null) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("customer", customer);
				getActivity().setResult(Activity.RESULT_OK, returnIntent);
				getActivity().finish();
			}
		} catch (RestClientException e) {
            Log.e("CDN.customerEdit", "Error queuing save", e);
			Toast.makeText(getActivity(), ErrorMessages.format(getActivity(), null, e, false), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The duplicate-number check runs only for a customer in a group, and looks up the text number
	 * first, then the numeric one. The cast expects the customer cache to be a
	 * CustomerSqliteCache.
	 */
	private boolean validate() {
		// Check customer no 
		CustomerSqliteCache customerCache = (CustomerSqliteCache) core.client().getCustomerCache();
		Customer customerWithSameNo = null;
		if (customer.getGroupId() != null) {
			if (customer.getCustomerNoText() != null)
				customerWithSameNo = customerCache.getByCustomerNoInGroup(customer.getCustomerNoText(), customer.getGroupId());
			else if (customer.getCustomerNo() != null)
				customerWithSameNo = customerCache.getByCustomerNoInGroup(customer.getCustomerNo().toString(), customer.getGroupId());
		}
		
		// It counts as a conflict only when a different customer, by uuid, holds the number and
		// the number field is visible, that is, when numbers are not auto-incremented.
		if (customerWithSameNo != null && !customerWithSameNo.getUuid().equals(customer.getUuid()) && customerNrEdit.getVisibility() == View.VISIBLE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.CustomerNoTakenTitle);
		    builder.setMessage(getString(R.string.CustomerNoTakenMessage) + " " + customerWithSameNo.getName());
		    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		dialog.dismiss();
		    		customerNrEdit.requestFocus();
		    		customerNrEdit.selectAll();
		    	}
		    });
		    builder.show();			
			
			return false;
		}
		
		// Required fields are checked after the duplicate check. saveAttempted is already true
		// here, so the missing fields are now decorated as errors.
		if (!checkRequiredFields()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.MissingRequiredFieldsTitle);
		    builder.setMessage(R.string.MissingRequiredFieldsMessage);
		    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		dialog.dismiss();
		    	}
		    });
		    builder.show();			
			
			return false;
		}
		
		return true;
	}

	/**
	 * Copies the widgets into the customer. It is called before saving, before the state is saved,
	 * and by pickers just before updateViews, so typed text survives the refresh.
	 */
	private void commit() {
		if (customerNameEdit.getText() != null)
			customer.setName(customerNameEdit.getText().toString().trim());

        if (customerDescriptionEdit.getText() != null)
            customer.setDescription(customerDescriptionEdit.getText().toString().trim());

        // The regex removes spaces around commas, so "a , b" becomes [a, b]. An empty field gives
        // a list holding one empty string.
        List<String> labels = Arrays.asList(labelsText.getText().toString().split("\\s*,\\s*"));  // trim
        customer.setLabels(labels);

        // Only when the number is not auto-incremented. "42" parses to 42 and clears the text
        // number; "A-12" fails to parse and is stored as text with a null number; an empty field
        // leaves the number null.
        if (!customerNoAutoIncremented()) {
            Long longValue = null;

            if (customerNrEdit.getText() != null && customerNrEdit.getText().length() > 0) {
	    		try {
	    			longValue = Long.parseLong(customerNrEdit.getText().toString().trim());
                    customer.setCustomerNoText(null);
	    		} catch (Throwable t) {
                    customer.setCustomerNoText(customerNrEdit.getText().toString().trim());
	    		}
            }
            customer.setCustomerNo(longValue);
        }

		String text = orgNrEdit.getText().toString().trim();
		customer.setOrgNumber(text.length() > 0 ? text : null);

		destinationEditView.commit();

		customer.setLocation(destinationEditView.getDestination().getLocation());
		customer.setLocationDescription(destinationEditView.getDestination().getLocationDescription());

		// A contact view is committed only when dirty. The customer gets the contact only if the
		// view holds a value; otherwise it is set to null.
		if (jobContactEditView.isDirty())
			jobContactEditView.commit();
		if (jobContactEditView.getContact() != null && jobContactEditView.hasValue())
			customer.setJobContact(jobContactEditView.getContact());
		else
			customer.setJobContact(null);

		if (invoiceContactEditView.isDirty())
			invoiceContactEditView.commit();
		if (invoiceContactEditView.getContact() != null && invoiceContactEditView.hasValue())
			customer.setInvoiceContact(invoiceContactEditView.getContact());
		else 
			customer.setInvoiceContact(null);

		text = ourReferenceEdit.getText().toString().trim();
		customer.setOurReference(text.length() > 0 ? text : null);
		
		// The text is parsed without trimming: "30" gives 30, and an empty or non-numeric value
		// gives null.
		String termsOfPayment = termsOfPaymentEdit.getText().toString();
		try {
			customer.setTermsOfPaymentDays(Integer.parseInt(termsOfPayment));
		} catch (Throwable t) {
			customer.setTermsOfPaymentDays(null);
		}
		
		// The invoice address is created when any invoice field was entered, and dropped when none
		// was.
		if (customer.getInvoiceAddress() == null && invoiceAddressEntered()) {
			if (customer.getInvoiceAddress() == null)
				customer.setInvoiceAddress(new Address());
		} else if (customer.getInvoiceAddress() != null && !invoiceAddressEntered())
			customer.setInvoiceAddress(null);
				
		if (customer.getInvoiceAddress() != null) {
	        // A kept address is rebuilt from scratch each time. Trimmed values are stored, and
	        // empty fields become null.
	        customer.setInvoiceAddress(new Address());
			if (invoicingAddressPostalAdr1Edit.getText().toString().length() > 0)
				customer.getInvoiceAddress().setAddress1(invoicingAddressPostalAdr1Edit.getText().toString().trim());
            else
				customer.getInvoiceAddress().setAddress1(null);

			if (invoicingAddressPostalAdr2Edit.getText().toString().length() > 0)
				customer.getInvoiceAddress().setAddress2(invoicingAddressPostalAdr2Edit.getText().toString().trim());
            else
                customer.getInvoiceAddress().setAddress2(null);

			if (invoicingAddressPostalCodeEdit.getText().toString().length() > 0)
				customer.getInvoiceAddress().setPostalCode(invoicingAddressPostalCodeEdit.getText().toString().trim());
            else
				customer.getInvoiceAddress().setPostalCode(null);

			if (invoicingAddressCityEdit.getText().toString().length() > 0)
				customer.getInvoiceAddress().setCity(invoicingAddressCityEdit.getText().toString().trim());
            else
				customer.getInvoiceAddress().setCity(null);

            // The country is stored as the code mapped back from the name shown on the button.
            String code = FormattingUtils.getCountryCodeFromName(getActivity(), invoicingAddressCountryButton.getText().toString());
            customer.getInvoiceAddress().setCountry(code);
		}

		if (currencyButton.getVisibility() == View.VISIBLE)
			customer.setCurrency(currencyButton.getText().toString());

		// The VAT number is read only while its field is visible; an empty field stores null.
		if (vatNumberEdit.getVisibility() == View.VISIBLE)
			customer.setVatNumber(vatNumberEdit.length() > 0 ? vatNumberEdit.getText().toString() : null);

		customer.setChargedVat(vatCheckBox.isChecked());

        mCustomFieldEditView.commitCustomFields(customer.getCustomFields(), customFieldsLayout);
	}
	
	/**
	 * Returns whether every required field is filled and decorates each one, as an error only once
	 * a save was attempted (valid || !saveAttempted). The name is always required, and the group
	 * is required while its button is visible.
	 */
	private boolean checkRequiredFields() {
		boolean ok = true;

		boolean valid = !customerNameEdit.getText().toString().trim().isEmpty();
		ok = ok && valid;
		RequiredFieldViews.decorateRequiredFieldHint(customerNameEdit, valid
				|| !saveAttempted);
		
		if (groupButton.getVisibility() == View.VISIBLE) {
			valid = !groupButton.getText().toString().trim().equals(getString(R.string.NoneSelection));
			ok = ok && valid;
			RequiredFieldViews.decorateRequiredFieldLabelButton((TextView) getView().findViewById(R.id.GroupLabel), groupButton,
					valid || !saveAttempted);
		}

		// Without a cached group or its configuration, only the name and group checks apply.
		Group group = customer.getGroupId() != null ? core.client().getGroupCache().getGroupById(customer.getGroupId()) : null;
		
		if (group == null || group.getConfiguration() == null)
			return ok;
		
		String requiredFieldsParam = group.getConfiguration().get("customer_required_fields");
		if (requiredFieldsParam == null || requiredFieldsParam.isEmpty())
			return ok;

		// The config value is a whitespace-separated list of keys: "orgNumber description" makes
		// those two fields required.
		List<String> requiredFields = Arrays.asList(requiredFieldsParam.split("\\s+"));
		
		// Checked only while the number field is visible, that is, when numbers are not
		// auto-incremented.
		if (requiredFields.contains("customerNo") && customerNrEdit.getVisibility() == View.VISIBLE) {
			valid = !customerNrEdit.getText().toString().trim().isEmpty();
			ok = ok && valid;
			RequiredFieldViews.decorateRequiredFieldHint(customerNrEdit, valid
					|| !saveAttempted);
		}

		if (requiredFields.contains("orgNumber")) {
			valid = !orgNrEdit.getText().toString().trim().isEmpty();
			ok = ok && valid;
			RequiredFieldViews.decorateRequiredFieldLabelText(orgNrLabel, orgNrEdit,
					valid || !saveAttempted);
		}

		if (requiredFields.contains("labels") && labelsText.getVisibility() == View.VISIBLE) {
			valid = !labelsText.getText().toString().trim().isEmpty();
			ok = ok && valid;
			RequiredFieldViews.decorateRequiredFieldHint(labelsText, valid
					|| !saveAttempted);
		}

		if (requiredFields.contains("description")) {
			valid = !customerDescriptionEdit.getText().toString().trim().isEmpty();
			ok = ok && valid;
			RequiredFieldViews.decorateRequiredFieldHint(customerDescriptionEdit,
					valid || !saveAttempted);
		}

		if (requiredFields.contains("address")) {
			valid = !destinationEditView.getDestinationText().getText().toString().trim().isEmpty();
			ok = ok && valid;
			RequiredFieldViews.decorateRequiredFieldHint(destinationEditView.getDestinationText(),
					valid || !saveAttempted);
		}

		if (requiredFields.contains("locationDescription")) {
			valid = !destinationEditView.getDescriptionText().getText().toString().trim().isEmpty();
			ok = ok && valid;
			RequiredFieldViews.decorateRequiredFieldHint(destinationEditView.getDescriptionText(),
					valid || !saveAttempted);
		}

		// Contact checks read the customer's committed contact, not the text fields, so they
		// reflect the last commit.
		if (requiredFields.contains("jobContactName")) {
			valid = customer.getJobContact() != null && customer.getJobContact().getName() != null
					&& !customer.getJobContact().getName().trim().isEmpty();
			ok = ok && valid;
			RequiredFieldViews.decorateRequiredFieldHint((EditText) jobContactEditView.findViewById(R.id.nameEdit),
					valid || !saveAttempted);
		}

		if (requiredFields.contains("jobContactEmailAddress")) {
			valid = customer.getJobContact() != null && customer.getJobContact().getEmailAddress() != null
					&& !customer.getJobContact().getEmailAddress().trim().isEmpty();
			ok = ok && valid;
			RequiredFieldViews.decorateRequiredFieldHint((EditText) jobContactEditView.findViewById(R.id.emailEdit),
					valid || !saveAttempted);
		}

		if (requiredFields.contains("jobContactPhoneNo")) {
			valid = customer.getJobContact() != null && customer.getJobContact().getPhoneNo() != null
					&& !customer.getJobContact().getPhoneNo().trim().isEmpty();
			ok = ok && valid;
			RequiredFieldViews.decorateRequiredFieldHint((EditText) jobContactEditView.findViewById(R.id.phoneEdit),
					valid || !saveAttempted);
		}

		if (requiredFields.contains("ourReference")) {
			valid = !ourReferenceEdit.getText().toString().trim().isEmpty();
			ok = ok && valid;
			RequiredFieldViews.decorateRequiredFieldLabelText(
					(TextView) getView().findViewById(R.id.OurReferenceLabel), ourReferenceEdit,
					valid || !saveAttempted);
		}

		if (requiredFields.contains("termsOfPaymentDays")) {
			valid = !termsOfPaymentEdit.getText().toString().trim().isEmpty();
			ok = ok && valid;
			RequiredFieldViews.decorateRequiredFieldLabelText((TextView) getView().findViewById(R.id.TermsOfPaymentLabel),
					termsOfPaymentEdit, valid || !saveAttempted);
		}

		// Invoice contact and invoice address checks apply only to invoiced customers.
		if (customer.isInvoiced()) {
			if (requiredFields.contains("invoiceContactName")) {
				valid = customer.getInvoiceContact() != null && customer.getInvoiceContact().getName() != null
						&& !customer.getInvoiceContact().getName().trim().isEmpty();
				ok = ok && valid;
				RequiredFieldViews.decorateRequiredFieldHint((EditText) invoiceContactEditView.findViewById(R.id.nameEdit),
						valid || !saveAttempted);
			}

			if (requiredFields.contains("invoiceContactEmailAddress")) {
				valid = customer.getInvoiceContact() != null && customer.getInvoiceContact().getEmailAddress() != null
						&& !customer.getInvoiceContact().getEmailAddress().trim().isEmpty();
				ok = ok && valid;
				RequiredFieldViews.decorateRequiredFieldHint((EditText) invoiceContactEditView.findViewById(R.id.emailEdit),
						valid || !saveAttempted);
			}

			if (requiredFields.contains("invoiceContactPhoneNo")) {
				valid = customer.getInvoiceContact() != null && customer.getInvoiceContact().getPhoneNo() != null
						&& !customer.getInvoiceContact().getPhoneNo().trim().isEmpty();
				ok = ok && valid;
				RequiredFieldViews.decorateRequiredFieldHint((EditText) invoiceContactEditView.findViewById(R.id.phoneEdit),
						valid || !saveAttempted);
			}
		}

		if (customer.isInvoiced()) { 
			if (requiredFields.contains("invoiceAddress")) {
				valid = !invoicingAddressPostalAdr1Edit.getText().toString().trim().isEmpty();
				ok = ok && valid;
				RequiredFieldViews.decorateRequiredFieldLabelText(
						(TextView) getView().findViewById(R.id.InvoicingAddressPostalAdr1Label),
						invoicingAddressPostalAdr1Edit, valid || !saveAttempted);
			}
	
			if (requiredFields.contains("invoiceAddressPostalCode")) {
				valid = !invoicingAddressPostalCodeEdit.getText().toString().trim().isEmpty();
				ok = ok && valid;
				RequiredFieldViews.decorateRequiredFieldLabelText(
						(TextView) getView().findViewById(R.id.InvoicingAddressPostalCodeLabel),
						invoicingAddressPostalCodeEdit, valid || !saveAttempted);
			}
	
			if (requiredFields.contains("invoiceAddressCity")) {
				valid = !invoicingAddressCityEdit.getText().toString().trim().isEmpty();
				ok = ok && valid;
				RequiredFieldViews.decorateRequiredFieldLabelText(
						(TextView) getView().findViewById(R.id.InvoicingAddressCityLabel),
						invoicingAddressCityEdit, valid || !saveAttempted);
			}

			// Checked only while the VAT number row is visible.
			if (requiredFields.contains("vatNumber") && vatNumberRow.getVisibility() == View.VISIBLE) {
				valid = !vatNumberEdit.getText().toString().trim().isEmpty();
				ok = ok && valid;
				RequiredFieldViews.decorateRequiredFieldLabelText(
						(TextView) getView().findViewById(R.id.VatNumberLabel),
						vatNumberEdit, valid || !saveAttempted);				
			}
		}

        // Custom fields are only checked once a save has been attempted
        if (saveAttempted && customer.getCustomFields() != null && 
                !mCustomFieldEditView.checkRequired(customer.getCustomFields(), customFieldsLayout)) {
            ok = false;
        }

		return ok;
	}
	
	/**
	 * Every text change marks the form dirty, and every finished change reruns the required-field
	 * check, so decorations update as the user types.
	 */
	public class CustomerEditTextWatcher implements TextWatcher {
	    
	    public CustomerEditTextWatcher() {
	    }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			dirty = true;
		}

		@Override
		public void afterTextChanged(Editable s) {
			checkRequiredFields();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("CDN.project", "onActivityResult " + requestCode + " " + resultCode);
		// A picker result goes to the contact view that owns its request code and is committed
		// into that view's contact. Other codes and results go to the default handler.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_INVOICE_CONTACTS) {
			invoiceContactEditView.onActivityResult(requestCode, resultCode, data);
			invoiceContactEditView.commit();
		} else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_JOB_CONTACTS) {
			jobContactEditView.onActivityResult(requestCode, resultCode, data);
			jobContactEditView.commit();
		} else 
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
        switch (view.getId()) {
		case R.id.GroupButton: selectGroup(); break;
        case R.id.TypeButton: selectType(); break;
        case R.id.InvoicedCheckBox: setInvoiced(); break;
        case R.id.ActiveCheckBox: setActive(); break;
        case R.id.EmailInvoiceCheckBox: setEmailInvoice(); break;
        case R.id.VatCheckBox: setVat(); break;
		case R.id.LanguageButton: selectLanguage(); break;
		case R.id.PriceListButton: selectPriceList(); break;
		case R.id.CurrencyButton: selectCurrency(); break;
		case R.id.InvoicingAddressCountryButton: selectCountry(); break;
		default: break;  // Do nothing
		}
	}

	private void selectGroup() {
        // The dialog offers groups where the user has create_customers. Only a real change,
        // compared in a null-aware way, marks dirty. commit runs before updateViews so typed text
        // survives the refresh of the group-dependent rows.
        CoreDialogs.selectGroupDialog(getActivity(), core.service(), true, "", false, "create_customers", new CoreDialogs.SelectIdListener() {
			@Override
			public void onSelected(Long selectedId) {
				Long currentId = customer.getGroupId();
				if (selectedId == null ? currentId != null : !selectedId.equals(currentId)) {
                    Log.d("CDN.customerEdit", "Group select");
					dirty = true;
					customer.setGroupId(selectedId);
					commit();
					updateViews();
				}
			}
		}).show();
	}

    private void selectType() {
        // Only Business and Individual are offered. The map values are enum ordinals, which the
        // handler turns back into a type with values()[index], so the two must stay in step.
        LinkedHashMap<CharSequence, Integer> map = new LinkedHashMap();
        map.put(getString(R.string.CustomerTypeBusiness), Customer.Type.BUSINESS.ordinal());
        map.put(getString(R.string.CustomerTypeIndividual), Customer.Type.INDIVIDUAL.ordinal());

        CoreDialogs.choiceDialog(getActivity(), getString(R.string.SelectCustomerType), map, new CoreDialogs.ChoiceListener() {
            @Override
            public void onSelected(int index) {
                dirty = true;
                customer.setType(Customer.Type.values()[index]);
                commit();
                updateViews();
            }
        }).show();
    }

    /**
     * Only the invoicing section's visibility depends on this flag, so no full updateViews runs.
     */
    private void setInvoiced() {
		customer.setInvoiced(invoicedCheckBox.isChecked());
		dirty = true;
		invoicingLayout.setVisibility(customer.isInvoiced() ? View.VISIBLE : View.GONE);
	}

    private void setActive() {
        customer.setActive(activeCheckBox.isChecked());
        dirty = true;
    }

	private void setEmailInvoice() {
		customer.setEmailInvoice(emailInvoiceCheckBox.isChecked());
		dirty = true;
	}
	
	/**
	 * updateViews runs because the VAT number row's visibility depends on chargedVat.
	 */
	private void setVat() {
		customer.setChargedVat(vatCheckBox.isChecked());
		updateViews();
		dirty = true;
	}
	
	/**
	 * The dialog preselects the invoice address's country, else the group's, else the user's, else
	 * the device locale's. The chosen name goes on the button, commit maps it to a code, and
	 * updateViews refreshes the VAT row.
	 */
	private void selectCountry() {
		Group group = core.client().getGroupCache().getGroupById(customer.getGroupId());

		String defaultCountry = group != null ? group.getCountry() : core.client().getMe().getCountry();
		if (defaultCountry == null)
			defaultCountry = Locale.getDefault().getCountry().toLowerCase();

		String country = customer.getInvoiceAddress() != null ?
				customer.getInvoiceAddress().getCountry() : defaultCountry;

		CommonDialogs.showSelectCountryDialog(getActivity(), R.string.SelectCountry, country, new CommonDialogs.OnCountrySelectedListener() {
			@Override
			public void onCountrySelected(String countryCode, String countryName) {
				Log.d("CDN.customerEdit", "Selected country " + countryCode + " " + countryName);
				invoicingAddressCountryButton.setText(countryName);
				commit();
				updateViews();
				dirty = true;
			}
		});
	}

    /**
     * The dialog preselects the customer's language, else the user's, else the device's; the
     * choice is stored straight away as a code.
     */
    private void selectLanguage() {
        String defaultLanguage = core.client().getMe().getLanguage();
        if (defaultLanguage == null)
            defaultLanguage = Locale.getDefault().getLanguage().toLowerCase();

        CommonDialogs.showSelectLanguageDialog(getActivity(), R.string.SelectLanguage, customer.getLanguage() != null ? customer.getLanguage() : defaultLanguage, new CommonDialogs.OnLanguageSelectedListener() {
            @Override
            public void onLanguageSelected(String languageCode, String languageName) {
                customer.setLanguage(languageCode);
                languageButton.setText(languageName);
                dirty = true;
            }
        });
    }

    /**
     * Lists only price lists of the customer's group, under a -1 entry for the default; other
     * values are positions in priceLists. Without a cached group, nothing opens.
     */
    private void selectPriceList() {
		Group group = core.client().getGroupCache().getGroupById(customer.getGroupId());
		if (group == null)
			return;
		
		final List<PriceList> priceLists = new ArrayList<PriceList>();
		LinkedHashMap<CharSequence, Integer> map = new LinkedHashMap<CharSequence, Integer>();
		map.put(getString(R.string.DefaultPriceListShort), -1);
		for (PriceList pricelist : core.client().getArticleCache().getPriceLists()) {
			if (group.getId().equals(pricelist.getGroupId())) {
				map.put(pricelist.getName(), priceLists.size());
				priceLists.add(pricelist);
			}
		}
		
		CoreDialogs.choiceDialog(getActivity(), getString(R.string.SelectPriceList), map, new CoreDialogs.ChoiceListener() {
			@Override
			public void onSelected(int index) {
				if (index == -1) {
					customer.setPriceListId(null);
					priceListButton.setText(R.string.DefaultPriceListShort);
				}
				else {
					PriceList pricelist = priceLists.get(index);
					customer.setPriceListId(pricelist.getId());
					priceListButton.setText(pricelist.getName());
				}
				
				dirty = true;
			}
		}).show();
	}
	
	/**
	 * Offers the codes of the group's currencies. A pick only sets the button text, which commit
	 * later copies into the customer.
	 */
	private void selectCurrency() {
		Group group = core.client().getGroupCache().getGroupById(customer.getGroupId());
		if (group == null || group.getCurrencies() == null)
			return;

		final List<String> currencies = new ArrayList<String>();
		for (Currency currency : group.getCurrencies())
			currencies.add(currency.getCode());
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, currencies);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.SelectCurrency);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int index) {
		    	currencyButton.setText(currencies.get(index));
		    	dirty = true;
		    }
		});
		builder.show();
	}

	/**
	 * The form counts as dirty when its own flag or any of the three child views is dirty.
	 */
	public boolean isDirty() {
		return dirty || destinationEditView.isDirty() || invoiceContactEditView.isDirty() || jobContactEditView.isDirty();
	}

	/**
	 * Any invoice text field that is not empty counts as entered. So does a country button showing
	 * a country whose code differs from the default (group's, then the user's, then the device's):
	 * with default "se", a button mapping to "se" alone does not count.
	 */
	private boolean invoiceAddressEntered() {
		Group group = customer.getGroupId() != null ? core.client().getGroupCache().getGroupById(customer.getGroupId()) : null;
		String defaultCountry = group != null ? group.getCountry() : core.client().getMe().getCountry();
		
		if (defaultCountry == null)
			defaultCountry = Locale.getDefault().getCountry().toLowerCase();
		return 
				invoicingAddressPostalAdr1Edit.getText().length() > 0
		    || invoicingAddressPostalAdr2Edit.getText().length() > 0
		    || invoicingAddressPostalCodeEdit.getText().length() > 0
		    || invoicingAddressCityEdit.getText().length() > 0
		    || (invoicingAddressCountryButton.getText().length() > 0 && !defaultCountry.equals(FormattingUtils.getCountryCodeFromName(getActivity(), invoicingAddressCountryButton.getText().toString())));
	}
	
	/**
	 * Exact, case-sensitive match against lowercase codes, so a null or uppercase code gives
	 * false.
	 */
	private boolean isCountryCodeWithinEU(String country) {
		String[] euCountryCodes = new String[] {"be", "bg", "cz", "dk", "de", "ee", "ie", "el", "es", "fr", "hr", "it",
				"cy", "lv", "lt", "lu", "hu", "mt", "nl", "at", "pl", "pt", "ro", "si", "sk", "fi", "se", "uk", "gb"};
		for (String euCountryCode : euCountryCodes)
			if (euCountryCode.equals(country))
				return true;
		return false;
	}
}
