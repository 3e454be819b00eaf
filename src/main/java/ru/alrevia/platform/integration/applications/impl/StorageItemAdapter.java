package ru.alrevia.platform.integration.applications.impl;

import java.io.InputStream;

/**
 * Where a storage keeps the bytes of one application item.
 */
public interface StorageItemAdapter {

	InputStream getInputStream();

	void write(InputStream source) throws Exception;
}
