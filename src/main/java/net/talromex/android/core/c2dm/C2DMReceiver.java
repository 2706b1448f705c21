package net.talromex.android.core.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;

/**
 * Receives push messages and hands them to CoreService: straight to the bound service when the
 * app has one, otherwise by starting the service with the "C2DM_MESSAGE" action.
 */
public class C2DMReceiver extends BroadcastReceiver {

    private static CoreServiceConnection core;

    public static void setCore(CoreServiceConnection core) {
        C2DMReceiver.core = core;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() == null) {
            return;
        }
        Log.d("CDN.gcm", "Push message received");
        if (core != null && core.service() != null) {
            core.service().handleC2dmMessage(intent);
        } else {
            Intent serviceIntent = new Intent(context, CoreService.class);
            serviceIntent.setAction("C2DM_MESSAGE");
            serviceIntent.putExtras(intent);
            context.startService(serviceIntent);
        }
    }
}
