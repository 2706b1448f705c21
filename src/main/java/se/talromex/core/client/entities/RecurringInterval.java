package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * One recurrence rule of a job specification. The client only creates and carries these; no
 * property is read or written on this side.
 */
public class RecurringInterval implements Serializable {

	public RecurringInterval() {
	}

}
