/*
 * Shows a read-only detail screen for one customer. When the core service reaches the
 * client-created state, onViewCreated resolves the customer from a serialized argument, a cached
 * id or uuid, or the uuid kept in saved state, and otherwise fetches it in the background by uuid.
 * updateViews then fills every section from the shared customer field. updateCustomer and an edit
 * result in onActivityResult both replace that field and redraw. onSaveInstanceState keeps only
 * its uuid, so a recreated fragment looks it up again, and a host may register an OnReadyListener
 * that runs on each resume.
 */
package se.talromex;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.FormattingUtils;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.LabelsView;
import net.talromex.android.core.R;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.talromex.core.client.entities.Address;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.PriceList;
import se.talromex.restclient.RestClientException;
import se.talromex.view.ContactView;
import se.talromex.view.CustomFieldView;
import se.talromex.view.DestinationView;
import se.talromex.view.DocumentView;

public class CustomerViewFragment extends RoboFragment implements View.OnClickListener {

	/**
	 * Matched in onActivityResult: a result with this code, RESULT_OK and a "customer" extra
	 * replaces the shown customer.
	 */
	private final static int REQUEST_EDIT_CUSTOMER = 1;
	private final static int REQUEST_ADD_PROJECT = 2;

	
	CoreServiceConnection core;
	/**
	 * Shared between the UI thread and background fetches and null until resolved; updateViews
	 * does nothing while it is null.
	 */
	Customer customer;
	
	/**
	 * Filled in onCreate by injectMembersWithoutViews and used for rendering custom fields; the
	 * inflater parameter of onCreateView shadows it.
	 */
	@Inject LayoutInflater inflater;

	@InjectView(R.id.image) ImageView image;
	@InjectView(R.id.foreignImage) ImageView foreignImage;
	@InjectView(R.id.CustomerName) TextView customerName;
	@InjectView(R.id.DescriptionLayout) LinearLayout descriptionLayout;
	@InjectView(R.id.DescriptionText) TextView descriptionText;
	@InjectView(R.id.DestinationView) DestinationView destinationView;
	@InjectView(R.id.InfoText) TextView infoText;
	@InjectView(R.id.GroupRow) TableRow groupRow;
	@InjectView(R.id.GroupText) TextView groupText;

	@InjectView(R.id.LocationLayout) LinearLayout locationLayout;

	@InjectView(R.id.JobContactLayout) LinearLayout jobContactLayout;	
	@InjectView(R.id.jobContactEditView) ContactView jobContactView;	
	@InjectView(R.id.InvoiceContactLayout) LinearLayout invoiceContactLayout;
	@InjectView(R.id.invoiceContactEditView) ContactView invoiceContactView;
	@InjectView(R.id.EmailInvoiceRow) TableRow emailInvoiceRow;
	@InjectView(R.id.OurReferenceRow) TableRow ourReferenceRow;
	@InjectView(R.id.OurReferenceText) TextView ourReferenceText;
	@InjectView(R.id.TermsOfPaymentRow) TableRow termsOfPaymentRow;
	@InjectView(R.id.TermsOfPaymentText) TextView termsOfPaymentText;
	@InjectView(R.id.PriceListRow) TableRow priceListRow;
	@InjectView(R.id.PriceListText) TextView priceListText;
	@InjectView(R.id.CurrencyRow) TableRow currencyRow;
	@InjectView(R.id.CurrencyText) TextView currencyText;
	@InjectView(R.id.InvoicingAddressLayout) LinearLayout invoicingAddressLayout;
	@InjectView(R.id.InvoicingAddressText) TextView invoicingAddressText;
	@InjectView(R.id.InvoicingLayout) LinearLayout invoicingLayout;

	@InjectView(R.id.CustomFieldsLayout) LinearLayout customFieldsLayout;

	@InjectView(R.id.DocumentsLayout) LinearLayout documentsLayout;
	@InjectView(R.id.DocumentsListLayout) LinearLayout documentsListLayout;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built once in onCreate and handed to every DocumentView so document thumbnails share the
	 * same placeholder and caching.
	 */
	protected DisplayImageOptions imageOptions;

	
	/**
	 * Set to true by FetchCustomerTask while a fetch runs and back to false afterwards, each time
	 * followed by an options menu invalidation.
	 */
	private boolean refreshing;

	/**
	 * Stays false unless the host is MainActivity, which makes getListFragment return null for any
	 * other host.
	 */
	private boolean twoPane;
	private OnReadyListener onReadyListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Only non-view members can be injected here because the layout is not inflated yet; views
		// follow in onViewCreated.
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
        core = Application.getCore();
		refreshing = false;
		
		setHasOptionsMenu(true);
		// The placeholder shows both while loading and for an empty uri, and loaded images are
		// cached in memory and on disc.
		imageOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.placeholder)
			.showImageForEmptyUri(R.drawable.placeholder)
			.cacheInMemory()
			.cacheOnDisc()
			.build();		
    }
    
    
    
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.customer_view, container, false);
	}	    
    
	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState); 
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);
		destinationView.setOnClickListener(this);
		if(getActivity() instanceof MainActivity)
			twoPane = ((MainActivity)getActivity()).isTwoPane();
		
		// Deferred until the core reaches CLIENT_CREATED because every cache lookup below goes
		// through core.client().
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.CLIENT_CREATED) {
			@Override
			public void run() {
				final Bundle args = getArguments();				
				// Skipped when updateCustomer already set a customer; otherwise the sources are
				// tried in order: serialized object, cached id, cached uuid, then the uuid from
				// saved state. A cache miss leaves customer null.
				if(customer == null)
				{
					if(args != null && args.containsKey("customer"))
						customer = (Customer)args.getSerializable("customer");
					else if(args != null && args.containsKey("customerId"))
						customer = core.client().getCustomerCache().getById(args.getLong("customerId"));
					else if(args != null && args.containsKey("customerUuid"))
						customer = core.client().getCustomerCache().getByUuid(args.getString("customerUuid"));
					else if(savedInstanceState != null && savedInstanceState.containsKey("customerUuid"))
						customer = core.client().getCustomerCache().getByUuid(savedInstanceState.getString("customerUuid"));
				}
				// Arguments win over saved state. Example: arguments with only "customerId" and no
				// saved state give a null uuid, so a cache miss ends with an empty screen and no
				// fetch.
				final String uuid = args != null && args.containsKey("customerUuid") ? args.getString("customerUuid")
					: savedInstanceState != null ? savedInstanceState.getString("customerUuid") : null;
				
				// This runs when neither the arguments nor the cache produced a customer, so it is
				// fetched by the uuid from the arguments or the saved state. On error or cancel, a standalone host
				// activity is finished. Inside MainActivity the fragment is left empty, so the
				// two-pane screen stays open.
				if(customer == null && uuid != null)
				{
					new BackgroundTask(getActivity()) {
						@Override
						protected Void doInBackground(Void... params) {
							try
							{
								// Runs off the UI thread and writes the shared field directly; the
								// redraw waits for onPostExecute.
								customer = core.client().getCustomerCache().fetch(uuid);
							}
							catch(RestClientException e)
							{
								// A non-null errorMessage is what onPostExecute reads as failure.
								errorMessage = ErrorMessages.format(getActivity(), R.string.Failed, e, false);
							}
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							if(errorMessage == null)
							{
								updateViews();
							}
							else
							{
								if(getActivity() != null && !(getActivity() instanceof MainActivity))
									getActivity().finish();
							}
						}
					}
					.progressDialog(getString(R.string.FetchingDetails))
					.onCancel(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if(getActivity() != null && !(getActivity() instanceof MainActivity))
								getActivity().finish();
						}
					})
					.execute();
				}
				else if(customer != null)
				{
					// The destination and both contacts are seeded before updateViews, which sets
					// them again where the customer data allows.
					destinationView.getDestination().setLocation(customer.getLocation());
					destinationView.getDestination().setLocationDescription(customer.getLocationDescription());
					destinationView.updateViews();
					if(customer.getJobContact() != null)
						jobContactView.setContact(customer.getJobContact());
					if(customer.getInvoiceContact() != null)
						invoiceContactView.setContact(customer.getInvoiceContact());
					updateViews();
				}
			}
		});			
	}



	@Override
	public void onResume() {
		super.onResume();
		// Fires on every resume, not just the first, so the listener must be set before the
		// fragment resumes to catch the first call.
		if(onReadyListener != null)
			onReadyListener.onReady();
	}
	
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the uuid is saved, so a restored fragment depends on the cache or a new fetch for
		// the rest of the data.
		if(customer != null)
			outState.putString("customerUuid", customer.getUuid());
		super.onSaveInstanceState(outState);
	}



	/**
	 * Lets a host swap the shown customer; if the fragment is detached the redraw is skipped, and
	 * onViewCreated later keeps this customer because it is no longer null.
	 */
	public void updateCustomer(Customer customer)
	{
		this.customer = customer;
		updateViews();
	}
	
	
	public void updateViews() {
		// Guards against a background fetch finishing after the fragment has left its activity.
		if(customer == null || getActivity() == null)
			return;
		customerName.setText(customer.getName());
		
		LabelsView.renderLabels(customer.getLabels(), (TextView)getView().findViewById(R.id.labels), core.client());

		// Built as HTML in which every item ends in "<br/>"; the text form of the customer number
		// is preferred over the numeric one.
		String info = "";
		if(customer.getCustomerNoText() != null)
			info += getString(R.string.CustomerNo) + " <b>" + customer.getCustomerNoText() + "</b><br/>";
		else if(customer.getCustomerNo() != null)
			info += getString(R.string.CustomerNo) + " <b>" + customer.getCustomerNo() + "</b><br/>";
		
		// True for the two individual types, which picks the PersonNr label; every other type gets
		// OrgNr.
		boolean org = Customer.Type.INDIVIDUAL.equals(customer.getType()) || Customer.Type.FOREIGN_INDIVIDUAL.equals(customer.getType());
		if(customer.getOrgNumber() != null)
			info += getString(org ? R.string.PersonNr : R.string.OrgNr) + " <b>" + customer.getOrgNumber() + "</b><br/>";
		// A separator is added only after text that lacks a trailing break. Example: no number,
		// inactive and not invoiced gives the inactive text, then " <br/> ", then the not-invoiced
		// text.
		if(!customer.isActive())
			info += (info.length() > 0 && !info.endsWith("<br/>") ? " <br/> " : "") + getString(R.string.CustomerInactive);
				
		if(!customer.isInvoiced())
			info += (info.length() > 0 && !info.endsWith("<br/>") ? " <br/> " : "") + getString(R.string.CustomerNotInvoiced);
		info = info.trim();
		// Drops the final five-character "<br/>", so a lone customer number line ends without a
		// break; an empty result hides the text view.
		if(info.endsWith("<br/>"))
			info = info.substring(0, info.length() - 5);
		infoText.setVisibility(info.length() > 0 ? View.VISIBLE : View.GONE);
		infoText.setText(Html.fromHtml(info));

		// description
		descriptionLayout.setVisibility(customer.getDescription() != null && customer.getDescription().trim().length() > 0 ? View.VISIBLE : View.GONE);
		descriptionText.setText(customer.getDescription());
		
		// group
		Group group = customer.getGroupId() != null ? core.client().getGroupCache().getGroupById(customer.getGroupId()) : null;
		if(group != null)
		{
			groupText.setText(group.getName());
			groupRow.setVisibility(View.VISIBLE);
		}
		else
		{
			groupRow.setVisibility(View.GONE);
		}
			
		// location
		if(customer.getLocation() != null && customer.getLocation().getPlaceName() != null)
		{
			if(destinationView.getDestination() == null)
				destinationView.setDestination(new Destination());
			destinationView.getDestination().setLocation(customer.getLocation());
			destinationView.getDestination().setLocationDescription(customer.getLocationDescription());
			destinationView.setLocationMarkerTitle(customer.getName());

			destinationView.updateViews();
			locationLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			locationLayout.setVisibility(View.GONE);
		}
		
		// contacts
		if(customer.getJobContact() != null)
		{
			jobContactView.setContact(customer.getJobContact());
			jobContactView.updateViews();
			jobContactLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			jobContactLayout.setVisibility(View.GONE);
		}
		if(customer.getInvoiceContact() != null)
		{
			invoiceContactView.setContact(customer.getInvoiceContact());
			invoiceContactView.updateViews();
			invoiceContactLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			invoiceContactLayout.setVisibility(View.GONE);
		}
		// email invoice
		emailInvoiceRow.setVisibility(customer.isEmailInvoice() ? View.VISIBLE : View.GONE);
		
		// our reference
		if(customer.getOurReferenceUserId() != null)
		{
			ourReferenceText.setText(core.client().getUserCache().longName(customer.getOurReferenceUserId()));
			ourReferenceRow.setVisibility(View.VISIBLE);
		}
		else
		{
			ourReferenceText.setText(customer.getOurReference());
			ourReferenceRow.setVisibility(customer.getOurReference() != null ? View.VISIBLE : View.GONE);
		}
		
		// terms of payment
		if(customer.getTermsOfPaymentDays() != null)
		{
			termsOfPaymentRow.setVisibility(View.VISIBLE);
			termsOfPaymentText.setText(customer.getTermsOfPaymentDays() + " " + getString(R.string.Days));
		}
		else
		{
			termsOfPaymentRow.setVisibility(View.GONE);
		}
		
		// price list
		if(customer.getPriceListId() != null || core.client().getArticleCache().getPriceLists().size() > 1)
		{
			priceListRow.setVisibility(View.VISIBLE);
			if(customer.getPriceListId() == null)
				priceListText.setText(R.string.DefaultPriceListShort);
			else
			{
				PriceList priceList = core.client().getArticleCache().getPriceListById(customer.getPriceListId());
				priceListText.setText(priceList != null ? priceList.getName() : 
					"(" + customer.getPriceListId() + ")");
			}
		}
		else
			priceListRow.setVisibility(View.GONE);

		// currency
		if(customer.getCurrency() != null)
		{
	        currencyRow.setVisibility(View.VISIBLE);
	        currencyText.setText(customer.getCurrency());
		}
        else
            currencyRow.setVisibility(View.GONE);


        // Lines are joined with newlines, with postal code and city sharing one line. A country
        // code is shown only if it resolves to a name, and the layout hides if the trimmed text is
        // empty.
        if(customer.getInvoiceAddress() != null)
        {
            StringBuilder sb = new StringBuilder();
            Address a = customer.getInvoiceAddress();
            if(a.getCompany() != null)
                sb.append(a.getCompany() + "\n");
            if(a.getAddress1() != null)
                sb.append(a.getAddress1() + "\n");
            if(a.getAddress2() != null)
                sb.append(a.getAddress2() + "\n");
            if(a.getPostalCode() != null)
                sb.append(a.getPostalCode() + " ");
            if(a.getCity() != null)
                sb.append(a.getCity() + "\n");
            if(a.getCountry() != null)
            {
                String country = FormattingUtils.getCountryNameFromCode(getActivity(), a.getCountry());
                if(country != null)
                    sb.append(country);
            }
            invoicingAddressText.setText(sb.toString().trim());
            invoicingAddressLayout.setVisibility(invoicingAddressText.getText().length() > 0 ? View.VISIBLE : View.GONE);
        }
        else
        {
            invoicingAddressLayout.setVisibility(View.GONE);
        }
        
        // invoicing section only for invoiced customers
        if(customer.isInvoiced())
        	UiUtils.setVisibilityFromOthers(invoicingLayout, new View[] {invoiceContactLayout, emailInvoiceRow, 
    				ourReferenceRow, termsOfPaymentRow, invoicingAddressLayout});
        else
        	invoicingLayout.setVisibility(View.GONE);
		

		if(customer.getType() != null)
		{
			// True only when both the address and the group carry countries and they differ, e.g.
			// group "SE" with address "NO"; it is false without an invoice address or group.
			boolean isForeign = customer.getInvoiceAddress() != null && group != null && group.getCountry() != null && 
				!group.getCountry().equals(customer.getInvoiceAddress().getCountry());
			int bg;
			switch(customer.getType())
			{
			case INDIVIDUAL:
			case FOREIGN_INDIVIDUAL:
				bg = R.drawable.ic_glyphicons_003_user_light;
				break;
			default:
				bg = R.drawable.ic_glyphicons_089_building_light;
			}
			image.setImageDrawable(getResources().getDrawable(bg));
			image.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the flag's space, so the layout does not shift
			// between customers.
			foreignImage.setVisibility(isForeign ? View.VISIBLE : View.INVISIBLE);
		}
		else
		{
			image.setVisibility(View.GONE);
			foreignImage.setVisibility(View.GONE);
		}

		// custom fields
		CustomFieldView.renderCustomFields(getActivity(), inflater, customer.getCustomFields(), customFieldsLayout);

		renderDocuments();
	}
	
    /**
     * Redraws the document list, but only while the view exists and a customer is loaded.
     */
    private void renderDocuments()
    {
    	if(getView() == null)
    		return;
    	
    	if(customer == null)
    		return;
    	
		core.client().getMe();
		Log.d("CDN.customerView", "documents " + customer.getDocuments() + " " + core.service().hasPermission("download_documents"));
    	// The section is hidden unless the user has the download_documents permission and the
    	// customer has at least one document.
    	if(!core.service().hasPermission("download_documents") || customer.getDocuments() == null || customer.getDocuments().isEmpty())
    	{
    		documentsLayout.setVisibility(View.GONE);
    		return;
    	}
    	documentsLayout.setVisibility(View.VISIBLE);

    	if(customer.getDocuments() != null && !customer.getDocuments().isEmpty())
    	{
			Log.d("CDN.jobView", "show documents");
    		documentsListLayout.setVisibility(View.VISIBLE);
    		
    		// Cleared first so that repeated updateViews calls do not duplicate entries.
    		documentsListLayout.removeAllViews();
			// Iterates from the end, so the last document in the list is shown at the top.
			for(int i = customer.getDocuments().size() -1; i >= 0; i--)
    		{
    			Document document = customer.getDocuments().get(i);
    			DocumentView documentView = new DocumentView(getActivity(), core, imageLoader, imageOptions, 
    					null, document, false, false);
    			documentsListLayout.addView(documentView);
    		}
    	}
    	else
    		documentsListLayout.setVisibility(View.GONE);
    }


	public Customer getCustomer()
	{
		return customer;
	}
	
	/**
	 * Returns the CustomersFragment that MainActivity currently shows in two-pane mode, or null
	 * when not two-pane or when another fragment is current.
	 */
	public CustomersFragment getListFragment()
	{
		if(!twoPane)	
			return null;
		
		Fragment listFragment = ((MainActivity)getActivity()).getCurrentFragment();
		if(listFragment instanceof CustomersFragment)
			return (CustomersFragment)listFragment;
		else
			return null;
	}
	
	
	// location
	@Override
	public void onClick(View view)
	{
		// Tapping the destination view opens its map.
		if(view.getId() == R.id.DestinationView)
			destinationView.showMap();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{        
		Log.d("CDN.customer", "onActivityResult " + requestCode + " " + resultCode);
		// Only edit results that carry a customer replace the shown one; every result is still
		// passed to super.
		if(requestCode == REQUEST_EDIT_CUSTOMER && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("customer"))
		{
			customer = (Customer)data.getSerializableExtra("customer");
			updateViews();
		}
	    super.onActivityResult(requestCode, resultCode, data);
	}

	public void setOnReadyListener(OnReadyListener onReadyListener) {
		this.onReadyListener = onReadyListener;
	}


	public interface OnReadyListener {
		public void onReady();
	}


	/**
	 * Fetches a customer by numeric id, passed as its string form, and shows the activity's
	 * indeterminate progress while it runs. If the fetch fails, customer keeps its earlier value,
	 * so the activity finishes only when no customer was ever loaded.
	 */
	private class FetchCustomerTask extends BackgroundTask {
	
		private long id;
	
		public FetchCustomerTask(long id) {
			super(CustomerViewFragment.this.getActivity());
			this.id = id;
		}
		
		@Override
		protected void onPreExecute() {
			if(getActivity() != null)
			{
				getActivity().setProgressBarIndeterminateVisibility(true);
				refreshing = true;
				if(getActivity() != null)
					getActivity().invalidateOptionsMenu();
			}
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try
			{
				customer = core.client().getCustomerCache().fetch(Long.toString(id));
			}
			catch(RestClientException e)
			{
				// Formatted without a title resource, unlike the uuid fetch in onViewCreated.
				errorMessage = ErrorMessages.format(getActivity(), null, e, false);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void nothing) {
			super.onPostExecute(nothing);
			if(getActivity() != null)
			{
				getActivity().setProgressBarIndeterminateVisibility(false);
				refreshing = false;
				if(getActivity() != null)
					getActivity().invalidateOptionsMenu();
				if(customer != null)
				{
					updateCustomer(customer);
				}
				else
				{
					getActivity().finish();
				}
			}
		}
	}
}
