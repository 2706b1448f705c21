/*
 * Shows one asset in a swipeable pager with a details tab and, once the asset has a server id, a
 * jobs tab. The tab strip is hidden while only one tab exists. onViewCreated builds the adapter
 * and adds the details tab at once. It then waits until the core client is created before
 * resolving the asset from the arguments, adding the jobs tab and restoring the page. Menu items
 * are shown according to the asset's group permissions. FetchAssetTask and the edit and new-job
 * result handlers replace the asset and pass it on to the tabs.
 */
package se.talromex;

import android.app.Activity;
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

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TabPageIndicator;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.entities.Asset;
import se.talromex.restclient.RestClientException;
import se.talromex.util.FragmentListPagerAdapter;

/**
 * Listens to page changes so that switching to the jobs tab reloads the job history.
 */
public class AssetViewPagerFragment
    extends RoboFragment
    implements ViewPager.OnPageChangeListener
{
    /**
     * Item ids shared by onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected; they
     * must stay distinct from each other.
     */
    public final static int MENU_NEW_JOB = 10001;
    public final static int MENU_EDIT = 10002;
    public final static int MENU_REFRESH = 10003;
    public final static int MENU_NEW_JOB_FROM_TEMPLATE = 10004;
    
    /**
     * Request codes that onActivityResult uses to tell the edit-asset result apart from the
     * new-job result.
     */
    public final static int REQUEST_EDIT_ASSET = 1;
    public final static int REQUEST_NEW_JOB = 2;
    
    /**
     * Null until the init runnable resolves it from the arguments or onPrepareOptionsMenu takes it
     * from the details tab; later replaced by edit results and cache reloads.
     */
    private Asset asset;
    CoreServiceConnection core = Application.getCore();
    @InjectView(R.id.vpPager) private ViewPager viewPager;
    @InjectView(R.id.tabs) private TabPageIndicator indicator;
    /**
     * Created in onViewCreated; every tab is added through it, and its current fragment decides
     * the refresh behaviour.
     */
    private FragmentListPagerAdapter pagerAdapter;
    /**
     * Set either when addFragments creates the tab or when the adapter's handler reports a
     * matching fragment, so each tab is added at most once.
     */
    private AssetViewFragment detailsFragment;
    private JobsFragment jobsFragment;
    /**
     * True between FetchAssetTask's onPreExecute and onPostExecute; while it is set the refresh
     * item is hidden.
     */
    private boolean refreshing;
    private boolean twoPane;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this the fragment's menu callbacks are never called.
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Read back in onViewCreated's init runnable, where it takes precedence over an activePage
        // argument.
        outState.putInt("activePage", viewPager.getCurrentItem());
        
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.asset_viewpager, container, false);

        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Log.d("CDN.AVP", "onCreateView");
        
        if (getActivity() instanceof MainActivity)
        {
            twoPane = ((MainActivity)getActivity()).isTwoPane();
        }
        
        // The handler copies fragments the adapter hands back into the tab fields, which keeps the
        // null checks in addFragments from adding a duplicate tab.
        pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), viewPager, indicator,
                                                    new FragmentListPagerAdapter.ExistingFragmentHandler() {
            @Override
            public void addFragment(Fragment fragment)
            {
                if (fragment instanceof AssetViewFragment)
                    detailsFragment = (AssetViewFragment)fragment;
        
                if (fragment instanceof JobsFragment)
                    jobsFragment = (JobsFragment)fragment;
            }
        });
        
        // Called before the asset is known, so the details tab exists immediately; the jobs tab
        // needs an asset with an id.
        addFragments();
        
        // The body runs only once the core client exists, because a uuid argument is resolved
        // through the client's asset cache.
        core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.CLIENT_CREATED)
        {
            @Override
            public void run()
            {
                // -1 means no page was requested. The saved state is checked after the arguments,
                // so for example a saved page 1 wins over an argument page 0.
                int startPage = -1;
                
                Bundle bundle = getArguments();
                if (bundle != null)
                {
                    if (bundle.containsKey("asset"))
                    {
                        asset = (Asset)bundle.getSerializable("asset");
                    }
                    else if (bundle.containsKey("assetUuid"))
                    {
                        asset = core.client().getAssetCache().getByUuid(bundle.getString("assetUuid"));
                    }
                    // Second call: the details tab already exists and is skipped, and the jobs tab
                    // is added if the resolved asset has an id.
                    addFragments();
    
                    if (bundle.containsKey("activePage"))
                        startPage = bundle.getInt("activePage", 0);
                }
                
                if (savedInstanceState != null && savedInstanceState.containsKey("activePage"))
                    startPage = savedInstanceState.getInt("activePage", 0);
                
                if (startPage >= 0)
                    viewPager.setCurrentItem(startPage);
                
                // The runnable may run after the fragment is detached; when attached, the menu is
                // rebuilt now that the asset is known.
                if (getActivity() != null)
                    getActivity().invalidateOptionsMenu();
            }
        });
        
        // Registered on the indicator rather than the pager, and onPageSelected depends on it.
        indicator.setOnPageChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        Application.trackScreenView(this);
    }
    
    /**
     * Can be called repeatedly: the null checks add each tab once, and the indicator is shown only
     * when the adapter holds two or more tabs. On Lollipop and later it also wires the jobs tab's
     * add button: a click starts a plain new job, and a long click passes true, the same as the
     * from-template menu item.
     */
    public void addFragments()
    {
        if (detailsFragment == null)
        {
            detailsFragment = new AssetViewFragment();
            // Both tabs receive the same arguments bundle as this fragment.
            detailsFragment.setArguments(getArguments());
            pagerAdapter.addFragment(detailsFragment, getString(R.string.TabDetails));
        }
        if (jobsFragment == null && asset != null && asset.getId() != null)
        {
            jobsFragment = new JobsFragment();
            jobsFragment.setArguments(getArguments());
            pagerAdapter.addFragment(jobsFragment, getString(R.string.Jobs));
        }
        indicator.setVisibility(pagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (jobsFragment != null && jobsFragment.getAddButton() != null)
            {
                jobsFragment.getAddButton().setVisibility(View.VISIBLE);
                jobsFragment.getAddButton().setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        JobActions.addJob(AssetViewPagerFragment.this, JobCache.ListType.ASSET, asset.getUuid(), false, REQUEST_NEW_JOB);
                    }
                });
                jobsFragment.getAddButton().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        JobActions.addJob(AssetViewPagerFragment.this, JobCache.ListType.ASSET, asset.getUuid(), true, REQUEST_NEW_JOB);
                        return true;
                    }
                });
            }
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The third argument is the sort order: refresh and from-template use 0, edit uses 10 and
        // new job uses 100.
        menu.add(Menu.FIRST, MENU_REFRESH, 0, R.string.Update)
            .setIcon(R.drawable.ic_action_refresh)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.FIRST, MENU_EDIT, 10, getString(R.string.Edit))
            .setIcon(R.drawable.ic_action_edit)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.FIRST, MENU_NEW_JOB, 100, R.string.NewJob)
            .setIcon(R.drawable.ic_action_add)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.FIRST, MENU_NEW_JOB_FROM_TEMPLATE, 0, R.string.NewJobFromTemplate)
            .setIcon(android.R.drawable.ic_menu_add);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // An asset missing from the cache is fetched by the details tab; it is taken from there.
        if (asset == null && detailsFragment != null)
            asset = detailsFragment.getAsset();
        // Hidden while a fetch runs and while the jobs tab is current.
        menu.findItem(MENU_REFRESH).setVisible(!refreshing && pagerAdapter.getCurrentFragment() != jobsFragment);
        // Edit is shown for an asset without a group, or when the user holds any one of three
        // asset permissions in that group.
        menu.findItem(MENU_EDIT).setVisible(core != null && core.service() != null && asset != null
                                            && (asset.getGroupId() == null
                                                || core.service().hasGroupPermission(asset.getGroupId(), "admin_assets")
                                                || core.service().hasGroupPermission(asset.getGroupId(), "alter_asset_state")
                                                || core.service().hasGroupPermission(asset.getGroupId(), "dispatch_assets")));
        menu.findItem(MENU_NEW_JOB).setVisible(core != null && core.service() != null && asset != null
                                               && (asset.getGroupId() == null
                                                   || core.service().hasGroupPermission(asset.getGroupId(), "create_jobs")));
        menu.findItem(MENU_NEW_JOB_FROM_TEMPLATE).setVisible(core != null && core.service() != null && asset != null
                                                             && (asset.getGroupId() == null
                                                                 || core.service().hasGroupPermission(asset.getGroupId(), "create_jobs")));
        
        // On Lollipop and later the new-job permission goes to the jobs tab's add button. The
        // visibility is read before the menu item is hidden, so this order must stay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
            && jobsFragment != null && jobsFragment.getAddButton() != null)
        {
            jobsFragment.getAddButton().setVisibility(menu.findItem(MENU_NEW_JOB).isVisible() ? View.VISIBLE : View.GONE);
            menu.findItem(MENU_NEW_JOB).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_EDIT:
            {
                Intent intent = new Intent(getActivity(), AssetEditActivity.class);
                intent.putExtra("asset", asset);
                startActivityForResult(intent, REQUEST_EDIT_ASSET);
                break;
            }
            case MENU_REFRESH:
            {
                // On the jobs tab, refresh reloads the job history instead of the asset.
                if (jobsFragment != null && pagerAdapter.getCurrentFragment() == jobsFragment)
                {
                    jobsFragment.fetchFullHistory();
                    break;
                }
                
                if (asset == null)
                    break;
                
                // Refetches the asset by uuid behind a cancelable progress dialog; onPostExecute
                // rereads it from the cache.
                FetchAssetTask task = new FetchAssetTask(asset.getUuid());
                task.progressDialog(getString(R.string.Refreshing)).cancelable().execute(); 
                break;
            }
            case MENU_NEW_JOB:
                // Dereferences the asset; the item is only made visible when the asset is
                // non-null.
                JobActions.addJob(this, JobCache.ListType.ASSET, asset.getUuid(), false, REQUEST_NEW_JOB);
                break;
            case MENU_NEW_JOB_FROM_TEMPLATE:
                JobActions.addJob(this, JobCache.ListType.ASSET, asset.getUuid(), true, REQUEST_NEW_JOB);
                break;
        }
        
        // Every item, handled or not, returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("CDN.AVP", "onActivityResult " + data);
        
        // A successful edit returns the updated asset, which replaces the field and is pushed to
        // the details tab.
        if (requestCode == REQUEST_EDIT_ASSET && resultCode == Activity.RESULT_OK)
        {
            if (data != null && data.hasExtra("asset"))
            {
                asset = (Asset)data.getSerializableExtra("asset");
                detailsFragment.updateAsset(asset);
            }
        }
        else if (requestCode == REQUEST_NEW_JOB)
        {
            // An asset without an id has no jobs tab yet. It is reloaded from the cache so
            // addFragments can add the tab once an id is present.
            if (asset.getId() == null)
            {
                // The asset has no id yet, so reload it from the cache once the client is ready
                core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.CLIENT_CREATED)
                {
                    @Override
                    public void run()
                    {
                        // Update the asset
                        asset = core.client().getAssetCache().getByUuid(asset.getUuid());
                        addFragments();
                        if (jobsFragment != null)
                            jobsFragment.fetchFullHistory();
                    }
                });
            }
            else
            {
                if (jobsFragment != null)
                    jobsFragment.fetchFullHistory();
            }
            
            // Forward to the job view
            if (data != null)
            {
                // A new-job result that carries data opens the created job, passing both the
                // serialized job and its uuid.
                Intent intent = new Intent(getActivity(), JobViewPagerActivity.class);
                intent.putExtra("job", data.getSerializableExtra("job"));
                intent.putExtra("jobUuid", data.getStringExtra("jobUuid"));
                startActivity(intent);
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fetches an asset into the client's asset cache off the UI thread, then rereads it on the UI
     * thread and refreshes the details tab. A RestClientException becomes the task's errorMessage
     * instead of propagating.
     */
    private class FetchAssetTask
        extends BackgroundTask
    {
        private String idOrUuid;

        public FetchAssetTask(String idOrUuid)
        {
            super(getActivity());

            this.idOrUuid = idOrUuid;
        }

        @Override
        protected void onPreExecute()
        {
            if (getActivity() != null)
            {
                // Only touched while attached, so a detached fragment does not rebuild a menu
                // through a null activity.
                refreshing = true;
                if (getActivity() != null)
                    getActivity().invalidateOptionsMenu();
            }
            
            super.onPreExecute();
        }
        
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // The return value is not used; onPostExecute reads the fetched asset back from
                // the cache.
                core.client().getAssetCache().fetch(idOrUuid);
            }
            catch (RestClientException e)
            {
                errorMessage = ErrorMessages.format(getActivity(), null, e, false);
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if (getActivity() != null)
            {
                refreshing = false;
                if (getActivity() != null)
                    getActivity().invalidateOptionsMenu();
            }
                
            // Rereads by the current asset's uuid rather than idOrUuid, then geocodes if the
            // details tab needs it.
            if (asset != null)
            {
                asset = core.client().getAssetCache().getByUuid(asset.getUuid());
                detailsFragment.updateAsset(asset);
                detailsFragment.geocodeIfNeeded();
            }
        }
    }

    public Asset getAsset()
    {
        return asset;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    public int getActivePage()
    {
        return viewPager.getCurrentItem();
    }
    
    @Override
    public void onPageSelected(int position)
    {
        // Each time the jobs tab is selected, the full history is fetched again.
        if (jobsFragment != null && pagerAdapter.getCurrentFragment() == jobsFragment)
        {
            jobsFragment.fetchFullHistory();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }
    
    public boolean isRefreshing()
    {
        return refreshing;
    }
}
