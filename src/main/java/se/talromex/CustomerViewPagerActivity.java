/*
 * Hosts CustomerViewPagerFragment full-screen. The title depends on the intent extras, and the
 * fragment gets the intent extras as its arguments. On recreation the fragment is found again by
 * its tag, unless a "finishOnLandscape" start outside portrait closes the activity. The active
 * page is written into the saved state.
 */
package se.talromex;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import net.talromex.android.core.R;

import roboguice.activity.RoboFragmentActivity;

public class CustomerViewPagerActivity extends RoboFragmentActivity {

	CustomerViewPagerFragment fragment;
	
    @Override 
    protected void onCreate(Bundle savedInstanceState) { 
    	// Must be requested before super.onCreate adds any content, or the window rejects the
    	// feature.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Priority: "select" shows the choose-project title, then a given customer name, then the
        // generic details title.
        if(getIntent().hasExtra("select"))
        	setTitle(R.string.ChooseCustomerProject);
        else if(getIntent().hasExtra("customerName"))
    		setTitle(getIntent().getStringExtra("customerName"));
    	else
    		setTitle(R.string.CustomerDetails);
        getActionBar().setSubtitle(null);

        // Added only on first creation; after recreation the fragment manager restores it under
        // the same tag.
        if(savedInstanceState == null)
        {
        	fragment = new CustomerViewPagerFragment();
            fragment.setArguments(getIntent().getExtras());
            
            getSupportFragmentManager().beginTransaction()
            	.replace(android.R.id.content, fragment, "customerPageView")
            	.commit();
        }
        else
        {
    		// A recreated instance started with "finishOnLandscape" and not in portrait closes
    		// itself, and the caller receives result code RESULT_DETAIL_ORIENTATION_CHANGE.
    		if(getIntent().hasExtra("finishOnLandscape") && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
    		{
    			// result code for "finished on landscape"
    	        setResult(MainActivity.RESULT_DETAIL_ORIENTATION_CHANGE);
    	        finish();
    		}
    		else
    		{
    			fragment = (CustomerViewPagerFragment)getSupportFragmentManager().findFragmentByTag("customerPageView");
    		}
        }
    } 

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	// Saves the pager's current page under "activePage".
    	outState.putInt("activePage", fragment.getActivePage());
    }
    
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId())
    	{
    	// The action bar home button behaves like the back button.
    	case android.R.id.home:
    		onBackPressed();
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
}
