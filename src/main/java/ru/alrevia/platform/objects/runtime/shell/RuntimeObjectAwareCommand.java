package ru.alrevia.platform.objects.runtime.shell;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;

import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

/**
 * Base for commands whose first argument is an object full id ("id:type"); it resolves the
 * object once and hands it to subclasses.
 */
public abstract class RuntimeObjectAwareCommand extends AlreviaRuntimeObjectServiceSupport implements Action {

    @Argument(index = 0, required = true, name = "objectFullId", description = "Object full id (id:type)")
    String objectFullId;

    /**
     * An unknown id fails with IllegalArgumentException before doExecute runs.
     */
    @Override
    public Object execute() throws Exception {
        AlreviaRuntimeObject object = objectService.getRuntimeObject(objectFullId);
        if (object == null) throw new IllegalArgumentException("Object [" + objectFullId + "] not found");
        return doExecute(object);
    }

    public abstract Object doExecute(AlreviaRuntimeObject alreviaObject) throws Exception;
}
