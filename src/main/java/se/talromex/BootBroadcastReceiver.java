/*
 * Handles the boot-completed broadcast by starting CoreService with the stored username and
 * password. This happens only when the startOnBoot preference is on and both credentials are
 * stored. Each skipped case and the start result are logged; any other broadcast is logged as
 * unexpected.
 */
package se.talromex;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import net.talromex.android.core.CoreService;

public class BootBroadcastReceiver
    extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if (pref == null)
            {
                Log.i("CDN.boot", "Not starting service - no configuration");
                return;
            }
            // Defaults to false, so starting at boot is opt-in.
            if (!pref.getBoolean("startOnBoot", false))
            {
                Log.i("CDN.boot", "Not starting service - startOnBoot not enabled");
                return;
            }
            
            // Get the last used settings
            String username = pref.getString("username", null);
            String password = pref.getString("password", null);
            // Both credentials must be present; one stored value without the other does not start
            // the service.
            if (username == null || password == null)
            {
                Log.i("CDN.boot", "Not starting service - no account configured");
                return;
            }
            
            Intent serviceIntent = new Intent(context, CoreService.class);
            serviceIntent.putExtra("username", username);
            serviceIntent.putExtra("password", password);
            
            // startService returns null when the service cannot be found.
            ComponentName name = context.startService(serviceIntent);
            if (name == null)
            {
                Log.e("CDN.boot", "Could not start service");
            }
            else
            {
                Log.i("CDN.boot", "Started service");
            }
        }
        else
        {
            Log.e("CDN.boot", "Unexpected intent " + intent.toString());
        }
    }
    
}
