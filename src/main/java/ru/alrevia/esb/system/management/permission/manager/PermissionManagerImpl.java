/*
 * Grants and revokes permissions between two systems. The system UUIDs in the DTO are resolved to
 * system records, and their numeric ids are passed to the permission service with both object and
 * subject typed as "system". Created permissions are mapped back to DTOs. All three collaborators
 * are set through setters and must be set before any operation is called.
 */
package ru.alrevia.esb.system.management.permission.manager;

import ru.alrevia.esb.system.core.permission.jpa.PermissionService;
import ru.alrevia.esb.system.core.permission.jpa.entity.Permission;
import ru.alrevia.esb.system.jpa.SystemService;
import ru.alrevia.esb.system.jpa.entity.System;
import ru.alrevia.esb.system.management.permission.manager.dto.PermissionDto;
import ru.alrevia.esb.system.management.permission.manager.mapper.PermissionMapper;

public class PermissionManagerImpl implements PermissionManager {

    private PermissionService permissionService;
    private SystemService systemService;

    private PermissionMapper permissionMapper;

    @Override
    public PermissionDto createPermission(PermissionDto permissionDto) {
        System object = systemService.getByUuid(permissionDto.getObjectId());
        System subject = systemService.getByUuid(permissionDto.getSubjectId());
        // The subject id is passed as a decimal string, e.g. subject id 7 becomes "7"; the last
        // argument is always null.
        Permission permission = permissionService.addIfNotExist(object.getId(), "system", String.valueOf(subject.getId()), "system", null);
        return permissionMapper.toPermissionDto(permission);
    }

    @Override
    public void removePermission(PermissionDto permissionDto) {
        System object = systemService.getByUuid(permissionDto.getObjectId());
        System subject = systemService.getByUuid(permissionDto.getSubjectId());
        permissionService.remove(object.getId(), "system", String.valueOf(subject.getId()), "system", null);
    }

    @Override
    public void removeAllPermission(long id) {
        // No subject is given, so removal is scoped by the object id and the "system" type alone.
        permissionService.removeAll(id, "system");
    }

    public void setPermissionService(PermissionService permissionService) {
        this.permissionService = permissionService;
    }

    public void setPermissionMapper(PermissionMapper permissionMapper) {
        this.permissionMapper = permissionMapper;
    }

    public void setSystemService(SystemService systemService) {
        this.systemService = systemService;
    }
}
