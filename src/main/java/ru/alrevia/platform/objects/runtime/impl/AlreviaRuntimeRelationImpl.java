/*
 * Presents a platform object's relation as a runtime relation. Group, name, scope and type pass
 * straight through to the wrapped relation, while source and target are resolved to runtime
 * objects through the service's static instance.
 */
package ru.alrevia.platform.objects.runtime.impl;

import ru.alrevia.platform.base.objects.AlreviaObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeRelation;

public class AlreviaRuntimeRelationImpl implements AlreviaRuntimeRelation {

    AlreviaObject.Relation wrappedRelation;

    public AlreviaRuntimeRelationImpl(AlreviaObject.Relation wrappedRelation) {
        this.wrappedRelation = wrappedRelation;
    }

    public String getGroup() {
        return wrappedRelation.getGroup();
    }

    public String getName() {
        return wrappedRelation.getName();
    }

    public AlreviaObject.OBJECT_RELATION_SCOPE getScope() {
        return wrappedRelation.getScope();
    }

    @Override
    public AlreviaObject.OBJECT_RELATION getType() {
        return wrappedRelation.getType();
    }

    @Override
    public AlreviaRuntimeObject getSource() {
        // Resolution happens on each call, so the result follows the current storage. It is null
        // when the end object is not stored, and the call requires the service to have been
        // activated.
        return AlreviaRuntimeObjectServiceImpl.getInstance().getRuntimeObject(wrappedRelation.getSource());
    }

    @Override
    public AlreviaRuntimeObject getTarget() {
        return AlreviaRuntimeObjectServiceImpl.getInstance().getRuntimeObject(wrappedRelation.getTarget());
    }
}
