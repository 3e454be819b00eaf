/*
 * Service through which Immutables holders hand over their pid and values.
 */
package ru.alrevia.platform.base.config;

/**
 * Collects Immutables objects
 */
public interface ImmutablesCollector {

    public void add(Immutables immutables);

}
