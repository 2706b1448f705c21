/*
 * A dashboard card that lists the user's ongoing, unreported and upcoming jobs and routes, with
 * buttons for starting unplanned work and adding reports. updateViews first redraws from the lists
 * kept from the previous load. When all four lists are empty, it instead reserves the last
 * measured section heights. It then starts background tasks on a shared pool that read cursors
 * from the SQLite caches and hand their results to the synchronized lists before rendering again.
 * Each render stores its measured section height in a static field so a later empty redraw keeps
 * the same size. setup must run before updateViews, because it wires the core connection, the
 * fragment and the button listeners.
 */
package se.talromex.dashboard;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.cache.JobListEntry;
import net.talromex.android.core.cache.JobSqliteCache;
import net.talromex.android.core.cache.RouteListEntry;
import net.talromex.android.core.cache.RouteSqliteCache;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.Application;
import se.talromex.DashboardFragment;
import se.talromex.JobActions;
import se.talromex.JobEditActivity;
import se.talromex.JobViewPagerActivity;
import se.talromex.WorkReportsFragment;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.cache.RouteCache;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.factory.JobFactory;
import se.talromex.view.CustomCard;
import se.talromex.view.UpcomingJobView;
import se.talromex.view.UpcomingRouteView;

/**
 * The card is its own click and long-click listener for the three unplanned-work buttons, and
 * dispatches on view id in onClick and onLongClick.
 */
@ContentView(R.layout.dash_upcomingwork)
public class UpcomingWorkDashView extends CustomCard implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Host fragment: checked with isAdded before any async result is rendered, used to launch
     * activities, and cast to DashboardFragment when a row is picked.
     */
    private Fragment fragment;
    private CoreServiceConnection core;
    /**
     * Static, so every instance shares three threads, enough for the ongoing, unreported and
     * upcoming loads of one refresh to run side by side.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * True makes every cursor query use the MINE list type and allows the unreported section to
     * load; false switches queries to ALL.
     */
    private boolean showMine = true;
    /**
     * Set to true in the ongoing load once any job there has a priority, and never set back to
     * false in this class; each UpcomingJobView receives it.
     */
    private boolean usePriority = false;

    /**
     * Last measured pixel height of each section, static and so shared across instances; zero
     * means the section was hidden or empty when last rendered.
     */
    private static int ongoingHeight;
    private static int unreportedHeight;
    private static int upcomingHeight;

    /**
     * Written only when a background task finishes and read by the render methods, which copy them
     * before iterating; upcomingWorkEntries holds both JobListEntry and RouteListEntry objects.
     */
    List<Object> upcomingWorkEntries = Collections.synchronizedList(new ArrayList<>());
    List<JobListEntry> unreportedJobs = Collections.synchronizedList(new ArrayList<>());
    List<JobListEntry> ongoingJobs = Collections.synchronizedList(new ArrayList<>());
    List<RouteListEntry> ongoingRoutes = Collections.synchronizedList(new ArrayList<>());

    @InjectView(R.id.ongoingWorkLayout) private LinearLayout ongoingWorkLayout;
    @InjectView(R.id.unplannedWorkLayout) private LinearLayout unplannedWorkLayout;
    @InjectView(R.id.unreportedWorkLayout) private LinearLayout unreportedWorkLayout;
    @InjectView(R.id.upcomingWorkLayout) private LinearLayout upcomingWorkLayout;

    @InjectView(R.id.ongoingWorkHeader) private TextView ongoingWorkHeader;
    @InjectView(R.id.upcomingWorkHeader) private TextView upcomingWorkHeader;

    @InjectView(R.id.startButton) private Button startButton;
    @InjectView(R.id.absenceButton) private Button absenceButton;
    @InjectView(R.id.reportButton) private Button reportButton;

    /**
     * Constructor used when the view is created from a layout; it does not call setup, so the
     * owner must.
     */
    @Inject
    public UpcomingWorkDashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor for code-created cards; it wires everything at once through setup.
     */
    public UpcomingWorkDashView(Fragment fragment) {
        super(fragment.getActivity());
        setup(fragment);
    }

    /**
     * Hides the ongoing, upcoming and unplanned sections until data arrives. The unreported
     * section is left as the layout defines it. Final, so calling it from the constructor cannot
     * reach an override.
     */
    public final void setup(Fragment fragment) {
        core = Application.getCore();
        this.fragment = fragment;

        ongoingWorkLayout.setVisibility(GONE);
        upcomingWorkLayout.setVisibility(GONE);
        unplannedWorkLayout.setVisibility(GONE);

        startButton.setOnClickListener(this);
        startButton.setOnLongClickListener(this);
        absenceButton.setOnClickListener(this);
        absenceButton.setOnLongClickListener(this);
        reportButton.setOnClickListener(this);
        reportButton.setOnLongClickListener(this);

        // Reset to the default first, so the deferred check below is the only thing that can turn
        // it off.
        showMine = true;

        // The no_schedule check waits until the core reaches ME_AVAILABLE; loads started before
        // then still query the MINE lists.
        core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE, UpcomingWorkDashView.this) {
            @Override
            public void run() {
                if (core.client().primaryGroupHasConfiguration("no_schedule")) {
                    showMine = false;
                }
            }
        });
    }

    // ---- Main layout with inner layouts ----

    public void updateViews() {
        // Without a core client nothing can be loaded, so the whole card is hidden.
        if (core == null || core.client() == null) {
            this.setVisibility(GONE);
            return;
        }
        // All four lists are empty on the first call and after clearCache. The sections then get
        // their remembered fixed heights instead of collapsing and growing back. Otherwise the
        // last results are drawn at once while fresh ones load.
        if (upcomingWorkEntries.isEmpty() && unreportedJobs.isEmpty() && ongoingJobs.isEmpty() && ongoingRoutes.isEmpty()) {
            setStaticLayoutHeights();
        } else {
            renderOngoingWork();
            renderUnreportedJobs();
            renderUpcomingWork();
        }
        // The unplanned buttons are decided synchronously; the other three calls start background
        // loads that render again when they finish.
        updateUnplannedWorkViews();
        updateOngoingWorkViews();
        updateUnreportedWorkViews();
        updateUpcomingWorkViews();
    }

    /**
     * For each section, a positive stored height pins the layout to that many pixels and shows it
     * as a blank placeholder. For example, ongoingHeight 240 shows a 240 px ongoing area with no
     * rows until renderOngoingWork resets it to WRAP_CONTENT. A zero height hides the section.
     */
    private void setStaticLayoutHeights() {
        if (ongoingHeight > 0) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ongoingWorkLayout.getLayoutParams();
            params.height = ongoingHeight;
            ongoingWorkLayout.setLayoutParams(params);
            ongoingWorkLayout.setVisibility(VISIBLE);
        } else {
            ongoingWorkLayout.setVisibility(GONE);
        }
        if (unreportedHeight > 0) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) unreportedWorkLayout.getLayoutParams();
            params.height = unreportedHeight;
            unreportedWorkLayout.setLayoutParams(params);
            unreportedWorkLayout.setVisibility(VISIBLE);
        } else {
            unreportedWorkLayout.setVisibility(GONE);
        }
        if (upcomingHeight > 0) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) upcomingWorkLayout.getLayoutParams();
            params.height = upcomingHeight;
            upcomingWorkLayout.setLayoutParams(params);
            upcomingWorkLayout.setVisibility(VISIBLE);
        } else {
            upcomingWorkLayout.setVisibility(GONE);
        }
    }

    private void updateUnplannedWorkViews() {
        // The section is hidden if any one holds: the user lacks report_work, lacks do_work in
        // every group, the primary group is configured no_adhoc_reports, or a current job or route
        // exists.
        Group primaryGroup = core.client().getPrimaryGroup();
        if (!core.client().hasPermission("report_work") || !core.client().hasPermissionInAnyGroup("do_work")
                || (primaryGroup != null && primaryGroup.configured("no_adhoc_reports"))
                || core.client().getJobCache().getCurrentJob() != null
                || core.client().getRouteCache().getCurrentRoute() != null
                ) {
            unplannedWorkLayout.setVisibility(GONE);
        } else {
            User me = core.client().getMe();
            // Each button needs both the user's feature flag and the matching permission; a null
            // user hides all three.
            startButton.setVisibility(me != null && me.hasFeature("jobs")
                    && core.client().hasPermissionInAnyGroup("create_jobs") ? VISIBLE : GONE);
            absenceButton.setVisibility(me != null && me.hasFeature("absence")
                    && core.client().hasPermission("report_work") ? VISIBLE : GONE);
            reportButton.setVisibility(me != null && me.hasFeature("work_reports")
                    && core.client().hasPermission("report_work") ? VISIBLE : GONE);
            // The section's visibility is derived by UiUtils from startButton and reportButton.
            UiUtils.setVisibilityFromOthers(unplannedWorkLayout, new View[]{startButton, reportButton});
            // The ongoing and upcoming visibility read here was set earlier in the same
            // updateViews call, before any background load finished. With neither shown, the start
            // button is tinted if visible, otherwise the report button, so at most one of them
            // carries the tint.
            if (ongoingWorkLayout.getVisibility() == VISIBLE || upcomingWorkLayout.getVisibility() == VISIBLE) {
                startButton.getBackground().setColorFilter(null);
                reportButton.getBackground().setColorFilter(null);
            } else if (startButton.getVisibility() == VISIBLE){
                startButton.getBackground().setColorFilter(new LightingColorFilter(0x66666666, 0xaac05400));
                reportButton.getBackground().setColorFilter(null);
            } else {
                startButton.getBackground().setColorFilter(null);
                reportButton.getBackground().setColorFilter(new LightingColorFilter(0x66666666, 0xaac05400));
            }
        }
        // Recomputes the card's own visibility from its children once the unplanned section has
        // settled.
        UiUtils.setVisibilityFromChildren(this);
    }

    // ---- Ongoing work layout ----

    private void updateOngoingWorkViews() {

        // Each load fills the task's own jobs and routes buffers in doInBackground. The shared
        // lists change only when onPostExecute hands the buffers over.
        new BackgroundTask(getContext()) {

            List<JobListEntry> jobs = new ArrayList<>();
            List<RouteListEntry> routes = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {
                // The job and route parts are each skipped when their cache is absent, leaving
                // that buffer empty.
                if (core.client().getJobCache() != null) {
                    Job currentJob = core.client().getJobCache().getCurrentJob();
                    Cursor c = ((JobSqliteCache) core.client().getJobCache()).getOngoingJobsCursor(
                            showMine ? JobCache.ListType.MINE : JobCache.ListType.ALL);
                    try {
                        // Job rows are read from the last row backward, so the buffer holds them
                        // in reverse cursor order. The current job is left out by uuid.
                        if (c.moveToLast()) {
                            do {
                                JobListEntry j = new JobListEntry().fromCursor(c);
                                if (currentJob == null || !currentJob.getUuid().equals(j.getUuid())) {
                                    jobs.add(j);
                                    if (j.getPriority() != null) {
                                        usePriority = true;
                                    }
                                }
                            } while (c.moveToPrevious());
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
                if (core.client().getRouteCache() != null) {
                    Route currentRoute = core.client().getRouteCache().getCurrentRoute();
                    Cursor c = ((RouteSqliteCache) core.client().getRouteCache()).getOngoingRoutesCursor(
                            showMine ? RouteCache.ListType.MINE : RouteCache.ListType.ALL);
                    try {
                        // Route rows are read forward, in cursor order, again leaving out the
                        // current route by uuid.
                        if (c.moveToFirst()) {
                            do {
                                RouteListEntry r = new RouteListEntry().fromCursor(c);
                                if (currentRoute == null || !currentRoute.getUuid().equals(r.uuid)) {
                                    routes.add(r);
                                }
                            } while (c.moveToNext());
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // The hand-over happens before the fragment check, so the results still feed the
                // next updateViews even when nothing is drawn now.
                ongoingJobs.clear();
                ongoingJobs.addAll(jobs);
                ongoingRoutes.clear();
                ongoingRoutes.addAll(routes);

                // Skips drawing when the fragment is detached or has no activity.
                if (!(UpcomingWorkDashView.this.fragment.isAdded() && fragment.getActivity() != null))
                    return;

                renderOngoingWork();
            }

        }.executeOnExecutor(executor);
    }

    private void renderOngoingWork() {
        // Copies are taken so the loops never iterate the shared synchronized lists directly.
        List<JobListEntry> jobs = new ArrayList<>();
        jobs.addAll(ongoingJobs);
        List<RouteListEntry> routes = new ArrayList<>();
        routes.addAll(ongoingRoutes);

        if (jobs.isEmpty() && routes.isEmpty()) {
            ongoingWorkLayout.setVisibility(GONE);
            ongoingHeight = 0;
        } else {
            ongoingWorkLayout.setVisibility(VISIBLE);
            // Keeps the first child and removes every row after it; routes are then added before
            // jobs.
            ongoingWorkLayout.removeViews(1, ongoingWorkLayout.getChildCount()-1);
            for (RouteListEntry r : routes) {
                UpcomingRouteView upcomingRouteView = createUpcomingRouteView(r);
                ongoingWorkLayout.addView(upcomingRouteView);
            }
            for (JobListEntry j : jobs) {
                UpcomingJobView upcomingJobView = createUpcomingJobView(j);
                ongoingWorkLayout.addView(upcomingJobView);
            }
            // WRAP_CONTENT undoes any fixed height pinned by setStaticLayoutHeights.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ongoingWorkLayout.getLayoutParams();
            params.height = LayoutParams.WRAP_CONTENT;
            ongoingWorkLayout.setLayoutParams(params);
            // Posting puts the height read behind the layout just requested; the value is what
            // setStaticLayoutHeights reuses.
            UpcomingWorkDashView.this.post(new Runnable() {
                @Override
                public void run() {
                    ongoingHeight = ongoingWorkLayout.getMeasuredHeight();
                }
            }); // to avoid jumpy if view rendering again
        }
    }

    // ---- Unreported work layout ----

    private void updateUnreportedWorkViews() {
        // The unreported load needs showMine, a job cache and report_work. Otherwise the section
        // is hidden without touching unreportedJobs or unreportedHeight.
        if (showMine && core.client().getJobCache() != null && core.client().hasPermission("report_work")) {

            new BackgroundTask(getContext()) {

                Job currentJob = null;
                List<JobListEntry> jobs = new ArrayList<>();

                @Override
                protected Void doInBackground(Void... params) {
                    currentJob = core.client().getJobCache().getCurrentJob();
                    Cursor c = ((JobSqliteCache) core.client().getJobCache()).getMyUnreportedJobsCursor();
                    try {
                        if (c.moveToLast()) {
                            int count = 0;
                            do {
                                JobListEntry j = new JobListEntry().fromCursor(c);
                                if (currentJob == null || !currentJob.getUuid().equals(j.getUuid())) {
                                    jobs.add(j);
                                    // Only added rows are counted, so the current job does not use
                                    // up the limit of five. With seven rows and the current job
                                    // among the first five read, the loop reads six rows and stops
                                    // after the fifth job added.
                                    if (++count >= 5) {
                                        break;
                                    }
                                }
                            } while (c.moveToPrevious());
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    // Same hand-over rule as the ongoing load: the list is updated even when the
                    // fragment is gone.
                    unreportedJobs.clear();
                    unreportedJobs.addAll(jobs);

                    if (!(UpcomingWorkDashView.this.fragment.isAdded() && fragment.getActivity() != null))
                        return;

                    renderUnreportedJobs();
                }

            }.executeOnExecutor(executor);

        } else {
            unreportedWorkLayout.setVisibility(GONE);
        }
    }

    private void renderUnreportedJobs() {
        List<JobListEntry> jobs = new ArrayList<>();
        jobs.addAll(unreportedJobs);
        if (!jobs.isEmpty()) {
            unreportedWorkLayout.setVisibility(VISIBLE);
            unreportedWorkLayout.removeViews(1, unreportedWorkLayout.getChildCount()-1);
            for (JobListEntry j : jobs) {
                UpcomingJobView upcomingJobView = createUnreportedJobView(j);
                unreportedWorkLayout.addView(upcomingJobView);
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) unreportedWorkLayout.getLayoutParams();
            params.height = LayoutParams.WRAP_CONTENT;
            unreportedWorkLayout.setLayoutParams(params);
            UpcomingWorkDashView.this.post(new Runnable() {
                @Override
                public void run() {
                    unreportedHeight = unreportedWorkLayout.getMeasuredHeight();
                }
            }); // to avoid jumpy if view rendering again
        } else {
            unreportedWorkLayout.setVisibility(GONE);
            unreportedHeight = 0;
        }
    }

    // ---- Upcoming work layout ----

    private void updateUpcomingWorkViews() {

        // Collects upcoming jobs and routes into one list; the selection rules below decide how
        // far each cursor is read.
        new BackgroundTask(getContext()) {

            List<Object> entries = new ArrayList<>();
            Job currentJob;
            Route currentRoute;
            int numJobs = 0, numRoutes = 0;

            @Override
            protected Void doInBackground(Void... params) {

                currentJob = core.client().getJobCache().getCurrentJob();
                currentRoute = core.client().getRouteCache().getCurrentRoute();

                entries.clear();
                Cursor c = ((JobSqliteCache)core.client().getJobCache()).getUpcomingJobsCursor(
                        showMine ? JobCache.ListType.MINE : JobCache.ListType.ALL);
                try {
                    if (c.moveToLast()) {
                        // addedJobs minus the started and no-time counts is the number of added
                        // jobs whose start time is now or later.
                        int addedJobs = 0, addedJobsStarted = 0, addedJobsNoTime = 0;
                        do {
                            JobListEntry j = new JobListEntry().fromCursor(c);
                            if ((currentJob == null || !currentJob.getUuid().equals(j.getUuid()))) {
                                // Skip rules, which do not end the scan: a job already started is
                                // skipped once three started jobs were added, and a job with no
                                // start time is skipped once three such jobs were added.
                                if ((addedJobsStarted < 3
                                        || j.getStartTime() == null || j.getStartTime().getTime() >= System.currentTimeMillis())
                                        && (addedJobsNoTime < 3 || j.getStartTime() != null)) {
                                    // The first not-yet-started job is always taken; after that, a
                                    // dated job starting 86,400,000 ms (24 h) or more from now
                                    // ends the scan. For example, with rows started 2 h ago, no
                                    // time, in 3 h and in 2 days, the first three are added and
                                    // the 2-day job stops the loop.
                                    if (addedJobs - addedJobsStarted - addedJobsNoTime < 1
                                            || j.getStartTime() == null || j.getStartTime().getTime() < System.currentTimeMillis() + 24 * 60 * 60 * 1000) {
                                        entries.add(j);
                                        ++addedJobs;
                                        ++numJobs;
                                        if (j.getStartTime() != null && j.getStartTime().getTime() < System.currentTimeMillis()) {
                                            ++addedJobsStarted;
                                        }
                                        if (j.getStartTime() == null) {
                                            ++addedJobsNoTime;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                        } while (c.moveToPrevious());
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

                c = ((RouteSqliteCache)core.client().getRouteCache()).getUpcomingRoutesCursor(showMine ? RouteCache.ListType.MINE : RouteCache.ListType.ALL);
                try {
                    if (c.moveToFirst()) {
                        int addedRoutes = 0, addedRoutesStarted = 0;
                        do {
                            RouteListEntry r = new RouteListEntry().fromCursor(c);
                            if (currentRoute == null || !currentRoute.getUuid().equals(r.uuid)) {
                                // Routes follow the same rule without skip caps. With routes in 30
                                // h and in 40 h, the first is taken as the first unstarted one,
                                // and the second ends the scan.
                                if (addedRoutes - addedRoutesStarted < 1
                                        || r.startTime == null || r.startTime.getTime() < System.currentTimeMillis() + 24*60*60*1000) {
                                    entries.add(r);
                                    ++addedRoutes;
                                    ++numRoutes;
                                    if (r.startTime != null && r.startTime.getTime() < System.currentTimeMillis()) {
                                        ++addedRoutesStarted;
                                    }
                                } else {
                                    break;
                                }
                            }
                        } while (c.moveToNext());
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // The buffer is sorted by date before it replaces the shared list.
                sortEntries(entries);
                upcomingWorkEntries.clear();
                upcomingWorkEntries.addAll(entries);

                if (!(UpcomingWorkDashView.this.fragment.isAdded() && fragment.getActivity() != null))
                    return;

                // An empty result hides the section and zeroes its height, as renderUpcomingWork
                // does for an empty list.
                if (!upcomingWorkEntries.isEmpty()) {
                    // A ConcurrentModificationException from sorting or rendering the shared list
                    // is caught and dropped, leaving the rows already in place.
                    try {
                        sortEntries(upcomingWorkEntries);
                        renderUpcomingWork();
                    } catch (ConcurrentModificationException ignored) {}
                } else {
                    upcomingWorkLayout.setVisibility(GONE);
                    upcomingHeight = 0;
                }
            }

        }.executeOnExecutor(executor);
    }

    private void renderUpcomingWork() {
        if (upcomingWorkEntries.isEmpty()) {
            upcomingWorkLayout.setVisibility(GONE);
            upcomingHeight = 0;
            return;
        }
        upcomingWorkLayout.setVisibility(VISIBLE);
        // Keeps the first child and rebuilds every row after it from a copy of the entries; any
        // entry that is neither a job nor a route yields no row.
        upcomingWorkLayout.removeViews(1, upcomingWorkLayout.getChildCount()-1);
        List<Object> entries = new ArrayList<>();
        entries.addAll(upcomingWorkEntries);
        boolean setHighlight = false;
        for (Object o : entries) {
            View v = null;
            if (o instanceof JobListEntry) {
                JobListEntry j = (JobListEntry) o;
                v = createUpcomingJobView(j);
            } else if (o instanceof RouteListEntry) {
                RouteListEntry r = (RouteListEntry) o;
                v = createUpcomingRouteView(r);
            }
            if (v != null) {
                upcomingWorkLayout.addView(v);
                // Only when the user has neither a current job nor a current route is the first
                // row added given the highlight background; setHighlight keeps it to one row.
                if (!setHighlight && core.client() != null && core.client().getMe() != null
                        && core.client().getMe().getCurrentJobId() == null
                        && core.client().getMe().getCurrentRouteId() == null) {
                    v.findViewById(R.id.innerLayout).setBackgroundColor(getResources().getColor(R.color.highlight_background));
                    setHighlight = true;
                }
            }
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) upcomingWorkLayout.getLayoutParams();
        params.height = LayoutParams.WRAP_CONTENT;
        upcomingWorkLayout.setLayoutParams(params);
        UpcomingWorkDashView.this.post(new Runnable() {
            @Override
            public void run() {
                upcomingHeight = upcomingWorkLayout.getMeasuredHeight();
            }
        }); // to avoid jumpy if view rendering again
    }

    /**
     * Sorts in place by date ascending. A job's date is its start time, falling back to its
     * started timestamp, and a route's date is its start time. Undated entries go last and tie
     * with each other, so the stable sort keeps their order. Example: job at 10:00, route at 09:00
     * and an undated job give route, job, undated.
     */
    private static void sortEntries(List<Object> list) {
        Collections.sort(list, new Comparator<Object>() {
             @Override
             public int compare(Object o1, Object o2) {
                 Date date1 = null, date2 = null;
                 if (o1 instanceof JobListEntry) {
                     date1 = ((JobListEntry) o1).getStartTime();
                     if (date1 == null) date1 = ((JobListEntry) o1).getStartedTimeStamp();
                 } else if (o1 instanceof RouteListEntry) {
                     date1 = ((RouteListEntry) o1).startTime;
                 }
                 if (o2 instanceof JobListEntry) {
                     date2 = ((JobListEntry) o2).getStartTime();
                     if (date2 == null) date2 = ((JobListEntry) o2).getStartedTimeStamp();
                 } else if (o2 instanceof RouteListEntry) {
                     date2 = ((RouteListEntry) o2).startTime;
                 }
                 if (date1 != null && date2 != null) {
                     return date1.compareTo(date2);
                 } else if (date1 == null && date2 != null) {
                     return 1;
                 } else if (date1 != null && date2 == null) {
                     return -1;
                 }
                 return 0;
             }
         }
        );
    }

    // ---- Generic helper method ----

    private UpcomingJobView createUpcomingJobView(JobListEntry j) {
        // A click acts only if the job is still in the cache and the host is a DashboardFragment.
        // The row is hidden and both heights are zeroed, so the next static layout reserves no
        // space for lists about to change. Then the fragment clears the upcoming work and takes
        // the job as current.
        UpcomingJobView upcomingJobView = new UpcomingJobView(getContext(), j, usePriority);
        upcomingJobView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Job job = core.client().getJobCache().getByUuid(j.getUuid());
                if (job != null && fragment instanceof DashboardFragment) {
                    v.setVisibility(GONE);
                    ongoingHeight = upcomingHeight = 0;
                    ((DashboardFragment) fragment).clearUpcomingWork();
                    ((DashboardFragment) fragment).setCurrentJob(job);
                }
            }
        });
        return upcomingJobView;
    }

    private UpcomingJobView createUnreportedJobView(JobListEntry j) {
        // A click on a job not yet attested opens the work report flow with the user's own
        // resource state, or null when the user is not a resource, and request code 666. An
        // attested job opens JobViewPagerActivity with both the job and its uuid as extras.
        UpcomingJobView upcomingJobView = new UpcomingJobView(getContext(), j, usePriority);
        upcomingJobView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Job job = core.client().getJobCache().getByUuid(j.getUuid());
                if (job != null) {
                    JobResource myResource = job.getResource(core.client().getMe());
                    if (job.getAttestedById() == null) {
                        JobActions.reportWorkWithJobResourceState(
                                fragment,
                                core,
                                myResource != null ? myResource.getState() : null,
                                job, 666, false);
                    } else {
                        Intent intent = new Intent(fragment.getActivity(), JobViewPagerActivity.class);
                        intent.putExtra("job", job);
                        intent.putExtra("jobUuid", job.getUuid());
                        fragment.startActivity(intent);
                    }
                }
            }
        });
        return upcomingJobView;
    }

    private UpcomingRouteView createUpcomingRouteView(RouteListEntry r) {
        // Like the job row, a click needs the route in the cache, then hides the row, zeroes the
        // heights and hands the route to the DashboardFragment as current.
        UpcomingRouteView upcomingRouteView = new UpcomingRouteView(getContext(), r);
        upcomingRouteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Route route = core.client().getRouteCache().getByUuid(r.uuid);
                if (route != null) {
                    v.setVisibility(GONE);
                    ongoingHeight = upcomingHeight = 0;
                    ((DashboardFragment) fragment).clearUpcomingWork();
                    ((DashboardFragment) fragment).setCurrentRoute(route);
                }
            }
        });
        return upcomingRouteView;
    }

    // ---- Buttons ----

    @Override
    public void onClick(View v) {
        // Absence and report both go to WorkReportsFragment.addReport and differ only in the
        // second argument; onLongClick passes true as the third.
        int id = v.getId();
        if (id == R.id.startButton) {
            startUnplannedJob(false);
        } else if (id == R.id.absenceButton) {
            WorkReportsFragment.addReport(fragment, true, false, 1);
        } else if (id == R.id.reportButton) {
            WorkReportsFragment.addReport(fragment, false, false, 1);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        if (id == R.id.startButton) {
            startUnplannedJob(true);
        } else if (id == R.id.absenceButton) {
            WorkReportsFragment.addReport(fragment, true, true, 1);
        } else if (id == R.id.reportButton) {
            WorkReportsFragment.addReport(fragment, false, true, 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Requires a core client with a known user. The template chooser receives the long-click flag
     * and calls back with a template id, which may be null.
     */
    private void startUnplannedJob(boolean long_click) {
        if (core != null && core.client() != null && core.client().getMe() != null) {
            JobActions.runWithJobTemplate(fragment.getActivity(), long_click, true, new JobActions.IdRunnable() {
                @Override
                public void run(Long jobTemplateId) {
                    Job job = new Job();
                    User me = core.client().getMe();
                    job.setGroupId(me.getPrimaryGroupId());
                    // A plain job starts in the user's primary group. When the template is found,
                    // the job is built from it, and its group is replaced by the primary group if
                    // the group cache accepts the template's group for it.
                    if (jobTemplateId != null) {
                        Job template = core.client().getJobCache().getTemplateById(jobTemplateId);
                        if (template != null) {
                            job = new JobFactory(core.client()).createJobFromTemplate(template);
                            if (core.client().getMe().getPrimaryGroupId() != null
                                    && job.getGroupId() != null
                                    && (core.client().getGroupCache().isEntityGroupValidForGroup(job.getGroupId(), core.client().getMe().getPrimaryGroupId()))) {
                                job.setGroupId(core.client().getMe().getPrimaryGroupId());
                            }
                        }
                    }
                    job.setTransitStatesUsed(false);
                    job.setMultipleReports(false);
                    job.setState(WorkState.STARTED);
                    job.setStartedTimeStamp(new Date());
                    // Creation and start share the same Date object, so both timestamps are
                    // identical.
                    job.setCreationTimeStamp(job.getStartedTimeStamp());
                    job.setTitle(getContext().getString(R.string.UnplannedWork));
                    // A template job may carry no events list, so one is created before the two
                    // events are added.
                    if (job.getEvents() == null) {
                        job.setEvents(new ArrayList<JobEvent>());
                    }
                    // The CREATE event is added before the resource STARTED event, so the list
                    // records creation first.
                    job.getEvents().add(new JobEvent(JobEvent.Type.CREATE).now().userId(me.getId()));
                    // The user becomes a scheduled resource, tied to the vehicle they are in if
                    // any, and marked STARTED.
                    JobResource jobResource = job.getOrAddScheduledResource(me);
                    if (me.getInVehicleId() != null) {
                        jobResource.setVehicleId(me.getInVehicleId());
                    }
                    jobResource.setState(WorkResourceState.STARTED);
                    job.getEvents().add(new JobEvent(me.getId(), jobResource, WorkResourceState.STARTED, null).now());
                    // The job is registered as unplanned in the cache before the editor opens;
                    // request code 11 tags the result for the fragment.
                    core.client().getJobCache().setJobUnplanned(job);
                    Intent intent = new Intent(fragment.getActivity(), JobEditActivity.class);
                    intent.putExtra("job", job);
                    fragment.startActivityForResult(intent, 11);
                }
            });
        }
    }

    /**
     * Empties all four lists but not the stored heights or views, so the next updateViews takes
     * the placeholder-height path.
     */
    public void clearCache() {
        upcomingWorkEntries.clear();
        unreportedJobs.clear();
        ongoingJobs.clear();
        ongoingRoutes.clear();
    }
}
