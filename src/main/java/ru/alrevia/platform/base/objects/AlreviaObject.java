/*
 * Describes a platform object identified by id plus type. It carries display and ownership data,
 * its source bundle, configuration text, status flags, and relations in both directions. Nested
 * interfaces hold string constants for manifest headers, field names, runtime type names, scopes
 * and capability attributes. The enums list relation kinds and relation scopes.
 */
package ru.alrevia.platform.base.objects;

import java.util.List;

public interface AlreviaObject {

    interface HEADERS {
        String ALREVIA_GENERATED = "Alrevia-Generated";
        String MAIN_OBJECT = "Alrevia-Main-Object";
        /**
         * The service implementation tracks only bundles whose manifest carries this header.
         */
        String GENERATED_OBJECTS = "Alrevia-Generated-Object";

        String GENERATED_OBJECTS_CONFIG = "Alrevia-Generated-Object-Configuration";
    }

    interface FIELDS {
        String FACTORY_ID = "factoryId";
        String SCOPE = "scope";
        String OBJECT_ID = "objectId";
        String OBJECT_TYPE = "type";
        String IS_REF = "isRef";
        String IS_BACK_REF = "isBackRef";
        String IS_REF_BY_VALUE_ONLY = "isRefByValueOnly";
        String REF_FIELD = "refField";
        String DEFAULT_VALUE = "defaultValue";
        String PROPERTIES = "properties";

        String FIELDS_TO_PUBLISH = "##publish";
    }

    interface OBJECT_TYPES {
        String ALREVIA_RUNTIME_TYPE_PREFIX = "alrevia.runtime.";

        String PROFILE = ALREVIA_RUNTIME_TYPE_PREFIX + "profile";
        String CONNECTOR = ALREVIA_RUNTIME_TYPE_PREFIX + "connector";
        String CONNECTION = ALREVIA_RUNTIME_TYPE_PREFIX + "connection";
        String DEFAULT_ROUTE = ALREVIA_RUNTIME_TYPE_PREFIX + "default-route";

        /**
         * A null type gives false. Example: "alrevia.runtime.profile" gives true.
         */
        static boolean isRuntimeType(String typeName) {
            return  typeName!=null && typeName.startsWith(ALREVIA_RUNTIME_TYPE_PREFIX);
        }
    }

    enum OBJECT_RELATION {
        ASSOCIATION,
        AGGREGATION,
        COMPOSITION,
        DEPENDENCY, USE
    }

    interface OBJECT_SCOPE {
        String PRIVATE = "private";
        String PROTECTED = "protected";
        String PUBLIC = "public";
    }

    enum OBJECT_RELATION_SCOPE {
        RUNTIME, DESIGN
    }

    interface RelationDescriptor {

        OBJECT_RELATION getType();

        String getName();

        String getGroup();

        OBJECT_RELATION_SCOPE getScope();

        /**
         * True only for AGGREGATION and COMPOSITION; the other three kinds and a null type give
         * false, because equals is called on the constant.
         */
        default boolean isSubordinating() {
            return OBJECT_RELATION.AGGREGATION.equals(getType())
                    || OBJECT_RELATION.COMPOSITION.equals(getType());
        }
    }

    interface Relation extends RelationDescriptor {

        AlreviaObject getSource();

        AlreviaObject getTarget();

        /**
         * Ghost pruning in the service counts outgoing aggregation or composition relations only
         * when this is false, and incoming dependency or use relations only when it is true.
         */
        boolean isDefinedInSource();
    }

    interface CAPABILITIES {
        String ATTR_DISPLAY_NAME = "displayName";
        String ATTR_RELATION = "relation";
        String ATTR_SCOPE = "scope";
        String ATTR_OWNER = "owner";
    }

    interface BundleInfo {

        long getBundleId();

    }

    String getId();

    String getType();

    @Deprecated
    default String getObjectId() {
        return getId();
    }

    @Deprecated
    default String getObjectType() {
        return getType();
    }

    /**
     * Joins id and type with a colon, so id "r1" and type "t" give "r1:t", and a null part appears
     * as the text null; the service keys its registry by the same form.
     */
    default String getObjectFullId() {
        return getId() + ":" + getType();
    }

    String getDisplayName();

    String getScope();

    String getOwner();

    String getFactoryId();

    BundleInfo getBundleInfo();

    String getConfiguration();

    boolean isProvided();

    boolean isComplete();

    /**
     * The service marks an object as a ghost when it is known only as a relation target, or when
     * it was removed while still related.
     */
    boolean isGhost();

    List<Relation> getRelations();

    List<Relation> getIncomingRelations();
}
