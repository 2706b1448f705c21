/*
 * Holds one work report: its identity, links to a job, asset, customer, customer project and user,
 * time and invoicing data, and a list of line items that carry amounts and units. Durations,
 * amount sums and prices come from one of two sources: when the item list is null or empty, the
 * report-level minute fields and hourly rate stand in; otherwise the items whose unit string
 * matches an ItemUnit name are summed. Invoiced figures prefer an explicit invoiced value over the
 * plain one, and resetInvoicedAmounts removes those overrides so the plain values count again.
 * cleanUp drops empty items and, once items remain, clears the report-level durations. Static
 * helpers fold the per-report sums over lists, and equality is decided by id with a uuid fallback.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import se.talromex.common.ItemUnit;
import se.talromex.common.PricingItem;
import se.talromex.common.WorkReportType;
import se.talromex.common.WorkState;

/**
 * Implements PricingItem through getCurrency and setUnitPriceFromPricing, which stores the
 * looked-up price as the hourly rate.
 */
public class WorkReport implements Serializable, PricingItem {

	private static final long serialVersionUID = 1L;
	private Long id;
	/**
	 * Each new instance gets a random uuid at construction, so two fresh reports differ under
	 * equals until an id or a uuid is set on them.
	 */
	private String uuid = UUID.randomUUID().toString();
	private int version;
	private Date lastModified;
	private Long fromTemplateId;
	private Date creationTimeStamp;
	private String title;
	private WorkReportType type;
	private Date workDate;
	private Long creatorId;
	private Long ordererId;
	private Long activityId;
	private String activityName;
	private String activityCode;
	private Long assetId;
	private String assetUuid;
	private String assetNo;
	private String assetName;
    private Long vehicleId;
	private Long customerId;
	private String customerUuid;
	private String customerName;
	private Long customerNo;
	private String customerNoText;
	private Long customerProjectId;
	private String customerProjectUuid;
	private String customerProjectName;
	private Long customerProjectNo;
	private String customerProjectNoText;
	private Long projectId;
	private String projectUuid;
	private Long projectNo;
	private String projectTitle;
	private String description;
	private boolean finished;
	private Long jobId;
	private String jobUuid;
	private WorkState jobState;
	private String jobTitle;
	private Long jobNo;
    private Long jobResourceId;
	private Long userId;
	private String userUuid;
    private String userUserName;
    private String userFullName;
    private Long groupId;
    private String groupUuid;
    private Boolean totalPriceComplete;
    private Boolean totalCostComplete;
	/**
	 * Minutes, since totalDuration returns it unchanged while item hours are multiplied by 60. It
	 * counts only when the report has no items.
	 */
	private Integer workDuration;
	private Double workDistance;
	/**
	 * Price per hour. sumInvoicedPrice multiplies it by minutes / 60, and only for a report
	 * without items.
	 */
	private Double hourlyRate;
	/**
	 * Defaults to true; copyPropertiesFromJob overwrites it with the job's flag.
	 */
	private boolean toBeInvoiced = true;
    private Long invoiceId;
    private Long invoicedById;
	private Date invoicedTimeStamp;
	private Date payrollTimeStamp;
	private Long payrollMadeById;
	private Long payrollId;
	private Date attestedTimeStamp;
	private Long attestedById;
	private String attestedByFullName;
    private Integer totalPrice;
    private Integer totalCost;
	private Date startTime;
	private Date endTime;
	private Integer pauseDuration;
	/**
	 * Minutes. When set, it takes precedence over workDuration in the invoiced sums and prices.
	 */
	private Integer invoicedWorkDuration;
	private List<String> excludedFields;
	private List<String> requiredFields;
	/**
	 * May be null. addItem creates it on first use, and most readers treat null and empty alike.
	 */
	private List<WorkReportItem> items;
	private List<CustomField> customFields;
	private boolean template;
    private boolean deleted;
    /**
     * Starts as an empty list, but setDocuments can replace it with null.
     */
    private List<Document> documents = new ArrayList<Document>();
	private String currency;
	/**
	 * Starts empty, but setLabels can set null, so copyPropertiesFromJob checks for null before
	 * merging.
	 */
	private List<String> labels = new ArrayList<String>();
	private Date arriveTimeStamp;
	private Date departTimeStamp;
	private String meta;
    private ContractCustomerInfo contractInfo;
    private Long contractId;
    private Date integrationLastSyncedTimeStamp;
    private String integrationErrorMessage;

	/**
	 * Picks the first usable source: title, then job title (both must be non-empty), then asset,
	 * then customer, then activity name, else "". An empty but non-null asset or customer name
	 * still selects its branch. Example: assetNo "A12", assetName "Pump", activity "Service" gives
	 * "Service: A12 - Pump".
	 */
	public String titleExtended() {
		if (getTitle() != null && getTitle().length() > 0) {
			return getTitle();
		}
		if (getJobTitle() != null && getJobTitle().length() > 0) {
			return getJobTitle();
		}
		// The activity is prefixed after the number and name are joined, so it ends up in front.
		if (getAssetName() != null) {
			String title = "";
			if (getAssetNo() != null) {
				title += getAssetNo() + " - ";
			}
			title += getAssetName();
			if (getActivityName() != null) {
				title = getActivityName() + ": " + title;
			}
			return title;
		}
		// Example: customer "Shop", activity "Repair", project number 7, project name "Roof" gives
		// "Repair: Shop: 7 Roof". Without any project part, no colon is added.
		if (getCustomerName() != null) {
			String title = getCustomerName();
			if (getActivityName() != null) {
				title = getActivityName() + ": " + title;
			}
			if (getCustomerProjectNo() != null || getCustomerProjectName() != null) {
				title += ":";
			}
			if (getCustomerProjectNo() != null) {
				title += " " + getCustomerProjectNo();
			}
			if (getCustomerProjectName() != null) {
				title += " " + getCustomerProjectName();
			}
			return title;
		}

		if (getActivityName() != null) {
			return getActivityName();
		}
		return "";
	}

	/**
	 * Job must be non-null. Job, activity id, group, invoicing flag, asset, customer and
	 * customer-project fields are overwritten even when the job's values are null. Activity name
	 * and code are not copied, and jobTitle receives the job's extended title rather than its
	 * plain title.
	 */
	public void copyPropertiesFromJob(Job job) {
		setJobId(job.getId());
		setJobUuid(job.getUuid());
		setJobState(job.getState());
		setJobTitle(job.getTitleExtended());
		setJobNo(job.getJobNo());
		setActivityId(job.getActivityId());
		setGroupId(job.getGroupId());
		setToBeInvoiced(job.isToBeInvoiced());
		// Labels are merged rather than replaced: the report keeps its own labels, and job labels
		// are added only if not already present.
		if (job.getLabels() != null) {
			if (getLabels() == null) {
				setLabels(new ArrayList<String>());
			}
			for (String label : job.getLabels()) {
				if (!getLabels().contains(label)) {
					getLabels().add(label);
				}
			}
		}

		setAssetId(job.getAssetId());
		setAssetUuid(job.getAssetUuid());
		setAssetName(job.getAssetName());
		setAssetNo(job.getAssetNo());
		setCustomerId(job.getCustomerId());
		setCustomerUuid(job.getCustomerUuid());
		setCustomerName(job.getCustomerName());
		setCustomerNo(job.getCustomerNo());
		setCustomerNoText(job.getCustomerNoText());
		setCustomerProjectId(job.getCustomerProjectId());
		setCustomerProjectUuid(job.getCustomerProjectUuid());
		setCustomerProjectName(job.getCustomerProjectName());
		setCustomerProjectNo(job.getCustomerProjectNo());
		setCustomerProjectNoText(job.getCustomerProjectNoText());
	}

	/**
	 * 
	 * @return true if the work report is deemed empty
	 */

	public boolean empty() {
		// Only a non-blank description, a duration or an item amount makes the report non-empty. A
		// value of 0 still counts, because only null is checked, so workDuration 0 means not
		// empty.
		if (description != null && description.trim().length() > 0) {
			return false;
		}
		if (invoicedWorkDuration != null || workDuration != null) {
			return false;
		}
		if (items != null) {
			for (WorkReportItem i : items) {
				// Null entries in the item list are tolerated here and ignored.
				if (i == null) {
					continue;
				}
				if (i.getInvoicedAmount() != null || i.getAmount() != null) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * An item counts as empty when its amount and invoiced amount are each null or negative. Zero
	 * is not negative, so an item with amount 0.0 is skipped. Unit must be non-null because
	 * unit.name() is called for every candidate. The first match in list order wins.
	 */
	public WorkReportItem emptyItemWithUnit(ItemUnit unit) {
		if (items == null) {
			return null;
		}
		for (WorkReportItem wri : items) {
			if (wri.getAmount() != null && !(wri.getAmount() < 0.0)) {
				continue;
			}
			if (wri.getInvoicedAmount() != null && !(wri.getInvoicedAmount() < 0.0)) {
				continue;
			}
			if (wri.getUnit() == null) {
				continue;
			}

            if (wri.getUnit().equals(unit.name())) {
                return wri;
            }
        }
		return null;
	}

	/*
	 * Get an empty item representing work hours (if contained in work report)
	 */
	public WorkReportItem emptyWorkHoursItem() {
        // Uses the same emptiness test as emptyItemWithUnit. It additionally requires the HOURS
        // unit and the work-hours flag, and returns the first match or null.
        if (items == null) {
            return null;
        }
        for (WorkReportItem wri : items) {
            if (wri.getAmount() != null && !(wri.getAmount() < 0.0)) {
                continue;
            }
            if (wri.getInvoicedAmount() != null && !(wri.getInvoicedAmount() < 0.0)) {
                continue;
            }
            if (wri.getUnit() == null) {
                continue;
            }
            // Comparing from the constant side means an item whose unit is not an ItemUnit name
            // just fails the test.
            if (!ItemUnit.HOURS.name().equals(wri.getUnit())) {
                continue;
            }
            if (wri.isWorkHours()) {
            	return wri;
            }
        }
        return null;

	}

	/*
	 * Get the item associated with articleId (if contained in work report)
	 */
	public WorkReportItem getItemByArticleId(Long articleId) {
		// Returns the first item whose article id equals the given one, or null if there is none
		// or either input is null.
		if (items == null || articleId == null) {
			return null;
		}
		for (WorkReportItem wri : items) {
			if (articleId.equals(wri.getArticleId())) {
				return wri;
			}
		}
		return null;
	}
	
	/*
	 * Get the item associated with articleNo (if contained in work report)
	 */
	public WorkReportItem getItemByArticleNo(String articleNo) {
		// Matching ignores case. Items with no unit are passed over even when their article number
		// matches.
		if (items == null || articleNo == null) {
			return null;
		}
		for (WorkReportItem wri : items) {
			if (wri.getUnit() == null) {
				continue;
			}
			if (articleNo.equalsIgnoreCase(wri.getArticleNo())) {
				return wri;
			}
		}
		return null;
	}

	/*
	 * Get an empty item with unit (if contained in work report)
	 */
	public WorkReportItem getEmptyItemWithUnit(ItemUnit unit) {
		// Applies the same emptiness rule as emptyItemWithUnit, but returns null for a null unit
		// instead of calling name() on it.
		if (items == null || unit == null) {
			return null;
		}
		for (WorkReportItem wri : items) {
			if (wri.getAmount() != null && !(wri.getAmount() < 0.0)) {
				continue;
			}
			if (wri.getInvoicedAmount() != null && !(wri.getInvoicedAmount() < 0.0)) {
				continue;
			}
			if (wri.getUnit() == null) {
				continue;
			}
			if (unit.name().equals(wri.getUnit())) {
				return wri;
			}
		}
		return null;
	}

	/*
	 * Get the item with unit (if contained in work report)
	 */
	public WorkReportItem getItemByUnit(ItemUnit unit) {
		// Returns the first item with the given unit regardless of its amounts, unlike the
		// empty-item lookups.
		if (items == null || unit == null) {
			return null;
		}
		for (WorkReportItem wri : items) {
			if (wri.getUnit() == null) {
				continue;
			}
			if (wri.getUnit().equals(unit.name())) {
				return wri;
			}
		}
		return null;
	}

	/**
	 * Result is in minutes. With no items it is workDuration, or 0 when that is null. With items,
	 * workDuration is ignored, and only HOURS items that pass both flags add their amount × 60,
	 * rounded per item. Example: items of 1.25 and 0.33 hours give 75 + 20 = 95.
	 */
	public int totalDuration(boolean includeAddOn, boolean onlyWorkHours) {
		int duration = 0;
		// A non-empty list of items with no HOURS entries returns 0 here, not workDuration.
		if (items == null || items.isEmpty()) {
			if (workDuration != null) {
				duration = 0 + workDuration;
			}
		} else {
			for (WorkReportItem wri : items) {
				if (wri == null) {
					continue;
				}
				if (!includeAddOn && wri.isAddOn()) {
					continue;
				}
				if (onlyWorkHours && !wri.isWorkHours()) {
					continue;
				}
                if (!ItemUnit.HOURS.name().equals(wri.getUnit())) {
                    continue;
                }

				Double amount = wri.getAmount();
				if (amount == null) {
					continue;
				}
				duration += (int) Math.round(amount * 60.0);
			}
		}
		return duration;
	}
	
	/**
	 * Returns null rather than 0 when nothing contributes, so callers can tell "no data" apart
	 * from zero. invoicedWorkDuration, when set, wins over the items. With an empty list and no
	 * invoiced duration the result is null, with no fallback to workDuration.
	 */
	public Integer totalInvoicedDuration(boolean includeAddOn, boolean onlyWorkHours) {
		Integer duration = null;
		if (invoicedWorkDuration != null) {
			duration = invoicedWorkDuration;
		} else {
			if (items != null && !items.isEmpty()) {
				for (WorkReportItem wri : items) {
					if (wri == null) {
						continue;
					}
					if (!includeAddOn && wri.isAddOn()) {
						continue;
					}
					if (onlyWorkHours && !wri.isWorkHours()) {
						continue;
					}
					if (!ItemUnit.HOURS.name().equals(wri.getUnit())) {
						continue;
					}
					
					// Per item, the invoiced amount is preferred and the plain amount is used only
					// when it is null. Example: invoiced 2.0 and amount 2.5 give 120 minutes.
					Double amount = wri.getInvoicedAmount();
					if (amount != null) {
						// Initialised lazily so the result stays null until at least one item
						// actually supplies an amount.
						if (duration == null) {
							duration = Integer.valueOf(0);
						}
						duration += (int) Math.round(amount * 60.0);
					} else {
						amount = wri.getAmount();
						if (amount != null) {
							if (duration == null) {
								duration = Integer.valueOf(0);
							}
							duration += (int) Math.round(amount * 60.0);
						}
					}
				}
			}
		}
		return duration;
	}

	/**
	 * Sums plain amounts in the item's own unit; for hours that is hours, not minutes. With no
	 * items, only the HOURS unit yields a value, workDuration / 60 (90 gives 1.5); any other or a
	 * null unit gives 0. With items, a null unit sums every unit together.
	 */
	public double sumAmountsByUnit(String unit, boolean includeAddOn, boolean onlyWorkHours) {
		double amount = 0.0;
		if (items == null || items.isEmpty()) {
			if (ItemUnit.HOURS.name().equals(unit)) {
				if (workDuration != null) {
					int m = workDuration;
					// Divided as float and then widened to double, so a value like 50 / 60 carries
					// float precision.
					return (m / 60f);
				}
			}
		} else {
			for (WorkReportItem wri : items) {
				if (wri == null) {
					continue;
				}
				if (!includeAddOn && wri.isAddOn()) {
					continue;
				}
				if (onlyWorkHours && !wri.isWorkHours()) {
					continue;
				}
				if (unit != null && !unit.equals(wri.getUnit()) ) {
					continue;
				}
				if (wri.getAmount() != null) {
					amount += wri.getAmount();
				}
			}
		}
		return amount;
	}
	
	/**
	 * Sums the per-report values in list order; the list and its entries must be non-null.
	 */
	public static double sumAmountsByUnit(List<WorkReport> reports, String unit, boolean includeAddOn, boolean onlyWorkHours) {
		double amount = 0;
		for (WorkReport report : reports) {
			amount += report.sumAmountsByUnit(unit, includeAddOn, onlyWorkHours);
		}
		return amount;
	}
	
	/**
	 * Same shape as sumAmountsByUnit, but it prefers invoiced values. With no items it uses
	 * invoicedWorkDuration, then workDuration. Per item it uses the invoiced amount, then the
	 * plain amount.
	 */
	public double sumInvoicedAmountsByUnit(String unit, boolean includeAddOn, boolean onlyWorkHours) {
		double amount = 0.0;
		if (items == null || items.isEmpty()) {
			if (ItemUnit.HOURS.name().equals(unit)) {
				if (invoicedWorkDuration != null) {
					int m = invoicedWorkDuration;
					amount = (m / 60f);
				} else if (workDuration != null) {
					int m = workDuration;
					amount = (m / 60f);
				}
			}
		} else {
			for (WorkReportItem wri : items) {
				if (wri == null) {
					continue;
				}
				if (!includeAddOn && wri.isAddOn()) {
					continue;
				}
				if (onlyWorkHours && !wri.isWorkHours()) {
					continue;
				}
				// An article-linked item counts only when its article is marked as invoiced. Items
				// without an article id always pass this test.
				if (wri.getArticleId() != null && !wri.isArticleInvoiced()) {
					// Skip article items that are not to be invoiced
					continue;
				}
				if (unit != null && !unit.equals(wri.getUnit()) ) {
					continue;
				}
				if (wri.getInvoicedAmount() != null) {
					amount += wri.getInvoicedAmount();
				} else if (wri.getAmount() != null) {
					amount += wri.getAmount();
				}
			}
		}
		return amount;
	}
	
	/**
	 * List and entries must be non-null. An empty list gives 0.
	 */
	public static double sumInvoicedAmountsByUnit(List<WorkReport> reports, String unit, boolean includeAddOn, boolean onlyWorkHours) {
		double amount = 0;
		for (WorkReport report : reports) {
			amount += report.sumInvoicedAmountsByUnit(unit, includeAddOn, onlyWorkHours);
		}
		return amount;
	}

	/**
	 * Threshold below which an amount is treated as zero when priced checks whether a price is
	 * needed, so rounding residue such as 0.000001 does not demand a unit price.
	 */
	private static final double MIN_PRICEABLE_AMOUNT = 1e-5;

	/*
	 * Find sum of work report invoiced amounts multiplied by price
	 */
	public Integer sumInvoicedPrice(String unit, boolean onlyInvoiced, boolean onlyWorkHours) {
		int price = 0;
		if (items == null || items.isEmpty()) {
			// With no items only hours can be priced, so any other named unit gives 0. A null unit
			// falls through to the hourly calculation.
			if (unit != null && !ItemUnit.HOURS.name().equals(unit)) {
				return 0;
			}
			Integer invoicedHours = invoicedWorkDuration;
            if (invoicedHours == null) {
            	invoicedHours = workDuration;
            }
			if (invoicedHours != null && hourlyRate != null) {
				return (int) Math.round(invoicedHours * hourlyRate / 60);
			} else {
				return null;
			}
		} else {
			for (WorkReportItem wri : items) {
				if (wri == null) {
					continue;
				}
				// With onlyInvoiced set, items not yet attached to an invoice are left out.
				if (onlyInvoiced && wri.getInvoiceId() == null) {
					continue;
				}
				if (wri.getArticleId() != null && !wri.isArticleInvoiced()) {
					// Skip article items that are not to be invoiced
					continue;
				}
				if (onlyWorkHours && !wri.isWorkHours()) {
					continue;
				}
				if (unit != null && !unit.equals(wri.getUnit()) ) {
					continue;
				}
				// MONEY items carry the amount itself and are scaled by 100 with no unit price.
				// Example: 12.5 adds 1250.
				if (ItemUnit.MONEY.name().equals(wri.getUnit())) {
					// Handle special case of money
					if (wri.getInvoicedAmount() != null) {
						// Math.round on a double yields a long; the compound += narrows it back to
						// int.
						price += Math.round(wri.getInvoicedAmount() * 100);
					} else if (wri.getAmount() != null) {
						price += Math.round(wri.getAmount() * 100);
					}
					continue;
				}
				// The item's own unit price overrides the article's price. Items with neither add
				// nothing, and priced is the check that reveals such gaps.
				Double unitPrice;
				if (wri.getUnitPrice() != null) {
					unitPrice = wri.getUnitPrice();
				} else {
					unitPrice = wri.getArticleUnitPrice();
				}
				if (unitPrice != null) {
					// Have unit price
					if (wri.getInvoicedAmount() != null) {
						// Example: invoiced amount 2.5 at unit price 300 adds 750, and the plain
						// amount is then ignored.
						price += Math.round(wri.getInvoicedAmount() * unitPrice);
					} else if (wri.getAmount() != null) {
						price += Math.round(wri.getAmount() * unitPrice);
					}
				}
			}
		}
		return price;
	}

	/**
	 * Afterwards, the invoiced sums fall back to the plain amounts and workDuration. Only items
	 * whose article is marked as invoiced lose their invoiced amount; the others keep theirs.
	 */
	public void resetInvoicedAmounts() {
		invoicedWorkDuration = null;
		if (items != null) {
			for (WorkReportItem wri : items) {
				if (wri == null) {
					continue;
				}
				if (wri.isArticleInvoiced()) {
					wri.setInvoicedAmount(null);
				}
			}
		}
	}

	/*
	 * Find sum of work report invoiced amounts multiplied by price
	 */
	public static Integer sumInvoicedPrice(List<WorkReport> reports, String unit, boolean onlyInvoiced, boolean onlyWorkHours) {
		int price = 0;
		for (WorkReport report : reports) {
			Integer reportPrice = report.sumInvoicedPrice(unit, onlyInvoiced, onlyWorkHours);
			if (reportPrice == null) {
				return null;
			}
			price += reportPrice;
		}
		return price;
	}

	
	/**
	 * Reports whether every amount that sumInvoicedPrice would use has a price. With no items,
	 * only the HOURS unit is checked: no duration counts as priced, otherwise hourlyRate must be
	 * set. Any other or a null unit gives true. Add-on and work-hours flags are not considered
	 * here.
	 */
	public boolean priced(String unit) {
		if (items == null || items.isEmpty()) {
			if (unit != null && ItemUnit.HOURS.name().equals(unit)) {
				if (workDuration == null && invoicedWorkDuration == null) {
					return true;
				}
				return hourlyRate != null;
			}
			return true;
		} else {
			for (WorkReportItem wri : items) {
				if (wri == null) {
					continue;
				}
				if (wri.getArticleId() != null && !wri.isArticleInvoiced()) {
					// Skip article items that are not to be invoiced
					continue;
				}
				if (unit != null && !unit.equals(wri.getUnit()) ) {
					continue;
				}
				if (ItemUnit.MONEY.name().equals(wri.getUnit())) {
					// Ignore special case of money
					continue;
				}
				// A plain amount needs a price only when no invoiced amount overrides it and its
				// absolute value exceeds the threshold. Example: amount -3 with neither unit nor
				// article price makes the report unpriced.
				if (wri.getAmount() != null && wri.getInvoicedAmount() == null && Math.abs(wri.getAmount()) > MIN_PRICEABLE_AMOUNT) {
					if (wri.getUnitPrice() == null && wri.getArticleUnitPrice() == null) {
						return false;
					}
				}
				// An invoiced amount needs a price only when it is above the threshold, so zero or
				// negative invoiced amounts do not require one.
				if (wri.getInvoicedAmount() != null && wri.getInvoicedAmount() > Math.abs(MIN_PRICEABLE_AMOUNT)) {
					if (wri.getUnitPrice() == null && wri.getArticleUnitPrice() == null) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Unlike the static sums, an empty or null list counts as not priced. Otherwise every report
	 * must pass priced for the same unit.
	 */
	public static boolean reportsArePriced(List<WorkReport> reports, String unit) {
		if (reports == null || reports.isEmpty()) {
			return false;
		}
		for (WorkReport report : reports) {
			if (!report.priced(unit)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Item entries must be non-null, since empty() is called on each one. Removing through the
	 * iterator avoids a ConcurrentModificationException while looping.
	 */
	public void cleanUp() {
		if (items != null && !items.isEmpty()) {
			for (Iterator<WorkReportItem> iter = items.iterator(); iter.hasNext();) {
				WorkReportItem item = iter.next();
				if (item.empty()) {
					iter.remove();
				}
			}
			// Only when items survive and workDuration is set are both report-level durations
			// cleared. If every item was removed, the durations are kept as the sole source.
			if (!items.isEmpty() && workDuration != null) {
				invoicedWorkDuration = null;
				workDuration = null;
			}
		}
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

	public Long getFromTemplateId() {
		return fromTemplateId;
	}

	public void setFromTemplateId(Long fromTemplateId) {
		this.fromTemplateId = fromTemplateId;
	}

	public Date getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(Date creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public WorkReportType getType() {
		return type;
	}

	public void setType(WorkReportType type) {
		this.type = type;
	}

	public Date getWorkDate() {
		return workDate;
	}

	public void setWorkDate(Date workDate) {
		this.workDate = workDate;
	}

	public Long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(Long creatorId) {
		this.creatorId = creatorId;
	}

	public Long getOrdererId() {
		return ordererId;
	}

	public void setOrdererId(Long ordererId) {
		this.ordererId = ordererId;
	}

	public Long getActivityId() {
		return activityId;
	}

	public void setActivityId(Long activityId) {
		this.activityId = activityId;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getActivityCode() {
		return activityCode;
	}

	public void setActivityCode(String activityCode) {
		this.activityCode = activityCode;
	}

	/**
	 * Copies the asset's identifying fields into the report; passing null clears all four.
	 */
	public void setAsset(Asset asset) {
		if (asset != null) {
			setAssetId(asset.getId());
			setAssetUuid(asset.getUuid());
			setAssetNo(asset.getAssetNo());
			setAssetName(asset.getName());
		} else {
			setAssetId(null);
			setAssetUuid(null);
			setAssetNo(null);
			setAssetName(null);
		}
	}

	public Long getAssetId() {
		return assetId;
	}

	public void setAssetId(Long assetId) {
		this.assetId = assetId;
	}

	public String getAssetUuid() {
		return assetUuid;
	}

	public void setAssetUuid(String assetUuid) {
		this.assetUuid = assetUuid;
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

    public Long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Long vehicleId) {
		this.vehicleId = vehicleId;
	}

	/**
	 * Copies the customer's id, uuid, name and number fields; null clears all five.
	 */
	public void setCustomer(Customer customer) {
		if (customer != null) {
			setCustomerId(customer.getId());
			setCustomerUuid(customer.getUuid());
			setCustomerName(customer.getName());
			setCustomerNo(customer.getCustomerNo());
			setCustomerNoText(customer.getCustomerNoText());
		} else {
			setCustomerId(null);
			setCustomerUuid(null);
			setCustomerName(null);
			setCustomerNo(null);
			setCustomerNoText(null);
		}
	}

	/**
	 * The project's number goes into customerProjectNo and its text form into
	 * customerProjectNoText; null clears all five fields.
	 */
	public void setCustomerProject(CustomerProject customerProject) {
		if (customerProject != null) {
			setCustomerProjectId(customerProject.getId());
			setCustomerProjectUuid(customerProject.getUuid());
			setCustomerProjectName(customerProject.getName());
			setCustomerProjectNo(customerProject.getProjectNo());
			setCustomerProjectNoText(customerProject.getProjectNoText());
		} else {
			setCustomerProjectId(null);
			setCustomerProjectUuid(null);
			setCustomerProjectName(null);
			setCustomerProjectNo(null);
			setCustomerProjectNoText(null);
		}
	}

	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public String getProjectUuid() {
		return projectUuid;
	}

	public void setProjectUuid(String projectUuid) {
		this.projectUuid = projectUuid;
	}

	public Long getProjectNo() {
		return projectNo;
	}

	public void setProjectNo(Long projectNo) {
		this.projectNo = projectNo;
	}

	public String getProjectTitle() {
		return projectTitle;
	}

	public void setProjectTitle(String projectTitle) {
		this.projectTitle = projectTitle;
	}

	public Long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Long customerId) {
		this.customerId = customerId;
	}

	public String getCustomerUuid() {
		return customerUuid;
	}

	public void setCustomerUuid(String customerUuid) {
		this.customerUuid = customerUuid;
	}

	public Long getCustomerProjectId() {
		return customerProjectId;
	}

	public void setCustomerProjectId(Long customerProjectId) {
		this.customerProjectId = customerProjectId;
	}

	public String getCustomerProjectUuid() {
		return customerProjectUuid;
	}

	public void setCustomerProjectUuid(String customerProjectUuid) {
		this.customerProjectUuid = customerProjectUuid;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerProjectName() {
		return customerProjectName;
	}

	public void setCustomerProjectName(String customerProjectName) {
		this.customerProjectName = customerProjectName;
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

	public String getCustomerProjectNoText() {
		return customerProjectNoText;
	}

	public void setCustomerProjectNoText(String customerProjectNoText) {
		this.customerProjectNoText = customerProjectNoText;
	}

	public Long getCustomerProjectNo() {
		return customerProjectNo;
	}

	public void setCustomerProjectNo(Long customerProjectNo) {
		this.customerProjectNo = customerProjectNo;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public String getJobUuid() {
		return jobUuid;
	}

	public void setJobUuid(String jobUuid) {
		this.jobUuid = jobUuid;
	}

    public Long getJobResourceId() {
        return jobResourceId;
    }

    public void setJobResourceId(Long jobResourceId) {
        this.jobResourceId = jobResourceId;
    }

    public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public Long getJobNo() {
		return jobNo;
	}

	public void setJobNo(Long jobNo) {
		this.jobNo = jobNo;
	}

	public WorkState getJobState() {
		return jobState;
	}

	public void setJobState(WorkState jobState) {
		this.jobState = jobState;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getUserUuid() {
		return userUuid;
	}

	public void setUserUuid(String userUuid) {
		this.userUuid = userUuid;
	}

    public void setUserUserName(String userUserName) {
        this.userUserName = userUserName;
    }

    public String getUserUserName() {
        return this.userUserName;
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }

    public String getUserFullName() {
        return this.userFullName;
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

	public Integer getWorkDuration() {
		return workDuration;
	}

	public void setWorkDuration(Integer workDuration) {
		this.workDuration = workDuration;
	}

	public Double getWorkDistance() {
		return workDistance;
	}

	public void setWorkDistance(Double workDistance) {
		this.workDistance = workDistance;
	}

	public Double getHourlyRate() {
		return hourlyRate;
	}

	public void setHourlyRate(Double hourlyRate) {
		this.hourlyRate = hourlyRate;
	}

	public boolean isToBeInvoiced() {
		return toBeInvoiced;
	}

	public void setToBeInvoiced(boolean toBeInvoiced) {
		this.toBeInvoiced = toBeInvoiced;
	}

	public Long getInvoicedById() {
		return invoicedById;
	}

	public void setInvoicedById(Long invoicedById) {
		this.invoicedById = invoicedById;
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

	public Date getPayrollTimeStamp() {
		return payrollTimeStamp;
	}

	public void setPayrollTimeStamp(Date payrollTimeStamp) {
		this.payrollTimeStamp = payrollTimeStamp;
	}

	public Long getPayrollMadeById() {
		return payrollMadeById;
	}

	public void setPayrollMadeById(Long payrollMadeById) {
		this.payrollMadeById = payrollMadeById;
	}

	public Long getPayrollId() {
		return payrollId;
	}

	public void setPayrollId(Long payrollId) {
		this.payrollId = payrollId;
	}

	public Date getAttestedTimeStamp() {
		return attestedTimeStamp;
	}

	public void setAttestedTimeStamp(Date attestedTimeStamp) {
		this.attestedTimeStamp = attestedTimeStamp;
	}

	public Long getAttestedById() {
		return attestedById;
	}

	public void setAttestedById(Long attestedById) {
		this.attestedById = attestedById;
	}

	public String getAttestedByFullName() {
		return attestedByFullName;
	}

	public void setAttestedByFullName(String attestedByFullName) {
		this.attestedByFullName = attestedByFullName;
	}

    public Integer getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(Integer price) {
        this.totalPrice = price;
    }

    public Boolean getTotalPriceComplete() {
        return totalPriceComplete;
    }

    public void setTotalPriceComplete(Boolean totalPriceComplete) {
        this.totalPriceComplete = totalPriceComplete;
    }

    public Integer getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(Integer cost) {
        this.totalCost = cost;
    }

    public Boolean getTotalCostComplete() {
        return totalCostComplete;
    }

    public void setTotalCostComplete(Boolean totalCostComplete) {
        this.totalCostComplete = totalCostComplete;
    }

    public Integer getInvoicedWorkDuration() {
		return invoicedWorkDuration;
	}

	public void setInvoicedWorkDuration(Integer invoicedWorkDuration) {
		this.invoicedWorkDuration = invoicedWorkDuration;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Integer getPauseDuration() {
		return pauseDuration;
	}

	public void setPauseDuration(Integer pauseDuration) {
		this.pauseDuration = pauseDuration;
	}

	public List<String> getExcludedFields() {
		return excludedFields;
	}

	public void setExcludedFields(List<String> excludedFields) {
		this.excludedFields = excludedFields;
	}

	public List<String> getRequiredFields() {
		return requiredFields;
	}

	public void setRequiredFields(List<String> requiredFields) {
		this.requiredFields = requiredFields;
	}

	public List<WorkReportItem> getItems() {
		return items;
	}

	public void setItems(List<WorkReportItem> items) {
		this.items = items;
	}

	/**
	 * Creates the list on first use, so a report built without items can still receive them.
	 */
	public void addItem(WorkReportItem item) {
		if (this.items == null) {
			this.items = new ArrayList<WorkReportItem>();
		}
		this.items.add(item);
	}

	/**
	 * Unit must be non-null once any item has a unit, because unit.name() is called on it.
	 */
	public boolean hasItemWithUnit(ItemUnit unit) {
		if (items == null) {
			return false;
		}
		for (WorkReportItem i : items) {
			if (i == null) {
				continue;
			}
			if (i.getUnit() == null) {
				continue;
			}
			if (i.getUnit().equals(unit.name())) {
				return true;
			}
		}
		return false;
	}

	public List<CustomField> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(List<CustomField> customFields) {
		this.customFields = customFields;
	}

	/**
	 * Returns the first field whose name equals the given one; null name or no fields give null.
	 */
	public CustomField getCustomField(String name) {
		if (customFields == null || name == null) {
			return null;
		}
		for (CustomField f : customFields) {
			if (name.equals(f.getName())) {
				return f;
			}
		}
		return null;
	}

	/**
	 * The argument must be non-null. A field with the same name is replaced at its index, keeping
	 * list order; otherwise the field is appended. The lookup runs before the list is created,
	 * which works because getCustomField returns null on a null list.
	 */
	public void putCustomField(CustomField customField) {
		CustomField field = getCustomField(customField.getName());
		if (this.customFields == null) {
			this.customFields = new ArrayList<CustomField>();
		}
		if (field != null) {
			this.customFields.set(this.customFields.indexOf(field), customField);
		} else {
			this.customFields.add(customField);
		}
	}

	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}
	
	public boolean isDeleted() {
		return deleted;
	}
	
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public List<Document> getDocuments() {
		return documents;
	}

	public void setDocuments(List<Document> documents) {
		this.documents = documents;
	}

	@Override
	public String getCurrency() {
		return currency;
	}
	
	/**
	 * Stored as hourlyRate, which sumInvoicedPrice and priced use only for reports without items.
	 */
	@Override
	public void setUnitPriceFromPricing(Double unitPrice) {
		setHourlyRate(unitPrice);
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public List<String> getLabels() {
		return labels;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	public Date getArriveTimeStamp() {
		return arriveTimeStamp;
	}

	public void setArriveTimeStamp(Date arriveTimeStamp) {
		this.arriveTimeStamp = arriveTimeStamp;
	}

	public Date getDepartTimeStamp() {
		return departTimeStamp;
	}

	public void setDepartTimeStamp(Date departTimeStamp) {
		this.departTimeStamp = departTimeStamp;
	}

	public String getMeta() {
		return meta;
	}

	public void setMeta(String meta) {
		this.meta = meta;
	}

    public WorkReport.ContractCustomerInfo getContractInfo() {
        return contractInfo;
    }

    public void setContractInfo(WorkReport.ContractCustomerInfo contractInfo) {
        this.contractInfo = contractInfo;
    }

    public Long getContractId() {
        return contractId;
    }

    public void setContractId(Long contractId) {
        this.contractId = contractId;
    }

    public Date getIntegrationLastSyncedTimeStamp() {
        return integrationLastSyncedTimeStamp;
    }

    public void setIntegrationLastSyncedTimeStamp(Date integrationLastSyncedTimeStamp) {
        this.integrationLastSyncedTimeStamp = integrationLastSyncedTimeStamp;
    }

    public String getIntegrationErrorMessage() {
        return integrationErrorMessage;
    }

    public void setIntegrationErrorMessage(String integrationErrorMessage) {
        this.integrationErrorMessage = integrationErrorMessage;
    }

	/**
	 * Clears the report-level price fields and hands the item list to WorkReportItem for the same
	 * treatment. The list and its entries must be non-null.
	 */
	public static void removePricingFromReports(List<WorkReport> reports) {
		for (WorkReport report : reports) {
			report.setHourlyRate(null);
			report.setTotalPrice(null);
			report.setTotalPriceComplete(null);
			report.setTotalCost(null);
			report.setTotalCostComplete(null);
			if (report.getItems() != null) {
				WorkReportItem.removePricingFromItems(report.getItems());
			}

		}
	}

	@Override
	public int hashCode() {
		// equals may match on id or on uuid, so no single field gives equal reports equal hashes.
		// Every report therefore hashes to 0.
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		// A null argument fails the instanceof test and so returns false.
		if (!(o instanceof WorkReport)) {
			return false;
		}
		WorkReport other = (WorkReport) o;
		// Fall back to uuid when either id is missing
		if (id == null || other.id == null) {
			// When both uuids are present they decide, even if one side has an id. Example: id 5
			// against a null id with different uuids gives false.
			if (uuid != null && other.uuid != null) {
				return uuid.equals(other.uuid);
			}
		}
		// Reached with a null id only when a uuid is missing. Then any other report lacking an id
		// is equal, so two reports with no id and no uuid match.
		if (id == null) {
			return other.id == null;
		}
		return id.equals(other.id);
	}

	@Override
	public String toString() {
		// Shows only the id, so unsaved reports all print as id=null.
		return "WorkReport{id=" + id + "}";
	}

	/**
	 * Serializable holder for contract-related ids and timestamps. Its contractId is a separate
	 * field from the report's own, and nothing in this class copies one into the other.
	 */
	public static class ContractCustomerInfo implements Serializable {
        private Long supplierWorkReportId;
        private Long contractId;
        private Date supplierInvoicedTimeStamp;
        private Date supplierAttestedTimeStamp;

        public Long getSupplierWorkReportId() {
            return supplierWorkReportId;
        }

        public void setSupplierWorkReportId(Long supplierWorkReportId) {
            this.supplierWorkReportId = supplierWorkReportId;
        }

        public Long getContractId() {
            return contractId;
        }

        public void setContractId(Long contractId) {
            this.contractId = contractId;
        }

        public Date getSupplierInvoicedTimeStamp() {
            return supplierInvoicedTimeStamp;
        }

        public void setSupplierInvoicedTimeStamp(Date supplierInvoicedTimeStamp) {
            this.supplierInvoicedTimeStamp = supplierInvoicedTimeStamp;
        }

        public Date getSupplierAttestedTimeStamp() {
            return supplierAttestedTimeStamp;
        }

        public void setSupplierAttestedTimeStamp(Date supplierAttestedTimeStamp) {
            this.supplierAttestedTimeStamp = supplierAttestedTimeStamp;
        }
    }
}
