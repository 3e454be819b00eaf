package ru.alrevia.esb.system.profile.commons;

/**
 * A profile takes requests (Camel exchanges) addressed to a system or a system group.
 */
public interface Profile {

    void send(Object request);
}
