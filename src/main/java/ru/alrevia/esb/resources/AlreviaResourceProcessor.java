package ru.alrevia.esb.resources;

import java.io.InputStream;

/**
 * Runs around the save of a resource: preProcess may replace the content (null keeps it),
 * postProcess runs after the content is saved.
 */
public interface AlreviaResourceProcessor {

	InputStream preProcess(InputStream content, AlreviaResource resource);

	void postProcess(AlreviaResource resource);
}
