/*
 * Stores one grant: a subject, given by type and textual id, may perform an action on an object,
 * given by type and numeric id. SystemServiceImpl reads these rows with both types set to
 * "system".
 */
package ru.alrevia.esb.system.core.permission.jpa.entity;

import javax.persistence.*;

/**
 * Grants the subject (type and id) an action on the object (type and id).
 */
@Entity
@Table(name = "esb_permission")
public class Permission {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    /**
     * Numeric, and matched directly against System.id.
     */
    private long objectId;
    private String objectType;
    /**
     * Text, unlike objectId: a system subject with id 7 is stored as "7" and is matched through
     * String.valueOf.
     */
    private String subjectId;
    private String subjectType;
    private String action;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectType() {
        return subjectType;
    }

    public void setSubjectType(String subjectType) {
        this.subjectType = subjectType;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

}
