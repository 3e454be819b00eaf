/*
 * Contract for factories: each factory has header metadata and one or more outputs, each with its
 * own field list, generator and scopes. generate turns parameter values into a Generated result
 * for a chosen output and scope. The default overloads pass null for missing arguments, which
 * JsonManagedFactory reads as the default output and the public scope. getFields without arguments
 * uses the default output's type.
 */
package ru.alrevia.platform.base.objects.factory;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

import ru.alrevia.esb.platform.runtime.base.connecting.generator.Generated;

/**
 * A factory: describes the fields of an object per output type and generates the output from the
 * field values.
 */
public interface AlreviaFactory {

    /**
     * JsonManagedFactory compares scopes by label, not by the enum constant's name.
     */
    enum SCOPE {
        PUBLIC("public"), PRIVATE("private");

        public final String label;

        SCOPE(String label) {
            this.label = label;
        }
    }

    /**
     * Definition of one input field of an output: type, requiredness, default and optional
     * condition, with getJsonOrigin exposing the JSON it was read from.
     */
    interface FieldInfo {
        String getName();

        String getType();

        String getDisplayName();

        String getDescription();

        boolean isImmutable();

        boolean isRequired();

        Object getDefaultValue();

        boolean isConditional();

        String getCondition();

        boolean isRef();

        JsonObject getJsonOrigin();
    }

    /**
     * Reference field, adding the backRef, refByValueOnly and refField settings.
     */
    interface RefFieldInfo extends FieldInfo {
        boolean isBackRef();

        boolean isRefByValueOnly();

        String getRefField();
    }

    /**
     * One output kind: its type key, the generator name, and the scopes under which it may be
     * generated.
     */
    interface OutputInfo {
        String getType();

        String getGenerator();

        Collection<String> getScopes();
    }

    String getId();

    String getType();

    String getShortName();

    String getDisplayName();

    String getDescription();

    String getCategory();

    String getLabel();

    List<OutputInfo> getOutputs();

    OutputInfo getDefaultOutput();

    OutputInfo getOutputByType(String outputType);

    List<FieldInfo> getFields(String outputType);

    default List<FieldInfo> getFields() {
        return getFields(getDefaultOutput().getType());
    }

    Generated generate(String outputType, String scope, Map<String, Object> parameters) throws AlreviaFactoryException;

    /**
     * Calls the two-argument overload with a null output type, which in turn passes a null scope.
     */
    default Generated generate(Map<String, Object> parameters) throws AlreviaFactoryException {
        return generate(null, parameters);
    }

    default Generated generate(String outputType, Map<String, Object> parameters) throws AlreviaFactoryException {
        return generate(outputType, null, parameters);
    }

    Map<String, Object> getTypeInfo();

    String getJsonConfiguration();

    String getJsonOrigin();

    String getParent();

    boolean isAbstract();

    boolean isInternal();

    boolean isDeprecated();
}
