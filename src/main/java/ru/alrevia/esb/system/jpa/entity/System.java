/*
 * Maps a system row that holds its own fields plus three links: its bundle record, its connectors
 * and the names of ESBs it is exported to. All three links are eager, so they are loaded while the
 * reading session is open. They therefore stay usable on the detached entities that
 * SystemServiceImpl returns. The bundle record and export names are owned and written with the
 * system, while connectors are only read.
 */
package ru.alrevia.esb.system.jpa.entity;

import javax.persistence.*;
import java.util.Date;
import java.util.Set;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import ru.alrevia.esb.system.connector.entity.Connector;
import ru.alrevia.esb.system.management.bundle.jpa.entity.BundleEntity;

/**
 * A registered system (an external application): stored row of a profile.
 */
@Entity
@Table(name = "esb_system")
public class System {

    /**
     * Zero until the row is stored. Permission rows refer to systems by this value.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    /**
     * Unique. SystemServiceImpl.create fills it with a random UUID when it is null or empty, and
     * the lookups by UUID rely on it matching at most one row.
     */
    @Column(unique = true)
    private String uuid;
    /**
     * Unique. BundleManagerImpl builds bundle names such as <name>-profile from it and, for
     * profile bundles, looks the system up by it.
     */
    @Column(unique = true)
    private String name;
    private String description;
    private Date createDate;
    private Date editDate;
    private String createdBy;
    private String editedBy;
    private String version;
    private String type;
    /**
     * SystemServiceImpl splits systems by this field: null or empty origin goes in one list, any
     * other value in the other.
     */
    private String origin;
    private boolean defaultRoute;
    /**
     * Saved and deleted with the system. Replacing it and then merging deletes the previous row
     * through orphanRemoval.
     */
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    private BundleEntity bundleEntity;
    /**
     * Read-only from this side: the systemId column is neither inserted nor updated here, and
     * there is no cascade. Saving a system therefore never changes which connectors it has.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumn(name = "systemId", insertable = false, updatable = false)
    @Fetch(FetchMode.SELECT)
    private Set<Connector> connectors;
    /**
     * Owned by the system: merging it inserts new names, and a name removed from the set is
     * deleted through orphanRemoval.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "system_id")
    @Fetch(FetchMode.SELECT)
    private Set<ExportAllowed> exportAllowed;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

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

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public boolean getDefaultRoute() {
        return defaultRoute;
    }

    public void setDefaultRoute(boolean defaultRoute) {
        this.defaultRoute = defaultRoute;
    }

    public BundleEntity getBundleEntity() {
        return bundleEntity;
    }

    public void setBundleEntity(BundleEntity bundleEntity) {
        this.bundleEntity = bundleEntity;
    }

    public Set<Connector> getConnectors() {
        return connectors;
    }

    public void setConnectors(Set<Connector> connectors) {
        this.connectors = connectors;
    }

    public Set<ExportAllowed> getExportAllowed() {
        return exportAllowed;
    }

    public void setExportAllowed(Set<ExportAllowed> exportAllowed) {
        this.exportAllowed = exportAllowed;
    }

}
