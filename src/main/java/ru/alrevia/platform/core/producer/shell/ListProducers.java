/*
 * Shell command producer-list: prints one line per producer. Each line holds the producer id, a
 * tab and "::", then its supported types joined by commas, such as ":: a,b" after the id.
 */
package ru.alrevia.platform.core.producer.shell;

import java.util.stream.Collectors;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

import ru.alrevia.platform.core.producer.api.AlreviaProducer;

@Service
@Command(scope = AlreviaProducerServiceSupport.SCOPE, name = "producer-list")
public class ListProducers extends AlreviaProducerServiceSupport implements Action {

    @Override
    public Object execute() throws Exception {
        for (AlreviaProducer p : producerService.getAllProducers()) {
            String types = p.getSupportedTypes().stream().collect(Collectors.joining(","));
            System.out.println(p.getProducerId()+ "\t:: " + types);
        }
        return null;
    }
}
