/*
 * Holds one project row for list views, filled from a cursor over the project table. The customer
 * uuid, customer name and group id come from columns the cache copies from the owning customer
 * when it inserts the project. getCustomerUuid and getCustomerName are overridden to return those
 * copied values.
 */
package net.talromex.android.core.cache;

import android.database.Cursor;

import net.talromex.android.common.util.DbUtils;

import se.talromex.core.client.entities.CustomerProject;

/**
 * Used for list views.
 */
public class CustomerProjectListEntry extends CustomerProject {

    private String customerUuid;
    private String customerName;
    private String placeName;
    private String contactName;
    private Long groupId;

    public CustomerProjectListEntry() {
    }

    /**
     * The active and invoiced columns already combine the project's flag with the customer's, so a
     * project under an inactive customer reads as inactive here.
     */
    public CustomerProjectListEntry fromCursor(Cursor c) {
        setId(DbUtils.getLongOrNull(c, "id"));
        setUuid(c.getString(c.getColumnIndex("uuid")));
        setName(c.getString(c.getColumnIndex("name")));
        setProjectNo(DbUtils.getLongOrNull(c, "projectNo"));
        setProjectNoText(c.getString(c.getColumnIndex("projectNoText")));
        setReferenceNo(c.getString(c.getColumnIndex("referenceNo")));
        setActive(c.getInt(c.getColumnIndex("active")) > 0 ? true : false);
        setInvoiced(c.getInt(c.getColumnIndex("invoiced")) > 0 ? true : false);
        customerUuid = c.getString(c.getColumnIndex("customerUuid"));
        customerName = c.getString(c.getColumnIndex("customerName"));
        placeName = c.getString(c.getColumnIndex("placeName"));
        contactName = c.getString(c.getColumnIndex("contactName"));
        // DbUtils.getLongOrNull keeps a missing group id as null rather than 0.
        groupId = DbUtils.getLongOrNull(c, "groupId");
        return this;
    }

    /**
     * Returns the value read from the cursor, because fromCursor fills only these local fields and
     * never the superclass's customer fields.
     */
    @Override
    public String getCustomerUuid() {
        return customerUuid;
    }

    @Override
    public String getCustomerName() {
        return customerName;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getContactName() {
        return contactName;
    }

    public Long getGroupId() {
        return groupId;
    }
}
