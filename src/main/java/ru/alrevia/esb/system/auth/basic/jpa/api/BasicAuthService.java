package ru.alrevia.esb.system.auth.basic.jpa.api;

import java.util.Optional;

import ru.alrevia.esb.system.auth.basic.jpa.api.entity.BasicAuthAccount;

/**
 * The basic-auth accounts of the systems, by login.
 */
public interface BasicAuthService {

    Optional<BasicAuthAccount> get(String login);
}
