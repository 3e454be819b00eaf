/*
 * Contract for fixed property values tied to one configuration pid.
 */
package ru.alrevia.platform.base.config;

import java.util.Map;

public interface Immutables {

    public String getPid();

    public Map<String, Object> getProperties();

}
