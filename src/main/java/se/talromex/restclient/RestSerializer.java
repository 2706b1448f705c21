package se.talromex.restclient;

import java.io.IOException;
import java.io.Reader;

/**
 * canDeserializeContentType receives the media type without parameters, e.g. without a charset.
 */
public interface RestSerializer {
	// Content type without parameters
	public boolean canDeserializeContentType(String contentType);
	/** Returns a serialized string representation of the content object, or null */
	public String serialize(Object content);
	/** Return a deserialized entity, or null */
	public <T> T deserialize(Class<T> entityClass, Class<?> paramClass, Reader reader) throws IOException;
}
