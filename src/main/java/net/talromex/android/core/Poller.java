/*
 * Schedules background refreshes of the core client's entity caches, starting at most one fetch
 * per call to tick. Each tick checks connectivity, login, the running task and backoff. It then
 * picks the first match among: paging not started or not finished, a class whose age marks it as
 * never fetched, a focused class, and finally the next class in a round-robin walk of
 * entityClasses compared against its max age. Once the first round completes and initial data is
 * missing, tick fetches that instead. Fetches run as PollTask instances on a single-thread
 * executor, and the pollTask field keeps tick from starting another until the current one
 * finishes.
 */
package net.talromex.android.core;

import android.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.talromex.android.common.util.AndroidUtils;
import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.core.event.PollerUpdatedCache;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.CoreClientException;
import se.talromex.core.client.cache.Cache;
import se.talromex.core.client.cache.GenericCache;
import se.talromex.core.client.cache.PaginatedCache;
import se.talromex.core.client.entities.Activity;
import se.talromex.core.client.entities.Article;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.Category;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.Label;
import se.talromex.core.client.entities.Phrase;
import se.talromex.core.client.entities.Place;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.Vehicle;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.eb.Bus;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.UnexpectedResponseException;

public class Poller {

    private CoreService coreService;

    /**
     * A task running longer than this (3 minutes) is dropped by tick so that polling can resume.
     */
    public static final int MAX_POLL_TASK_TIME_SECONDS = 3 * 60;

    public static final int MIN_POLL_INTERVAL_SECONDS = 30;
    // When polling with focus, the interval between refreshes of the focused cache.
    public static final int DEFAULT_FOCUSED_INTERVAL_SECONDS = 60;
    /**
     * Max age in seconds for any class without an entry in intervals, so such a class is refetched
     * by the round-robin pass at most about hourly.
     */
    public static final int DEFAULT_POLL_INTERVAL_SECONDS = 3600;
    /**
     * After failed requests the backoff starts at BACKOFF_MIN (5 s), doubles with each further
     * failure and stops growing at BACKOFF_MAX (5 minutes).
     */
    private static final long BACKOFF_MIN = 5 * 1000;
    private static final long BACKOFF_MAX = 5 * 60 * 1000;

    // Cache max age in seconds
    static HashMap<Class, Integer> intervals = new HashMap<>();

    /**
     * Per-class intervals in seconds for focused polling; classes absent here use
     * DEFAULT_FOCUSED_INTERVAL_SECONDS.
     */
    static HashMap<Class, Integer> focusedIntervals = new HashMap<>();

    /**
     * Permission name needed to poll each class; a class with no entry is always allowed.
     */
    static HashMap<Class, String> requiredPermissions;

    /**
     * Order of the round-robin walk in tick, and also the priority order for the pagination and
     * never-fetched checks, since the first match ends the tick. Entries extending FakeEntity have
     * no cache of their own and get special handling in getAge and pollEntityClass.
     */
    static Class entityClasses[] = new Class[]{
            Group.class,
            WorkReportTemplate.class, // Fake entity
            JobOrderTemplate.class, // Fake entity
            JobTemplate.class, // Fake entity
            CustomFormTemplate.class, // Fake entity
            CurrentJob.class, // Fake entity
            CurrentRoute.class, // Fake entity
            JobOrder.class,
            Job.class,
            Route.class,
            Customer.class,
            AssetType.class, // Fake entity
            Asset.class,
            Activity.class,
            Article.class,
            Phrase.class,
            Label.class,
            WorkReport.class,
            Vehicle.class,
            Place.class,
            Category.class,
            User.class,
            CustomerTemplate.class, // Fake entity
            Me.class, // Fake entity
    };

    /**
     * Time of the last tick that passed the backoff check; the backoff wait is measured from it.
     */
    private long lastPollTime;

    // Entity classes polled more often while focused
    private ArrayList<Class> focusedEntityClasses = new ArrayList<>();
    /**
     * Set by setFocus(Class); once more than 120 s have passed, a finished poll task clears the
     * focus. Zero means the focus is not timed.
     */
    private long focusTime;

    /**
     * A single worker thread, so fetches run one at a time in submission order, even when tick
     * drops a slow task and starts another that then queues behind it.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Time in ms at which each class's last poll was started. It is recorded before the fetch
     * runs, so failed attempts also count toward the 30 s retry limits. For Me it also serves as
     * the data's age.
     */
    private HashMap<Class, Long> lastPoll = new HashMap<>();

    /**
     * Index into entityClasses of the last round-robin pick; it starts at -1 so the first pick is
     * index 0.
     */
    private int entityClassIndex = -1;

    /**
     * Set when the round-robin walk first wraps; initial data is only fetched after that.
     */
    private boolean roundComplete = false;

    static {
        // Max ages in seconds; for example, Group is refetched after 30 minutes and User after 10.
        intervals.put(Group.class, 1800);
        intervals.put(User.class, 600);
        intervals.put(Vehicle.class, 600);
        intervals.put(Customer.class, 900);
        intervals.put(Asset.class, 900);
        intervals.put(Job.class, 600);
        intervals.put(JobOrder.class, 600);
        intervals.put(Route.class, 600);
        intervals.put(WorkReport.class, 600);
        focusedIntervals.put(User.class, 30);
        focusedIntervals.put(Vehicle.class, 30);

        intervals.put(CurrentJob.class, 600);
        intervals.put(CurrentRoute.class, 600);
        intervals.put(Me.class, 600);

        requiredPermissions = new HashMap<>();
        requiredPermissions.put(User.class, "view_other_users");
        requiredPermissions.put(Vehicle.class, "view_vehicles");
        requiredPermissions.put(JobTemplate.class, "create_jobs");
        requiredPermissions.put(Job.class, "view_jobs");
        requiredPermissions.put(JobOrder.class, "view_orders");
        requiredPermissions.put(Route.class, "view_routes");
        requiredPermissions.put(Customer.class, "view_customers");
        requiredPermissions.put(CustomerTemplate.class, "view_customers");
        requiredPermissions.put(Asset.class, "view_assets");
        requiredPermissions.put(WorkReport.class, "report_work");
        requiredPermissions.put(WorkReportTemplate.class, "report_work");
        requiredPermissions.put(CustomFormTemplate.class, "report_work");
        requiredPermissions.put(Poller.AssetType.class, "view_assets");
        requiredPermissions.put(Article.class, "view_articles");
    }

    public static class CustomerTemplate extends FakeEntity {
    }

    public static class Me extends FakeEntity {
        public Me() {
        }
    }

    public static class CurrentRoute extends FakeEntity {
        public CurrentRoute() {
        }
    }

    public static class CurrentJob extends FakeEntity {
        public CurrentJob() {
        }
    }

    public static class CustomFormTemplate extends FakeEntity {
        public CustomFormTemplate() {
        }
    }

    public static class WorkReportTemplate extends FakeEntity {
        public WorkReportTemplate() {
        }
    }

    public static class AssetType extends FakeEntity {
        public AssetType() {
        }
    }

    public static class JobTemplate extends FakeEntity {
        public JobTemplate() {
        }
    }

    public static class JobOrderTemplate extends FakeEntity {
        public JobOrderTemplate() {
        }
    }

    /**
     * Marker types for data without an entity cache of their own: templates, asset types, the
     * current job and route, and the logged-in user. Only the class identity is used, as map keys
     * and in the type checks of getAge and pollEntityClass.
     */
    public static class FakeEntity {
    }

    public Poller(CoreService coreService) {
        this.coreService = coreService;
    }

    /**
     * Called repeatedly; each call either returns without polling or starts exactly one task.
     */
    public void tick() {
        if (pollTask != null) {
            // The dropped task keeps its place on the executor, so a new task queues behind it
            // rather than running alongside it.
            if (System.currentTimeMillis() - pollTaskStartTime > 1000 * MAX_POLL_TASK_TIME_SECONDS) {
                Log.e("CDN.poller", "What the heck... poll task froze?");
                pollTask = null;
            } else {
                Log.d("CDN.poller", "Poll task busy: " + pollTask.description);
                return;
            }
        }

        CoreClient coreClient = coreService.getCoreClient();
        if (!AndroidUtils.isNetworkConnected(coreService)) {
            Log.d("CDN.poller", "Offline");
            return;
        }
        if (coreClient == null || !coreClient.isLoggedIn()) {
            Log.d("CDN.poller", "Not logged in");
            return;
        }
        if (coreService.isLoggingOut()) {
            Log.d("CDN.poller", "Logging out");
            return;
        }
        if (coreService.getCoreClient() == null) {
            Log.d("CDN.poller", "No core client");
            return;
        }
        User me = coreService.getCoreClient().getMe();
        if (me == null) {
            Log.d("CDN.poller", "Me not available");
            return;
        }

        // Provide backoff
        if (coreClient.getRestClient().getFailCount() > 0) {
            // Example: a fail count of 1 waits 5 s and 3 waits 20 s; 7 would give 320 s and is
            // capped at 300 s.
            long backoffMillis = (long) (Math.pow(2, coreClient.getRestClient().getFailCount() - 1) * BACKOFF_MIN);
            if (backoffMillis > BACKOFF_MAX) {
                backoffMillis = BACKOFF_MAX;
            }
            if (System.currentTimeMillis() - lastPollTime < backoffMillis) {
                return;
            } else {
                Log.d("CDN.poller", "Backoff time " + backoffMillis);
            }
        }
        lastPollTime = System.currentTimeMillis();

        // Initial data is only requested after one full round, and fetching it uses up the whole
        // tick.
        if (roundComplete && !coreClient.isInitialDataReceived() && !coreClient.hasInitialData()) {
            pollInitialData();
            return;
        }

        // Check pagination first, then look for empty caches
        for (Class c : entityClasses) {
            if (!hasPermission(c)) {
                continue;
            }

            Cache cache = coreClient.getCache(c);
            if (cache instanceof PaginatedCache) {
                PaginatedCache paginatedCache = (PaginatedCache) cache;
                // A null totalPages means paging has not started, so pages are fetched before any
                // other class is considered. While requests fail, the count is retried at most
                // once per 30 s, so the other classes get their turns.
                if (paginatedCache.getTotalPages() == null && (coreClient.getRestClient().getFailCount() == 0 || lastPoll.get(c) == null || System.currentTimeMillis() - lastPoll.get(c) >= 30000)
                        || paginatedCache.getTotalPages() != null && paginatedCache.getCurrentPage() < paginatedCache.getTotalPages()) {
                    pollEntityClass(c, "pagination");
                    return;
                }
            }
            // True only when the age is at least the current time in ms, such as the
            // Long.MAX_VALUE that getAge returns. An absent or empty cache is then polled, at most
            // once every 30 s.
            if (getAge(c) >= System.currentTimeMillis()) {
                if (cache == null || cache.isEmpty()) {
                    if (lastPoll.get(c) == null || System.currentTimeMillis() - lastPoll.get(c) >= 30000) {
                        pollEntityClass(c, "no data");
                        return;
                    }
                }
            }
        }

        // Check service focus
        for (Class c : focusedEntityClasses) {
            // Focus gives the chosen classes a shorter max age, for example 30 s for User and 60 s
            // for classes without an entry. This check runs after the pagination and empty-cache
            // checks but before the round-robin step.
            Integer interval = focusedIntervals.get(c);
            if (interval == null)
                interval = DEFAULT_FOCUSED_INTERVAL_SECONDS;
            if (hasPermission(c) && getAge(c) / 1000 >= interval) {
                pollEntityClass(c, "focused");
                return;
            }
        }

        // The index advances even when the chosen class is then skipped, so a skipped class still
        // uses up its turn and the walk moves on at the next tick.
        entityClassIndex++;
        if (entityClassIndex >= entityClasses.length) {
            if (!roundComplete) {
                Log.i("CDN.poller", "Round complete");
            }
            roundComplete = true;
            entityClassIndex = 0;
        }
        Class c = entityClasses[entityClassIndex];
        if (!hasPermission(c)) {
            Log.d("CDN.poller", c.getSimpleName() + " no permission");
            return;
        } else if (Route.class.isAssignableFrom(c)) {
            if (!me.isUsingRoutes()) {
                Log.d("CDN.poller", "Not using routes");
                return;
            }
        } else if (CurrentRoute.class.isAssignableFrom(c)) {
            if (!me.isUsingRoutes()) {
                Log.d("CDN.poller", "Not using routes");
                return;
            }
        }

        // Example: User has an interval of 600, so an age of 650000 ms gives 650 s and triggers a
        // poll, unless an attempt was started within the last 30 s.
        long age = getAge(c);
        Log.v("CDN.poller", c.getSimpleName() + " age " + age / 1000 + " s");
        Integer interval = intervals.get(c);
        if (interval == null) {
            interval = DEFAULT_POLL_INTERVAL_SECONDS;
        }
        if (age / 1000 >= interval) {
            if (lastPoll.get(c) != null && System.currentTimeMillis() - lastPoll.get(c) < 30000) {
                Log.w("CDN.poller", "Cache outdated but last attempt too recent: " + c.getSimpleName());
                return;
            }
            pollEntityClass(c, null);
        }
    }

    /**
     * Returns the age in ms of a class's data. A result of 0 means the data is treated as fresh,
     * and Long.MAX_VALUE forces a refetch. Fake entities map to template, type, current-item or
     * lastPoll ages, while real classes use their cache.
     */
    private long getAge(Class c) {
        long age;
        CoreClient coreClient = coreService.getCoreClient();
        if (FakeEntity.class.isAssignableFrom(c)) {
            if (c == JobTemplate.class) {
                age = coreClient.getJobCache().getTemplatesAge();
            } else if (c == JobOrderTemplate.class) {
                age = coreClient.getJobOrderCache().getTemplatesAge();
            } else if (c == WorkReportTemplate.class) {
                age = coreClient.getWorkReportCache().getTemplatesAge();
            } else if (c == CustomFormTemplate.class) {
                age = coreClient.getCustomFormCache().getTemplatesAge();
            } else if (c == AssetType.class) {
                age = coreClient.getAssetCache().getTypesAge();
            } else if (c == CustomerTemplate.class) {
                age = coreClient.getCustomerCache().getTemplatesAge();
            } else if (c == CurrentJob.class) {
                // With no job cache or no current job the result is 0, so nothing is fetched.
                if (coreClient.getJobCache() == null || coreClient.getJobCache().getCurrentJob() == null)
                    return 0;
                // Check if there are details
                Job currentJob = coreClient.getJobCache().getCurrentJob();
                if (!currentJob.haveDetails()) {
                    Log.i("CDN.poller", "Missing/outdated details for current job");
                    // A current job without details counts as infinitely old.
                    return Long.MAX_VALUE;
                }
                age = System.currentTimeMillis() - currentJob.getFetchTimestamp();
            } else if (c == CurrentRoute.class) {
                if (coreClient.getRouteCache() == null || coreClient.getRouteCache().getCurrentRoute() == null)
                    return 0;
                Route currentRoute = coreClient.getRouteCache().getCurrentRoute();
                age = System.currentTimeMillis() - currentRoute.getFetchTimestamp();
            } else if (c == Me.class) {
                if (lastPoll.get(Me.class) == null)
                    return Long.MAX_VALUE;
                age = System.currentTimeMillis() - lastPoll.get(Me.class);
            } else {
                Log.e("CDN.poller", "Unknown fake entity class " + c.getSimpleName());
                return 0;
            }
        } else {
            Cache cache = coreClient.getCache(c);
            // A class without a cache reports 0, which keeps tick from polling it by age.
            if (cache == null) {
                Log.e("CDN.poller", "No cache for entity class " + c.getName());
                return 0;
            }
            if (cache instanceof PaginatedCache) {
                PaginatedCache paginatedCache = (PaginatedCache) cache;
                // Until the paged cache knows a positive total count, the age of that count is
                // used instead, so a missing or zero count drives the refetch.
                if (paginatedCache.getTotalCount() != null && paginatedCache.getTotalCount() > 0)
                    age = cache.getAge();
                else
                    age = paginatedCache.getTotalCountAge();
            } else {
                age = cache.getAge();
            }
        }
        return age;
    }

    /**
     * Fetches initial data on the executor. Failures are only logged, so a later tick retries
     * under the same conditions and backoff.
     */
    private void pollInitialData() {
        final CoreClient client = coreService.getCoreClient();
        Log.i("CDN.poller", "Polling initial data");
        new PollTask("initial data") {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    long bgStartTime = System.currentTimeMillis();
                    client.fetchInitialData();
                    Log.d("CDN.poller", "Got initial data in " + (System.currentTimeMillis() - bgStartTime) + " ms");
                } catch (CoreClientException | RestClientException e) {
                    Log.e("CDN.poller", "Failed to fetch initial data", e);
                }
                return null;
            }
        }.executeOnExecutor(executorService);
    }

    private boolean hasPermission(Class c) {
        if (requiredPermissions.get(c) == null)
            return true;
        return coreService.hasPermission(requiredPermissions.get(c));
    }

    /**
     * Marks itself as the running poll in onPreExecute and clears the mark in onPostExecute; tick
     * and isBusy read that mark.
     */
    private abstract class PollTask extends BackgroundTask {

        public String description;

        public PollTask(String description) {
            super(coreService);
            this.description = description;
        }

        @Override
        protected void onPreExecute() {
            pollTaskStartTime = System.currentTimeMillis();
            pollTask = this;
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            pollTask = null;
        }
    }

    /**
     * Records the attempt time and then fetches the class on the executor; the reason only appears
     * in the log.
     */
    private void pollEntityClass(final Class entityClass, String reason) {
        final CoreClient client = coreService.getCoreClient();
        lastPoll.put(entityClass, System.currentTimeMillis());
        Log.i("CDN.poller", "Polling " + entityClass.getSimpleName() + (reason != null ? " because " + reason : ""));
        new PollTask(entityClass.getSimpleName()) {
            // Entities returned by this fetch. It stays null for fake entities, total-count
            // fetches and failures, and is published with the update event.
            List entities;

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    if (FakeEntity.class.isAssignableFrom(entityClass)) {
                        if (entityClass == JobTemplate.class) {
                            client.getJobCache().fetchTemplates(false);
                        } else if (entityClass == JobOrderTemplate.class) {
                            client.getJobOrderCache().fetchTemplates(false);
                        } else if (entityClass == WorkReportTemplate.class) {
                            client.getWorkReportCache().fetchTemplates();
                        } else if (entityClass == CustomFormTemplate.class) {
                            client.getCustomFormCache().fetchTemplates();
                        } else if (entityClass == AssetType.class) {
                            client.getAssetCache().fetchTypes();
                        } else if (entityClass == CustomerTemplate.class) {
                            client.getCustomerCache().fetchTemplates();
                        } else if (entityClass == CurrentJob.class) {
                            Job currentJob = client.getJobCache().getCurrentJob();
                            if (currentJob != null && currentJob.getId() != null) {
                                client.getJobCache().fetch(currentJob.getId());
                            } else {
                                Log.w("CDN.poller", "No current job? " + currentJob);
                            }
                        } else if (entityClass == CurrentRoute.class) {
                            client.getRouteCache().fetchCurrent();
                        } else if (entityClass == Me.class) {
                            client.fetchMe();
                        } else {
                            Log.e("CDN.poller", "Don't know how to fetch " + entityClass.getSimpleName());
                        }
                    } else {
                        long bgStartTime = System.currentTimeMillis();
                        Cache cache = client.getCache(entityClass);
                        if (cache instanceof PaginatedCache) {
                            PaginatedCache paginatedCache = (PaginatedCache) cache;
                            // A total count younger than an hour drives paging: the next page is
                            // fetched while pages remain, otherwise the cache is refreshed. A
                            // missing or older count is refetched first, and the pages follow on
                            // later ticks.
                            if (paginatedCache.getTotalCount() != null && paginatedCache.getTotalCountAge() <= 3600000L) {
                                if (paginatedCache.getTotalPages() != null && paginatedCache.getCurrentPage() < paginatedCache.getTotalPages()) {
                                    entities = paginatedCache.fetchNextPage();
                                    Log.d("CDN.poller", entityClass.getSimpleName() + " page " + paginatedCache.getCurrentPage() + " of " + paginatedCache.getTotalPages() + " in " + (System.currentTimeMillis() - bgStartTime) + " ms");
                                } else {
                                    entities = cache.refresh();
                                    Log.d("CDN.poller", "Refreshed " + entityClass.getSimpleName() + ": " + (entities != null ? entities.size() : "null!?") + " in " + (System.currentTimeMillis() - bgStartTime) + " ms, age now " + cache.getAge());
                                    // If a refresh leaves fewer entries than the total count,
                                    // paging restarts from page one, and later ticks fetch the
                                    // remaining pages through the pagination check.
                                    if (paginatedCache.getTotalCount() != null && cache.size() < paginatedCache.getTotalCount()) {
                                        Log.w("CDN.poller", entityClass.getSimpleName() + " cache not filled after refresh, total count = " + paginatedCache.getTotalCount() + ", size = " + cache.size());
                                        entities = paginatedCache.fetchFirstPage();
                                        Log.d("CDN.poller", entityClass.getSimpleName() + " page " + paginatedCache.getCurrentPage() + " of " + paginatedCache.getTotalPages() + " in " + (System.currentTimeMillis() - bgStartTime) + " ms");
                                    }
                                }
                            } else {
                                // Only the count is fetched here, so entities stays null and
                                // nothing is saved.
                                paginatedCache.fetchTotalCount();
                                Log.d("CDN.poller", entityClass.getSimpleName() + " count: " + paginatedCache.getTotalCount() + " in " + (System.currentTimeMillis() - bgStartTime) + " ms");
                                bgStartTime = System.currentTimeMillis();
                            }
                        } else {
                            entities = cache.refresh();
                            Log.d("CDN.poller", "Refreshed " + entityClass.getSimpleName() + ": " + (entities != null ? entities.size() : "null!?") + " in " + (System.currentTimeMillis() - bgStartTime) + " ms, age now " + cache.getAge());
                        }

                        // Save to disk if updated
                        if (entities != null && entities.size() > 0 && GenericCache.class.isAssignableFrom(cache.getClass())
                                && coreService.getCachePath() != null) {
                            long saveStartTime = System.currentTimeMillis();
                            try {
                                new File(coreService.getCachePath()).mkdirs();
                                cache.save(coreService.getCachePath() + File.separator + entityClass.getSimpleName());
                                Log.d("CDN.poller", "Saved " + entityClass.getSimpleName() + " in " + (System.currentTimeMillis() - saveStartTime) + " ms");
                            } catch (Throwable t) {
                                Log.e("CDN.poller", "Failed to save cache for " + entityClass.getSimpleName(), t);
                            }
                        }
                    }
                } catch (UnexpectedResponseException e) {
                    // On 403 the current job is cleared if that was the class being polled, and
                    // the user record is refetched; a failure of that refetch is only logged.
                    if (e.getStatus() == HttpURLConnection.HTTP_FORBIDDEN) {
                        Log.e("CDN.poller", "Poll forbidden for " + entityClass.getSimpleName(), e);
                        if (entityClass == CurrentJob.class) {
                            Log.e("CDN.poller", "403 when fetching currentJob. Setting currentJob to null");
                            coreService.setCurrentJob(null);
                        }
                        try {
                            client.fetchMe();
                        } catch (RestClientException e1) {
                            Log.e("CDN.poller", "Failed to fetch me too", e1);
                        }
                    } else {
                        Log.e("CDN.poller", "Failed poll for " + entityClass.getSimpleName(), e);
                    }
                } catch (RestClientException e) {
                    Log.e("CDN.poller", "Failed poll for " + entityClass.getSimpleName(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                // Published after every poll, whether or not it succeeded, so listeners must
                // accept null entities.
                Bus.publish(new PollerUpdatedCache(Poller.this, entityClass, entities));
                // A timed focus is only checked here, so it ends at the first poll that finishes
                // after 120 s.
                if (focusTime > 0 && System.currentTimeMillis() - focusTime > 120000) {
                    Log.d("CDN.poller", "Clearing focus");
                    clearFocus();
                }
            }
        }.executeOnExecutor(executorService);
    }

    /**
     * Replaces the focus with a single class and starts the 120 s timer.
     */
    public void setFocus(Class entityClass) {
        focusedEntityClasses.clear();
        focusedEntityClasses.add(entityClass);
        focusTime = System.currentTimeMillis();
    }

    /**
     * Unlike setFocus(Class), this overload and the array one leave focusTime unchanged.
     */
    public void setFocus(List<Class> entityClasses) {
        focusedEntityClasses.clear();
        focusedEntityClasses.addAll(entityClasses);
    }

    public void setFocus(Class[] entityClasses) {
        focusedEntityClasses.clear();
        focusedEntityClasses.addAll(Arrays.asList(entityClasses));
    }

    /**
     * Returns the live list, so changes made by callers alter the focus.
     */
    public ArrayList<Class> getFocus() {
        return focusedEntityClasses;
    }

    public void clearFocus() {
        focusedEntityClasses.clear();
        focusTime = 0;
    }

    /**
     * Restarts the round-robin walk, so initial data waits for a new full round.
     */
    public void reset() {
        entityClassIndex = -1;
        roundComplete = false;
    }

    /**
     * Ages in ms of every permitted class, computed as in getAge.
     */
    public Map<Class, Long> getAges() {
        Map<Class, Long> temp = new HashMap<>();
        for (Class c : entityClasses) {
            if (hasPermission(c)) {
                temp.put(c, getAge(c));
            }
        }
        return temp;
    }

    public boolean isRoundComplete() {
        return roundComplete;
    }

    public boolean isBusy() {
        return pollTask != null;
    }

    private PollTask pollTask;
    private long pollTaskStartTime;

}
