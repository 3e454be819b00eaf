/*
 * Named-reference listener contract for system collectors, with no added methods.
 */
package ru.alrevia.esb.system.registry.systems.profile;

import ru.alrevia.platform.base.support.osgi.service.NamedReferenceListener;

public interface SystemCollectorListener<T> extends NamedReferenceListener<T> {


}
