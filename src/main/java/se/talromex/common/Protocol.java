package se.talromex.common;

/**
 * Common protocol definitions - used both by client and server
 */
public class Protocol {

   /**
    * A standard ok response
    */
   public static final String TEXT_RESPONSE_OK = "OK";

   /**
    * A standard response to a error situation
    */
   public static final String TEXT_RESPONSE_ERR = "ERR";

   /**
    * A standard response to a warning situation
    */
   public static final String TEXT_RESPONSE_WARNING = "WARN";

   /**
    * A response indicating server request to the client
    */
   public static final String TEXT_RESPONSE_SERVER_REQUEST = "REQ";

   /**
    * A response containing the name of the closest place, from the core server place collection (central store)
    */
   public static final String TEXT_RESPONSE_PLACE_NAME = "PLACE";

   /**
    * A response containing the friend nearest to the user's position
    */
   public static final String TEXT_RESPONSE_NEAREST_FRIEND = "FRIEND";

   /**
    * A response containing the POI nearest to the user's position
    */
   public static final String TEXT_RESPONSE_NEAREST_POI = "POI";

   /**
    * A response telling a location report has been successfully received and stored
    */
   public static final String TEXT_RESPONSE_CONFIRM_MARK = "CMARK";

   /**
    * A response telling a tracking report has been successfully received and stored (end of track)
    */
   public static final String TEXT_RESPONSE_CONFIRM_TRACK_END = "CTRAK";

   /**
    * A response telling a tracking report has been successfully received and stored (start of track)
    */
   public static final String TEXT_RESPONSE_CONFIRM_TRACK_START = "STRAK";

   /**
    * A response telling a message (normal or advanced) has arrived
    */
   public static final String TEXT_RESPONSE_MESSAGE = "MSG";

   /**
    * A response telling an event has arrived
    */
   public static final String TEXT_RESPONSE_EVENT = "EVENT";

   /**
    * A response telling a trigger has fired.
    */
   public static final String TEXT_RESPONSE_TRIGGER = "TRIG";

   /**
    * Missing request parameter
    */
   public static final String ERR_MISSING_PARAMETER = "Missing parameter";

   /**
    * Incorrect request parameter value
    */
   public static final String ERR_INVALID_PARAMETER_VALUE = "Invalid parameter value";

   /**
    * Missing API key
    */
   public static final String ERR_MISSING_APIKEY = "Missing API key";

   /**
    * Placeholder text for inaccessible data
    */
   public static final String INACCESIBLE_PLACEHOLDER_TEXT = "(inaccessible)";

   /**
    * No user credentials
    */
   public static final String ERR_NOUSER = "No user credentials";

   /**
    * Session expired
    */
   public static final String ERR_SESSION_EXPIRED = "Session expired";

   /**
    * Needs accepting (the license agreement)
    */
   public static final String ERR_NEED_ACCEPT_LICENSE = "Need to accept license agreement";

   /**
    * Not implemented service
    */
   public static final String ERR_NOT_IMPLEMENTED = "Not implemented";

   /**
    * Product names
    */
   public static final String PRODUCT_RESELLER = "Reseller";
   /**
    * Product names are mixed-case literals such as "StaffLedger". Matching against them is exact,
    * so case and spacing are part of the value.
    */
   public static final String PRODUCT_SUBCONTRACTOR = "Subcontractor";
   public static final String PRODUCT_START = "Start";
   public static final String PRODUCT_PLUS = "Plus";
   public static final String PRODUCT_JOBS = "Jobs";
   public static final String PRODUCT_STAFF_LEDGER = "StaffLedger";
   public static final String PRODUCT_TIME = "Time";
   public static final String PRODUCT_FMP = "FMP";

   /**
    * These error texts are full sentences rather than short codes. Changing the wording changes
    * the value that any exact-string comparison on the other side must match.
    */
   public static final String ERR_ACCESS_TOKEN_EXPIRED = "Access token expired";
   public static final String ERR_TOKEN_EXPIRED = "Token expired";
   public static final String ERR_INVALID_ACCESS_TOKEN = "Invalid access token";
   public static final String ERR_FORCE_CANCELLED = "Has been forcefully cancelled";
   public static final String ERR_ACCESS = "Access denied";
   public static final String ERR_ACCOUNT_BLOCKED = "Account blocked";
   public static final String ERR_NEED_PERMISSION = "Need permission";
   public static final String ERR_INVALID_TOKEN = "Invalid token";
   public static final String ERR_INVALID_RESPONSE_TYPE = "Invalid response type";

   /**
    * Short lowercase codes, unlike the upper-case TEXT_RESPONSE_* values above. They must stay
    * distinct from each other to be told apart.
    */
   public static final String REQ_FREQUENT_REPORTS = "frq";
   public static final String REQ_MAX_ACCURACY = "max";
   public static final String ERR_ACCURACY_TOO_POOR = "Accuracy too poor";
   public static final String MSG_NEW_CLIENT_VERSION_AVAILABLE = "New client version";

   /**
    * The values do not always match the field names. EXTENSION_SERVICE_REPORTS holds the singular
    * "Report"; the value is what gets compared.
    */
   public static final String EXTENSION_SERVICE_DISPATCH = "Dispatch";
   public static final String EXTENSION_SERVICE_LOCATION = "Location";
   public static final String EXTENSION_SERVICE_REPORTS = "Report";
   public static final String EXTENSION_SERVICE_ADMIN = "Admin";
   public static final String EXTENSION_SERVICE_ISA = "ISA";
}
