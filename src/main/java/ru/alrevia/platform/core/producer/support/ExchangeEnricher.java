/*
 * Camel processor that gathers registered metadata storages and, on each exchange, copies every
 * getAllData entry of each storage into the incoming message headers, naming each header as the
 * storage's prefix plus the entry key.
 */
package ru.alrevia.platform.core.producer.support;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

public class ExchangeEnricher implements Processor, MetadataStorageConsumer {
	protected Map<MetadataStorage, String> map = new HashMap<>();

	@Override
	public void addStorage(String prefix, MetadataStorage storage) {
		// Keyed by storage, so registering the same storage again replaces its prefix instead of
		// adding a second entry.
		map.put(storage, prefix);
	}
	
	@Override
	public void process(Exchange exchange) throws Exception {
		// Storages are visited in HashMap order, so when two prefixed keys collide, which header
		// value survives is not fixed.
		for(MetadataStorage ms : map.keySet()) {
			Map<String, Object> allData = ms.getAllData();
			String prefix = map.get(ms);
			for(Map.Entry<String, Object> entry : allData.entrySet()) {
				exchange.getIn().setHeader(prefix+entry.getKey(), entry.getValue());
			}
		}
	}

}
