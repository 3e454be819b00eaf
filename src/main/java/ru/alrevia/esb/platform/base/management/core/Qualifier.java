package ru.alrevia.esb.platform.base.management.core;

/**
 * A JMX object name, or a part of one, built level by level: each level appends one key=value
 * pair. A qualifier started with a domain gives a complete object name ("domain:k1=v1,k2=v2");
 * one started with a bare key=value pair gives the key list only.
 */
public class Qualifier {

	private final String value;

	public Qualifier(String key, String value) {
		this.value = key.concat("=").concat(value);
	}

	public Qualifier(String domain, String key, String value) {
		this.value = domain.concat(":").concat(key).concat("=").concat(value);
	}

	private Qualifier(Qualifier parent, String key, String value) {
		this.value = parent.value.concat(",").concat(key).concat("=").concat(value);
	}

	/**
	 * Returns a new qualifier one level below this one; this qualifier is left as it is.
	 */
	public Qualifier qualifier(String key, String value) {
		return new Qualifier(this, key, value);
	}

	/**
	 * Adds a key=value pair that names the item at this level rather than a new level. In the
	 * object name it reads the same as {@link #qualifier(String, String)}.
	 */
	public Qualifier attribute(String key, String value) {
		return new Qualifier(this, key, value);
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
