/*
 * Callback through which a storage registers itself with a prefix.
 */
package ru.alrevia.platform.core.producer.support;

public interface MetadataStorageConsumer {

	public void addStorage(String prefix, MetadataStorage storage);
	
}
