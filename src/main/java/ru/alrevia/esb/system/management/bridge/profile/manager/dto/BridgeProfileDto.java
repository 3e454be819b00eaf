/*
 * Holds the values of a bridge-profile request: the profile's UUID, the other ESB's name, the
 * origin and who created it. It has plain getters and setters with no checks, so any field may be
 * null.
 */
package ru.alrevia.esb.system.management.bridge.profile.manager.dto;

public class BridgeProfileDto {

    private String profileUuid;
    private String esbName;
    private String origin;
    private String createdBy;

    public String getProfileUuid() {
        return profileUuid;
    }

    public void setProfileUuid(String profileUuid) {
        this.profileUuid = profileUuid;
    }

    public String getEsbName() {
        return esbName;
    }

    public void setEsbName(String esbName) {
        this.esbName = esbName;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

}
