/*
 * Validates the SOAP Body of each non-GET request against the schema of the service's first
 * ServiceInfo, when validation is enabled. The SAAJ form of the message comes from an earlier
 * SAAJInInterceptor, or else from this class's own instance. The Body is taken from a deep copy of
 * the document, so trimming it for validation leaves the real message alone. Checked errors are
 * wrapped in a Fault.
 */
package ru.alrevia.platform.services.runtime.interceptor;

import java.io.IOException;
import java.util.List;

import javax.xml.soap.SOAPMessage;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.saaj.SAAJInInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.service.Service;
import org.apache.cxf.service.model.ServiceModelUtil;
import org.apache.cxf.ws.addressing.EndpointReferenceUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import ru.alrevia.platform.services.runtime.utils.XmlParser;

public class SOAPValidateInterceptor
    extends AbstractPhaseInterceptor<SoapMessage> {

    private static final Log LOG = LogFactory.getLog(SOAPValidateInterceptor.class);

    /**
     * Own SAAJ interceptor, used only when no SOAPMessage content exists yet.
     */
    private final SAAJInInterceptor saajIn = new SAAJInInterceptor();
    private final XmlParser xmlParser = new XmlParser();
    private boolean schemaValidationEnabled;

    /**
     * Constructor
     */
    public SOAPValidateInterceptor() {
        super(Phase.PRE_PROTOCOL);
        // Ordered after SAAJInInterceptor so the SOAPMessage content is usually already built.
        getAfter().add(SAAJInInterceptor.class.getName());
    }

    @Override
    public void handleMessage(SoapMessage message)
            throws Fault {

        // GET requests carry no body to check, and validation defaults to off until the setter
        // enables it.
        if (isGET(message) || !schemaValidationEnabled) {
            return;
        } else {
            try {

                // The SOAP part's content is cast to DOMSource, so another Source type there
                // causes a ClassCastException.
                Node body = getMessageBody((DOMSource) getSOAPMessage(message).getSOAPPart().getContent());
                if (body == null) {
                    throw new XMLStreamException("Can't find the tag \"Body\"");
                }
                validate(body, message);
            } catch (RuntimeException re) {
                // Runtime exceptions, Faults among them, are rethrown as they are, so they are not
                // wrapped twice.
                throw re;
            } catch (Exception e) {
                throw new Fault(e);
            }
        }
    }

    private Node getMessageBody(DOMSource domSource)
            throws XPathExpressionException {
        // Deep copy, so the "content" removal in getNodeForValidate does not change the message
        // passed on.
        Node node = domSource.getNode().cloneNode(true);
        // Searches under the root's last child and keeps the first match; no match gives null and
        // then a Fault.
        List<Node> nodeList = xmlParser.getNodes(node.getLastChild(), "Body");

        return !nodeList.isEmpty() ? nodeList.get(0) : null;
    }

    private void validate(Node node, SoapMessage soapMessage)
            throws IOException, SAXException, XPathExpressionException {
        Validator validator = getValidator(soapMessage);
        validator.validate(new DOMSource(getNodeForValidate(node)));
    }

    private Node getNodeForValidate(Node node)
            throws XPathExpressionException {
        // Only a node whose local name contains "packets" is trimmed: all "content" nodes found
        // under it are removed before validation, so their contents are not checked.
        if (schemaValidationEnabled && node.getLocalName().contains("packets")) {
            Element element = (Element) node;
            for (Node content : xmlParser.getNodes(element, "content")) {
                content.getParentNode().removeChild(content);
            }

            return element;
        }

        return node;
    }

    private Validator getValidator(SoapMessage soapMessage) {
        Service service = ServiceModelUtil.getService(soapMessage.getExchange());
        // Uses the schema of the first ServiceInfo only; a new Validator is created per message.
        Schema schema = EndpointReferenceUtils
                .getSchema(service.getServiceInfos().get(0), soapMessage.getExchange().getBus());
        return schema.newValidator();
    }

    private SOAPMessage getSOAPMessage(SoapMessage smsg) {
        // If SAAJ content is still absent, the own SAAJInInterceptor builds it and it is read
        // again.
        SOAPMessage soapMessage = smsg.getContent(SOAPMessage.class);
        if (soapMessage == null) {
            saajIn.handleMessage(smsg);
            soapMessage = smsg.getContent(SOAPMessage.class);
        }

        return soapMessage;
    }

    public void setSchemaValidationEnabled(boolean schemaValidationEnabled) {
        this.schemaValidationEnabled = schemaValidationEnabled;
    }

}
