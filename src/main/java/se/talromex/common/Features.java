/*
 * Maps optional feature keys to the permission keys tied to them. Callers pass one of the string
 * constants below to requiredPermission for a single permission key, or to
 * requiredGroupPermissions for an array of group permission keys. allFeatures lists every constant
 * so callers can loop over all features. Both lookups compare with equals and return null for any
 * unmatched key, so an unknown or misspelled feature is not an error. There is no state; every
 * method is static and depends only on its argument.
 */
package se.talromex.common;

public class Features {
    // Optional features
    public static final String ORDERS = "orders";
    public static final String JOBS = "jobs";
    public static final String ROUTES = "routes";
    public static final String WORK_REPORTS = "work_reports";
    public static final String ABSENCE = "absence";
    public static final String FORMS = "forms";
    public static final String VEHICLES = "vehicles";
    public static final String ASSETS = "assets";
    public static final String THINGS = "things";
    public static final String LOCATION = "location";
    public static final String GEOFENCE = "geofence";
    public static final String STAFF_LEDGER = "staff_ledger";
    public static final String ATTEST = "attest";
    public static final String TIMEBANK = "timebank";
    public static final String INVOICING = "invoicing";
    public static final String DIFFERENTIATED_TARIFF = "differentiated_tariff";
    public static final String SELDOM_USERS = "seldom_users";
    public static final String ACCOUNT_CODES = "account_codes";
    public static final String ACCOUNT_CODES_EXPORT = "account_codes_export";
    public static final String COST_CENTER = "cost_center";
    public static final String EXTERNAL_RESOURCES = "external_resources";
    public static final String CONTRACTS = "contracts";
    public static final String EXPENSES = "expenses";
    public static final String PROJECTS = "projects";

    /**
     * Returns one permission key per feature, found by walking the if-else chain in order and
     * returning at the first equal constant. Each of the 24 constants has a branch, so only keys
     * outside this class reach the final null.
     */
    public static String requiredPermission(String feature) {
        // The constant is the receiver of equals, so a null feature gives false in every branch
        // and falls through to null rather than throwing.
        if (Features.ORDERS.equals(feature)) {
            return "view_orders";
        } else if (Features.JOBS.equals(feature)) {
            return "view_jobs";
        } else if (Features.ROUTES.equals(feature)) {
            return "view_routes";
        } else if (Features.WORK_REPORTS.equals(feature)) {
            return "report_work";
        } else if (Features.ABSENCE.equals(feature)) {
            return "report_absence";
        } else if (Features.FORMS.equals(feature)) {
            return "view_forms";
        } else if (Features.INVOICING.equals(feature)){
            return "invoicing";
        } else if (Features.VEHICLES.equals(feature)){
            return "view_vehicles";
        } else if (Features.ASSETS.equals(feature)) {
            return "view_assets";
        } else if (Features.LOCATION.equals(feature)) {
            return "location";
        } else if (Features.GEOFENCE.equals(feature)) {
            return "geofence";
        } else if (Features.THINGS.equals(feature)) {
          return "view_things";
        } else if (Features.STAFF_LEDGER.equals(feature)) {
            return "staff_ledger";
        } else if (Features.ATTEST.equals(feature)) {
            return "attest";
        } else if (Features.TIMEBANK.equals(feature)) {
            return "view_time_banks";
        } else if (Features.DIFFERENTIATED_TARIFF.equals(feature)) {
            return "location";
        } else if (Features.ACCOUNT_CODES.equals(feature)) {
            return "invoicing";
        } else if (Features.ACCOUNT_CODES_EXPORT.equals(feature)) {
            return "invoicing";
        } else if (Features.COST_CENTER.equals(feature)) {
            return "invoicing";
        } else if (Features.EXTERNAL_RESOURCES.equals(feature)) {
            return "create_jobs";
        } else if (Features.SELDOM_USERS.equals(feature)) {
            return "create_jobs";
        } else if (Features.CONTRACTS.equals(feature)) {
            return "view_contracts";
        } else if (Features.EXPENSES.equals(feature)) {
            return "view_expenses";
        } else if (Features.PROJECTS.equals(feature)) {
            return "view_projects";
        }
        // Reached for null or for any string not equal to a constant above.
        return null;
    }

    /**
     * Returns a group permission array per feature, built new on each call so a caller may change
     * it without affecting later calls. Only some features have a branch: LOCATION, GEOFENCE,
     * DIFFERENTIATED_TARIFF, EXTERNAL_RESOURCES, SELDOM_USERS and PROJECTS match nothing and get
     * null, as do null and unknown keys.
     */
    public static String[] requiredGroupPermissions(String feature) {
        if (Features.ORDERS.equals(feature)) {
            return new String[]{"create_orders", "view_others_orders"};
        } else if (Features.JOBS.equals(feature)) {
            return new String[]{"create_jobs", "view_others_jobs", "do_work"};
        } else if (Features.ROUTES.equals(feature)) {
            // ROUTES returns the same three keys as JOBS, in the same order.
            return new String[]{"create_jobs", "view_others_jobs", "do_work"};
        } else if (Features.WORK_REPORTS.equals(feature)) {
            return new String[]{"do_work", "view_work_reports"};
        } else if (Features.ABSENCE.equals(feature)) {
            return new String[]{"do_work", "view_work_reports"};
        } else if (Features.FORMS.equals(feature)) {
            // FORMS has the longest list, four keys, spanning work, job, order and form
            // administration.
            return new String[]{"do_work", "create_jobs", "create_orders", "admin_forms"};
        } else if (Features.INVOICING.equals(feature)){
            return new String[]{"invoicing"};
        } else if (Features.VEHICLES.equals(feature)){
            return new String[]{"view_vehicles"};
        } else if (Features.ASSETS.equals(feature)) {
            return new String[]{"view_assets", "create_assets"};
        } else if (Features.THINGS.equals(feature)) {
          return new String[]{"view_devices", "admin_devices"};
        } else if (Features.STAFF_LEDGER.equals(feature)) {
          return new String[]{"do_work", "view_work_reports", "alter_work_reports"};
        } else if (Features.ATTEST.equals(feature)) {
          return new String[]{"attest_work_reports"};
        } else if (Features.TIMEBANK.equals(feature)) {
            return new String[]{"view_time_bank", "admin_time_bank"};
        } else if (Features.ACCOUNT_CODES.equals(feature)) {
            return new String[]{"invoicing"};
        } else if (Features.ACCOUNT_CODES_EXPORT.equals(feature)) {
            return new String[]{"invoicing"};
        } else if (Features.COST_CENTER.equals(feature)) {
            return new String[]{"invoicing"};
        } else if (Features.CONTRACTS.equals(feature)) {
            return new String[]{"admin_contracts", "view_contracts"};
        } else if (Features.EXPENSES.equals(feature)) {
            return new String[]{"view_expenses"};
        }
        // Callers must check for null before reading the array, since any feature without a branch
        // ends here.
        return null;
    }

    /**
     * Builds a new array of all 24 feature constants on each call, so changes to the returned
     * array do not persist.
     */
    public static String[] allFeatures() {
        // Order differs from declaration order: LOCATION comes before THINGS, and GEOFENCE follows
        // TIMEBANK, so callers should not assume the field order.
        String[] f = {Features.ORDERS, Features.JOBS, Features.ROUTES, Features.WORK_REPORTS, Features.ABSENCE,
                Features.FORMS, Features.INVOICING, Features.VEHICLES, Features.ASSETS, Features.LOCATION,
                Features.THINGS, Features.STAFF_LEDGER, Features.ATTEST, Features.TIMEBANK, Features.GEOFENCE,
                Features.DIFFERENTIATED_TARIFF, Features.ACCOUNT_CODES, Features.ACCOUNT_CODES_EXPORT, Features.COST_CENTER,
                Features.EXTERNAL_RESOURCES, Features.SELDOM_USERS, Features.CONTRACTS, Features.EXPENSES, Features.PROJECTS};
        // Each constant appears exactly once, so iterating this array and calling
        // requiredPermission gives a non-null key for every element.
        return f;
    }
}
