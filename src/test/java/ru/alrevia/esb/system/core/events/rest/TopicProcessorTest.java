/*
 * Wires four Hibernate-backed services, for systems, permissions, subscriptions and topics, on one
 * session factory and exposes them to TopicProcessor through a mocked bundle context. Registering
 * a topic gives the listed system uuids subscribe or publish rights. subscribe checks the
 * subscribe right and keeps one subscription per system and topic. Deleting a topic marks it
 * deleted, and registering the same name later restores it.
 */
package ru.alrevia.esb.system.core.events.rest;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.*;

import java.util.List;
import java.util.Map;

import javax.ws.rs.ForbiddenException;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import ru.alrevia.esb.system.core.events.common.SubscriptionType;
import ru.alrevia.esb.system.core.events.jpa.EventTopicService;
import ru.alrevia.esb.system.core.events.jpa.SystemSubscriptionService;
import ru.alrevia.esb.system.core.events.jpa.entity.SystemSubscription;
import ru.alrevia.esb.system.core.events.jpa.impl.EventTopicServiceImpl;
import ru.alrevia.esb.system.core.events.jpa.impl.SystemSubscriptionServiceImpl;
import ru.alrevia.esb.system.core.events.rest.exception.SubscriptionNotFound;
import ru.alrevia.esb.system.core.events.rest.exception.SystemNotFound;
import ru.alrevia.esb.system.core.events.rest.exception.TopicAlreadyExist;
import ru.alrevia.esb.system.core.events.rest.exception.TopicNotFound;
import ru.alrevia.esb.system.core.events.rest.exception.UnknownSubscriptionType;
import ru.alrevia.esb.system.core.events.rest.response.CreateTopicResponse;
import ru.alrevia.esb.system.core.permission.handler.PermissionCheckerImpl;
import ru.alrevia.esb.system.core.permission.jpa.PermissionService;
import ru.alrevia.esb.system.core.permission.jpa.impl.PermissionServiceImpl;
import ru.alrevia.esb.system.jpa.SystemService;
import ru.alrevia.esb.system.jpa.entity.System;
import ru.alrevia.esb.system.jpa.impl.SystemServiceImpl;

/**
 * Topics, their subscribe/publish permissions and the subscriptions, through TopicProcessor over
 * the Hibernate stores of 019, 021 and 024 on an in-memory H2 database; TopicProcessor finds the
 * stores in a mocked service registry.
 */
class TopicProcessorTest {

    private SessionFactory sessionFactory;
    private MockedStatic<FrameworkUtil> frameworkUtil;
    private SystemServiceImpl systemService;
    private PermissionServiceImpl permissionService;
    /**
     * TopicProcessor gets its stores from the service registry of its own bundle, which setUp
     * mocks through FrameworkUtil.
     */
    private final TopicProcessor processor = new TopicProcessor();
    private System crm;
    private System erp;

    @BeforeEach
    void setUp() {
        // A database named topics with create-drop tables, so each test starts with no systems,
        // topics or permissions.
        sessionFactory = new Configuration().configure()
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:topics")
                .setProperty("hibernate.hbm2ddl.auto", "create-drop")
                .buildSessionFactory();
        systemService = new SystemServiceImpl();
        systemService.setSessionFactory(sessionFactory);
        permissionService = new PermissionServiceImpl();
        permissionService.setSessionFactory(sessionFactory);
        // Subscriptions use the permission service, and topics use both permissions and
        // subscriptions, so all of them are wired before the processor runs.
        SystemSubscriptionServiceImpl subscriptions = new SystemSubscriptionServiceImpl();
        subscriptions.setSessionFactory(sessionFactory);
        subscriptions.setPermissionService(permissionService);
        EventTopicServiceImpl topics = new EventTopicServiceImpl();
        topics.setSessionFactory(sessionFactory);
        topics.setPermissionService(permissionService);
        topics.setSystemSubscriptionService(subscriptions);

        // Keys are interface names, matching the string that getServiceReference receives.
        Map<String, Object> services = Map.of(SystemService.class.getName(), systemService,
                PermissionService.class.getName(), permissionService,
                SystemSubscriptionService.class.getName(), subscriptions,
                EventTopicService.class.getName(), topics);
        BundleContext context = mock(BundleContext.class);
        // Each reference mock keeps the class name it was asked for in its objectClass property.
        // getService below uses that name to pick the service, so an unknown name yields a null
        // service.
        when(context.getServiceReference(anyString())).thenAnswer(i -> {
            ServiceReference<?> reference = mock(ServiceReference.class);
            when(reference.getProperty("objectClass")).thenReturn(i.getArgument(0));
            return reference;
        });
        when(context.getService(any())).thenAnswer(i ->
                services.get((String) ((ServiceReference<?>) i.getArgument(0)).getProperty("objectClass")));
        Bundle bundle = mock(Bundle.class);
        when(bundle.getBundleContext()).thenReturn(context);
        frameworkUtil = mockStatic(FrameworkUtil.class);
        frameworkUtil.when(() -> FrameworkUtil.getBundle(TopicProcessor.class)).thenReturn(bundle);

        crm = system("crm");
        erp = system("erp");
    }

    @AfterEach
    void tearDown() {
        frameworkUtil.close();
        sessionFactory.close();
    }

    /**
     * Creates and saves a system whose uuid is its name plus -uuid, the form the processor calls
     * use; the entity returned carries the database id.
     */
    private System system(String name) {
        System system = new System();
        system.setName(name);
        system.setUuid(name + "-uuid");
        return systemService.create(system);
    }

    @Test
    void subscribeNeedsTheTopicsSubscribePermission() throws Exception {
        // Registration succeeds despite an unknown subscriber uuid, which is reported under
        // systemNotFound instead of failing the call.
        CreateTopicResponse created = processor.registerTopic("admin", "orders", List.of("crm-uuid", "nobody-uuid"), List.of("erp-uuid"));
        assertEquals("Topic created", created.getTitle());
        assertEquals(List.of("nobody-uuid"), created.getSubscriberErrors().get("systemNotFound"));

        SystemSubscription subscription = processor.subscribe("crm-uuid", "orders", "push");
        assertEquals(SubscriptionType.PUSH, subscription.getType());
        // erp may publish but not subscribe
        assertThrows(ForbiddenException.class, () -> processor.subscribe("erp-uuid", "orders", "push"));

        // subscribing again changes the type of the same subscription
        SystemSubscription changed = processor.subscribe("crm-uuid", "orders", "PULL");
        // The id is the same, so a second subscribe updates the type rather than adding a
        // subscription; push and PULL are both accepted, so case does not matter.
        assertEquals(subscription.getId(), changed.getId());
        assertEquals(SubscriptionType.PULL, processor.getExistingSubscription("crm-uuid", "orders").getType());

        processor.unsubscribe("crm-uuid", "orders");
        // Unsubscribing keeps the subscription and marks it deleted, so it can still be fetched.
        assertTrue(processor.getExistingSubscription("crm-uuid", "orders").isDeleted());
    }

    @Test
    void topicLifecycleAndPermissionUpdates() throws Exception {
        processor.registerTopic("admin", "orders", List.of("crm-uuid"), List.of("erp-uuid"));
        // Registering a name that is already live fails, even with no permission lists.
        assertThrows(TopicAlreadyExist.class, () -> processor.registerTopic("admin", "orders", null, null));

        // the subscribers are replaced: crm loses the permission, erp gains it
        processor.updateTopic("admin", "orders", List.of("erp-uuid"), List.of("erp-uuid"));
        // The checker works on numeric ids: the topic id as an int, and the system's database id
        // as a string rather than its uuid, with the object types event-topic and system.
        long topicId = processor.getTopic("orders").getId();
        PermissionCheckerImpl checker = new PermissionCheckerImpl();
        checker.setPermissionService(permissionService);
        assertFalse(checker.check((int) topicId, "event-topic", String.valueOf(crm.getId()), "system", "subscribe"));
        assertTrue(checker.check((int) topicId, "event-topic", String.valueOf(erp.getId()), "system", "subscribe"));

        processor.deleteTopic("orders");
        assertThrows(TopicNotFound.class, () -> processor.subscribe("erp-uuid", "orders", "push"));
        // Registering the name of a deleted topic brings it back with the title Topic restored,
        // and subscribing works again.
        assertEquals("Topic restored", processor.registerTopic("admin", "orders", List.of("erp-uuid"), null).getTitle());
        assertNotNull(processor.subscribe("erp-uuid", "orders", "push"));
    }

    @Test
    void aTopicWithASubscriberCanBeDeleted() throws Exception {
        processor.registerTopic("admin", "orders", List.of("crm-uuid"), null);
        processor.subscribe("crm-uuid", "orders", "push");

        processor.deleteTopic("orders");
        // The topic is marked deleted even though crm still holds a live subscription, and
        // getTopic still returns it.
        assertTrue(processor.getTopic("orders").isDeleted());
    }

    @Test
    void rejectsUnknownTypesSystemsAndSubscriptions() throws Exception {
        processor.registerTopic("admin", "orders", List.of("crm-uuid"), null);

        // Only known type names pass: poll is refused, while push and pull are accepted.
        assertThrows(UnknownSubscriptionType.class, () -> processor.subscribe("crm-uuid", "orders", "poll"));
        assertThrows(SystemNotFound.class, () -> processor.subscribe("nobody-uuid", "orders", "push"));
        // crm holds the permission but never subscribed, so unsubscribe finds no subscription to
        // remove.
        assertThrows(SubscriptionNotFound.class, () -> processor.unsubscribe("crm-uuid", "orders"));
    }
}
