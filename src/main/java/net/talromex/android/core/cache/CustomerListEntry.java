/*
 * Holds one customer row for list views, filled either from a cursor over the customer table or by
 * copying fields from a full Customer entity. fromCursor reads the extra columns the SQLite cache
 * writes for each customer (isforeign, individual, placeName, contactName). fromCustomer works
 * those values out from the entity itself. Both methods return this, so a new instance can be
 * built and filled in one expression.
 */
package net.talromex.android.core.cache;

import android.database.Cursor;

import net.talromex.android.common.util.DbUtils;

import se.talromex.core.client.entities.Customer;

/**
 * Used for list views.
 */
public class CustomerListEntry extends Customer {
    private boolean foreign;
    private boolean individual;
    private String placeName;
    private String contactName;    

    public CustomerListEntry() {
    }

    /**
     * The cursor must be positioned on a row that has every named column. The boolean columns hold
     * 0 or 1 as written by the cache, and any positive value reads as true.
     */
    public CustomerListEntry fromCursor(Cursor c) {
        setId(DbUtils.getLongOrNull(c, "id"));
        setUuid(c.getString(c.getColumnIndex("uuid")));
        setCreatorId(DbUtils.getLongOrNull(c, "creatorId"));
        setGroupId(DbUtils.getLongOrNull(c, "groupId"));
        setName(c.getString(c.getColumnIndex("name")));
        setCustomerNo(DbUtils.getLongOrNull(c, "customerNo"));
        setCustomerNoText(c.getString(c.getColumnIndex("customerNoText")));
        setActive(c.getInt(c.getColumnIndex("active")) > 0 ? true : false);
        setInvoiced(c.getInt(c.getColumnIndex("invoiced")) > 0 ? true : false);
        setTemplate(c.getInt(c.getColumnIndex("template")) > 0 ? true : false);
        // The column is named isforeign while the field is foreign; the names must stay as the
        // helper's CREATE TABLE spells them.
        foreign = c.getInt(c.getColumnIndex("isforeign")) > 0 ? true : false;
        individual = c.getInt(c.getColumnIndex("individual")) > 0 ? true : false;
        placeName = c.getString(c.getColumnIndex("placeName"));
        contactName = c.getString(c.getColumnIndex("contactName"));
        return this;
    }

    /**
     * Copies the entity's own fields and the invoice address, then derives individual, placeName
     * and contactName from nested objects.
     */
    public CustomerListEntry fromCustomer(Customer customer) {
        setId(customer.getId());
        setUuid(customer.getUuid());
        setCreatorId(customer.getCreatorId());
        setGroupId(customer.getGroupId());
        setName(customer.getName());
        setCustomerNo(customer.getCustomerNo());
        setCustomerNoText(customer.getCustomerNoText());
        setActive(customer.isActive());
        setInvoiced(customer.isInvoiced());
        setTemplate(customer.isTemplate());
        setInvoiceAddress(customer.getInvoiceAddress());
        // Uses the same rule as the cache when it writes the individual column, so both paths
        // agree: INDIVIDUAL or FOREIGN_INDIVIDUAL gives true, and any other type or a null type
        // gives false.
        individual = (customer.getType() != null && (Customer.Type.INDIVIDUAL.equals(customer.getType()) || Customer.Type.FOREIGN_INDIVIDUAL.equals(customer.getType())));
        // When the location or job contact is null, placeName or contactName keeps whatever value
        // it already had.
        if (customer.getLocation() != null) {
            placeName = customer.getLocation().getPlaceName();        
        }
        if (customer.getJobContact() != null) {
            contactName = customer.getJobContact().getName();          
        }
        return this;
    }

    public boolean isForeign() {
        return foreign;
    }

    public boolean isIndividual() {
        return individual;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getContactName() {
        return contactName;
    }
}
