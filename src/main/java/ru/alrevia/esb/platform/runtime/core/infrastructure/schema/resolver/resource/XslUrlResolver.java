/*
 * Resolves stylesheet imports and includes by looking up the requested href as a resource name in
 * ResourceService and handing its stored bytes to the transformer as a stream. The service must be
 * set through the setter before resolve is called; a missing resource or any exception yields
 * null.
 */
package ru.alrevia.esb.platform.runtime.core.infrastructure.schema.resolver.resource;

import java.io.ByteArrayInputStream;
import java.util.Optional;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.api.ResourceService;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.api.entity.Resource;

public class XslUrlResolver implements URIResolver {

    private static final Log LOG = LogFactory.getLog(XslUrlResolver.class);

    private ResourceService resourceService;

    @Override
    public Source resolve(String href, String base) throws TransformerException {
        try {
            Optional<Resource> resource;
            // Only href is used as the lookup key and base is ignored, so the same name resolves
            // identically from any stylesheet.
            resource = this.resourceService.getResourceByName(href);
            if (!resource.isPresent()) {
                return null;
            }
            return new StreamSource(new ByteArrayInputStream(resource.get().getResourceValue()));
        } catch (Exception e) {
            // Failures are logged and swallowed, so the caller sees the same null as for an absent
            // resource.
            LOG.error(e);
        }
        return null;
    }

    public void setResourceService(ResourceService resourceService) {
        this.resourceService = resourceService;
    }
}
