/*
 * Feeds made-up GPS fixes into the core service, choosing from a table of named scenarios that
 * init builds. The scenarios are fixed points, a point whose speed rises on each tick, a point
 * moved along its bearing on each tick, and recorded tracks read from files in the external
 * storage root. startSimulation looks up a scenario, pushes a first fix and schedules follow-up
 * ticks as Handler messages; handleMessage and simulateTrack push the next fix and schedule again.
 * The current scenario, the last fix sent and the track position are shared by these methods, and
 * stopSimulation clears them and passes null to the service.
 */
package net.talromex.android.core.test;

import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.talromex.android.core.CoreService;
import net.talromex.android.core.PowerBroadcastReceiver;

import se.talromex.common.LatLon;
import se.talromex.core.client.entities.TrackLocation;

public class LocationSimulator {
	/**
	 * The one Handler message kind that drives repeated fixes; removing messages of this kind
	 * cancels any pending tick.
	 */
	private static final int MESSAGE_SIMULATE_LOCATION = 1;

	/**
	 * One named scenario: type chooses how follow-up fixes are made, location is the starting fix
	 * for the non-track types, and track with trackIndex holds the recorded points and the next
	 * one to play.
	 */
	static public class Simulation {
		static public enum Type {
			NONE, SINGLE_LOCATION, SINGLE_LOCATION_RAMP_SPEED, EXTRAPOLATE_SINGLE_LOCATION, TRACK
		}
		public Type type = Type.SINGLE_LOCATION;
		public Location location;
		/**
		 * When false, startSimulation sends one fix and schedules no repeats; every scenario built
		 * in this class leaves it true.
		 */
		public boolean update = true;
		public List<TrackLocation> track;
		public int trackIndex = 0;

		public Simulation(Location location) {
			this.location = location;
		}
		public Simulation(Type type) {
			this.type = type;
		}
	}

	/**
	 * Scenarios keyed by display name, listed by getNames and looked up by startSimulation; a
	 * track file whose derived name equals an existing key replaces that entry.
	 */
	HashMap<String, Simulation> namedSimulations = new HashMap<String, Simulation>();

	private CoreService coreService;
	Simulation currentSimulation = null;
	/**
	 * Last fix handed to the service; the repeating types build the next fix from it, so its time
	 * stamp is what elapsed time is measured from.
	 */
	Location currentLocation = null;

	public LocationSimulator(CoreService coreService) {
		this.coreService = coreService;
		init();
	}

	/**
	 * Rebuilds the table from scratch, so a second call drops track files that are gone and picks
	 * up new ones; a failure while reading tracks is logged and the built-in scenarios stay.
	 */
	public final void init() {
		namedSimulations.clear();

		// Picking this entry stops any running simulation, as startSimulation shows.
		namedSimulations.put("(None)", new Simulation(Simulation.Type.NONE));

		Location location;

		location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(59.402500466458);
		location.setLongitude(17.793227434159);
		location.setAltitude(45);
		location.setBearing(340);
		location.setSpeed(7.777778f);
		location.setAccuracy(10);
		namedSimulations.put("Hummelmoravägen Fjällenskolan", new Simulation(location));

		// Prästgatan/Rosengatan intersection
		location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(59.362986087463);
		location.setLongitude(17.972254157059);
		location.setAltitude(33);
		location.setBearing(30);
		location.setSpeed(14.444445f); // 52 km/h
		location.setAccuracy(128);
		namedSimulations.put("Präst/Rosengatan", new Simulation(location));

		// Prästgatan/Rosengatan intersection with increasing speed
		location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(59.362986087463);
		location.setLongitude(17.972254157059);
		location.setAltitude(33);
		location.setBearing(30);
		location.setSpeed(12.5f); // 45 km/h
		location.setAccuracy(10);
		Simulation simulation = new Simulation(location);
		// The Location constructor leaves the type at SINGLE_LOCATION, so it is switched here
		// afterwards.
		simulation.type = Simulation.Type.SINGLE_LOCATION_RAMP_SPEED;
		namedSimulations.put("Rosengatan öka", simulation);

		// Prästgatan/Rosengatan intersection with extrapolation
		location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(59.362986087463);
		location.setLongitude(17.972254157059);
		location.setAltitude(33);
		location.setBearing(30);
		location.setSpeed(10.277778f); // 37 km/h
		location.setAccuracy(6);
		simulation = new Simulation(location);
		simulation.type = Simulation.Type.EXTRAPOLATE_SINGLE_LOCATION;
		namedSimulations.put("Rosengatan extrap.", simulation);

		location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(58.35294);
		location.setLongitude(11.88969);
		location.setAltitude(25);
		location.setBearing(60);
		location.setSpeed(15.277779f); // 55 km/h
		location.setAccuracy(10);
		namedSimulations.put("Uddevalla", new Simulation(location));

		// Catching Throwable, not just Exception, means no error from scanning storage can stop
		// the built-in scenarios from being available.
		try {
			loadTrackFiles();
		} catch (Throwable e) {
			Log.e("CDN.sim", "Error loading track files", e);
		}
	}

	/**
	 * Returns at once unless external storage is mounted; otherwise only the top level of the
	 * storage root is scanned, and any entry whose name contains ".cdntrack" anywhere is loaded as
	 * a track.
	 */
	private void loadTrackFiles() {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return;
		}

		File externalDirectory = new File(Environment.getExternalStorageDirectory().getPath());
		String []filenames = externalDirectory.list();
		Log.d("CDN.sim", filenames.length + " files in " + externalDirectory.getAbsolutePath());

		for (String filename : filenames) {
			if (filename.contains(".cdntrack")) {
				loadTrackFile(filename);
			}
		}
	}

	private void loadTrackFile(String filename) {
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + filename);
		Log.d("CDN.sim", "Loading track file " + filename);
	    try {
			Simulation simulation = new Simulation(Simulation.Type.TRACK);
	    	simulation.track = new ArrayList<TrackLocation>();
			FileInputStream fIn = new FileInputStream(file);
			BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn), 1024);
	    	String aDataRow = "";
			try {
				// Each line becomes one TrackLocation; a line that fails to parse ends up in the
				// outer catch, so a partly read track is never registered.
				while ((aDataRow = myReader.readLine()) != null) {
					simulation.track.add(new TrackLocation(aDataRow));
				}
			} finally {
				myReader.close();
			}
			// The display name drops ".cdntrack" and everything after it, e.g.
			// "drive.cdntrack.txt" becomes "drive".
			namedSimulations.put(filename.replaceAll(".cdntrack.*", ""), simulation);
        } catch (Exception e) {
			Log.e("CDN.sim", "Exception reading track file", e);
        }
	}

	/**
	 * Copies the keys into an array and sorts them alphabetically, because HashMap iteration order
	 * is unspecified.
	 */
	public CharSequence[] getNames() {
		CharSequence[] names = new CharSequence[namedSimulations.size()];
		int index = 0;
		for (String name : namedSimulations.keySet()) {
			names[index] = name;
			index++;
		}
		Arrays.sort(names);
		return names;
	}

	public void startSimulation(String name) {
		// Cancelling first means a tick pending from the previous scenario cannot fire against the
		// new one.
		handler.removeMessages(MESSAGE_SIMULATE_LOCATION);
		currentSimulation = namedSimulations.get(name);
		if (currentSimulation.type == Simulation.Type.NONE) {
			// stop simulation, same as calling stopSimulation()
			stopSimulation();
			return;
		}

		if (currentSimulation.type == Simulation.Type.TRACK) {
			// A track always replays from its first point when started.
			currentSimulation.trackIndex = 0;
			simulateTrack();
		} else {
			if (coreService != null) {
				// Works on a copy, so stamping the time and later ticks never change the stored
				// starting fix, and every start begins from the original values.
				currentLocation = new Location(currentSimulation.location);
				currentLocation.setTime(System.currentTimeMillis());
				coreService.simulateLocation(currentLocation);
				if (currentSimulation.update) {
					// One-second ticks while maximum accuracy is requested or the device is
					// plugged in, otherwise 30-second ticks; handleMessage uses the same rule.
					if (coreService.isMaxAccuracy() || PowerBroadcastReceiver.instance().isPluggedIn()) {
						handler.sendEmptyMessageDelayed(MESSAGE_SIMULATE_LOCATION, 1 * 1000);
					} else {
						handler.sendEmptyMessageDelayed(MESSAGE_SIMULATE_LOCATION, 30 * 1000);
					}
				} else {
					handler.removeMessages(MESSAGE_SIMULATE_LOCATION);
				}
			} else {
				handler.removeMessages(MESSAGE_SIMULATE_LOCATION);
			}
		}
	}

	public void stopSimulation() {
		currentSimulation = null;
		handler.removeMessages(MESSAGE_SIMULATE_LOCATION);
		if (coreService != null) {
			coreService.simulateLocation(null);
		}
	}

	/**
	 * Bound to the Looper of the thread that builds the simulator. Each tick makes one fix from
	 * currentLocation according to the type and schedules the next tick at the same 1 s or 30 s
	 * rate, except tracks, which schedule themselves in simulateTrack with their own delay.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (coreService != null) {
				if (currentSimulation.type == Simulation.Type.TRACK) {
					simulateTrack();
				} else {
					if (currentSimulation.type == Simulation.Type.SINGLE_LOCATION) {
						// Same position with a fresh time, so the service keeps receiving a steady
						// stream.
						currentLocation = new Location(currentLocation);
						currentLocation.setTime(System.currentTimeMillis());
						coreService.simulateLocation(currentLocation);
					} else if (currentSimulation.type == Simulation.Type.SINGLE_LOCATION_RAMP_SPEED) {
						long elapsed = System.currentTimeMillis() - currentLocation.getTime();
						currentLocation = new Location(currentLocation);
		        		// 0.2777778 m/s is 1 km/h, so starting from 12.5 m/s (45 km/h) with 1 s
		        		// ticks the speed reaches about 15.28 m/s (55 km/h) after ten ticks; there
		        		// is no upper limit.
		        		currentLocation.setSpeed(currentLocation.getSpeed() + 0.2777778f); // +1 km/h per update
						currentLocation.setTime(System.currentTimeMillis());
						coreService.simulateLocation(currentLocation);
					} else if (currentSimulation.type == Simulation.Type.EXTRAPOLATE_SINGLE_LOCATION) {
						// Distance passed to destination is speed times seconds since the last
						// fix, e.g. 10.277778 m/s over a 30 s tick gives about 308.3; bearing and
						// speed never change, so the point keeps a straight course and result [0]
						// and [1] become latitude and longitude.
						final float elapsedSeconds = (float)(System.currentTimeMillis() - currentLocation.getTime()) / 1000f;
						final double []latlon = LatLon.destination(currentLocation.getLatitude(), currentLocation.getLongitude(),
								currentLocation.getBearing(), currentLocation.getSpeed() * elapsedSeconds,
								6.36745E06);
						currentLocation = new Location(currentLocation);
						currentLocation.setLatitude(latlon[0]);
						currentLocation.setLongitude(latlon[1]);
						currentLocation.setTime(System.currentTimeMillis());
						coreService.simulateLocation(currentLocation);
					}
					if (coreService.isMaxAccuracy() || PowerBroadcastReceiver.instance().isPluggedIn()) {
						handler.sendEmptyMessageDelayed(MESSAGE_SIMULATE_LOCATION, 1 * 1000);
					} else {
						handler.sendEmptyMessageDelayed(MESSAGE_SIMULATE_LOCATION, 30 * 1000);
					}
				}
			}
		}
	};

	/**
	 * Sends the point at trackIndex stamped with the current time and, if a later point exists,
	 * schedules the next tick after the gap between the two recorded time stamps, then advances
	 * the index. E.g. stamps 1000 and 3500 give a 2500 ms delay. After the last point nothing is
	 * scheduled, so that fix stays the last one sent.
	 */
	private void simulateTrack() {
		// This also covers an empty track file, for which nothing is sent.
		if (currentSimulation.trackIndex >= currentSimulation.track.size()) {
			return;
		}

		currentLocation = locationFromTrack(currentSimulation.track.get(currentSimulation.trackIndex));
		currentLocation.setTime(System.currentTimeMillis());
		coreService.simulateLocation(currentLocation);

		if (currentSimulation.trackIndex < (currentSimulation.track.size() - 1)) {
			long delay = (currentSimulation.track.get(currentSimulation.trackIndex + 1).getTimeStamp() -
				currentSimulation.track.get(currentSimulation.trackIndex).getTimeStamp());
			handler.sendEmptyMessageDelayed(MESSAGE_SIMULATE_LOCATION, delay);
			currentSimulation.trackIndex++;
		}
	}

	/**
	 * Builds a fresh GPS-provider fix from a recorded point; its time is left for the caller to
	 * set, and altitude passes through floatValue before setAltitude.
	 */
	private Location locationFromTrack(TrackLocation trackLocation) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(trackLocation.getLatitude());
		location.setLongitude(trackLocation.getLongitude());
		location.setAccuracy(trackLocation.getAccuracy());
		location.setAltitude(trackLocation.getAltitude().floatValue());
		location.setSpeed(trackLocation.getSpeed());
		location.setBearing(trackLocation.getBearing());
		return location;
	}
}
