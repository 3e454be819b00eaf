package ru.alrevia.esb.resources;

import java.util.List;

/**
 * A store of resources under one protocol; locations are paths inside the store, like "a/b".
 * Registered as an OSGi service with the service property "protocol".
 */
public interface AlreviaResourceProvider {

	AlreviaResource getResource(String location);

	List<AlreviaResource> getResources(String location);

	String getProtocol();
}
