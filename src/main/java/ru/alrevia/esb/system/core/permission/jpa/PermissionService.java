/*
 * Declares the operations for reading, creating, updating and deleting Permission entities,
 * selected by numeric id or by combinations of system id, scope, name, action and ext. Several
 * lookups and removals come in pairs: one form takes a Hibernate Session from the caller, the
 * other does not. Lookups by id or by the full parameter set are offered both as a plain entity
 * and as an Optional.
 */
package ru.alrevia.esb.system.core.permission.jpa;

import java.util.List;
import java.util.Optional;

import org.hibernate.Session;

import ru.alrevia.esb.system.core.permission.jpa.entity.Permission;

public interface PermissionService {

    List<Permission> list();

    Permission get(long id);

    List<Permission> getAllById(long systemId, String scope);
    List<Permission> getAllById(Session session, long systemId, String scope);

    /**
     * Wraps the result in Optional, so callers can handle an unmatched id explicitly.
     */
    Optional<Permission> fetch(long id);

    List<Permission> get(long systemId, String scope, String name);

    List<Permission> get(Session session, long systemId, String scope, String name);

    Permission getByAllParameters(long systemId, String scope, String name, String action, String ext);

    Permission getByAllParameters(Session session, long systemId, String scope, String name, String action, String ext);

    Optional<Permission> fetchByAllParameters(long systemId, String scope, String name, String action, String ext);

    boolean existByAllParameters(long systemId, String scope, String name, String action, String ext);

    Permission add(Permission permission);

    Permission addIfNotExist(long systemId, String scope, String name, String action, String ext);

    Permission add(long systemId, String scope, String name, String action, String ext);

    List<Permission> addAll(long systemId, String scope, List<List<String>> permissions);

    List<Permission> addAll(List<Permission> permissions);

    Permission update(Permission permission);

    Permission update(long id, long systemId, String scope, String name, String action, String ext);

    void remove(long id);

    void remove(long systemId, String scope, String name, String action, String ext);

    void remove(long systemId, String scope);

    void remove(long systemId, String scope, String name);

    /**
     * Takes no system id, so scope and name are the only criteria.
     */
    void remove(String scope, String name);

    void remove(String scope, String name, String action);

    void removeAll(long systemId, String ext);

    void removeAll(Session session, long systemId, String ext);
}
