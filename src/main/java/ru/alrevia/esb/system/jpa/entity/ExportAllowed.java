/*
 * One row per ESB name that a system may be exported to. The row is owned by System's
 * exportAllowed set through the system_id join column and is deleted when it is removed from that
 * set.
 */
package ru.alrevia.esb.system.jpa.entity;

import javax.persistence.*;

/**
 * Name of another ESB a system is exported to.
 */
@Entity
@Table(name = "esb_system_export_allowed")
public class ExportAllowed {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    private String name;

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

}
