/*
 * JPA entity of table esb_connector. It holds the owning system's id and the template and creator,
 * with its parameter rows and bundle record as owned children. Both associations load eagerly and
 * cascade every operation with orphan removal. Persisting, merging or removing a connector
 * therefore does the same to its params and bundle entity, and dropping a param from the list
 * deletes its row.
 */
package ru.alrevia.esb.system.connector.entity;

import javax.persistence.*;
import java.util.Date;
import java.util.List;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import ru.alrevia.esb.system.management.bundle.jpa.entity.BundleEntity;

/**
 * A connector of a system, deployed as a bundle from a template.
 */
@Entity
@Table(name = "esb_connector")
public class Connector {

    /**
     * Generated by the database on insert; 0 until then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    /**
     * A plain id column, not a relation; the store joins it to System.id in its query.
     */
    private long systemId;
    private String name;
    private String type;
    private String createdBy;
    private String templateName;
    private Date createDate;
    private String version;
    /**
     * The connector_id column lives in esb_connector_param. SELECT fetch reads the params in a
     * second query, and eager loading keeps them usable after the session closes.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "connector_id")
    @Fetch(FetchMode.SELECT)
    private List<ConnectorParam> connectorParams;
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    private BundleEntity bundleEntity;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSystemId() {
        return systemId;
    }

    public void setSystemId(long systemId) {
        this.systemId = systemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<ConnectorParam> getConnectorParams() {
        return connectorParams;
    }

    /**
     * On a managed connector, change the list's contents rather than swapping in a new list, or
     * Hibernate can reject the flush because of orphan removal.
     */
    public void setConnectorParams(List<ConnectorParam> connectorParams) {
        this.connectorParams = connectorParams;
    }

    public BundleEntity getBundleEntity() {
        return bundleEntity;
    }

    public void setBundleEntity(BundleEntity bundleEntity) {
        this.bundleEntity = bundleEntity;
    }

}
