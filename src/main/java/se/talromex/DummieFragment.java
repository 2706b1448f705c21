/*
 * Placeholder fragment that shows "Dummie: " and a number.
 */
package se.talromex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Random;

import net.talromex.android.core.R;

// placeholder fragment showing a random number
public class DummieFragment extends Fragment {
	
	
	private int nr;
	
	public DummieFragment()
	{
		// Picked once per instance from 0 to 9, so a recreated fragment usually shows a different
		// number.
		nr = new Random().nextInt(10);
	}

	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
	    View view = inflater.inflate(R.layout.dummie_fragment, container, false);
	    ((TextView)view.findViewById(R.id.textView)).setText("Dummie: " + nr);
	    		    
	    return view;
	}
}
