/*
 * Felix Properties whose load and save go through a ResourceCallback instead of a file. load
 * replaces the current content with what the callback reads, and save writes the properties to
 * memory and hands the bytes to the callback.
 */
package ru.alrevia.platform.runtime.security.jaas.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.felix.utils.properties.Properties;

/**
 * Properties read from and saved to a resource through its callback instead of a file.
 */
public class PropertiesWithCallback extends Properties {

	protected final ResourceCallback callback;

	public PropertiesWithCallback(ResourceCallback callback) {
		this.callback = callback;
	}

	public void load() throws Exception {
		Properties loaded = callback.load();
		// The map is cleared first, so keys removed from the resource do not linger.
		clear();
		putAll(loaded);
	}

	@Override
	public void save() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		save(out);
		try {
			callback.save(new ByteArrayInputStream(out.toByteArray()));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Other exceptions from the callback are wrapped to fit the IOException signature of
			// save.
			throw new IOException(e);
		}
	}
}
