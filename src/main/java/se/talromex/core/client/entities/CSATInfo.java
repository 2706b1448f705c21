package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * Customer satisfaction info carried in Job.csatInfo. No caller reads any of its properties.
 */
public class CSATInfo implements Serializable {

}
