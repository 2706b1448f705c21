package se.talromex.eb;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Publish/subscribe event bus. An instance of this should be properly accessed globally.
 *
 */
public class EventBus {

	/**
	 * Copy-on-write, so publish iterates a snapshot and handlers may subscribe, unsubscribe or
	 * publish during dispatch without a ConcurrentModificationException.
	 */
	private final List<HandlerInfo> handlers = new CopyOnWriteArrayList<HandlerInfo>();

	/**
	 * Subscribes ALL methods with annotation @EventHandler in subscriber.
	 * 
	 * @param subscriber Object containing methods with annotation @EventHandler
	 */
	public void subscribe(Object subscriber) {
		// Nothing to do if already subscribed
		for (HandlerInfo handlerInfo : this.handlers) {
			// Identity comparison against live subscribers only, since collected ones read back as
			// null; subscribing the same object twice is a no-op.
			if (subscriber == handlerInfo.getSubscriber()) {
				return;
			}
		}

		// Only methods declared by the subscriber's own class are scanned; handlers inherited from
		// a superclass are not registered.
		for (Method method : subscriber.getClass().getDeclaredMethods()) {
			
			// Is there an event handler annotation?
			EventHandler handlerAnnotation = method.getAnnotation(EventHandler.class);
			if (handlerAnnotation != null) {
				Class<?>[] parameters = method.getParameterTypes();
				
				// There must be exactly one parameter
				if (parameters.length != 1) {
					// Handlers already added for methods scanned before this one stay registered.
					throw new IllegalArgumentException("EventHandler methods must specify a single Object paramter.");
				}
				
				HandlerInfo hi = new HandlerInfo(parameters[0], handlerAnnotation.matchType(), method, subscriber);
				
				// Add handler to list
				this.handlers.add(hi);
			}
		}
	}

	/**
	 * The subscriber's @EventHandler-methods will not receive any more @events.
	 * 
	 * @param subscriber The subscriber to unsubscribe.
	 */
	public void unsubscribe(Object subscriber) {
		List<HandlerInfo> remove = new ArrayList<>();
		
		// Get all to remove
		for (HandlerInfo handler : this.handlers) {
			Object s = handler.getSubscriber();
			// Entries whose subscriber has been garbage collected (null) are dropped along with
			// the requested one.
			if (s == null || s == subscriber) {
				remove.add(handler);
			}
		}
		
		// Remove the given subscriber and all subscribers that have been garbage collected
		for (HandlerInfo r : remove) {
			this.handlers.remove(r);
		}
	}
	
	/**
	 * publishes an event to all methods with the annotation @EventHandler
	 * with exactly one argument which is the same class as the class of the
	 * published event.
	 * @param event
	 */
	public void publish(Object event) {
		for (HandlerInfo handler : this.handlers) {
			if (handler.matchesEvent(event)) {
				try {
					// For a collected subscriber this gets null and the invoke fails; that failure
					// is handled like any handler exception below.
					handler.getMethod().invoke(handler.getSubscriber(), event);
				} catch (Throwable e) {
					// Failures are republished as BusExceptionEvent so handlers can observe them;
					// a failure while delivering one is only printed, which ends the recursion.
					if (event instanceof BusExceptionEvent) {
						// Give up...
						e.printStackTrace();
					} else {
						this.publish(new BusExceptionEvent(handler.getSubscriber(), e));
					}
				}
			}
		}
	}
	
	/**
	 * Container for info about event handling methods & their subscribers (whose).
	 *
	 */
	private static class HandlerInfo {

		private final Class<?> eventClass;
		private final Class<?> typeClass;
		private final Method method;
		/**
		 * Weak, so being registered does not keep the subscriber alive.
		 */
		private final WeakReference<?> subscriber;

		public HandlerInfo(Class<?> eventClass, Class<?> typeClass, Method method, Object subscriber) {
			this.eventClass = eventClass;
			this.typeClass = typeClass;
			this.method = method;
			this.subscriber = new WeakReference<Object>(subscriber);
		}

		/**
		 * The event's runtime class must equal the parameter type exactly; subclasses do not
		 * match. The type filter applies only to TypeEvent classes with one type parameter, e.g.
		 * matchType Number accepts type Integer, rejects String.
		 */
		public boolean matchesEvent(Object event) {
			// Is the event of exactly the class this handler handles?
			if (event.getClass().equals(this.eventClass)) {
				// If typed
				if (event.getClass().getTypeParameters().length == 1
						&& event instanceof TypeEvent) {

					TypeEvent typeEvent = (TypeEvent) event;

					Class<?> type = typeEvent.getType();

					if (this.typeClass != null && !this.typeClass.equals(Object.class)) {
						return this.typeClass.isAssignableFrom(type);
					} else {
						return true;
					}
				} else {
					return true;
				}
			} else {
				return false;
			}
		}
		
		public Method getMethod() {
			return this.method;
		}
		
		public Object getSubscriber() {
			return this.subscriber.get();
		}
	}

}
