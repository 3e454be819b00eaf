/*
 * Carries a bundle's name, location, type, state and version between BundleManagerImpl and its
 * callers. bundleUrl is the key, because BundleManagerImpl finds the installed bundle only by this
 * location. A dto without it cannot be started, stopped, restored or checked. The two-argument
 * constructor is the one toDto fills.
 */
package ru.alrevia.esb.system.management.bundle.jpa.dto;

public class BundleDto {

    private String bundleName;
    private String bundleUrl;
    private String type;
    private BundleStatus status;
    private String version;

    public String getBundleName() {
        return bundleName;
    }

    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    public void setBundleUrl(String bundleUrl) {
        this.bundleUrl = bundleUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BundleStatus getStatus() {
        return status;
    }

    public void setStatus(BundleStatus status) {
        this.status = status;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public BundleDto() {
    }

    public BundleDto(String bundleName, BundleStatus status) {
        this.bundleName = bundleName;
        this.status = status;
    }

}
