/*
 * Builds DOM documents from URLs, streams, files, paths or strings; creates Saxon-backed XPath and
 * transformer objects; writes DOM trees back to text or files; and moves JAXB elements to and from
 * DOM nodes. Every parse ends in getDocument(boolean, File) or getDocument(boolean, InputSource).
 * Both take a fresh factory from newDocumentBuilderFactoryInstance and attach LogErrorHandler, so
 * parse errors are logged and then rethrown. The transformer and XPath helpers set JVM-wide system
 * properties, and one XPath factory is cached in a static field shared by all callers. Overloads
 * without a namespaceAware flag use false.
 */
package ru.alrevia.platform.base.support.xml;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.saxon.xpath.XPathFactoryImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import ru.alrevia.platform.base.support.CommonUtils;

public class CommonXMLUtils {

    /**
     * Public, and also used by the nested LogErrorHandler for parse diagnostics.
     */
    public static final Logger log = LoggerFactory.getLogger(CommonXMLUtils.class);

	/**
	 * Both keys are set to false on the document builder and transformer factories, so external
	 * general and parameter entities are not loaded.
	 */
	private static final String XML_SAX_EXTERNAL_GENERAL_ENTITIES 		= "http://xml.org/sax/features/external-general-entities";
	private static final String XML_SAX_EXTERNAL_PARAMETER_ENTITIES		= "http://xml.org/sax/features/external-parameter-entities";

	public static Document getDocument(URL url) throws Exception{
		// The stream opened from the URL is handed straight to the parser and is not closed in
		// this method.
		return getDocument(url.openStream());
	}

	public static Document getDocument(InputStream stream) throws Exception{
		return getDocument(false, stream);
	}

	public static Document getDocument(boolean namespaceAware, InputStream stream) throws Exception {
		InputSource inputSource = new InputSource(stream);
		return getDocument(namespaceAware, inputSource);
	}

	public static Document newDocument(boolean namespaceAware) throws Exception{
		// The cast picks the File overload, where a null file gives an empty document instead of a
		// parse.
		return getDocument(namespaceAware, (File) null);
	}

	public static Document getDocument(boolean namespaceAware, String path) throws Exception{
		// When CommonUtils.isValid rejects the path, null is passed on, and the caller gets an
		// empty new document rather than an exception.
		return getDocument(namespaceAware, CommonUtils.isValid(path) ? new File(path) : null);
	}

	public static Document getDocument(boolean namespaceAware, File file) throws Exception{
		DocumentBuilderFactory dbf = newDocumentBuilderFactoryInstance();
		dbf.setNamespaceAware(namespaceAware);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// Errors are logged and rethrown, so a malformed file fails parse with a
		// SAXParseException, while warnings only reach the log.
		db.setErrorHandler(new LogErrorHandler());
		// A null file means no parsing is done; newDocument relies on this to get an empty
		// document.
		if (file != null)
			return db.parse(file);
		else
			return db.newDocument();
	}

	public static Document newDocument() throws Exception{
		return newDocument(false);
	}

	public static Document getDocument(String path) throws Exception{
		return getDocument(false, path);
	}

	public static Document parseString(boolean namespaceAware, String xmlData) throws Exception{
		// Parses in-memory text: for example, "<a/>" yields a document whose root element is a.
		InputSource inputSource = new InputSource(new StringReader(xmlData));
		return getDocument(namespaceAware, inputSource);
	}

	public static Document getDocument(InputSource source) throws Exception{
		return getDocument(false, source);
	}

	public static Document getDocument(boolean namespaceAware, InputSource source) throws Exception{
		DocumentBuilderFactory factory = newDocumentBuilderFactoryInstance();
		factory.setNamespaceAware(namespaceAware);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new LogErrorHandler());
		// Unlike the File overload, this method has no empty-document fallback for a missing
		// source.
		Document doc = builder.parse(source);
		return doc;
	}

	/**
	 * Warnings are only logged and parsing continues; errors and fatal errors are logged and then
	 * rethrown, which aborts the parse.
	 */
	static class LogErrorHandler implements ErrorHandler {

		@Override
		public void warning(SAXParseException exception) {
            // With one placeholder, the trailing exception argument makes SLF4J also log the stack
            // trace.
            log.warn("XML Warning: {}", exception.getMessage(), exception);
		}

		@Override
		public void error(SAXParseException exception) throws SAXParseException {
            log.error("XML Error: {}", exception.getMessage(), exception);
			throw exception;
		}

		@Override
		public void fatalError(SAXParseException exception) throws SAXParseException {
            log.error("XML Fatal Error: {}", exception.getMessage(), exception);
			throw exception;
		}
		
	};
	
	public static DocumentBuilderFactory newDocumentBuilderFactoryInstance() {

		// A new factory on each call, so the namespace-awareness a caller sets never leaks to
		// other callers.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {

			factory.setFeature(XML_SAX_EXTERNAL_GENERAL_ENTITIES, false);
			factory.setFeature(XML_SAX_EXTERNAL_PARAMETER_ENTITIES, false);

		} catch (ParserConfigurationException e) {

            // An unsupported feature is only logged, and the factory is still returned, so callers
            // never see this exception.
            log.warn(e.getMessage());
		}

		return factory;
	}

	public static TransformerFactory newTransformerFactoryInstance() {

		// Set on every call so that TransformerFactory.newInstance finds Saxon; being a system
		// property, it also steers other standard lookups in the same JVM.
		System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");

		TransformerFactory transformerFactory = TransformerFactory.newInstance();

		try {

			transformerFactory.setFeature(XML_SAX_EXTERNAL_GENERAL_ENTITIES, false);
			transformerFactory.setFeature(XML_SAX_EXTERNAL_PARAMETER_ENTITIES, false);

		} catch (TransformerConfigurationException e) {

            // As with the document builder factory, a rejected feature is logged and the factory
            // is returned anyway.
            log.warn(e.getMessage());
		}

		return transformerFactory;
	}

    /**
     * Filled on first use by getXPathFactoryInstance and then reused for every XPath created here.
     */
    private static XPathFactory xPathFactoryInstance = null;

	public static XPathFactory newXPathFactoryInstance() {
		// The property only affects other standard lookups, because the factory is constructed
		// directly below and is Saxon either way.
		System.setProperty("javax.xml.xpath.XPathFactory", "net.sf.saxon.xpath.XPathFactoryImpl");
		XPathFactory xPathFactory = new XPathFactoryImpl();
		return xPathFactory;
	}

	public static XPathFactory getXPathFactoryInstance() {
		if (xPathFactoryInstance == null) {
			xPathFactoryInstance = newXPathFactoryInstance();
		}

		return xPathFactoryInstance;
	}

	public static XPath newXpath() {

		return newXpath(null);
	}

	public static XPath newXpath(NamespaceContext namespaceContext) {

		// Each call builds a new XPath from the shared factory, so namespace contexts set by
		// different callers stay separate.
		XPath xPath = getXPathFactoryInstance().newXPath();
		xPath.setNamespaceContext(namespaceContext);

		return xPath;
	}

	public static XPathExpression getXPathExpression(String expression) throws XPathExpressionException {
		return getXPathExpression(expression, null);
	}

	public static XPathExpression getXPathExpression(String expression, NamespaceContext namespaceContext) throws XPathExpressionException {
		// The expression is compiled on a throwaway XPath, so it keeps the namespace context
		// passed in.
		return newXpath(namespaceContext).compile(expression);
	}

	public static String doc2string(Document doc) throws Exception {

		TransformerFactory transfac = newTransformerFactoryInstance();
		Transformer trans = transfac.newTransformer();
		
		// The declaration is dropped and the output is indented, so <a><b/></a> comes back as
		// several lines starting with "<a>".
		trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		trans.setOutputProperty(OutputKeys.INDENT, "yes");

		// create string from xml tree
		StringWriter sw = new StringWriter();
		StreamResult result = new StreamResult(sw);
		DOMSource source = new DOMSource(doc);
		trans.transform(source, result);
		
		return sw.toString();
	}
	
	public static String node2string(Node node) throws Exception {

	    TransformerFactory transfac = newTransformerFactoryInstance();
	    Transformer transformer = transfac.newTransformer();    
	    // Unlike doc2string, no indentation is requested, so the node text keeps its existing
	    // whitespace.
	    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

	    StringWriter writer = new StringWriter();
	    transformer.transform(new DOMSource(node), new StreamResult(writer));
	    return writer.toString();	    
		
	}

	
	public static void saveDocument(Document doc, String path) throws Exception{
		File file = new File(path);
		saveDocument(doc, file);
	}

	public static void saveDocument(Document doc, File file) throws Exception{

		DOMSource source = new DOMSource(doc);
		Result result = new StreamResult(file);
		TransformerFactory transfac = newTransformerFactoryInstance();
		Transformer xformer = transfac.newTransformer();
		// No output properties are set, so the file is written with the transformer's default XML
		// output settings.
		xformer.transform(source, result);				

	}
	
	public static void jaxbMarshal(JAXBContext context, JAXBElement<?> object, Node node) throws Exception{
		Marshaller marshaller = context.createMarshaller();
		jaxbMarshall(marshaller, object, node);		
	}

	public static void jaxbMarshall(Marshaller m, JAXBElement<?> object, Node node) throws Exception{
		// Marshalling into a DOM node is allowed only into an element; null, document or text
		// nodes are rejected before JAXB is called.
		if (node == null || node.getNodeType() != Node.ELEMENT_NODE){
			throw new IllegalArgumentException("Node is not Element");
		}
		
		m.marshal(object, node);
	}
	
	public static String jaxbMarshall(JAXBContext context, JAXBElement<?> object) throws Exception{
		String result = null;
		Marshaller m = context.createMarshaller();
	    StringWriter sw = new StringWriter();
	    // Uses the context's default marshaller settings; no formatting property is set.
	    m.marshal(object, sw);	    
	    result = sw.toString();
	    return result;
	}

	/** 
	 * Use jaxbUnmarshall(Class<?> type, Document doc)
	 */
	public static JAXBElement<?> jaxbUnmarshall(JAXBContext context, Node node,
            HashMap<String, Class<? extends Object>> classMap) throws Exception{
		Unmarshaller um = context.createUnmarshaller();
		return jaxbUnmarshall(um, node, classMap);
	}

	/**
	 * use jaxbUnmarshall(Class<?> type, Document doc)
	 */
	public static JAXBElement<?> jaxbUnmarshall(Unmarshaller um, Node node,
            HashMap<String, Class<? extends Object>> classMap) throws Exception{
		if (node.getNodeType() != Node.ELEMENT_NODE){
			throw new IllegalArgumentException("Node is not Element");
		}
		
		// Drops any namespace prefix: "ns:Order" becomes "Order", and it is then lowercased to
		// "order" for the lookup, so map keys must be lowercase local names.
		String nodeName = node.getNodeName();
		String[] parts = nodeName.split(":");
		nodeName = parts[parts.length - 1];
		
		Class<? extends Object> objectClass = classMap.get(nodeName.toLowerCase());
		if (objectClass == null){
			// The whole map is put in the message so that the keys available can be seen.
			throw new IllegalArgumentException("Node name " + nodeName + " not found in map " + classMap.toString());
		}

		// Unmarshalling with an explicit declared type returns a JAXBElement, which is why the
		// cast holds.
		Object obj = um.unmarshal(node, objectClass);
		return (JAXBElement<?>) obj;		
	}

    public static JAXBElement<?> jaxbUnmarshall(Class<?> type, Document doc) throws Exception{
		// The context path is the type's package, loaded through the type's class loader, so that
		// package must hold what JAXB needs to build a context, such as an ObjectFactory.
		JAXBContext context = JAXBContext.newInstance(type.getPackage().getName(), type.getClassLoader());
		
		// The first element child is the root; comments, processing instructions and a doctype
		// before it are skipped.
		NodeList list = doc.getChildNodes();
		Node node = null;
		
		for(int i = 0; i < list.getLength(); i++){
			if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
				node = list.item(i);
				break;
			}
		}
		
		if (node == null) {
			throw new Exception("Root element not found in document");
		}
		
		// The declared type drives unmarshalling, so the root element's name is not checked.
		return jaxbUnmarshall(context.createUnmarshaller(), node, type);
	}

    public static JAXBElement<?> jaxbUnmarshall(Class<?> type, Node node) throws Exception{
		JAXBContext context = JAXBContext.newInstance(type.getPackage().getName(), type.getClassLoader());
		return jaxbUnmarshall(context.createUnmarshaller(), node, type);
	}

	
	public static JAXBElement<?> jaxbUnmarshall(JAXBContext context, Node node, Class<?> type) throws Exception{
		return jaxbUnmarshall(context.createUnmarshaller(), node, type);
	}

    /**
     * unmarshal(Node, Class) always wraps its result in a JAXBElement, so this cast matches the
     * API's return value.
     */
    public static JAXBElement<?> jaxbUnmarshall(Unmarshaller um, Node node, Class<?> type) throws Exception{
		Object obj = um.unmarshal(node, type);
		return (JAXBElement<?>) obj;		
	}

}
