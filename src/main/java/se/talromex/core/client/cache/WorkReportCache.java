/*
 * Keeps a local cache of work reports in step with a REST service under /core/workreport, and
 * offers static helpers for callers that hold only a RestClient. fetch builds a date window from
 * fromDays and toDays plus the include flags. It either replaces the cache or merges a delta newer
 * than lastModified, then advances lastModified to the newest report seen. Save, attest and
 * publish calls send the request and then merge the result, or a locally patched copy, into the
 * cache. Subclasses supply template storage and clear(), while the static date helpers feed
 * sumStatsForReports.
 */
package se.talromex.core.client.cache;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import se.talromex.common.WorkReportType;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;

/**
 * Instance methods share restClient and the filter fields, so setters such as setFromDays or
 * setListType only take effect on the next fetch call.
 */
public abstract class WorkReportCache extends GenericPersistentCache<WorkReport> {

	/**
	 * Only MY_REPORTS and ALL_REPORTS map to a URL in fetchWorkReports; any other value makes it
	 * return null, and fetch then leaves the cache untouched.
	 */
	public enum WorkReportList {
		MY_REPORTS, ALL_REPORTS, USER, GROUP, CUSTOMER, PROJECT, LABEL, ORDERED_BY_ME, ASSIGNED_TO_ME;
	}

	/**
	 * Per-period sums filled by sumStatsForReports, in whatever unit WorkReport.totalDuration
	 * returns; the duration fields include absence, and the invoiced fields never do.
	 */
	public static class WorkStats {
		public int absenceThisMonth;
		public int absenceThisWeek;
		public int absenceToday;
		public int durationThisMonth;
		public int durationThisWeek;
		public int durationToday;
		public int invoicedDurationThisMonth;
		public int invoicedDurationThisWeek;
		public int invoicedDurationToday;
	};

	/**
	 * Serializer for full saves: drops class metadata and the listed identifier and creation
	 * fields, so they are not sent in the PUT body.
	 */
	private static JSONSerializer jsonSerializer = new JSONSerializer().exclude("*.class");
	static {
		jsonSerializer.exclude("id", "creatorId", "creationTimeStamp", "jobId", "assetId", "customerId",
				"customerProjectId");
	}

	/**
	 * Including description and then excluding "*" leaves description as the only serialized
	 * property, for partial saves through queueSaveDescription.
	 */
	private static JSONSerializer descriptionSerializer = new JSONSerializer().exclude("*.class").include("description").exclude("*");

	/**
	 * Same pattern as descriptionSerializer, keeping only items and everything nested under items.
	 */
	private static JSONSerializer itemsSerializer = new JSONSerializer().exclude("*.class").include("items", "items.*").exclude("*");

	/**
	 * Zero means templates were never fetched; getTemplatesAge relies on this.
	 */
	private long templatesFetchTime = 0;

	/**
	 * Newest WorkReport.getLastModified seen across fetches; a partial fetch sends it as the
	 * "modified" query parameter to ask only for changes.
	 */
	protected Date lastModified;
	/**
	 * Days back from today's midnight for the window start; null makes the start the current
	 * instant instead.
	 */
	Integer fromDays = 60;
	/**
	 * Null leaves the window open-ended; otherwise it is days ahead, and the end is the midnight
	 * after that day.
	 */
	Integer toDays = null;
	/**
	 * Each true flag adds its query parameter with an empty value; a false flag omits it.
	 */
	private boolean includeInvoiced = true;
	private boolean includeClosed = true;
	private boolean includeAttested = true;
	private boolean includeCurrent = true;
	private WorkReportList listType = WorkReportList.ALL_REPORTS;

	private CoreClient coreClient;
	private RestClient restClient;

	public WorkReportCache(CoreClient coreClient) {
		this.coreClient = coreClient;
		this.restClient = coreClient.getRestClient();
	}

	/*
	 * Common functionality
	 */

	public List<WorkReport> fetch() throws RestClientException {
		return fetch(false);
	}

	@Override
	public List refresh() throws RestClientException {
		return fetch(true);
	}

	/**
	 * A partial fetch without a known lastModified is forced to full, since there is no baseline
	 * to diff from. Example: with fromDays 60 and toDays 0, from is midnight 60 days ago and to is
	 * tomorrow's midnight, so all of today is included.
	 */
	public List<WorkReport> fetch(boolean partial) throws RestClientException {
		lastFetchTime = System.currentTimeMillis();
		if (partial && lastModified == null)
			partial = false;
		Date from = null, to = null;
		if (fromDays != null) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.add(Calendar.DAY_OF_YEAR, -fromDays);
			from = cal.getTime();
		} else
			from = new Date();
		if (toDays != null) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// The +1 makes the end exclusive at the following midnight; toDays 2 gives midnight
			// three days ahead, so day two is fully covered.
			cal.add(Calendar.DAY_OF_YEAR, toDays + 1);
			to = cal.getTime();
		} else
			to = null;
		// A null result (unsupported listType) skips both the cache update and the lastModified
		// advance.
		List<WorkReport> workReports = fetchWorkReports(restClient, listType, from, to, includeInvoiced,
				includeClosed, includeAttested, includeCurrent, (partial ? lastModified : null));
		if (workReports != null) {
			if (partial) {
				for (WorkReport workReport : workReports)
					merge(workReport);
			} else {
				// A full fetch replaces the cache contents; lastFetchTime is stamped again after
				// clear() so it reflects this load.
				clear();
				lastFetchTime = System.currentTimeMillis();
				addAll(workReports);
			}
			// Runs for both modes, so after a merge lastModified becomes the maximum over old and
			// new reports and never moves backwards.
			for (WorkReport workReport : workReports)
				if (workReport.getLastModified() != null && (lastModified == null || workReport.getLastModified().getTime() > lastModified.getTime()))
					lastModified = workReport.getLastModified();
		}
		return workReports;
	}

	public static List<WorkReport> fetchWorkReports(RestClient restClient, WorkReportList listType, Date from, Date to, boolean includeInvoiced, boolean includeClosed,
			boolean includeAttested, boolean includeCurrent, Date lastModified) throws RestClientException {
		List<WorkReport> workReports;
		String urlPart;
		// Maps the list type to the URL segment; only two types are served here.
		switch (listType) {
		case MY_REPORTS:
			urlPart = "mine";
			break;
		case ALL_REPORTS:
			urlPart = "all";
			break;
		default:
			return null;
		}
		RestResource resource = restClient.resource("/core/workreport").path(urlPart);
		if (from != null)
			resource.queryParam("from", from.getTime());
		if (to != null)
			resource.queryParam("to", to.getTime());
		if (includeInvoiced)
			resource.queryParam("invoiced", "");
		if (includeClosed)
			resource.queryParam("closed", "");
		if (includeAttested)
			resource.queryParam("attested", "");
		if (includeCurrent)
			resource.queryParam("current", "");
		if (lastModified != null)
			resource.queryParam("modified", lastModified.getTime());
		workReports = resource.get(ArrayList.class, WorkReport.class);
		return workReports;
	}

	/**
	 * Unlike fetch, sends no date window or current flag, and does not touch the cache.
	 */
	public List<WorkReport> search(String searchTerm, boolean includeInvoiced, boolean includeClosed,
			boolean includeAttested) throws RestClientException {
		RestResource resource = restClient.resource("/core/workreport");
		if (includeInvoiced)
			resource.queryParam("invoiced", "");
		if (includeClosed)
			resource.queryParam("closed", "");
		if (includeAttested)
			resource.queryParam("attested", "");
		return resource.path("search").queryParam("q", searchTerm).get(ArrayList.class, WorkReport.class);
	}

	public WorkReport fetchWorkReportForJob(String jobId, String userId) throws RestClientException {
		return fetchWorkReportForJob(restClient, jobId, userId);
	}

	/**
	 * A null jobId returns null without a request; a null userId just omits the query parameter.
	 */
	public static WorkReport fetchWorkReportForJob(RestClient restClient, String jobId, String userId)
			throws RestClientException {
		if (jobId == null)
			return null;
		RestResource resource = restClient.resource("/core/workreport").path("template-for-job").path(jobId);
		if (userId != null)
			resource.queryParam("userId", userId);
		return resource.get(WorkReport.class);
	}

	public static List<WorkReport> fetchUserWorkReportsForJob(RestClient restClient, String jobId, String userId)
			throws RestClientException {
		if (jobId == null)
			return null;
		RestResource resource = restClient.resource("/core/workreport").path("job/" + jobId).path("user/" + userId);
		resource.setJsonSerializer(new JSONSerializer().exclude("*.class", "id", "creatorId", "creationTimeStamp",
				"jobId", "assetId", "customerId", "customerProjectId"));
		return resource.get(ArrayList.class, WorkReport.class);
	}

	/**
	 * jobId must be non-null, because toString is called on it; the result is not merged into the
	 * cache.
	 */
	public List<WorkReport> fetchByJob(Long jobId) throws RestClientException {
		return restClient.resource("/core/workreport").path("job").path(jobId.toString())
				.get(ArrayList.class, WorkReport.class);
	}

	public List<WorkReport> fetchByCustomer(Long customerId) throws RestClientException {
		return restClient.resource("/core/workreport").path("customer").path(customerId.toString())
				.get(ArrayList.class, WorkReport.class);
	}

	public List<WorkReport> fetchByCustomerProject(Long customerProjectId, Date fromDate, Date toDate)
			throws RestClientException {
		RestResource resource = restClient.resource("/core/workreport").path("customerProject")
				.path(customerProjectId.toString());
		if (fromDate != null)
			resource.queryParam("from", fromDate.getTime());
		if (toDate != null)
			resource.queryParam("to", toDate.getTime());
		return resource.get(ArrayList.class, WorkReport.class);
	}

	/**
	 * Merges a found report into the cache so later lookups see the server copy; null results
	 * leave the cache unchanged.
	 */
	public WorkReport fetch(String uuid) throws RestClientException {
		WorkReport workReport = fetch(restClient, uuid);
		if (workReport != null)
			merge(workReport);
		return workReport;
	}

	public static WorkReport fetch(RestClient restClient, String uuid) throws RestClientException {
		return restClient.resource("/core/workreport").path(uuid).get(WorkReport.class);
	}

	/**
	 * The fetch time is stamped before and again after clearTemplates, so a failed request still
	 * records the attempt. A null response leaves the templates cleared.
	 */
	public List<WorkReport> fetchTemplates() throws RestClientException {
		templatesFetchTime = System.currentTimeMillis();
		List<WorkReport> workReports = restClient.resource("/core/workreport").path("templates")
				.get(ArrayList.class, WorkReport.class);
		clearTemplates();
		templatesFetchTime = System.currentTimeMillis();
		if (workReports != null)
			addTemplates(workReports);
		return workReports;
	}

	/**
	 * The server's returned copy replaces the local entry through merge.
	 */
	public WorkReport save(WorkReport workReport) throws RestClientException {
		workReport = save(restClient, workReport);
		merge(workReport);
		return workReport;
	}

	public static WorkReport save(RestClient restClient, WorkReport workReport) throws RestClientException {
		return save(restClient, workReport, false);
	}

	public static WorkReport save(RestClient restClient, WorkReport workReport, boolean silent)
			throws RestClientException {
		return save(restClient, workReport, silent, false);
	}

	/**
	 * The JSON content type and the "silent" and "noext" flags are added only when one of the
	 * booleans is set. The path uses the report's uuid, and queueIfFailed() is applied before the
	 * PUT.
	 */
	public static WorkReport save(RestClient restClient, WorkReport workReport, boolean silent, boolean noex)
			throws RestClientException {
		RestResource resource = restClient.resource("/core/workreport");
		resource.setJsonSerializer(jsonSerializer);
		if (silent || noex) {
			resource.contentType("application/json");
			if (silent)
				resource.queryParam("silent", "true");
			if (noex)
				resource.queryParam("noext", "true");
		}
		return resource.path(workReport.getUuid()).queueIfFailed().put(WorkReport.class, workReport);
	}

	/**
	 * The cache is updated before queueing, so the UI sees the change even while the request is
	 * still pending.
	 */
	public void queueSave(WorkReport workReport) throws RestClientException {
		merge(workReport);
		queueSave(restClient, workReport);
	}

	/**
	 * Only the description is serialized, but the whole local object is merged.
	 */
	public void queueSaveDescription(WorkReport workReport) throws RestClientException {
		merge(workReport);
		queueSave(restClient, workReport, descriptionSerializer);
	}

	public void queueSaveItems(WorkReport workReport) throws RestClientException {
		merge(workReport);
		queueSave(restClient, workReport, itemsSerializer);
	}

	public static void queueSave(RestClient restClient, WorkReport workReport) throws RestClientException {
		queueSave(restClient, workReport, jsonSerializer);
	}

	public static void queueSave(RestClient restClient, WorkReport workReport, boolean silent)
			throws RestClientException {
		queueSave(restClient, workReport, jsonSerializer, silent);
	}

	public static void queueSave(RestClient restClient, WorkReport workReport, boolean silent, boolean noex)
			throws RestClientException {
		queueSave(restClient, workReport, jsonSerializer, silent, noex);
	}

	public static void queueSave(RestClient restClient, WorkReport workReport, JSONSerializer serializer)
			throws RestClientException {
		queueSave(restClient, workReport, serializer, false, false);
	}

	public static void queueSave(RestClient restClient, WorkReport workReport, JSONSerializer serializer,
			boolean silent) throws RestClientException {
		queueSave(restClient, workReport, serializer, silent, false);
	}

	/**
	 * Same flag handling as save, but queuePut is used and nothing is returned, so callers never
	 * receive a server copy.
	 */
	public static void queueSave(RestClient restClient, WorkReport workReport, JSONSerializer serializer,
			boolean silent, boolean noex) throws RestClientException {
		RestResource resource = restClient.resource("/core/workreport");
		resource.setJsonSerializer(serializer);
		if (silent || noex) {
			resource.contentType("application/json");
			if (silent)
				resource.queryParam("silent", "true");
			if (noex)
				resource.queryParam("noext", "true");
		}
		resource.path(workReport.getUuid()).queuePut(workReport);
	}

	/**
	 * Removes the local copy if present and queues the delete even when the uuid was not cached.
	 */
	public void queueDelete(String uuid) throws RestClientException {
		WorkReport workReport = getByUuid(uuid);
		if (workReport != null)
			remove(workReport);
		restClient.resource("/core/workreport").path(uuid).queueDelete();
	}

	/**
	 * A null report sends the literal segment "none". The current-report id and uuid on getMe()
	 * are updated locally only when getMe() is non-null.
	 */
	public void queueCurrentWorkReport(WorkReport workReport) throws RestClientException {
		restClient.resource("/core/workreport").path("current").path(workReport != null ? workReport.getUuid() : "none")
				.queuePut();
		if (coreClient.getMe() != null) {
			if (workReport != null) {
				coreClient.getMe().setCurrentWorkReportId(workReport.getId());
				coreClient.getMe().setCurrentWorkReportUuid(workReport.getUuid());
			} else {
				coreClient.getMe().setCurrentWorkReportId(null);
				coreClient.getMe().setCurrentWorkReportUuid(null);
			}
		}
	}

	public WorkReport attest(WorkReport workReport) throws RestClientException {
		workReport = restClient.resource("/core/workreport").path(workReport.getUuid()).path("attest")
				.put(WorkReport.class);
		merge(workReport);
		return workReport;
	}

	/**
	 * Patches the local object as if the attest had succeeded: timestamp now, attester from
	 * getMe() or null, then merges.
	 */
	public void queueAttest(WorkReport workReport) throws RestClientException {
		restClient.resource("/core/workreport").path(workReport.getUuid()).path("attest").queuePut();
		workReport.setAttestedTimeStamp(new Date());
		workReport.setAttestedById(coreClient.getMe() != null ? coreClient.getMe().getId() : null);
		merge(workReport);
	}

	public WorkReport publish(WorkReport workReport) throws RestClientException {
		workReport = restClient.resource("/core/workreport").path(workReport.getUuid()).path("publish")
				.put(WorkReport.class);
		merge(workReport);
		return workReport;
	}

	/**
	 * Publishing clears attestation locally, and clears invoiced status only when it is not backed
	 * by an invoiceId, so reports linked to an invoice stay marked invoiced.
	 */
	public void queuePublish(WorkReport workReport) throws RestClientException {
		restClient.resource("/core/workreport").path(workReport.getUuid()).path("publish").queuePut();
		workReport.setAttestedTimeStamp(null);
		workReport.setAttestedById(null);
		if (workReport.getInvoicedTimeStamp() != null && workReport.getInvoiceId() == null) {
			workReport.setInvoicedTimeStamp(null);
			workReport.setInvoicedById(null);
		}
		merge(workReport);
	}

	/**
	 * Uses the numeric id rather than the uuid, so workReport.getId() must be non-null. Each null
	 * argument simply omits its query parameter.
	 */
	public static void setIntegrationStatus(RestClient restClient, WorkReport workReport, Long syncedTimeStamp,
			String errorMessage) throws RestClientException {
		String workReportId = workReport.getId().toString();
		RestResource resource = restClient.resource("/core/workreport").path(workReportId).path("integrationstatus");
		resource.contentType("application/json");
		if (syncedTimeStamp != null)
			resource.queryParam("integrationLastSyncedTimeStamp", syncedTimeStamp);
		if (errorMessage != null)
			resource.queryParam("integrationErrorMessage", errorMessage);
		resource.put();
	}

	public long getTemplatesFetchTime() {
		return this.templatesFetchTime;
	}

	public void setTemplatesFetchTime(long timeInMillis) {
		templatesFetchTime = timeInMillis;
	}

	/**
	 * Returns Long.MAX_VALUE when templates were never fetched, so any maximum-age comparison
	 * treats them as stale.
	 */
	public synchronized long getTemplatesAge() {
		if (templatesFetchTime == 0)
			return Long.MAX_VALUE;
		else
			return java.lang.System.currentTimeMillis() - this.templatesFetchTime;
	}

	/**
	 * Keeps the computed getTemplatesAge value out of the cache's own JSON, since a bean
	 * serializer would otherwise pick up the getter.
	 */
	@Override
	protected JSONSerializer parameterizeSerializer(JSONSerializer serializer) {
		return super.parameterizeSerializer(serializer).exclude("templatesAge");
	}

	/**
	 * Removes, in place, every report whose extended title, description, customer name and project
	 * name all lack the term, case-insensitively. filterString must be non-null; after trimming,
	 * an empty term keeps every report because contains("") is true.
	 */
	public static void filterReports(List<WorkReport> workReports, String filterString) {
		filterString = filterString.toLowerCase().trim();
		Iterator<WorkReport> itr = workReports.iterator();
		while (itr.hasNext()) {
			WorkReport workReport = itr.next();
			if (!workReport.titleExtended().toLowerCase().contains(filterString)
					&& (workReport.getDescription() == null
							|| !workReport.getDescription().toLowerCase().contains(filterString))
					&& (workReport.getCustomerName() == null
							|| !workReport.getCustomerName().toLowerCase().contains(filterString))
					&& (workReport.getCustomerProjectName() == null
							|| !workReport.getCustomerProjectName().toLowerCase().contains(filterString))) {
				itr.remove();
			}
		}
	}

	/**
	 * Only reports dated inside the current calendar month are counted, so the week figures cover
	 * just the part of this week that falls in this month. STAFFLEDGER reports and reports without
	 * a work date are skipped.
	 */
	public static WorkStats sumStatsForReports(List<WorkReport> workReports) {
		WorkStats stats = new WorkStats();
		Date firstDayOfThisWeek = startOfThisWeek(), firstDayOfNextWeek = startOfNextWeek();
		Date firstDayOfThisMonth = startOfThisMonth(), firstDayOfNextMonth = startOfNextMonth();
		Date today = startOfToday(), tomorrow = startOfTomorrow();
		for (WorkReport workReport : workReports) {
			if (WorkReportType.STAFFLEDGER.equals(workReport.getType()) || workReport.getWorkDate() == null
					|| workReport.getWorkDate().getTime() < firstDayOfThisMonth.getTime()
					|| workReport.getWorkDate().getTime() >= firstDayOfNextMonth.getTime())
				continue;
			// Duration arguments are passed through unchanged to WorkReport; the same value feeds
			// every period bucket this report falls in.
			int reportDuration = workReport.totalDuration(false, true);
			// Absence counts toward both the absence and the total duration sums, but never toward
			// the invoiced sums.
			if (WorkReportType.ABSENCE.equals(workReport.getType())) {
				stats.absenceThisMonth += reportDuration;
				stats.durationThisMonth += reportDuration;
				if (workReport.getWorkDate().getTime() >= firstDayOfThisWeek.getTime()
						&& workReport.getWorkDate().getTime() < firstDayOfNextWeek.getTime()) {
					stats.absenceThisWeek += reportDuration;
					stats.durationThisWeek += reportDuration;
				}
				if (workReport.getWorkDate().getTime() >= today.getTime()
						&& workReport.getWorkDate().getTime() < tomorrow.getTime()) {
					stats.absenceToday += reportDuration;
					stats.durationToday += reportDuration;
				}
			} else {
				// Null invoiced duration falls back to the full duration; for example, durations
				// of 120 with null and 90 with 60 add 180 to invoicedDurationThisMonth.
				Integer invoicedReportDuration = workReport.totalInvoicedDuration(false, true);
				stats.durationThisMonth += reportDuration;
				stats.invoicedDurationThisMonth += (invoicedReportDuration != null ? invoicedReportDuration : reportDuration);
				if (workReport.getWorkDate().getTime() >= firstDayOfThisWeek.getTime()
						&& workReport.getWorkDate().getTime() < firstDayOfNextWeek.getTime()) {
					stats.durationThisWeek += reportDuration;
					stats.invoicedDurationThisWeek += (invoicedReportDuration != null ? invoicedReportDuration : reportDuration);
				}
				if (workReport.getWorkDate().getTime() >= today.getTime()
						&& workReport.getWorkDate().getTime() < tomorrow.getTime()) {
					stats.durationToday += reportDuration;
					stats.invoicedDurationToday += (invoicedReportDuration != null ? invoicedReportDuration : reportDuration);
				}
			}
		}
		return stats;
	}

	/**
	 * Local-time midnight on the first day of the current month; the lower bound for the monthly
	 * stats.
	 */
	public static Date startOfThisMonth() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Exclusive upper bound for the month; Calendar handles December rolling into the next year.
	 */
	public static Date startOfNextMonth() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(startOfThisMonth());
		cal.add(Calendar.MONTH, 1);
		return cal.getTime();
	}

	/**
	 * Monday is always the start, whatever the locale's first day of week. The future check is
	 * made before the time is zeroed, so on a Monday the result is that same day.
	 */
	public static Date startOfThisWeek() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		// if first day of week is after today, go back one week
		if (cal.getTime().getTime() > System.currentTimeMillis())
			cal.add(Calendar.WEEK_OF_YEAR, -1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Seven days after startOfThisWeek, used as the exclusive end of the week.
	 */
	public static Date startOfNextWeek() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(startOfThisWeek());
		cal.add(Calendar.WEEK_OF_YEAR, 1);
		return cal.getTime();
	}

	/**
	 * Midnight today in the default time zone, the inclusive lower bound for the "today" sums.
	 */
	public static Date startOfToday() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Midnight after today, the exclusive upper bound for the "today" sums.
	 */
	public static Date startOfTomorrow() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_YEAR, 1);
		return cal.getTime();
	}

	public Integer getFromDays() {
		return fromDays;
	}

	/**
	 * A null value moves the window start in fetch to the current instant.
	 */
	public void setFromDays(Integer fromDays) {
		this.fromDays = fromDays;
	}

	public Integer getToDays() {
		return toDays;
	}

	/**
	 * A null value removes the upper date bound from fetch requests.
	 */
	public void setToDays(Integer toDays) {
		this.toDays = toDays;
	}

	public boolean isIncludeInvoiced() {
		return includeInvoiced;
	}

	public void setIncludeInvoiced(boolean includeInvoiced) {
		this.includeInvoiced = includeInvoiced;
	}

	public boolean isIncludeClosed() {
		return includeClosed;
	}

	public void setIncludeClosed(boolean includeClosed) {
		this.includeClosed = includeClosed;
	}

	public boolean isIncludeAttested() {
		return includeAttested;
	}

	public void setIncludeAttested(boolean includeAttested) {
		this.includeAttested = includeAttested;
	}

	public boolean isIncludeCurrent() {
		return includeCurrent;
	}

	public void setIncludeCurrent(boolean includeCurrent) {
		this.includeCurrent = includeCurrent;
	}

	public Date getLastModified() {
		return lastModified;
	}

	/**
	 * Setting null makes the next refresh() a full fetch.
	 */
	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public WorkReportList getListType() {
		return listType;
	}

	/**
	 * Types other than MY_REPORTS and ALL_REPORTS make fetch return null.
	 */
	public void setListType(WorkReportList listType) {
		this.listType = listType;
	}

	/*
	 * Methods that must be implemented by subclasses
	 */

	@Override
	public abstract void clear();

	/**
	 * Template storage is left to subclasses; fetchTemplates fills it through clearTemplates and
	 * then addTemplates.
	 */
	public abstract List<WorkReport> getTemplates();

	public abstract void addTemplates(List<WorkReport> templates);

	public abstract void clearTemplates();

	/**
	 * Lookups run over whatever the subclass stored through addTemplates.
	 */
	public abstract WorkReport getTemplateByTitle(String title);

	public abstract WorkReport getTemplateById(Long id);

}
