/*
 * Registers, as soon as the component activates, a resource provider proxy for the
 * "alrevia-keystore" protocol and attaches the JWK and JKS processors to it. Each processor checks
 * the resource name itself and returns early for names it does not handle.
 */
package ru.alrevia.security.keystore.runtime.internal;

import java.util.ArrayList;
import java.util.List;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

import ru.alrevia.esb.resources.AlreviaResourceProcessor;
import ru.alrevia.esb.resources.AlreviaResourceProviderProxy;
import ru.alrevia.esb.resources.impl.AbstractResourceProviderProxy;

@Component(service = AlreviaResourceProviderProxy.class, immediate = true)
public class KeyStoreResourceProvider extends AbstractResourceProviderProxy {

	@Activate
	public void activate() {
		// Maps the "alrevia-keystore" protocol onto "alrevia-file-internal" with target path
		// ".security/.keystore".
		setProtocol("alrevia-keystore");
		setTargetProtocol("alrevia-file-internal");
		setTargetPath(".security/.keystore");
		
		List<AlreviaResourceProcessor> processors = new ArrayList<>();
		processors.add(new JWKResourceProcessor());
		processors.add(new JKSResourceProcessor());
		
		setProcessors(processors);
	}

}
