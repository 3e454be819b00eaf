/*
 * Stores which system subscribes to which event topic and how, as one row of
 * esb_system_subscription. Both ends are loaded eagerly with the row. The class has only plain
 * getters and setters, and nothing here checks the fields.
 */
package ru.alrevia.esb.system.core.events.jpa.entity;

import javax.persistence.*;
import ru.alrevia.esb.system.core.events.common.SubscriptionType;

/**
 * A system's subscription to an event topic.
 */
@Entity
@Table(name = "esb_system_subscription")
public class SystemSubscription {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    /**
     * Eager, so the system and the topic are loaded along with the subscription.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    private ru.alrevia.esb.system.jpa.entity.System system;
    @ManyToOne(fetch = FetchType.EAGER)
    private EventTopic eventTopic;
    /**
     * Stored as the constant's name, so renaming a SubscriptionType constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private SubscriptionType type;
    /**
     * A column of its own: setting it changes the row but does not remove it.
     */
    private boolean deleted;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ru.alrevia.esb.system.jpa.entity.System getSystem() {
        return system;
    }

    public void setSystem(ru.alrevia.esb.system.jpa.entity.System system) {
        this.system = system;
    }

    public EventTopic getEventTopic() {
        return eventTopic;
    }

    public void setEventTopic(EventTopic eventTopic) {
        this.eventTopic = eventTopic;
    }

    public SubscriptionType getType() {
        return type;
    }

    public void setType(SubscriptionType type) {
        this.type = type;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

}
