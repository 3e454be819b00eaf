/*
 * Transforms the text of an incoming value with an XSL stylesheet and returns the result as a
 * string, under the processor name "xslt". The stylesheet location comes from the "source"
 * property and is looked up through the resource service. The input is returned unchanged when the
 * value is null, no location is given, or the resource does not exist. The injected URI resolver
 * is set on both the factory and the transformer, so stylesheet imports at compile time and
 * document lookups at run time go through the same provider. Failures in compiling or transforming
 * are logged with the stylesheet location and then rethrown.
 */
package ru.alrevia.platform.core.producer.resources.processors;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.StandardErrorListener;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.esb.resources.AlreviaResourceURLFactory;
import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.base.support.xml.CommonXMLUtils;
import ru.alrevia.platform.core.producer.resources.AlreviaResourceProducingProcessor;

/**
 * immediate=true activates the component as soon as both mandatory references are bound, rather
 * than on first lookup.
 */
@Component(service = AlreviaResourceProducingProcessor.class, immediate=true)
public class XSLTResourceProcessor implements AlreviaResourceProducingProcessor {

    public static final String PROP_SOURCE = "source";
    public static final String PROP_PARAMETERS = "parameters";
    private static final Logger log = LoggerFactory.getLogger(XSLTResourceProcessor.class);

    @Reference(cardinality = ReferenceCardinality.MANDATORY)
    AlreviaResourceService alreviaResourceService;

    /**
     * The target filter binds only a URIResolver service whose provider property equals
     * alrevia-resources.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY, target = "(provider=alrevia-resources)")
    URIResolver xslResourceUriResolver;

    @Override
    public String getName() {
        return "xslt";
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object process(Object value, Map<String, Object> properties) throws Exception {
        log.debug("XSLT :: processing [{}]", value);
        if(value==null)
            return value;
        // An absent "source" key falls back to an empty string, so the validity check below also
        // handles absence. Any non-string value is used through its toString form.
        String xsltLocation = properties.getOrDefault(PROP_SOURCE, "").toString();
        if(!CommonUtils.isValid(xsltLocation)){
            log.warn("XSL not defined in [{}]", properties);
            return value;
        }
        AlreviaResource resource = alreviaResourceService.getResource(xsltLocation);
        if(!resource.exists()){
            log.warn("XSL [{}] not found, was defined in [{}]", xsltLocation, properties);
            return value;
        }
        // A fresh factory is built on every call, so no compiled stylesheet is kept between
        // invocations. The listener captures xsltLocation so that compile messages name the
        // stylesheet.
        TransformerFactory factory = CommonXMLUtils.newTransformerFactoryInstance();
        factory.setErrorListener(new ErrorListener() {
            @Override
            public void warning(TransformerException exception) {
                log.warn("Warn creating transformer for ["+xsltLocation+"]", exception);
            }

            @Override
            public void error(TransformerException exception) {
                log.error("Error creating transformer for ["+xsltLocation+"]", exception);
            }

            @Override
            public void fatalError(TransformerException exception) {
                log.error("Error creating transformer for ["+xsltLocation+"]", exception);
            }
        });
        factory.setURIResolver(xslResourceUriResolver);
        // The stylesheet's global URL is passed as the system id, which gives the resolver a base
        // for relative hrefs inside the stylesheet.
        InputStream xslStream = resource.getInputStream();
        StreamSource xslt = new StreamSource(xslStream,
                AlreviaResourceURLFactory.getGlobalUrl(resource).toString());
        Transformer transformer;
        try {
            transformer = factory.newTransformer(xslt);
            transformer.setURIResolver(xslResourceUriResolver);
            // This makes sure a listener exists before the cast and setLogger call that follow.
            if(transformer.getErrorListener()==null)
                transformer.setErrorListener(new StandardErrorListener());
            // route Saxon's messages to this class's logger by level
            ((StandardErrorListener)transformer.getErrorListener()).setLogger(new net.sf.saxon.lib.Logger() {
                @Override
                public void println(String s, int i) {
                    switch (i) {
                        case 0:
                            log.info(s);
                            break;
                        case 1:
                            log.warn(s);
                            break;
                        default:
                            log.error(s);
                    }
                }

                @Override
                public StreamResult asStreamResult() {
                    return null;
                }
            });
        } catch (TransformerConfigurationException e) {
            log.error("Error creating transformer for ["+xsltLocation+"]", e);
            throw e;
        } finally {
            xslStream.close();
        }
        // Parameters are applied only when the value is a Map. Any other type is ignored without a
        // warning. Each key becomes a stylesheet parameter name, and each value is passed as the
        // object itself.
        if(properties.containsKey(PROP_PARAMETERS)){
            Object obj = properties.get(PROP_PARAMETERS);
            if(obj instanceof Map){
                Map<String, Object> map = (Map<String, Object>) obj;
                for (Map.Entry<String, Object> entry: map.entrySet()){
                    transformer.setParameter(entry.getKey(), entry.getValue());
                }
            }
        }
        // The input is parsed from value.toString(), so a String value is read as is, while other
        // objects must render as XML text.
        Source xml = new StreamSource(new StringReader(value.toString()));
        StringWriter result = new StringWriter();
        try {
            transformer.transform(xml, new StreamResult(result));
        } catch (TransformerException e) {
            log.error("Error transforming ["+value.toString()+"] with ["+xsltLocation+"]", e);
            throw e;
        }
        // Whatever type came in, the serialized output of the whole transformation is returned as
        // a String.
        return result.toString();
    }
}
