/*
 * Shows a totals block for several work reports: hours, distance, other and grand total prices, or
 * a note that pricing is incomplete. The constructor may append one extra report to a copy of the
 * list, then calls updateViews, which gets every sum from WorkReport static helpers. The view
 * hides itself when there is no invoiced price total, or when the whole total comes from hours
 * alone or from km alone. Otherwise each row is filled or hidden, and the view's own visibility is
 * set from its rows as the last step.
 */
package se.talromex.view;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.R;
import net.talromex.android.core.view.CustomCompositeView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.common.Formatting;
import se.talromex.common.ItemUnit;
import se.talromex.core.client.entities.WorkReport;

@ContentView(R.layout.workreport_totals)
public class WorkReportTotalsView extends CustomCompositeView {

	private List<WorkReport> reports;
	private boolean invoiced, pricing, customerView;

	@InjectView(R.id.totalRow) TableRow totalRow;
	@InjectView(R.id.hoursRow) TableRow hoursRow;
	@InjectView(R.id.distanceRow) TableRow distanceRow;
	@InjectView(R.id.otherRow) TableRow otherRow;
	@InjectView(R.id.pricingIncompleteText) TextView pricingIncompleteText;
	
	public WorkReportTotalsView(Context context, List<WorkReport> reports, 
			WorkReport report, boolean invoiced, boolean pricing, boolean customerView) {
		
		super(context);
		// With no extra report the given list is kept as is. Otherwise a new list holds its
		// reports plus the extra one, so the caller's list is not changed.
		if (report == null)
			this.reports = reports;
		else {
			this.reports = new ArrayList<WorkReport>();
			this.reports.addAll(reports);
			this.reports.add(report);
		}
		this.invoiced = invoiced;
		this.pricing = pricing;
		this.customerView = customerView;
		
		updateViews();
	}
	
	public void updateViews() {
		
		// calculate totals that make sense
		
		Integer totalInvoicedSum = WorkReport.sumInvoicedPrice(this.reports, null, false, false);
		
		// A null invoiced total leaves nothing to show, so the whole view is hidden.
		if (totalInvoicedSum == null) {
			setVisibility(GONE);
			return;
		}
		
		Integer totalHours = WorkReport.sumInvoicedPrice(this.reports, ItemUnit.HOURS.name(), false, true);
		Integer totalKm = WorkReport.sumInvoicedPrice(this.reports, ItemUnit.KM.name(), false, false);
		
		// For example, totalHours 5000, totalKm null and totalInvoicedSum 5000 hide the view,
		// since the total is purely hours; the same applies to km with no hours.
		if ((totalHours != null && (totalKm == null || totalKm == 0) && totalHours.equals(totalInvoicedSum)) || 
				(totalKm != null && (totalHours == null || totalHours == 0) && totalKm.equals(totalInvoicedSum))) {
			setVisibility(GONE);
			return;
		}
		
		// Uses the currency of the first report that has one, for every price row.
		String currency = null;
		for (WorkReport report : reports) {
			if (report.getCurrency() != null) {
				currency = report.getCurrency();
				break;
			}
		}
		      
        // The other row gets what is left of the total, e.g. 10000 − 6000 hours − 1500 km = 2500.
        int totalOther = totalInvoicedSum;
        if (totalHours != null)
            totalOther -= totalHours;
        if (totalKm != null)
            totalOther -= totalKm;
        
        // Hours are summed as decimal hours and turned into whole minutes for display, e.g. 7.5
        // becomes 450, with the cast truncating any fraction.
        double hoursSum = WorkReport.sumAmountsByUnit(this.reports, ItemUnit.HOURS.name(), false, true);
        double hoursInvoicedSum = WorkReport.sumInvoicedAmountsByUnit(this.reports, ItemUnit.HOURS.name(), false, true);
        
        // Outside customer view any hours show the row; in customer view only invoiced hours do.
        if ((!customerView && hoursSum > 0) || hoursInvoicedSum > 0) {
        	
        	// In invoiced mode the plain amount is hidden in customer view, or when it equals the
        	// invoiced amount.
        	if ((customerView || (hoursSum == hoursInvoicedSum)) && invoiced) // in customer view, only show invoiced amount
        		((TextView)hoursRow.findViewById(R.id.amountText)).setVisibility(View.INVISIBLE);
        	else ((TextView)hoursRow.findViewById(R.id.amountText)).setText(
                    Formatting.durationMinutes((int)(hoursSum * 60.0)));
            
            if (invoiced && hoursInvoicedSum > 0)
            	((TextView)hoursRow.findViewById(R.id.invoicedAmountText)).setText(
                    Formatting.durationMinutes((int)(hoursInvoicedSum * 60.0)));
            else {
            	((TextView)hoursRow.findViewById(R.id.invoicedAmountText)).setVisibility(View.GONE);
    	        ((TextView)hoursRow.findViewById(R.id.unitText)).setTextColor(Color.BLACK);
            }
            
    	    // A price is shown only with pricing, a non-null hours total, positive invoiced hours,
    	    // and when reportsArePriced holds for hours.
    	    if (pricing && totalHours != null && hoursInvoicedSum > 0 && 
    	            WorkReport.reportsArePriced(this.reports, ItemUnit.HOURS.name())) {
                
                ((TextView)hoursRow.findViewById(R.id.priceText)).setText(
                        Formatting.price((double)totalHours));
                ((TextView)hoursRow.findViewById(R.id.priceUnitText)).setText(
                        currency != null ? currency : getContext().getString(R.string.UnitMoney));
            }
            else {
                ((TextView)hoursRow.findViewById(R.id.priceText)).setVisibility(View.GONE);
                ((TextView)hoursRow.findViewById(R.id.priceUnitText)).setVisibility(View.GONE);
            }
        }
        else hoursRow.setVisibility(View.GONE);
        
        double distanceSum = WorkReport.sumAmountsByUnit(this.reports, ItemUnit.KM.name(), false, false);
        double distanceInvoicedSum = WorkReport.sumInvoicedAmountsByUnit(this.reports, ItemUnit.KM.name(), false, false);

        if ((!customerView && distanceSum > 0) || distanceInvoicedSum > 0) {
        	
        	if ((customerView || (distanceSum == distanceInvoicedSum)) && invoiced) // in customer view, only show invoiced amount
        		((TextView)distanceRow.findViewById(R.id.amountText2)).setVisibility(View.INVISIBLE);
        	else ((TextView)distanceRow.findViewById(R.id.amountText2)).setText(
        			String.format(Locale.US,"%.1f",distanceSum).replaceAll("\\.?0+$",""));
        
        	if (invoiced && distanceInvoicedSum > 0)
        		((TextView)distanceRow.findViewById(R.id.invoicedAmountText2)).setText(
        			String.format(Locale.US,"%.1f",distanceInvoicedSum).replaceAll("\\.?0+$","")); //strip trailing zeroes
        	else {
            	((TextView)distanceRow.findViewById(R.id.invoicedAmountText2)).setVisibility(View.GONE);
    	        ((TextView)distanceRow.findViewById(R.id.unitText2)).setTextColor(Color.BLACK);
            }
                	
        	Log.d("CDN.WTF", "distance amount " + distanceInvoicedSum);
        	// Uses the same rule as the hours row, applied to the km sum and km pricing.
        	if (pricing && totalKm != null && distanceInvoicedSum > 0 && 
                    WorkReport.reportsArePriced(this.reports, ItemUnit.KM.name())) {
                
                ((TextView)distanceRow.findViewById(R.id.priceText2)).setText(	
                        Formatting.price((double)totalKm));
                ((TextView)distanceRow.findViewById(R.id.priceUnitText2)).setText(
                        currency != null ? currency : getContext().getString(R.string.UnitMoney));
            }
            else {
                ((TextView)distanceRow.findViewById(R.id.priceText2)).setVisibility(View.GONE);
                ((TextView)distanceRow.findViewById(R.id.priceUnitText2)).setVisibility(View.GONE);
            }
        }
        else distanceRow.setVisibility(View.GONE);
		
	    // The other and total rows need pricing, and reportsArePriced must hold with no unit
	    // filter.
	    if (pricing && WorkReport.reportsArePriced(this.reports, null)) {
	    	  	    	
	    	// The other row is shown only when it is positive and differs from the total, that is,
	    	// when hours or km took part of it.
	    	if (totalOther != totalInvoicedSum && totalOther > 0) {
	    	
	            ((TextView)otherRow.findViewById(R.id.priceText3)).setText(
	                    Formatting.price((double)totalOther));
	            ((TextView)otherRow.findViewById(R.id.priceUnitText3)).setText(
	                    currency != null ? currency : getContext().getString(R.string.UnitMoney));
	    	}
	    	else otherRow.setVisibility(View.GONE);
	    	
	        ((TextView)totalRow.findViewById(R.id.priceText4)).setText(
                    Formatting.price((double)totalInvoicedSum));
            ((TextView)totalRow.findViewById(R.id.priceUnitText4)).setText(
                    currency != null ? currency : getContext().getString(R.string.UnitMoney));
	        
        	pricingIncompleteText.setVisibility(GONE);
	    }
	    else {
	    	otherRow.setVisibility(View.GONE);
	    	totalRow.setVisibility(View.GONE);
	    	
        	// The incomplete text appears only when pricing is on but the reports are not all
        	// priced.
        	pricingIncompleteText.setVisibility(pricing ? VISIBLE : GONE);
	    }
	    
	    // Runs last, after every child's visibility has been settled.
	    UiUtils.setVisibilityFromOthers(this, new View[] 
	                { hoursRow, distanceRow, otherRow, totalRow, pricingIncompleteText });
	}	    
}
