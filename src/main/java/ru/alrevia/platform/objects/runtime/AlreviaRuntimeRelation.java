package ru.alrevia.platform.objects.runtime;

import ru.alrevia.platform.base.objects.AlreviaObject;

/**
 * A relation between two runtime objects.
 */
public interface AlreviaRuntimeRelation extends AlreviaObject.RelationDescriptor {

    AlreviaRuntimeObject getSource();

    AlreviaRuntimeObject getTarget();

    /**
     * The main side: the source of a subordinating relation (the owner), the target of any other
     * (what the source depends on or uses).
     */
    default AlreviaRuntimeObject getMain() {
        return isSubordinating() ? getSource() : getTarget();
    }

    /**
     * The other side of {@link #getMain()}.
     */
    default AlreviaRuntimeObject getDependent() {
        return isSubordinating() ? getTarget() : getSource();
    }
}
