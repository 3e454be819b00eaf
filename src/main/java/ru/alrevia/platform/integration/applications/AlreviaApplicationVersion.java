package ru.alrevia.platform.integration.applications;

import java.util.List;

import ru.alrevia.platform.integration.applications.descriptor.ApplicationDescriptor;
import ru.alrevia.platform.integration.applications.exceptions.RevisionException;

/**
 * One imported version of an application with its numbered revisions.
 */
public interface AlreviaApplicationVersion {

	String getVersionNumber();

	ApplicationDescriptor getDescriptor();

	List<AlreviaApplicationRevision> getRevisions();

	AlreviaApplicationRevision getRevision(int revisionNumber);

	/**
	 * A new revision numbered after the highest, with the content of the given one.
	 */
	AlreviaApplicationRevision createRevision(int fromRevision) throws RevisionException;
}
