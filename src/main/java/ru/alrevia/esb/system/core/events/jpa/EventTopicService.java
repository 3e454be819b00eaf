/*
 * Lookups come in pairs: a get form returning the entity and a fetch form returning Optional, by
 * id, by name, or by name and deleted flag. The add and update methods take either a whole entity
 * or just the fields plus the acting user's name.
 */
package ru.alrevia.esb.system.core.events.jpa;

import java.util.List;
import java.util.Optional;

import ru.alrevia.esb.system.core.events.jpa.entity.EventTopic;

/**
 * Store of the event topics; a deleted topic is kept, marked, until clean removes it.
 */
public interface EventTopicService {

    List<EventTopic> list();

    List<EventTopic> listByDeleted(boolean deleted);

    EventTopic get(long id);

    Optional<EventTopic> fetch(long id);

    EventTopic getByName(String name);

    Optional<EventTopic> fetchByName(String name);

    EventTopic getByNameAndDeleted(String name, boolean deleted);

    Optional<EventTopic> fetchByNameAndDeleted(String name, boolean deleted);

    EventTopic add(EventTopic eventTopic);

    EventTopic add(String name, String createdBy);

    EventTopic update(EventTopic eventTopic);

    EventTopic update(long id, String name, String editedBy);

    void remove(EventTopic eventTopic);

    void remove(long id);

    void markAsDeleted(long id, boolean deleted);

    int clean();
}
