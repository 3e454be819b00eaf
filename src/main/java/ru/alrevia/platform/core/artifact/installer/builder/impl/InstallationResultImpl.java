/*
 * Mutable, chainable outcome record in which each setter returns this, so a helper can fill
 * status, message, error, object, named properties and nested results in one chain. Success
 * depends only on the status: INSTALLED or UNINSTALLED count as success, NONE and FAILED do not.
 * Setting an error or a message leaves the status as it was.
 */
package ru.alrevia.platform.core.artifact.installer.builder.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.alrevia.platform.core.artifact.installer.builder.InstallationResult;

/**
 * Fluent result of an install or uninstall. It starts unsuccessful until installed() or
 * uninstalled() marks it.
 */
public class InstallationResultImpl implements InstallationResult {

    /**
     * NONE is the starting state. The last status setter called wins, so failed() after
     * installed() turns a success into a failure.
     */
    public enum Status { NONE, INSTALLED, UNINSTALLED, FAILED }

    protected Status status = Status.NONE;
    protected String message;
    protected Exception error;
    protected Object object;
    /**
     * Not part of InstallationResult, so callers need this type to read them, for example the
     * artifact property set by ExtendedTypedInstallerImpl.
     */
    protected final Map<String, Object> properties = new HashMap<>();
    protected final List<InstallationResult> subResults = new ArrayList<>();

    public static InstallationResultImpl create() {
        return new InstallationResultImpl();
    }

    public InstallationResultImpl installed() {
        status = Status.INSTALLED;
        return this;
    }

    public InstallationResultImpl uninstalled() {
        status = Status.UNINSTALLED;
        return this;
    }

    public InstallationResultImpl failed() {
        status = Status.FAILED;
        return this;
    }

    /**
     * Sets the message first and then the FAILED status, overwriting any earlier message.
     */
    public InstallationResultImpl failed(String message) {
        this.message = message;
        return failed();
    }

    /**
     * Records the exception only; a result already marked installed still counts as successful.
     */
    public InstallationResultImpl error(Exception error) {
        this.error = error;
        return this;
    }

    public InstallationResultImpl message(String message) {
        this.message = message;
        return this;
    }

    /**
     * Accepts only a String, although getObject returns Object.
     */
    public InstallationResultImpl object(String object) {
        this.object = object;
        return this;
    }

    public InstallationResultImpl property(String name, Object value) {
        properties.put(name, value);
        return this;
    }

    /**
     * Sub-results do not affect this result's isSuccessful().
     */
    public InstallationResultImpl subResult(InstallationResultImpl subResult) {
        subResults.add(subResult);
        return this;
    }

    public Status getStatus() {
        return status;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public boolean isSuccessful() {
        return status == Status.INSTALLED || status == Status.UNINSTALLED;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Exception getError() {
        return error;
    }

    @Override
    public Object getObject() {
        return object;
    }

    @Override
    public List<InstallationResult> getSubResults() {
        // The live list is returned, so additions made through it change this result.
        return subResults;
    }
}
