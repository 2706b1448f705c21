/*
 * Renders one work report as a card: a title, a description, an invoiced marker, start, pause and
 * end times, a table of item rows, the customer and project where they differ from the job, and
 * custom fields. It also builds a context menu that opens an edit or view screen or queues a
 * deletion. The constructor stores its flags and calls updateViews at once. Flags set afterwards
 * through setJobItemsReport only change the layout on a later updateViews call, but the menu
 * methods read them when they run. createRow is static, so rows can be built without an instance;
 * addItem uses it with this view's own flags.
 */
package se.talromex.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.view.CustomCompositeView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.WorkReportEditActivity;
import se.talromex.WorkReportViewActivity;
import se.talromex.common.Formatting;
import se.talromex.common.ItemUnit;
import se.talromex.common.WorkState;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.core.client.entities.WorkReportItem;
import se.talromex.restclient.RestClientException;

/**
 * updateViews runs from the constructor right after super(context) and uses the injected views and
 * inflater, so they must already be bound by then.
 */
@ContentView(R.layout.workreport_summary)
public class WorkReportSummaryView extends CustomCompositeView {
	
	/**
	 * Item ids used by onCreateContextMenu and matched in onContextItemSelected; the group id
	 * comes from the caller's menuIdBase.
	 */
	public static final int MENU_SHOW_DETAILS = 1;
	public static final int MENU_DELETE = 2;
	
	@Inject LayoutInflater inflater;
    /**
     * Supplies the current user, group permissions and the work report cache used by the menu
     * handlers.
     */
    private CoreServiceConnection core;
	
	private Context context;
	private WorkReport report;
	private boolean invoiced;
	private boolean pricing;
	private boolean customerView;
	private boolean showInvoicedItems;
	/**
	 * False by default. When true, the title, description, separator, invoiced bar and info text
	 * are hidden, the first menu entry is always Edit, and Delete is never offered.
	 */
	private boolean jobItemsReport;
	private Job job;
	/**
	 * A negative value means no result is requested; onContextItemSelected only uses the fragment
	 * when this is zero or more.
	 */
	private int requestCode = -1;
	private Fragment fragment;
	
	@InjectView(R.id.titleText) TextView titleText;
	@InjectView(R.id.descriptionText) TextView descriptionText;
	@InjectView(R.id.separator) View separator;
	@InjectView(R.id.startTime) TextView startTime;
	@InjectView(R.id.pauseDuration) TextView pauseDuration;
	@InjectView(R.id.endTime) TextView endTime;
	@InjectView(R.id.table) TableLayout table;
    @InjectView(R.id.infoText) TextView infoText;
    @InjectView(R.id.invoicedBar) View invoicedBar;
    @InjectView(R.id.CustomFieldsLayout) LinearLayout customFieldsLayout;
	
	public WorkReportSummaryView(Context context, CoreServiceConnection core, Job job, 
	        WorkReport report, boolean invoiced, boolean pricing, boolean customerView,
	        boolean showInvoicedItems) {
		
	    super(context);
	    
		this.context = context;
		this.core = core;
		this.job = job;
		this.report = report;
		this.invoiced = invoiced;
		this.pricing = pricing;
		this.customerView = customerView;
		this.showInvoicedItems = showInvoicedItems;
		
		updateViews();
	}
	
	/**
	 * Rebuilds the whole card from the report and flags. The table is cleared before rows are
	 * added, so calling it again does not duplicate rows.
	 */
	public void updateViews() {
		// fill in non-item fields
		
	    if (jobItemsReport) {
	        
	        titleText.setVisibility(View.GONE);
            descriptionText.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            invoicedBar.setVisibility(View.GONE);
	    }
	    else {
	        
	        titleText.setText(this.getTitle());
	        // An empty title is removed from the layout, while an empty description below is made
	        // INVISIBLE and keeps its space.
	        titleText.setVisibility(titleText.length() > 0 ? VISIBLE : GONE);
	        
	        descriptionText.setText(this.report.getDescription());
	        descriptionText.setVisibility(descriptionText.length() > 0 ? VISIBLE : INVISIBLE);
	        
	        // Either an invoice id or an invoiced timestamp counts as invoiced.
	        if (this.report.getInvoiceId() != null || this.report.getInvoicedTimeStamp() != null)
	            invoicedBar.setVisibility(VISIBLE);
	        else invoicedBar.setVisibility(INVISIBLE);
	    }
		
	    // The three time lines are dropped only when all three values are null. Otherwise each
	    // label is shown, and its value is appended only when present, so a report with only a
	    // start time still shows pause and end labels with nothing after the colon.
	    if (report.getStartTime() == null && report.getPauseDuration() == null && report.getEndTime() == null) {
	        
	        startTime.setVisibility(View.GONE);
            pauseDuration.setVisibility(View.GONE);
            endTime.setVisibility(View.GONE);
	    }
	    else {
	        
	        String str = context.getString(R.string.StartTime) + ": ";
	        if (this.report.getStartTime() != null)
	            str += new SimpleDateFormat("HH:mm").format(this.report.getStartTime());
	        startTime.setText(str);
	        
	        str = context.getString(R.string.PauseDuration) + ": ";
	        if (this.report.getPauseDuration() != null)
	            str += Formatting.durationMinutes(this.report.getPauseDuration()) + " h";
	        pauseDuration.setText(str);

	        str = context.getString(R.string.EndTime) + ": ";
	        if (this.report.getEndTime() != null)
	            str += new SimpleDateFormat("HH:mm").format(this.report.getEndTime());
	        endTime.setText(str);
	    }
	
	    // add item rows
	    
	    table.removeAllViews();
	    
	    // With no items, one synthetic hours item is built from the report's minute fields. For
	    // example, workDuration 90 and invoicedWorkDuration 60 give amount 1.5 and invoiced amount
	    // 1.0, priced at the report's hourly rate.
	    if (this.report.getItems() == null || this.report.getItems().isEmpty()) {
	        
	        Integer itemDuration = this.report.getInvoicedWorkDuration() != null ? 
	                this.report.getInvoicedWorkDuration() : this.report.getWorkDuration();
	        
	        WorkReportItem item = new WorkReportItem();
	        item.setUnit(ItemUnit.HOURS.toString()); 
	        item.setAmount(this.report.getWorkDuration() != null ? (double)this.report.getWorkDuration() / 60.0 : null);
	        item.setInvoicedAmount(this.report.getInvoicedWorkDuration() != null ? (double)this.report.getInvoicedWorkDuration() / 60.0 : null);
	        item.setUnitPrice(this.report.getHourlyRate());
	        
	        // The && binds tighter than ||, so the item is shown when it has an amount, when the
	        // report is invoiced and an invoiced amount exists, or when the invoiced amount is
	        // above 0.00001.
	        if (item.getAmount() != null || 
	                (invoiced && item.getInvoicedAmount() != null) ||
	                (item.getInvoicedAmount() != null) && (item.getInvoicedAmount() > 0.00001))
	            addItem(item);
	    }
	    else {
	    
	        // An item is skipped when any one of three cases holds: in customer view it is an
	        // uninvoiced article or has an actual invoiced amount that is null or below 0.00001;
	        // invoiced items are not wanted and it has an invoice id or timestamp; or the report
	        // is unfinished and the item has no description.
	        for (WorkReportItem item : this.report.getItems()) {
	        	
	            // Hide items that should not be displayed in report view 
	        	if (customerView && 
                        ((item.getArticleId() != null && !item.isArticleInvoiced()) ||
                        (item.actualInvoicedAmount() == null || item.actualInvoicedAmount() < 0.00001))
                        || 
                        (!showInvoicedItems && (item.getInvoiceId() != null || item.getInvoicedTimeStamp() != null))
                        ||
                        (!this.report.isFinished() && (item.getDescription() == null || item.getDescription().isEmpty())))
                            
            		continue;
	                
	            addItem(item);
	        }
        }
	    
        if (jobItemsReport) {
            
            infoText.setVisibility(GONE);
        }
	    else {
	        
    	    // display customer and project infos
    	    
    	    String str = "";
    	    // The customer is listed only when a job is given and the report's customer differs
    	    // from the job's, including when exactly one side is null. A report with no customer
    	    // under a job that has one shows the NoneSelection text.
    	    if (job != null && ((job.getCustomerId() != null && !job.getCustomerId().equals(this.report.getCustomerId())) || (job.getCustomerId() == null && this.report.getCustomerId() != null))) {
    	        if (this.report.getCustomerId() != null)
    	            str += getResources().getString(R.string.Customer) + " <font color=\"black\">" + this.report.getCustomerName() + "</font>";
    	        else str += getResources().getString(R.string.Customer) + " <font color=\"black\">" + getResources().getString(R.string.NoneSelection) + "</font>";
    	    }
    	    // The same check is made for the project, and a space separates it from any customer
    	    // text already added.
    	    if (job != null && ((job.getCustomerProjectId() != null && !job.getCustomerProjectId().equals(this.report.getCustomerProjectId())) || (job.getCustomerProjectId() == null && this.report.getCustomerProjectId() != null))) {
                if (str.length() > 0)
                    str += " ";
    	        if (this.report.getCustomerProjectId() != null)
    	            str += getResources().getString(R.string.CustomerProject) + " <font color=\"black\">" + this.report.getCustomerProjectName() + "</font>";
                else str += getResources().getString(R.string.CustomerProject) + " <font color=\"black\">" + getResources().getString(R.string.NoneSelection2) + "</font>";
            }
    	    
    	    // Html.fromHtml turns the font tags into black spans; the text is hidden when neither
    	    // the customer nor the project differs.
    	    if (str.trim().length() > 0) {
    	        infoText.setText(Html.fromHtml(str));
                infoText.setVisibility(VISIBLE);
    	    }
    	    else {
    	    	infoText.setVisibility(View.GONE);
    	    }
	    }
	    
	    // Custom fields are rendered again on each call from the report's current list.
	    CustomFieldView.renderCustomFields(context, inflater, 
                report.getCustomFields(), customFieldsLayout);
	}
	
	public void addItem(WorkReportItem item) {
	    
	    // Passes this view's report and flags, so rows follow the state in place at the time of
	    // the call.
	    TableRow row = createRow(context, inflater, report, item, invoiced, pricing, customerView);
		table.addView(row);
	}
	
	/**
	 * Inflates one summary row with no parent and fills the description, amount, invoiced amount,
	 * unit, unit price, price and currency. Money items and quantity items are handled
	 * differently, then the visibility and gray styling are set from the invoice and article
	 * state.
	 */
	public static TableRow createRow(Context context, LayoutInflater inflater, WorkReport report, 
	            WorkReportItem item, boolean invoiced, boolean pricing, boolean customerView) {
	    
	    TableRow row = (TableRow)inflater.inflate(R.layout.workreport_summary_row, null);
	    
	    TextView descriptionText = (TextView)row.findViewById(R.id.descriptionText);
	    TextView amountText = (TextView)row.findViewById(R.id.amountText);
        TextView invoicedAmountText = (TextView)row.findViewById(R.id.invoicedAmountText);
	    TextView unitText = (TextView)row.findViewById(R.id.unitText);
	    
	    TextView unitPriceLabel = (TextView)row.findViewById(R.id.unitPriceLabel);
	    TextView unitPriceText = (TextView)row.findViewById(R.id.unitPriceText);
	    TextView priceText = (TextView)row.findViewById(R.id.priceText);
	    TextView priceUnitText = (TextView)row.findViewById(R.id.priceUnitText);
	    
	    View invoicedBar = row.findViewById(R.id.invoicedBar);
	    
	    descriptionText.setText(item.getDescription());
        
	    String amount = null;
	    String invoicedAmount = null;
	    String unit = null;
        String unitPrice = null;
	    String price = null;
	    String priceUnit = null; // currency
        
	    // For money items, the amount is the money itself. When pricing is on and either amount or
	    // invoiced amount is missing, the amount, invoiced amount and unit texts all stay null.
	    if (ItemUnit.MONEY.name().equals(item.getUnit())) {
            
            // The amount column is left empty in customer view of an invoiced report.
            if (!(customerView && invoiced) && !(pricing && (item.getAmount() == null || item.getInvoicedAmount() == null)))
        		amount = WorkReportItemView.getAmountText(item, item.getAmount());
        	
        	if (invoiced && !(pricing && (item.getAmount() == null || item.getInvoicedAmount() == null)))
        		invoicedAmount = WorkReportItemView.getAmountText(item, item.getInvoicedAmount());
        	
        	unit = pricing && (item.getAmount() == null || item.getInvoicedAmount() == null) ? null : context.getString(R.string.UnitMoney);
            
            // The price gets the actual invoiced amount times 100, e.g. 12.5 becomes 1250.0 before
            // formatting.
            price = pricing && item.actualInvoicedAmount() != null ? 
                    Formatting.price(item.actualInvoicedAmount() * 100.0) : null;
            
            priceUnit = pricing && item.actualInvoicedAmount() != null ? 
                    (item.getCurrency() != null ? item.getCurrency() : context.getString(R.string.UnitMoney)) : null;
    	}
	    else {
    	    if (!(customerView && invoiced)) // skip amount field in customerView under invoiced report
        		amount = WorkReportItemView.getAmountText(item, item.getAmount());
        	
        	if (invoiced)
        		invoicedAmount = WorkReportItemView.getAmountText(item, item.actualInvoicedAmount());
        	
        	// The unit is shown only next to a non-empty amount text.
        	unit = amount != null && !amount.isEmpty() ? WorkReportItemView.getUnitText(item, context) : null;
            
            // The unit price, price and currency all need pricing plus a non-null actual invoiced
            // amount and actual unit price.
            unitPrice = pricing && item.actualInvoicedAmount() != null && item.actualUnitPrice() != null ? 
                    Formatting.price(item.actualUnitPrice()) : null;
            
            price = pricing && item.actualInvoicedAmount() != null && item.actualUnitPrice() != null ? 
                    Formatting.price((double) Math.round(item.actualInvoicedAmount() * item.actualUnitPrice())) : null;
            
            priceUnit = pricing && item.actualInvoicedAmount() != null && item.actualUnitPrice() != null ? 
                    (item.getCurrency() != null ? item.getCurrency() : (report.getCurrency() != null ? report.getCurrency() : context.getString(R.string.UnitMoney))) : null;
    	}
	    
	    amountText.setText(amount);
        invoicedAmountText.setText(invoicedAmount);
	    unitText.setText(unit);
		
		// The invoiced column is removed when the report is not invoiced or the item is an
		// uninvoiced article; the amount then shows in black.
		if (!invoiced || (item.getArticleId() != null && !item.isArticleInvoiced())) {
            invoicedAmountText.setVisibility(View.GONE);
	        amountText.setTextColor(Color.BLACK);
		}
	    
	    // Price columns appear only with pricing and for items that are not uninvoiced articles.
	    // The unit price label goes INVISIBLE rather than GONE when empty, so its column keeps its
	    // space.
	    if (pricing && (item.getArticleId() == null || item.isArticleInvoiced())) {
	        unitPriceLabel.setVisibility(unitPrice != null && unitPrice.length() > 0 ? VISIBLE : INVISIBLE);
	        unitPriceText.setText(unitPrice);
	        priceText.setText(price);
	        priceUnitText.setText(priceUnit);
	    }
	    else {
	        unitPriceLabel.setVisibility(View.GONE);
	        unitPriceText.setVisibility(View.GONE);
	        priceText.setVisibility(View.GONE);
	        priceUnitText.setVisibility(View.GONE);
	    }
	    
	    // Apply other formatting
	            
	    if ((item.getArticleId() != null && !item.isArticleInvoiced()) ||
	                    (item.getInvoiceId() != null || item.getInvoicedTimeStamp() != null)) {
            
            // Uninvoiced articles and items that are already invoiced are drawn in gray.
            int colorGray = Color.GRAY;
            
            descriptionText.setTextColor(colorGray);
            amountText.setTextColor(colorGray);
            invoicedAmountText.setTextColor(colorGray);
            unitText.setTextColor(colorGray);
	        priceText.setTextColor(colorGray);
            priceUnitText.setTextColor(colorGray);
        }
        
        // The row's invoiced marker stays only when the item has an invoice id or timestamp.
        if (item.getInvoiceId() == null && item.getInvoicedTimeStamp() == null)
            invoicedBar.setVisibility(INVISIBLE);
	    
	    return row;
	}
	
	/**
	 * The report is editable when the current user owns or created it, or holds alter_work_reports
	 * in its group, the job is not CLOSED, and the report is neither invoiced nor attested.
	 * onContextItemSelected repeats this test, so the two copies must be kept alike.
	 */
	public void onCreateContextMenu(int menuIdBase, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		menu.setHeaderTitle(this.getTitle());
		
		User me = core.client().getMe();
		
		boolean editable = (me.getId().equals(report.getUserId()) || me.getId().equals(report.getCreatorId()) ||
                core.service().hasGroupPermission(report.getGroupId(), "alter_work_reports")) &&
                (report.getJobState() == null || report.getJobState() != WorkState.CLOSED) &&
                report.getInvoicedTimeStamp() == null && report.getAttestedTimeStamp() == null;
		
		// Job items reports always get Edit, even when they are not editable.
		menu.add(menuIdBase, MENU_SHOW_DETAILS, 0, editable || jobItemsReport ? R.string.Edit : R.string.ShowDetails);
		
		if (editable && !jobItemsReport)
			menu.add(menuIdBase, MENU_DELETE, 0, R.string.Delete);
	}

	/**
	 * Returns false in every case, including after handling an item.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
	    case MENU_SHOW_DETAILS:
	    	
	        User me = core.client().getMe();
	        
	        // Re-check the current user's access to decide between edit and view
	        boolean editable = (me.getId().equals(this.report.getUserId()) || me.getId().equals(this.report.getCreatorId()) ||
	                core.service().hasGroupPermission(report.getGroupId(), "alter_work_reports")) &&
                    (this.report.getJobState() == null || this.report.getJobState() != WorkState.CLOSED) &&
	                this.report.getInvoicedTimeStamp() == null && this.report.getAttestedTimeStamp() == null;
	        
	        if (editable || jobItemsReport) {
    	    	// itemsOnly and jobItems both carry the same jobItemsReport flag.
    	    	Intent intent = new Intent(context, WorkReportEditActivity.class);
    	    	intent.putExtra("report", report);
    	    	intent.putExtra("itemsOnly", jobItemsReport);
    	    	intent.putExtra("jobItems", jobItemsReport);
    	    	// The result route needs both a fragment and a requestCode of zero or more;
    	    	// otherwise the activity is started from the context without a result.
    	    	if (fragment != null && requestCode >= 0)
    	    		fragment.startActivityForResult(intent, requestCode);
    	    	else context.startActivity(intent);
    	    }
	        else {
    	    	Intent intent = new Intent(context, WorkReportViewActivity.class);
    	    	intent.putExtra("report", report);
    	    	if (fragment != null && requestCode >= 0)
    	    		fragment.startActivityForResult(intent, requestCode);
    	    	else context.startActivity(intent);
    	    }
	        return false;
		case MENU_DELETE:
        	try {
    			// Deletion is queued by UUID in the work report cache, and the card then fades
    			// out. On RestClientException a long Toast is shown instead and the card stays
    			// visible.
    			this.core.client().getWorkReportCache().queueDelete(report.getUuid());
    			UiUtils.fadeVisibility(this, View.GONE);
    		}
    		catch (RestClientException e) {
    			Toast.makeText(getContext(), 
    					getContext().getString(R.string.Failed), Toast.LENGTH_LONG).show();
    		}
            break;
        default:
            break;
        }
        
        return false;
	}
	
	/**
	 * A report with no work date is titled JobItems when it also has no user, and "?" otherwise.
	 * Dated reports are formatted relative to the current date.
	 */
	private String getTitle() {
		
		if (report.getWorkDate() == null) {
		    if (report.getUserId() == null)
		        return context.getString(R.string.JobItems);
		    return "?";
		}
		return Formatting.datePart(report.getWorkDate(), new Date());
	}
	
	/**
	 * Must be called before a menu item is chosen for the opened screen to report back through the
	 * fragment.
	 */
	public void setFragmentAndRequestCode(Fragment fragment, int requestCode) {
		this.fragment = fragment;
		this.requestCode = requestCode;
	}
	
	public WorkReport getReport() {
		return this.report;
	}

	public void setJobItemsReport(boolean jobItemsReport) {
	    this.jobItemsReport = jobItemsReport;
	}
	
	/**
	 * Counts the rows now in the table, including the synthetic hours row built when there are no
	 * items.
	 */
	public int getRowCount() {
		return table.getChildCount();
	}
}
