/*
 * Pairs one MBean customizer with the item infos linked to it; the list starts empty and callers
 * fill it through the public field.
 */
package ru.alrevia.platform.core.management.object.impl;

import java.util.ArrayList;
import java.util.List;

import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBeanCustomizer;

public class AlreviaRuntimeObjectMBeanCustomizerHolder {
    public AlreviaRuntimeObjectMBeanCustomizer customizer;

    public List<AlreviaRuntimeItemMBeanInfo<?>> mbeanInfo = new ArrayList<>();

    public AlreviaRuntimeObjectMBeanCustomizerHolder(AlreviaRuntimeObjectMBeanCustomizer customizer) {
        this.customizer = customizer;
    }
}
