/*
 * Shows one customer project in the customer details layout. Uuids come from the arguments, and
 * saved state overrides them. Once the core client exists, the project and its customer are looked
 * up in the customer cache. Only when no project was found but a customer uuid is known is the
 * customer fetched from the server in a background task. Both successful paths end in
 * setCustomerProject, which keeps the uuid and name fields in step with the loaded project, and
 * then updateViews, which fills each section and sets its visibility. The getters fall back to
 * those fields, so a host can read the ids before loading finishes.
 */
package se.talromex;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.FormattingUtils;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.LabelsView;
import net.talromex.android.core.R;
import net.talromex.android.core.cache.CustomerSqliteCache;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.talromex.core.client.entities.Address;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.PriceList;
import se.talromex.restclient.RestClientException;
import se.talromex.view.ContactView;
import se.talromex.view.DestinationView;

/**
 * The details tab of CustomerProjectViewPagerFragment: shows one customer project. The project is
 * found from the arguments "customerProjectUuid" or "customerProjectId", with its customer from
 * "customer" or "customerUuid"; when the cache lacks it, the customer is fetched by uuid. It uses
 * the customer details layout, whose sections fit a project as well, and hides the customer-only
 * rows.
 */
public class CustomerProjectDetailsFragment extends RoboFragment implements View.OnClickListener {

	private CoreServiceConnection core;
	private Customer customer;
	private CustomerProject customerProject;
	/**
	 * Filled from the arguments or saved state. setCustomerProject replaces the project uuid and
	 * name once a project is loaded; before that they stand in for it in the getters.
	 */
	private String customerUuid;
	private String customerProjectUuid;
	private String customerProjectName;
	private OnReadyListener onReadyListener;

	@InjectView(R.id.image) ImageView image;
	@InjectView(R.id.foreignImage) ImageView foreignImage;
	@InjectView(R.id.CustomerName) TextView nameText;
	@InjectView(R.id.labels) TextView labelsText;
	@InjectView(R.id.InfoText) TextView infoText;
	@InjectView(R.id.DescriptionLayout) LinearLayout descriptionLayout;
	@InjectView(R.id.DescriptionText) TextView descriptionText;
	@InjectView(R.id.GroupRow) TableRow groupRow;
	@InjectView(R.id.PriceListRow) TableRow priceListRow;
	@InjectView(R.id.PriceListText) TextView priceListText;
	@InjectView(R.id.CurrencyRow) TableRow currencyRow;
	@InjectView(R.id.CurrencyText) TextView currencyText;
	@InjectView(R.id.LocationLayout) LinearLayout locationLayout;
	@InjectView(R.id.DestinationView) DestinationView destinationView;
	@InjectView(R.id.JobContactLayout) LinearLayout jobContactLayout;
	@InjectView(R.id.jobContactEditView) ContactView jobContactView;
	@InjectView(R.id.InvoicingLayout) LinearLayout invoicingLayout;
	@InjectView(R.id.InvoiceContactLayout) LinearLayout invoiceContactLayout;
	@InjectView(R.id.invoiceContactEditView) ContactView invoiceContactView;
	@InjectView(R.id.InvoicingAddressLayout) LinearLayout invoicingAddressLayout;
	@InjectView(R.id.InvoicingAddressText) TextView invoicingAddressText;
	@InjectView(R.id.EmailInvoiceRow) TableRow emailInvoiceRow;
	@InjectView(R.id.OurReferenceRow) TableRow ourReferenceRow;
	@InjectView(R.id.TermsOfPaymentRow) TableRow termsOfPaymentRow;
	@InjectView(R.id.DocumentsLayout) LinearLayout documentsLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken once here, because every later step reaches the cache and the client through it.
		core = Application.getCore();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.customer_view, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The superclass call injects the @InjectView fields, so it must run before
		// destinationView is used.
		super.onViewCreated(view, savedInstanceState);
		destinationView.setOnClickListener(this);

		// An empty bundle stands in for missing arguments, so the lookups below simply find
		// nothing.
		final Bundle args = getArguments() != null ? getArguments() : new Bundle();
		customerUuid = args.getString("customerUuid");
		customerProjectUuid = args.getString("customerProjectUuid");
		customerProjectName = args.getString("customerProjectName");
		// Saved uuids win over the arguments, so a project switched in with updateCustomerProject
		// is restored instead of the one first passed in.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("customerUuid"))
				customerUuid = savedInstanceState.getString("customerUuid");
			if (savedInstanceState.containsKey("customerProjectUuid"))
				customerProjectUuid = savedInstanceState.getString("customerProjectUuid");
		}

		// Cache lookups go through core.client(), so they wait for the client.
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.CLIENT_CREATED) {
			@Override
			public void run() {
				CustomerSqliteCache cache = (CustomerSqliteCache) core.client().getCustomerCache();
				// Only missing values are looked up; a customer or project already set is kept.
				if (customer == null) {
					if (args.containsKey("customer"))
						customer = (Customer) args.getSerializable("customer");
					else if (customerUuid != null)
						customer = cache.getByUuid(customerUuid);
				}
				if (customerProject == null) {
					// Search order: the customer's own project list, then the cache by uuid, then
					// the cache by id.
					customerProject = findProject(customer);
					if (customerProject == null && customerProjectUuid != null)
						customerProject = cache.getCustomerProjectByUuid(customerProjectUuid);
					if (customerProject == null && args.containsKey("customerProjectId"))
						customerProject = cache.getCustomerProjectById(args.getLong("customerProjectId"));
				}
				// When the project came from the cache alone, its owner is loaded too, so the info
				// line can use the customer's name.
				if (customer == null && customerProject != null && customerProject.getCustomerUuid() != null)
					customer = cache.getByUuid(customerProject.getCustomerUuid());

				// Otherwise setCustomerProject and updateViews run even with a null project.
				// updateViews then returns at once and the tab stays empty.
				if (customerProject == null && customerUuid != null) {
					fetchCustomer();
				} else {
					setCustomerProject(customerProject);
					updateViews();
				}
			}
		});
	}

	/**
	 * The project of the given customer that the arguments name, by uuid or else by id.
	 */
	private CustomerProject findProject(Customer customer) {
		if (customer == null)
			return null;
		// A given uuid takes precedence. If this customer has no project with that uuid, the id is
		// not tried here; the cache lookups in the caller try it.
		if (customerProjectUuid != null)
			return customer.getProjectByUuid(customerProjectUuid);
		if (getArguments() != null && getArguments().containsKey("customerProjectId") && customer.getProjects() != null) {
			long id = getArguments().getLong("customerProjectId");
			for (CustomerProject project : customer.getProjects()) {
				// getId returns a boxed value that can be null. Comparing it with the primitive id
				// unboxes it, so values are compared, not references.
				if (project.getId() != null && project.getId() == id)
					return project;
			}
		}
		return null;
	}

	/**
	 * Fetches the customer by uuid when the cache did not have the project. On error or cancel a
	 * standalone host is finished; inside MainActivity the tab stays empty.
	 */
	private void fetchCustomer() {
		new BackgroundTask(getActivity()) {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Runs off the main thread and sets the customer field, which onPostExecute
					// reads. A null errorMessage afterwards means the fetch succeeded.
					customer = core.client().getCustomerCache().fetch(customerUuid);
				} catch (RestClientException e) {
					errorMessage = ErrorMessages.format(getActivity(), R.string.Failed, e, false);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (errorMessage == null) {
					// The project is looked up only in the fetched customer's list. If it is
					// absent there, the project stays null and nothing is shown.
					setCustomerProject(findProject(customer));
					updateViews();
				} else if (getActivity() != null && !(getActivity() instanceof MainActivity)) {
					getActivity().finish();
				}
			}
		}
		.progressDialog(getString(R.string.FetchingDetails))
		.onCancel(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (getActivity() != null && !(getActivity() instanceof MainActivity))
					getActivity().finish();
			}
		})
		.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (onReadyListener != null)
			onReadyListener.onReady();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the uuids are saved; on restore the project is found again through the cache.
		outState.putString("customerUuid", getCustomerUuid());
		outState.putString("customerProjectUuid", getCustomerProjectUuid());
		super.onSaveInstanceState(outState);
	}

	private void setCustomerProject(CustomerProject customerProject) {
		this.customerProject = customerProject;
		if (customerProject != null) {
			// Keeps the uuid and name fields in step, so the getters and onSaveInstanceState
			// report the shown project. A null project leaves the previous values in place.
			customerProjectUuid = customerProject.getUuid();
			customerProjectName = customerProject.getName();
		}
	}

	/**
	 * Replaces the shown project and redraws it.
	 */
	public void updateCustomerProject(CustomerProject customerProject) {
		setCustomerProject(customerProject);
		updateViews();
	}

	/**
	 * Does nothing until a project, the view and an attached activity exist. Every section sets its
	 * own visibility, so it is safe to call repeatedly.
	 */
	public void updateViews() {
		if (customerProject == null || getActivity() == null || getView() == null)
			return;
		CustomerProject project = customerProject;

		nameText.setText(project.getName());
		LabelsView.renderLabels(project.getLabels(), labelsText, core.client());
		// Both images are always hidden for a project.
		image.setVisibility(View.GONE);
		foreignImage.setVisibility(View.GONE);

		// Info lines in HTML: the customer, the project and reference numbers, then the inactive
		// and not-invoiced markers.
		String info = "";
		String customerName = customer != null ? customer.getName() : project.getCustomerName();
		if (customerName != null)
			info += getString(R.string.Customer) + " <b>" + Html.escapeHtml(customerName) + "</b><br/>";
		// The text form of the project number is preferred; the numeric one is used only when it
		// is missing.
		String number = project.getProjectNoText() != null ? project.getProjectNoText()
				: project.getProjectNo() != null ? project.getProjectNo().toString() : null;
		if (number != null || project.getReferenceNo() != null) {
			// For example, number "P-12" and reference "AB" give "<b>P-12, AB</b><br/>", and a
			// reference alone gives "<b>AB</b><br/>". Values are escaped because Html.fromHtml
			// would otherwise read a "<" or "&" in them as markup.
			info += "<b>" + Html.escapeHtml(number != null ? number : "")
					+ (number != null && project.getReferenceNo() != null ? ", " : "")
					+ Html.escapeHtml(project.getReferenceNo() != null ? project.getReferenceNo() : "") + "</b><br/>";
		}
		if (!project.isActive())
			info += getString(R.string.CustomerInactive) + "<br/>";
		if (!project.isInvoiced())
			info += getString(R.string.CustomerNotInvoiced) + "<br/>";
		// Removes the final five-character "<br/>", so the text does not end in a blank line.
		if (info.endsWith("<br/>"))
			info = info.substring(0, info.length() - 5);
		infoText.setVisibility(info.length() > 0 ? View.VISIBLE : View.GONE);
		infoText.setText(Html.fromHtml(info));

		// A description of only whitespace hides the section, though its text is still set.
		descriptionLayout.setVisibility(project.getDescription() != null && project.getDescription().trim().length() > 0 ? View.VISIBLE : View.GONE);
		descriptionText.setText(project.getDescription());

		// A project has no group of its own.
		groupRow.setVisibility(View.GONE);

		if (project.getPriceListId() != null) {
			PriceList priceList = core.client().getArticleCache().getPriceListById(project.getPriceListId());
			// An id missing from the article cache is shown in parentheses, for example "(42)".
			priceListText.setText(priceList != null ? priceList.getName() : "(" + project.getPriceListId() + ")");
			priceListRow.setVisibility(View.VISIBLE);
		} else {
			priceListRow.setVisibility(View.GONE);
		}

		if (project.getCurrency() != null) {
			currencyText.setText(project.getCurrency());
			currencyRow.setVisibility(View.VISIBLE);
		} else {
			currencyRow.setVisibility(View.GONE);
		}

		// A location is shown only when it has a place name. The Destination is created on the
		// first call and reused on later ones.
		if (project.getLocation() != null && project.getLocation().getPlaceName() != null) {
			if (destinationView.getDestination() == null)
				destinationView.setDestination(new Destination());
			destinationView.getDestination().setLocation(project.getLocation());
			destinationView.getDestination().setLocationDescription(project.getLocationDescription());
			destinationView.setLocationMarkerTitle(project.getName());
			destinationView.updateViews();
			locationLayout.setVisibility(View.VISIBLE);
		} else {
			locationLayout.setVisibility(View.GONE);
		}

		if (project.getJobContact() != null) {
			jobContactView.setContact(project.getJobContact());
			jobContactView.updateViews();
			jobContactLayout.setVisibility(View.VISIBLE);
		} else {
			jobContactLayout.setVisibility(View.GONE);
		}

		// Invoicing: the project's own invoice contact and address. The customer-only rows stay
		// hidden.
		emailInvoiceRow.setVisibility(View.GONE);
		ourReferenceRow.setVisibility(View.GONE);
		termsOfPaymentRow.setVisibility(View.GONE);
		if (project.getInvoiceContact() != null) {
			invoiceContactView.setContact(project.getInvoiceContact());
			invoiceContactView.updateViews();
			invoiceContactLayout.setVisibility(View.VISIBLE);
		} else {
			invoiceContactLayout.setVisibility(View.GONE);
		}
		String address = formatAddress(project.getInvoiceAddress());
		invoicingAddressText.setText(address);
		invoicingAddressLayout.setVisibility(address.length() > 0 ? View.VISIBLE : View.GONE);
		// Reads the two visibilities set just above, so this line must stay after them. The
		// section shows only for an invoiced project that has a contact or an address to show.
		invoicingLayout.setVisibility(project.isInvoiced()
				&& (invoiceContactLayout.getVisibility() == View.VISIBLE || invoicingAddressLayout.getVisibility() == View.VISIBLE)
				? View.VISIBLE : View.GONE);

		documentsLayout.setVisibility(View.GONE);
	}

	/**
	 * Address lines separated by newlines, with postal code and city on one line. Empty for no
	 * address.
	 */
	private String formatAddress(Address a) {
		if (a == null)
			return "";
		StringBuilder sb = new StringBuilder();
		if (a.getCompany() != null)
			sb.append(a.getCompany()).append("\n");
		if (a.getAddress1() != null)
			sb.append(a.getAddress1()).append("\n");
		if (a.getAddress2() != null)
			sb.append(a.getAddress2()).append("\n");
		// A postal code and city share one line, for example "12345 Town". A lone postal code
		// leaves a trailing space, which the final trim removes along with a trailing newline.
		if (a.getPostalCode() != null)
			sb.append(a.getPostalCode()).append(" ");
		if (a.getCity() != null)
			sb.append(a.getCity()).append("\n");
		if (a.getCountry() != null) {
			// A code the formatter cannot resolve gives null and is left out.
			String country = FormattingUtils.getCountryNameFromCode(getActivity(), a.getCountry());
			if (country != null)
				sb.append(country);
		}
		return sb.toString().trim();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.DestinationView)
			destinationView.showMap();
	}

	public CustomerProject getCustomerProject() {
		return customerProject;
	}

	public String getCustomerUuid() {
		// Order: the loaded customer, then the uuid from the arguments or saved state, then the
		// project's own customer uuid when no uuid was given.
		if (customer != null)
			return customer.getUuid();
		if (customerUuid == null && customerProject != null)
			return customerProject.getCustomerUuid();
		return customerUuid;
	}

	public String getCustomerProjectUuid() {
		// Falls back to the argument or saved uuid while no project is loaded, so saving state
		// before loading finishes still keeps the id.
		return customerProject != null ? customerProject.getUuid() : customerProjectUuid;
	}

	public String getCustomerProjectName() {
		return customerProject != null ? customerProject.getName() : customerProjectName;
	}

	public void setOnReadyListener(OnReadyListener onReadyListener) {
		this.onReadyListener = onReadyListener;
	}

	/**
	 * Called on every onResume, not only the first.
	 */
	public interface OnReadyListener {
		public void onReady();
	}
}
