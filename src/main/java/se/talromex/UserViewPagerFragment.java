/*
 * Hosts a two-tab pager for one user, with a details tab and a jobs tab. Each tab is a child
 * fragment built from this fragment's arguments, from the activity's intent extras or from saved
 * state. onViewCreated first lets the adapter hand back child fragments that already exist and
 * creates only the missing ones. The user id, name and current page are written to saved state and
 * read back on recreation. A refresh action either reloads the jobs tab or fetches the user on a
 * background task, and the refreshing flag hides that action while the fetch runs.
 */
package se.talromex;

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
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.talromex.core.client.entities.User;
import se.talromex.eb.Bus;
import se.talromex.restclient.RestClientException;
import se.talromex.util.FragmentListPagerAdapter;

public class UserViewPagerFragment extends RoboFragment {
	/**
	 * Menu item id for the refresh action; onPrepareOptionsMenu and onOptionsItemSelected find the
	 * item by this id.
	 */
	public static final int MENU_REFRESH = 10001;
	
	@InjectView(R.id.vpPager) private ViewPager viewPager;
	@InjectView(R.id.tabs) private TabPageIndicator indicator;
	private FragmentListPagerAdapter pagerAdapter;
	private JobsFragment jobsFragment;
	private UserDetailsFragment userDetailsFragment;
	/**
	 * Copied from MainActivity.isTwoPane(); while true the refresh action stays hidden.
	 */
	private boolean twoPane;
	/**
	 * Fallback id and name read from the arguments in onViewCreated. The getters return them, and
	 * onSaveInstanceState saves them, while the details fragment has no User loaded.
	 */
	private Long tmpUserId = null;
	private String tmpUserName = "";
	CoreServiceConnection core = Application.getCore();

	/**
	 * Set by FetchUserTask from onPreExecute to onPostExecute while an activity is attached; hides
	 * the refresh action.
	 */
	private boolean refreshing;
	
	public UserViewPagerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.user_viewpager, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// -1 means no page was requested; only values of 0 or more move the pager.
		int activePage = -1;
		super.onViewCreated(view, savedInstanceState);
		
		Log.d("CDN.UVP", "onCreateView");
		
		// The handler receives child fragments that already exist and keeps references to them, so
		// the null checks below do not create second copies.
		pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), viewPager, indicator, new FragmentListPagerAdapter.ExistingFragmentHandler() {
			@Override
			public void addFragment(Fragment fragment) {
				if (fragment instanceof UserDetailsFragment) {
					userDetailsFragment = (UserDetailsFragment) fragment;
				}
				if (fragment instanceof JobsFragment) {
					jobsFragment = (JobsFragment) fragment;
				}
			}
		});
		
		if (userDetailsFragment == null) {
			userDetailsFragment = new UserDetailsFragment();

			if (savedInstanceState != null) {
				Log.d("CDN.UVP", "onCreateView savedInstanceState");
				
				// Saved values replace only keys the arguments already hold. They come from the
				// loaded User when there was one, so they can be newer than the original
				// arguments.
				if (getArguments().containsKey("userId")) {					
					getArguments().putLong("userId", savedInstanceState.getLong("userId"));
				}

				if (getArguments().containsKey("userName")) {					
					getArguments().putString("userName", savedInstanceState.getString("userName"));
				}
				
				if (savedInstanceState.containsKey("activePage")) {
					activePage = savedInstanceState.getInt("activePage");
					Log.d("CDN.UVP", "Set activePage from savedInstanceState " + activePage);
				}
				
				userDetailsFragment.setArguments(getArguments());
			} else {
				// Without saved state, intent extras that carry a userId take precedence over the
				// fragment arguments and may also choose the starting page.
				if (getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().containsKey("userId")) {
					Log.d("CDN.UVP", "onCreateView Extras");
					
					userDetailsFragment.setArguments(getActivity().getIntent().getExtras());
					
					if (getActivity().getIntent().getExtras().containsKey("activePage")) {
						activePage = getActivity().getIntent().getExtras().getInt("activePage");
						Log.d("CDN.UVP", "Set activePage from Extras " + activePage);
					}
				} else {
					Log.d("CDN.UVP", "onCreateView using arguments");
					
					userDetailsFragment.setArguments(getArguments());
				}
			}
			pagerAdapter.addFragment(userDetailsFragment, getString(R.string.TabDetails));
		}

		if (jobsFragment == null) {
			jobsFragment = new JobsFragment();
			Log.d("CDN.UVP", "activePage " + activePage);
			
			// The jobs tab always gets the fragment arguments, even when the details tab was built
			// from intent extras.
			jobsFragment.setArguments(getArguments());
			pagerAdapter.addFragment(jobsFragment, getString(R.string.Jobs));
		}

		// Bundle.getLong yields 0 when userId is absent, so tmpUserId is then 0 rather than null.
		tmpUserId = getArguments().getLong("userId");
		tmpUserName = getArguments().getString("userName");
		
		if (getActivity() instanceof MainActivity) {
			twoPane = ((MainActivity)getActivity()).isTwoPane();
		}
		// Runs after both tabs have been added to the adapter.
		if (activePage >= 0) {
			viewPager.setCurrentItem(activePage);
			Log.d("CDN.UVP", "onCreateView: setCurrentItem " + activePage + " => " + viewPager.getCurrentItem());
		}
		
		Log.d("CDN.UserViewPager", "onCreateDone");		
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		// The bus subscription lasts only while resumed, because onPause removes it.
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
		// Prefers the loaded User's id and long name and otherwise falls back to the values read
		// from the arguments. The current page is saved in both cases.
		if (userDetailsFragment != null && userDetailsFragment.getUser() != null) {
			Log.d("CDN.UVP", "getUserId(): " + userDetailsFragment.getUser().getId());
			outState.putLong("userId", userDetailsFragment.getUser().getId());
			
			Log.d("CDN.UVP", "longName(): " + userDetailsFragment.getUser().longName());
			outState.putString("userName", userDetailsFragment.getUser().longName());
			
			outState.putInt("activePage", viewPager.getCurrentItem());
		} else {
			Log.d("CDN.UVP", "userDetailsFragment.getUser() = null!");
			Log.d("CDN.UVP", "use tmpUserId and tmpUserName");
			outState.putLong("userId", tmpUserId);
			outState.putString("userName", tmpUserName);
			outState.putInt("activePage", viewPager.getCurrentItem());
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(Menu.FIRST, MENU_REFRESH, Menu.NONE, R.string.Update)
			.setIcon(R.drawable.ic_action_refresh)
			.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(MENU_REFRESH);
		// Example: not refreshing, single pane, jobs tab current and jobsFragment.isRefreshing()
		// true gives isJobs true, so the item is hidden.
		boolean enabled = !refreshing && !twoPane;
		if (enabled && jobsFragment != null) {
			boolean isJobs = pagerAdapter.getCurrentFragment() == jobsFragment && jobsFragment.isRefreshing();
			enabled = enabled && !isJobs;
		}		
		
		item.setVisible(enabled);		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case MENU_REFRESH:
			// On the jobs tab the refresh goes to JobsFragment. On the details tab a user fetch
			// starts only when an id is known.
			if (pagerAdapter.getCurrentFragment() == jobsFragment) {
				jobsFragment.refresh();
			} else if (userDetailsFragment.getUserId() != null) {
	        	new FetchUserTask(userDetailsFragment.getUserId())
	        		.progressDialog(getString(R.string.Refreshing))
	        		.cancelable()
	        		.execute();
			}
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}	

	/**
	 * Calls userDetailsFragment without a null check, so these getters need onViewCreated to have
	 * run first.
	 */
	private boolean chkUser() {
		return userDetailsFragment.getUser() != null;
	}

	public User getUser() {
		return chkUser() ? userDetailsFragment.getUser() 	: null;
	}	
	
	public Long getUserId() {
		return chkUser() ? userDetailsFragment.getUser().getId()	: tmpUserId;
	}

	public String getUserName() {
		return chkUser() ? userDetailsFragment.getUser().longName()	: tmpUserName;		
	}
	
	/**
	 * Returns 0 while the injected pager is not yet available.
	 */
	public int getActivePage(){
		return viewPager != null ? viewPager.getCurrentItem() : 0;
	}
	
	public boolean isRefreshing() {
		return refreshing;
	}
	
	/**
	 * Fetches one user into the shared user cache on a worker thread. On completion it pushes the
	 * cached copy into the details tab.
	 */
	private class FetchUserTask extends BackgroundTask {
    	private long userId;
    	
    	public FetchUserTask(long userId) {
    		super(getActivity());
    		this.userId = userId;
		}
    	
    	@Override
    	protected void onPreExecute() {
    		// The flag is set and the menu invalidated only while attached, so
    		// onPrepareOptionsMenu hides the refresh action for the whole fetch.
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
				// The result is not kept here; onPostExecute reads the user back from the cache by
				// id.
				core.client().getUserCache().fetchUser(userId);				
			} catch (RestClientException e) {
				// A REST failure becomes a formatted message in errorMessage instead of
				// propagating.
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
			// Read from the cache even after a failed fetch, so an earlier cached user is still
			// pushed to the details tab. Nothing is updated when the cache has no entry.
			User user = core.client().getUserCache().getUserById(userId);
			if (user != null) {
				userDetailsFragment.updateUser(user);					
				userDetailsFragment.geocodeIfNeeded();					
			}
		}
	}	
}
