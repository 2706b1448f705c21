package se.talromex.common;

/**
 * Something a price lookup can be applied to: a work report (hourly rate) or one of its items.
 */
public interface PricingItem {

	String getCurrency();

	void setUnitPriceFromPricing(Double unitPrice);
}
