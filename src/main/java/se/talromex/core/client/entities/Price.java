/*
 * Pairs a price list id with a unit price as a Serializable bean; both are boxed, so either may be
 * null.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * An article's special unit price in one price list.
 */
public class Price implements Serializable {
	private Long priceListId;
	private Double unitPrice;

	public Price() {
	}

	public Long getPriceListId() {
		return priceListId;
	}

	public void setPriceListId(Long priceListId) {
		this.priceListId = priceListId;
	}

	public Double getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(Double unitPrice) {
		this.unitPrice = unitPrice;
	}

}
