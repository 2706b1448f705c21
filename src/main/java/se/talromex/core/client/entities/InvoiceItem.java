/*
 * Holds one invoice line as a Serializable bean, with boxed fields so any value may be absent.
 * Which of jobId, workReportId and itemId are set decides what the line refers to; the class
 * itself checks no combination.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * One line of an invoice. It points at a job item (jobId + itemId), a report item
 * (workReportId + itemId) or a whole report (workReportId, no itemId). unit holds an ItemUnit name.
 */
public class InvoiceItem implements Serializable {
	/**
	 * Example: jobId 5 with itemId 9 points at item 9 of job 5, while workReportId 3 with itemId
	 * null points at the whole of report 3.
	 */
	private Long jobId;
	private Long workReportId;
	private Long itemId;
	private String assetNo;
	private String unit;
	/**
	 * amount, invoicedAmount, unitPrice and unitCost are Double rather than double, so null means
	 * not given instead of 0.
	 */
	private Double amount;
	private Double invoicedAmount;
	private Double unitPrice;
	private Double unitCost;

	public InvoiceItem() {
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public Long getWorkReportId() {
		return workReportId;
	}

	public void setWorkReportId(Long workReportId) {
		this.workReportId = workReportId;
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public String getAssetNo() {
		return assetNo;
	}

	public void setAssetNo(String assetNo) {
		this.assetNo = assetNo;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}

	public Double getInvoicedAmount() {
		return invoicedAmount;
	}

	public void setInvoicedAmount(Double invoicedAmount) {
		this.invoicedAmount = invoicedAmount;
	}

	public Double getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(Double unitPrice) {
		this.unitPrice = unitPrice;
	}

	public Double getUnitCost() {
		return unitCost;
	}

	public void setUnitCost(Double unitCost) {
		this.unitCost = unitCost;
	}

}
