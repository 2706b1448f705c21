/*
 * Keeps customers and their projects in two SQLite tables, with a separate database for each
 * credentials name and service URI. Each row holds plain columns for filtering and sorting, plus
 * the whole entity as flexjson JSON. The cursor methods serve list adapters from those columns,
 * while the lookup methods deserialize the json column. merge writes a customer and replaces its
 * projects. Templates are customer rows with template = 1: clear leaves them alone and
 * clearTemplates removes them. If the helper recreated the tables on open, the constructor resets
 * fetch state and load skips the superclass fetch.
 */
package net.talromex.android.core.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.List;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.CustomerCache;
import se.talromex.core.client.entities.Address;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Group;

/**
 * Customer cache stored in an sqlite database.
 */
public class CustomerSqliteCache extends CustomerCache {

    /**
     * Excluding "*.class" keeps flexjson's class-name properties out of the stored JSON.
     */
    private JSONSerializer serializer = new JSONSerializer().exclude("*.class");
    /**
     * Setting Customer.class as the root type lets JSON without class properties deserialize into
     * a Customer.
     */
    private JSONDeserializer<Customer> deserializer = new JSONDeserializer<Customer>()
            .use(null, Customer.class);

    private JSONDeserializer<CustomerProject> projectDeserializer = new JSONDeserializer<CustomerProject>()
            .use(null, CustomerProject.class);

    /**
     * Used by getValues to look up the customer's group when deciding the isforeign column.
     */
    private CoreClient coreClient;
    private CustomerSqliteHelper dbHelper;
    /**
     * Opened once in the constructor and shared by every query and write in this class.
     */
    private SQLiteDatabase db;

    public CustomerSqliteCache(Context context, CoreClient coreClient) {
        super(coreClient.getRestClient());
        this.coreClient = coreClient;
        // For example, credentials name "user1" and a URI hash of 123 give "user1_123", and the
        // helper opens "customer.db.user1_123". The hash can be negative, as in "user1_-123". A
        // null credentials name uses "nouser".
        String dbName = (coreClient.getCredentialsName() != null ? coreClient.getCredentialsName() : "nouser") + "_" + coreClient.getServiceUri().hashCode();
        Log.d("CDN.customersql", "Customer cache with account name " + dbName);
        dbHelper = new CustomerSqliteHelper(context, dbName);
        // Opening the database runs onCreate or onUpgrade, so isUpgraded is only meaningful after
        // this call.
        db = dbHelper.getWritableDatabase();
        if (dbHelper.isUpgraded()) {
            Log.i("CDN.customersql", "Database was upgraded");
            // The tables are already empty after a recreate; these calls reset lastFetchTime,
            // lastModified, totalCount and templatesFetchTime.
            clear();
            clearTemplates();
        }
    }

    /**
     * Does a case-insensitive filtering based on text fields.
     * The id column is returned as "_id" for use with cursor adapters.
     * 
     * @param includeInactive If true include also customers marked as inactive
     * @param filter
     */
    public Cursor getSearchFilterCursor(boolean includeInactive, String filter) {
        // Template rows are always excluded; inactive customers are excluded unless asked for.
        String sql = null;
        if (!includeInactive) {
            sql = "select id as _id, * from " + CustomerSqliteHelper.CUSTOMER_TABLE_NAME + " where (template is null or template = 0) and active = 1";
        } else {
            sql = "select id as _id, * from " + CustomerSqliteHelper.CUSTOMER_TABLE_NAME + " where (template is null or template = 0)";
        }        
        sql += " and (" + 
                "name like ? or " + 
                "customerNoText like ? or " +
                "cast(customerNo as text) like ? or " +
                "placeName like ? or " +
                "contactName like ?" +
                ")";
        sql += " order by name";
        // The filter is wrapped in % on both sides, so it matches anywhere in each column. Any %
        // or _ typed into the filter also acts as a wildcard.
        String likeStr = "%"+filter+"%";
        return db.rawQuery(sql, new String[] { likeStr, likeStr, likeStr, likeStr, likeStr });
    }

    /**
     * Return all customers.
     * 
     * @param includeInactive If true include also customers marked as inactive
     */    
    public Cursor getCursor(boolean includeInactive) {
        return getCursor(includeInactive, null, null);
    }

    /**
     * Return all customers matching a condition.
     * The id column is returned as "_id" for use with cursor adapters.
     * 
     * @param includeInactive If true include also customers marked as inactive
     * @param where Extra condition, appended with "and"; must not start with "where"
     * @param values Values to be replaced for "?" in statement
     */
    public Cursor getCursor(boolean includeInactive, String where, String values[]) {
        // The where text is pasted into the SQL as it is, and values must supply exactly one entry
        // for each ? it contains.
        String sql = null;
        if (!includeInactive) {
            sql = "select id as _id, * from " + CustomerSqliteHelper.CUSTOMER_TABLE_NAME + " where (template is null or template = 0) and active = 1";
        } else {
            sql = "select id as _id, * from " + CustomerSqliteHelper.CUSTOMER_TABLE_NAME + " where (template is null or template = 0)";
        }
        if (where != null && where.length() > 0) {
            sql += " and " + where;
        }
        sql += " order by name";
        return db.rawQuery(sql, values);        
    }

    public Cursor getProjectsSearchFilterCursor(boolean includeInactive, String search) {
        String sql = null;
        if (!includeInactive) {
            // Projects named '#template' are always left out of project lists.
            sql = "select id as _id, * from " + CustomerSqliteHelper.PROJECT_TABLE_NAME + " where name != '#template' and active = 1";
        } else {
            sql = "select id as _id, * from " + CustomerSqliteHelper.PROJECT_TABLE_NAME + " where name != '#template'";
        }
        sql += " and (" + 
                "name like ? or " + 
                "projectNoText like ? or " +
                "cast(projectNo as text) like ?" +
                ")";
        sql += " order by name";
        String likeStr = "%"+search+"%";
        // The project number gets only a trailing %, so it matches as a prefix: "12" matches 1203
        // but not 3120, while the name and text number match anywhere.
        return db.rawQuery(sql, new String[] { likeStr, likeStr, search + "%" });
    }

    public Cursor getCustomerProjectsSearchFilterCursor(String customerUuid, boolean includeInactive, String search) {
        String sql = null;
        if (!includeInactive) {
            sql = "select id as _id, * from " + CustomerSqliteHelper.PROJECT_TABLE_NAME + " where name != '#template' and "
                    + "customerUuid = ? and active = 1";
        } else {
            sql = "select id as _id, * from " + CustomerSqliteHelper.PROJECT_TABLE_NAME + " where name != '#template' and "
                    + "customerUuid = ?";
        }
        sql += " and (" + 
                "name like ? or " + 
                "projectNoText like ? or " +
                "cast(projectNo as text) like ?" +
                ")";
        sql += " order by name";
        String likeStr = "%"+search+"%";
        // The arguments follow the order of the placeholders, so customerUuid comes first.
        return db.rawQuery(sql, new String[] { customerUuid, likeStr, likeStr, search + "%"});
    }

    /**
     * Return all projects of one customer.
     * 
     * @param includeInactive If true include also projects marked as inactive
     */    
    public Cursor getCustomerProjectsCursor(String customerUuid, boolean includeInactive) {
        return getProjectsCursor(includeInactive, "customerUuid = ?", new String[]{customerUuid});
    }

    /**
     * Return all projects.
     * 
     * @param includeInactive If true include also projects marked as inactive
     */    
    public Cursor getProjectsCursor(boolean includeInactive) {
        return getProjectsCursor(includeInactive, null, null);
    }

    /**
     * Return all projects matching a condition.
     * 
     * @param includeInactive If true include also projects marked as inactive
     * @param where Extra condition, appended with "and"; must not start with "where"
     * @param values Values to be replaced for "?" in statement
     */
    public Cursor getProjectsCursor(boolean includeInactive, String where, String values[]) {
        String sql = null;
        if (!includeInactive) {
            sql = "select id as _id, * from " + CustomerSqliteHelper.PROJECT_TABLE_NAME + " where name != '#template' and active = 1";
        } else {
            sql = "select id as _id, * from " + CustomerSqliteHelper.PROJECT_TABLE_NAME + " where name != '#template'";
        }
        if (where != null && where.length() > 0) {
            sql += " and " + where;
        }
        sql += " order by name";
        return db.rawQuery(sql, values);        
    }
    
    @Override
    public boolean isEmpty() {
        // Counts every customer row, templates included.
        return size()==0;
    }
    
    /**
     * Return how many customers exist in the database currently.
     */
    @Override
    public int size() {
        // Counts template rows as well as regular customers.
        Cursor c = db.rawQuery("select count(*) from " + CustomerSqliteHelper.CUSTOMER_TABLE_NAME, null);
        try {
            c.moveToFirst();
            return c.getInt(0);            
        }
        finally {
            if (c != null) {
                c.close();
            }
        }        
    }

    @Override
    public boolean load(String lastModified) {
        // Once the tables have been recreated in this run, load returns true without calling the
        // superclass load.
        if (!dbHelper.isUpgraded()) {
            return super.load(lastModified);
        }
        else {
            return true;
        }
    }
    
    @Override
    public boolean containsInactiveCustomers() {
        // Template rows with active = 0 also count.
        Cursor c = db.rawQuery("select count(*) from " + CustomerSqliteHelper.CUSTOMER_TABLE_NAME + " where active = 0", null);
        try {
            c.moveToFirst();
            return c.getInt(0) > 0;
        }
        finally {
            if (c != null) {
                c.close();
            }
        } 
    }
    
    @Override
    public void clearTemplates() {
        // Deletes only template rows; regular customers and projects stay.
        db.delete(CustomerSqliteHelper.CUSTOMER_TABLE_NAME, "template = 1", null);
        templatesFetchTime = 0L;
    }
        
    @Override
    public void addTemplates(List<Customer> templates) {
        // Uses insert rather than merge, so no projects are written for templates.
        // SQLiteDatabase.insert returns -1 instead of throwing when a row with the same uuid
        // primary key already exists, so such a template is not stored.
        for (Customer template : templates) {
            ContentValues values = getValues(template);
            values.put("template", 1);
            db.insert(CustomerSqliteHelper.CUSTOMER_TABLE_NAME, null, values);
        }
    }
    
    /**
     * There should normally only be one template per group.
     */
    @Override
    public List<Customer> getTemplates() {
        List<Customer> templates = new ArrayList<Customer>();
        Cursor c = db.rawQuery("select json from " + CustomerSqliteHelper.CUSTOMER_TABLE_NAME + " where "
                + "template = 1", null);
        try {
            // Returns an empty list when there are no template rows.
            if (!c.moveToFirst()) return templates;
            do {                
                Customer customer = deserializer.deserialize(c.getString(0), Customer.class);
                templates.add(customer);
            } while (c.moveToNext());
        }
        finally {
            if (c != null) {
                c.close();
            }
        }        
        return templates;
    }
    
    @Override
    public Customer getTemplateForGroupId(Long groupId) {
        Customer customer = null;
        // groupId is unboxed by Long.toString, so a null group id throws. If several templates
        // share the group, the first row returned is used.
        Cursor c = db.query(CustomerSqliteHelper.CUSTOMER_TABLE_NAME, new String[] { "json" },
                "groupId = ? and template = 1", new String[] { Long.toString(groupId) }, null, null, null, null);
        try {
            if (!c.moveToFirst()) return null;
            customer = deserializer.deserialize(c.getString(0), Customer.class);
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return customer;
    }

    @Override
    public Customer getById(long customerId) {
        Customer c = null;
        Cursor cursor = db.query(CustomerSqliteHelper.CUSTOMER_TABLE_NAME, new String[] { "json" },
                "id = ?", new String[] { Long.toString(customerId) }, null, null, null, null);
        try {
            // Returns null when no row has this id.
            if (!cursor.moveToFirst()) return null;
            c = deserializer.deserialize(cursor.getString(0), Customer.class);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return c;
    }
    
    @Override
    public Customer getByUuid(String customerUuid) {
        Customer c = null;
        // A null uuid returns null without running a query.
        if (customerUuid == null) return null;
        Cursor cursor = db.query(CustomerSqliteHelper.CUSTOMER_TABLE_NAME, new String[] { "json" },
                "uuid = ?", new String[] { customerUuid }, null, null, null, null);
        try {
            if (!cursor.moveToFirst()) return null;
            c = deserializer.deserialize(cursor.getString(0), Customer.class);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return c;
    }
    
    public Customer getByCustomerNoInGroup(String customerNo, Long groupId) {
        Customer c = null;
        if (customerNo == null) return null;
        // The same string is compared with both columns. SQLite applies numeric affinity to the
        // bound text against the INTEGER column, so "42" matches customerNo 42 and also
        // customerNoText "42". groupId must not be null, because toString is called on it.
        Cursor cursor = db.query(CustomerSqliteHelper.CUSTOMER_TABLE_NAME, new String[] { "json" },
                "(customerNo = ? or customerNoText = ?) and " + 
                 "groupId = ?", 
                new String[] { customerNo, customerNo, groupId.toString() }, null, null, null, null);
        try {
            if (!cursor.moveToFirst()) return null;
            c = deserializer.deserialize(cursor.getString(0), Customer.class);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return c;
    }

    public CustomerProject getCustomerProjectByUuid(String projectUuid) {
        CustomerProject p = null;
        if (projectUuid == null) return null;
        Cursor cursor = db.query(CustomerSqliteHelper.PROJECT_TABLE_NAME, new String[] { "json" },
                "uuid = ?", new String[] { projectUuid }, null, null, null, null);
        try {
            if (!cursor.moveToFirst()) return null;
            p = projectDeserializer.deserialize(cursor.getString(0), CustomerProject.class);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return p;
    }

    public CustomerProject getCustomerProjectById(Long projectId) {
        CustomerProject p = null;
        // A null id returns null without running a query.
        if (projectId == null) return null;
        Cursor cursor = db.query(CustomerSqliteHelper.PROJECT_TABLE_NAME, new String[] { "json" },
                "id = ?", new String[] { projectId.toString() }, null, null, null, null);
        try {
            if (!cursor.moveToFirst()) return null;
            p = projectDeserializer.deserialize(cursor.getString(0), CustomerProject.class);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return p;
    }

    public CustomerProject getProjectByNoInGroup(String projectNo, Long groupId) {
        CustomerProject p = null;
        if (projectNo == null) return null;
        // As with customers, the string matches either the numeric or the text project number
        // within the group, and groupId must be non-null.
        Cursor cursor = db.query(CustomerSqliteHelper.PROJECT_TABLE_NAME, new String[] { "json" },
                "(projectNo = ? or projectNoText = ?) and " + 
                 "groupId = ?", 
                new String[] { projectNo, projectNo, groupId.toString() }, null, null, null, null);
        try {
            if (!cursor.moveToFirst()) return null;
            p = projectDeserializer.deserialize(cursor.getString(0), CustomerProject.class);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return p;
    }

    @Override
    public void clear() {
        totalCount = null;
        // Projects are deleted first, because the subquery finds their customers through rows that
        // the next statement deletes; doing it in the other order would leave those projects
        // behind.
        db.delete(CustomerSqliteHelper.PROJECT_TABLE_NAME, "customerUuid in " + 
                "( SELECT uuid FROM " + CustomerSqliteHelper.CUSTOMER_TABLE_NAME + " WHERE template is null )", null);
        // Regular customers are written without a template value, so their column is NULL;
        // template rows hold 1 and survive.
        db.delete(CustomerSqliteHelper.CUSTOMER_TABLE_NAME, "template is null", null);
        lastFetchTime = 0L;
        lastModified = null;        
    }
    
    @Override
    public void addAll(List<Customer> customers) {
        // Each customer goes through merge, so entries flagged as deleted remove their rows
        // instead of being stored.
        for (Customer customer : customers) {
            merge(customer);
        }
    }
    
    /**
     * Merge / insert customer.
     * 
     * @param toAdd
     * @return Merged customer
     */
    @Override
    public Customer merge(Customer toAdd) {        
        // A deleted customer removes its row and every project row that points to its uuid. The
        // entity is returned either way.
        if (toAdd.isDeleted()) {
            db.delete(CustomerSqliteHelper.CUSTOMER_TABLE_NAME, "uuid = ?", new String[] { toAdd.getUuid() });
            db.delete(CustomerSqliteHelper.PROJECT_TABLE_NAME, "customerUuid = ?", new String[] { toAdd.getUuid() });            
        }
        else {
            // The query only checks whether the uuid exists, which decides between update and
            // insert.
            Cursor cursor = db.query(CustomerSqliteHelper.CUSTOMER_TABLE_NAME, new String[] { "json" },
                    "uuid = ?", new String[] { toAdd.getUuid() }, null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    db.update(CustomerSqliteHelper.CUSTOMER_TABLE_NAME, getValues(toAdd), "uuid = ?", new String[] { toAdd.getUuid() });            
                }
                else {
                    db.insert(CustomerSqliteHelper.CUSTOMER_TABLE_NAME, null, getValues(toAdd));
                }
                // Runs after both update and insert, so the stored projects follow the latest
                // project list.
                reinsertProjects(toAdd);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return toAdd;
    }

    public void reinsertProjects(Customer customer) {
        // A null project list leaves the stored projects as they are, while an empty list deletes
        // them all.
        if (customer.getProjects() == null) return;
        db.delete(CustomerSqliteHelper.PROJECT_TABLE_NAME, "customerUuid = ?", new String[] { customer.getUuid() });
        for (CustomerProject cp : customer.getProjects()) {
            db.insert(CustomerSqliteHelper.PROJECT_TABLE_NAME, null, getProjectValues(customer, cp));
        }        
    }

    /**
     * Remove customer from cache. Subsequent calls to merge will reinstate entry.
     * 
     * @param customer
     */
    @Override
    public void remove(Customer customer) {
        // Performs the same deletes as merging a deleted customer, without needing the deleted
        // flag.
        db.delete(CustomerSqliteHelper.CUSTOMER_TABLE_NAME, "uuid = ?", new String[] { customer.getUuid() });
        db.delete(CustomerSqliteHelper.PROJECT_TABLE_NAME, "customerUuid = ?", new String[] { customer.getUuid() });
    }

    private ContentValues getValues(Customer toAdd) {
        ContentValues values = new ContentValues();
        values.put("id", toAdd.getId());
        values.put("uuid", toAdd.getUuid());
        values.put("creatorId", toAdd.getCreatorId());
        values.put("groupId", toAdd.getGroupId());
        values.put("name", toAdd.getName());
        values.put("customerNo", toAdd.getCustomerNo());
        values.put("customerNoText", toAdd.getCustomerNoText());
        values.put("active", toAdd.isActive() ? 1 : 0);
        values.put("invoiced", toAdd.isInvoiced() ? 1 : 0);
        Address ia = toAdd.getInvoiceAddress();
        boolean isForeign = false;
        // A customer counts as foreign only when it has an invoice address and a group with a
        // country that differs from the address's country. For example, group "SE" with address
        // "NO" gives 1. Group "SE" with a null address country also gives 1, since equals(null) is
        // false. A missing address, group id, group or group country gives 0.
        if (ia != null && toAdd.getGroupId() != null) {
            Group g = coreClient.getGroupCache().getGroupById(toAdd.getGroupId());
            if (g != null && (g.getCountry() != null && !g.getCountry().equals(toAdd.getInvoiceAddress().getCountry()))) {
                isForeign = true;
            }
        }
        values.put("isforeign", isForeign ? 1 : 0);        
        values.put("individual", 
                (toAdd.getType() != null && (Customer.Type.INDIVIDUAL.equals(toAdd.getType()) || Customer.Type.FOREIGN_INDIVIDUAL.equals(toAdd.getType()))) ? 1 : 0);
        // Keys left out of ContentValues become NULL on insert and keep their old column value on
        // update, so clearing a location does not clear a stored placeName.
        if (toAdd.getLocation() != null && toAdd.getLocation().getPlaceName() != null) {
            values.put("placeName", toAdd.getLocation().getPlaceName());
        }
        if (toAdd.getJobContact() != null && toAdd.getJobContact().getName() != null) {
            values.put("contactName", toAdd.getJobContact().getName());
        }
        // use flexjson
        values.put("json", serializer.deepSerialize(toAdd));
        return values;
    }

    private ContentValues getProjectValues(Customer customer, CustomerProject project) {
        ContentValues values = new ContentValues();
        values.put("id", project.getId());
        values.put("uuid", project.getUuid());
        values.put("customerUuid", customer.getUuid());
        values.put("customerName", customer.getName());
        // The customer's uuid, name and group are copied onto each project row so that project
        // lists and lookups by number within a group need no join.
        values.put("groupId", customer.getGroupId());
        values.put("name", project.getName());
        values.put("projectNo", project.getProjectNo());
        values.put("projectNoText", project.getProjectNoText());
        values.put("referenceNo", project.getReferenceNo());
        // A project is stored as active only if both it and its customer are active. An active
        // project under an inactive customer gets 0, so list queries with active = 1 hide it;
        // invoiced follows the same rule.
        values.put("active", project.isActive() && customer.isActive() ? 1 : 0);
        values.put("invoiced", project.isInvoiced() && customer.isInvoiced() ? 1 : 0);
        if (project.getLocation() != null && project.getLocation().getPlaceName() != null) {
            values.put("placeName", project.getLocation().getPlaceName());
        }
        if (project.getJobContact() != null && project.getJobContact().getName() != null) {
            values.put("contactName", project.getJobContact().getName());
        }        
        // Stored as 1 when the project has a non-empty staff ledger identification number, and 0
        // when it is null or empty.
        values.put("staffLedger", (project.getStaffLedgerIdentificationNo() == null || project.getStaffLedgerIdentificationNo().isEmpty()) ? 0 : 1);
        values.put("json", serializer.deepSerialize(project));
        return values;
    }

}
