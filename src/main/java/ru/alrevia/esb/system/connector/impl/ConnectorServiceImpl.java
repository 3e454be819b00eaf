/*
 * Every returned entity is detached once its session closes, so callers rely on Connector's eager
 * associations for its params and bundle. setSessionFactory must run before any other method.
 */
package ru.alrevia.esb.system.connector.impl;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

import ru.alrevia.esb.system.connector.entity.Connector;
import ru.alrevia.esb.system.jpa.entity.System;
import ru.alrevia.esb.system.management.bundle.jpa.entity.BundleEntity;

/**
 * Hibernate store of the connectors; each call runs in its own session and transaction.
 */
public class ConnectorServiceImpl implements ConnectorService {

    private SessionFactory sessionFactory;

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public Connector addConnector(System system, Connector connector) {
        try (Session s = sessionFactory.openSession()) {
            s.getTransaction().begin();
            // Connector holds only the system's id. persist fills the generated id into this same
            // object and cascades to the params and bundle.
            connector.setSystemId(system.getId());
            s.persist(connector);
            s.getTransaction().commit();
            return connector;
        }
    }

    @Override
    public void setBundleEntity(Connector connector, BundleEntity bundleEntity) {
        try (Session s = sessionFactory.openSession()) {
            s.getTransaction().begin();
            connector.setBundleEntity(bundleEntity);
            // merge returns a managed copy and leaves the argument detached. Copying the merged
            // bundle back gives the caller the stored record, for example with its generated id.
            Connector merged = (Connector) s.merge(connector);
            s.getTransaction().commit();
            connector.setBundleEntity(merged.getBundleEntity());
        }
    }

    @Override
    public void removeConnector(Connector connector) {
        try (Session s = sessionFactory.openSession()) {
            s.getTransaction().begin();
            // remove needs a managed instance, so the row is reloaded by id first. A missing row
            // makes this a no-op; otherwise the cascade also removes the params and bundle.
            Connector stored = s.get(Connector.class, connector.getId());
            if (stored != null) {
                s.remove(stored);
            }
            s.getTransaction().commit();
        }
    }

    @Override
    public Connector getConnectorByName(String systemUuid, String name) {
        try (Session s = sessionFactory.openSession()) {
            // Joins on systemId. uniqueResult gives null when nothing matches and throws when one
            // system has two connectors with that name.
            return s.createQuery("select c from Connector c, System s where s.uuid = :uuid and c.systemId = s.id and c.name = :name", Connector.class)
                    .setParameter("uuid", systemUuid)
                    .setParameter("name", name)
                    .uniqueResult();
        }
    }

    @Override
    public List<Connector> getListConnector() {
        try (Session s = sessionFactory.openSession()) {
            return s.createQuery("from Connector", Connector.class).getResultList();
        }
    }
}
