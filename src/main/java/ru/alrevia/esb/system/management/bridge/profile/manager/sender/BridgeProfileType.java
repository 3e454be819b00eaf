/*
 * Body of a bridge-profile command: BridgeProfileSenderImpl turns it into JSON with Gson, and each
 * field name becomes a key. Renaming a field therefore changes what the other ESB receives. Fields
 * left null are left out of the JSON under Gson's default settings. Most fields match fields of
 * System. Status has no counterpart there, and SystemServiceImpl's field-by-field saveOrUpdate
 * drops any status it is given.
 */
package ru.alrevia.esb.system.management.bridge.profile.manager.sender;

public class BridgeProfileType {

    private String profileName;
    private String status;
    private String uuid;
    private String createdBy;
    private String editedBy;
    private String description;
    private String version;
    private String origin;

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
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

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

}
