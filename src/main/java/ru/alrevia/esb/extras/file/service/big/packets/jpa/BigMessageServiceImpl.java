/*
 * Hibernate-backed store for big-packet records. Every public operation opens its own session from
 * the injected factory, wraps the work in a transaction and closes the session through
 * try-with-resources. update and remove first load the record by uuid in a separate session and
 * then act on it in another.
 */
package ru.alrevia.esb.extras.file.service.big.packets.jpa;

import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

import ru.alrevia.esb.extras.file.service.big.packets.jpa.entity.BigMessageEntity;

public class BigMessageServiceImpl implements BigMessageService {

    /**
     * Must be set through the setter before any call, otherwise getSession fails on a null
     * factory.
     */
    private SessionFactory sessionFactory;

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Returns a new session on each call; the caller owns it and must close it.
     */
    public Session getSession() {
        return sessionFactory.openSession();
    }

    @Override
    public BigMessageEntity getByUuid(String uuid) {
        BigMessageEntity bigMessageEntity;
        try(Session session =  getSession()) {
            session.getTransaction().begin();
            CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<BigMessageEntity> criteriaQuery = builder.createQuery(BigMessageEntity.class);
            final Root<BigMessageEntity> root = criteriaQuery.from(BigMessageEntity.class);
            criteriaQuery.where(builder.equal(root.get("uuid"), uuid));

            // getSingleResult throws when no row or more than one row matches the uuid, so
            // getByUuid, getStatusByUuid, update and remove all fail for an unknown uuid.
            bigMessageEntity = session.createQuery(criteriaQuery).getSingleResult();
            session.getTransaction().commit();
        }
        return bigMessageEntity;
    }

    @Override
    public String getStatusByUuid(String uuid) {
        BigMessageEntity bigMessageEntity = this.getByUuid(uuid);
        return bigMessageEntity.getStatus();
    }

    @Override
    public BigMessageEntity update(String uuid, String status) {
        BigMessageEntity bigMessageEntity = this.getByUuid(uuid);
        bigMessageEntity.setStatus(status);
        // The entity loaded by getByUuid is detached once that session closes; the private update
        // reattaches it in a new session to persist the new status.
        update(bigMessageEntity);
        return bigMessageEntity;
    }

    @Override
    public void remove(String uuid) {
        try(Session session = getSession()) {
            session.getTransaction().begin();
            BigMessageEntity bigMessageEntity = this.getByUuid(uuid);
            // The entity comes from the separate session of getByUuid, so it is deleted here as a
            // detached instance named by the entity class.
            session.delete(BigMessageEntity.class.getName(), bigMessageEntity);
            session.getTransaction().commit();
            session.close();
        }
    }

    private BigMessageEntity add(BigMessageEntity bigMessageEntity) {
        try(Session session = getSession()) {
            session.getTransaction().begin();
            // saveOrUpdate inserts or updates depending on how Hibernate sees the entity's
            // identifier, which lets addOrUpdate serve both cases.
            session.saveOrUpdate(bigMessageEntity);
            session.getTransaction().commit();
            session.close();
        }
        return bigMessageEntity;
    }

    @Override
    public BigMessageEntity addOrUpdate(String uuid, String status, Integer patsCount, String checksum, Integer size) {
        // A fresh entity is built from the arguments alone; no existing record is read first.
        BigMessageEntity bigMessageEntity = new BigMessageEntity();
        bigMessageEntity.setUuid(uuid);
        bigMessageEntity.setStatus(status);
        bigMessageEntity.setPatsCount(patsCount);
        bigMessageEntity.setChecksum(checksum);
        bigMessageEntity.setSize(size);

        this.add(bigMessageEntity);
        return bigMessageEntity;
    }

    @Override
    public List<BigMessageEntity> getBigMessages() {
        List<BigMessageEntity> list;
        try(Session session = getSession()) {
            session.getTransaction().begin();
            CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<BigMessageEntity> criteriaQuery = builder.createQuery(BigMessageEntity.class);
            criteriaQuery.from(BigMessageEntity.class);

            // Returns every record unfiltered; an empty table yields an empty list.
            list = session.createQuery(criteriaQuery).getResultList();
            session.getTransaction().commit();
            session.close();
        }
        return list;
    }

    private void update(BigMessageEntity bigMessageEntity) {
        try(Session session = getSession()) {
            session.getTransaction().begin();
            session.update(bigMessageEntity);
            session.getTransaction().commit();
            session.close();
        }
    }
}
