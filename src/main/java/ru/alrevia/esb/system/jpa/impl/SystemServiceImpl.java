/*
 * Reads and writes System rows through Hibernate, with every query built either by list or by an
 * inline query run inside inTransaction. Writes other than create go through saveOrUpdate, which
 * merges. Merging means the returned object, not the argument, carries generated ids, so the
 * export and bundle methods copy those back onto the caller's instance. The permission lookups
 * first resolve a system by UUID and then match Permission rows against its numeric id.
 */
package ru.alrevia.esb.system.jpa.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import javax.persistence.NoResultException;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

import ru.alrevia.esb.system.jpa.SystemService;
import ru.alrevia.esb.system.jpa.entity.ExportAllowed;
import ru.alrevia.esb.system.jpa.entity.System;
import ru.alrevia.esb.system.management.bundle.jpa.entity.BundleEntity;

/**
 * Hibernate store of the systems; each call runs in its own session and transaction. The get
 * lookups throw when no row matches, the fetch lookups return an empty Optional.
 */
public class SystemServiceImpl implements SystemService {

    /**
     * Used as both objectType and subjectType, so the permission lookups see only system-to-system
     * grants.
     */
    private static final String PERMISSION_TYPE = "system";

    private SessionFactory sessionFactory;

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Opens a fresh session per call and commits only after work returns. If work throws, the
     * commit is skipped and the exception propagates once the session closes. Returned entities
     * are detached, so only what was loaded inside, such as System's eager links, is usable
     * afterwards.
     */
    private <R> R inTransaction(Function<Session, R> work) {
        try (Session s = sessionFactory.openSession()) {
            s.getTransaction().begin();
            R result = work.apply(s);
            s.getTransaction().commit();
            return result;
        }
    }

    /**
     * Appends where to a fixed select. A null name means the clause has no parameter to bind, as
     * in the origin queries.
     */
    private List<System> list(String where, String name, Object value) {
        return inTransaction(s -> {
            org.hibernate.query.Query<System> q = s.createQuery("select distinct s from System s " + where, System.class);
            if (name != null) q.setParameter(name, value);
            return q.getResultList();
        });
    }

    @Override
    public List<System> getSystemList() {
        return list("", null, null);
    }

    @Override
    public List<System> getFullSystemListByOriginIsEmpty() {
        // Together with getFullSystemListByNotOrigin this places every system in exactly one of
        // the two lists: null or empty origin here, any other origin there.
        return list("where s.origin is null or s.origin = ''", null, null);
    }

    /**
     * The systems the subject system (by UUID) holds a permission on.
     */
    @Override
    public List<System> getFullSystemListByPermissionBySubject(String subjectUnitName) {
        // Throws NoResultException for an unknown UUID before any permission query runs. The id is
        // passed as text because subjectId is a String column, so system id 7 matches subjectId
        // "7".
        System subject = getByUuid(subjectUnitName);
        return inTransaction(s -> s.createQuery("select distinct s from System s where s.id in (select p.objectId from Permission p"
                + " where p.objectType = :type and p.subjectType = :type and p.subjectId = :subjectId)", System.class)
                .setParameter("type", PERMISSION_TYPE).setParameter("subjectId", String.valueOf(subject.getId())).getResultList());
    }

    /**
     * The systems that hold a permission on the object system (by UUID).
     */
    @Override
    public List<System> getFullSystemListByPermissionByObject(String objectUnitName) {
        System object = getByUuid(objectUnitName);
        // The subject ids come back as text, so each system id is turned into text before
        // matching. The result keeps getSystemList's order, and a system with several grants
        // appears once because the loop visits each system once.
        List<String> subjectIds = inTransaction(s -> s.createQuery("select p.subjectId from Permission p where p.objectType = :type"
                + " and p.subjectType = :type and p.objectId = :objectId", String.class)
                .setParameter("type", PERMISSION_TYPE).setParameter("objectId", object.getId()).getResultList());
        List<System> result = new ArrayList<>();
        for (System system : getSystemList()) {
            if (subjectIds.contains(String.valueOf(system.getId()))) result.add(system);
        }
        return result;
    }

    @Override
    public List<System> getFullSystemListByNotOrigin() {
        return list("where s.origin is not null and s.origin <> ''", null, null);
    }

    @Override
    public System get(long id) {
        return fetch(id).orElseThrow(() -> new NoResultException("System " + id + " not found"));
    }

    @Override
    public System getByUuid(String uuid) {
        return fetchByUuid(uuid).orElseThrow(() -> new NoResultException("System " + uuid + " not found"));
    }

    @Override
    public System getByName(String name) {
        return fetchByName(name).orElseThrow(() -> new NoResultException("System " + name + " not found"));
    }

    @Override
    public Optional<System> fetch(long id) {
        return inTransaction(s -> Optional.ofNullable(s.get(System.class, id)));
    }

    @Override
    public Optional<System> fetchByUuid(String uuid) {
        // The uuid column is unique, so the list holds at most one row; findFirst gives an empty
        // Optional when there is none.
        return list("where s.uuid = :uuid", "uuid", uuid).stream().findFirst();
    }

    @Override
    public Optional<System> fetchByName(String name) {
        return list("where s.name = :name", "name", name).stream().findFirst();
    }

    /**
     * A system without a UUID is given a random one.
     */
    @Override
    public System create(System system) {
        // Both null and "" are replaced by a random UUID string.
        if (system.getUuid() == null || system.getUuid().isEmpty()) {
            system.setUuid(UUID.randomUUID().toString());
        }
        // Guarantees a set, so that the export methods can add to it and remove from it later.
        if (system.getExportAllowed() == null) system.setExportAllowed(new HashSet<>());
        return inTransaction(s -> {
            // persist, not merge: the passed object itself becomes the stored one and receives its
            // generated id.
            s.persist(system);
            return system;
        });
    }

    @Override
    public System setBundleEntity(System system, BundleEntity identity) {
        // merge returns a copy. Copying its bundleEntity back gives the caller's object the stored
        // row with its id, so a later save of that object updates the row instead of inserting one
        // and letting orphanRemoval drop the old.
        system.setBundleEntity(identity);
        System merged = saveOrUpdate(system);
        system.setBundleEntity(merged.getBundleEntity());
        return merged;
    }

    @Override
    public System saveOrUpdate(System system) {
        if (system.getExportAllowed() == null) system.setExportAllowed(new HashSet<>());
        // merge copies the detached state onto the stored row, or inserts a system not yet stored.
        // Callers must use the returned object to see generated ids.
        return inTransaction(s -> (System) s.merge(system));
    }

    @Override
    public ExportAllowed addExportAllowed(System system, String subjectName) {
        if (system.getExportAllowed() == null) system.setExportAllowed(new HashSet<>());
        // One row per name: the bridge calls grant again on each start, stop and get.
        ExportAllowed stored = findExportAllowed(system.getExportAllowed(), subjectName);
        if (stored != null) return stored;
        ExportAllowed exportAllowed = new ExportAllowed();
        exportAllowed.setName(subjectName);
        system.getExportAllowed().add(exportAllowed);
        System merged = saveOrUpdate(system);
        // Takes the merged set, whose rows now carry ids, so a repeat call finds the name in the
        // caller's set and returns early.
        system.setExportAllowed(merged.getExportAllowed());
        stored = findExportAllowed(merged.getExportAllowed(), subjectName);
        // Falls back to the unsaved row when the merged set does not hold the name.
        return stored != null ? stored : exportAllowed;
    }

    private static ExportAllowed findExportAllowed(Collection<ExportAllowed> rows, String subjectName) {
        for (ExportAllowed stored : rows) {
            if (subjectName.equals(stored.getName())) return stored;
        }
        return null;
    }

    /**
     * Creates or updates the system with the UUID; the comment is its description. The short
     * name and the status have no column of their own and are not kept.
     */
    @Override
    public System saveOrUpdate(String uuid, String name, String shortName, Date createdDate, Date modifiedDate, String origin, String version, String status, String comment) {
        // A new UUID gets a fresh System; an existing one has every field listed below
        // overwritten, including with null. For an existing system, createdBy, editedBy, type,
        // defaultRoute and the links keep their stored values.
        System system = fetchByUuid(uuid).orElseGet(System::new);
        system.setUuid(uuid);
        system.setName(name);
        system.setCreateDate(createdDate);
        system.setEditDate(modifiedDate);
        system.setOrigin(origin);
        system.setVersion(version);
        system.setDescription(comment);
        return saveOrUpdate(system);
    }

    @Override
    public void remove(long id) {
        inTransaction(s -> {
            System stored = s.get(System.class, id);
            // An unknown id does nothing. Removing a system cascades to its bundle record and
            // export names.
            if (stored != null) s.remove(stored);
            return null;
        });
    }

    @Override
    public void remove(System plugin) {
        // Only the id of the argument is used; a null argument does nothing.
        if (plugin != null) remove(plugin.getId());
    }

    @Override
    public void removeExportAllowed(System system, String packageName) {
        // With no set there is nothing to remove and nothing is saved.
        if (system.getExportAllowed() == null) return;
        // Every row with that name is removed, and the merge lets orphanRemoval delete them from
        // the table.
        system.getExportAllowed().removeIf(e -> packageName.equals(e.getName()));
        saveOrUpdate(system);
    }
}
