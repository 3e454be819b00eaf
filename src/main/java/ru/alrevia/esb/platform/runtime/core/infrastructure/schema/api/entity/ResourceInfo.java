/*
 * JPA entity describing one stored resource. The registry queries these rows by name, namespace,
 * path, version or id, and then follows resourceId to the Resource that holds the content. Every
 * column but id has a reference type, so any of them may be null.
 */
package ru.alrevia.esb.platform.runtime.core.infrastructure.schema.api.entity;

import javax.persistence.*;
import java.util.Date;

/**
 * Description of a stored resource: its name under a path (the full name is path + name), namespace
 * and version.
 */
@Entity
@Table(name = "esb_schema_resource_info")
public class ResourceInfo {

    /**
     * Identity column generated on insert; this is the info's own id, not the id of the content
     * row.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    /**
     * Id of the Resource holding the content; a Long so it may be null, and resource lookups skip
     * infos whose resourceId is null.
     */
    private Long resourceId;
    private String name;
    private String namespace;
    private String description;
    private String version;
    /**
     * Boxed so a row can leave it unset (null) rather than false.
     */
    private Boolean convertor;
    private String namespaceOut;
    /**
     * Prefix of the full name: the full-name lookup compares coalesce(path, '') + name, so path
     * "xsd/" and name "a.xsd" give "xsd/a.xsd" and a null path gives just the name; no separator
     * is added between them.
     */
    private String path;
    /**
     * editResourceInfo copies createdBy and createdDate from the stored row, so an edit cannot
     * change them.
     */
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

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Boolean getConvertor() {
        return convertor;
    }

    public void setConvertor(Boolean convertor) {
        this.convertor = convertor;
    }

    public String getNamespaceOut() {
        return namespaceOut;
    }

    public void setNamespaceOut(String namespaceOut) {
        this.namespaceOut = namespaceOut;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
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
