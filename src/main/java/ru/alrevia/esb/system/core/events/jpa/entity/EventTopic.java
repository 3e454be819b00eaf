/*
 * JPA entity of table esb_event_topic: a topic name, who created and last edited it and when, and
 * a deleted flag for the soft delete.
 */
package ru.alrevia.esb.system.core.events.jpa.entity;

import javax.persistence.*;
import java.util.Date;

/**
 * An event topic that systems publish to and subscribe to.
 */
@Entity
@Table(name = "esb_event_topic")
public class EventTopic {

    /**
     * Generated by the database on insert; 0 until persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    /**
     * No uniqueness is declared in this mapping.
     */
    private String name;
    private Date createDate;
    private String createdBy;
    private Date editDate;
    private String editedBy;
    /**
     * Defaults to false, so a new topic is live; it matches the deleted argument of the service's
     * by-deleted queries.
     */
    private boolean deleted;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getEditDate() {
        return editDate;
    }

    public void setEditDate(Date editDate) {
        this.editDate = editDate;
    }

    public String getEditedBy() {
        return editedBy;
    }

    public void setEditedBy(String editedBy) {
        this.editedBy = editedBy;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

}
