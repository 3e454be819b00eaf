/*
 * Shell command that uninstalls a runtime object through the object manager;
 * ObjectOperationCommand reports the outcome.
 */
package ru.alrevia.platform.objects.runtime.shell;

import java.util.List;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectManager;

@Service
@Command(name = "object-uninstall", scope = AlreviaRuntimeObjectServiceSupport.OBJECTS_SCOPE, description = "Uninstall object")
public class ObjectUninstall extends ObjectOperationCommand {

    @Override
    protected AlreviaRuntimeObjectManager.OperationResult doTargetExecute(AlreviaRuntimeObject c, List<String> target) throws Exception {
        AlreviaRuntimeObjectManager.OperationResult res;

        // A forced uninstall wins over a soft one when both flags are given, and the plain
        // uninstall runs only when neither is set. Each call receives the full id and the cluster
        // group target, which is null if -g was not used.
        if (force) {
            res = objectManager.uninstallForced(c.getObjectFullId(), target);
        } else if (soft) {
            res = objectManager.uninstallSoft(c.getObjectFullId(), target);
        } else {
            res = objectManager.uninstall(c.getObjectFullId(), target);
        }
        return res;
    }
}
