/*
 * Shows one customer project as a swiping pager with a details tab and, once the customer and
 * project have server ids, a jobs tab, and drives the action bar for it. onViewCreated builds the
 * pager adapter. Once the core client exists, it resolves the customer and project keys from saved
 * state, intent extras or arguments, writes them into the fragment arguments and calls
 * addFragments. The options menu shows or hides the refresh, edit, delete and new-job items by
 * page and group permission. Refresh, delete, edit and new-job results go through the customer
 * cache and feed the tabs.
 */
package se.talromex;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TabPageIndicator;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.User;
import se.talromex.eb.Bus;
import se.talromex.restclient.RestClientException;
import se.talromex.util.FragmentListPagerAdapter;

public class CustomerProjectViewPagerFragment extends RoboFragment implements ViewPager.OnPageChangeListener {
    /**
     * Request codes passed to startActivityForResult and JobActions.addJob; onActivityResult tells
     * the edit result and the new-job result apart by them.
     */
    public static final int REQUEST_EDIT_CUSTOMER_PROJECT = 1;
    public static final int REQUEST_NEW_JOB = 2;
    private CoreServiceConnection core;
    /**
     * True while FetchCustomerProjectTask runs; onPrepareOptionsMenu hides the refresh item while
     * it is set.
     */
    private boolean refreshing;
    /**
     * Project key read from the arguments at the end of setup; it is the fallback for
     * getCustomerProjectUuid and the second half of the job list key passed to addJob.
     */
    private String customerProjectUuid;
    /**
     * Empty until setup reads the arguments, which sets it to null if the key is absent, since
     * Bundle.getString returns null for a missing key.
     */
    private String customerProjectName = "";
    /**
     * Stays null until it is resolved from saved state, extras, arguments or the customer cache;
     * onPrepareOptionsMenu does nothing while it is null.
     */
    private Customer customer = null;
    /**
     * Tab fragments, set either when addFragments creates them or when the adapter hands back an
     * existing one; null means the tab has not been added.
     */
    private CustomerProjectDetailsFragment customerProjectDetailsFragment;
    private JobsFragment jobsFragment;
    private FragmentListPagerAdapter pagerAdapter;

    /**
     * Item ids in menu group 1, looked up in onPrepareOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    public static final int MENU_REFRESH = 10001;
    public static final int MENU_EDIT = 10002;
    public static final int MENU_DELETE = 10003;
    public static final int MENU_NEW_JOB = 10004;
    public static final int MENU_NEW_JOB_FROM_TEMPLATE = 10005;

    @InjectView(R.id.vpPager) private ViewPager viewPager;
    @InjectView(R.id.tabs) private TabPageIndicator indicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.customer_project_viewpager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // core is needed by runOnInitState below, so it is fetched here as well as in onStart.
        core = Application.getCore();

        Log.d("CDN.PVP", "onCreateView");
        // The adapter is built before the deferred setup so addFragments has something to add to.
        // Any fragment the adapter passes to addFragment is stored in its field. Because
        // addFragments only creates a tab whose field is null, the same tab is not added twice.
        pagerAdapter = new FragmentListPagerAdapter(
                getChildFragmentManager(),
                viewPager,
                indicator,
                new FragmentListPagerAdapter.ExistingFragmentHandler() {
                    @Override
                    public void addFragment(Fragment fragment) {
                        if (fragment instanceof CustomerProjectDetailsFragment) {
                            customerProjectDetailsFragment = (CustomerProjectDetailsFragment) fragment;
                        }
                        if (fragment instanceof JobsFragment) {
                            jobsFragment = (JobsFragment) fragment;
                        }
                    }
                }
        );

        // The setup reads the customer cache through core.client(), so it is handed to
        // runOnInitState with CLIENT_CREATED rather than run at once.
        core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.CLIENT_CREATED) {
            @Override
            public void run() {
                // args falls back to an empty Bundle for reading, while the writes below go to
                // getArguments() itself.
                Bundle args = getArguments() != null ? getArguments() : new Bundle();
                Bundle extra = null;
                // -1 means no page was asked for; the pager is then left on its current item.
                int activePage = -1;
                if (getActivity() != null && getActivity().getIntent() != null) {
                    extra = getActivity().getIntent().getExtras();
                }

                // Sources are tried in order: saved state, then intent extras that carry a
                // customer key and customerProjectId, then the arguments. Saved values are copied
                // into the arguments because the end of the setup reads the project uuid and name
                // from there.
                if (savedInstanceState != null) {
                    if (savedInstanceState.containsKey("activePage")) activePage = savedInstanceState.getInt("activePage");

                    if (savedInstanceState.containsKey("customer")) {
                        customer = (Customer) savedInstanceState.getSerializable("customer");
                    }
                    if (savedInstanceState.containsKey("customerUuid")) {
                        getArguments().putString("customerUuid", savedInstanceState.getString("customerUuid"));
                    }

                    if (savedInstanceState.containsKey("customerProjectUuid")) {
                        getArguments().putString("customerProjectUuid", savedInstanceState.getString("customerProjectUuid"));
                    }
                    if (savedInstanceState.containsKey("customerProjectName")) {
                        getArguments().putString("customerProjectName", savedInstanceState.getString("customerProjectName"));
                    }
                }
                else
                    if (extra != null &&
                        (extra.containsKey("customerId") || extra.containsKey("customerUuid")) &&
                        extra.containsKey("customerProjectId")
                    ) {
                    // A serialized customer wins; otherwise it is looked up in the customer cache,
                    // by id first, then by uuid.
                    if (extra.containsKey("customer")) {
                        customer = (Customer) extra.getSerializable("customer");
                    }
                    else {
                        if (customer == null && extra.containsKey("customerId")) {
                            customer = core.client().getCustomerCache().getById(extra.getLong("customerId"));
                        }
                        else if (customer == null && extra.containsKey("customerUuid")) {
                            customer = core.client().getCustomerCache().getByUuid(extra.getString("customerUuid"));
                        }
                    }
                    // Storing the uuid in the arguments lets the details fragment, which receives
                    // these same arguments in addFragments, find the customer.
                    if (customer != null) getArguments().putString("customerUuid", customer.getUuid());

                    if (extra.containsKey("customerProjectId")) {
                        getArguments().putLong("customerProjectId", extra.getLong("customerProjectId"));
                    }
                    if (extra.containsKey("customerProjectName")) {
                        getArguments().putString("customerProjectName", extra.getString("customerProjectName"));
                    }
                    if (extra.containsKey("activePage")) activePage = extra.getInt("activePage", 0);
                }
                else {
                    if (args != null) {
                        if (args.containsKey("customer")) {
                            customer = (Customer) args.getSerializable("customer");
                        }
                        else {
                            if (customer == null && args.containsKey("customerId")) {
                                customer = core.client().getCustomerCache().getById(args.getLong("customerId"));
                            }
                            else if (customer == null && args.containsKey("customerUuid")) {
                                customer = core.client().getCustomerCache().getByUuid(args.getString("customerUuid"));
                            }
                        }
                        // A missing project id or name is only logged; setup continues, and the
                        // project uuid or name may end up null.
                        if (!args.containsKey("customerProjectId") || !args.containsKey("customerProjectName")) {
                            Log.d("CDN.PVP", "projectId or projectName missing:");
                        }
                        if (customer != null) getArguments().putString("customerUuid", customer.getUuid());

                        if (args.containsKey("activePage")) activePage = args.getInt("activePage", 0);
                    }
                }

                // Read back from the arguments, which by now hold whichever source won above.
                customerProjectUuid = getArguments().getString("customerProjectUuid");
                customerProjectName = getArguments().getString("customerProjectName");
                // Tabs are added before setCurrentItem so the requested page already exists in the
                // adapter.
                addFragments();

                if (savedInstanceState != null && savedInstanceState.containsKey("activePage")) {
                    activePage = savedInstanceState.getInt("activePage", 0);
                }
                if (activePage >= 0) viewPager.setCurrentItem(activePage);

                if (getActivity() != null) {
                    // Redraws the menu now that customer may be known, since onPrepareOptionsMenu
                    // returned early while it was null.
                    getActivity().invalidateOptionsMenu();
                }
            }
        });

        // The indicator takes the page listener, so onPageSelected fires on tab changes.
        indicator.setOnPageChangeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start begins with refreshing cleared, so the refresh item is not kept hidden by an
        // earlier task.
        refreshing = false;
        core = Application.getCore();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bus events reach this fragment only between onResume and onPause.
        Bus.subscribe(this);
    }

    @Override
    public void onPause() {
        Bus.unsubscribe(this);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Once the details fragment knows its project, its customer uuid, project uuid and name
        // are saved; otherwise the fragment's own fields are. Both branches use the keys that
        // onViewCreated restores.
        if (customerProjectDetailsFragment != null && customerProjectDetailsFragment.getCustomerProjectUuid() != null) {
            outState.putSerializable("customer", customer);
            outState.putString("customerUuid", customerProjectDetailsFragment.getCustomerUuid());
            outState.putString("customerProjectUuid", customerProjectDetailsFragment.getCustomerProjectUuid());
            outState.putString("customerProjectName", customerProjectDetailsFragment.getCustomerProjectName());
            outState.putInt("activePage", viewPager.getCurrentItem());
        }
        else {
            outState.putSerializable("customer", customer);
            if (customer != null) outState.putString("customerUuid", customer.getUuid());
            outState.putString("customerProjectUuid", customerProjectUuid);
            outState.putString("customerProjectName", customerProjectName);
            outState.putInt("activePage", viewPager.getCurrentItem());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Order values put refresh and template at 0, edit and delete at 10, and new job at 100
        // within group 1. Every item starts visible, and onPrepareOptionsMenu narrows them.
        menu.add(1, MENU_REFRESH, 0, R.string.Update)
                .setIcon(R.drawable.ic_action_refresh)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(1, MENU_EDIT, 10, R.string.Edit)
                .setIcon(R.drawable.ic_action_edit)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(1, MENU_DELETE, 10, R.string.Delete)
                .setIcon(R.drawable.ic_action_delete);
        menu.add(1, MENU_NEW_JOB, 100, R.string.NewJob)
                .setIcon(R.drawable.ic_action_add)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(1, MENU_NEW_JOB_FROM_TEMPLATE, 0, R.string.NewJobFromTemplate)
                .setIcon(android.R.drawable.ic_menu_add);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Until the adapter, core client and customer all exist, nothing is hidden, and every item
        // keeps the visibility it was added with.
        if (pagerAdapter == null ||
            !isAdded() ||
            core == null ||
            core.client() == null ||
            customer == null
            ) return;

        User me = core.client().getMe();
        // For example, a getMe() id of 5 and a customer creator id of 5 make isOwner true, so edit
        // and delete show on page 0 without admin_customers.
        boolean isOwner = me != null && me.getId().equals(customer.getCreatorId());
        boolean permission = isOwner || core.client().hasGroupPermission(customer.getGroupId(), "admin_customers");

        MenuItem refreshItem = menu.findItem(MENU_REFRESH);
        // Hidden while the project fetch runs, and also while the jobs tab is showing and
        // refreshing itself.
        refreshItem.setVisible(
                !refreshing &&
                (jobsFragment == null || pagerAdapter.getCurrentFragment() != jobsFragment || !jobsFragment.isRefreshing())
        );
        MenuItem editItem = menu.findItem(MENU_EDIT);
        // Page 0 is the details tab, because addFragments always adds it first.
        editItem.setVisible(getActivePage() == 0 && permission);
        MenuItem deleteItem = menu.findItem(MENU_DELETE);
        deleteItem.setVisible(getActivePage() == 0 && permission);
        MenuItem newJobItem = menu.findItem(MENU_NEW_JOB);
        // Shown on the jobs tab whenever the customer has no group id; with a group, create_jobs
        // is checked through core.service() rather than core.client().
        newJobItem.setVisible(
            pagerAdapter.getCurrentFragment() == jobsFragment &&
            core != null &&
            core.service() != null &&
            customer != null &&
            (customer.getGroupId() == null || core.service().hasGroupPermission(customer.getGroupId(), "create_jobs"))
        );
        MenuItem newJobFromTemplate = menu.findItem(MENU_NEW_JOB_FROM_TEMPLATE);
        newJobFromTemplate.setVisible(
                pagerAdapter.getCurrentFragment() == jobsFragment &&
                        core != null &&
                        core.service() != null &&
                        customer != null &&
                        (customer.getGroupId() == null || core.service().hasGroupPermission(customer.getGroupId(), "create_jobs"))
        );

        // From API 21, the jobs list's add button replaces the New job item: a tap adds a plain
        // job, a long press adds one from a template, and the menu item is hidden. This check
        // reads the visibility set just above, so it must stay after it.
        if (Build.VERSION.SDK_INT >= 21 && jobsFragment != null && jobsFragment.getAddButton() != null && menu.findItem(MENU_NEW_JOB).isVisible()) {
            jobsFragment.getAddButton().setVisibility(View.VISIBLE);
            jobsFragment.getAddButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list key joins the customer uuid and the project uuid with a space, so
                    // "c-12" and "p-34" give "c-12 p-34".
                    JobActions.addJob(
                            CustomerProjectViewPagerFragment.this,
                            JobCache.ListType.PROJECT,
                            customer.getUuid() + " " + customerProjectUuid,
                            false,
                            REQUEST_NEW_JOB
                    );
                }
            });
            jobsFragment.getAddButton().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    JobActions.addJob(
                            CustomerProjectViewPagerFragment.this,
                            JobCache.ListType.PROJECT,
                            customer.getUuid() + " " + customerProjectUuid,
                            true,
                            REQUEST_NEW_JOB
                    );
                    return true;
                }
            });
            menu.findItem(MENU_NEW_JOB).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_REFRESH:
                // On the jobs tab, refresh reloads that tab's history; on any other tab it
                // refetches the whole customer cache in the background.
                if (jobsFragment != null && pagerAdapter.getCurrentFragment() == jobsFragment) {
                    jobsFragment.fetchFullHistory();
                }
                else {
                    new FetchCustomerProjectTask().execute();
                }
                return true;
            case MENU_DELETE:
                // The confirmation shows the name from the details fragment. The delete is queued
                // in the customer cache, and the activity is closed only if queueing throws no
                // RestClientException; otherwise a short toast reports the failure.
                CoreDialogs.yesNoDialog(getActivity(),
                        R.string.DeleteCustomerProject,
                        getString(R.string.ConfirmDeleteCustomerProject) + " " + customerProjectDetailsFragment.getCustomerProjectName() + "?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    core.client().getCustomerCache().queueDeleteProject(
                                        customer.getUuid(),
                                        customerProjectDetailsFragment.getCustomerProjectUuid()
                                    );
                                    getActivity().finish();
                                } catch (RestClientException e) {
                                    Toast.makeText(
                                            getActivity(),
                                            ErrorMessages.format(getActivity(), R.string.Failed, e, false),
                                            Toast.LENGTH_SHORT
                                    ).show();
                                }
                            }
                        }
                ).show();
                return true;
            case MENU_EDIT:
                // Edit needs a project uuid; with none, the item is consumed and nothing opens.
                if (customerProjectUuid != null) {
                    Intent intent = new Intent(getActivity(), CustomerProjectEditActivity.class);
                    intent.putExtra("customer", customer);
                    intent.putExtra("customerUuid", customer.getUuid());
                    intent.putExtra("customerProjectUuid", customerProjectUuid);
                    startActivityForResult(intent, REQUEST_EDIT_CUSTOMER_PROJECT);
                }
                return true;
            case MENU_NEW_JOB:
                // Uses the same list key as the add button; the boolean picks a plain job here and
                // a template job below.
                JobActions.addJob(
                        this,
                        JobCache.ListType.PROJECT,
                        customer.getUuid() + " " + customerProjectUuid,
                        false,
                        REQUEST_NEW_JOB
                );
                return true;
            case MENU_NEW_JOB_FROM_TEMPLATE:
                JobActions.addJob(
                        this,
                        JobCache.ListType.PROJECT,
                        customer.getUuid() + " " + customerProjectUuid,
                        true,
                        REQUEST_NEW_JOB
                );
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // An edited project is applied through an OnReadyListener, so the update waits until the
        // details fragment reports ready instead of running at once.
        if (requestCode == REQUEST_EDIT_CUSTOMER_PROJECT && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("customerProject")) {
                Log.d("CDN.PVP", "onActivityRestult has Project");
                if (data != null && data.hasExtra("customerProject")) {
                    customerProjectDetailsFragment.setOnReadyListener(new CustomerProjectDetailsFragment.OnReadyListener() {
                        @Override
                        public void onReady() {
                            customerProjectDetailsFragment.updateCustomerProject((CustomerProject) data.getSerializableExtra("customerProject"));
                        }
                    });
                }
            }
        }
        else
            if (requestCode == REQUEST_NEW_JOB) {
            // A customer with no id cannot get the jobs tab, which needs customer and project ids.
            // It is reloaded from the cache by uuid, the tabs are rebuilt and the job history is
            // fetched; otherwise only the history is fetched.
            if (customer.getId() == null) {
                core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.CLIENT_CREATED) {
                    @Override
                    public void run() {
                        customer = core.client().getCustomerCache().getByUuid(customer.getUuid());
                        addFragments();
                        if (jobsFragment != null) {
                            jobsFragment.fetchFullHistory();
                        }
                    }
                });
            }
            else {
                if (jobsFragment != null) {
                    jobsFragment.fetchFullHistory();
                }
            }
            // When the new-job screen returns data, the created job is opened in
            // JobViewPagerActivity using its job and jobUuid extras.
            if (data != null) {
                Intent intent = new Intent(getActivity(), JobViewPagerActivity.class);
                intent.putExtra("job", data.getSerializableExtra("job"));
                intent.putExtra("jobUuid", data.getStringExtra("jobUuid"));
                startActivity(intent);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * A later call adds only the tabs still missing, so it can add the jobs tab once ids exist
     * without duplicating the details tab.
     */
    public void addFragments() {
        CustomerProject customerProject = customer != null ? customer.getProjectByUuid(customerProjectUuid) : null;

        if (customerProjectDetailsFragment == null) {
            customerProjectDetailsFragment = new CustomerProjectDetailsFragment();
            customerProjectDetailsFragment.setArguments(getArguments());
            pagerAdapter.addFragment(customerProjectDetailsFragment, getString(R.string.TabDetails));
        }
        // The jobs tab needs ids, not uuids: customer id 7 and project id 42 go into its arguments
        // as customerId 7 and customerProjectId 42. Until both exist, only the details tab is
        // shown.
        if (jobsFragment == null && customer != null && customer.getId() != null && customerProject != null && customerProject.getId() != null) {
            Bundle args = new Bundle();
            args.putLong("customerId", customer.getId());
            args.putLong("customerProjectId", customerProject.getId());
            jobsFragment = new JobsFragment();
            jobsFragment.setArguments(args);
            pagerAdapter.addFragment(jobsFragment, getString(R.string.Jobs));
        }

        // With one tab the indicator is hidden; with two it is shown.
        indicator.setVisibility(pagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
    }


    /**
     * Called after the cache fetch, it replaces customer with the freshly cached copy and hands
     * its project to the details tab.
     */
    private void copyCustomerProject()
    {
        if (customer != null) {
            customer = core.client().getCustomerCache().getByUuid(customer.getUuid());
            customerProjectDetailsFragment.updateCustomerProject(customer.getProjectByUuid(customerProjectUuid));
        }
    }

    /**
     * Reads the details fragment directly, so addFragments must have run first.
     */
    private boolean chkCustomerProject() {
        return customerProjectDetailsFragment.getCustomerProject() != null;
    }

    public CustomerProject getCustomerProject() {
        return chkCustomerProject() ? customerProjectDetailsFragment.getCustomerProject() : null;
    }

    public String getCustomerProjectUuid() {
        // Values from the details tab are preferred once it holds a project; before that, the
        // fields filled during setup are returned.
        return chkCustomerProject() ? customerProjectDetailsFragment.getCustomerProjectUuid() : customerProjectUuid;
    }

    public String getCustomerProjectName() {
        return chkCustomerProject() ? customerProjectDetailsFragment.getCustomerProjectName() : customerProjectName;
    }

    public int getActivePage() {
        // Returns 0 before the pager view is injected.
        return viewPager != null ? viewPager.getCurrentItem() : 0;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Moving onto the jobs tab refetches its history each time. The menu is then redrawn so
        // the page-based items follow the tab.
        if (jobsFragment != null && pagerAdapter.getCurrentFragment() == jobsFragment) {
            jobsFragment.fetchFullHistory();
        }
        if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    /**
     * Refetches the customer cache off the main thread and sets refreshing around the work so the
     * refresh item stays hidden meanwhile.
     */
    private class FetchCustomerProjectTask extends BackgroundTask {
        public FetchCustomerProjectTask() {
            super(getActivity());
        }

        @Override
        protected void onPreExecute() {
            if (getActivity() != null) {
                // refreshing is set only when an activity is attached; without one it stays false.
                getActivity().setProgressBarIndeterminateVisibility(true);
                refreshing = true;
                if (getActivity() != null) getActivity().invalidateOptionsMenu();
            }

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                core.client().getCustomerCache().fetch();
            } catch (RestClientException e) {
                // A failure is stored in errorMessage rather than thrown, and the task still
                // returns normally.
                errorMessage = ErrorMessages.format(getActivity(), R.string.FailedToFetchCustomerProjects, e, false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (getActivity() != null) {
                getActivity().setProgressBarIndeterminateVisibility(false);
                refreshing = false;
                if (getActivity() != null) getActivity().invalidateOptionsMenu();
            }
            // Runs whether or not the fetch failed, reloading customer from the cache.
            copyCustomerProject();
        }
    }
}
