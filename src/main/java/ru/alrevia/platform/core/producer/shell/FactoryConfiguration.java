/*
 * Shell command factory-configuration: prints the JSON configuration of the factory resolved by
 * the base class.
 */
package ru.alrevia.platform.core.producer.shell;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Service
@Command(scope = AlreviaProducerServiceSupport.SCOPE, name = "factory-configuration")
public class FactoryConfiguration extends FactoryAwareCommand {

    @Override
    protected Object doExecute() throws Exception {
        // Safe to dereference, because the base class returns before doExecute when the lookup
        // fails.
        System.out.println(alreviaFactory.getJsonConfiguration());
        return null;
    }

}
