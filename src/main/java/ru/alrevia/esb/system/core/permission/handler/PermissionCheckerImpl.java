/*
 * Answers permission checks by asking the permission service whether a record matching all the
 * given values exists; the service must be set through the setter before any check is made.
 */
package ru.alrevia.esb.system.core.permission.handler;

import ru.alrevia.esb.system.core.permission.jpa.PermissionService;

public class PermissionCheckerImpl implements PermissionChecker {

    private PermissionService permissionService;

	public PermissionService getPermissionService() {
		return this.permissionService;
	}

	public void setPermissionService(PermissionService permissionService) {
		this.permissionService = permissionService;
	}

    @Override
    public boolean check(int objectId, String objectType, String subjectId, String subjectType, String action) {

        return this.permissionService.existByAllParameters(objectId, objectType, subjectId, subjectType, action);
    }

    @Override
    public boolean check(int objectId, String objectType, String subjectId, String subjectType) {

        // Delegates to the five-argument check with a null action, so the service receives null in
        // place of an action.
        return this.check(objectId, objectType, subjectId, subjectType, null);
    }

}
