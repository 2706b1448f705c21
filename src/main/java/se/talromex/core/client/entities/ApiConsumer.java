package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * An API consumer as returned by /core/apiconsumer/{uuid}. No caller reads any of its properties.
 */
public class ApiConsumer implements Serializable {

}
