package se.talromex.common;

/**
 * A collection of all known permissions.
 */
public class Permissions {

   // Regular user permissions
   public static final String LOCATION = "location"; // Can track, send and receive location reports
   /**
    * Each value is the lower-case snake_case form of its field name. This file groups permissions
    * into user, admin, system administrator, partner and invisible tiers. Those groups are only
    * headings; allPermissions() returns every tier together in one array.
    */
   public static final String GEOFENCE = "geofence"; // Can use location triggers
   public static final String VIEW_MAP = "view_map"; // Can view the client map
   public static final String VIEW_OTHER_USERS = "view_other_users"; // Can view other users (and other users' location)
   public static final String VIEW_VEHICLES = "view_vehicles"; // Can view vehicle list and position
   public static final String VIEW_CUSTOMERS = "view_customers"; // Can view own customers
   public static final String VIEW_ARTICLES = "view_articles"; // Can view articles
   public static final String VIEW_ASSETS = "view_assets"; // Can view assets
   public static final String VIEW_ORDERS = "view_orders"; // Can view orders
   public static final String CREATE_ORDERS = "create_orders"; // Can create orders
   public static final String RECURRING_ORDERS = "recurring_orders"; // Can create recurring orders
   public static final String VIEW_JOBS = "view_jobs"; // Can view jobs
   public static final String CREATE_JOBS = "create_jobs"; // Can create jobs
   public static final String VIEW_RESERVATIONS = "view_reservations"; // Can view reservations
   public static final String CREATE_RESERVATIONS = "create_reservations"; // Can create reservations
   public static final String REPORT_WORK = "report_work"; // Can report work
   public static final String REPORT_ABSENCE = "report_absence"; // Can report absence
   public static final String MULTIPLE_REPORTS = "multiple_reports"; // Can create multiple reports in one session
   public static final String INVOICING = "invoicing"; // Can create invoices and make payments, get payment reports.
   public static final String STAGED_INVOICING = "staged_invoicing"; // Can handle invoicing in all stages
   public static final String VIEW_STATISTICS = "view_statistics"; // View statistics
   public static final String RECEIVE_MESSAGES = "receive_messages"; // Can receive messages and alerts
   public static final String SEND_MESSAGES = "send_messages"; // Can send messages
   public static final String CREATE_GROUP = "create_group"; // Can create new user groups
   public static final String CREATE_PUBLIC_GROUP = "create_public_group"; // Can create public groups
   public static final String SEND_INVITATION_EMAIL = "send_invitation_email"; // Can send invitations by email
   public static final String PERMANENT_API_TOKEN = "permanent_api_token"; // Can receive permanent tokens for API
   public static final String UPLOAD_DOCUMENTS = "upload_documents"; // Can upload documents
   public static final String DOWNLOAD_DOCUMENTS = "download_documents"; // Can download documents
   public static final String SIGNATURE = "signature"; // Can use signature service
   public static final String CALENDAR = "calendar"; // Can view calendar
   public static final String SCHEDULER = "scheduler"; // Can use scheduler
   public static final String VIEW_ROUTES = "view_routes"; // Can view predefined routes
   public static final String ROUTING = "routing"; // Can go routing
   public static final String CREATE_ROUTES = "create_routes"; // Can create predefined routes
   public static final String VIEW_FORMS = "view_forms"; // Can view custom forms
   public static final String CREATE_FORMS = "create_forms"; // Can create custom forms
   public static final String USE_TRIP_LOG = "use_trip_log"; // Can use trip log (includes fuel)
   public static final String ADMIN_TRIP_LOG = "admin_trip_log"; // Can admin trip log
   public static final String ADVANCED_PRICING = "advanced_pricing"; // Can use advanced customer pricing
   public static final String VIEW_THINGS = "view_things"; // Can view things
   public static final String STAFF_LEDGER = "staff_ledger"; // Can use staff ledger
   public static final String VIEW_TIME_BANKS = "view_time_banks"; // Can view time banks
   public static final String ADMIN_TIME_BANKS = "admin_time_banks"; // Can admin time banks
   public static final String VIEW_CONTRACTS = "view_contracts"; // Can view contracts
   public static final String VIEW_EXPENSES = "view_expenses"; // Can view expenses
   public static final String VIEW_PROJECTS = "view_projects"; // Can view projects
   public static final String CREATE_CONTRACTS = "create_contracts"; // Can create contracts
   public static final String CREATE_PROJECTS = "create_projects"; // Can create projects
   public static final String CREATE_PAYROLL = "create_payroll"; // Can create payroll
   public static final String SHARE = "share"; // Can use share function
   public static final String ATTEST = "attest"; // Can perform attests
   public static final String PRICE_LISTS = "price_lists"; // Can use price lists
   public static final String MULTIPLE_CURRENCIES = "multiple_currencies"; // Can use multiple currencies
   public static final String VIEW_LOG = "view_log"; // Can view (limited but multi-source) log

   // Admin permissions
   public static final String MULTIPLE_GROUPS = "multiple_groups"; // Can manage multiple groups
   /**
    * ACCOUNTING sits in the admin block here but in allPermissions() it is listed before
    * MULTIPLE_GROUPS. The array keeps its own order, independent of these headings.
    */
   public static final String ACCOUNTING = "accounting"; // Can create accounting reports
   public static final String ADMIN_USERS = "admin_users"; // Can manage users
   public static final String ADMIN_ACTIVITIES = "admin_activities"; // Can manage activities
   public static final String ADMIN_CATEGORIES = "admin_categories"; // Can manage categories
   public static final String ADMIN_CUSTOMERS = "admin_customers"; // Can manage customers
   public static final String ADMIN_CLIENT_CONFIGURATION = "admin_client_configuration"; // Can edit client
                                                                                       // configuration
   public static final String CREATE_USER = "create_user"; // Can add user
   public static final String ASSIGN_CLIENT_CONFIGURATION = "assign_client_configuration"; // Can assign client
                                                                                           // configuration to user(s)
   public static final String ASSIGN_ROLES = "assign_roles"; // Can assign roles to user(s)
   public static final String ASSIGN_EXTENSION_SERVICES = "assign_extension_services"; // Can assign extension
                                                                                       // services to user(s)
   public static final String EDIT_ALL_DATA = "edit_all_data"; // Can edit essentially all data
   public static final String VIEW_ALL_DATA = "view_all_data"; // Can view all data
   public static final String IMPERSONATE = "impersonate"; // Can impersonate another user

   // System administrator permissions
   public static final String SEND_MESSAGE_TO_ALL = "send_message_to_all"; // A very powerful message can be sent to all
                                                                           // users
   public static final String ALTER_STATISTICS = "alter_statistics"; // Drastic statistics alterations are possible
   public static final String RUN_MAINTENANCE = "run_maintenance"; // Can run maintenance
   public static final String ADMIN_CLIENT_APPLICATIONS = "admin_client_applications"; // Can manage client
                                                                                       // applications
   public static final String ADMIN_ROLES = "admin_roles"; // Can manage roles
   /**
    * The field name and its value differ: the value has an underscore between "extension" and
    * "services". Code that compares permissions sees only the string value.
    */
   public static final String ADMIN_EXTENSIONSERVICES = "admin_extension_services"; // Can manage extension services
   public static final String ADMIN_API_CONSUMERS = "admin_api_consumers"; // Can Manage API consumers
   public static final String VIEW_CRASH_REPORTS = "view_crash_reports"; // Can view crash reports
   public static final String DELETE_GROUPS = "delete_groups"; // Can delete groups
   public static final String TESTING = "testing"; // Can use functions/menu options for testing only
   public static final String THINGS_ADMIN = "things_admin"; // Can administrate things

   // Partner permissions for integration
   public static final String SCANIA_FMP = "scania_fmp";
   /**
    * Partner integration permissions are also returned by allPermissions(), so they appear
    * alongside ordinary permissions in that list.
    */
   public static final String SCANIA_SEIP = "scania_seip";

   // Invisible permissions
   public static final String CREATE_EXTERNAL_RESOURCE = "create_external_resource";

   /**
    * Get a list of all permissions
    * 
    * @return permissions as array
    */
   public static String[] allPermissions() {
      // Builds a new array on every call, so callers may modify or sort the result without
      // affecting later calls. Order is not declaration order; for example, ROUTING comes before
      // VIEW_ROUTES. Any permission constant added to this class must also be added here or it
      // will not be listed.
      return new String[] { LOCATION, GEOFENCE,
            VIEW_MAP, VIEW_OTHER_USERS, VIEW_VEHICLES, VIEW_CUSTOMERS, VIEW_ARTICLES, VIEW_ASSETS,
            VIEW_ORDERS, CREATE_ORDERS, RECURRING_ORDERS, VIEW_JOBS, CREATE_JOBS,
            VIEW_RESERVATIONS, CREATE_RESERVATIONS, REPORT_WORK, REPORT_ABSENCE, MULTIPLE_REPORTS,
            INVOICING, STAGED_INVOICING, VIEW_STATISTICS, RECEIVE_MESSAGES, SEND_MESSAGES,
            CREATE_GROUP, CREATE_PUBLIC_GROUP, SEND_INVITATION_EMAIL, PERMANENT_API_TOKEN,
            UPLOAD_DOCUMENTS, DOWNLOAD_DOCUMENTS, SIGNATURE, CALENDAR, SCHEDULER,
            ROUTING, VIEW_ROUTES, CREATE_ROUTES, VIEW_FORMS, CREATE_FORMS, USE_TRIP_LOG, ADMIN_TRIP_LOG, ADVANCED_PRICING,
            VIEW_THINGS, STAFF_LEDGER, VIEW_TIME_BANKS, ADMIN_TIME_BANKS, VIEW_CONTRACTS, VIEW_EXPENSES, CREATE_CONTRACTS, SHARE, ATTEST,
            PRICE_LISTS, MULTIPLE_CURRENCIES, ACCOUNTING, MULTIPLE_GROUPS,
            ADMIN_USERS, ADMIN_ACTIVITIES, ADMIN_CATEGORIES, ADMIN_CUSTOMERS,
            ADMIN_CLIENT_CONFIGURATION, CREATE_USER, ASSIGN_CLIENT_CONFIGURATION, ASSIGN_ROLES, ASSIGN_EXTENSION_SERVICES,
            VIEW_ALL_DATA, EDIT_ALL_DATA, IMPERSONATE,
            SEND_MESSAGE_TO_ALL, ALTER_STATISTICS, RUN_MAINTENANCE, EDIT_CONFIGURATION, ADMIN_CLIENT_APPLICATIONS, ADMIN_ROLES, ADMIN_EXTENSIONSERVICES, ADMIN_API_CONSUMERS, VIEW_CRASH_REPORTS, VIEW_LOG,
            DELETE_GROUPS, TESTING, THINGS_ADMIN,
            SCANIA_FMP, SCANIA_SEIP,
            CREATE_EXTERNAL_RESOURCE, VIEW_PROJECTS, CREATE_PROJECTS, CREATE_PAYROLL };
   }

   /**
    * Declared after allPermissions() but still usable there: a static final String with a literal
    * value is a compile-time constant and is visible throughout the class. Moving it changes
    * nothing.
    */
   public static final String EDIT_CONFIGURATION = "edit_configuration"; // Can edit client configuration

}
