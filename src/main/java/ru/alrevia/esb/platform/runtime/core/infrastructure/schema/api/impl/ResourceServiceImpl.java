/*
 * Each public method opens its own Hibernate session through inTransaction, runs one unit of work
 * inside a transaction and closes the session, so returned entities are detached. Lookups for
 * content by name, namespace, full name or id and version first fetch ResourceInfo rows through
 * infos, ordered by id, and then resourceOf loads the Resource of the first usable row in a second
 * session. setSessionFactory must be called before any method.
 */
package ru.alrevia.esb.platform.runtime.core.infrastructure.schema.api.impl;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.api.ResourceService;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.api.entity.Resource;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.api.entity.ResourceInfo;

/**
 * Hibernate store of the schema registry. A resource is found by name, namespace or full name
 * (path + name) through the resource info that describes it (its resourceId). Paths are compared
 * as stored: the full-path lookup matches a path exactly, the path lookup matches a path and
 * everything under it.
 */
public class ResourceServiceImpl implements ResourceService {

    private SessionFactory sessionFactory;

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Commits only when work returns normally; if it throws, the exception propagates with no
     * commit and the session is still closed by try-with-resources.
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
     * Appends the where text to the query and binds params by position to names p0, p1 and so on,
     * so the text must use those names in that order: infos("where i.name = :p0", "a") binds "a"
     * to p0; an empty where lists every row.
     */
    private List<ResourceInfo> infos(String where, Object... params) {
        return inTransaction(s -> {
            org.hibernate.query.Query<ResourceInfo> q = s.createQuery("from ResourceInfo i " + where + " order by i.id", ResourceInfo.class);
            for (int i = 0; i < params.length; i++) q.setParameter("p" + i, params[i]);
            return q.getResultList();
        });
    }

    private Optional<Resource> resourceOf(List<ResourceInfo> infos) {
        // Picks the lowest-id info with a non-null resourceId and loads its Resource; empty when
        // there is no such info or that resource row is gone, and later infos are not tried.
        return infos.stream().filter(i -> i.getResourceId() != null).findFirst().flatMap(i -> getResource(i.getResourceId()));
    }

    @Override
    public long loadResource(Resource resource) {
        // Stamps the creation time only when the caller left it null, so a supplied date is kept.
        if (resource.getCreatedDate() == null) resource.setCreatedDate(new Date());
        return inTransaction(s -> {
            s.persist(resource);
            return resource.getId();
        });
    }

    /**
     * Replaces the value of the stored resource with the same id; its creation stays as stored.
     */
    @Override
    public long reloadResource(Resource resource) {
        return inTransaction(s -> {
            // The loaded row is managed by the session, so the setters below are written by the
            // commit without an explicit update; an unknown id throws NoResultException before any
            // commit.
            Resource stored = s.get(Resource.class, resource.getId());
            if (stored == null) throw new javax.persistence.NoResultException("Resource " + resource.getId() + " not found");
            stored.setResourceValue(resource.getResourceValue());
            stored.setEditedBy(resource.getEditedBy());
            // Keeps the caller's edit date if given, otherwise stamps now; the stored creation
            // fields are not touched.
            stored.setEditedDate(resource.getEditedDate() != null ? resource.getEditedDate() : new Date());
            return stored.getId();
        });
    }

    @Override
    public Optional<Resource> getResource(long id) {
        return inTransaction(s -> Optional.ofNullable(s.get(Resource.class, id)));
    }

    @Override
    public Optional<Resource> getResourceByNamespace(String namespace) {
        return resourceOf(infos("where i.namespace = :p0", namespace));
    }

    @Override
    public Optional<Resource> getResourceByName(String name) {
        return resourceOf(infos("where i.name = :p0", name));
    }

    @Override
    public Optional<Resource> getResourceByFullName(String fullName) {
        return resourceOf(getResourceInfoByFullName(fullName));
    }

    @Override
    public Optional<Resource> getResourceByIdAndVersion(long id, String version) {
        // Matches the content id (resourceId) with the version, unlike
        // getResourceInfoByIdAndVersion, which matches the info's own id.
        return resourceOf(infos("where i.resourceId = :p0 and i.version = :p1", id, version));
    }

    @Override
    public void removeResource(long id) {
        inTransaction(s -> {
            Resource stored = s.get(Resource.class, id);
            if (stored != null) s.remove(stored);
            return null;
        });
    }

    @Override
    public long loadResourceInfo(ResourceInfo resourceInfo) {
        if (resourceInfo.getCreatedDate() == null) resourceInfo.setCreatedDate(new Date());
        return inTransaction(s -> {
            s.persist(resourceInfo);
            return resourceInfo.getId();
        });
    }

    /**
     * Writes the edited fields over the stored info with the same id; its creation stays as stored.
     */
    @Override
    public long editResourceInfo(ResourceInfo resourceInfo) {
        return inTransaction(s -> {
            // Unlike reloadResource, merge copies every field of the passed info, so nulls from
            // the caller overwrite stored values; only the creation pair is restored first, and
            // the caller's object is changed by that.
            ResourceInfo stored = s.get(ResourceInfo.class, resourceInfo.getId());
            if (stored == null) throw new javax.persistence.NoResultException("Resource info " + resourceInfo.getId() + " not found");
            resourceInfo.setCreatedBy(stored.getCreatedBy());
            resourceInfo.setCreatedDate(stored.getCreatedDate());
            if (resourceInfo.getEditedDate() == null) resourceInfo.setEditedDate(new Date());
            return ((ResourceInfo) s.merge(resourceInfo)).getId();
        });
    }

    @Override
    public Optional<ResourceInfo> getResourceInfo(long id) {
        return inTransaction(s -> Optional.ofNullable(s.get(ResourceInfo.class, id)));
    }

    @Override
    public Optional<ResourceInfo> getResourceInfoByNamespace(String namespace) {
        return getListResourceInfoByNamespace(namespace).stream().findFirst();
    }

    @Override
    public Optional<ResourceInfo> getResourceInfoByName(String name) {
        return getListResourceInfoByName(name).stream().findFirst();
    }

    @Override
    public Optional<ResourceInfo> getResourceInfoByIdAndVersion(long id, String version) {
        return infos("where i.id = :p0 and i.version = :p1", id, version).stream().findFirst();
    }

    @Override
    public void removeResourceInfo(long id) {
        inTransaction(s -> {
            ResourceInfo stored = s.get(ResourceInfo.class, id);
            if (stored != null) s.remove(stored);
            return null;
        });
    }

    @Override
    public List<ResourceInfo> getListResourceInfo() {
        return infos("");
    }

    @Override
    public List<ResourceInfo> getListResourceInfoByName(String name) {
        return infos("where i.name = :p0", name);
    }

    @Override
    public List<ResourceInfo> getResourceInfoByFullName(String fullName) {
        // Full name is path + name with no separator and a null path counted as empty: path "xsd/"
        // with name "a.xsd" matches "xsd/a.xsd".
        return infos("where concat(coalesce(i.path, ''), i.name) = :p0", fullName);
    }

    @Override
    public List<ResourceInfo> getResourceInfoByPath(String path) {
        // Prefix match: "xsd" matches paths "xsd/", "xsd/types/" and "xsd2/"; % and _ inside path
        // act as LIKE wildcards.
        return infos("where i.path like :p0", path + "%");
    }

    @Override
    public List<ResourceInfo> getResourceInfoByFullPath(String fullPath) {
        // Exact equality, so rows whose path is null never match.
        return infos("where i.path = :p0", fullPath);
    }

    @Override
    public List<ResourceInfo> getListResourceInfoByNamespace(String namespace) {
        return infos("where i.namespace = :p0", namespace);
    }
}
