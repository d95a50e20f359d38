package app.requests;

import CommonLibrary.Serialization.WireMessage;

/**
 * A Request that can be named with a human-readable string.
 */
public interface NamedRequest extends WireMessage {

	/**
	 * Gets a human-readable name for this request type.
	 *
	 * @return the name of this request
	 */
	String name();

}
