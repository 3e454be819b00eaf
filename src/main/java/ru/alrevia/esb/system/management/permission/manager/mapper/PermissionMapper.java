/*
 * MapStruct mapping between PermissionDto and Permission entities; the spring component model
 * makes the implementation injectable as a bean.
 */
package ru.alrevia.esb.system.management.permission.manager.mapper;

import org.mapstruct.Mapper;

import ru.alrevia.esb.system.core.permission.jpa.entity.Permission;
import ru.alrevia.esb.system.management.permission.manager.dto.PermissionDto;

@Mapper(componentModel = "spring")
public interface PermissionMapper {
    Permission toPermission(PermissionDto permissionDto);
    PermissionDto toPermissionDto(Permission permission);
}
