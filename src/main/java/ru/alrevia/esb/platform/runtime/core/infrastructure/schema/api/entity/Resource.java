/*
 * JPA entity for the content of a stored document; name, path, namespace and version live in a
 * separate ResourceInfo row, and the registry finds this row through that info's resourceId.
 */
package ru.alrevia.esb.platform.runtime.core.infrastructure.schema.api.entity;

import javax.persistence.*;
import java.util.Date;

/**
 * A stored schema or XSL document.
 */
@Entity
@Table(name = "esb_schema_resource")
public class Resource {

    /**
     * Identity column filled by the database on insert, so it is 0 on a new object until persist;
     * loadResource returns the value it gets.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    /**
     * Raw bytes of the document mapped as a large object; no charset is stored with them.
     */
    @Lob
    private byte[] resourceValue;
    private String createdBy;
    private Date createdDate;
    private String editedBy;
    private Date editedDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public byte[] getResourceValue() {
        return resourceValue;
    }

    public void setResourceValue(byte[] resourceValue) {
        this.resourceValue = resourceValue;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getEditedBy() {
        return editedBy;
    }

    public void setEditedBy(String editedBy) {
        this.editedBy = editedBy;
    }

    public Date getEditedDate() {
        return editedDate;
    }

    public void setEditedDate(Date editedDate) {
        this.editedDate = editedDate;
    }

}
