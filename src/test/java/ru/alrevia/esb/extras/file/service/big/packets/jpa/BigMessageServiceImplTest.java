/*
 * Builds a Hibernate SessionFactory over an in-memory H2 database, with the schema generated from
 * BigMessageEntity. It then checks BigMessageServiceImpl's add-or-update, status update, lookup
 * and removal by uuid. Each test instance gets its own factory, which is closed after the test and
 * drops the schema.
 */
package ru.alrevia.esb.extras.file.service.big.packets.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.h2.jdbcx.JdbcDataSource;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ru.alrevia.esb.extras.file.service.big.packets.jpa.entity.BigMessageEntity;

/** The packet records in H2 through Hibernate, as the example route keeps them. */
class BigMessageServiceImplTest {

    /**
     * Field initializer, so JUnit's new instance per test method builds a fresh factory each time.
     */
    SessionFactory sessionFactory = sessionFactory();

    static SessionFactory sessionFactory() {
        // a DataSource, so that Hibernate does not go through DriverManager
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive when its last connection
        // closes, so the tables survive between the service's sessions until create-drop removes
        // them on close.
        dataSource.setURL("jdbc:h2:mem:packets;DB_CLOSE_DELAY=-1");
        Configuration configuration = new Configuration()
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "create-drop")
                .addAnnotatedClass(BigMessageEntity.class);
        // The DataSource object is put into the properties directly, because setProperty only
        // takes strings.
        configuration.getProperties().put("hibernate.connection.datasource", dataSource);
        return configuration.buildSessionFactory();
    }

    @AfterEach
    void close() {
        sessionFactory.close();
    }

    @Test
    void addOrUpdateKeepsOneRecordPerUuid() {
        BigMessageServiceImpl service = new BigMessageServiceImpl();
        service.setSessionFactory(sessionFactory);
        service.addOrUpdate("p1", "NEW", 3, "123", 10);
        // A second call with the same uuid p1 updates the record instead of adding one. So three
        // calls with two uuids leave two rows, and p1 ends as VALID.
        service.addOrUpdate("p1", "VALID", 3, "123", 10);
        service.addOrUpdate("p2", "INVALID", 2, "9", 4);
        assertEquals(2, service.getBigMessages().size());
        assertEquals("VALID", service.getStatusByUuid("p1"));

        service.update("p2", "VALID");
        assertEquals("VALID", service.getByUuid("p2").getStatus());
        // Removing p2 leaves only p1.
        service.remove("p2");
        assertEquals(1, service.getBigMessages().size());
    }
}
