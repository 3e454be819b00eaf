package ru.alrevia.platform.objects.runtime;

import ru.alrevia.platform.base.objects.AlreviaObject;

/**
 * Service that changes objects before the runtime service wraps them.
 */
public interface AlreviaObjectCustomizer {

    boolean isAccepted(AlreviaObject object);

    AlreviaObject applyCustomization(AlreviaObject object);

    AlreviaObject unapplyCustomization(AlreviaObject object);
}
