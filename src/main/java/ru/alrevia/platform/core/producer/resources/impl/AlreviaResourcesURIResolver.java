package ru.alrevia.platform.core.producer.resources.impl;

import java.io.IOException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.osgi.service.component.annotations.Component;

/**
 * Resolves the imports, includes and documents of stylesheets kept as resources: href is taken
 * relative to base (an alrevia-resource URL) and read through the URL handlers of the platform.
 */
@Component(service = URIResolver.class, property = "provider=alrevia-resources")
public class AlreviaResourcesURIResolver implements URIResolver {

	@Override
	public Source resolve(String href, String base) throws TransformerException {
		try {
			URL url = base == null || base.isEmpty() ? new URL(href) : new URL(new URL(base), href);
			return new StreamSource(url.openStream(), url.toString());
		} catch (IOException e) {
			throw new TransformerException("Cannot resolve [" + href + "] against [" + base + "]", e);
		}
	}
}
