package ru.alrevia.esb.resources;

import java.util.List;

/**
 * Reads and writes "protocol:path" resources through the registered providers.
 */
public interface AlreviaResourceService {

	/**
	 * Told when a provider for the protocol it was registered for becomes available.
	 */
	public interface AlreviaResourceProtocolAvailableCallback {

		void protocolAvailable(String protocol);
	}

	boolean isProtocolAvailable(String protocol);

	void registerProtocolCallback(String protocol, AlreviaResourceProtocolAvailableCallback callback);

	AlreviaResource getResource(String location);

	List<AlreviaResource> getResources(String location);
}
