/*
 * Hosts FormEditFragment full-screen and closes itself when the core service is not bound. On
 * recreation it either finishes with RESULT_DETAIL_ORIENTATION_CHANGE when started with
 * "finishOnLandscape" outside portrait, or finds the fragment by tag. Back and the home button
 * check for unsaved changes first.
 */
package se.talromex;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import roboguice.activity.RoboFragmentActivity;

public class FormEditActivity extends RoboFragmentActivity {

	FormEditFragment fragment;
	
    @Override 
    protected void onCreate(Bundle savedInstanceState) { 
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // finish when the core service isn't bound
        if(!Application.getCore().isBound())
        {
        	finish();
        }

        // Added only on first creation with the intent extras as its arguments; after recreation
        // the fragment manager restores it.
        if(savedInstanceState == null)
        {
        	fragment = new FormEditFragment();
            fragment.setArguments(getIntent().getExtras());
            
            getSupportFragmentManager().beginTransaction()
            	.add(android.R.id.content, fragment, "form")
            	.commit();
        }
        else
        {
    		// A recreated instance started with "finishOnLandscape" and not in portrait closes
    		// itself and reports RESULT_DETAIL_ORIENTATION_CHANGE.
    		if(getIntent().hasExtra("finishOnLandscape") && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
    		{
    			// result code for "finished on landscape"
    	        setResult(MainActivity.RESULT_DETAIL_ORIENTATION_CHANGE);
    	        finish();
    		}
    		else
    		{
    			fragment = (FormEditFragment)getSupportFragmentManager().findFragmentByTag("form");
    		}
        }
    } 

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId())
    	{
    	case android.R.id.home:
    		onBackPressed();
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    
    @Override
    public void onBackPressed() {
    	// With unsaved changes the fragment asks whether to save, and the activity does not close
    	// here.
    	if(fragment != null && fragment.isDirty())
    		fragment.askSaveChanges(true);
    	else
    		super.onBackPressed();
    }
}
