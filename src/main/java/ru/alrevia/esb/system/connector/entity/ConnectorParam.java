/*
 * A named parameter row of a connector. Its link column connector_id is written through
 * Connector's parameter list and is not mapped here.
 */
package ru.alrevia.esb.system.connector.entity;

import javax.persistence.*;

@Entity
@Table(name = "esb_connector_param")
public class ConnectorParam {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    private String name;
    /**
     * Stored in param_value and capped at 4000 characters in the generated schema.
     */
    @Column(name = "param_value", length = 4000)
    private String value;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
