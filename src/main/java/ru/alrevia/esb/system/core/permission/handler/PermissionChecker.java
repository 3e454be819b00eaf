/*
 * Declares a yes-or-no permission query for a subject on an object, with or without a named
 * action.
 */
package ru.alrevia.esb.system.core.permission.handler;

public interface PermissionChecker {
    public boolean check(int objectId, String objectType, String subjectId, String subjectType, String action);
    public boolean check(int objectId, String objectType, String subjectId, String subjectType);
}
