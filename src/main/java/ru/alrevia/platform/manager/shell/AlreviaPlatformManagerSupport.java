package ru.alrevia.platform.manager.shell;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.lifecycle.Reference;

import ru.alrevia.platform.manager.AlreviaPlatformManager;

/**
 * Base for alrevia shell commands; subclasses write their own output in doExecute.
 */
public abstract class AlreviaPlatformManagerSupport implements Action {

    public static final String ALREVIA_SCOPE = "alrevia";

    @Reference
    AlreviaPlatformManager platformManager;

    /**
     * Always returns null, so the command yields no result value.
     */
    public Object execute() throws Exception {
        doExecute();
        return null;
    }

    protected abstract void doExecute();

}
