package net.talromex.android.core;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.database.Cursor;

import net.talromex.android.core.cache.CustomerSqliteCache;
import net.talromex.android.core.cache.JobSqliteCache;
import net.talromex.android.core.cache.RouteSqliteCache;
import net.talromex.android.core.cache.WorkReportSqliteCache;
import se.talromex.TestHost;
import se.talromex.common.WorkReportType;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.cache.RouteCache;
import se.talromex.core.client.cache.WorkReportCache;
import se.talromex.core.client.entities.Contact;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.RouteResource;
import se.talromex.core.client.entities.WorkReport;
import stubserver.StandInServer;

/**
 * The list queries of the SQLite caches the screens and the service read: entities merged as the
 * poller merges them, for anna (id 1, dispatcher of group 1 "FT"), with erik (id 2) as the other user.
 */
@RunWith(RobolectricTestRunner.class)
public class SqliteCachesTest {
	/**
	 * Times are in milliseconds to match Date and System.currentTimeMillis: HOUR is 3,600,000 and
	 * DAY is 24 of those, 86,400,000.
	 */
	private static final long ANNA = 1, ERIK = 2, HOUR = 3600000, DAY = 24 * HOUR;

	private StandInServer server;
	private CoreClient client;
	private long now;
	/**
	 * Ids handed out by the builders; JUnit creates a new instance for each test, so numbering
	 * restarts at 1000 in every test and no two entities in one test share an id.
	 */
	private long nextId = 1000;

	@Before
	public void logIn() throws Exception {
		server = TestHost.startServer();
		client = TestHost.logIn("anna", "anna-pass").client();
		// Taken after login, so offsets such as now + DAY or now - HOUR are relative to a moment
		// shortly before each query runs.
		now = System.currentTimeMillis();
	}

	@After
	public void stopServer() throws InterruptedException {
		TestHost.settle();
		server.stop();
	}

	/** The "title" column of every row. */
	private static Set<String> titles(Cursor cursor) {
		Set<String> titles = new HashSet<String>();
		// The cursor is closed in finally so a failing read still releases it; a set is returned
		// because row order isn't under test, and equal titles collapse into one entry.
		try {
			while (cursor.moveToNext())
				titles.add(cursor.getString(cursor.getColumnIndex("title")));
		} finally {
			cursor.close();
		}
		return titles;
	}

	private static Set<String> set(String... titles) {
		return new HashSet<String>(Arrays.asList(titles));
	}

	/**
	 * Builds a job in group 1; a null userId leaves it with no resource at all, which is how the
	 * unassigned "Open" job is made, and a null startTime leaves it untimed; at most one resource
	 * is added, carrying resourceState.
	 */
	private Job job(String title, WorkState state, Long userId, WorkResourceState resourceState, Long startTime) {
		Job job = new Job();
		job.setId(nextId++);
		job.setTitle(title);
		job.setGroupId(1L);
		job.setState(state);
		if (startTime != null)
			job.setStartTime(new Date(startTime));
		if (userId != null) {
			JobResource resource = new JobResource(userId);
			resource.setState(resourceState);
			job.addResource(resource);
		}
		return job;
	}

	/**
	 * Merges the same thirteen jobs for each job test: ten have anna as resource and three
	 * (Erik's, Open, Boiler) do not. They differ in state, start time, route, all-day flag and
	 * labels, so each query keeps some and drops others.
	 */
	private JobSqliteCache jobs() {
		JobSqliteCache cache = (JobSqliteCache) client.getJobCache();
		cache.merge(job("Tomorrow", WorkState.ASSIGNED, ANNA, WorkResourceState.ASSIGNED, now + DAY));
		cache.merge(job("Untimed", WorkState.SCHEDULED, ANNA, WorkResourceState.SCHEDULED, null));
		cache.merge(job("Driving", WorkState.IN_TRANSIT, ANNA, WorkResourceState.IN_TRANSIT, now - HOUR));
		cache.merge(job("Paused", WorkState.PAUSED, ANNA, WorkResourceState.PAUSED, now - 2 * HOUR));
		cache.merge(job("Done", WorkState.FINISHED, ANNA, WorkResourceState.FINISHED, now - 3 * HOUR));
		cache.merge(job("Declined", WorkState.PUBLISHED, ANNA, WorkResourceState.DECLINED, now + DAY));
		cache.merge(job("Last month", WorkState.ASSIGNED, ANNA, WorkResourceState.ASSIGNED, now - 30 * DAY));
		cache.merge(job("Erik's", WorkState.ASSIGNED, ERIK, WorkResourceState.ASSIGNED, now + DAY));
		cache.merge(job("Open", WorkState.PUBLISHED, null, null, now + DAY));
		Job onRoute = job("On route", WorkState.ASSIGNED, ANNA, WorkResourceState.ASSIGNED, now + DAY);
		// Apart from the route id this job matches Tomorrow, so its absence from the upcoming list
		// rests on the route alone.
		onRoute.setRouteId(5L);
		cache.merge(onRoute);
		cache.merge(job("Half an hour", WorkState.ASSIGNED, ANNA, WorkResourceState.ASSIGNED, now + HOUR / 2));
		// Same start as Half an hour, so the next-jobs query telling them apart rests on the
		// all-day flag alone.
		Job allDay = job("All day", WorkState.ASSIGNED, ANNA, WorkResourceState.ASSIGNED, now + HOUR / 2);
		allDay.setAllDay(true);
		cache.merge(allDay);
		Job urgent = job("Boiler", WorkState.ASSIGNED, ERIK, WorkResourceState.ASSIGNED, now + 2 * DAY);
		urgent.setLabels(Collections.singletonList("Urgent"));
		urgent.setJobNo(12L);
		cache.merge(urgent);
		return cache;
	}

	// the dashboard: my upcoming jobs are those not yet begun, off routes, from a week back on, untimed ones too
	@Test
	public void upcomingJobsAreMyJobsNotYetBegun() {
		// Of anna's ten jobs, Driving and Paused are under way, Done is finished, Declined was
		// declined by her, Last month lies 30 days back and On route is on a route, leaving the
		// four expected.
		assertEquals(set("Tomorrow", "Untimed", "Half an hour", "All day"), titles(jobs().getUpcomingJobsCursor(JobCache.ListType.MINE)));
	}

	// the dashboard: my ongoing jobs are those I am on my way to, at, working on or have paused
	@Test
	public void ongoingJobsAreMyJobsUnderWay() {
		// Done is also past its start but finished, so it is left out along with the not-yet-begun
		// jobs.
		assertEquals(set("Driving", "Paused"), titles(jobs().getOngoingJobsCursor(JobCache.ListType.MINE)));
	}

	// the service's late and next-job checks: timed jobs of mine starting within an hour either way
	@Test
	public void nextJobsStartWithinAnHourAndAreNotAllDay() {
		// All day shares Half an hour's start and is dropped for its flag, and Untimed has no
		// start to compare, so only one job remains.
		assertEquals(set("Half an hour"), titles(jobs().getNextJobsCursor()));
	}

	// the jobs list: list types, and the finished and untimed jobs left out unless shown
	@Test
	public void jobListsFollowTheirTypeAndTheShownStates() {
		JobSqliteCache cache = jobs();
		// With only the second of the six flags set, Untimed and Done are missing while Last month
		// and On route stay, so this list applies neither the week limit nor the route filter of
		// the upcoming list.
		Set<String> assigned = titles(cache.getCursor(JobCache.ListType.ASSIGNED_TO_ME, null, null, false, true, false, false, false, false));
		assertEquals(set("Tomorrow", "Driving", "Paused", "Last month", "On route", "Half an hour", "All day"), assigned);
		// Turning on the first and third flags as well brings in Untimed and Done; containsAll
		// keeps the check true whatever else those flags add.
		assertTrue(titles(cache.getCursor(JobCache.ListType.ASSIGNED_TO_ME, null, null, true, true, true, false, false, false)).containsAll(set("Untimed", "Done")));
		// a declined resource leaves the job to be assigned again
		assertEquals(set("Open", "Declined"), titles(cache.getCursor(JobCache.ListType.UNASSIGNED, null, null, true, true, false, false, false, false)));
		// The label is asked for as "urgent" while the job carries "Urgent", so the label match
		// ignores case.
		assertEquals(set("Boiler"), titles(cache.getCursor(JobCache.ListType.LABEL, null, "urgent", true, true, false, false, false, false)));
	}

	// the jobs search: by title, or by job number after the group's prefix
	@Test
	public void searchFindsJobsByTitleOrPrefixedNumber() {
		JobSqliteCache cache = jobs();
		// "oile" lies inside "Boiler", so the title search matches substrings.
		assertEquals(set("Boiler"), titles(cache.getSearchFilterCursor("oile")));
		// "FT12" is the group's prefix FT followed by the job number 12 set on Boiler.
		assertEquals(set("Boiler"), titles(cache.getSearchFilterCursor("FT12")));
	}

	// the jobs screen's label list: an open job's labels are listed though it has nobody on it yet
	@Test
	public void labelsOfAJobWithoutResourcesAreListed() {
		// jobs() is not used here, so the only merged job has no resource and any "Roof" label can
		// come only from it.
		JobSqliteCache cache = (JobSqliteCache) client.getJobCache();
		Job leak = job("Leak", WorkState.PUBLISHED, null, null, now + DAY);
		leak.setLabels(Collections.singletonList("Roof"));
		cache.merge(leak);
		assertTrue(cache.getLabels().toString(), cache.getLabels().contains("Roof"));
	}

	/**
	 * Unlike job(), every route gets exactly one resource and a uuid built from its id.
	 */
	private Route route(String title, WorkState state, long userId, WorkResourceState resourceState, Long startTime) {
		Route route = new Route();
		route.setId(nextId++);
		route.setUuid("route-" + route.getId());
		route.setTitle(title);
		route.setGroupId(1L);
		route.setState(state);
		if (startTime != null)
			route.setStartTime(new Date(startTime));
		RouteResource resource = route.addResource();
		resource.setUserId(userId);
		resource.setState(resourceState);
		return route;
	}

	// the routes list and the service's next route: mine, timed unless untimed are shown, unfinished
	@Test
	public void routeListsLeaveOutFinishedUntimedAndOthersRoutes() {
		RouteSqliteCache cache = (RouteSqliteCache) client.getRouteCache();
		cache.merge(route("Morning", WorkState.ASSIGNED, ANNA, WorkResourceState.ASSIGNED, now + HOUR / 2));
		cache.merge(route("Yesterday", WorkState.FINISHED, ANNA, WorkResourceState.FINISHED, now - DAY));
		cache.merge(route("Some day", WorkState.ASSIGNED, ANNA, WorkResourceState.ASSIGNED, null));
		cache.merge(route("Erik's round", WorkState.ASSIGNED, ERIK, WorkResourceState.ASSIGNED, now + HOUR / 2));

		// Of the four merged routes only Morning is anna's, timed and unfinished: Yesterday is
		// finished, Some day is untimed and Erik's round belongs to the other user.
		assertEquals(set("Morning"), titles(cache.getCursor(RouteCache.ListType.MINE, false, true, false, false, false, false)));
		// with the seed's untimed route, which anna is on
		assertEquals(set("Morning", "Some day", "Acme service round"), titles(cache.getCursor(RouteCache.ListType.MINE, true, true, false, false, false, false)));
		// The seed's untimed route, which the second call showed, is absent here too, so the
		// next-routes query leaves untimed routes out.
		assertEquals(set("Morning"), titles(cache.getNextRoutesCursor()));
		// ALL takes in the other user's route as well, while Yesterday and the two untimed routes
		// stay out.
		assertEquals(set("Morning", "Erik's round"), titles(cache.getUpcomingRoutesCursor(RouteCache.ListType.ALL)));
	}

	/**
	 * Work date and start time are both set to workDate, so a report built with now falls on
	 * today.
	 */
	private WorkReport report(String title, WorkReportType type, long userId, int minutes, long workDate) {
		WorkReport report = new WorkReport();
		report.setId(nextId++);
		report.setUuid("report-" + report.getId());
		report.setTitle(title);
		report.setType(type);
		report.setUserId(userId);
		report.setGroupId(1L);
		report.setWorkDuration(minutes);
		report.setWorkDate(new Date(workDate));
		report.setStartTime(new Date(workDate));
		return report;
	}

	// the reports list: my reports, staff ledger and invoiced ones left out unless shown; today's totals
	@Test
	public void reportListsAndTotals() {
		WorkReportSqliteCache cache = (WorkReportSqliteCache) client.getWorkReportCache();
		cache.merge(report("Pump", WorkReportType.STANDALONE, ANNA, 60, now));
		cache.merge(report("Dentist", WorkReportType.ABSENCE, ANNA, 30, now));
		cache.merge(report("Site check-in", WorkReportType.STAFFLEDGER, ANNA, 0, now));
		WorkReport invoiced = report("Invoiced", WorkReportType.STANDALONE, ANNA, 45, now);
		invoiced.setInvoicedTimeStamp(new Date(now));
		cache.merge(invoiced);
		cache.merge(report("Erik's pump", WorkReportType.STANDALONE, ERIK, 120, now));

		// Erik's pump belongs to the other user, and the staff-ledger report is left out with the
		// flags given here.
		assertEquals(set("Pump", "Dentist", "Invoiced"), titles(cache.getCursor(WorkReportCache.WorkReportList.MY_REPORTS, null, null, true, true, true, false)));
		// Clearing the second flag drops Invoiced, the only report with an invoiced time stamp.
		assertEquals(set("Pump", "Dentist"), titles(cache.getCursor(WorkReportCache.WorkReportList.MY_REPORTS, null, null, true, false, true, false)));
		WorkReportCache.WorkStats stats = cache.sumStats(WorkReportCache.WorkReportList.MY_REPORTS, null, null);
		// 135 is 60 (Pump) + 30 (Dentist) + 45 (Invoiced); the staff-ledger report has 0 minutes
		// and Erik's 120 are outside MY_REPORTS.
		assertEquals(135, stats.durationToday);
		assertEquals(30, stats.absenceToday);
		// 105 is anna's two standalone reports, 60 + 45, without the 30-minute absence.
		assertEquals(105, stats.invoicedDurationToday);
	}

	// a new job state starts from the newest report of mine on the job
	@Test
	public void latestReportOfAUserOnAJobIsTheNewest() {
		WorkReportSqliteCache cache = (WorkReportSqliteCache) client.getWorkReportCache();
		Job job = job("Pump", WorkState.STARTED, ANNA, WorkResourceState.STARTED, now);
		// Reports get a null type; Erik today is the newest of the three but belongs to the other
		// user, and Tuesday (now - DAY) is newer than Monday (now - 2 * DAY).
		for (WorkReport r : new WorkReport[] { report("Monday", null, ANNA, 60, now - 2 * DAY), report("Tuesday", null, ANNA, 60, now - DAY),
				report("Erik today", null, ERIK, 60, now) }) {
			r.setJobUuid(job.getUuid());
			cache.merge(r);
		}
		assertEquals("Tuesday", cache.getLatestByJobAndUser(job, ANNA).getTitle());
	}

	/**
	 * Each customer gets a job contact and one active project; the project draws its id from
	 * nextId too, so each customer uses two ids.
	 */
	private Customer customer(String name, long no, boolean active, String contact, String project) {
		Customer customer = new Customer();
		customer.setId(nextId++);
		customer.setUuid("customer-" + customer.getId());
		customer.setGroupId(1L);
		customer.setName(name);
		customer.setCustomerNo(no);
		customer.setActive(active);
		Contact c = new Contact();
		c.setName(contact);
		customer.setJobContact(c);
		CustomerProject p = new CustomerProject();
		p.setId(nextId++);
		p.setUuid("project-" + p.getId());
		p.setName(project);
		p.setActive(true);
		customer.setProjects(Collections.singletonList(p));
		return customer;
	}

	/** The "name" column of every row. */
	private static Set<String> names(Cursor cursor) {
		// Same as titles but over the "name" column, which both the customer and the project
		// cursors carry.
		Set<String> names = new HashSet<String>();
		try {
			while (cursor.moveToNext())
				names.add(cursor.getString(cursor.getColumnIndex("name")));
		} finally {
			cursor.close();
		}
		return names;
	}

	// the customers list: inactive customers, and the projects of inactive customers, only when asked for; search by contact or number
	@Test
	public void customerListsHideInactiveOnesAndSearchContactsAndNumbers() {
		CustomerSqliteCache cache = (CustomerSqliteCache) client.getCustomerCache();
		cache.merge(customer("Nordic Pipes", 4711, true, "Carl Contact", "Renovation"));
		cache.merge(customer("Old Co", 4712, false, "Olga", "Legacy"));

		// The flag chooses whether inactive customers are included.
		Set<String> active = names(cache.getCursor(false));
		assertTrue(active.contains("Nordic Pipes"));
		assertFalse(active.contains("Old Co"));
		assertTrue(names(cache.getCursor(true)).contains("Old Co"));
		// Olga is the contact of the inactive customer, so with inactive customers hidden the
		// contact search finds nothing.
		assertTrue(names(cache.getSearchFilterCursor(false, "olga")).isEmpty());
		// 4711 is the active customer's number, so the search also matches customer numbers.
		assertEquals(set("Nordic Pipes"), names(cache.getSearchFilterCursor(false, "4711")));
		assertEquals(set("Old Co"), names(cache.getSearchFilterCursor(true, "olga")));
		// Both projects are active, so Legacy is dropped only because its customer is inactive.
		Set<String> projects = names(cache.getProjectsCursor(false));
		assertTrue(projects.contains("Renovation"));
		assertFalse(projects.contains("Legacy"));
	}
}
