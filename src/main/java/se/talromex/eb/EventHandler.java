/*
 * Method annotation, kept at runtime so reflection can find event handlers; matchType filters
 * typed events.
 */
package se.talromex.eb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {

	Class<?> matchType() default Object.class;
	
}
