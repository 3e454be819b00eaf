/*
 * Shell command factory-find: parses the argument as an OSGi filter and asks the producer service
 * for the factories that match it. The matches are sorted by id, ignoring case, and printed as an
 * Id/Type table. Unlike the single-factory commands, it resolves no factory first and searches
 * through the service directly.
 */
package ru.alrevia.platform.core.producer.shell;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

import ru.alrevia.platform.base.objects.factory.AlreviaFactory;
import ru.alrevia.platform.base.support.karaf.shell.ShellTableExt;

@Service
@Command(scope = AlreviaProducerServiceSupport.SCOPE, name = "factory-find")
public class FindFactories extends AlreviaProducerServiceSupport implements Action {

    @Argument(index = 0, required = true)
    String filter;

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Object execute() throws Exception {
        Filter osgiFilter = null;
        // A malformed filter prints the syntax error and its stack trace to stderr and ends the
        // command without printing a table.
        try {
            osgiFilter = FrameworkUtil.createFilter(filter);
        } catch (InvalidSyntaxException e) {
            System.err.println("Invalid filter:");
            e.printStackTrace(System.err);
            return null;
        }

        List<AlreviaFactory> factories = producerService.findFactories(osgiFilter)
                .stream()
                .sorted(new Comparator<AlreviaFactory>() {
                    @Override
                    public int compare(AlreviaFactory o1, AlreviaFactory o2) {
                        // Case-insensitive ordering: ids Beta, alpha and Gamma print as alpha,
                        // Beta, Gamma.
                        return o1.getId().compareToIgnoreCase(o2.getId());
                    }
                })
                .collect(Collectors.toList());

        ShellTableExt table = new ShellTableExt();
        table.column("Id");
        table.column("Type");
        for (AlreviaFactory f : factories) {
            table.addRow().addContent(
                    f.getId(), f.getType());
        }
        table.print(System.out);
        return null;
    }


}
