package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * Achievement entity. Callers only name the class (for the cache registry); achievements are handled by name through AchievementCache.
 */
public class Achievement implements Serializable {

}
