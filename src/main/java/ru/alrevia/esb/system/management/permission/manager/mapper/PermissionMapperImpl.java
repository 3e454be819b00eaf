/*
 * Copies only the object and subject ids between Permission and PermissionDto, and returns null
 * for null input.
 */
package ru.alrevia.esb.system.management.permission.manager.mapper;

import org.springframework.stereotype.Component;

import ru.alrevia.esb.system.core.permission.jpa.entity.Permission;
import ru.alrevia.esb.system.management.permission.manager.dto.PermissionDto;

@Component
public class PermissionMapperImpl implements PermissionMapper {

    @Override
    public Permission toPermission(PermissionDto permissionDto) {
        if ( permissionDto == null ) {
            return null;
        }

        Permission permission = new Permission();

        if ( permissionDto.getObjectId() != null ) {
            // The object id must be decimal text, e.g. "42" becomes 42L; otherwise parseLong
            // throws NumberFormatException.
            permission.setObjectId( Long.parseLong(permissionDto.getObjectId()) );
        }
        permission.setSubjectId( permissionDto.getSubjectId() );

        return permission;
    }

    @Override
    public PermissionDto toPermissionDto(Permission permission) {
        if ( permission == null ) {
            return null;
        }

        PermissionDto permissionDto = new PermissionDto();

        // The numeric object id goes back out as text, e.g. 42 becomes "42".
        permissionDto.setObjectId( String.valueOf(permission.getObjectId()) );
        permissionDto.setSubjectId( permission.getSubjectId() );

        return permissionDto;
    }
}
