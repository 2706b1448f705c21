/*
 * Keeps one authenticated session with the server through a RestClient, sends periodic reports,
 * and holds a cache for each entity type, keyed by the entity class. Credentials, headers and
 * license acceptance are set first, and login() posts them; on success it stores the current user,
 * permissions, group permissions and extension services. Each report call (sync, idle, location)
 * adds parameters built from the dirty status and vehicle flags and the notified message id, and
 * processServerResponse clears those flags once the server accepts them. processServerResponse
 * also merges messages, stores the client configuration and calls the listeners. Caches come from
 * createCaches, from a lazy getter, or from load(), which restores them and this client's own
 * state from a directory that save() writes.
 */
package se.talromex.core.client;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;

import se.talromex.common.Formatting;
import se.talromex.core.client.cache.AchievementCache;
import se.talromex.core.client.cache.ActivityCache;
import se.talromex.core.client.cache.ArticleCache;
import se.talromex.core.client.cache.AssetCache;
import se.talromex.core.client.cache.Cache;
import se.talromex.core.client.cache.CategoryCache;
import se.talromex.core.client.cache.ContractCache;
import se.talromex.core.client.cache.CustomFormCache;
import se.talromex.core.client.cache.CustomerCache;
import se.talromex.core.client.cache.DocumentCache;
import se.talromex.core.client.cache.GroupCache;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.cache.JobOrderCache;
import se.talromex.core.client.cache.LabelCache;
import se.talromex.core.client.cache.MessageCache;
import se.talromex.core.client.cache.PhraseCache;
import se.talromex.core.client.cache.PlaceCache;
import se.talromex.core.client.cache.RouteCache;
import se.talromex.core.client.cache.UserCache;
import se.talromex.core.client.cache.VehicleCache;
import se.talromex.core.client.cache.WorkReportCache;
import se.talromex.core.client.cache.memory.AssetMemoryCache;
import se.talromex.core.client.cache.memory.CustomerMemoryCache;
import se.talromex.core.client.cache.memory.JobMemoryCache;
import se.talromex.core.client.cache.memory.JobOrderMemoryCache;
import se.talromex.core.client.cache.memory.RouteMemoryCache;
import se.talromex.core.client.cache.memory.WorkReportMemoryCache;
import se.talromex.core.client.dto.LoginResponse;
import se.talromex.core.client.dto.ServerResponse;
import se.talromex.core.client.dto.SiteInfo;
import se.talromex.core.client.entities.Achievement;
import se.talromex.core.client.entities.Activity;
import se.talromex.core.client.entities.Article;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.Category;
import se.talromex.core.client.entities.ClientApplication;
import se.talromex.core.client.entities.ClientConfiguration;
import se.talromex.core.client.entities.Contract;
import se.talromex.core.client.entities.CustomForm;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.ExtensionServiceAccount;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.GroupMembership;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.Label;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.Message;
import se.talromex.core.client.entities.Phrase;
import se.talromex.core.client.entities.Place;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.TrackLocation;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.Vehicle;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

/**
 * Report timestamps, lastResponse, the listeners and the notified-message counters are read and
 * written inside synchronized blocks on this instance.
 */
public class CoreClient {
	/**
	 * Every cache created here is built from this same RestClient, so the headers set below (API
	 * key, token, version) apply to their requests too.
	 */
	protected RestClient restClient;
	private String emailAddress;
	private String password;
	private String secret;
	private String googleEmail;
	private String googleServiceName;
	private String googleToken;
	private String clientId;
	private Integer clientVersion;
	private String acceptLicenseLocale;
	private Integer acceptLicenseVersion;
	private String vehicleName;
	/**
	 * Highest message id the user has been notified about. setNotifiedMessageId only ever raises
	 * it.
	 */
	private long notifiedMessageId = 0;
	/**
	 * Last notified id the server accepted. A report sends "notified" only while notifiedMessageId
	 * is greater than this value.
	 */
	private long lastReportedNotifiedMessageId = 0;
	/**
	 * Wall-clock milliseconds of the last report the server answered with ok, set by login,
	 * reportIdle and reportLocation.
	 */
	private long lastSuccessfulReportTimeStamp = 0;
	private long lastAttemptedReportTimeStamp = 0;
	/**
	 * Server time taken from the last report response that carried one; sync, reportIdle and
	 * reportLocation update it.
	 */
	private long lastReportServerTime = 0;
	private boolean loggedIn = false;
	/**
	 * Set to true only after fetchInitialData completes or load finds cached content. login,
	 * logout and createCaches reset it.
	 */
	private boolean initialDataReceived = false;

	private LoginResponse loginResponse;
	private ServerResponse lastResponse;
	private ClientApplication newClientApplication;
	private ClientConfiguration clientConfiguration;
	/**
	 * Dirty flags mark a local status or vehicle change that the next report must send.
	 * processServerResponse clears each one only after an ok response to a request that carried
	 * it.
	 */
	private boolean statusDirty = false;
	private boolean vehicleDirty = false;

	/**
	 * Customer, Asset, JobOrder, Job, WorkReport, Document, Route and Contract caches live only in
	 * this map; the other caches also have a typed field below.
	 */
	private HashMap<Class, Cache> caches = new HashMap<Class, Cache>();

	private MessageCache messageCache;
	private ActivityCache activityCache;
	private CategoryCache categoryCache;
	private UserCache userCache;
	private GroupCache groupCache;
	private VehicleCache vehicleCache;
	private PlaceCache placeCache;
	private AchievementCache achievementCache;
	private PhraseCache phraseCache;
	private ArticleCache articleCache;
	private LabelCache labelCache;
	private CustomFormCache customFormCache;

	protected User me;
	private SiteInfo siteInfo;
	protected List<ExtensionServiceAccount> extensionServices = new ArrayList<ExtensionServiceAccount>();
	protected List<String> permissions = new ArrayList<String>();
	protected Map<Long, List<String>> groupPermissions = new HashMap<Long, List<String>>();

	/**
	 * Enables gzip and sets the User-Agent header on the given client. No caches exist until
	 * createCaches, load or a lazy getter makes them.
	 */
	public CoreClient(String baseUri, RestClient restClient) {
		this.restClient = restClient;
		restClient.acceptGzipEncoding();

		this.restClient.addHeader("User-Agent",
				"Talromex Java CoreClient");
	}

	public CoreClient(String baseUri) {
		this(baseUri, new RestClient(baseUri));
	}

	public CoreClient(String baseUri, HttpClient client) {
		this(baseUri, new RestClient(baseUri, client));
	}

	/**
	 * The value is trimmed before it is stored as a header; null removes the header instead of
	 * sending an empty one.
	 */
	public void setApiKey(String apiKey) {
		if (apiKey != null) {
			restClient.addHeader("API-Key", apiKey.trim());
		} else {
			restClient.removeHeader("API-Key");
		}
	}

	public String getApiKey() {
		return restClient.getHeader("API-Key");
	}

	/**
	 * login, invalidateLogin, logout and processServerResponse call this with null to drop the
	 * session token, so getApiToken returning null means no token session.
	 */
	public void setApiToken(String apiToken) {
		if (apiToken != null) {
			restClient.addHeader("API-Token", apiToken.trim());
		} else {
			restClient.removeHeader("API-Token");
		}
	}

	public String getApiToken() {
		return restClient.getHeader("API-Token");
	}
	
	/**
	 * Same pattern as the API token: the value is trimmed, and null removes the X-Access-Token
	 * header.
	 */
	public void setAccessToken(String accessToken) {
		if (accessToken != null) {
			restClient.addHeader("X-Access-Token", accessToken.trim());
		} else {
			restClient.removeHeader("X-Access-Token");
		}
	}

	public String getAccessToken() {
		return restClient.getHeader("X-Access-Token");
	}

	/**
	 * Sent as a header on every later request of the shared RestClient.
	 */
	public void setApiVersion(int apiVersion) {
		restClient.addHeader("API-Version", Integer.toString(apiVersion));
	}

	/**
	 * The signature interceptor is built from the secret and the current base URI.
	 */
	public void setSecret(String secret) {
		restClient.setContentInterceptor(new AddSignatureInterceptor(secret,
				restClient.getBaseUri()));
	}

	/**
	 * Resets initialDataReceived because the new caches are empty, and replaces any caches already
	 * registered for these classes. JobOrder, Job, WorkReport, Route, Document and Contract caches
	 * are not created here; their getters create them on first use.
	 */
	public void createCaches() {
		initialDataReceived = false;
		activityCache = new ActivityCache(restClient);
		putCache(Activity.class, activityCache);
		categoryCache = new CategoryCache(restClient);
		putCache(Category.class, categoryCache);
		userCache = new UserCache(restClient);
		putCache(User.class, userCache);
		messageCache = new MessageCache(restClient);
		putCache(Message.class, messageCache);
		groupCache = new GroupCache(restClient);
		putCache(Group.class, groupCache);
		placeCache = new PlaceCache(restClient);
		putCache(Place.class, placeCache);
		vehicleCache = new VehicleCache(restClient);
		putCache(Vehicle.class, vehicleCache);
		putCache(Customer.class, new CustomerMemoryCache(restClient));
		achievementCache = new AchievementCache(restClient);
		putCache(Achievement.class, achievementCache);
		phraseCache = new PhraseCache(restClient);
		putCache(Phrase.class, phraseCache);
		articleCache = new ArticleCache(restClient);
		putCache(Article.class, articleCache);
		putCache(Asset.class, new AssetMemoryCache(restClient));
		labelCache = new LabelCache(restClient);
		putCache(Label.class, labelCache);
		customFormCache = new CustomFormCache(restClient);
		putCache(CustomForm.class, customFormCache);
	}

	/**
	 * Makes a direct (noQueue) GET and treats only HTTP 200 as valid; any other status returns
	 * false.
	 */
	public boolean validateApiKey() throws RestClientException {
		return restClient.resource("/core/apiconsumer").path("me").noQueue()
				.get().getStatus() == 200;
	}

	/**
	 * Checks a user and password with a GET and returns the server's answer without changing this
	 * client's session, token or stored credentials.
	 */
	public LoginResponse authenticate(String user, String pass)
			throws RestClientException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user", user);
		params.put("pass", pass);
		// The client id is sent as "id:version" when a version is set. For example, clientId "app"
		// with version 12 gives "app:12", and with no version just "app".
		if (clientId != null)
			params.put("client",
					clientId + (clientVersion != null ? ":" + clientVersion.toString() : ""));

		return restClient.resource("/core/auth").queryParams(params).noQueue()
				.get(LoginResponse.class);
	}

	/**
	 * The api_token parameter is left out when apiToken is null, so the server sees only the
	 * extension name and the optional client id.
	 */
	public LoginResponse authenticateForExtensionService(String extension, String apiToken) throws RestClientException {
		HashMap<String, String> params = new HashMap<String, String>();
		if(apiToken != null)
			params.put("api_token", apiToken);
		
		params.put("ext", extension);
		if (clientId != null)
			params.put("client",
					clientId + (clientVersion != null ? ":" + clientVersion.toString() : ""));

		return restClient.resource("/core/auth").queryParams(params).noQueue()
				.get(LoginResponse.class);
	}
	
	/**
	 * Stores the email and password and clears any Google token, then posts them to the token
	 * endpoint. The trimmed response body becomes the API-Token header, and the value is read back
	 * from that header.
	 */
	public String fetchApiToken(String emailAddress, String password)
			throws CoreClientException, RestClientException {
		this.emailAddress = emailAddress;
		this.password = password;
		googleToken = null;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user", emailAddress);
		if (password != null)
			params.put("pass", password);
		// A pending license acceptance is used once: it is cleared after being added here, even if
		// the request then fails.
		if (acceptLicenseVersion != null) {
			params.put("acceptLicense", Integer.toString(acceptLicenseVersion));
			params.put("acceptLicenseLocale", acceptLicenseLocale);
			acceptLicenseVersion = null;
			acceptLicenseLocale = null;
		}

		String token = restClient.resource("/core/auth").path("token").noQueue()
				.post(String.class, params).trim();
		setApiToken(token);
		return getApiToken();
	}

	/**
	 * The stored email falls back to the Google email when emailAddress is null, but the "user"
	 * parameter always gets the raw emailAddress argument. A null password keeps the password
	 * already stored.
	 */
	public String fetchApiTokenWithGoogleToken(String googleToken, String email, String emailAddress, String password)
			throws CoreClientException, RestClientException {
		this.emailAddress = emailAddress != null ? emailAddress : email;
		if(password != null)
			this.password = password;
		this.googleToken = googleToken;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", googleToken);
		params.put("email", email);
		params.put("user", emailAddress);
		if(password != null)
			params.put("pass", password);
		if (acceptLicenseVersion != null) {
			params.put("acceptLicense", Integer.toString(acceptLicenseVersion));
			params.put("acceptLicenseLocale", acceptLicenseLocale);
			acceptLicenseVersion = null;
			acceptLicenseLocale = null;
		}

		String token = restClient.resource("/core/auth").path("token").path("google").noQueue()
				.post(String.class, params).trim();
		setApiToken(token);
		return getApiToken();
	}
	
	/**
	 * Marks the session as active without a login request, for a token obtained elsewhere.
	 */
	public void setApiTokenAndLoggedIn(String apiToken) {
		setApiToken(apiToken);
		loggedIn = true;
	}
	
	/**
	 * Replaces the stored credentials with email and password and clears any Google token, so
	 * login() takes the password path.
	 */
	public LoginResponse login(String emailAddress, String password)
			throws CoreClientException, RestClientException {
		setCredentials(emailAddress, password);
		return login();
	}

	/**
	 * Replaces the stored credentials with the Google ones and clears the password.
	 */
	public LoginResponse googleLogin(String googleEmail, String googleServiceName, String googleToken)
			throws CoreClientException, RestClientException {
		setGoogleCredentials(googleEmail, googleServiceName, googleToken);
		return login();
	}
	
	/**
	 * Keeps both the password and the Google credentials. login() then sends both to the Google
	 * session endpoint.
	 */
	public LoginResponse coupleGoogleLogin(String emailAddress, String password, String googleEmail, String googleServiceName, String googleToken)
			throws CoreClientException, RestClientException {
		setCoupleGoogleCredentials(emailAddress, password, googleEmail, googleServiceName, googleToken);
		return login();
	}
	
	/**
	 * With an API token already set, no credentials are sent, because the header identifies the
	 * session. Without a token, a password, a Google token or both must be stored. The client id,
	 * a pending license acceptance and the vehicle name are added in either case. The call
	 * bypasses the request queue, and the response updates session state before it is returned.
	 */
	public LoginResponse login() throws CoreClientException,
			RestClientException {
		// Recorded before the request, so the attempt counts even when the request throws.
		synchronized (this) {
			lastAttemptedReportTimeStamp = System.currentTimeMillis();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		if (getApiToken() == null) {
			if (password != null) {
				params.put("user", emailAddress);
				params.put("pass", password);
			}
			if (googleToken != null) {
				params.put("email", googleEmail);
				params.put("service", googleServiceName);
				params.put("token", googleToken);
			}
			// Reached only without an API token; nothing has been sent yet at this point.
			if(password == null && googleToken == null)
				throw new CoreClientException("No password or authentication token has been set");
		}

		if (clientId != null)
			params.put("client",
					clientId + (clientVersion != null ? ":" + clientVersion.toString() : ""));

		if (acceptLicenseVersion != null) {
			params.put("acceptLicense", Integer.toString(acceptLicenseVersion));
			params.put("acceptLicenseLocale", acceptLicenseLocale);
			acceptLicenseVersion = null;
			acceptLicenseLocale = null;
		}
		
		if(vehicleName != null)
			params.put("vehicle", vehicleName);

		// A stored Google token switches the endpoint to /core/session/google, even when an API
		// token is already present.
		loginResponse = restClient
				.resource("/core/session" + (googleToken != null ? "/google" : "")).noQueue()
				.post(LoginResponse.class, params);
		synchronized (this) {
			if (loginResponse != null && loginResponse.ok()) {
				me = loginResponse.getMe();
				if(me != null && emailAddress == null)
					emailAddress = me.getEmailAddress();
				permissions = loginResponse.getPermissions();
				groupPermissions = loginResponse.getGroupPermissions();
				extensionServices = loginResponse.getExtensionServices();
				lastSuccessfulReportTimeStamp = System.currentTimeMillis();
				// After a combined password and Google login succeeds, the password is dropped, so
				// later logins use only the Google token.
				if(googleToken != null && password != null)
					password = null;
				loggedIn = true;
				// The server's session token replaces the API-Token header only when an API key
				// header is also set.
				if(loginResponse.getToken() != null && getApiKey() != null)
					setApiToken(loginResponse.getToken());
				
			} else {
				loggedIn = false;
				// A failed or empty response ends the session and removes the token header, so the
				// next login() must send credentials again.
				setApiToken(null);
			}
			// Reset on every outcome, so fetchInitialData has to run again after each login. The
			// response is processed with null request parameters, which leaves the dirty flags
			// untouched.
			initialDataReceived = false;
			processServerResponse(loginResponse, null);
		}
		return loginResponse;
	}

	/**
	 * Clears session state locally without contacting the server. Stored credentials are kept, so
	 * login() can run again.
	 */
	public void invalidateLogin() {
		loggedIn = false;
		initialDataReceived = false;
		setApiToken(null);
	}

	/**
	 * Both flags are cleared before the DELETE, so they stay cleared if it throws, but the token
	 * header is removed only after the request returns.
	 */
	public ServerResponse logout() throws CoreClientException,
			RestClientException {
		loggedIn = false;
		initialDataReceived = false;
		ServerResponse response = restClient.resource("/core/session").delete(
				ServerResponse.class);
		setApiToken(null);
		processServerResponse(response, null);
		return response;
	}

	/**
	 * Sends only the report parameters. Unlike reportIdle and reportLocation, it updates neither
	 * the attempted nor the successful report timestamp, only the server time.
	 */
	public ServerResponse sync() throws CoreClientException, RestClientException {
		Map<String, Object> params = buildReportRequestParams();
		ServerResponse response = restClient.resource("/core/report/sync").post(ServerResponse.class, params);
		processServerResponse(response, params);
		synchronized (this) {
			if (response != null && response.getServerTime() != null)
				lastReportServerTime = response.getServerTime();
		}
		return response;
	}
	
	/**
	 * The optional update value goes in first; the report parameters are then merged over the map.
	 */
	public ServerResponse reportIdle(Long update) throws CoreClientException,
			RestClientException {
		synchronized (this) {
			lastAttemptedReportTimeStamp = System.currentTimeMillis();
		}
		Map<String, Object> params = new HashMap<String, Object>();

		if (update != null)
			params.put("update", Long.toString(update));

		params.putAll(buildReportRequestParams());

		ServerResponse response = restClient.resource("/core/report/idle").post(
				ServerResponse.class, params);
		processServerResponse(response, params);
		synchronized (this) {
			// Only an ok response moves the successful-report time, so the gap between attempted
			// and successful times shows how long reports have been failing.
			if (response.ok())
				lastSuccessfulReportTimeStamp = System.currentTimeMillis();

			if (response.getServerTime() != null)
				lastReportServerTime = response.getServerTime();
		}
		return response;
	}

	/**
	 * Marks the status dirty, so the following sync sends it; if sync fails the flag stays set and
	 * the next report retries it.
	 */
	public ServerResponse reportStatus(Activity activity, String statusText,
			Date statusEndTime) throws CoreClientException, RestClientException {
		setStatus(activity, statusText, statusEndTime, true);
		return sync();
	}

	/**
	 * Does nothing before a user is known. The status time is always set to now. With dirty false
	 * the change stays local and is never sent by a report.
	 */
	public void setStatus(Activity activity, String statusText,
			Date statusEndTime, boolean dirty) {
		if (me != null) {
			me.setStatusActivityId(activity != null ? activity.getId() : null);
			me.setStatusText(statusText);
			me.setStatusEndTimeStamp(statusEndTime);
			me.setStatusTimeStamp(new java.util.Date());
			if (dirty)
				statusDirty = true;
		}
	}

	/**
	 * Moves the current user from the old vehicle's occupant list to the new one and merges both
	 * vehicles back into the cache. Passing null leaves the user in no vehicle, which the next
	 * report sends as -1. Does nothing while the user or the vehicle cache is missing.
	 */
	public void setVehicle(Long vehicleId) {
		if (me != null && vehicleCache != null) {
			if (me.getInVehicleId() != null) {
				Vehicle oldVehicle = vehicleCache.getVehicleById(me
						.getInVehicleId());
				if (oldVehicle != null) {
					oldVehicle.removeOccupant(me);
					vehicleCache.merge(oldVehicle);
				}
			}
			me.setInVehicleId(vehicleId);
			if (vehicleId != null) {
				Vehicle newVehicle = vehicleCache.getVehicleById(vehicleId);
				if (newVehicle != null) {
					newVehicle.addOccupant(me);
					if (vehicleCache != null)
						vehicleCache.merge(newVehicle);
				}
			}
			vehicleDirty = true;
		}
	}

	/**
	 * First updates the local memberships, so a membership is active exactly when its group id is
	 * in groupIds; memberships with a null group id are not changed. The ids are then joined with
	 * commas (for example [3, 7] becomes "3,7") and sent with queuePut, unlike the noQueue calls
	 * used for authentication.
	 */
	public void queueActiveGroupIds(List groupIds, Object primary) throws RestClientException {
		if(me != null) {
			for(GroupMembership groupMembership : me.getGroupMemberships()) {
				if(groupMembership.getGroupId() != null)
					groupMembership.setActive(groupIds.contains(groupMembership.getGroupId()));
			}
		}
		RestResource resource = restClient.resource("/core/user").path("me/active-groups");
		resource.queryParam("groups", Formatting.join(groupIds, ","));
		if(primary != null)
			resource.queryParam("primary", primary.toString());
		resource.queuePut();
	}
	
	/**
	 * Same request as queueActiveGroupIds, but with the literal "all" in place of an id list.
	 */
	public void queueAllGroupsActive(Object primary) throws RestClientException {
		if(me != null) {
			for(GroupMembership groupMembership : me.getGroupMemberships()) {
				groupMembership.setActive(true);
			}
		}
		RestResource resource = restClient.resource("/core/user").path("me/active-groups");
		resource.queryParam("groups", "all");
		if(primary != null)
			resource.queryParam("primary", primary.toString());
		resource.queuePut();
	}
	
	/**
	 * Latitude and longitude are always sent. Altitude, accuracy, speed and bearing are sent only
	 * when present, the provider only when it is not UNKNOWN, and the time only when it is above
	 * zero.
	 */
	public ServerResponse reportLocation(Location location, List<TrackLocation> trackLocations) throws RestClientException, CoreClientException {
		synchronized(this) {
			lastAttemptedReportTimeStamp = System.currentTimeMillis();
		}
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("lat", Double.toString(location.getLatitude()));
		parameters.put("lon", Double.toString(location.getLongitude()));
		if(location.hasAltitude())
			parameters.put("alt", location.getAltitude().toString());
		if(location.hasAccuracy())
			parameters.put("acc", location.getAccuracy().toString());
		if(location.hasSpeed())
			parameters.put("spd", location.getSpeed().toString());
		if(location.hasBearing())
			parameters.put("bng", location.getBearing().toString());
		if(location.getProvider() != Location.Provider.UNKNOWN)
			parameters.put("pvd", Location.providerToString(location.getProvider()));
		if(location.getTimeStamp() > 0)
			parameters.put("time", Long.toString(location.getTimeStamp()));
		
		// Each track location is one line ending in "\n"; an empty list sends an empty string,
		// while null leaves the parameter out.
		if(trackLocations != null) {
			StringBuilder sb = new StringBuilder();
			for(TrackLocation trackLocation : trackLocations) {
				sb.append(trackLocation.toListLine());
				sb.append("\n");
			}
			parameters.put("tracklocs", sb.toString());
		}
		
		// The report parameters are merged last, so on a shared key they override the location
		// values.
		parameters.putAll(buildReportRequestParams());

		ServerResponse response = restClient.resource("/core/report/location").post(ServerResponse.class, parameters);
		processServerResponse(response, parameters);
		synchronized (this) {
			if (response != null) {
				if (response.ok())
					lastSuccessfulReportTimeStamp = System.currentTimeMillis();
	
				if (response.getServerTime() != null)
					lastReportServerTime = response.getServerTime();
			}
		}
		return response;
	}
	
	/**
	 * The serializer includes only locationShared and excludes everything else, so the queued PUT
	 * carries that one field of the user. A current user must already be set.
	 */
	public void queueLocationShared(boolean locationShared) throws RestClientException {
		me.setLocationShared(locationShared);
		RestResource resource = restClient.resource("/core/user").path("me");
		resource.setJsonSerializer(new JSONSerializer().include("locationShared").exclude("*"));
		resource.queuePut(me);
	}
	
	/**
	 * Each cache is fetched only when it exists and, for several of them, only when the user has
	 * the matching permission. Any exception stops the sequence and leaves initialDataReceived
	 * unchanged, so a partial fetch never counts as complete.
	 */
	public void fetchInitialData() throws CoreClientException,
			RestClientException {
		if (activityCache != null)
			activityCache.fetch();
		if (categoryCache != null)
			categoryCache.fetch();
		if (groupCache != null)
			groupCache.fetch();
		if (vehicleCache != null)
			vehicleCache.fetchNames();
		if (userCache != null) {
			if (permissions.contains("view_other_users"))
				userCache.fetchList();
		}

		if (placeCache != null)
			placeCache.fetch();

		// The full customer list is fetched only when the known total fits within one page; for
		// example, 40 customers with a page size of 50 are fetched, but 50 or more are not.
		// Templates are fetched either way.
		if (getCache(Customer.class) != null && permissions.contains("view_customers")) {
			getCustomerCache().fetchTotalCount();
			if (getCustomerCache().getTotalCount() != null
					&& getCustomerCache().getTotalCount() < getCustomerCache()
							.getPageSize())
				getCustomerCache().fetch();
			getCustomerCache().fetchTemplates();
		}
		
		// getCache is used for the check, so an order, job or work report cache that does not
		// exist yet is not created here; only caches already registered fetch templates.
		if (getCache(JobOrder.class) != null && permissions.contains("create_orders")) {
			getJobOrderCache().fetchTemplates(false);
		}

		if (getCache(Job.class) != null && permissions.contains("create_jobs")) {
			getJobCache().fetchTemplates(false);
		}

		if (getCache(WorkReport.class) != null && permissions.contains("report_work")) {
			getWorkReportCache().fetchTemplates();
		}

		if (phraseCache != null)
			phraseCache.fetch();
		
		if(labelCache != null)
			labelCache.fetch();
		
		if (articleCache != null && permissions.contains("view_articles")) {
			articleCache.fetch();
			articleCache.fetchPriceLists();
		}
		
		// Assets follow the same rule as customers: the whole list is loaded only when the total
		// is below the page size, and asset types are always fetched.
		if(getCache(Asset.class) != null && permissions.contains("view_assets")) {
			getAssetCache().fetchTotalCount();
			if (getAssetCache().getTotalCount() != null
					&& getAssetCache().getTotalCount() < getAssetCache()
							.getPageSize())
				getAssetCache().fetch();
			getAssetCache().fetchTypes();
		}
		
		if(customFormCache != null)
			customFormCache.fetchTemplates();
		
		initialDataReceived = true;
	}
	
	/**
	 * Returns true as soon as any one checked cache has content. Customer, place, asset and custom
	 * form caches are never consulted. getCache is used so that no lazy cache is created just to
	 * be checked.
	 */
	public boolean hasInitialData() {
		if (activityCache != null && activityCache.size() > 0)
			return true;
		if (categoryCache != null && categoryCache.size() > 0)
			return true;
		if (groupCache != null && groupCache.size() > 0)
			return true;
		if (vehicleCache != null && vehicleCache.getVehicleNames().size() > 0)
			return true;
		if (userCache != null) {
			if (permissions.contains("view_other_users")) 
				if(userCache.getEmailAddresses().size() > 0)
					return true;
		}
		
		if (getCache(JobOrder.class) != null && permissions.contains("create_orders")) 
			if(getJobOrderCache().getTemplates() != null && getJobOrderCache().getTemplates().size() > 0)
				return true;
		
		if (getCache(Job.class) != null && permissions.contains("create_jobs")) 
			if(getJobCache().getTemplates() != null && getJobCache().getTemplates().size() > 0)
				return true;

		if (getCache(WorkReport.class) != null && permissions.contains("report_work")) 
			if(getWorkReportCache().getTemplates() != null && getWorkReportCache().getTemplates().size() > 0)
				return true;
		
		if (phraseCache != null && phraseCache.size() > 0)
			return true;
		if(labelCache != null && labelCache.size() > 0)
			return true;
		if (articleCache != null && articleCache.size() > 0)
			return true;
		return false;
	}
	
	/**
	 * Restores this client's own state (user, site info, extension services and permissions) from
	 * a file named after the class's simple name, then loads every registered cache from its own
	 * file. A missing directory returns 0 at once, and a missing state file is ignored.
	 */
	public int load(String cacheDirectoryName, boolean debug) {
		File cacheDirectory = new File(cacheDirectoryName);
		if (!cacheDirectory.exists())
			return 0;
		try {
			JSONDeserializer<Object> deserializer = new JSONDeserializer<Object>()
					.use("me", User.class).use("siteInfo", SiteInfo.class)
					.use("extensionServices.values",
							ExtensionServiceAccount.class);
			FileInputStream inputStream = new FileInputStream(
					cacheDirectoryName + File.separatorChar
							+ getClass().getSimpleName());
			try {
				deserializer.deserializeInto(new InputStreamReader(inputStream,
						"UTF-8"), this);
			} finally {
				inputStream.close();
			}
		} catch (IOException e) {
			// cache probably doesn't exist
		}

		// Initialize caches before loading them
		if(new File(cacheDirectoryName + File.separator + "JobOrder").exists())
			getJobOrderCache();
		if(new File(cacheDirectoryName + File.separator + "Job").exists())
			getJobCache();
		if(new File(cacheDirectoryName + File.separator + "WorkReport").exists())
			getWorkReportCache();
		if(new File(cacheDirectoryName + File.separator + "Route").exists())
			getRouteCache();

		// Counts only the caches whose load reported success; every registered cache is still
		// attempted and its size printed.
		int count = 0;
		for (Class clazz : caches.keySet()) {
			Cache c = caches.get(clazz);
			if (c.load(cacheDirectoryName + "/" + clazz.getSimpleName()))
				count++;
			System.out.println("loaded " + c.size() + " "
					+ clazz.getSimpleName());
		}

		// Loaded content counts as initial data, so a client restored from disk can work before
		// fetchInitialData runs.
		if (hasInitialData())
			initialDataReceived = true;
		return count;
	}

	/**
	 * Deletes every entry listed in the directory, or creates it, then writes this client's state
	 * and one file per registered cache. The count is the number of caches handed a save call, not
	 * the number confirmed written.
	 */
	public int save(String cacheDirectoryName, boolean debug)
			throws IOException {
		File cacheDirectory = new File(cacheDirectoryName);
		if (cacheDirectory.exists()) {
			File[] files = cacheDirectory.listFiles();
			for (File cacheFile : files) {
				cacheFile.delete();
			}
		} else
			cacheDirectory.mkdirs();

		JSONSerializer jsonSerializer = new JSONSerializer();
		FileOutputStream outputStream = new FileOutputStream(
				cacheDirectoryName + File.separatorChar
						+ getClass().getSimpleName());
		try {
			OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
			// Only the user, permissions, group permissions, extension services and site info are
			// written; every other property of this client is excluded.
			jsonSerializer.include("me.*", "permissions", "groupPermissions.*",
					"extensionServices.*", "siteInfo.*").exclude("*");
			jsonSerializer.deepSerialize(this, writer);
			writer.close();
		} finally {
			outputStream.close();
		}

		int count = 0;
		for (Class clazz : caches.keySet()) {
			Cache c = caches.get(clazz);
			c.save(cacheDirectoryName + "/" + clazz.getSimpleName());
			count++;
		}
		return count;
	}

	/**
	 * The permission and extension collections are replaced with new empty ones rather than
	 * cleared, so collections returned to callers earlier keep their old contents. Login state and
	 * credentials are not touched. Returns the number of registered caches.
	 */
	public int clearCaches() {
		me = null;
		permissions = new ArrayList<String>();
		groupPermissions = new HashMap<Long, List<String>>();
		extensionServices = new ArrayList<ExtensionServiceAccount>();

		int count = 0;
		for (Class clazz : caches.keySet()) {
			Cache cache = caches.get(clazz);
			cache.clear();
			count++;
		}
		return count;
	}

	/**
	 * Replaces the current user with the server's copy, which discards any status or vehicle set
	 * locally but not yet reported.
	 */
	public User fetchMe() throws RestClientException {
		me = restClient.resource("/core/user").path("me").json().get(User.class);
		return me;
	}

	/**
	 * JSON object keys arrive as strings and are parsed to Long; for example, "12" becomes 12L.
	 * The existing map is cleared in place, so earlier references to it see the new contents.
	 */
	public Map<Long, List<String>> fetchGroupPermissions() throws RestClientException {
		@SuppressWarnings("unchecked")
		HashMap<String, ArrayList<String>> serverMap = restClient.resource("/core/group")
				.path("permissions").json().get(HashMap.class, ArrayList.class);
		groupPermissions.clear();
		for(String key : serverMap.keySet())
			groupPermissions.put(Long.parseLong(key), serverMap.get(key));
		
		return this.groupPermissions;
	}
	
	/**
	 * Asks for one group's permissions directly and does not store them in groupPermissions.
	 */
	public List<String> fetchGroupPermissions(String groupKey) throws RestClientException {
		return restClient.resource("/core/group")
				.path(groupKey).path("member/me/permissions").json().get(ArrayList.class, String.class);
	}
	
	public void deleteAllMyTrackLocations() throws RestClientException {
		restClient.resource("/core/user").path("me/track").delete();
	}
	
	/**
	 * The map is passed to queuePut as-is and is not merged into the local user.
	 */
	public void queueUpdateMe(Map<String, Object> queryParams) throws RestClientException {
		restClient.resource("/core/user").path("me").queuePut(queryParams);
	}

	/**
	 * Replaces the whole permission list, which hasPermission and fetchInitialData then use.
	 */
	public List<String> fetchPermissions() throws RestClientException {
		permissions = restClient.resource("/core/user").path("me")
				.path("permissions").json().get(ArrayList.class, String.class);
		return permissions;
	}

	public List<ExtensionServiceAccount> fetchExtensionServices()
			throws RestClientException {
		extensionServices = restClient.resource("/core/user").path("me")
				.path("extensions").json()
				.get(ArrayList.class, ExtensionServiceAccount.class);
		return extensionServices;
	}

	public SiteInfo fetchSiteInfo() throws RestClientException {
		siteInfo = restClient.resource("/core/siteinfo").json().get(SiteInfo.class);
		return siteInfo;
	}
	
	/**
	 * Keeps the counter monotonic: with 40 stored, a call with 35 leaves 40, and a call with 45
	 * stores 45.
	 */
	public synchronized void setNotifiedMessageId(long messageId) {
		if (messageId > this.notifiedMessageId) {
			this.notifiedMessageId = messageId;
		}
	}

	public long getNotifiedMessageId() {
		return notifiedMessageId;
	}

	/**
	 * Both passwords go as query parameters of a PUT; the old one is left out when null.
	 */
	public RestResponse changePassword(String oldPassword, String newPassword)
			throws RestClientException, NoSuchAlgorithmException,
			UnsupportedEncodingException {
		RestResource resource = restClient.resource("/core/user").path(
				"me/password").queryParam("new", newPassword);
		if (oldPassword != null)
			resource.queryParam("old", oldPassword);
		return resource.put();
	}

	/**
	 * The email is used as a path segment of the POST, not as a parameter.
	 */
	public RestResponse forgotPassword(String email) throws RestClientException {
		return restClient.resource("/core/user").path("forgottenpassword")
				.path(email).post();
	}

	/**
	 * Builds the parameters every report shares. The current job, route and destination are always
	 * sent, as -1 when absent. Status and vehicle are sent only while dirty.
	 */
	protected Map<String, Object> buildReportRequestParams() {
		Map<String, Object> params = new HashMap<String, Object>();
		// The field is read once, so the comparison and the value sent use the same number even if
		// another thread raises it in between.
		long notifiedMessageIdSnapshot = notifiedMessageId;
		if (notifiedMessageIdSnapshot > lastReportedNotifiedMessageId)
			params.put("notified", Long.toString(notifiedMessageIdSnapshot));
		if (me != null) {
			if (statusDirty) {
				// The status has the form "activityId:text"; for example, activity 5 with text
				// "Lunch" gives "5:Lunch", no activity gives "Lunch", and activity 5 with no text
				// gives "5:".
				String prefix = me.getStatusActivityId() != null ? me
						.getStatusActivityId() + ":" : "";
				params.put("status",
						me.getStatusText() != null ? prefix
								+ me.getStatusText() : prefix);
				// Timestamps are sent as epoch milliseconds.
				if (me.getStatusTimeStamp() != null)
					params.put("statusTime", Long.toString(me
							.getStatusTimeStamp().getTime()));
				if (me.getStatusEndTimeStamp() != null)
					params.put("statusEnd", Long.toString(me
							.getStatusEndTimeStamp().getTime()));
			}
			params.put("currentJob",
					me.getCurrentJobId() != null ? me.getCurrentJobId() : -1);
			params.put("currentRoute",
					me.getCurrentRouteId() != null ? me.getCurrentRouteId() : -1);
			params.put("currentDestination",
					(me.getCurrentDestination() != null) && (me.getCurrentDestination().getId() != null) ? me.getCurrentDestination().getId() : -1);
			if (vehicleDirty)
				params.put("vehicle",
						me.getInVehicleId() != null ? me.getInVehicleId() : -1);
		}
		return params;
	}

	/**
	 * Applies a server response to local state. requestParams is the map the request sent, or null
	 * for login and logout; the dirty flags are cleared only from a non-null map. A null response
	 * is still stored as the last response.
	 */
	protected void processServerResponse(ServerResponse response,
			Map<String, Object> requestParams) {
		if (response != null) {
			// Only this exact failure message ends the session locally; other failures leave login
			// state and the token as they are.
			if (!response.ok()
					&& "No user credentials".equals(response.getMessage())) {
				loggedIn = false;
				setApiToken(null);
			}
			if (response.getMessages() != null && messageCache != null)
				messageCache.merge(response.getMessages());
			if (response.getNewClient() != null)
				this.newClientApplication = response.getNewClient();
			if (response.getClientConfiguration() != null) {
				// The listener is called while this instance is locked, so it runs before any
				// other synchronized method of this client can proceed.
				synchronized (this) {
					clientConfiguration = response.getClientConfiguration();
					if (clientConfigurationUpdateListener != null)
						clientConfigurationUpdateListener.onClientConfigurationUpdate(clientConfiguration);
				}
			}

			if (response.getEvents() != null) {
				synchronized (this) {
					if(eventListener != null)
						eventListener.onEventsReceived(response.getEvents());
				}
			}

			// A flag is cleared only when this request actually carried its key and the server
			// answered ok, so a failed report sends the status or vehicle again next time.
			if (response.ok() && requestParams != null) {
				if (requestParams.containsKey("status"))
					statusDirty = false;
				if (requestParams.containsKey("vehicle"))
					vehicleDirty = false;
			}
			// After an ok response, the current notified id counts as reported and stops being
			// sent until it rises again.
			synchronized (this) {
				if (response.ok() && notifiedMessageId > lastReportedNotifiedMessageId)
					lastReportedNotifiedMessageId = notifiedMessageId;
			}
		}
		synchronized (this) {
			lastResponse = response;
		}
	}

	public String getServiceUri() {
		return restClient.getBaseUri();
	}

	public String getFrontendUri() {
		String baseUri = restClient.getBaseUri();
		if(baseUri.matches("http://.*:8080"))
			return baseUri.replace(":8080", ":8888");
		else if(baseUri.matches("https://.*\\.talromex\\.net"))
			return baseUri.replace("https://", "https://web.");
		return baseUri;
	}
	
	// Listeners
	private ClientConfigurationUpdateListener clientConfigurationUpdateListener;
	
	public synchronized void setClientConfigurationUpdateListener(
			ClientConfigurationUpdateListener clientConfigurationUpdateListener) {
		this.clientConfigurationUpdateListener = clientConfigurationUpdateListener;
	}
	
	/**
	 * Receives the events that a server response carries.
	 */
	public interface EventListener {
		void onEventsReceived(List<Object> events);
	}

	/**
	 * Called from processServerResponse whenever a response carries events, while this instance is
	 * locked.
	 */
	private EventListener eventListener;
	public synchronized void setEventListener(EventListener eventListener) {
		this.eventListener = eventListener;
	}
	
	// Caches
	public ActivityCache getActivityCache() {
		return activityCache;
	}

	public CategoryCache getCategoryCache() {
		return categoryCache;
	}

	public UserCache getUserCache() {
		return userCache;
	}

	public VehicleCache getVehicleCache() {
		return vehicleCache;
	}

	/**
	 * Null until createCaches or load has registered a customer cache; this getter does not create
	 * one.
	 */
	public CustomerCache getCustomerCache() {
		return (CustomerCache) getCache(Customer.class);
	}

	public AchievementCache getAchievementCache() {
		return achievementCache;
	}
	
	public PhraseCache getPhraseCache() {
		return phraseCache;
	}
	
	public ArticleCache getArticleCache() {
		return articleCache;
	}
	
	/**
	 * Null until createCaches has registered an asset cache; this getter does not create one.
	 */
	public AssetCache getAssetCache() {
		return (AssetCache) getCache(Asset.class);
	}

	public LabelCache getLabelCache() {
		return labelCache;
	}
	
	public CustomFormCache getCustomFormCache() {
		return customFormCache;
	}
	
	public User getMe() {
		return me;
	}

	@SuppressWarnings("unused")
	private void setMe(User me) {
		this.me = me;
	}

	public MessageCache getMessageCache() {
		return messageCache;
	}

	public GroupCache getGroupCache() {
		return groupCache;
	}

	/**
	 * Returns null for a class with no registered cache; the typed getters for lazy caches create
	 * one instead.
	 */
	public Cache getCache(Class clazz) {
		return caches.get(clazz);
	}

	/**
	 * Replaces any cache already registered for the class. Only registered caches take part in
	 * load, save and clearCaches.
	 */
	public void putCache(Class clazz, Cache cache) {
		caches.put(clazz, cache);
	}

	public List<ExtensionServiceAccount> getExtensionServices() {
		return extensionServices;
	}

	@SuppressWarnings("unused")
	private void setExtensionServices(
			List<ExtensionServiceAccount> extensionServices) {
		this.extensionServices = extensionServices;
	}

	/**
	 * Returns the first service whose name equals the argument, or null when the name is null or
	 * nothing matches.
	 */
	public ExtensionServiceAccount getExtensionServiceByName(String name) {
		if (name == null)
			return null;
		for (ExtensionServiceAccount extensionService : extensionServices) {
			if (name.equals(extensionService.getName()))
				return extensionService;
		}
		return null;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	/**
	 * Clears the Google token, so login() uses the password path and the non-Google endpoint.
	 */
	public void setCredentials(String emailAddress, String password) {
		this.emailAddress = emailAddress;
		this.password = password;
		googleToken = null;
	}

	public void setGoogleCredentials(String googleEmail, String googleServiceName, String googleToken) {
		this.googleEmail = googleEmail;
		this.googleServiceName = googleServiceName;
		this.googleToken = googleToken;
		password = null;
	}
	
	/**
	 * Sets both credential kinds at once. login() then sends user, password and Google token
	 * together and drops the password after success.
	 */
	public void setCoupleGoogleCredentials(String emailAddress, String password, String googleEmail, String googleServiceName, String googleToken) {
		this.emailAddress = emailAddress;
		this.password = password;
		this.googleEmail = googleEmail;
		this.googleServiceName = googleServiceName;
		this.googleToken = googleToken;
	}
	
	/**
	 * The email addresses and the Google service name are kept; only the secrets are cleared.
	 */
	public void clearCredentials() {
		googleToken = null;
		password = null;
	}
	
	/**
	 * True when either a complete password pair or a complete Google triple is stored.
	 */
	public boolean hasCredentials() {
		return (emailAddress != null && password != null) || (googleEmail != null && googleServiceName != null && googleToken != null);
	}
	
	/**
	 * The password takes precedence: the email address is returned while a password is stored,
	 * otherwise the Google email.
	 */
	public String getCredentialsName() {
		if(password != null)
			return emailAddress;
		else
			return googleEmail;
	}
	
	public synchronized ServerResponse getResponse() {
		return lastResponse;
	}

	public synchronized long getLastAttemptedReportTimeStamp() {
		return lastAttemptedReportTimeStamp;
	}

	public synchronized long getLastRequestTimeStamp() {
		return restClient.getLastRequestTime();
	}

	public synchronized long getLastResponseTimeStamp() {
		return restClient.getLastResponseTime();
	}

	public synchronized long getLastSuccessfulReportTimeStamp() {
		return lastSuccessfulReportTimeStamp;
	}

	public synchronized long getLastReportServerTime() {
		return lastReportServerTime;
	}

	public synchronized boolean isInitialDataReceived() {
		return initialDataReceived;
	}

	public synchronized boolean isLoggedIn() {
		return loggedIn;
	}
	
	/**
	 * The last login response carries a license version when acceptance is needed. Setting the
	 * accept version and locale below makes the next login or token request send them once.
	 */
	public boolean isLicenseAcceptNeeded() {
		return loginResponse != null && loginResponse.getLicenseVersion() != null;
	}

	public Integer getLicenseVersion() {
		return loginResponse != null ? loginResponse.getLicenseVersion() : null;
	}

	public String getAcceptLicenseLocale() {
		return acceptLicenseLocale;
	}

	public void setAcceptLicenseLocale(String acceptLicenseLocale) {
		this.acceptLicenseLocale = acceptLicenseLocale;
	}

	public Integer getAcceptLicenseVersion() {
		return acceptLicenseVersion;
	}

	public void setAcceptLicenseVersion(Integer acceptLicenseVersion) {
		this.acceptLicenseVersion = acceptLicenseVersion;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setClientVersion(Integer clientVersion) {
		this.clientVersion = clientVersion;
	}
	
	/**
	 * The new client application is stored from a server response and never cleared here, so this
	 * stays true once set.
	 */
	public boolean isNewClientVersionAvailable() {
		return newClientApplication != null;
	}

	public ClientApplication getNewClientApplication() {
		return newClientApplication;
	}

	public ClientConfiguration getClientConfiguration() {
		return clientConfiguration;
	}

	public PlaceCache getPlaceCache() {
		return placeCache;
	}

	/**
	 * Created on first call with this client rather than the RestClient. createCaches does not
	 * create it, and load creates it only when a saved file exists.
	 */
	public JobOrderCache getJobOrderCache() {
		JobOrderCache jobOrderCache = (JobOrderCache) getCache(JobOrder.class);
		if(jobOrderCache == null) {
			jobOrderCache = new JobOrderMemoryCache(this);
			putCache(JobOrder.class, jobOrderCache);
		}
		return jobOrderCache;
	}

	public JobCache getJobCache() {
		JobCache jobCache = (JobCache) getCache(Job.class);
		if(jobCache == null) {
			jobCache = new JobMemoryCache(this);
			putCache(Job.class, jobCache);
		}
		return jobCache;
	}

	public WorkReportCache getWorkReportCache() {
		WorkReportCache workReportCache = (WorkReportCache) getCache(WorkReport.class);
		if(workReportCache == null) {
			workReportCache = new WorkReportMemoryCache(this);
			putCache(WorkReport.class, workReportCache);
		}
		return workReportCache;
	}

	/**
	 * Created on first call with the shared RestClient, and only by this getter.
	 */
	public DocumentCache getDocumentCache() {
		DocumentCache cache = (DocumentCache) getCache(Document.class);
		if(cache == null) {
			cache = new DocumentCache(restClient);
			putCache(Document.class, cache);
		}
		return cache;
	}
	
	public RouteCache getRouteCache() {
		RouteCache cache = (RouteCache) getCache(Route.class);
		if(cache == null) {
			cache = new RouteMemoryCache(this);
			putCache(Route.class, cache);
		}
		return cache;
	}
	
	public ContractCache getContractCache() {
		ContractCache cache = (ContractCache) getCache(Contract.class);
		if(cache == null) {
			cache = new ContractCache(restClient);
			putCache(Contract.class, cache);
		}
		return cache;
	}
	

	public List<String> getPermissions() {
		return permissions;
	}

	private void setPermissions(List<String> permissions) {
		this.permissions = permissions;
	}

	public Map<Long, List<String>> getGroupPermissions() {
		return groupPermissions;
	}

	private void setGroupPermissions(Map<Long, List<String>> groupPermissions) {
		this.groupPermissions = groupPermissions;
	}
	
	/**
	 * A null permission list counts as having no permissions.
	 */
	public boolean hasPermission(String permission) {
		return permissions != null && permissions.contains(permission);
	}

	public List<String> getGroupPermissions(Long groupId) {
		return groupPermissions.get(groupId);
	}
	
	/**
	 * A group with no permission entry counts as having none.
	 */
	public boolean hasGroupPermission(Long groupId, String permission) {
		if(groupId == null || groupPermissions == null || groupPermissions.get(groupId) == null)
			return false;
		return groupPermissions.get(groupId).contains(permission);
	}

	/**
	 * True when any single group grants the permission.
	 */
	public boolean hasPermissionInAnyGroup(String permission) {
		if(groupPermissions == null)
			return false;
		for(Map.Entry<Long, List<String>> pair : groupPermissions.entrySet()){
			if(pair.getValue().contains(permission)) return true;
		}
		return false;
	}
	
	/**
	 * Checks the group and each descendant that groupCache returns, stopping at the first one that
	 * grants the permission. The group cache must exist.
	 */
	public boolean hasPermissionInGroupOrDescendant(Long groupId, String permission) {
		if(groupId == null)
			return false;
		
		for(Long id : groupCache.getGroupAndDescendants(groupId)) {
			if(hasGroupPermission(id, permission))
				return true;
		}
		return false;
	}

	/**
	 * Returns false when the group is not cached or has no feature list.
	 */
	public boolean groupHasFeature(Long groupId, String feature) {
		if(groupId != null && feature != null && groupCache != null) {
			Group group = groupCache.getGroupById(groupId);
			if(group != null && group.getFeatures() != null)
				return group.getFeatures().contains(feature);
		}
		return false;
	}
	
	/**
	 * Null when there is no current user, no primary group id, no group cache, or the group is not
	 * cached.
	 */
	public Group getPrimaryGroup() {
		if(me != null && me.getPrimaryGroupId() != null && getGroupCache() != null) {
			return getGroupCache().getGroupById(me.getPrimaryGroupId());
		}
		return null;
	}
	
	public boolean primaryGroupHasConfiguration(String configuration) {
		Group primaryGroup = getPrimaryGroup();
		return primaryGroup != null && primaryGroup.configured(configuration);
	}
	
	/**
	 * True only when the current user has at least one extension service and every one of them is
	 * in its trial period; no services gives false.
	 */
	public boolean isTrialPeriod() {
		if(me != null && me.getExtensionServices() != null && !me.getExtensionServices().isEmpty()) {
			for(ExtensionServiceAccount extensionServiceAccount : me.getExtensionServices())
				if(!extensionServiceAccount.isTrialPeriod())
					return false;
			return true;
		}
		return false;
	}
	
	/**
	 * True only when every extension service of the current user has an expiry at or before now.
	 * One service with no expiry, or with an expiry still in the future, makes the result false,
	 * as does having no services.
	 */
	public boolean isAccountExpired() {
		if(me != null && me.getExtensionServices() != null && !me.getExtensionServices().isEmpty()) {
			for(ExtensionServiceAccount extensionServiceAccount : me.getExtensionServices())
				if(extensionServiceAccount.getExpires() == null || extensionServiceAccount.getExpires().getTime() > System.currentTimeMillis())
					return false;
			return true;
		}
		return false;
	}
	
	public boolean isStatusDirty() {
		return statusDirty;
	}

	public RestClient getRestClient() {
		return restClient;
	}

	public String getGoogleEmail() {
		return googleEmail;
	}

	public String getGoogleServiceName() {
		return googleServiceName;
	}

	public String getGoogleToken() {
		return googleToken;
	}

	/**
	 * Compares the last login response's message against this exact text.
	 */
	public boolean isAccountBlocked() {
		return loginResponse != null && loginResponse.getMessage() != null && loginResponse.getMessage().equals("Account blocked");
	}

	public SiteInfo getSiteInfo() {
		return siteInfo;
	}
	
	private void setSiteInfo(SiteInfo siteInfo) {
		this.siteInfo = siteInfo;
	}

	public LoginResponse getLoginResponse() {
		return loginResponse;
	}

	public String getVehicleName() {
		return vehicleName;
	}

	public void setVehicleName(String vehicleName) {
		this.vehicleName = vehicleName;
	}

	
}
