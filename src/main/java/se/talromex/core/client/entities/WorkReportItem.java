/*
 * Models one line of a work report: a quantity of an article or a free-text entry tied to a job,
 * with the article's price, cost and description kept beside values entered on the line itself.
 * The actual* readers pick the line's own value when set and fall back to the other field
 * otherwise. Pricing code that reaches the line through the PricingItem hook writes only the
 * article unit price, so it never overrides a price typed on the line. empty() decides whether a
 * line holds anything worth keeping, and the static removePricingFromItems strips price and cost
 * data from a list in place.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.talromex.common.PricingItem;

public class WorkReportItem implements Serializable, PricingItem {

    /**
     * Fixed value for Java serialization; changing it makes streams written with the old value
     * fail to deserialize into this class.
     */
    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * Random UUID string assigned per instance, giving a new line an identifier before id is set;
     * setUuid replaces it.
     */
    private String uuid = UUID.randomUUID().toString();

    private Long workReportId;

    private Long jobId;

    private Long jobNo;

    private Long articleId;

    private String articleNo;

    /**
     * Starts true, not the boolean default false, so a line counts as invoiced for its article
     * until set otherwise.
     */
    private boolean articleInvoiced = true;

    private Double articleUnitPrice;

    private Double articleUnitCost;

    private boolean articlePayroll;

    private String salaryCode;

    private String articleDescription;

    private Double amount;

    private Double invoicedAmount;

    private String unit;

    private String description;

    private Double unitPrice;

    private Double unitCost;

    private String currency;

    private boolean locked;

    private boolean expense;

    private boolean workHours;

    private boolean addOn;

    private Long invoiceId;

    private Date invoicedTimeStamp;

    private Date attestedTimeStamp;

    /**
     * A Boolean, not a boolean, so it has three states; null is distinct from false, and callers
     * must check for null before unboxing the getter's result.
     */
    private Boolean delivered;

    private Date deliveryDate;

    private Long deliveredById;

    private Long projectId;

    private String meta;

    /**
     * A line counts as filled as soon as it has a non-blank description that differs from the
     * article description. Example: description "Extra trip" with article description "Drilling"
     * gives false at once. A description equal to the article's, blank, or null falls through to
     * the second test, which gives true only when both amounts are null and the line is not
     * locked.
     */
    public boolean empty() {
        if (description != null && description.trim().length() != 0 && (articleDescription == null || !articleDescription.equals(description))) return false;
        return amount == null && invoicedAmount == null && !locked;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Long getWorkReportId() {
        return workReportId;
    }

    public void setWorkReportId(Long workReportId) {
        this.workReportId = workReportId;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public Long getJobNo() {
        return jobNo;
    }

    public void setJobNo(Long jobNo) {
        this.jobNo = jobNo;
    }

    public Long getArticleId() {
        return articleId;
    }

    public void setArticleId(Long articleId) {
        this.articleId = articleId;
    }

    public String getArticleNo() {
        return articleNo;
    }

    public void setArticleNo(String articleNo) {
        this.articleNo = articleNo;
    }

    public Double getArticleUnitPrice() {
        return articleUnitPrice;
    }

    public void setArticleUnitPrice(Double articleUnitPrice) {
        this.articleUnitPrice = articleUnitPrice;
    }

    public Double getArticleUnitCost() {
        return articleUnitCost;
    }

    public void setArticleUnitCost(Double articleUnitCost) {
        this.articleUnitCost = articleUnitCost;
    }

    public String getArticleDescription() {
        return articleDescription;
    }

    public void setArticleDescription(String articleDescription) {
        this.articleDescription = articleDescription;
    }

    public boolean isArticleInvoiced() {
        return articleInvoiced;
    }

    public void setArticleInvoiced(boolean articleInvoiced) {
        this.articleInvoiced = articleInvoiced;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    /**
     * Prefers the invoiced amount and falls back to the recorded amount: amount 3.0 with
     * invoicedAmount null gives 3.0, and invoicedAmount 2.5 gives 2.5 whatever amount holds; both
     * null gives null.
     */
    public Double actualInvoicedAmount() {
        return invoicedAmount == null ? amount : invoicedAmount;
    }

    public Double getUnitPrice() {
        return unitPrice;
    }
    /**
     * The line's own unit price wins over the article's: unitPrice null and articleUnitPrice 120.0
     * gives 120.0, while unitPrice 100.0 gives 100.0. Both null gives null.
     */
    public Double actualUnitPrice() {
        return unitPrice == null ? articleUnitPrice : unitPrice;
    }

    public void setUnitPrice(Double unitPrice) {
        this.unitPrice = unitPrice;
    }

    /**
     * Writes into articleUnitPrice rather than unitPrice, so a price entered on the line still
     * wins in actualUnitPrice after pricing runs.
     */
    @Override
    public void setUnitPriceFromPricing(Double pricingUnitPrice) {
        setArticleUnitPrice(pricingUnitPrice);
    }

    public Double getUnitCost() {
        return unitCost;
    }

    public void setUnitCost(Double unitCost) {
        this.unitCost = unitCost;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public Long getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(Long invoiceId) {
        this.invoiceId = invoiceId;
    }

    public Date getInvoicedTimeStamp() {
        return invoicedTimeStamp;
    }

    public void setInvoicedTimeStamp(Date invoicedTimeStamp) {
        this.invoicedTimeStamp = invoicedTimeStamp;
    }

    public Date getAttestedTimeStamp() {
        return attestedTimeStamp;
    }

    public void setAttestedTimeStamp(Date attestedTimeStamp) {
        this.attestedTimeStamp = attestedTimeStamp;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public Long getDeliveredById() {
        return deliveredById;
    }

    public void setDeliveredById(Long deliveredById) {
        this.deliveredById = deliveredById;
    }

    public Boolean getDelivered() {
        return delivered;
    }

    public void setDelivered(Boolean delivered) {
        this.delivered = delivered;
    }

    public boolean isAddOn() {
        return addOn;
    }

    public void setAddOn(boolean addOn) {
        this.addOn = addOn;
    }

    public boolean isWorkHours() {
        return workHours;
    }

    public void setWorkHours(boolean workHours) {
        this.workHours = workHours;
    }

    public boolean isExpense() {
        return expense;
    }

    public void setExpense(boolean expense) {
        this.expense = expense;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    /**
     * Clears all four price and cost fields on each item in place, leaving amounts, currency and
     * descriptions as they were; afterwards actualUnitPrice returns null for every item. A null or
     * empty list returns at once.
     */
    public static void removePricingFromItems(List<WorkReportItem> items) {
        if (items == null || items.isEmpty()) return;
        for (WorkReportItem item : items) {
            // Null entries are skipped rather than dereferenced, so a list with gaps is still
            // processed to its end.
            if (item == null) continue;
            item.setArticleUnitPrice(null);
            item.setUnitPrice(null);
            item.setArticleUnitCost(null);
            item.setUnitCost(null);
        }
    }

    public String getSalaryCode() {
        return salaryCode;
    }

    public void setSalaryCode(String salaryCode) {
        this.salaryCode = salaryCode;
    }

    public boolean isArticlePayroll() {
        return articlePayroll;
    }

    public void setArticlePayroll(boolean articlePayroll) {
        this.articlePayroll = articlePayroll;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

}
