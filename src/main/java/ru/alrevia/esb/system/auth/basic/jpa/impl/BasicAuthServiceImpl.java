/*
 * Finds a basic-auth account by login with one HQL query in a fresh Hibernate session;
 * setSessionFactory must run before get.
 */
package ru.alrevia.esb.system.auth.basic.jpa.impl;

import java.util.Optional;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

import ru.alrevia.esb.system.auth.basic.jpa.api.BasicAuthService;
import ru.alrevia.esb.system.auth.basic.jpa.api.entity.BasicAuthAccount;

/**
 * Hibernate store of the basic-auth accounts.
 */
public class BasicAuthServiceImpl implements BasicAuthService {

    private SessionFactory sessionFactory;

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public Optional<BasicAuthAccount> get(String login) {
        try (Session s = sessionFactory.openSession()) {
            // Returns empty when no row matches, and the unique login column allows at most one
            // match. The session closes on return, so the account comes back detached.
            return s.createQuery("from BasicAuthAccount a where a.login = :login", BasicAuthAccount.class)
                    .setParameter("login", login).uniqueResultOptional();
        }
    }
}
