/*
 * OSGi component, started immediately, that sets up a resource provider proxy for the
 * component-library protocol, the same name ComponentLibraryStorage puts in its provider reference
 * filter.
 */
package ru.alrevia.platform.routes.design.library.storage;

import java.util.ArrayList;
import java.util.List;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

import ru.alrevia.esb.resources.AlreviaResourceProcessor;
import ru.alrevia.esb.resources.AlreviaResourceProviderProxy;
import ru.alrevia.esb.resources.impl.AbstractResourceProviderProxy;

/**
 * ComponentLibraryResourceProvider
 *
 */
@Component(service = AlreviaResourceProviderProxy.class, immediate = true)
public class ComponentLibraryResourceProvider extends AbstractResourceProviderProxy {

	@Activate
	public void activate() {
		// Resources under this protocol are mapped onto the alrevia-file-internal protocol beneath
		// the .component-library path.
		setProtocol("component-library");
		setTargetProtocol("alrevia-file-internal");
		setTargetPath(".component-library");
		
		// An empty processor list is set, so no processors are configured for these resources.
		List<AlreviaResourceProcessor> processors = new ArrayList<>();
		setProcessors(processors);
	}

}
