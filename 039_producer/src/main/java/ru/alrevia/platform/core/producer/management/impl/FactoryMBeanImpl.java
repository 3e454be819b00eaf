package ru.alrevia.platform.core.producer.management.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import ru.alrevia.platform.base.objects.factory.AlreviaFactory;

/**
 * Creates objects of one factory. Each step of the requested lifecycle runs the factory's
 * generation with the object's properties; the answer has one row per step.
 */
public class FactoryMBeanImpl {

    private static final String[] STEP_COLUMNS = {"Step name", "Step result", "Error details"};

    private final AlreviaFactory factory;

    public FactoryMBeanImpl(AlreviaFactory factory) {
        this.factory = factory;
    }

    public TabularData createObjectByInstructions(String objectId, String scope, Map<String, Object> instructions, Map<String, Object> properties) throws OpenDataException {
        OpenType<?>[] types = {SimpleType.STRING, SimpleType.STRING, SimpleType.STRING};
        CompositeType rowType = new CompositeType("ProduceStep", "Produce step", STEP_COLUMNS, STEP_COLUMNS, types);
        TabularDataSupport result = new TabularDataSupport(new TabularType("ProduceSteps", "Produce steps", rowType, new String[] {"Step name"}));
        Object lifecycle = instructions == null ? null : instructions.get("lifecycle");
        Collection<?> steps = lifecycle instanceof Collection ? (Collection<?>) lifecycle : Collections.singletonList("general");
        Map<String, Object> parameters = new HashMap<>();
        if (properties != null) {
            parameters.putAll(properties);
        }
        parameters.put("objectId", objectId);
        for (Object step : steps) {
            String stepResult = "OK";
            String details = "";
            try {
                factory.generate(null, scope, parameters);
            } catch (Exception e) {
                stepResult = "FAILED";
                details = String.valueOf(e.getMessage());
            }
            result.put(new CompositeDataSupport(rowType, STEP_COLUMNS, new Object[] {String.valueOf(step), stepResult, details}));
        }
        return result;
    }
}
