/*
 * Holds one invoice as a serializable bean: customer, project, asset and delivery data, a list of
 * InvoiceItem lines, and lists of the job, job item, work report, work report item and order ids
 * it covers. The item list drives the computed views: lookups find a line by its job or report
 * ids, the price and cost totals sum the lines, and getAssetNos collects the lines' distinct asset
 * numbers. cleanUp trims repeats from the id lists in place. Getters hand out the live lists
 * rather than copies, so callers that add ids or items change this invoice directly.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.talromex.common.InvoiceState;
import se.talromex.common.ItemUnit;

/**
 * Most fields are plain properties. The only logic lives in the methods above the accessors, and
 * each of them reads the items or id lists as they are at call time.
 */
public class Invoice implements Serializable {
	/**
	 * Each new instance gets a fresh random UUID, so an invoice has an identifier before any
	 * number is assigned; setUuid replaces it, for example when loading a stored invoice.
	 */
	private String uuid = UUID.randomUUID().toString();
	private Long groupId;
	private String groupUuid;
	private Long customerId;
	private Long customerNo;
	private String customerNoText;
	private String customerName;
	private Long customerProjectId;
	private Long customerProjectNo;
	private String customerProjectNoText;
	private String customerProjectName;
	private Long assetId;
	private String assetNo;
	private String assetName;
	private String referenceNo;
	/**
	 * Defaults to the moment the object is built, not to when it is stored or sent.
	 */
	private Date invoiceDate = new Date();
	private Date deliveryDate;
	private String deliveryDateString;
	private Address invoiceAddress;
	private Contact invoiceContact;
	private String invoiceDeliveryMethod;
	private String ourReference;
	/**
	 * Starts empty rather than null so the loops below can run on a new invoice; setItems with
	 * null would make those loops throw NullPointerException.
	 */
	private List<InvoiceItem> items = new ArrayList<InvoiceItem>();
	private String remark;
	private String currency;
	private Integer termsOfPaymentDays;
	private String termsOfPaymentText;
	/**
	 * Each id list is deduplicated only when cleanUp is called; adding the same id twice keeps
	 * both copies until then.
	 */
	private List<Long> jobIds = new ArrayList<Long>();
	private List<Long> jobItemIds = new ArrayList<Long>();
	private List<Long> workReportIds = new ArrayList<Long>();
	private List<Long> workReportItemIds = new ArrayList<Long>();
	private List<Long> orderIds = new ArrayList<Long>();
	private InvoiceState state;
	private Long invoiceNo;
	private String downstreamApplication;
	private String downstreamId;
	private String downstreamUrl;
	private String downstreamMessage;
	private String errorMessage;
	private boolean shouldBeAttested;
	private boolean summarized;
	private boolean deleted;
	private String meta;

	/**
	 * Only touches the five id lists; the items list is left as it is, even if two lines repeat
	 * the same job or item.
	 */
	public void cleanUp() {
		removeDuplicates(jobIds);
		removeDuplicates(jobItemIds);
		removeDuplicates(workReportIds);
		removeDuplicates(workReportItemIds);
		removeDuplicates(orderIds);
	}

	/**
	 * Keeps the first occurrence of each id in its original order, so [4, 7, 4, 9, 7] becomes [4,
	 * 7, 9]. The list is cleared and refilled rather than swapped, so any caller holding the same
	 * list object sees the change. A null element is kept once, like any other value.
	 */
	private void removeDuplicates(List<Long> list) {
		List<Long> tempList = new ArrayList<Long>();
		for (Long id : list)
			if (!tempList.contains(id))
				tempList.add(id);
		list.clear();
		list.addAll(tempList);
	}

	/**
	 * Returns the first line whose job id and item id both match, or null when none does; lines
	 * missing either id never match.
	 */
	public InvoiceItem itemForJobItem(long jobId, long itemId) {
		for (InvoiceItem item : items) {
			if (item.getJobId() != null && item.getJobId().equals(jobId) && item.getItemId() != null && item.getItemId().equals(itemId))
				return item;
		}
		return null;
	}

	/**
	 * Same search as itemForJobItem but keyed on the work report id, so a line tied to a job and
	 * not a report is never returned here.
	 */
	public InvoiceItem itemForReportItem(long workReportId, long itemId) {
		for (InvoiceItem item : items) {
			if (item.getWorkReportId() != null && item.getWorkReportId().equals(workReportId) && item.getItemId() != null && item.getItemId().equals(itemId))
				return item;
		}
		return null;
	}

	/**
	 * Matches only a line for the report that has no item id, which is the report-level line
	 * rather than one for a single item of that report.
	 */
	public InvoiceItem itemForReport(long workReportId) {
		for (InvoiceItem item : items) {
			if (item.getWorkReportId() != null && item.getWorkReportId().equals(workReportId) && item.getItemId() == null)
				return item;
		}
		return null;
	}

	/**
	 * Sums line prices as whole numbers. Lines with no invoiced amount are skipped. One priced
	 * line with neither the MONEY unit nor a unit price makes the whole total null rather than a
	 * partial sum, so callers must handle null.
	 */
	public Integer getTotalPrice() {
		int total = 0;
		for (InvoiceItem item : items) {
			if (item.getInvoicedAmount() != null) {
				// For MONEY lines the invoiced amount is itself the price and is scaled by 100
				// before rounding: 12.345 gives 1234.5, which rounds to 1235.
				if (ItemUnit.MONEY.name().equals(item.getUnit())) {
					total += (int) Math.round(item.getInvoicedAmount() * 100);
				} else if (item.getUnitPrice() != null) {
					// Other units multiply quantity by unit price and round half up: 2.5 × 399 =
					// 997.5 gives 998.
					total += (int) Math.round(item.getInvoicedAmount() * item.getUnitPrice());
				} else {
					return null;
				}
			}
		}
		return total;
	}

	/**
	 * Unlike the price, this never returns null. Lines without a unit cost are skipped, and the
	 * quantity is the invoiced amount if set, otherwise the planned amount, and the line is
	 * skipped if both are missing.
	 */
	public Integer getTotalCost() {
		int total = 0;
		for (InvoiceItem item : items) {
			if (item.getUnitCost() != null) {
				Double amount = null;
				if (item.getInvoicedAmount() != null)
					amount = item.getInvoicedAmount();
				else if (item.getAmount() != null)
					amount = item.getAmount();
				if (amount != null)
					total += amount * item.getUnitCost();
			}
		}
		return total;
	}

	/**
	 * Same rules as getTotalPrice, limited to lines whose job id equals the argument; a matching
	 * line that cannot be priced still makes the result null.
	 */
	public Integer getTotalPriceForJobId(long jobId) {
		int total = 0;
		for (InvoiceItem item : items) {
			if (item.getJobId() != null && item.getJobId().equals(jobId) && item.getInvoicedAmount() != null) {
				if (ItemUnit.MONEY.name().equals(item.getUnit())) {
					total += (int) Math.round(item.getInvoicedAmount() * 100);
				} else if (item.getUnitPrice() != null) {
					total += (int) Math.round(item.getInvoicedAmount() * item.getUnitPrice());
				} else {
					return null;
				}
			}
		}
		return total;
	}

	/**
	 * Limited to one job's lines, and it differs from getTotalCost: it reads only the planned
	 * amount, never the invoiced amount.
	 */
	public Integer getTotalCostForJobId(long jobId) {
		int total = 0;
		for (InvoiceItem item : items) {
			if (item.getJobId() != null && item.getJobId().equals(jobId) && item.getUnitCost() != null) {
				// A missing amount counts as one unit, so such a line adds its unit cost once
				// instead of being skipped.
				double amount = item.getAmount() != null ? item.getAmount() : 1;
				// Truncates the same way as getTotalCost: 10 + 2.5 × 3 gives 17.
				total += amount * item.getUnitCost();
			}
		}
		return total;
	}

	/**
	 * Only items and remark decide emptiness; an invoice with customer data, dates or ids but no
	 * lines and a blank remark still counts as empty.
	 */
	public boolean isEmpty() {
		return items.isEmpty() && (remark == null || remark.isEmpty());
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public String getGroupUuid() {
		return groupUuid;
	}

	public void setGroupUuid(String groupUuid) {
		this.groupUuid = groupUuid;
	}

	public Long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Long customerId) {
		this.customerId = customerId;
	}

	public Long getCustomerNo() {
		return customerNo;
	}

	public void setCustomerNo(Long customerNo) {
		this.customerNo = customerNo;
	}

	public String getCustomerNoText() {
		return customerNoText;
	}

	public void setCustomerNoText(String customerNoText) {
		this.customerNoText = customerNoText;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public Long getCustomerProjectId() {
		return customerProjectId;
	}

	public void setCustomerProjectId(Long customerProjectId) {
		this.customerProjectId = customerProjectId;
	}

	public Long getCustomerProjectNo() {
		return customerProjectNo;
	}

	public void setCustomerProjectNo(Long customerProjectNo) {
		this.customerProjectNo = customerProjectNo;
	}

	public String getCustomerProjectNoText() {
		return customerProjectNoText;
	}

	public void setCustomerProjectNoText(String customerProjectNoText) {
		this.customerProjectNoText = customerProjectNoText;
	}

	public String getCustomerProjectName() {
		return customerProjectName;
	}

	public void setCustomerProjectName(String customerProjectName) {
		this.customerProjectName = customerProjectName;
	}

	public String getReferenceNo() {
		return referenceNo;
	}

	public void setReferenceNo(String referenceNo) {
		this.referenceNo = referenceNo;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public Address getInvoiceAddress() {
		return invoiceAddress;
	}

	public void setInvoiceAddress(Address invoiceAddress) {
		this.invoiceAddress = invoiceAddress;
	}

	public Contact getInvoiceContact() {
		return invoiceContact;
	}

	public void setInvoiceContact(Contact invoiceContact) {
		this.invoiceContact = invoiceContact;
	}

	public String getInvoiceDeliveryMethod() {
		return invoiceDeliveryMethod;
	}

	public void setInvoiceDeliveryMethod(String invoiceDeliveryMethod) {
		this.invoiceDeliveryMethod = invoiceDeliveryMethod;
	}

	public String getOurReference() {
		return ourReference;
	}

	public void setOurReference(String ourReference) {
		this.ourReference = ourReference;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public String getDeliveryDateString() {
		return deliveryDateString;
	}

	public void setDeliveryDateString(String deliveryDateString) {
		this.deliveryDateString = deliveryDateString;
	}

	/**
	 * Returns the internal list itself, so edits through it change the invoice and every total
	 * above.
	 */
	public List<InvoiceItem> getItems() {
		return items;
	}

	public void setItems(List<InvoiceItem> items) {
		this.items = items;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public Integer getTermsOfPaymentDays() {
		return termsOfPaymentDays;
	}

	public void setTermsOfPaymentDays(Integer termsOfPaymentDays) {
		this.termsOfPaymentDays = termsOfPaymentDays;
	}

	public String getTermsOfPaymentText() {
		return termsOfPaymentText;
	}

	public void setTermsOfPaymentText(String termsOfPaymentText) {
		this.termsOfPaymentText = termsOfPaymentText;
	}

	/**
	 * Returns the live list. Ids added here may repeat until cleanUp runs.
	 */
	public List<Long> getJobIds() {
		return jobIds;
	}

	public void setJobIds(List<Long> jobIds) {
		this.jobIds = jobIds;
	}

	public List<Long> getJobItemIds() {
		return jobItemIds;
	}

	public void setJobItemIds(List<Long> jobItemIds) {
		this.jobItemIds = jobItemIds;
	}

	public List<Long> getWorkReportIds() {
		return workReportIds;
	}

	public void setWorkReportIds(List<Long> workReportIds) {
		this.workReportIds = workReportIds;
	}

	public List<Long> getWorkReportItemIds() {
		return workReportItemIds;
	}

	public void setWorkReportItemIds(List<Long> workReportItemIds) {
		this.workReportItemIds = workReportItemIds;
	}

	public List<Long> getOrderIds() {
		return orderIds;
	}

	public void setOrderIds(List<Long> orderIds) {
		this.orderIds = orderIds;
	}

	/**
	 * Builds a new list on each call with the distinct non-null asset numbers of the lines, in
	 * first-seen order. It does not include the invoice's own assetNo field.
	 */
	public List<String> getAssetNos() {
		ArrayList<String> assetNos = new ArrayList<>();
		for (InvoiceItem item : items) {
			if (item.getAssetNo() != null && !assetNos.contains(item.getAssetNo()))
				assetNos.add(item.getAssetNo());
		}
		return assetNos;
	}

	public Long getAssetId() {
		return assetId;
	}

	public void setAssetId(Long assetId) {
		this.assetId = assetId;
	}

	public String getAssetNo() {
		return assetNo;
	}

	public void setAssetNo(String assetNo) {
		this.assetNo = assetNo;
	}

	public String getAssetName() {
		return assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	public InvoiceState getState() {
		return state;
	}

	public void setState(InvoiceState state) {
		this.state = state;
	}

	public Long getInvoiceNo() {
		return invoiceNo;
	}

	public void setInvoiceNo(Long invoiceNo) {
		this.invoiceNo = invoiceNo;
	}

	public String getDownstreamId() {
		return downstreamId;
	}

	public void setDownstreamId(String downstreamId) {
		this.downstreamId = downstreamId;
	}

	public String getDownstreamUrl() {
		return downstreamUrl;
	}

	public void setDownstreamUrl(String downstreamUrl) {
		this.downstreamUrl = downstreamUrl;
	}

	public String getDownstreamApplication() {
		return downstreamApplication;
	}

	public void setDownstreamApplication(String downstreamApplication) {
		this.downstreamApplication = downstreamApplication;
	}

	public String getDownstreamMessage() {
		return downstreamMessage;
	}

	public void setDownstreamMessage(String downstreamMessage) {
		this.downstreamMessage = downstreamMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean isShouldBeAttested() {
		return shouldBeAttested;
	}

	public void setShouldBeAttested(boolean shouldBeAttested) {
		this.shouldBeAttested = shouldBeAttested;
	}

	public boolean isSummarized() {
		return summarized;
	}

	public void setSummarized(boolean summarized) {
		this.summarized = summarized;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getMeta() {
		return meta;
	}

	public void setMeta(String meta) {
		this.meta = meta;
	}
}
