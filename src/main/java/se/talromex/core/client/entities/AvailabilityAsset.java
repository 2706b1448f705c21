package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * An asset availability entry from /core/asset/availability. No caller reads any of its properties.
 */
public class AvailabilityAsset implements Serializable {

}
