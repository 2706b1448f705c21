/*
 * Keeps the latest plugged-in state and charge percent from battery-changed broadcasts in one
 * shared instance and passes each update to registered listeners. A listener added later receives
 * the current values at once.
 */
package se.talromex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

import java.util.ArrayList;

public class PowerBroadcastReceiver extends BroadcastReceiver {
	public interface Listener {
		public void onPowerStateChanged(boolean pluggedIn, int level);
	}

	private boolean pluggedIn;
	private int level;
	private ArrayList<Listener> listeners;

	private PowerBroadcastReceiver() {
		listeners = new ArrayList<Listener>();
		pluggedIn = false;
		// Until the first broadcast arrives the state reads as unplugged at 100 percent.
		level = 100;
	}

	/**
	 * The instance is built by class initialisation on the first instance() call.
	 */
	private static class SingletonHolder { 
		private static final PowerBroadcastReceiver INSTANCE = new PowerBroadcastReceiver();
	}
	
	public static PowerBroadcastReceiver instance() {
		return SingletonHolder.INSTANCE;
	}
	
	public int getLevel() {
		return level;
	}
	
	public boolean isPluggedIn() {
		return pluggedIn;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			pluggedIn = (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) > 0);
			level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
			// Converts the raw level to a percent of the reported scale with integer division,
			// e.g. level 45 of scale 50 gives 90.
			level = 100 * level / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			Log.v("CDN.power", "Battery changed: " + level + "%" + (pluggedIn ? " plugged in" : ""));
			for (Listener listener : listeners) {
				listener.onPowerStateChanged(pluggedIn, level);
			}
		}
	}
	
	public void addListener(Listener listener) {
		// Adding the same listener twice is ignored; a new listener is called immediately with the
		// current state.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			listener.onPowerStateChanged(pluggedIn, level);
		}
	}
	
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}
}
