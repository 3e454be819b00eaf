/*
 * Shared flow for the object lifecycle commands. It turns the -g cluster groups into a target
 * list, lets the subclass run its operation on the object manager, prints the result name, and
 * then explains the outcome. A REQUEST result lists the affected objects and tells the user to run
 * again with -f or -s. BLOCKED lists the operations that must come first, and FAILED prints the
 * message and any failed suboperations.
 */
package ru.alrevia.platform.objects.runtime.shell;

import java.util.Arrays;
import java.util.List;

import org.apache.karaf.shell.api.action.Option;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.support.table.ShellTable;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectManager;

public abstract class ObjectOperationCommand extends RuntimeObjectAwareCommand {

    /**
     * When set, the subclasses choose the forced variant, and this takes precedence over -s if
     * both are given.
     */
    @Option(name = "-f", required = false, description = "Force action on affected objects")
    boolean force;

    /**
     * Selects the soft variant in the subclasses, used only when -f is absent.
     */
    @Option(name = "-s", required = false, description = "Skip action on affected objects")
    boolean soft;

    /**
     * This option may be repeated. When it is absent, the target passed to the subclass is null
     * rather than an empty list.
     */
    @Option(name = "-g", required = false, multiValued = true, description = "Cluster groups to apply action")
    String[] clusterGroups;

    @Reference
    AlreviaRuntimeObjectManager objectManager;

    @Override
    public Object doExecute(AlreviaRuntimeObject alreviaObject) throws Exception {
        List<String> operationTarget = clusterGroups == null ? null : Arrays.asList(clusterGroups);
        AlreviaRuntimeObjectManager.OperationResult result = doTargetExecute(alreviaObject, operationTarget);
        System.out.println("\t -> " + result.getResult().name());
        switch (result.getResult()) {
            case REQUEST:
                outputForRequest(result, alreviaObject);
                break;
            case BLOCKED:
                outputForBlocked(result, alreviaObject);
                break;
            case FAILED:
                outputForFailed(result, alreviaObject);
                break;
            // Any other result prints only its name.
            default:
                break;
        }
        return null;
    }

    /**
     * Implementations choose a manager call by the force and soft flags and return its result.
     * doExecute dereferences that result, so it must not be null.
     */
    protected abstract AlreviaRuntimeObjectManager.OperationResult doTargetExecute(AlreviaRuntimeObject alreviaObject, List<String> target) throws Exception;

    protected void outputForRequest(AlreviaRuntimeObjectManager.OperationResult result, AlreviaRuntimeObject alreviaObject) {
        ShellTable affectedTable = new ShellTable();
        affectedTable.column("Object");
        affectedTable.column("Action");
        // Each affected entry pairs an object key with the action planned for it, and the action
        // is printed by its enum name.
        for (String key : result.getAffected().keySet()) {
            affectedTable.addRow().addContent(key, result.getAffected().get(key).name());
        }
        System.out.println("\nOperation should be applied to the following affected objects:");
        affectedTable.print(System.out);
        String message = "\n".concat("Use\n").concat("\t-f option to apply all operations on affected objects\n").concat("or\n").concat("\t-s option to skip all operations on affected objects\n");
        System.out.println(message);
    }

    protected void outputForBlocked(AlreviaRuntimeObjectManager.OperationResult result, AlreviaRuntimeObject alreviaObject) {
        ShellTable affectedTable = new ShellTable();
        affectedTable.column("Object");
        affectedTable.column("Action");
        for (String key : result.getAffected().keySet()) {
            affectedTable.addRow().addContent(key, result.getAffected().get(key).name());
        }
        System.out.println("\nThe following operations must be applied before invoking the current one:");
        affectedTable.print(System.out);
    }

    protected void outputForFailed(AlreviaRuntimeObjectManager.OperationResult result, AlreviaRuntimeObject alreviaObject) {
        // CommonUtils.isValid decides between "Operation failed with the following message: X" and
        // "Operation failed with no message."
        System.out.println("Operation failed with ".concat((CommonUtils.isValid(result.getMessage()) ? "the following " : "no ")).concat("message").concat((CommonUtils.isValid(result.getMessage()) ? ": ".concat(result.getMessage()) : ".")));
        // The suboperation table is printed only when the affected map is non-empty. The REQUEST
        // and BLOCKED outputs print their table in every case.
        if (!result.getAffected().isEmpty()) {
            ShellTable affectedTable = new ShellTable();
            affectedTable.column("Object");
            affectedTable.column("Action");
            for (String key : result.getAffected().keySet()) {
                affectedTable.addRow().addContent(key, result.getAffected().get(key).name());
            }
            System.out.println("\nThe following suboperations failed:");
            affectedTable.print(System.out);
        }
    }
}
