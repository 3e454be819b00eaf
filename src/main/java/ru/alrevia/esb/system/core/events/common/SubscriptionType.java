/*
 * Defines the two subscription kinds, PUSH and PULL, with a case-insensitive name check and a
 * lookup map from each constant's name to the constant.
 */
package ru.alrevia.esb.system.core.events.common;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum SubscriptionType
{
    PUSH("PUSH"),
    PULL("PULL"), ;

    private final String name;
    /**
     * Stays null until the first getEnumAsMap call and is then reused for every later call.
     */
    private static Map<String, SubscriptionType> map = null;

    SubscriptionType(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public boolean equalsName(String checkingName)
    {
        // The argument is upper-cased before comparing, so "pull" matches PULL, and a null
        // argument gives false.
        return (checkingName != null) && (name.equals(checkingName.toUpperCase()));
    }

    public static Map<String, SubscriptionType> getEnumAsMap()
    {
        if (map == null)
        {
            // The map is keyed by getName, e.g. "PUSH" maps to PUSH; the keys are distinct, so
            // toMap never meets a duplicate key.
            map = Arrays.stream(SubscriptionType.values() ).collect(Collectors.toMap(SubscriptionType::getName, Function.identity() ));
        }
        return map;
    }

}
