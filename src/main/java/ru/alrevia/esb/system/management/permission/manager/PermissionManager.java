package ru.alrevia.esb.system.management.permission.manager;

import ru.alrevia.esb.system.management.permission.manager.dto.PermissionDto;

/**
 * Object and subject ids travel as strings, while removing all permissions takes a numeric object
 * id.
 */
public interface PermissionManager {
    /**
     * Creates a permission to perform an action on an object
     */
    PermissionDto createPermission(PermissionDto permissionDto);

    /**
     * Deletes a permission to perform an action on the object
     */
    void removePermission(PermissionDto permissionDto);

    /**
     * Remove all permissions on an object
     */
    void removeAllPermission(long id);
}
