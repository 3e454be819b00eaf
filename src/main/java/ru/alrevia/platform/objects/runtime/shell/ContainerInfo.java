/*
 * Prints a text report for one container: its identity fields, the full ids of the objects it
 * holds, and its four relation lists (parents, dependencies, children, dependents). Each relation
 * list is formatted by RuntimeObjectShellUtils with one tab-indented entry per line.
 */
package ru.alrevia.platform.objects.runtime.shell;

import java.util.stream.Collectors;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectContainer;

@Service
@Command(name = "container-info", scope = AlreviaRuntimeObjectServiceSupport.OBJECTS_SCOPE, description = "Get container info")
public class ContainerInfo extends ContainerAwareCommand implements Action {

    @Override
    protected Object doExecute(AlreviaRuntimeObjectContainer c) {
        // Each object id gets its own newline-and-tab prefix and the pieces are joined with no
        // separator, so an empty object list leaves the OBJECTS label with nothing after it. The
        // header repeats the name typed as the argument, not c.getName().
        String message = "Container Info for ".concat(containerName).concat("\n----------------------------------------").concat("\nID: ".concat(c.getId())).concat("\nTYPE: ".concat(c.getType())).concat("\nNAME: ".concat(c.getName())).concat("\nURL: ".concat(c.getUrl())).concat("\nVERSION: ".concat(c.getVersion().toString())).concat("\nOBJECTS: ".concat(c.getObjects().stream().map(obj -> "\n\t"+obj.getObjectFullId()).collect(Collectors.joining())))
        .concat("\nPARENT CONTAINERS: ".concat(RuntimeObjectShellUtils.getContainerListPrintString(c.getParentContainers(), "\n\t"))).concat("\nDEPENDENCIES: ".concat(RuntimeObjectShellUtils.getContainerListPrintString(c.getDependencies(), "\n\t"))).concat("\nCHILD CONTAINERS: ".concat(RuntimeObjectShellUtils.getContainerListPrintString(c.getChildContainers(), "\n\t"))).concat("\nDEPENDENTS: ".concat(RuntimeObjectShellUtils.getContainerListPrintString(c.getDependent(), "\n\t")))

        ;
        System.out.println(message);
        return null;
    }


}
