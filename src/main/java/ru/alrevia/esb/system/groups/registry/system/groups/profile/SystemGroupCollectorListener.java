/*
 * Named-reference listener contract for system group collectors, with no added methods.
 */
package ru.alrevia.esb.system.groups.registry.system.groups.profile;

import ru.alrevia.platform.base.support.osgi.service.NamedReferenceListener;

public interface SystemGroupCollectorListener<T> extends NamedReferenceListener<T> {

}
