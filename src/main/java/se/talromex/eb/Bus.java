package se.talromex.eb;

/**
 * Provides global access to a single EventBus instance. Simply
 * subscribe(<object>) your subscriber object, which must contain
 * methods with annotation @EventHandler. These handlers (methods) may
 * be automatically unsubscribed when the subscriber is garbage
 * collected, but no promises...
 * 
 * Example, for String events:
 *
 * <tt>
 * {
 *    mySubcriber = new Object() {
 *       @EventHandler
 *       public void onString(String event) { ...
 * }
 * Bus.subscribe(mySubscriber);
 * Bus.publish("my string event");
 * </tt>
 *
 *
 */
public class Bus {

	/**
	 * The one shared instance for the whole process; every static method here delegates to it, so
	 * publishers and subscribers always meet on the same handler list.
	 */
	private static final EventBus eventBus = new EventBus();

	/**
	 * Simply: eventBus.publish(event);
	 * @param event
	 */
	public static void publish(Object event) {
		// Delivery happens synchronously on the calling thread, before this returns.
		eventBus.publish(event);
	}

	/**
	 * Subscribes ALL methods with annotation @EventHandler in subscriber.
	 * 
	 * @param subscriber Object containing methods with annotation @EventHandler
	 */
	public static void subscribe(Object subscriber) {
		eventBus.subscribe(subscriber);
	}

	/**
	 * The subscriber's @EventHandler-methods will not receive any more @events.
	 * 
	 * @param subscriber The subscriber to unsubscribe.
	 */
	public static void unsubscribe(Object subscriber) {
		eventBus.unsubscribe(subscriber);
	}

}
