/*
 * Mutable bean describing a profile: its identity, descriptive text, creation and edit data,
 * version, type, status, connectors and a set of strings in exportAllowed. Setters store the given
 * references and getters return them, so Date and collection values are shared with the caller
 * rather than copied. Every field is null until set.
 */
package ru.alrevia.esb.system.management.profile.manager.dto;

import java.util.Date;
import java.util.Set;
import ru.alrevia.esb.system.management.connector.manager.dto.ConnectorDto;

public class ProfileDto {

    private String uuid;
    private String name;
    private String description;
    /**
     * java.util.Date is mutable, so changing the returned object also changes this bean's value,
     * and the same holds for editDate.
     */
    private Date createDate;
    private Date editDate;
    private String createdBy;
    private String editedBy;
    /**
     * Version is free text; neither its format nor any ordering is checked.
     */
    private String version;
    private String type;
    private String status;
    /**
     * ConnectorDto keeps Object's equals and hashCode, so a hash-based set treats two connectors
     * with equal fields as separate entries.
     */
    private Set<ConnectorDto> connectors;
    private Set<String> exportAllowed;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getEditDate() {
        return editDate;
    }

    public void setEditDate(Date editDate) {
        this.editDate = editDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getEditedBy() {
        return editedBy;
    }

    public void setEditedBy(String editedBy) {
        this.editedBy = editedBy;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Set<ConnectorDto> getConnectors() {
        return connectors;
    }

    public void setConnectors(Set<ConnectorDto> connectors) {
        this.connectors = connectors;
    }

    public Set<String> getExportAllowed() {
        return exportAllowed;
    }

    public void setExportAllowed(Set<String> exportAllowed) {
        this.exportAllowed = exportAllowed;
    }

}
