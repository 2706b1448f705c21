/*
 * Shared string constants for addressing the server: '#'-prefixed fragments that name client-side
 * pages, and "/core/..." paths of REST services. The paths are appended to a base URI; when
 * AddSignatureInterceptor signs such a request it drops the first segment after the base, so the
 * signature covers only what follows "/core".
 */
package se.talromex.core.client;

/**
 * URL paths
 */
public class UrlPaths {

   /**
    * Fragments begin with '#', which a URI keeps on the client side, so these select views inside
    * the web client instead of server paths; eula is the only one without a Page suffix.
    */
   public static final String packingListPage = "#packinglist";
   public static final String invitationsPage = "#invitations";
   public static final String myAccountPage = "#users/me";
   public static final String billingPage = "#billing";
   public static final String createAccountsPage = "#createaccounts";
   public static final String setupGuidePage = "#setup";
   public static final String eula = "#eula";

   /**
    * Every service path here begins with /core, the root segment that signing strips; for example
    * userService plus "/5" is signed as "/user/5".
    */
   public final static String userService = "/core/user";
   public final static String documentService = "/core/document";
   public final static String placeService = "/core/place";
   public final static String groupService = "/core/group";
   public final static String categoryService = "/core/category";
   public final static String labelService = "/core/label";
   public final static String deviceService = "/core/device";
   public final static String contactService = "/core/contact";
   public final static String crashReport = "/core/crashreport";
   public final static String authenticationService = "/core/auth";
   public final static String sessionService = "/core/session";
   public final static String gcmService = "/core/gcm";
   public final static String trackService = "/core/track";
   /**
    * These report paths have an extra segment, so a location report is signed as
    * "/report/location" rather than a single-segment path.
    */
   public final static String reportLocation = "/core/report/location";
   public final static String reportIdle = "/core/report/idle";
   public final static String reportSync = "/core/report/sync";
   public final static String inviteService = "/core/invite";
   public final static String messageService = "/core/message";
   public final static String activityService = "/core/activity";
   public final static String achievementService = "/core/achievement";
   public final static String apiConsumerService = "/core/apiconsumer";
   public final static String customerService = "/core/customer";
   public final static String articleService = "/core/article";
   public final static String assetService = "/core/asset";
   /**
    * Field name and path differ here: jobOrderService addresses the order segment, while
    * jobService just below uses job.
    */
   public final static String jobOrderService = "/core/order";
   public final static String jobService = "/core/job";
   public final static String reservationService = "/core/reservation";
   public final static String vehicleService = "/core/vehicle";
   public final static String phraseService = "/core/phrase";
   public final static String siteInfoService = "/core/siteinfo";
   public final static String workReportService = "/core/workreport";
   public final static String announcementService = "/core/announcement";
   public final static String statsService = "/core/stats";
   public final static String priceService = "/core/price";
   public final static String routeService = "/core/route";
   public final static String customFormService = "/core/form";
   public final static String webhookService = "/core/webhook";
   public final static String timeBankService = "/core/timebank";
   public final static String contractService = "/core/contract";
   public final static String projectService = "/core/project";
}
