/*
 * Gives static access to the resource service and loads properties from a resource given by URL,
 * first creating the resource with default content if it is missing. activate publishes the
 * component as the shared instance, so getInstance returns null until the component runtime
 * activates it.
 */
package ru.alrevia.platform.runtime.security.jaas.modules.resources;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.felix.utils.properties.Properties;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceService;

@Component(service = ServiceHelper.class, immediate = true)
public class ServiceHelper {

    private static ServiceHelper INSTANCE;

    public static ServiceHelper getInstance() {
        return INSTANCE;
    }

    @Activate
    public void activate() {
        INSTANCE = this;
    }

    @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.DYNAMIC,
            policyOption = ReferencePolicyOption.GREEDY)
    volatile AlreviaResourceService alreviaResourceService;

    public AlreviaResourceService getAlreviaResourceService() {
        return alreviaResourceService;
    }

    public Properties loadProperties(String resourceUrl) throws Exception {
        // A missing resource is created holding only "#", a single comment line, so it loads as
        // empty properties.
        return loadProperties(resourceUrl, "#");
    }

    public Properties loadProperties(String resourceUrl, String defaultContent) throws Exception {
        AlreviaResource res = getAlreviaResourceService().getResource(resourceUrl);
        // An unknown URL fails with FileNotFoundException and nothing is created.
        if (res == null)
            throw new FileNotFoundException(resourceUrl);
        if (!res.exists())
            res.save(new ByteArrayInputStream((new String(defaultContent == null ? "" : defaultContent)).getBytes()));
        Properties result = new Properties();
        // The resource is read back after any save, so the result reflects what is stored.
        try (InputStream in = res.getInputStream()) {
            result.load(in);
        }
        return result;
    }
}
