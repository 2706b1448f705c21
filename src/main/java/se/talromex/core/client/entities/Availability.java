package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * A user availability entry from /core/user/availability. No caller reads any of its properties.
 */
public class Availability implements Serializable {

}
