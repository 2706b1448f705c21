/*
 * Builds a list-ready copy of a job order, either from a cursor row or from a full JobOrder plus a
 * user, and decides whether the order is overdue. fromCursor expects the display strings already
 * stored in the row, while fromJobOrder computes them with the static helpers. Overdue status is
 * judged from start and end dates only.
 */
package net.talromex.android.core.cache;

import android.database.Cursor;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.talromex.android.common.util.DbUtils;

import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.JobSpecification;
import se.talromex.core.client.entities.User;

public class JobOrderListEntry extends JobOrder {
    public String subTitle;
    public String subTitle2;
    public String customerName;

    /**
     * Fills this instance from the row at the cursor's current position and returns it; as with
     * jobs, empty labels leave earlier labels in place.
     */
    public JobOrderListEntry fromCursor(Cursor c) {
        this.setId(DbUtils.getLongOrNull(c, "id"));
        this.setUuid(c.getString(c.getColumnIndex("uuid")));
        this.setCreatorId(DbUtils.getLongOrNull(c, "creatorId"));
        this.setGroupId(DbUtils.getLongOrNull(c, "groupId"));

        this.setCustomerId(DbUtils.getLongOrNull(c, "customerId"));
        this.setCustomerName(c.getString(c.getColumnIndex("customerName")));
        this.setCustomerNo(DbUtils.getLongOrNull(c, "customerNo"));
        this.setCustomerNoText(c.getString(c.getColumnIndex("customerNoText")));
        // In the row, the customer project columns are named without the customer prefix.
        this.setCustomerProjectId(DbUtils.getLongOrNull(c, "projectId"));
        this.setCustomerProjectName(c.getString(c.getColumnIndex("projectName")));
        this.setCustomerProjectNo(DbUtils.getLongOrNull(c, "projectNo"));
        this.setCustomerProjectNoText(c.getString(c.getColumnIndex("projectNoText")));

        this.setAssetId(DbUtils.getLongOrNull(c, "assetId"));
        this.setTitle(c.getString(c.getColumnIndex("title")));
        this.setOrderNo(DbUtils.getLongOrNull(c, "orderNo"));

        String labelsStr = c.getString(c.getColumnIndex("labels"));
        if (labelsStr != null && labelsStr.length() > 0) {
            List<String> labels = Arrays.asList(labelsStr.split(","));
            this.setLabels(labels);
        }

        // State goes straight to valueOf with no null check or catch, so the column has to hold a
        // constant name.
        this.setState(JobOrder.State.valueOf(c.getString(c.getColumnIndex("state"))));

        subTitle = c.getString(c.getColumnIndex("subTitle"));
        subTitle2 = c.getString(c.getColumnIndex("subTitle2"));
        // The same customerName column also filled the inherited customer name above.
        customerName = c.getString(c.getColumnIndex("customerName"));

        // Zero or negative epoch milliseconds become null Dates; orders read no end time, duration
        // or all-day flag.
        long tmpLong = c.getLong(c.getColumnIndex("creationTimeStamp"));
        this.setCreationTimeStamp(tmpLong > 0 ? new Date(tmpLong) : null);
        tmpLong = c.getLong(c.getColumnIndex("startDate"));
        this.setStartDate(tmpLong > 0 ? new Date(tmpLong) : null);
        tmpLong = c.getLong(c.getColumnIndex("startTime"));
        this.setStartTime(tmpLong > 0 ? new Date(tmpLong) : null);
        tmpLong = c.getLong(c.getColumnIndex("endDate"));
        this.setEndDate(tmpLong > 0 ? new Date(tmpLong) : null);

        this.setDiscrepancy(c.getInt(c.getColumnIndex("discrepancy")) > 0);
        return this;
    }

    /**
     * Copies the order and builds the display strings for creator; the extended title is stored as
     * title.
     */
    public JobOrderListEntry fromJobOrder(JobOrder order, User creator) {
        this.setId(order.getId());
        this.setUuid(order.getUuid());
        this.setCreatorId(order.getCreatorId());
        this.setGroupId(order.getGroupId());

        this.setCustomerId(order.getCustomerId());
        this.setCustomerName(order.getCustomerName());
        this.setCustomerNo(order.getCustomerNo());
        this.setCustomerNoText(order.getCustomerNoText());
        this.setCustomerProjectId(order.getCustomerProjectId());
        this.setCustomerProjectName(order.getCustomerProjectName());
        this.setCustomerProjectNo(order.getCustomerProjectNo());
        this.setCustomerProjectNoText(order.getCustomerProjectNoText());
        this.setAssetId(order.getAssetId());
        this.setTitle(order.getTitleExtended());
        this.setOrderNo(order.getOrderNo());
        this.setState(order.getState());

        subTitle = getSubtitle(order, creator);
        subTitle2 = getSubtitle2(order);
        customerName = getCustomerName(order);

        this.setLabels(order.getLabels());

        this.setCreationTimeStamp(order.getCreationTimeStamp());
        this.setStartDate(order.getStartDate());
        this.setStartTime(order.getStartTime());
        this.setEndDate(order.getEndDate());

        this.setDiscrepancy(order.isDiscrepancy());
        return this;
    }

    /**
     * Lists resource short names when there are several or indexOf finds no creator among them,
     * scheduled ones bare and merely assigned ones in parentheses. It then appends each non-empty
     * specification title prefixed "| ", with newlines as spaces. Example: A scheduled with titles
     * "Install" and "Test" gives "A | Install| Test"; if no names are listed, the result starts
     * with "| ".
     */
    public static String getSubtitle(JobOrder order, User creator) {
        String subTitle = "";

        if (order.getResources() != null && !order.getResources().isEmpty()) {
            if (order.getResources().size() > 1 || order.getResources().indexOf(creator) < 0) {
                for (JobResource resource : order.getResources()) {
                    if (resource.scheduled()) {
                        subTitle += resource.shortName() + " ";
                    } else if (resource.assigned()) {
                        subTitle += "(" + resource.shortName() + ") ";
                    }
                }
            }
        }

        if (order.getJobSpecifications() != null) {
            for (JobSpecification specification : order.getJobSpecifications()) {
                if (specification != null && specification.getTitle() != null && specification.getTitle().length() > 0) {
                    subTitle += "| " + specification.getTitle().replaceAll("\n", " ");
                }
            }
        }

        return subTitle.length() > 0 ? subTitle : null;
    }

    /**
     * Joins the labels with ", ", so [red, urgent] gives "red, urgent"; a null order, null labels
     * or an empty list gives null.
     */
    public static String getSubtitle2(JobOrder order) {
        String subTitle = "";

        if (order != null && order.getLabels() != null) {
            for (String label : order.getLabels()) {
                subTitle += (subTitle.length() > 0 ? ", " : "") + label;
            }
        }

        return subTitle.length() > 0 ? subTitle : null;
    }

    public static String getCustomerName(JobOrder order) {
        return order.getCustomerName() != null ? order.getCustomerName() : null;
    }

    /**
     * An order can be late only while its state lies from PUBLISHED up to but not including
     * DELIVERED by ordinal. It is late once the end date has passed, or, with no end date, once
     * the start date has passed. Unlike jobs, there is no extra all-day day, so the moment stored
     * as the end date is the deadline.
     */
    public boolean late() {
        if (this.getState().ordinal() >= State.PUBLISHED.ordinal() && this.getState().ordinal() < State.DELIVERED.ordinal()) {
            if (this.getEndDate() != null && System.currentTimeMillis() > this.getEndDate().getTime()) {
                return true;
            }

            return this.getEndDate() == null && this.getStartDate() != null
                    && System.currentTimeMillis() > this.getStartDate().getTime();
        }

        return false;
    }
}
