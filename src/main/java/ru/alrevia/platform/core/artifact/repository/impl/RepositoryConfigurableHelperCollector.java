/*
 * Declares a one-method interface through which implementers receive RepositoryConfigurableHelper
 * instances, one per call.
 */
package ru.alrevia.platform.core.artifact.repository.impl;

public interface RepositoryConfigurableHelperCollector {

    public void addConfigurableHelper(RepositoryConfigurableHelper helper);

}
