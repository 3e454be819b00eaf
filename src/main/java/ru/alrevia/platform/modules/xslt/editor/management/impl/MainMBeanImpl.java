/*
 * Applies an XSLT stylesheet given as text to test XML given as text and returns the serialized
 * result. The xslt method turns both strings into byte streams and derives a system id for the
 * stylesheet from the optional location. It then compiles a transformer and runs the
 * transformation. A nested resolver is installed on the factory and on the transformer, so
 * included, imported or runtime-referenced documents are opened from URLs computed against the
 * stylesheet's system id.
 */
package ru.alrevia.platform.modules.xslt.editor.management.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.management.DynamicMBean;
import javax.management.MBeanRegistration;
import javax.management.NotCompliantMBeanException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.platform.base.management.core.api.AnnotatedMBean;
import ru.alrevia.esb.resources.AlreviaResourceURLFactory;
import ru.alrevia.platform.base.support.xml.CommonXMLUtils;
import ru.alrevia.platform.modules.xslt.editor.management.MainMBean;

/**
 * Registered as one singleton service under three interfaces; its jmx.objectname property equals
 * MainMBean.Q_MAIN_MODULE_S.
 */
@Component(service = { DynamicMBean.class, MBeanRegistration.class, MainMBean.class }, property = {
		"jmx.objectname=ru.alrevia.xslt.editor:module=editor"}, scope = ServiceScope.SINGLETON, immediate = true)
public class MainMBeanImpl extends AnnotatedMBean<MainMBean> implements MainMBean {
	
	private static final Logger log = LoggerFactory.getLogger(MainMBeanImpl.class);

	public MainMBeanImpl() throws NotCompliantMBeanException {
		super(MainMBean.class);
	}

	@Override
	public String xslt(String xslt, String test, String location) throws TransformerException {
	    // Both inputs are encoded as UTF-8 bytes, so the parser reads them as bytes; a null test
	    // or xslt string throws NullPointerException here.
	    InputStream inputStreamTest = new ByteArrayInputStream(test.getBytes(StandardCharsets.UTF_8));
	    InputStream inputStreamXslt = new ByteArrayInputStream(xslt.getBytes(StandardCharsets.UTF_8));

	    Source xmlSource = new StreamSource(inputStreamTest);
	    StreamSource xsltSource = new StreamSource(inputStreamXslt);

		TransformerFactory transformerFactory = CommonXMLUtils.newTransformerFactoryInstance();
		log.info("XSLT editor: TransformerFactory class [{}]", transformerFactory.getClass().getName());
		ResourceUriResolver uriResolver = new ResourceUriResolver();
		// The factory's resolver serves xsl:include and xsl:import while the stylesheet compiles;
		// the transformer's resolver, set below, serves references made during the transformation.
		transformerFactory.setURIResolver(uriResolver);

		// Set systemId from 'location' (a URL as is, otherwise resolved via AlreviaResourceURLFactory)
		// so relative xsl:include / xsl:import resolve against it; if neither works it stays unset.
		if (location != null && !location.trim().isEmpty()) {
			String systemId = null;
			try {
				// A full URL such as "file:/x/a.xsl" is kept as is; a bare path such as "/x/a.xsl"
				// has no protocol, throws MalformedURLException and falls through to the resource
				// lookup.
				systemId = new URL(location).toString();
			} catch (MalformedURLException e) {
				try {
					systemId = AlreviaResourceURLFactory.getGlobalUrl(location).toString();
				} catch (MalformedURLException e2) {
					log.warn("Invalid XSLT location [{}]: not a valid URL and not resolvable via AlreviaResourceURLFactory; systemId not set, imports will be resolved against the default base", location);
				}
			}
			if (systemId != null) {
				xsltSource.setSystemId(systemId);
			}
		}

		// Without a system id, relative hrefs reach the resolver with no base and are parsed as
		// absolute URLs, which fails for names like "common.xsl".
		Transformer transformer = transformerFactory.newTransformer(xsltSource);
		transformer.setURIResolver(uriResolver);

		StringWriter stringWriter = new StringWriter();
		StreamResult result = new StreamResult(stringWriter);
		// Parse and transformation errors propagate to the caller as TransformerException.
		transformer.transform(xmlSource, result);
		String output = stringWriter.toString();
		log.info("XSLT editor: transformation finished, result length [{}]", output.length());

		return output;		
	}

	/**
	 * Resolves xsl:include / xsl:import references relative to the resource URL
	 * of the current stylesheet.
	 */
	private static class ResourceUriResolver implements URIResolver {

		@Override
		public Source resolve(String href, String base) throws TransformerException {
			try {
				URL url;
				if (base != null && !base.isEmpty()) {
					// The href is resolved against the base: with base "file:/x/main.xsl", href
					// "common.xsl" becomes "file:/x/common.xsl", while an absolute href replaces
					// the base entirely.
					url = new URL(new URL(base), href);
				} else {
					url = new URL(href);
				}
				// The resolved URL is passed as the new source's system id, so references nested
				// inside the included stylesheet resolve against its own location.
				return new StreamSource(url.openConnection().getInputStream(), url.toString());
			} catch (Exception e) {
				log.warn("XSLT editor: can't resolve xsl reference href=[{}] base=[{}]", href, base, e);
				throw new TransformerException("Can't resolve xsl reference href=[" + href + "] base=[" + base + "]", e);
			}
		}
	}

}
