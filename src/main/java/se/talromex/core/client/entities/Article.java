/*
 * Holds an article's catalog data (identity, pricing, accounting codes, flags and descriptive
 * text) as a serializable bean. applyToItem copies the parts a work report line needs into a
 * WorkReportItem. The line's price starts from the base unit price and is overridden by the first
 * Price whose price list id matches the one given. The item's description is rewritten so that
 * text a user added around the old article description survives a change to it. equals and
 * hashCode rest on the uuid generated at construction, with the server id deciding equality when
 * both sides have one.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.talromex.common.ItemUnit;

public class Article implements Serializable {
    private Long id;
    /**
     * Each new instance gets a random uuid, so an article has an identity before any id is
     * assigned. setUuid replaces it.
     */
    private String uuid = UUID.randomUUID().toString();
    private int version;
    private Date lastModified;
    private Long groupId;
    private String groupUuid;
    private Long creatorId;
    private String articleNo;
    /**
     * Defaults to the name of ItemUnit.ITEMS. The unit is stored as a string and copied as-is to
     * work report items.
     */
    private String unit = ItemUnit.ITEMS.name();
    private String description;
    /**
     * Price, cost and VAT are boxed, so they can be null, and applyToItem passes a null price or
     * cost straight through to the item.
     */
    private Double unitPrice;
    private Double unitCost;
    private Integer vat;
    /**
     * Only invoiced, invoicedAmountSpecified and active start true; every other boolean flag
     * starts false.
     */
    private boolean invoiced = true;
    private boolean invoicedAmountSpecified = true;
    private boolean active = true;
    private boolean selectableForJobs;
    private boolean selectableForReports;
    /**
     * Starts null, unlike prices below.
     */
    private List<String> barCodes;
    /**
     * Starts as an empty list so applyToItem can iterate it at once. setPrices may still store
     * null, which applyToItem checks for.
     */
    private List<Price> prices = new ArrayList<>();
    private boolean pricedByWeight;
    private boolean pricedByDistance;
    private boolean addOn;
    private boolean workHours;
    private boolean expense;

    private String salesAccount;
    private String salesAccountDomestic;
    private String salesAccountDomesticVat;
    private String salesAccountExport;
    private String salesAccountReversedVat;

    private String meta;
    private String notes;
    private String supplier;
    private String manufacturer;
    private String ean;
    private String productImgUrl;

    private boolean payroll;

    private String salaryCode;

    private boolean deleted;


    /**
     * Copies article data into a work report line. It can be applied again after the article
     * changes, because it reconciles the line's description with the article description recorded
     * on the item by the previous call.
     */
    public void applyToItem(WorkReportItem item, Long pricelistId) {
        // Copy article properties to work report item.
        item.setArticleUnitPrice(unitPrice);
        // The base price was written first, so it stays when pricelistId is null or no Price
        // matches. Example: base 100.0, prices for lists 1 and 2, and pricelistId 2 give the item
        // list 2's price; the search stops at the first match.
        if (pricelistId != null && getPrices() != null) {
            for (Price price : getPrices()) {
                if (pricelistId.equals(price.getPriceListId())) {
                    // Special price available for current pricelist
                    item.setArticleUnitPrice(price.getUnitPrice());
                    break;
                }
            }
        }
        item.setArticleId(id);
        item.setArticleNo(articleNo);
        item.setArticleUnitCost(unitCost);
        // If article description is changed in a item that uses a linked article, update the
        // description unless there is a custom description.
        if ((null == item.getDescription() || item.getDescription().length() == 0) ||
                item.getDescription().equals(item.getArticleDescription())) {
            // Taken when the item has no text of its own or still shows exactly the old article
            // description. Example: old article text 'Drill' and item text 'Drill' both become the
            // new description.
            item.setDescription(description);
        } else {
            // Change article description without affecting custom part of description?
            if (item.getArticleDescription() != null && description != null) {
                // Keeps the user's extra text by swapping only the old article text. Example: item
                // 'Drill 10mm, left wall', old 'Drill 10mm', new 'Drill 12mm' give 'Drill 12mm,
                // left wall'. String.replace swaps every occurrence, and if the old text is absent
                // the item text stays unchanged.
                item.setDescription(item.getDescription().replace(item.getArticleDescription(), description));
            } else if (item.getArticleDescription() == null && description != null) {
                // With no article description on record, the new one is put in front of the
                // trimmed item text. Example: item '  left wall ' and description 'Drill' give
                // 'Drill left wall'.
                item.setDescription(description + " " + item.getDescription().trim());
            } else if (description != null) {
                item.setDescription(description);
            }
        }
        // Recorded after the rewrite so the next applyToItem call can find this text and swap it
        // again.
        item.setArticleDescription(description);
        item.setArticleInvoiced(invoiced);
        item.setUnit(unit);
        item.setWorkHours(workHours);
        item.setAddOn(addOn);
        item.setSalaryCode(salaryCode);
        item.setArticlePayroll(payroll);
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

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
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

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public String getArticleNo() {
        return articleNo;
    }

    public void setArticleNo(String articleNo) {
        this.articleNo = articleNo;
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

    public Integer getVat() {
        return vat;
    }

    public void setVat(Integer vat) {
        this.vat = vat;
    }

    public boolean isInvoiced() {
        return invoiced;
    }

    public void setInvoiced(boolean invoiced) {
        this.invoiced = invoiced;
    }

    public boolean isInvoicedAmountSpecified() {
        return invoicedAmountSpecified;
    }

    public void setInvoicedAmountSpecified(boolean invoicedAmountSpecified) {
        this.invoicedAmountSpecified = invoicedAmountSpecified;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSelectableForJobs() {
        return selectableForJobs;
    }

    public void setSelectableForJobs(boolean selectableForJobs) {
        this.selectableForJobs = selectableForJobs;
    }

    public boolean isSelectableForReports() {
        return selectableForReports;
    }

    public void setSelectableForReports(boolean selectableForReports) {
        this.selectableForReports = selectableForReports;
    }

    public List<String> getBarCodes() {
        return barCodes;
    }

    public void setBarCodes(List<String> barCodes) {
        this.barCodes = barCodes;
    }

    /**
     * Returns the live list, so changes made by a caller change this article's prices.
     */
    public List<Price> getPrices() {
        return prices;
    }

    public void setPrices(List<Price> prices) {
        this.prices = prices;
    }

    public boolean isPricedByWeight() {
        return pricedByWeight;
    }

    public void setPricedByWeight(boolean pricedByWeight) {
        this.pricedByWeight = pricedByWeight;
    }

    public boolean isPricedByDistance() {
        return pricedByDistance;
    }

    public void setPricedByDistance(boolean pricedByDistance) {
        this.pricedByDistance = pricedByDistance;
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

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getSalesAccount() {
        return salesAccount;
    }

    public void setSalesAccount(String salesAccount) {
        this.salesAccount = salesAccount;
    }

    public String getSalesAccountDomestic() {
        return salesAccountDomestic;
    }

    public void setSalesAccountDomestic(String salesAccountDomestic) {
        this.salesAccountDomestic = salesAccountDomestic;
    }

    public String getSalesAccountDomesticVat() {
        return salesAccountDomesticVat;
    }

    public void setSalesAccountDomesticVat(String salesAccountDomesticVat) {
        this.salesAccountDomesticVat = salesAccountDomesticVat;
    }

    public String getSalesAccountExport() {
        return salesAccountExport;
    }

    public void setSalesAccountExport(String salesAccountExport) {
        this.salesAccountExport = salesAccountExport;
    }

    public String getSalesAccountReversedVat() {
        return salesAccountReversedVat;
    }

    public void setSalesAccountReversedVat(String salesAccountReversedVat) {
        this.salesAccountReversedVat = salesAccountReversedVat;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public String getProductImgUrl() {
        return productImgUrl;
    }

    public void setProductImgUrl(String productImgUrl) {
        this.productImgUrl = productImgUrl;
    }

    /**
     * Reads the same field as isPayroll; both getter names are kept side by side.
     */
    public boolean getPayroll() {
        return payroll;
    }

    public void setPayroll(boolean payroll) {
        this.payroll = payroll;
    }

    public boolean isPayroll() {
        return payroll;
    }

    public String getSalaryCode() {
        return salaryCode;
    }

    public void setSalaryCode(String salaryCode) {
        this.salaryCode = salaryCode;
    }


    @Override
    public int hashCode() {
        // The uuid is set at construction, so the id branch below is reached only after
        // setUuid(null).
        int hash = 0;
        // Hashes on the uuid, which an unsaved article shares with its saved copy, and on the id
        // only without one.
        hash += (uuid != null ? uuid.hashCode() : (id != null ? id.hashCode() : 0));
        return hash;
    }


    @Override
    public boolean equals(Object object) {
        // instanceof is false for null, so equals(null) returns false, while subclass instances
        // pass this check.
        if (!(object instanceof Article)) {
            return false;
        }
        Article other = (Article) object;
        // Fall back to uuid comparison when an id is missing
        if ((id == null || other.id == null) && (uuid != null && other.uuid != null)) {
            return uuid.equals(other.uuid);
        }
        // When both ids are present they decide alone: ids 5 and 5 are equal even with different
        // uuids, and 5 and 6 are not. With one id missing and a null uuid on either side, this
        // returns false.
        if ((id != null || other.id != null) && (id == null || !id.equals(other.id))) {
            return false;
        }
        return true;
    }


    @Override
    public String toString() {
        // Prints only the id, so every article without an id shows as id=null.
        return "Article{" +
                "id=" + id +
                '}';
    }
}
