/*
 * Declarative Services component that publishes its active instance through a static accessor, so
 * code that is not itself a component can reach the resource service bound to it.
 */
package ru.alrevia.platform.core.support.runtime.helper;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;

import ru.alrevia.esb.resources.AlreviaResourceService;

@Component(
        service = ServiceHelper.class,
        immediate = true
)
public class ServiceHelper  {
    private static ServiceHelper INSTANCE;

    public static ServiceHelper getInstance() {
        return INSTANCE;
    }

    @Activate
    public void activate() {
        // getInstance returns null until this runs, and afterwards the most recently activated
        // instance.
        INSTANCE = this;
    }

    /**
     * The mandatory cardinality keeps the component from activating until a resource service is
     * bound, so the getter below is non-null for an instance obtained through getInstance.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY)
    AlreviaResourceService alreviaResourceService;

    public AlreviaResourceService getAlreviaResourceService() {
        return alreviaResourceService;
    }
}
