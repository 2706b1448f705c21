/*
 * Shows one customer as a swipeable set of tabs: details, customer projects, assets and jobs. The
 * customer is resolved from the fragment arguments once the core client exists, and addFragments
 * is called again whenever more becomes known, adding each tab at most once. The options menu is
 * rebuilt on page changes, refreshes and results, and each item's visibility depends on the
 * current tab and on the user's creator status or group permissions. Edit, add and new-job actions
 * start activities whose results return through onActivityResult. Background fetch tasks toggle
 * the shared refreshing flag and then re-read the customer from the cache.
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

import java.io.Serializable;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.talromex.core.client.cache.CustomerCache;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.entities.Customer;
import se.talromex.eb.Bus;
import se.talromex.restclient.RestClientException;
import se.talromex.util.FragmentListPagerAdapter;

/**
 * Implements the page listener so the tab indicator, which receives the listener in onViewCreated,
 * forwards tab switches to onPageSelected.
 */
public class CustomerViewPagerFragment extends RoboFragment implements
        ViewPager.OnPageChangeListener {

  /**
   * Obtained from Application in onViewCreated and again in onStart, so each start works with the
   * current core.
   */
  private CoreServiceConnection core;

  /**
   * Null until the init runnable in onViewCreated resolves it. After that, copyCustomer keeps
   * replacing it with the cached copy for the same uuid.
   */
  private Customer customer;
  /**
   * True between onPreExecute and onPostExecute of a fetch task, and hides the refresh item while
   * set. It is reset in onStart in case a task never finished.
   */
  private boolean refreshing;
  /**
   * Copied from MainActivity and false under any other host. It decides whether deleting clears
   * the detail pane or finishes the activity, and whether search is offered.
   */
  private boolean twoPane;

  /**
   * Tab references are set either when addFragments creates a tab or by the
   * ExistingFragmentHandler when the adapter finds one already in the child fragment manager.
   * Without this, recreation would add duplicate tabs. The menu logic compares the current page to
   * these references by identity.
   */
  private CustomerViewFragment customerDetailsFragment;
  private CustomerProjectsFragment customerProjectsFragment;
  private AssetsFragment assetsFragment;
  private JobsFragment jobsFragment;
  private FragmentListPagerAdapter pagerAdapter;

  /**
   * Injected by RoboFragment during super.onViewCreated, so neither view may be used before that
   * call.
   */
  @InjectView(R.id.vpPager)
  private ViewPager viewPager;

  @InjectView(R.id.tabs)
  private TabPageIndicator indicator;
  
  /**
   * Request codes let onActivityResult tell apart the results of the edit, add-project and new-job
   * flows.
   */
  public final static int REQUEST_EDIT_CUSTOMER = 1;
  public final static int REQUEST_ADD_CUSTOMER_PROJECT = 2;
  public final static int REQUEST_NEW_JOB = 3;

  /**
   * Menu item ids are looked up with findItem in onPrepareOptionsMenu and dispatched in
   * onOptionsItemSelected.
   */
  public final static int MENU_REFRESH = 10001;
  public final static int MENU_EDIT = 10002;
  public final static int MENU_NEW_CUSTOMER_PROJECT = 10003;
  public final static int MENU_CUSTOMER_PROJECT_CONTENT = 10004;
  public final static int MENU_DELETE = 10005;
  public final static int MENU_NEW_JOB = 10006;
  public final static int MENU_NONE = 10007;
  public final static int MENU_NEW_JOB_FROM_TEMPLATE = 10008;
  public final static int MENU_SEARCH = 10009;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this call, none of the options menu callbacks below would be invoked for this
    // fragment.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {
    // The view is not attached here because the fragment manager attaches it itself.
    View view = inflater.inflate(R.layout.customer_viewpager, container, false);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    core = Application.getCore();

    // The handler lets the adapter hand back tabs that survived recreation, so the fields below
    // point at the live instances.
    pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), viewPager, indicator,
            new FragmentListPagerAdapter.ExistingFragmentHandler() {
              @Override
              public void addFragment(Fragment existingFragment) {
                if (existingFragment instanceof CustomerViewFragment)
                  customerDetailsFragment = (CustomerViewFragment) existingFragment;
                if (existingFragment instanceof CustomerProjectsFragment)
                  customerProjectsFragment = (CustomerProjectsFragment) existingFragment;
                if (existingFragment instanceof AssetsFragment)
                  assetsFragment = (AssetsFragment) existingFragment;
                if (existingFragment instanceof JobsFragment)
                  jobsFragment = (JobsFragment) existingFragment;
              }
            });
    // This first pass runs before the customer is known, so the jobs tab is never added here. The
    // assets tab appears only if the client already exists and grants the permission.
    addFragments();
    
    if (getActivity() instanceof MainActivity) {
      twoPane = ((MainActivity) getActivity()).isTwoPane();
    }

    // Deferred until the core reaches CLIENT_CREATED, because every cache lookup below goes
    // through core.client().
    core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.CLIENT_CREATED) {
      @Override
      public void run() {
        final Bundle args = getArguments();
        int activePage = -1;
        if (args != null) {
          // The arguments are checked in precedence order: a serialized customer, then a numeric
          // id resolved through the cache, then a uuid.
          if (args.containsKey("customer")) {
            customer = (Customer) args.getSerializable("customer");
          } else if (args.containsKey("customerId")) {
            customer = core.client().getCustomerCache().getById(args.getLong("customerId"));
            // Writes the uuid into the same arguments bundle that addFragments passes to the child
            // tabs, so they can find the customer by uuid as well.
            args.putString("customerUuid", customer.getUuid());
          } else if (args.containsKey("customerUuid")) {
            customer = core.client().getCustomerCache().getByUuid(args.getString("customerUuid"));
          }
          // The second pass can now add the jobs tab, which needs a customer id, and the assets
          // tab if the client grants it. Tabs that already exist are skipped.
          addFragments();
          if (args.containsKey("activePage")) {
            activePage = args.getInt("activePage", 0);
          }
        }
        // Saved state overrides the argument. For example, arguments with activePage 1 and saved
        // state with 2 open page 2. When neither is present, the value stays -1 and the pager is
        // left where it is.
        if (savedInstanceState != null && savedInstanceState.containsKey("activePage"))
          activePage = savedInstanceState.getInt("activePage", 0);
        if (activePage >= 0)
          viewPager.setCurrentItem(activePage);

        // The menu is refreshed because the creator and permission checks only pass once the
        // customer is known.
        if (getActivity() != null) {
          getActivity().invalidateOptionsMenu();
        }
      }
    });

    indicator.setOnPageChangeListener(this);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Only in select mode is there a None item, which returns with no project chosen.
    if (getArguments() != null && getArguments().containsKey("select")) {
      menu.add(Menu.FIRST, MENU_NONE, 0, R.string.None2).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    menu.add(Menu.FIRST, MENU_REFRESH, 2, R.string.Update)
            .setIcon(R.drawable.ic_action_refresh).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    menu.add(Menu.FIRST, MENU_EDIT, 10, getString(R.string.Edit))
            .setIcon(R.drawable.ic_action_edit).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    menu.add(Menu.FIRST, MENU_NEW_CUSTOMER_PROJECT, 10, getString(R.string.NewProject))
            .setIcon(R.drawable.ic_action_add).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    menu.add(Menu.FIRST, MENU_CUSTOMER_PROJECT_CONTENT, 10, R.string.Content)
            .setIcon(android.R.drawable.ic_menu_agenda);

    menu.add(Menu.FIRST, MENU_DELETE, 10, R.string.Delete).setIcon(R.drawable.ic_action_delete);
    menu.add(Menu.FIRST, MENU_NEW_JOB, 100, R.string.NewJob)
            .setIcon(R.drawable.ic_action_add).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    menu.add(Menu.FIRST, MENU_NEW_JOB_FROM_TEMPLATE, 0, R.string.NewJobFromTemplate)
            .setIcon(android.R.drawable.ic_menu_add);

    // Search gets a collapsible action view only on API levels that support it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      menu.add(Menu.FIRST, MENU_SEARCH, 1, R.string.Search)
              .setIcon(R.drawable.ic_action_search)
              .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // The menu can be prepared before onViewCreated has built the adapter or after the fragment is
    // detached. In either case the items are left as they are.
    if (pagerAdapter == null || !isAdded()) {
      return;
    }

    // The user may edit or delete if they created the customer or hold admin_customers on its
    // group. Each side checks for nulls on its own.
    final boolean isCreator = (core != null
            && core.client() != null
            && core.client().getMe() != null
            && customer != null
            && core.client().getMe().getId().equals(customer.getCreatorId()))
            || (core != null
            && core.client() != null
            && customer != null
            && core.client().hasGroupPermission(customer.getGroupId(), "admin_customers"));
    // Refresh is offered only on the details and projects tabs. The jobs tab refreshes itself in
    // onPageSelected.
    menu.findItem(MENU_REFRESH).setVisible(!refreshing
            && pagerAdapter.getCurrentFragment() != jobsFragment
            && pagerAdapter.getCurrentFragment() != assetsFragment);
    menu.findItem(MENU_EDIT)
            .setVisible(pagerAdapter.getCurrentFragment() == customerDetailsFragment && isCreator);
    menu.findItem(MENU_NEW_CUSTOMER_PROJECT)
            .setVisible(pagerAdapter.getCurrentFragment() == customerProjectsFragment && isCreator);
    // The title names the action the toggle will perform, based on the projects tab's current
    // filter.
    menu.findItem(MENU_CUSTOMER_PROJECT_CONTENT)
            .setTitle(
                    customerProjectsFragment != null
                    && customerProjectsFragment.isShowInactiveCustomerProjects() ?
                    R.string.HideInactiveCustomerProjects : R.string.ShowInactiveCustomerProjects);
    // On the projects tab, the item is shown unless the tab's customer is known to be inactive.
    menu.findItem(MENU_CUSTOMER_PROJECT_CONTENT).setVisible(
            pagerAdapter.getCurrentFragment() == customerProjectsFragment
            && (customerProjectsFragment == null
            || customerProjectsFragment.getCustomer()
            == null
            || customerProjectsFragment.getCustomer()
            .isActive()));

    menu.findItem(MENU_DELETE).setVisible(
            pagerAdapter.getCurrentFragment() == customerDetailsFragment && isCreator);
    MenuItem itemNewJob = menu.findItem(MENU_NEW_JOB);
    // Creating jobs needs the create_jobs permission on the customer's group. A customer with no
    // group allows it to anyone.
    boolean enableNewJob = pagerAdapter.getCurrentFragment() == jobsFragment
            && core != null
            && core.service() != null
            && customer != null
            && (customer.getGroupId() == null
            || core.service().hasGroupPermission(customer.getGroupId(),
            "create_jobs"));
    itemNewJob.setVisible(enableNewJob);
    MenuItem itemNewJobFromTemplate = menu.findItem(MENU_NEW_JOB_FROM_TEMPLATE);
    boolean enableNewJobFromTemplate = pagerAdapter.getCurrentFragment() == jobsFragment
            && core != null
            && core.service() != null
            && customer != null
            && (customer.getGroupId() == null
            || core.service().hasGroupPermission(customer.getGroupId(), "create_jobs"));
    itemNewJobFromTemplate.setVisible(enableNewJobFromTemplate);

    // On API 21 and later, the projects tab's floating add button replaces the menu item, which is
    // then hidden. The listeners are set again on every menu preparation.
    if (Build.VERSION.SDK_INT >= 21 && customerProjectsFragment != null
            && customerProjectsFragment.getAddButton() != null && menu.findItem(MENU_NEW_CUSTOMER_PROJECT).isVisible()) {
      customerProjectsFragment.getAddButton().setVisibility(View.VISIBLE);
      customerProjectsFragment.getAddButton().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          final Intent intent = new Intent(getActivity(), CustomerProjectEditActivity.class);
          intent.putExtra("customer", getCustomer());
          intent.putExtra("customerUuid", getCustomer().getUuid());
          startActivityForResult(intent, REQUEST_ADD_CUSTOMER_PROJECT);
        }
      });
      // Clears any long-press handler, so only a plain tap on this button adds a project.
      customerProjectsFragment.getAddButton().setOnLongClickListener(null);
      menu.findItem(MENU_NEW_CUSTOMER_PROJECT).setVisible(false);
    }

    // Search is shown only in single-pane layouts while the projects tab is current, and that tab
    // wires the search itself.
    final MenuItem itemSearch = menu.findItem(CustomerViewPagerFragment.MENU_SEARCH);
    if (itemSearch != null) {
      if (!twoPane && customerProjectsFragment != null
              && pagerAdapter.getCurrentFragment() == customerProjectsFragment) {
        customerProjectsFragment.setupSearch(menu, menu.findItem(CustomerViewPagerFragment.MENU_SEARCH));
        itemSearch.setVisible(true);
      } else
        itemSearch.setVisible(false);
    }

    // On API 21 and later, the jobs tab's add button replaces the New job item. A tap creates a
    // blank job and a long press creates one from a template, matching the two menu items.
    if (Build.VERSION.SDK_INT >= 21 && jobsFragment != null
            && jobsFragment.getAddButton() != null && menu.findItem(MENU_NEW_JOB).isVisible()) {
      jobsFragment.getAddButton().setVisibility(View.VISIBLE);
      jobsFragment.getAddButton().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          JobActions.addJob(CustomerViewPagerFragment.this, JobCache.ListType.CUSTOMER,
                  customer.getUuid(), false, REQUEST_NEW_JOB);
        }
      });
      jobsFragment.getAddButton().setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          JobActions.addJob(CustomerViewPagerFragment.this, JobCache.ListType.CUSTOMER,
                  customer.getUuid(), true, REQUEST_NEW_JOB);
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
        // Refresh chooses its target in order: the jobs history if the jobs tab is current, then
        // this one customer by uuid, then the whole customer list when no uuid is known.
        if (jobsFragment != null && pagerAdapter.getCurrentFragment() == jobsFragment) {
          jobsFragment.fetchFullHistory();
        } else if (customer != null && customer.getUuid() != null) {
          // The user can cancel the progress dialog. The task's onPostExecute re-reads the
          // customer from the cache.
          new FetchCustomerTask(customer.getUuid()).progressDialog(getString(R.string.Refreshing))
                  .cancelable().execute();
        } else {
          new FetchCustomersTask().progressDialog(getString(R.string.Refreshing)).cancelable()
                  .execute();
        }
        return true;
      case MENU_EDIT:
        final Intent editIntent = new Intent(getActivity(), CustomerEditActivity.class);
        editIntent.putExtra("customer", getCustomer());
        editIntent.putExtra("customerUuid", getCustomer().getUuid());
        startActivityForResult(editIntent, REQUEST_EDIT_CUSTOMER);
        return true;
      case MENU_NEW_CUSTOMER_PROJECT:
        final Intent intent = new Intent(getActivity(), CustomerProjectEditActivity.class);
        intent.putExtra("customer", getCustomer());
        intent.putExtra("customerUuid", getCustomer().getUuid());
        startActivityForResult(intent, REQUEST_ADD_CUSTOMER_PROJECT);
        return true;
      // Flips the inactive-projects filter and reloads the list. The menu is then invalidated so
      // the item title flips too.
      case MENU_CUSTOMER_PROJECT_CONTENT:
        customerProjectsFragment.setShowInactiveCustomerProjects(
                !customerProjectsFragment.isShowInactiveCustomerProjects());
        customerProjectsFragment.reloadList();
        if (getActivity() != null) {
          getActivity().invalidateOptionsMenu();
        }
        return true;
      case MENU_NEW_JOB:
        JobActions.addJob(this, JobCache.ListType.CUSTOMER, customer.getUuid(), false,
                REQUEST_NEW_JOB);
        return true;
      case MENU_NEW_JOB_FROM_TEMPLATE:
        JobActions.addJob(this, JobCache.ListType.CUSTOMER, customer.getUuid(), true,
                REQUEST_NEW_JOB);
        return true;
      // The customer is deleted only after a yes/no confirmation that shows its name.
      case MENU_DELETE:
        CoreDialogs
                .yesNoDialog(getActivity(), R.string.DeleteCustomer,
                        getString(R.string.ConfirmDeleteCustomer) + " " + customer.getName()
                                + "?", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    try {
                      // A delete that the cache rejects with a RestClientException shows a short
                      // toast, and the screen stays open.
                      core.client().getCustomerCache().queueDelete(customer.getUuid());
                      // In two-pane mode, the detail pane is emptied and the customer list beside
                      // it is reloaded. In single-pane mode, the hosting activity is closed
                      // instead.
                      if (twoPane) {
                        ((MainActivity) getActivity()).showDetailFragment(null);
                        if (getListFragment() != null)
                          getListFragment().reloadList();
                      } else {
                        getActivity().finish();
                      }
                    } catch (RestClientException e) {
                      Toast.makeText(getActivity(),
                              ErrorMessages.format(getActivity(), R.string.Failed, e, false),
                              Toast.LENGTH_SHORT).show();
                    }
                  }
                }).show();
        return true;
      // Returns the customer's uuid with a null project to the caller and finishes. The break then
      // falls through to the call to super.
      case MENU_NONE:
        final Intent intentResult = new Intent();
        intentResult.putExtra("customerUuid", getCustomerUuid());
        intentResult.putExtra("customerProjectUuid", (String) null);
        intentResult.putExtra("customerProject", (Serializable) null);
        getActivity().setResult(Activity.RESULT_OK, intentResult);
        getActivity().finish();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // When the edit screen returns a customer, it replaces the field. Otherwise copyCustomer
    // re-reads the customer from the cache.
    if (requestCode == CustomerViewPagerFragment.REQUEST_EDIT_CUSTOMER) {
      if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("customer")) {
        customer = (Customer) data.getSerializableExtra("customer");
        // The details tab is updated through its ready callback rather than directly.
        customerDetailsFragment.setOnReadyListener(new CustomerViewFragment.OnReadyListener() {
          @Override
          public void onReady() {
            customerDetailsFragment.updateCustomer(customer);
          }
        });
      } else
        copyCustomer();
    } else if (requestCode == CustomerViewPagerFragment.REQUEST_ADD_CUSTOMER_PROJECT) {
      // In select mode, a newly created project is handed straight back to the caller. Otherwise
      // only the projects list is reloaded.
      if (resultCode == Activity.RESULT_OK) {
        if (getArguments() != null && getArguments().containsKey("select")) {
          Intent intentResult = new Intent();
          intentResult.putExtra("customerUuid", customer.getUuid());
          intentResult.putExtra("customerProjectUuid", data.getStringExtra("customerProjectUuid"));
          intentResult.putExtra("customerProject", data.getSerializableExtra("customerProject"));
          getActivity().setResult(Activity.RESULT_OK, intentResult);
          getActivity().finish();
        } else if (data != null && data.hasExtra("customerProject")) {
          customerProjectsFragment.reloadList();
        }
      }
    } else if (requestCode == CustomerViewPagerFragment.REQUEST_NEW_JOB) {
      // The jobs tab is created only once the customer has an id. If the id was missing, the
      // customer is re-read from the cache and addFragments runs again so the tab can appear.
      if (customer.getId() == null) {
        // Customer id not known yet, reload it from the cache
        core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.CLIENT_CREATED) {
          @Override
          public void run() {
            customer = core.client().getCustomerCache().getByUuid(customer.getUuid());
            addFragments();
            if (jobsFragment != null)
              jobsFragment.fetchFullHistory();
          }
        });
      } else {
        if (jobsFragment != null)
          jobsFragment.fetchFullHistory();
      }
      // If the new-job flow returned data, the created job is opened in its own viewer.
      if (data != null) {
        final Intent intentNewJob = new Intent(getActivity(), JobViewPagerActivity.class);
        intentNewJob.putExtra("job", data.getSerializableExtra("job"));
        intentNewJob.putExtra("jobUuid", data.getStringExtra("jobUuid"));
        startActivity(intentNewJob);        
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Each start clears a stale refreshing flag and re-reads the customer from the cache, so
    // changes made while stopped are shown.
    refreshing = false;
    core = Application.getCore();
    copyCustomer();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The event bus subscription is held only between onResume and onPause.
    Bus.subscribe(this);
    Application.trackScreenView(this);
  }

  @Override
  public void onPause() {
    Bus.unsubscribe(this);
    super.onPause();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves the details tab's customer if it has one, else this fragment's. Both branches save
    // activePage, which onViewCreated reads back.
    if (customerDetailsFragment != null && customerDetailsFragment.getCustomer() != null) {
      outState.putString("customerUuid", customerDetailsFragment.getCustomer().getUuid());
      outState.putString("customerName", customerDetailsFragment.getCustomer().getName());
      outState.putInt("activePage", viewPager.getCurrentItem());
    } else {
      outState.putString("customerUuid", getCustomerUuid());
      outState.putString("customerName", getCustomerName());
      outState.putInt("activePage", viewPager.getCurrentItem());
    }
    super.onSaveInstanceState(outState);
  }

  /**
   * Safe to call repeatedly, since each tab is created only when its field is null. Tabs appear in
   * the order they are first added, so a late jobs tab goes last. In select mode, only the
   * projects tab is created.
   */
  public void addFragments() {
    // Do not create detail fragment in select mode
    if (customerDetailsFragment == null
            && (getArguments() == null || !getArguments().containsKey("select"))) {
      customerDetailsFragment = new CustomerViewFragment();
      customerDetailsFragment.setArguments(getArguments());
      Log.d("CDN.customer", "Add customer details fragment " + getArguments());
      pagerAdapter.addFragment(customerDetailsFragment, getString(R.string.TabDetails));
    }

    if (customerProjectsFragment == null) {
      customerProjectsFragment = new CustomerProjectsFragment();
      customerProjectsFragment.setArguments(getArguments());
      pagerAdapter.addFragment(customerProjectsFragment,
              getString(R.string.CustomerProjectsTab));
    }

    if (assetsFragment == null
            && (getArguments() == null || !getArguments().containsKey("select"))
            && core.client() != null
            && core.client().hasPermission("view_assets")
            && core.client().getMe() != null
            && core.client().getMe().hasFeature("assets")) {
      assetsFragment = new AssetsFragment();
      assetsFragment.setArguments(getArguments());
      // The tab title is a string resource found by name: "Asset" followed by the service's
      // language variant, or "Asset" alone when there is no service.
      pagerAdapter.addFragment(
              assetsFragment,
              getString(getResources().getIdentifier(
                      "Asset" + (core.service() != null ? core.service().getLanguageVariant() : ""),
                      "string", getContext().getPackageName())));
    }

    // Jobs get their own arguments holding only the customer id, not this fragment's arguments.
    if (jobsFragment == null && customer != null && customer.getId() != null
            && (getArguments() == null || !getArguments().containsKey("select"))) {
      final Bundle b = new Bundle();
      b.putLong("customerId", customer.getId());
      jobsFragment = new JobsFragment();
      jobsFragment.setArguments(b);
      pagerAdapter.addFragment(jobsFragment, getString(R.string.Jobs));
    }

    // The indicator is shown only when there are two or more tabs. For example, select mode has
    // only the projects tab, so the indicator is GONE.
    indicator.setVisibility(pagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
  }

  /**
   * Reloads the customer from the cache and refreshes the child fragments.
   */
  public void invalidate() {
    copyCustomer();
  }

  /**
   * Replaces the customer with the cached instance for its uuid and pushes it into the details
   * tab. The projects list is reloaded even when no customer is known yet.
   */
  private void copyCustomer() {
    if (customer != null) {
      customer = core.client().getCustomerCache().getByUuid(customer.getUuid());
      if (customerDetailsFragment != null) {
        customerDetailsFragment.updateCustomer(customer);
      }
    }
    if (customerProjectsFragment != null) {
      customerProjectsFragment.reloadList();
    }
  }

  private boolean chkCustomer() {
    return customer != null;
  }

  public Customer getCustomer() {
    if (!chkCustomer()) {
      return null;
    }
    return customer;
  }

  public String getCustomerUuid() {
    if (!chkCustomer()) {
      return null;
    }
    return customer.getUuid();
  }

  public String getCustomerName() {
    if (!chkCustomer()) {
      return null;
    }
    return customer.getName();
  }

  /**
   * Returns 0 until the pager has been injected.
   */
  public int getActivePage() {
    return viewPager != null ? viewPager.getCurrentItem() : 0;
  }

  /**
   * Refreshes the customer cache as a whole and is used when no customer uuid is known.
   */
  private class FetchCustomersTask extends BackgroundTask {
    public FetchCustomersTask() {
      super(getActivity());
    }

    @Override
    protected void onPreExecute() {
      if (getActivity() != null) {
        refreshing = true;
        if (getActivity() != null) {
          getActivity().invalidateOptionsMenu();
        }
      }
      super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
      // The total count decides the fetch. For example, 120 customers with a page size of 50 fetch
      // only the first page, while 30 customers, or an unknown count, fetch them all.
      CustomerCache cache = core.client().getCustomerCache();
      try {
        cache.fetchTotalCount();
        // If many items we don't want to fetch everything on the first page
        if (cache.getTotalCount() != null && cache.getTotalCount() > cache.getPageSize()) {
          cache.fetchFirstPage();
        } else {
          cache.fetch();
        }
      } catch (RestClientException e) {
        Log.e("CDN", "Exception getting customers", e);
        // Failures are not thrown but stored in the task's errorMessage.
        errorMessage = ErrorMessages.format(getActivity(), null, e, false);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      if (getActivity() != null) {
        refreshing = false;
        if (getActivity() != null) {
          getActivity().invalidateOptionsMenu();
        }
      }
      // Runs even after an error, so the screen always re-reads whatever the cache now holds.
      copyCustomer();
    }
  }

  /**
   * Refreshes a single customer in the cache. Here it is always given the customer's uuid.
   */
  private class FetchCustomerTask extends BackgroundTask {
    private String idOrUuid;

    public FetchCustomerTask(String idOrUuid) {
      super(getActivity());
      this.idOrUuid = idOrUuid;
    }

    @Override
    protected void onPreExecute() {
      if (getActivity() != null) {
        refreshing = true;
        if (getActivity() != null) {
          getActivity().invalidateOptionsMenu();
        }
      }
      super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
      try {
        core.client().getCustomerCache().fetch(idOrUuid);
      } catch (RestClientException e) {
        // As in the list task, errors are stored in errorMessage rather than thrown.
        errorMessage = ErrorMessages.format(getActivity(), null, e, false);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      if (getActivity() != null) {
        refreshing = false;
        if (getActivity() != null) {
          getActivity().invalidateOptionsMenu();
        }
      }
      copyCustomer();
    }
  }

  /**
   * Returns the customer list beside this pane in two-pane mode, or null in single-pane mode or
   * when MainActivity is showing a different fragment.
   */
  public CustomersFragment getListFragment() {
    if (!twoPane)
      return null;
    Fragment currentFragment = ((MainActivity) getActivity()).getCurrentFragment();
    return (currentFragment instanceof CustomersFragment) ? (CustomersFragment) currentFragment
            : null;
  }

  public boolean isRefreshing() {
    return refreshing;
  }

  /**
   * Scroll callbacks are not needed but must be implemented for the listener interface.
   */
  @Override
  public void onPageScrollStateChanged(int state) {

  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  /**
   * The jobs history is fetched each time the jobs tab is selected. The menu is invalidated on
   * every page change because item visibility depends on the current tab.
   */
  @Override
  public void onPageSelected(int position) {
    if (jobsFragment != null && pagerAdapter.getCurrentFragment() == jobsFragment) {
      jobsFragment.fetchFullHistory();
    }
    if (getActivity() != null) {
      getActivity().invalidateOptionsMenu();
    }
  }
}
