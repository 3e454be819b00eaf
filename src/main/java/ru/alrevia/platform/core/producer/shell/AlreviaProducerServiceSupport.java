/*
 * Base for the producer shell commands: holds the shared command scope name and the producer
 * service that the Karaf shell injects.
 */
package ru.alrevia.platform.core.producer.shell;

import org.apache.karaf.shell.api.action.lifecycle.Reference;

import ru.alrevia.platform.core.producer.api.AlreviaProducerService;

public class AlreviaProducerServiceSupport {

    /**
     * Scope to use in commands
     */
    public static final String SCOPE = "producer";

    /**
     * Injected before execute runs; subclasses read it directly to reach producers and factories.
     */
    @Reference
    AlreviaProducerService producerService;

}
