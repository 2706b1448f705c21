package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * A booking request carried in Job.bookingRequests. No caller reads any of its properties.
 */
public class BookingRequest implements Serializable {

}
