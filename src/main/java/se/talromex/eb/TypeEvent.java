package se.talromex.eb;

/**
 * Used for typed events. The type given to the constructor is matched
 * against the matchType of a handler's @EventHandler annotation.
 */
public abstract class TypeEvent {

	private Class type;
	
	/**
	 * Compared with isAssignableFrom against the handler's matchType.
	 */
	public TypeEvent(Class type) {
		this.type = type;
	}
	
	public Class getType() {
		return this.type;
	}
}
