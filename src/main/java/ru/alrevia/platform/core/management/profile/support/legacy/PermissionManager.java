/*
 * Contract for listing permissions held on an object or by a subject, and for granting a subject a
 * permission on an object.
 */
package ru.alrevia.platform.core.management.profile.support.legacy;

import java.util.List;

public interface PermissionManager {

	List<String> getObjectPermissions(String object) throws Exception;

	List<String> getSubjectPermissions(String subject) throws Exception;

	void createPermission(String subject, String object) throws Exception;
}
