/*
 * Builds a Hibernate SessionFactory over an in-memory H2 database, with the NSIResponse table
 * generated. It then walks one record through NSIResponseServiceImpl: added with state SENT, a
 * request and an origin, then updated with a response and a new state. Finally it is read back by
 * id and by state, and an unknown id is looked up.
 */
package ru.alrevia.esb.extras.xdto.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.h2.jdbcx.JdbcDataSource;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ru.alrevia.esb.extras.xdto.db.dto.NSIResponseAndState;
import ru.alrevia.esb.extras.xdto.db.entity.NSIResponse;

/** The NSI request/response records in H2 through Hibernate. */
class NSIResponseServiceImplTest {

    /**
     * A fresh factory for each test instance, closed after the test.
     */
    SessionFactory sessionFactory = sessionFactory();

    static SessionFactory sessionFactory() {
        // a DataSource, so that Hibernate does not go through DriverManager
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the nsi database alive between the service's sessions until the
        // factory drops the schema.
        dataSource.setURL("jdbc:h2:mem:nsi;DB_CLOSE_DELAY=-1");
        Configuration configuration = new Configuration()
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "create-drop")
                .addAnnotatedClass(NSIResponse.class);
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
    void aRequestIsAnsweredAndReadBack() {
        NSIResponseServiceImpl service = new NSIResponseServiceImpl();
        service.setSessionFactory(sessionFactory);
        service.add("r1", "SENT", "<request/>", "example");
        // Right after add there is no response yet, so the lookup gives null.
        assertNull(service.getResponseById("r1"));
        // Sets both the response and the state of the record with id r1.
        service.update("r1", "<response/>", "DONE");

        NSIResponseAndState answer = service.getNSIResponseAndStateById("r1");
        assertEquals("DONE", answer.getState());
        assertEquals("<response/>", answer.getResponse());
        assertEquals("example", service.getOriginById("r1"));
        // getIdByState finds r1 because it is the only record in state DONE.
        assertEquals("r1", service.getIdByState("DONE"));
        // An unknown id still gives an NSIResponseAndState object, only with a null state, so the
        // getState call does not throw.
        assertNull(service.getNSIResponseAndStateById("unknown").getState());
    }
}
