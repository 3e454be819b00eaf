/*
 * Base for metadata storages that register themselves, together with a prefix, in a consumer as
 * soon as one is set.
 */
package ru.alrevia.platform.core.producer.support;

public abstract class AbstractConsumerAwareMetadataStorage implements MetadataStorage {
	protected String prefix = "";
	protected MetadataStorageConsumer consumer;

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public MetadataStorageConsumer getConsumer() {
		return consumer;
	}
	
	/**
	 * Registration happens only here and uses the prefix current at this call, so set the prefix
	 * first.
	 */
	public void setConsumer(MetadataStorageConsumer consumer) {
		this.consumer = consumer;
		if(this.consumer!=null) {
			this.consumer.addStorage(getPrefix(), this);
		}
	}
	
}
