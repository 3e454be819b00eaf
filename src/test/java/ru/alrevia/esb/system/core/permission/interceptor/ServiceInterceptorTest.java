/*
 * Checks that the service permission interceptor lets a request through only when its
 * forwarded-user header names an account holding a permission for the service named in the request
 * path. Before each test, a Hibernate session factory is built over H2, and the permission and
 * basic-auth services are wired to it. Two accounts and a single permission are then seeded, and
 * hand-built CXF messages are fed to the interceptor.
 */
package ru.alrevia.esb.system.core.permission.interceptor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.ForbiddenException;

import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.alrevia.esb.system.auth.basic.jpa.api.entity.BasicAuthAccount;
import ru.alrevia.esb.system.auth.basic.jpa.impl.BasicAuthServiceImpl;
import ru.alrevia.esb.system.core.permission.jpa.impl.PermissionServiceImpl;

/**
 * The permission interceptor over the account and permission stores on an in-memory H2 database.
 */
class ServiceInterceptorTest {

    private SessionFactory sessionFactory;
    /**
     * JUnit 5 builds a new test instance per test method, so each test also gets its own
     * interceptor.
     */
    private final ServiceInterceptor interceptor = new ServiceInterceptor();

    @BeforeEach
    void setUp() {
        // With create-drop, the schema is built from the mapped entities here and dropped when
        // tearDown closes the factory, so each test starts from empty tables even though the
        // database name is fixed.
        sessionFactory = new Configuration().configure()
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:interceptor")
                .setProperty("hibernate.hbm2ddl.auto", "create-drop")
                .buildSessionFactory();
        PermissionServiceImpl permissionService = new PermissionServiceImpl();
        permissionService.setSessionFactory(sessionFactory);
        BasicAuthServiceImpl basicAuthService = new BasicAuthServiceImpl();
        basicAuthService.setSessionFactory(sessionFactory);
        interceptor.setPermissionService(permissionService);
        interceptor.setBasicAuthService(basicAuthService);

        long crm = account("crm");
        account("erp");
        // Only crm gets a permission, naming "events"; erp exists but has none, which the
        // forbidden cases below rely on.
        permissionService.add(crm, "account", "events", "service", null);
    }

    @AfterEach
    void tearDown() {
        sessionFactory.close();
    }

    /**
     * Persists one account in its own committed transaction and returns its generated id, which
     * the permission is keyed to.
     */
    private long account(String login) {
        try (Session s = sessionFactory.openSession()) {
            s.getTransaction().begin();
            BasicAuthAccount account = new BasicAuthAccount();
            account.setLogin(login);
            s.persist(account);
            s.getTransaction().commit();
            return account.getId();
        }
    }

    private static Message request(String path, String login) {
        Message message = new MessageImpl();
        message.put(Message.PATH_INFO, path);
        // A case-insensitive map, as HTTP header names are, so the interceptor finds the user
        // header whatever case it asks for.
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // A null login leaves the header out entirely, modelling an anonymous request.
        if (login != null) headers.put("X-ForwardedUser", List.of(login));
        message.put(Message.PROTOCOL_HEADERS, headers);
        return message;
    }

    @Test
    void onlyAnAccountWithTheServicePermissionPasses() {
        // The service name is found in either path shape: second segment in "/cxf/events", first
        // segment in "/events/subscribe".
        assertDoesNotThrow(() -> interceptor.handleMessage(request("/cxf/events", "crm")));
        assertDoesNotThrow(() -> interceptor.handleMessage(request("/events/subscribe", "crm")));

        // Refused for an existing account without the permission, an unknown login, a missing
        // header, and a permitted account asking for another service ("orders").
        assertThrows(ForbiddenException.class, () -> interceptor.handleMessage(request("/cxf/events", "erp")));
        assertThrows(ForbiddenException.class, () -> interceptor.handleMessage(request("/cxf/events", "nobody")));
        assertThrows(ForbiddenException.class, () -> interceptor.handleMessage(request("/cxf/events", null)));
        assertThrows(ForbiddenException.class, () -> interceptor.handleMessage(request("/orders/subscribe", "crm")));
    }
}
