/*
 * Keeps the latest battery level and plug state from battery-changed broadcasts in one shared
 * instance and pushes each update to the registered listeners. Until the first broadcast arrives,
 * it reports unplugged at 100 %.
 */
package net.talromex.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

import java.util.ArrayList;

public class PowerBroadcastReceiver extends BroadcastReceiver {

    public interface Listener {

        void onPowerStateChanged(boolean pluggedIn, int level);

    }

    private static class SingletonHolder {
        /**
         * Created on the first call to instance(), through the holder-class idiom.
         */
        private static final PowerBroadcastReceiver INSTANCE = new PowerBroadcastReceiver();
    }

    public static PowerBroadcastReceiver instance() {
        return SingletonHolder.INSTANCE;
    }

    private ArrayList<Listener> listeners = new ArrayList<>();

    private boolean pluggedIn = false;

    private int level = 100;

    private PowerBroadcastReceiver() {}

    public int getLevel() {
        return level;
    }

    public boolean isPluggedIn() {
        return pluggedIn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0); // Assume not plugged on failure
            pluggedIn = plugged > 0;
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int theLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100); // Assume full on failure
            // Scales the raw level to a percentage; for example, level 45 on scale 50 gives 90.
            level = theLevel * 100 / scale;

            Log.v("CDN.power", "Battery changed: " + level + "%" + (pluggedIn ? " plugged in" : ""));
            for (Listener listener : listeners) {
                listener.onPowerStateChanged(pluggedIn, level);
            }
        }
    }

    public void addListener(Listener listener) {
        // Adding the same listener twice has no effect, and a new listener gets the current state
        // at once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            listener.onPowerStateChanged(pluggedIn, level);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

}
