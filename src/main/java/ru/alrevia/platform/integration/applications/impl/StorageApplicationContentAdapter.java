package ru.alrevia.platform.integration.applications.impl;

import java.io.InputStream;

import ru.alrevia.platform.integration.applications.ApplicationResource;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationComponent;

/**
 * The content of an application revision as a storage keeps it; import fills it.
 */
public interface StorageApplicationContentAdapter {

	StorageItemAdapter createItem(ApplicationComponent applicationComponent) throws Exception;

	ApplicationResource createResource(String location, InputStream inputStream) throws Exception;

	StorageItemAdapter getItemAdapter(String location) throws Exception;
}
