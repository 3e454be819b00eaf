/*
 * Builds and prints a full report for one runtime object: identity, container, bundle, colocated
 * objects, parent, child and dependency relations, deployment mode, resources and attributes. The
 * text sections are joined into one string first. The resource and attribute tables are then
 * rendered into in-memory streams and appended, so the whole report goes out in a single println.
 * Relation lists and the container line come from RuntimeObjectShellUtils, and deployment details
 * come from the object service's cluster info.
 */
package ru.alrevia.platform.objects.runtime.shell;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;

import ru.alrevia.platform.base.support.JSONUtils;
import ru.alrevia.platform.base.support.karaf.shell.ShellTableExt;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectClusterInfo;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectContainer;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectResource;

@Service
@Command(name = "object-info", scope = AlreviaRuntimeObjectServiceSupport.OBJECTS_SCOPE, description = "Get object info")
public class ObjectInfo extends RuntimeObjectAwareCommand {

    @Override
    public Object doExecute(AlreviaRuntimeObject alreviaObject) throws Exception {
        AlreviaRuntimeObjectContainer container = alreviaObject.getContainer();
        // Cluster info is looked up by full id and may be null. Both the DEPLOYMENT and CLUSTER
        // GROUPS sections treat null the same as a local object.
        AlreviaRuntimeObjectClusterInfo clusterInfo = objectService.getClusterInfo(alreviaObject.getObjectFullId());
        // Colocated objects are the container's objects minus this one, compared by full id.
        // Dependencies and dependents combine dependency and use relations through the helper
        // methods, while parents and children come from the subordination relations. For a
        // non-local object in groups A and B, CLUSTER GROUPS reads "A, B"; for a local object or
        // missing info it is empty.
        String message = "Object Info for ".concat(alreviaObject.getObjectFullId()).concat("\n----------------------------------------").concat("\nID: ".concat(alreviaObject.getId())).concat("\nTYPE: ".concat(alreviaObject.getType())).concat("\nFULL ID: ".concat(alreviaObject.getObjectFullId())).concat("\nFACTORY ID: ".concat(alreviaObject.getFactoryId())).concat("\nCONTAINER: ".concat(RuntimeObjectShellUtils.getContainerPrintString(container))).concat("\nBUNDLE ID: ".concat("" + alreviaObject.getBundleInfo().getBundleId())).concat("\nCOLOCATED WITH OBJECTS: ".concat(container.getObjects().stream().filter(obj -> (!obj.getObjectFullId().equals(alreviaObject.getObjectFullId()))).map(obj -> "\n\t" + obj.getObjectFullId()).collect(Collectors.joining()))).concat("\nPARENT OBJECTS: ".concat(RuntimeObjectShellUtils.getRelationListMainPrintString(alreviaObject.getIncomingSubordRelations(), "\n\t"))).concat("\nDEPENDENCIES: ".concat(RuntimeObjectShellUtils.getRelationListMainPrintString(RuntimeObjectShellUtils.getObjectDependenciesAndUses(alreviaObject), "\n\t"))).concat("\nCHILD OBJECTS: ".concat(RuntimeObjectShellUtils.getRelationListDependentPrintString(alreviaObject.getSubordRelations(), "\n\t"))).concat("\nDEPENDENTS: ".concat(RuntimeObjectShellUtils.getRelationListDependentPrintString(RuntimeObjectShellUtils.getObjectIncomingDependenciesAndUses(alreviaObject), "\n\t"))).concat("\nDEPLOYMENT: ".concat(((clusterInfo != null && !clusterInfo.isLocal()) ? "cluster" : "local"))).concat("\nCLUSTER GROUPS: ".concat(((clusterInfo != null && !clusterInfo.isLocal()) ? clusterInfo.getGroups().stream().map(g -> g.getGroupString()).collect(Collectors.joining(", ")) : "")));
        ShellTable t = new ShellTable();
        t.column("Scope");
        t.column("Exists");
        t.column("Url");
        // Exists shows a star only when a resource object is present and reports that it exists,
        // so a missing resource object and a non-existent one both show a blank cell.
        for (AlreviaRuntimeObjectResource er : alreviaObject.getResources()) t.addRow().addContent(er.getScope().name(), (er.getResource() == null ? "" : ((er.getResource().exists() ? "*" : ""))), er.getResourceUrl());
        // The table is printed into a byte buffer instead of System.out, so its text can sit after
        // the RESOURCES label inside the same message.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();PrintStream ps = new PrintStream(baos)) {
            t.print(ps);
            message = message.concat("\nRESOURCES: \n").concat(baos.toString());
        }
        // attributes
        ShellTableExt tp = new ShellTableExt();
        tp.column("Attribute");
        // The value column is limited to 70 characters wide.
        tp.column("Value").maxSize(70);
        for (Map.Entry<String, Object> entry : alreviaObject.getAllAttributes().entrySet()) {
            String toOutput = "";
            if (entry.getValue() != null) {
                // A list prints one element per line, with null elements as empty strings; for
                // example, [a, null, b] becomes three lines: a, an empty line, b. A map is
                // rendered as JSON through the shared Gson instance, any other value uses
                // toString, and a null value leaves the cell empty.
                if (entry.getValue() instanceof List) {
                    toOutput = ((List) entry.getValue()).stream().map(v -> (v == null ? "" : v.toString())).collect(Collectors.joining("\n")).toString();
                }else if (entry.getValue() instanceof Map){
                    toOutput = JSONUtils.GSON.toJsonTree((Map)entry.getValue()).toString();
                }
                else {
                    toOutput = entry.getValue().toString();
                }
            }
            tp.addRow().addContent(entry.getKey(), toOutput);
        }
        // This uses the same buffering as the resource table, so the attributes come last in the
        // message.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();PrintStream ps = new PrintStream(baos)) {
            tp.print(ps);
            message = message.concat("\nATTRIBUTES: \n").concat(baos.toString());
        }
        System.out.println(message);
        return null;
    }
}
