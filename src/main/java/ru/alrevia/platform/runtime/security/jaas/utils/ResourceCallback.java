package ru.alrevia.platform.runtime.security.jaas.utils;

import java.io.InputStream;

import org.apache.felix.utils.properties.Properties;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.platform.runtime.security.jaas.modules.resources.ServiceHelper;

/**
 * Reads and writes the properties kept in one resource of the store; a resource that does not
 * exist yet is created with the default content on the first read.
 */
public class ResourceCallback {

	protected String resourceUrl;
	protected String defaultContent;

	public ResourceCallback(String resourceUrl, String defaultContent) {
		this.resourceUrl = resourceUrl;
		this.defaultContent = defaultContent;
	}

	public Properties load() throws Exception {
		return getServiceHelper().loadProperties(resourceUrl, defaultContent);
	}

	public void save(InputStream content) throws Exception {
		AlreviaResource resource = getServiceHelper().getAlreviaResourceService().getResource(resourceUrl);
		resource.save(content);
	}

	protected ServiceHelper getServiceHelper() {
		ServiceHelper helper = ServiceHelper.getInstance();
		if (helper == null)
			throw new IllegalStateException("Resource service not available for " + resourceUrl);
		return helper;
	}
}
