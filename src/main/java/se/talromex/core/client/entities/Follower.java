package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * A follower of a job, job order or route. The app only carries the lists and reads no property
 * of a follower, so none is declared here.
 */
public class Follower implements Serializable {

	public Follower() {
	}

}
