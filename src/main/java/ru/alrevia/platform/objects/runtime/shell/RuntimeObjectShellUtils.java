package ru.alrevia.platform.objects.runtime.shell;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.alrevia.platform.base.objects.AlreviaObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectContainer;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeRelation;

/**
 * Text forms of containers and relations for the objects: commands. Each list item is preceded by
 * the separator.
 */
public class RuntimeObjectShellUtils {

    /**
     * "name [id]"; a container without id (the one of ghost objects) gives "".
     */
    public static String getContainerPrintString(AlreviaRuntimeObjectContainer container) {
        if (container == null || container.getId() == null) return "";
        return container.getName() + " [" + container.getId() + "]";
    }

    public static String getContainerListPrintString(List<AlreviaRuntimeObjectContainer> containers, String separator) {
        return containers.stream().map(c -> separator + getContainerPrintString(c)).collect(Collectors.joining());
    }

    /**
     * Each relation as "fullId (TYPE)" of its main side.
     */
    public static String getRelationListMainPrintString(List<AlreviaRuntimeRelation> relations, String separator) {
        return getRelationListPrintString(relations, separator, AlreviaRuntimeRelation::getMain);
    }

    /**
     * Each relation as "fullId (TYPE)" of its dependent side.
     */
    public static String getRelationListDependentPrintString(List<AlreviaRuntimeRelation> relations, String separator) {
        return getRelationListPrintString(relations, separator, AlreviaRuntimeRelation::getDependent);
    }

    protected static String getRelationListPrintString(List<AlreviaRuntimeRelation> relations, String separator, Function<AlreviaRuntimeRelation, AlreviaRuntimeObject> side) {
        return relations.stream().map(r -> {
            AlreviaRuntimeObject object = side.apply(r);
            return separator + (object == null ? "?" : object.getObjectFullId()) + " (" + r.getType() + ")";
        }).collect(Collectors.joining());
    }

    /**
     * Outgoing DEPENDENCY and USE relations.
     */
    public static List<AlreviaRuntimeRelation> getObjectDependenciesAndUses(AlreviaRuntimeObject object) {
        List<AlreviaRuntimeRelation> result = object.getRelations(AlreviaObject.OBJECT_RELATION.DEPENDENCY);
        result.addAll(object.getRelations(AlreviaObject.OBJECT_RELATION.USE));
        return result;
    }

    /**
     * Incoming DEPENDENCY and USE relations.
     */
    public static List<AlreviaRuntimeRelation> getObjectIncomingDependenciesAndUses(AlreviaRuntimeObject object) {
        List<AlreviaRuntimeRelation> result = object.getIncomingRelations(AlreviaObject.OBJECT_RELATION.DEPENDENCY);
        result.addAll(object.getIncomingRelations(AlreviaObject.OBJECT_RELATION.USE));
        return result;
    }
}
