/*
 * Stores and queries Permission rows through Hibernate, where each row links an object (numeric id
 * plus type) to a subject (string id plus type) for one action. Each method without a Session
 * parameter opens its own session from the factory, begins a transaction, runs a query or a
 * Session-taking overload, and commits. The Session-taking overloads run inside a caller's
 * transaction, so several steps can share it, as remove and removeAll do. A null or empty action
 * is stored and matched as "default" throughout. setSessionFactory must be called before any other
 * method.
 */
package ru.alrevia.esb.system.core.permission.jpa.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.hibernate.type.StringType;

import ru.alrevia.esb.system.core.permission.jpa.PermissionService;
import ru.alrevia.esb.system.core.permission.jpa.entity.Permission;

public class PermissionServiceImpl implements PermissionService {

    private static final Log LOG = LogFactory.getLog(PermissionServiceImpl.class);

    private SessionFactory sessionFactory;

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Opens a new session on every call; each caller closes it through try-with-resources.
     */
    public Session getSession() {
        return this.sessionFactory.openSession();
    }

    @Override
    public List<Permission> list() {
        try (Session s = this.getSession()) {
            s.getTransaction().begin();
            CriteriaBuilder criteriaBuilder = s.getCriteriaBuilder();
            CriteriaQuery<Permission> cq = criteriaBuilder.createQuery(Permission.class);
            cq.from(Permission.class);
            List<Permission> list = (s.createQuery(cq)).getResultList();
            s.getTransaction().commit();
            s.close();
            return list;
        }
    }

    @Override
    public Permission get(long id) {
        try (Session s = this.getSession()) {
            s.getTransaction().begin();
            Query<Permission> query = getQuery(s, id);
            Permission Permission = query.getSingleResult();
            s.getTransaction().commit();
            s.close();
            return Permission;
        }
    }

    @Override
    public List<Permission> getAllById(long id, String type) {
        try (Session s = this.getSession()) {
            s.getTransaction().begin();
            List<Permission> permissionList = this.getAllById(s, id, type);
            s.getTransaction().commit();
            s.close();
            return permissionList;
        }
    }

    /**
     * Matches rows where the id appears either as the object or as the subject with the same type.
     * For example, id 42 with type "account" matches objectId 42/objectType "account" as well as
     * subjectId "42"/subjectType "account".
     */
    @Override
    public List<Permission> getAllById(Session s, long id, String type) {
        CriteriaBuilder builder = s.getCriteriaBuilder();
        CriteriaQuery<Permission> criteriaQuery = builder.createQuery(Permission.class);
        Root<Permission> root = criteriaQuery.from(Permission.class);
        criteriaQuery.where(
                builder.or(
                        builder.and(
                                builder.equal(root.<Long>get("objectId"), id),
                                builder.equal(root.<String>get("objectType"), type)
                        ),
                        builder.and(
                                builder.equal(root.<String>get("subjectId"), String.valueOf(id)),
                                builder.equal(root.<String>get("subjectType"), type)
                        )
                )
        );
        return s.createQuery(criteriaQuery).getResultList();
    }

    @Override
    public Optional<Permission> fetch(long id) {
        try (Session s = this.getSession()) {
            s.getTransaction().begin();
            Query<Permission> query = getQuery(s, id);
            Optional<Permission> permission = query.uniqueResultOptional();
            s.getTransaction().commit();
            s.close();
            return permission;
        }
    }

    /**
     * Shared by get and fetch so that both look up a row by its primary key in the same way.
     */
    private Query<Permission> getQuery(Session session, long id) {
        CriteriaBuilder builder = session.getCriteriaBuilder();
        CriteriaQuery<Permission> criteriaQuery = builder.createQuery(Permission.class);
        Root<Permission> root = criteriaQuery.from(Permission.class);
        criteriaQuery.where(
                builder.equal(root.<Long>get("id"), id)
        );
        return session.createQuery(criteriaQuery);
    }

    @Override
    public List<Permission> get(long objectId, String objectType, String action) {
        try (Session s = this.getSession()) {
            s.getTransaction().begin();
            List<Permission> permissionList = this.get(s, objectId, objectType, action);
            s.getTransaction().commit();
            s.close();
            return permissionList;
        }
    }

    @Override
    public List<Permission> get(Session s, long objectId, String objectType, String action) {
        CriteriaBuilder builder = s.getCriteriaBuilder();
        CriteriaQuery<Permission> criteriaQuery = builder.createQuery(Permission.class);
        Root<Permission> root = criteriaQuery.from(Permission.class);
        criteriaQuery.where(
                builder.equal(root.<Long>get("objectId"), objectId),
                builder.equal(root.<String>get("objectType"), objectType),
                builder.equal(root.<String>get("action"), orElseGet(action))
        );
        return s.createQuery(criteriaQuery).getResultList();
    }

    @Override
    public Permission getByAllParameters(long objectId, String objectType, String subjectId, String subjectType, String action) {
        try (Session s = this.getSession()) {
            s.getTransaction().begin();
            Permission permission = this.getByAllParameters(s, objectId, objectType, subjectId, subjectType, action);
            s.getTransaction().commit();
            s.close();
            return permission;
        }
    }

    @Override
    public Permission getByAllParameters(Session session, long objectId, String objectType, String subjectId, String subjectType, String action) {
        Query<Permission> query = getByAllParametersQuery(session, objectId, objectType, subjectId, subjectType, action);
        return query.getSingleResult();
    }

    @Override
    public Optional<Permission> fetchByAllParameters(long objectId, String objectType, String subjectId, String subjectType, String action) {
        try (Session s = this.getSession()) {
            s.getTransaction().begin();
            Query<Permission> query = getByAllParametersQuery(s, objectId, objectType, subjectId, subjectType, action);
            Optional<Permission> permission = query.uniqueResultOptional();
            s.getTransaction().commit();
            s.close();
            return permission;
        }
    }

    // create query for get By All Parameters
    private Query<Permission> getByAllParametersQuery(Session s, long objectId, String objectType, String subjectId, String subjectType, String action) {
        CriteriaBuilder builder = s.getCriteriaBuilder();
        CriteriaQuery<Permission> criteriaQuery = builder.createQuery(Permission.class);
        Root<Permission> root = criteriaQuery.from(Permission.class);
        criteriaQuery.select(root)
                .where(
                        builder.equal(root.<Long>get("objectId"), objectId),
                        builder.equal(root.<String>get("objectType"), objectType),
                        builder.equal(root.<String>get("subjectId"), subjectId),
                        builder.equal(root.<String>get("subjectType"), subjectType),
                        builder.equal(root.<String>get("action"), orElseGet(action))
                );
        return s.createQuery(criteriaQuery);
    }

    @Override
    public boolean existByAllParameters(long objectId, String objectType, String subjectId, String subjectType, String action) {
        boolean exists = false;
        try (Session s = this.getSession()) {
            s.getTransaction().begin();
            String query = ("select 1 from Permission where exists (select 1 " +
                    "from Permission p where " +
                    "\tp.objectId = ?0 " +
                    " AND p.objectType = ?1 " +
                    "\tAND p.subjectId = ?2 " +
                    "\tAND p.subjectType = ?3 " +
                    "\tAND p.action = ?4)");
            exists = (s.createQuery(query)
                    .setParameter(0, objectId)
                    .setParameter(1, objectType, StringType.INSTANCE)
                    .setParameter(2, subjectId, StringType.INSTANCE)
                    .setParameter(3, subjectType, StringType.INSTANCE)
                    .setParameter(4, orElseGet(action), StringType.INSTANCE)
                    .uniqueResult()) != null;
            s.getTransaction().commit();
            s.close();
        }
        return exists;
    }

    @Override
    public Permission add(Permission permission) {
        return this.save(permission, false);
    }

    @Override
    public Permission add(long objectId, String objectType, String subjectId, String subjectType, String action) {
        Permission permission = new Permission();
        fillModel(permission, objectId, objectType, subjectId, subjectType, action);
        return this.add(permission);
    }

    /**
     * Returns the existing row if all five fields already match, and otherwise inserts one. The
     * check and the insert run in separate sessions and transactions.
     */
    public Permission addIfNotExist(long objectId, String objectType, String subjectId, String subjectType, String action) {
        Optional<Permission> permission = this.fetchByAllParameters(objectId, objectType, subjectId, subjectType, action);
        return permission.orElseGet(() -> this.add(objectId, objectType, subjectId, subjectType, action));
    }

    private void fillModel(Permission permission, long objectId, String objectType, String subjectId, String subjectType, String action) {
        permission.setObjectId(objectId);
        permission.setObjectType(objectType);
        permission.setSubjectId(subjectId);
        permission.setSubjectType(subjectType);
        permission.setAction(orElseGet(action));
    }

    @Override
    public List<Permission> addAll(long objectId, String objectType, List<List<String>> subjects) {
        List<Permission> permissions = new ArrayList<>();

        if (subjects != null && !subjects.isEmpty()) {
            for (List<String> subject : subjects) {
                try {
                    permissions.add(this.addIfNotExist(objectId, objectType, subject.get(0), subject.get(1), subject.get(2)));
                } catch (Exception e) {
                    LOG.error("Bulk addition of permission error " + e.getMessage());
                    LOG.trace(e);
                }
            }
        }

        return permissions;
    }

    @Override
    public List<Permission> addAll(List<Permission> permissionsToCreate) {
        List<Permission> permissions = new ArrayList<>();

        if (permissionsToCreate != null && !permissionsToCreate.isEmpty()) {
            for (Permission permission : permissionsToCreate) {
                try {
                    permissions.add(this.addIfNotExist(
                            permission.getObjectId(),
                            permission.getObjectType(),
                            permission.getSubjectId(),
                            permission.getSubjectType(),
                            permission.getAction()
                    ));
                } catch (Exception e) {
                    LOG.error("Bulk addition of permission error " + e.getMessage());
                    LOG.trace(e);
                }
            }
        }

        return permissions;
    }

    @Override
    public Permission update(Permission permission) {
        Optional<Permission> permissionOldOpt = this.fetch(permission.getId());
        return this.save(permission, permissionOldOpt.isPresent());
    }

    @Override
    public Permission update(long permissionId, long objectId, String objectType, String subjectId, String subjectType, String action) {
        Permission permission = this.get(permissionId);
        this.fillModel(permission, objectId, objectType, subjectId, subjectType, action);
        return this.save(permission, true);
    }

    /**
     * isExist selects update for a known row and persist for a new one. The returned object is the
     * same instance that was passed in.
     */
    public Permission save(Permission permission, boolean isExist) {
        try (Session s = this.getSession()) {
            s.getTransaction().begin();
            if (isExist) {
                s.update(permission);
            } else {
                s.persist(permission);
            }
            s.getTransaction().commit();
            s.close();
            return permission;
        }
    }

    @Override
    public void remove(long id) {
        try (Session s = this.getSession()) {
            s.getTransaction().begin();
            Permission permission = get(id);
            s.delete(Permission.class.getName(), permission);
            s.getTransaction().commit();
            s.close();
        }
    }

    @Override
    public void remove(long objectId, String objectType, String subjectId, String subjectType, String action) {
        try (Session s = this.getSession()) {
            s.getTransaction().begin();
            Permission permission = this.getByAllParameters(s, objectId, objectType, subjectId, subjectType, action);
            s.delete(Permission.class.getName(), permission);
            s.getTransaction().commit();
            s.close();
        }
    }

    @Override
    public void remove(long objectId, String objectType) {
        //todo: remove object
    }

    @Override
    public void remove(long objectId, String objectType, String action) {
        try (Session s = this.getSession()) {
            s.getTransaction().begin();
            List<Permission> permission = this.get(s, objectId, objectType, action);
            permission.forEach(s::delete);
            s.getTransaction().commit();
            s.close();
        }
    }

    @Override
    public void remove(String subjectId, String subjectType) {
        //todo: remove subject
    }

    @Override
    public void remove(String subjectId, String subjectType, String action) {
        //todo: remove subject
    }

    @Override
    public void removeAll(long objectId, String objectType) {
        try (Session s = this.getSession()) {
            s.getTransaction().begin();
            this.removeAll(s, objectId, objectType);
            s.getTransaction().commit();
            s.close();
        }
    }

    /**
     * Maps null or "" to "default" and returns any other value unchanged, so "read" stays "read"
     * and " " is kept as " ".
     */
    private String orElseGet(String action) {
        return (action != null && !action.isEmpty()) ? action : "default";
    }

    /**
     * Deletes rows where the id appears as the object or as the subject, using getAllById's
     * matching. The caller must have begun a transaction on s and must commit it.
     */
    public void removeAll(Session s, long objectId, String objectType) {
        List<Permission> permissionList = this.getAllById(s, objectId, objectType);
        for (Permission permission : permissionList) {
            s.delete(Permission.class.getName(), permission);
        }
    }
}
