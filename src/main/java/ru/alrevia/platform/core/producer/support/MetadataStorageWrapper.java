/*
 * Storage that forwards every read to a replaceable origin storage and falls back to an empty
 * storage while no origin is set; prefix handling and consumer registration come from the abstract
 * base.
 */
package ru.alrevia.platform.core.producer.support;

import java.util.Map;

public class MetadataStorageWrapper extends AbstractConsumerAwareMetadataStorage implements MetadataStorage {
	protected MetadataStorage origin;
	protected MetadataStorage empty = new MetadataStorageEmpty();
	
	public MetadataStorageWrapper() {
	}

	public MetadataStorage getOrigin() {
		return origin;
	}

	public void setOrigin(MetadataStorage origin) {
		this.origin = origin;
	}

	/**
	 * Checked on each call, so setting or clearing the origin later takes effect on the next read
	 * without registering with the consumer again.
	 */
	protected MetadataStorage getStorage() {
		if(origin!=null) {
			return origin;
		}else {
			return empty;
		}
	}

	@Override
	public Map<String, String> getStrings() {
		return getStorage().getStrings();
	}

	@Override
	public Map<String, Boolean> getBooleans() {
		return getStorage().getBooleans();
	}

	@Override
	public Map<String, Number> getNumbers() {
		return getStorage().getNumbers();
	}

	@Override
	public Map<String, Object> getAllData() {
		return getStorage().getAllData();
	}

	
	
}
