/*
 * Mutable bean carrying one connector's name, template name, system uuid, type, creator, status
 * and string parameters. It performs no validation, and each field stays null until its setter
 * runs.
 */
package ru.alrevia.esb.system.management.connector.manager.dto;

import java.util.Map;

public class ConnectorDto {

    private String name;
    private String templateName;
    /**
     * Held as a plain string; the uuid format is never checked.
     */
    private String systemUuid;
    private String type;
    private String createdBy;
    private String status;
    /**
     * The setter and getter share this map reference, so edits made through either one show in the
     * bean. It is null until set, not an empty map.
     */
    private Map<String, String> connectorParams;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getSystemUuid() {
        return systemUuid;
    }

    public void setSystemUuid(String systemUuid) {
        this.systemUuid = systemUuid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Map<String, String> getConnectorParams() {
        return connectorParams;
    }

    public void setConnectorParams(Map<String, String> connectorParams) {
        this.connectorParams = connectorParams;
    }

}
