package se.talromex.eb;

/**
 * Published by EventBus when a handler throws. subscriber is what EventBus hands over for the
 * failing handler's subscriber.
 */
public class BusExceptionEvent {

	private final Object subscriber;
	private final Throwable throwable;

	public BusExceptionEvent(Object subscriber, Throwable throwable) {
		this.subscriber = subscriber;
		this.throwable = throwable;
	}

	public Object getSubscriber() {
		return subscriber;
	}

	public Throwable getThrowable() {
		return throwable;
	}
}
