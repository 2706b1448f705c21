package net.talromex.android.core;

import java.util.Date;

import org.robolectric.RuntimeEnvironment;

import android.location.Location;

import se.talromex.common.WorkResourceState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;

/** Shared set-up for the core layer's tests: a second client, jobs on the stand-in server, location fixes. */
final class Fixtures {

	private Fixtures() {
	}

	/** A second client, as the user on another device. */
	static CoreClient otherClient(String user, String password) throws Exception {
		CoreClient c = CoreService.createCoreClient(RuntimeEnvironment.getApplication());
		c.createCaches();
		c.login(user, password);
		return c;
	}

	/**
	 * A job of group 1 with the client's user as an ASSIGNED resource and one destination per
	 * latitude/longitude pair, created on the server and fetched into the client's job cache.
	 */
	static Job job(CoreClient client, String title, long startTime, boolean transitStates, double... latLons) throws Exception {
		Job job = new Job();
		job.setTitle(title);
		job.setGroupId(1L);
		job.setStartTime(new Date(startTime));
		job.setTransitStatesUsed(transitStates);
		for (int i = 0; i + 1 < latLons.length; i += 2)
			job.addDestination(new Destination(new se.talromex.core.client.entities.Location(latLons[i], latLons[i + 1])));
		JobResource resource = new JobResource(client.getMe().getId());
		resource.setState(WorkResourceState.ASSIGNED);
		job.addResource(resource);
		Job saved = JobCache.save(client.getRestClient(), job, false, false, true);
		return client.getJobCache().fetch(saved.getUuid());
	}

	/** A GPS fix as the fused location provider hands it over. */
	static Location fix(double latitude, double longitude, long time, float accuracy) {
		Location fix = new Location("gps");
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(accuracy);
		fix.setTime(time);
		return fix;
	}

	/** A GPS fix with a speed, in m/s. */
	static Location movingFix(double latitude, double longitude, long time, float speed) {
		Location fix = fix(latitude, longitude, time, 10);
		fix.setSpeed(speed);
		return fix;
	}
}
