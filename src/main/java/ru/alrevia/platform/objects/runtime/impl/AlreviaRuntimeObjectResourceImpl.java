/*
 * Turns a resource descriptor string of the form "url;scope" into a resource entry holding a URL
 * and a scope that defaults to RUNTIME. Descriptors that fail CommonUtils.isValid are rejected.
 * getResource looks the resource up by URL through the runtime object service's resource service
 * on each call.
 */
package ru.alrevia.platform.objects.runtime.impl;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectResource;

public class AlreviaRuntimeObjectResourceImpl implements AlreviaRuntimeObjectResource {
    public static AlreviaRuntimeObjectResourceImpl create(String resourceDescriptor) throws IllegalArgumentException {
        if (!CommonUtils.isValid(resourceDescriptor)) {//empty - error
            throw new IllegalArgumentException("Resource descriptor is empty");
        }
        // Only the first two parts are read; for "a; runtime ;x" the url is "a" and the scope text
        // " runtime " is trimmed and upper-cased to RUNTIME.
        String[] data = resourceDescriptor.split(";");
        AlreviaRuntimeObjectResourceImpl resourceImpl = new AlreviaRuntimeObjectResourceImpl(data[0]);
        if (data.length > 1) {
            try {
                // An unknown scope name makes valueOf throw; the exception is swallowed and the
                // default scope stays.
                AlreviaResource.RESOURCE_SCOPE scope = AlreviaResource.RESOURCE_SCOPE.valueOf(data[1].trim().toUpperCase());
                resourceImpl.setScope(scope);
            } catch (Exception e) {
                //unknown scope - ignore
            }
        }
        return resourceImpl;
    }

    protected AlreviaResource.RESOURCE_SCOPE scope = AlreviaResource.RESOURCE_SCOPE.RUNTIME;
    protected String url;

    public AlreviaRuntimeObjectResourceImpl(String url) {
        this.url = url;
    }

    @Override
    public AlreviaResource.RESOURCE_SCOPE getScope() {
        return scope;
    }

    @Override
    public AlreviaResource getResource() {
        // Not cached: each call asks the resource service again.
        return AlreviaRuntimeObjectServiceImpl.getInstance().getResourceService().getResource(url);
    }

    @Override
    public String getResourceUrl() {
        return url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setScope(AlreviaResource.RESOURCE_SCOPE scope) {
        this.scope = scope;
    }
}
