/*
 * Contract for subscriptions linking a system to an event topic with a SubscriptionType.
 * Subscriptions are queried by system, topic, type or pairs of these, and are soft-deleted by flag
 * one at a time or per topic. Both add forms throw the checked IllegalAccessException, so callers
 * must handle it.
 */
package ru.alrevia.esb.system.core.events.jpa;

import java.util.List;

import org.hibernate.Session;

import ru.alrevia.esb.system.core.events.common.SubscriptionType;
import ru.alrevia.esb.system.core.events.jpa.entity.EventTopic;
import ru.alrevia.esb.system.core.events.jpa.entity.SystemSubscription;

/**
 * Store of the systems' subscriptions to event topics; the Session forms run in the caller's
 * transaction.
 */
public interface SystemSubscriptionService {

    List<SystemSubscription> list();

    List<SystemSubscription> listByDeleted(boolean deleted);

    SystemSubscription get(long id);

    List<SystemSubscription> getBySystem(long systemId);

    SystemSubscription getBySystemAndTopic(long systemId, long eventTopicId);

    List<SystemSubscription> getByTopic(long eventTopicId);

    List<SystemSubscription> getByTopicAndType(long eventTopicId, SubscriptionType type);

    List<SystemSubscription> getByType(SubscriptionType type);

    SystemSubscription add(SystemSubscription systemSubscription) throws IllegalAccessException;

    /**
     * Written fully qualified because a bare System would mean java.lang.System in this file.
     */
    SystemSubscription add(ru.alrevia.esb.system.jpa.entity.System system, EventTopic eventTopic, SubscriptionType type)
            throws IllegalAccessException;

    SystemSubscription update(SystemSubscription systemSubscription);

    void remove(long id);

    void removeByTopic(long eventTopicId);

    void removeByTopic(Session session, long eventTopicId);

    void markAsDeleted(long id, boolean deleted);

    void markAsDeletedByTopic(long eventTopicId, boolean deleted);

    void markAsDeletedByTopic(Session session, long eventTopicId, boolean deleted);
}
