package ru.alrevia.esb.resources;

import java.util.List;

/**
 * Serves a protocol over the provider of a target protocol, under a target path, with its own
 * processors run around save.
 */
public interface AlreviaResourceProviderProxy {

	String getProtocol();

	String getTargetProtocol();

	String getTargetPath();

	List<AlreviaResourceProcessor> getProcessors();
}
