/*
 * Runs an XSL stylesheet over the text of a value through Saxon's s9api interface, under the
 * processor name "saxon". It uses the same "source" and "parameters" properties as before, and
 * returns the input unchanged when it is null, no location is given, or the resource is missing.
 * Each call creates its own Processor and compiler. Stylesheet imports are resolved by opening
 * plain URLs against the stylesheet's global URL. The output is serialized as indented XML into a
 * string, and every parameter is passed as a string atomic value.
 */
package ru.alrevia.platform.core.producer.resources.processors;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;

import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.esb.resources.AlreviaResourceURLFactory;
import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.core.producer.resources.AlreviaResourceProducingProcessor;

@Deprecated(forRemoval = true, since = "1.10")
public class XSLTSaxonResourceProcessor implements AlreviaResourceProducingProcessor {

    public static final String PROP_SOURCE = "source";
    public static final String PROP_PARAMETERS = "parameters";
    private static final Logger log = LoggerFactory.getLogger(XSLTSaxonResourceProcessor.class);

    @Reference(cardinality = ReferenceCardinality.MANDATORY)
    AlreviaResourceService alreviaResourceService;

    @Override
    public String getName() {
        return "saxon";
    }

    @SuppressWarnings("unchecked")
	@Override
    public Object process(Object value, Map<String, Object> properties) throws Exception {
        // Every value processed is logged at info level, so large payloads appear in the regular
        // log.
        log.info("SAXON :: processing [{}]", value);
        if(value==null)
            return value;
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
        // The false argument asks for no licensed features, so only the open edition's behaviour
        // is used.
        Processor processor = new Processor(false);
        XsltCompiler compiler = processor.newXsltCompiler();
        StringWriter result = new StringWriter();
        // This URL serves both as the compiled stylesheet's system id and as the base the resolver
        // below receives for relative imports.
        String systemId = AlreviaResourceURLFactory.getGlobalUrl(resource).toString();
        try {
            compiler.setErrorListener(new ErrorListener() {
                @Override
                public void warning(TransformerException exception) throws TransformerException {
                    log.warn("SAXON COMPILER:", exception);
                }

                @Override
                public void fatalError(TransformerException exception) throws TransformerException {
                    log.error("SAXON COMPILER:", exception);
                }

                @Override
                public void error(TransformerException exception) throws TransformerException {
                    log.error("SAXON COMPILER:", exception);
                }
            });
            // resolves imports relative to the base URL, or as absolute URLs when there is no base
            compiler.setURIResolver(new URIResolver() {
                @Override
                public Source resolve(String href, String base) {
                    try {
                        URL url;
                        if(base==null || base.isEmpty())
                            url = new URL(href);
                        else
                            url = new URL(new URL(base), href);
                        return new StreamSource(url.openConnection().getInputStream(), url.toString());
                    } catch (Exception e) {
                        // By the JAXP URIResolver contract, returning null lets Saxon fall back to
                        // its own default resolution of the href.
                        return null;
                    }
                }
            });
            XsltExecutable stylesheet;
            try (InputStream xslStream = resource.getInputStream()) {
                stylesheet = compiler.compile(new StreamSource(xslStream, systemId));
            }
            Serializer out = processor.newSerializer(result);
            // Output is serialized as XML with indentation, so the returned text is reformatted
            // rather than kept byte for byte.
            out.setOutputProperty(Serializer.Property.METHOD, "xml");
            out.setOutputProperty(Serializer.Property.INDENT, "yes");
            // load() creates a new transformer from the compiled executable. Source, destination
            // and parameters are set on it before transform().
            XsltTransformer transformer = stylesheet.load();
            Source xml = new StreamSource(new StringReader(value.toString()));
            transformer.setSource(xml);
            transformer.setDestination(out);
            if(properties.containsKey(PROP_PARAMETERS)){
                Object obj = properties.get(PROP_PARAMETERS);
                if(obj instanceof Map){
                    Map<String, Object> map = (Map<String, Object>) obj;
                    for (Map.Entry<String, Object> entry: map.entrySet()){
                        // Values are converted with toString into string atomic values, so a
                        // number such as 5 reaches the stylesheet as the string "5". Keys are used
                        // as QNames with no namespace.
                        transformer.setParameter(new QName(entry.getKey()), new XdmAtomicValue(entry.getValue().toString()));
                    }
                }
            }
            transformer.transform();
        } catch (SaxonApiException e) {
            log.error("Error transforming ["+value.toString()+"] with ["+xsltLocation+"]", e);
            throw e;
        }
        // The writer holds the serialized document once transform() returns normally.
        return result.toString();
    }
}
