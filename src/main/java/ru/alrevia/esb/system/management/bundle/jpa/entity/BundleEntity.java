/*
 * Stored copy of a deployed bundle's data, owned by System's bundleEntity link, which saves it
 * with the system and deletes it when replaced. Unlike BundleDto, status here is free text rather
 * than a BundleStatus, so code moving values between the two must convert names such as ACTIVE.
 */
package ru.alrevia.esb.system.management.bundle.jpa.entity;

import javax.persistence.*;

/**
 * Stored state of a bundle deployed for a system or a connector.
 */
@Entity
@Table(name = "esb_bundle")
public class BundleEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    private String name;
    private String url;
    private String type;
    private String status;
    private String version;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
