package ru.alrevia.esb.system.auth.basic.jpa.api.entity;

import javax.persistence.*;

/**
 * A basic-auth account; permissions name it as subject type "account" by its id.
 */
@Entity
@Table(name = "esb_basic_auth_account")
public class BasicAuthAccount {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    @Column(unique = true)
    private String login;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

}
