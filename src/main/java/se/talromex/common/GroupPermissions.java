/*
 * Names the string keys for group permissions as public constants and lists every one of them in a
 * new array from allPermissions. Comment banners group the keys by area. Each value is its
 * constant name in lower case, so a constant and its key read the same. The class keeps no state,
 * so allPermissions can be called at any time.
 */
package se.talromex.common;

/**
 * Group permission keys.
 */
public class GroupPermissions {
	// ********************************** 
	// *** Talromex
	// **********************************
	
	// *** INTERNAL ***
	// Non-stated permissions.
	public static final String VIEW_OTHER_USERS = "view_other_users";
	
	// *** SOCIAL ***
	public static final String INVITE = "invite";
	/**
	 * Within this class every value is a distinct string, so each names one permission. Keep any
	 * new value distinct from the existing ones.
	 */
	public static final String SEND_MESSAGES = "send_messages";
	public static final String SHARE = "share";
	
	// *** JOB ***
	public static final String ADMIN_MEMBERS = "admin_members";
	
	/**
	 * Orders, and later reservations, use a view-others, create and admin trio of keys. Each is a
	 * separate entry in allPermissions, and no link between the three is coded here.
	 */
	public static final String VIEW_OTHERS_ORDERS = "view_others_orders";
	public static final String CREATE_ORDERS = "create_orders";
	public static final String ADMIN_ORDERS = "admin_orders";
	
	public static final String CREATE_JOBS = "create_jobs";
	public static final String ADMIN_JOBS = "admin_jobs";
	public static final String DISPATCH = "dispatch"; // Schedule own and other employees jobs.
	public static final String DO_WORK = "do_work";
	public static final String SCHEDULE_SELF = "schedule_self";
	public static final String VIEW_OTHERS_JOBS = "view_others_jobs"; // Used by dispatchers. View and schedule other employees jobs, time reports etc. Requires dispatch.
	public static final String REPORT_FOR_OTHERS = "report_for_others";
	
	// *** WORK REPORT (TIME REPORT) ***
	public static final String VIEW_WORK_REPORTS = "view_work_reports";
	/**
	 * The view, alter and attest work-report keys are separate. ATTEST_JOBS is listed beside them
	 * but is a key of its own.
	 */
	public static final String ALTER_WORK_REPORTS = "alter_work_reports";
	public static final String ATTEST_WORK_REPORTS = "attest_work_reports";   
	public static final String ATTEST_JOBS = "attest_jobs";
	public static final String INVOICED_AMOUNTS = "invoiced_amounts"; // View invoiced amounts, but not create invoices.
	
	// *** PRICING ***
	public static final String VIEW_PRICING = "view_pricing";
	/**
	 * VIEW_PRICING and PRICING are separate keys. PROTECTED_INFO, declared here, sits near the end
	 * of allPermissions rather than beside them.
	 */
	public static final String PRICING = "pricing";
	public static final String PROTECTED_INFO = "protected_info";
	
	// *** CUSTOMER ***
	public static final String VIEW_CUSTOMERS = "view_customers";
	public static final String CREATE_CUSTOMERS = "create_customers";
	public static final String ADMIN_CUSTOMERS = "admin_customers";
	/**
	 * The admin keys from here to ADMIN_INTEGRATION keep their declaration order inside
	 * allPermissions.
	 */
	public static final String ADMIN_ARTICLES = "admin_articles";
	public static final String ADMIN_ACTIVITIES = "admin_activities";
	public static final String ADMIN_CATEGORIES = "admin_categories";
	public static final String ADMIN_PLACES = "admin_places";
	public static final String VIEW_VEHICLES = "view_vehicles";
	public static final String ADMIN_VEHICLES = "admin_vehicles";
	public static final String ADMIN_PHRASES = "admin_phrases";
	public static final String ADMIN_LABELS = "admin_labels";
	public static final String ADMIN_CLIENT_CONFIGURATIONS = "admin_client_configurations";
	public static final String ADMIN_MEMBER_ACCOUNTS = "admin_member_accounts"; // Export from the admin view
	public static final String ADMIN_INTEGRATION = "admin_integration";
	
	// *** ASSET ***
	public static final String ADMIN_ASSETS = "admin_assets"; 
	public static final String CREATE_ASSETS = "create_assets";
	public static final String VIEW_ASSETS = "view_assets";
	public static final String ALTER_ASSET_STATE = "alter_asset_state";
	public static final String DISPATCH_ASSETS = "dispatch_assets";
	/**
	 * INVOICING sits under the ASSET banner but is an independent key. INVOICED_AMOUNTS in the
	 * work-report group is a different string.
	 */
	public static final String INVOICING = "invoicing";
	
	// *** COMMUNICATION ***
	public static final String ADMIN_ANNOUNCEMENTS = "admin_announcements";
	public static final String ADMIN_DEVICES = "admin_devices";
	public static final String VIEW_DEVICES = "view_devices";  
	/**
	 * Same string as GroupConfiguration.ADMIN_CUSTOMER_PORTAL, so the value alone does not show
	 * whether a permission or a configuration key is meant.
	 */
	public static final String ADMIN_CUSTOMER_PORTAL = "admin_customer_portal";  
	public static final String VIEW_CUSTOMER_PORTAL = "view_customer_portal";
	public static final String ADMIN_FORMS = "admin_forms";
	
	// *** RESERVATION ***
	public static final String VIEW_OTHERS_RESERVATIONS = "view_others_reservations";
	public static final String CREATE_RESERVATIONS = "create_reservations";
	public static final String ADMIN_RESERVATIONS = "admin_reservations";
	
	// *** TIME BANK ***
	public static final String VIEW_TIME_BANK = "view_time_bank";
	/**
	 * The time-bank, template, contract, expense, project and payroll keys all come after the
	 * reservation keys in allPermissions.
	 */
	public static final String ADMIN_TIME_BANK = "admin_time_bank";
	
	// *** Template ***
	public static final String ADMIN_TEMPLATES = "admin_templates";
	
	// *** Contract ***
	public static final String VIEW_CONTRACTS = "view_contracts"; // Allow supplier to view, but not edit, customer contracts.
	public static final String ADMIN_CONTRACTS = "admin_contracts";
	
	// *** EXPENSES ***
	public static final String VIEW_EXPENSES = "view_expenses"; // Allows to see individual cost data in jobs etc.
	
	// *** PROJECT ***
	public static final String CREATE_PROJECTS = "create_projects";
	public static final String ADMIN_PROJECTS = "admin_projects";
	public static final String VIEW_PROJECTS = "view_projects"; // Doesn't need editing permissions.
	public static final String VIEW_OTHERS_PROJECTS = "view_others_projects"; // Doesn't need editing permissions.
	
	// *** PAYROLL ***
	public static final String CREATE_PAYROLL = "create_payroll"; // Allow integration.
	
	
	// ***********************************
	// Auxillary methods
	// ***********************************
	
	/**
	 * All permission keys.
	 */
	public static String[] allPermissions() {
		// Builds a new array on each call, so a caller that edits it affects no other caller. The
		// order follows the declarations except for PROTECTED_INFO, which comes after
		// ADMIN_CONTRACTS. A constant left out here is missing from the returned list, so add each
		// new key in both places.
		return new String[]{
			VIEW_OTHER_USERS, 
			INVITE,
			SEND_MESSAGES, 
			SHARE,
			ADMIN_MEMBERS,
			VIEW_OTHERS_ORDERS,
			CREATE_ORDERS, 
			ADMIN_ORDERS,
			CREATE_JOBS,
			ADMIN_JOBS,
			DISPATCH, 
			DO_WORK,
			SCHEDULE_SELF,
			VIEW_OTHERS_JOBS,
			REPORT_FOR_OTHERS,
			VIEW_WORK_REPORTS,
			ALTER_WORK_REPORTS,
			ATTEST_WORK_REPORTS, 
			ATTEST_JOBS,
			INVOICED_AMOUNTS,
			VIEW_PRICING,
			PRICING,
			VIEW_CUSTOMERS, 
			CREATE_CUSTOMERS,
			ADMIN_CUSTOMERS,
			ADMIN_ARTICLES,
			ADMIN_ACTIVITIES,
			ADMIN_CATEGORIES,
			ADMIN_PLACES,
			VIEW_VEHICLES,
			ADMIN_VEHICLES,
			ADMIN_PHRASES,
			ADMIN_LABELS,
			ADMIN_CLIENT_CONFIGURATIONS,
			ADMIN_MEMBER_ACCOUNTS, 
			ADMIN_INTEGRATION, 
			ADMIN_ASSETS,
			CREATE_ASSETS, 
			VIEW_ASSETS,
			ALTER_ASSET_STATE,
			DISPATCH_ASSETS,
			INVOICING,
			ADMIN_ANNOUNCEMENTS,
			ADMIN_DEVICES,
			VIEW_DEVICES,
			ADMIN_CUSTOMER_PORTAL,
			VIEW_CUSTOMER_PORTAL,
			ADMIN_FORMS,
			VIEW_OTHERS_RESERVATIONS,
			CREATE_RESERVATIONS, 
			ADMIN_RESERVATIONS,
			VIEW_TIME_BANK,
			ADMIN_TIME_BANK, 
			ADMIN_TEMPLATES,
			VIEW_CONTRACTS,
			ADMIN_CONTRACTS,
			PROTECTED_INFO,
			VIEW_EXPENSES,
			CREATE_PROJECTS,
			ADMIN_PROJECTS,
			VIEW_PROJECTS,
			VIEW_OTHERS_PROJECTS,
			CREATE_PAYROLL
		};
	}

}
