/*
 * Merges a blueprint XML fragment into either a full blueprint document or another fragment, and
 * is offered as an OSGi merge-processor service. merge picks a MergeExecutor whose JSON rules come
 * from a merge.config entry, or from the bundle's default file plus matching extension resources.
 * It then wraps the source fragment in a <fragment> element so that all its top-level nodes parse
 * as one document. For a blueprint target, the executor places each source node by the per-element
 * rule that MergeProcessorConfig resolves: target path or XPath, position, uniqueness, conflict
 * handling, recursion and child order. NodeSorter then reorders children where an order is
 * configured, while a fragment target just gets the source nodes appended. Each merge call builds
 * its own executor, which holds the parsed target document and the nodes placed so far.
 */
package ru.alrevia.platform.core.producer.executor.generationmodel.merge;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.alrevia.esb.platform.runtime.base.connecting.generator.Generated;
import ru.alrevia.esb.platform.runtime.base.extensions.api.AlreviaExtension;
import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.base.support.JSONUtils;
import ru.alrevia.platform.base.support.xml.CommonXMLUtils;
import ru.alrevia.platform.core.producer.executor.support.AlreviaObjectPropertiesHelper;

/**
 * Lists blueprint.fragment as the source type and blueprint and blueprint.fragment as targets.
 * These are the same type strings that merge checks before it chooses mergeToBlueprint or
 * mergeToFragment.
 */
@MergingMap(
    mappings = {
        @MergingMap.Mapping(
            source = "blueprint.fragment",
            targets = {
                "blueprint",
                "blueprint.fragment"
            }
        )
    }
)
@Component(
    service = {
        MergeProcessor.class
    },
    immediate = true
)
public class BlueprintMergeProcessor extends AbstractMergeProcessor {

    private static final Logger log = LoggerFactory.getLogger(BlueprintMergeProcessor.class);

    // An extension resource is picked up only when its key starts with this path and its URL ends
    // with ALREVIA_EXTENSION_NAME. The same name under /config/ is the bundle's own default rule
    // file.
    public static final String ALREVIA_EXTENSION_PATH = "merge/config";
    public static final String ALREVIA_EXTENSION_NAME = "BlueprintMergeProcessor.json";
    // A targetNodeName equal to this value, compared case-insensitively, makes the document
    // element the target instead of a path lookup.
    public static final String ROOT_NODE_NAME = "##root";

    // The wrapper lets a fragment with several top-level nodes, or with text between them, parse
    // as one XML document. mergeToFragment strips these exact tags again from the serialized
    // result.
    public static final String FRAGMENT_NAME = "fragment";
    public static final String FRAGMENT_START = "<" + FRAGMENT_NAME + ">";
    public static final String FRAGMENT_END = "</" + FRAGMENT_NAME + ">";

    // Built once in activate and only ever copied, so each merge call works on its own executor
    // and the per-merge document state never leaks between calls.
    protected MergeExecutor defaultExecutor;

    // Loads the default rules from the bundle's /config entry. If the entry is absent, getEntry
    // returns null and openStream throws a NullPointerException. The catch below handles that the
    // same way as a read or JSON error, by falling back to the built-in rules.
    @Activate
    public void activate(ComponentContext componentContext) {
        org.osgi.framework.Bundle bundle = componentContext.getBundleContext().getBundle();

        java.net.URL url = bundle.getEntry("/config/".concat(ALREVIA_EXTENSION_NAME));
        defaultExecutor = new MergeExecutor();
        try (java.io.InputStream is =  url.openStream()){
            defaultExecutor.load(is);

        } catch (Exception e) {
            log.error("Error loading configuration", e);
            // The built-in rules map every element to an empty rule. Each node then gets
            // MergeProcessorConfig.DEFAULT_CONFIG unless its inline attributes say otherwise:
            // non-recursive, placed inside_first in the default target.
            defaultExecutor.loadDefaults();
        }
    }

    // Returns target unchanged when the source is not a blueprint.fragment, cannot be parsed or
    // has no nodes. Returns null when the target type is neither blueprint nor blueprint.fragment.
    // A merge.config value accepted by CommonUtils.isValid replaces the defaults and the extension
    // files entirely. If that value fails to load, the merge falls back to a plain copy of the
    // defaults, without the extension files.
    @Override
    public Generated merge(Generated source, Generated target, Map<String, Object> config) {
        // -------------------------------------
        // prepare merge config processor
        // -------------------------------------
        String mergeConfig = config == null ? "" : config.getOrDefault("merge.config", "").toString();
        MergeExecutor currentExecutor = null;

        if (CommonUtils.isValid(mergeConfig)) {
            currentExecutor = new MergeExecutor();

            try {
                currentExecutor.load(mergeConfig);
            } catch (Exception ex) {
                log.error("Invalid merge.config: \n" + mergeConfig, ex);
                currentExecutor = defaultExecutor.createCopy();
            }
        }
        else {
            // Without merge.config, extension files are merged on top of a copy of the defaults in
            // the order the extensions are iterated. A file whose read throws IOException is
            // logged and skipped, and the rules added before it are kept.
            currentExecutor = defaultExecutor.createCopy();

            List<URL> urlsToAppend = new ArrayList<>();
            for (AlreviaExtension ext : alreviaExtensions) {
                // Keys are matched by prefix and URLs by suffix. For example, a resource keyed
                // merge/config/BlueprintMergeProcessor.json with a URL ending in that file name
                // qualifies, while another file name under the same path does not.
                ext.getResources().entrySet().stream()
                    .filter (e -> e.getKey().startsWith(ALREVIA_EXTENSION_PATH) && e.getValue().toString().endsWith(ALREVIA_EXTENSION_NAME))
                    .map(e -> e.getValue())
                    .forEach(url -> urlsToAppend.add(url));
            }
            for (URL url : urlsToAppend) {
                try {
                    JsonObject jsonObject = JSONUtils.getJsonRootObject(url);
                    // addConfig deep-copies each object before merging it, so the parsed extension
                    // object is not shared with the executor's rules.
                    currentExecutor.config.addConfig(jsonObject);

                } catch (IOException e) {
                    log.error("Erorr loading resource: [" + url + "]", e);
                }
            }
        }


        // -------------------------------------
        // prepare source nodes
        // -------------------------------------
        NodeList sourceNodes = null;

        // preprocessing source config
        if (source.getType().equals("blueprint.fragment")) {
            // check first symbols
            String sourceValue = source.getObject().toString().trim();
            // remove <?xml ?> tag
            if (sourceValue.startsWith("<?xml")) {
                // Drops everything up to and including the end of the XML declaration, because a
                // declaration inside the <fragment> wrapper would not parse.
                int index = sourceValue.indexOf("?>");
                sourceValue = sourceValue.substring(index + 2);
            }
            String toParse = FRAGMENT_START + sourceValue + FRAGMENT_END;

            try {
                Document sourceDoc = CommonXMLUtils.parseString(true, toParse);
                // The wrapper is the parsed document's first child here. Its children are the
                // fragment's top-level nodes, including text and comments.
                sourceNodes = sourceDoc.getFirstChild().getChildNodes();

                // DEBUG
                for (int i = 0; i < sourceNodes.getLength(); i++) {
                    sourceNodes.item(i);
                }
            }
            catch (Exception ex) {
                log.error("Can't parse: \n" + toParse, ex);
            }
        }

        // An empty or unparsable source leaves sourceNodes null or empty, as does a source of any
        // type other than blueprint.fragment. In all these cases the target is returned as it was.
        if (sourceNodes == null || sourceNodes.getLength() == 0) {
            return target;
        }

        // -------------------------------------
        // process target config
        // -------------------------------------


        // result creation
        if (target.getType().equals("blueprint")) {
            return mergeToBlueprint(sourceNodes, source, target, currentExecutor);
        }
        else if (target.getType().equals("blueprint.fragment")) {
            return mergeToFragment(sourceNodes, source, target, currentExecutor);
        }
        
        // Any other target type yields null rather than the target.
        return null;
    }

    // Parses the target as a full document, binds it to the executor, places the source nodes into
    // it and serializes the changed document. Returns null when the target cannot be parsed or the
    // result cannot be serialized. The executor must have its document before mergeNodes, because
    // every placement adopts nodes into that document and resolves paths from its root.
    protected Generated mergeToBlueprint(NodeList sourceNodes, Generated source, Generated target, BlueprintMergeProcessor.MergeExecutor currentProcessor) {
        
        // preparing target object
        Document targetDoc = null;
        Node targetNode = null;
        Node targetNodeBefore = null;

        try {
            targetDoc = CommonXMLUtils.parseString(true, target.getObject().toString());
            targetNode = targetDoc.getFirstChild();
            // Also finds the root's <manifest> child, which inside_first placement into the root
            // keeps in front.
            currentProcessor.setDocument(targetDoc);
        } catch (Exception ex) {
            log.error("Can't parse: \n" + target.getObject().toString(), ex);
        }

        // setDocument is reached only after a successful parse. A parse failure therefore leaves
        // this fresh executor without a document and ends the merge here.
        if (!currentProcessor.hasDocument()){
            return null;
        }

        // processing merge
        currentProcessor.reset();
        // reset clears the nodes recorded by any earlier run. Order tracking in after and
        // inside_first placement therefore skips only nodes placed in this run.
        currentProcessor.mergeNodes(sourceNodes);

        // result creation
        try {
            String resultBlueprint = CommonXMLUtils.doc2string(targetDoc);
            // AlreviaObjectPropertiesHelper.merge combines the properties of both inputs, with the
            // source passed first, and the combined set is copied onto the new result.
            Generated result = Generated.create("blueprint", resultBlueprint);

            //take props from source and target objects
            result.getProperties().putAll(AlreviaObjectPropertiesHelper.merge(source.getProperties(), target.getProperties()));
            return result;
        } catch (Exception ex) {
            log.error("Can't convert to string", ex);
            return null;
        }
    }

    // Unlike mergeToBlueprint, this applies no merge rules. Deep copies of all source nodes,
    // including any a rule would ignore, are appended after the target's existing nodes. For
    // example, target <a/> and source <b/> give <a/><b/>. Returns null when building or
    // serializing the result throws.
    protected Generated mergeToFragment(NodeList sourceNodes, Generated source, Generated target, BlueprintMergeProcessor.MergeExecutor currentProcessor) {

        String targetValue = target.getObject().toString().trim();
        // remove <?xml ?> tag
        if (targetValue.startsWith("<?xml")) {
            int index = targetValue.indexOf("?>");
            targetValue = targetValue.substring(index + 2);
        }

        String toParse = FRAGMENT_START + targetValue + FRAGMENT_END;

        Document targetDoc = null;
        try {
            targetDoc = CommonXMLUtils.parseString(true, toParse);
            for (int i = 0; i < sourceNodes.getLength(); i++) {
                // Source nodes belong to the parsed source document, so each one is deep-cloned
                // and adopted into targetDoc first. appendChild would reject a node owned by
                // another document.
                targetDoc.getFirstChild().appendChild(targetDoc.adoptNode(sourceNodes.item(i).cloneNode(true)));
            }
        }
        catch (Exception ex) {
            log.error("Can't parse: \n" + toParse, ex);
        }

        // result creation
        try {
            String resultFragment = CommonXMLUtils.doc2string(targetDoc).trim();

            // Removes the wrapper tags only when the serialized text starts and ends with them
            // exactly. For example, <fragment><a/><b/></fragment> becomes <a/><b/>.
            if (resultFragment.startsWith(FRAGMENT_START)) {
                resultFragment = resultFragment.substring(FRAGMENT_START.length());
            }

            if (resultFragment.endsWith(FRAGMENT_END)) {
                resultFragment = resultFragment.substring(0, resultFragment.length() - FRAGMENT_END.length());
            }

            Generated result = Generated.create("blueprint.fragment", resultFragment);

            //take props from source and target objects
            result.getProperties().putAll(AlreviaObjectPropertiesHelper.merge(source.getProperties(), target.getProperties()));
            return result;
        } catch (Exception ex) {
            log.error("Can't convert to string", ex);
            return null;
        }
    }

    // Holds one set of JSON rules plus the state of one merge: the target document, its root
    // element, its top-level <manifest> element if there is one, and the nodes placed so far.
    // setDocument must run before mergeNodes or mergeNode, since both rely on document and
    // rootNode.
    protected static class MergeExecutor {

        /**
         * Maps the wildcard key to an empty rule set, so every element resolves to the built-in
         * default rule.
         */
        public static String DEFAULT_CONFIG = "{\"*\":{}}";

        MergeProcessorConfig config = new MergeProcessorConfig();

        Document document;
        Node rootNode;
        Node manifestNode = null;

        /**
         * While true, each placed node is recorded in processedNodes. Later after and inside_first
         * placements step past recorded siblings, which keeps nodes aimed at the same spot in
         * source order.
         */
        boolean trackOrder = true;
        List<Node> processedNodes = new ArrayList<>();

        public MergeExecutor() {
        }

        /**
         * Reads the whole stream as UTF-8 text, closes it and loads the text as the rule JSON.
         * Closing it here does no harm under try-with-resources in activate, which closes the
         * stream again.
         */
        public void load(InputStream inputStream) throws IOException {
            log.info("loading config");
            String text = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            inputStream.close();
            load(text);
        }

        public void loadDefaults() {
            load(DEFAULT_CONFIG);
        }

        public void load(String jsonData){
            config.load(JSONUtils.getJsonRootObject(jsonData));
        }

        /**
         * Copies only the rules, which MergeProcessorConfig.load deep-copies. The copy starts with
         * no document, no manifest and an empty processedNodes list.
         */
        public MergeExecutor createCopy() {
            MergeExecutor result = new MergeExecutor();
            result.config.load(this.config.config);
            return result;
        }

        public void reset() {
            processedNodes.clear();
        }

        public Document getDocument() {
            return document;
        }
        /**
         * rootNode is the document element. manifestNode is the first element whose tag name is
         * manifest and whose parent is that root. A nested <manifest> is not picked, and neither
         * is a prefixed one, whose tag name includes the prefix. manifestNode stays null when no
         * such element exists.
         */
        public void setDocument(Document document) {
            this.document = document;
            this.rootNode = this.document.getDocumentElement();

            NodeList manifests = this.document.getElementsByTagName("manifest");
            for (int i = 0; i < manifests.getLength(); i++) {
                if (manifests.item(i).getParentNode() != null && manifests.item(i).getParentNode() == rootNode) {
                    this.manifestNode = manifests.item(i);
                    break;
                }
            }
        }
        public boolean hasDocument(){
            return (this.document != null);
        }

        /**
         * Looks among the children of targetContainerNode for an element that duplicates newNode
         * by the attributes listed in unique. Returns the first match together with the rule's
         * resolution settings, or null when nothing matches. Without unique attributes, no node
         * ever conflicts.
         */
        protected NodeConflict checkNodeConflict(Node newNode, Node targetContainerNode, MERGE_POSITION position, MergeConfig mergeConfig) {

            if (mergeConfig.unique == null || mergeConfig.unique.isEmpty()) {
                return null;
            }
            log.debug("\n[CHECK CONFLICT]: {}:{} -> {}:{}", newNode.getLocalName(), newNode.getNamespaceURI(), targetContainerNode.getLocalName(), targetContainerNode.getNamespaceURI());

            String nodeName = newNode.getLocalName();
            String nodeNamespace = newNode.getNamespaceURI();
            // Records each unique attribute's value on the new node, using null for an attribute
            // the new node lacks, so that absence can be compared as well.
            Map<String,String> attributes = new HashMap<>();

            for (String attrName : mergeConfig.unique) {
                Node attr = newNode.getAttributes().getNamedItem(attrName);
                if (attr == null) {
                    attributes.put(attrName, null);
                    continue;
                }
                attributes.put(attrName, attr.getNodeValue());
            }

            NodeConflict result = null;

            // scan nodes in target element
            NodeList testNodes = targetContainerNode.getChildNodes();
            for (int i = 0; i < testNodes.getLength(); i++) {
                Node item = testNodes.item(i);

                // check tag match
                if (
                    !nodeName.equalsIgnoreCase(item.getLocalName()) ||
                    !(mergeConfig.isIgnoreNamespace() || nodeNamespace == null || nodeNamespace.equalsIgnoreCase(item.getNamespaceURI()))) {
                    // Skips children whose local name differs, compared case-insensitively. Text
                    // and comment nodes have no local name and are skipped too. The namespace must
                    // match only when namespaces are not ignored and the new node has one.
                    continue;
                }

                // check attributes list
                boolean found = false;
                // A candidate matches when no listed attribute is present on one node but absent
                // on the other, no present pair differs (case-insensitively), and at least one
                // pair is present on both and equal. Example with unique [id, class]: new id=a
                // against old id=A, neither having class, is a conflict. New id=a against old id=a
                // class=x is not. Two nodes with none of the attributes are not either.
                for (Map.Entry<String,String> attributeEntry : attributes.entrySet()) {
                    String attrValue = attributeEntry.getValue();

                    Node testAttr = item.getAttributes().getNamedItem(attributeEntry.getKey());
                    if (testAttr == null && attrValue != null) {
                        // new node has the attribute, existing node does not
                        found = false;
                        break;
                    }
                    if (testAttr != null && attrValue == null) {
                        // existing node has the attribute, new node does not
                        found = false;
                        break;
                    }
                    // Both nodes lack this attribute, so it neither confirms nor rules out the
                    // match, and found keeps the value set by earlier attributes.
                    if (testAttr == null || attrValue == null) {
                        continue;
                    }
                    String testValue = testAttr.getNodeValue();
                    if (testValue == null) {
                        found = false;
                        break;
                    }
                    else if (testValue.equalsIgnoreCase(attrValue)){
                        found = true;
                    }
                    else {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    result = new NodeConflict();
                    result.newNode = newNode;
                    result.oldNode = item;
                    // Without a conflict value the resolution is ignore. conflicts is copied into
                    // a new list rather than shared with the rule object.
                    result.conflictResolution = CommonUtils.getValid(mergeConfig.conflict, MergeConfig.CONFLICT_IGNORE);

                    if (mergeConfig.conflicts == null) {
                        result.conflictResolutionList = new ArrayList<>();
                    } else {
                        result.conflictResolutionList = new ArrayList<>(mergeConfig.conflicts);
                    }
                    break;
                }
            }

            if (result != null) {
                log.debug("\n[CONFLICT FOUND]: {}:{} -> {}:{}", newNode.getLocalName(), newNode.getNamespaceURI(), targetContainerNode.getLocalName(), targetContainerNode.getNamespaceURI());
                log.debug("\n[RESOLUTIONS]: {}", (mergeConfig.conflicts  == null || mergeConfig.conflicts.size() <= 0 ? mergeConfig.conflict : mergeConfig.conflicts.toString()));
            } else {
                log.debug("\n[NO CONFLICT]");
            }
            return result;
        }

        /**
         * Merges the top-level source nodes into the root element as the default target. Recursion
         * is off unless a node's own rule sets recoursive. The returned list has one entry per
         * merged node, with null where mergeNode returned null; a transparent node contributes
         * entries for its children instead.
         */
        public List<Node> mergeNodes(NodeList sourceNodes) {
            List<Node> result = new ArrayList<>();
            mergeFilteredNodes(rootNode, sourceNodes, false, result);
            return result;
        }

        /**
         * Each source node's rule is looked up once here and again inside mergeNode. toReturn
         * collects whatever mergeNode returns.
         */
        protected void mergeFilteredNodes (Node defaultTargetNode, NodeList sourceNodes, boolean recoursive, List<Node> toReturn) {
            for (int i = 0; i < sourceNodes.getLength(); i++) {
                Node current = sourceNodes.item(i);

                MergeConfig mergeConfig = config.getConfig(current);

                // An ignored node is dropped together with all of its children.
                if (mergeConfig.isIgnore()) {
                    continue;
                }
                // A transparent node is not copied itself. Its children are merged into the same
                // default target, with the same recursion flag, as if they stood in its place. For
                // example, a transparent <group> holding two beans adds those two beans directly
                // to the target.
                if (mergeConfig.isTransparent()) {
                    mergeFilteredNodes(defaultTargetNode, current.getChildNodes(), recoursive, toReturn);
                }
                else {
                    toReturn.add(mergeNode(defaultTargetNode, recoursive, current));
                }
            }
        }

        /**
         * Places one source node: resolves its target, copies the node into the document, and
         * either positions it relative to the target or resolves a conflict with an existing node.
         * It then optionally merges the children one by one and reorders children. Returns the
         * node that now stands for the source node. Returns null when no target is found, the
         * position is unknown, placement throws, or the node was written as an attribute.
         */
        public Node mergeNode(Node defaultTargetNode,  boolean recoursive, Node sourceNode) {
            MergeConfig mergeConfig = config.getConfig(sourceNode);

            Node targetNode = null;

            // source config
            if (CommonUtils.isValid(mergeConfig.targetNodeName)) {

                // Named targets are resolved from the document root, not from defaultTargetNode,
                // so a named target in a nested rule still points at an absolute location. Only
                // the XPath form below is relative to the default target.
                if (ROOT_NODE_NAME.equalsIgnoreCase(mergeConfig.targetNodeName)) {
                    targetNode = rootNode;
                }
                else if (!mergeConfig.isUseXPath()){
                    Node currentNode = rootNode;
                    // Each path step moves to the first child whose local name matches
                    // case-insensitively, and whose namespace matches when the step names one.
                    // targetNodeNamespace applies only to the last step. In a two-step path, the
                    // first step picks a child of the root and the second a child of that element.
                    // No match at any step leaves the target null.
                    String[] nodePath = mergeConfig.targetNodeName.split("/");

                    for (int i = 0; i < nodePath.length; i++) {
                        MergeUtils.ElementDefinition currentDefinition = MergeUtils.ElementDefinition.fromString(nodePath[i]);

                        // Steps that ElementDefinition reports as not valid are skipped, and the
                        // walk stays on the current node.
                        if (!currentDefinition.isValid()) {
                            continue;
                        }

                        Node nextNode = null;

                        NodeList list = currentNode.getChildNodes();
                        for (int j = 0; j < list.getLength(); j++) {
                            Node current = list.item(j);

                            if (
                                currentDefinition.nodeName.equalsIgnoreCase(current.getLocalName()) &&
                                (!CommonUtils.isValid((currentDefinition.namespace)) || currentDefinition.namespace.equalsIgnoreCase(current.getNamespaceURI())) &&
                                (!CommonUtils.isValid((mergeConfig.targetNodeNamespace)) || i != (nodePath.length - 1) || mergeConfig.targetNodeNamespace.equalsIgnoreCase(current.getNamespaceURI()))
                            ) {
                                nextNode = current;
                                break;
                            }
                        }

                        currentNode = nextNode;

                        if (currentNode == null){
                            break;
                        }
                    }

                    targetNode = currentNode;
                }
                else {
                    MergeUtils.XPathComponents components = MergeUtils.XPathComponents.fromString(mergeConfig.targetNodeName);
                    try {
                        XPathExpression expression = CommonXMLUtils.getXPathExpression(components.expression, components.namespaceContext);

                        // The expression is evaluated with the default target as context node and
                        // must select exactly one node. Selecting none or several throws, and the
                        // catch logs it and leaves the target null.
                        NodeList nodeList = (NodeList) expression.evaluate(defaultTargetNode, XPathConstants.NODESET);
                        if (nodeList == null || nodeList.getLength() == 0) {
                            throw new IllegalArgumentException(String.format("Node not found for expression [%s]", components.expression));
                        }
                        if (nodeList.getLength() > 1) {
                            throw new IllegalArgumentException(String.format("More than one node found for expression [%s]", components.expression));
                        }
                        targetNode = nodeList.item(0);
                    } catch (Exception e) {
                        log.error("Target node for merge not defined", e);
                    }
                }
            }
            else {
                // Without targetNodeName the node goes into the default target: the root for
                // top-level nodes, or the parent's copy for children merged recursively.
                targetNode = defaultTargetNode;
            }

            // A missing target is created only when createTargetNode is set and targetNodeXML is
            // given. The XML's root element is then merged as a node in its own right, under its
            // own rule, and the node that merge returns becomes the target.
            if (targetNode == null) {
                if (!mergeConfig.createTargetNode) {
                    log.warn("Can't merge node [{}:{}] : target node not found [{} : {}]",
                        sourceNode.getLocalName(), sourceNode.getNamespaceURI(),
                        mergeConfig.targetNodeName, mergeConfig.targetNodeNamespace);
                    return null;
                }

                // With targetNodeXML unset this only logs a warning; the check below then logs
                // again and returns null.
                if (!CommonUtils.isValid(mergeConfig.targetNodeXML)) {
                    log.warn("Can't merge node [{}:{}] : target node not found [{} : {}] and targetNodeXML not set",
                        sourceNode.getLocalName(), sourceNode.getNamespaceURI(),
                        mergeConfig.targetNodeName, mergeConfig.targetNodeNamespace);
                }
                else {
                    try {
                        Document d = CommonXMLUtils.parseString(true, mergeConfig.targetNodeXML);
                        Node n = d.getDocumentElement();

                        // Passing false only sets the default recursion, and the created element's
                        // own rule may still set recoursive. If that rule finds a conflict and
                        // resolves it by merge, the existing element is returned and used as the
                        // target.
                        targetNode = mergeNode(defaultTargetNode, false, n);
                    } catch (Exception ex) {
                        log.error("Error creating node from XML:\n" + mergeConfig.targetNodeXML, ex);
                    }
                }
            }

            if (targetNode == null) {
                log.warn("Can't merge node [{}:{}] : target node not found [{} : {}]",
                    sourceNode.getLocalName(), sourceNode.getNamespaceURI(),
                    mergeConfig.targetNodeName, mergeConfig.targetNodeNamespace);
                return null;
            }

            // Only whether targetAttributeName is set matters here. The source node's own name
            // becomes the attribute name and its text the value; for example,
            // <timeout>30</timeout> sets timeout="30" on the target. The target must be an
            // Element, or the cast throws.
            if (mergeConfig.targetAttributeName != null) {
                ((Element)targetNode).setAttribute(sourceNode.getNodeName(), sourceNode.getTextContent());
                return null;
            }

            // A rule whose JSON gives position an explicit null gets the default inside_first
            // here. The rule object is changed in place.
            if (mergeConfig.position == null) {
                mergeConfig.position = MERGE_POSITION.INSIDE_FIRST.label;
            }

            // The rule's own recoursive value wins when set. Otherwise the caller's flag applies,
            // which is false for top-level nodes and true for children of a recursive merge.
            boolean effectiveRecoursive = mergeConfig.isRecoursiveSet() ? mergeConfig.isRecoursive() : recoursive;
            // The clone depth is the inverse of recursion. A recursive merge copies only the
            // element and its attributes, then merges each child separately under its own rule
            // further down. A non-recursive merge copies the whole subtree at once. The clone is
            // adopted so that it belongs to the target document before any insertion.
            Node adopted = document.adoptNode(sourceNode.cloneNode(!effectiveRecoursive));

            // some corrections to config
            if (targetNode == rootNode) {
                if (mergeConfig.position.equals(MERGE_POSITION.AFTER.label) || mergeConfig.position.equals(MERGE_POSITION.BEFORE.label)) {
                    // if root is target, then no after/before, but only inside first/last
                    mergeConfig.position = MERGE_POSITION.INSIDE_FIRST.label;
                }
            }

            // checking conflicts
            NodeConflict nodeConflict;
            
            // Labels are matched case-sensitively, for example "inside_last". An unknown label
            // matches no constant, and the node is not placed.
            MERGE_POSITION position = MERGE_POSITION.valueOfLabel(mergeConfig.position);
            if (position == null) {
                log.warn("Can't merge node [{}] : unknown position [{}]", sourceNode.getLocalName(), mergeConfig.position);
                return null;
            }
            // Uniqueness is checked among the nodes that will become siblings: the target's parent
            // for before and after, and the target itself for inside placement.
            switch (position) {
            case BEFORE:
            case AFTER:
                nodeConflict = checkNodeConflict(adopted, targetNode.getParentNode(), position, mergeConfig);
                break;

            case INSIDE_FIRST:
            case INSIDE_LAST:
            default:
                nodeConflict = checkNodeConflict(adopted, targetNode, position, mergeConfig);
                break;
            }

            // When a conflict is found, nothing is inserted. The new node either replaces the old
            // one or is merged into it. Any other first resolution, ignore included, leaves the
            // document unchanged, although the detached copy is still recorded and returned.
            if (nodeConflict != null) {
                log.debug("\n[CONFLICT TO RESOLVE]: {}:{} -> {}:{}", nodeConflict.newNode.getLocalName(), nodeConflict.newNode.getNamespaceURI(), nodeConflict.newNode.getLocalName(), nodeConflict.newNode.getNamespaceURI());

                if (log.isDebugEnabled()) {
                    try {
                        log.debug("\nOLD NODE:\n{}\nNEW NODE:{}", CommonXMLUtils.node2string(nodeConflict.oldNode), CommonXMLUtils.node2string(nodeConflict.newNode));
                    } catch (Exception e) {
                        log.debug("ERROR :: " + e.getMessage());
                    }
                }

                // The first entry of conflicts is the node-level resolution and the second, if
                // present, the attribute-level one. An empty conflicts list falls back to conflict
                // alone. Example: conflicts [merge, replace] merges into the existing node and
                // overwrites its attributes that share a name.
                List<String> conflictResolutionList = new ArrayList<>(nodeConflict.conflictResolutionList);
                if (conflictResolutionList.isEmpty()) {
                    conflictResolutionList.add(nodeConflict.conflictResolution);
                }
                String primaryConflictResolution = conflictResolutionList.get(0);
                log.debug("\n[CONFLICT RESOLUTIONS]: {}", conflictResolutionList);

                if (MergeConfig.CONFLICT_REPLACE.equalsIgnoreCase(primaryConflictResolution)) {
                    // Replaces the old node where it stands, discarding its children and
                    // attributes. The copy is taken from the adopted node, so under recursion it
                    // carries attributes only.
                    Node replacement = targetNode.getOwnerDocument().adoptNode(nodeConflict.newNode.cloneNode(true));
                    nodeConflict.oldNode.getParentNode().replaceChild(replacement, nodeConflict.oldNode);
                    // recursive children are merged into the node now in the document
                    adopted = replacement;
                }
                else if (MergeConfig.CONFLICT_MERGE.equalsIgnoreCase(primaryConflictResolution)) {
                    log.debug("\n[CONFLICT RESOLVING]: merge");

                    // Without a second entry, existing attributes are kept and only attributes
                    // missing from the old node are added.
                    String attributeConflictResolution = (conflictResolutionList.size() > 1) ? conflictResolutionList.get(1) : MergeConfig.CONFLICT_IGNORE;
                    log.debug("\n[CONFLICT RESOLVING]: merge/{}", attributeConflictResolution);

                    // merging attributes from new node
                    for (int i = 0; i < nodeConflict.newNode.getAttributes().getLength(); i++) {
                        Node attributeNode = nodeConflict.newNode.getAttributes().item(i);

                        String attrName = attributeNode.getLocalName();
                        String attrValue = attributeNode.getNodeValue();
                        String attrNamespace = attributeNode.getNamespaceURI();
                        // Namespaced attributes are looked up and written by namespace and local
                        // name, plain ones by name. An attribute with the same local name in
                        // another namespace therefore counts as absent.
                        Node existingAttr = attrNamespace == null
                            ? nodeConflict.oldNode.getAttributes().getNamedItem(attrName)
                            : nodeConflict.oldNode.getAttributes().getNamedItemNS(attrNamespace, attrName);

                        if (existingAttr == null || MergeConfig.CONFLICT_REPLACE.equalsIgnoreCase(attributeConflictResolution)) {
                            log.debug(existingAttr == null ? "\n[ADD ATTRIBUTE]: {}/{}" : "\n[REPLACE ATTRIBUTE]: {}/{}", attrName, attrValue);
                            if (attrNamespace == null) {
                                ((Element)nodeConflict.oldNode).setAttribute(attrName, attrValue);
                            } else {
                                ((Element)nodeConflict.oldNode).setAttributeNS(attrNamespace, attributeNode.getNodeName(), attrValue);
                            }
                        }
                    }

                    // Later recursive children are merged into the existing node, which keeps its
                    // own children and its position.
                    adopted = nodeConflict.oldNode;
                }
            }
            else {
                try {
                    switch (position) {
                    case BEFORE: {
                        targetNode.getParentNode().insertBefore(adopted, targetNode);
                        break;
                    }
                    case AFTER: {
                        // Steps past siblings already placed in this run, so that several nodes
                        // placed after the same target stay in source order. Example: sources A
                        // then B, both placed after X. A goes right after X. For B, the next
                        // sibling is the recorded A, so B goes after it, giving X, A, B rather
                        // than X, B, A.
                        Node currentRef = targetNode.getNextSibling();

                        if (trackOrder) {
                            while (currentRef != null) {
                                if (processedNodes.contains(currentRef)) {
                                    currentRef = currentRef.getNextSibling();
                                }
                                else {
                                    break;
                                }
                            }
                        }

                        if (currentRef != null) {
                            targetNode.getParentNode().insertBefore(adopted, currentRef);
                        }
                        else {
                            targetNode.getParentNode().appendChild(adopted);
                        }
                        break;
                    }
                    case INSIDE_FIRST: {
                        Node currentRef = null;
                        // In the root with a <manifest> child, placement starts right after it so
                        // that the manifest stays first. Skipping recorded nodes keeps several
                        // inside_first nodes in source order: A then B gives A, B ahead of the
                        // older children.
                        if (targetNode == rootNode && manifestNode != null) {
                            // when adding to the root node, insert children after the <manifest> tag
                            currentRef = manifestNode.getNextSibling();

                        }
                        else {
                            currentRef = targetNode.getFirstChild();
                        }

                        if (trackOrder) {
                            while (currentRef != null) {
                                if (processedNodes.contains(currentRef)) {
                                    currentRef = currentRef.getNextSibling();
                                }
                                else {
                                    break;
                                }
                            }
                        }

                        // When no reference node is left, for example in an empty target or when
                        // only recorded nodes follow the start, the node is appended.
                        if (currentRef == null) {
                            targetNode.appendChild(adopted);
                        }
                        else {
                            targetNode.insertBefore(adopted, currentRef);
                        }

                        break;
                    }
                    case INSIDE_LAST: {
                        // inside_last appends without consulting processedNodes, because appending
                        // in source order already keeps that order.
                        targetNode.appendChild(adopted);
                        break;
                    }
                    default:
                        return null;
                    }
                } catch (Exception e1) {
                    log.error("Error merging node", e1);
                    return null;
                }
            }

            // This also records copies that were never inserted, such as one left out by an ignore
            // resolution, and the existing node returned by a merge resolution.
            if (trackOrder) {
                processedNodes.add(adopted);
            }

            // TODO : depth vs recoursive !

            // for target node
            if (targetNode != null) {
                MergeConfig targetMergeConfig = config.getConfig(targetNode);
                // The target's rule is looked up from the target element itself. Its childrenOrder
                // is applied only when that rule is also recursive, and the sort runs after every
                // insertion into such a target.
                if (targetMergeConfig.isRecoursive() && !targetMergeConfig.childrenOrder.isEmpty()) {
                    reorderNode(targetNode, targetMergeConfig);
                }
            }

            // Children are merged one by one into the placed node with recursion on. They are
            // recorded straight into processedNodes so that later siblings step past them. The
            // source node's own children are read, because a shallow copy has none.
            if (effectiveRecoursive) {
                // processedNodes already contain adopted, will be added few more
                mergeFilteredNodes(adopted, sourceNode.getChildNodes(), true, processedNodes);

                // for source node
                if (!mergeConfig.childrenOrder.isEmpty()) {
                    // Sorting happens once all children are in, using the source node's own
                    // childrenOrder.
                    reorderNode(adopted, mergeConfig);
                }
            }

            // Both flags default to true, and these calls run only after the children were merged.
            // A rule sets removeInlineConfig or removeMergeNS to false to skip them.
            if (mergeConfig.removeInlineConfig) {
                MergeUtils.removeInlineMergeConfig(adopted);
            }

            if (mergeConfig.removeMergeNS) {
                MergeUtils.removeMergeNSDeclaration(adopted);
            }

            return adopted;
        }

        protected void reorderNode(Node node, MergeConfig mergeConfig) {
            NodeSorter nodeSorter = new NodeSorter(node, mergeConfig);
            nodeSorter.sort();
        }
    }

    /**
     * Sorts children of node, using provided MergeConfig.
     * Allows to set order as, for example, <blueprint>: (1) transaction, (2) reference-list, (3) reference*, (4) camelContext, (5) *
     */
    protected static class NodeSorter {

        /**
         * node is the element whose children are rearranged; mergeConfig supplies its
         * childrenOrder.
         */
        Node node;
        MergeConfig mergeConfig;

        List<NodeSorter.SortGroup> orderedGroupsBeforeAny = new LinkedList<>();
        List<NodeSorter.SortGroup> orderedGroupsAny = new LinkedList<>();
        List<NodeSorter.SortGroup> orderedGroupsAfterAny = new LinkedList<>();

        List<Node> nodesToProcess = new LinkedList<>();

        public NodeSorter(Node node, MergeConfig mergeConfig) {
            this.node = node;
            this.mergeConfig = mergeConfig;
        }

        /**
         * Rebuilds the children of node in childrenOrder order. Each named entry claims the groups
         * whose element matches it, keeping their document order. Wildcard entries reserve their
         * slot first and are filled afterwards from whatever no named entry took. Groups that no
         * entry takes, which can happen without a wildcard, are appended after the ordered ones.
         * Example with order [transaction, reference, *]: children bean, reference, transaction
         * become transaction, reference, bean.
         */
        public void sort() {          
            // retrieving list of sort groups (second-level nodes + inline comments)
            List<NodeSorter.SortGroup> groupsToSort = new LinkedList<>();
            NodeSorter.SortGroup currentGroup = new NodeSorter.SortGroup();

            // Each group is an element plus the non-element nodes (comments, whitespace) just
            // before it, so comments move with their element. Nodes after the last element close
            // no group and are re-added at the end, after the children are cleared.
            for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                currentGroup.addNode(node.getChildNodes().item(i));
                if (currentGroup.closed) {
                    groupsToSort.add(currentGroup);
                    currentGroup = new NodeSorter.SortGroup();
                }
            }

            Map<String, List<NodeSorter.SortGroup>> map = new LinkedHashMap<>();
            List<String> patterns = new LinkedList<>();

            // first of all sort by section (transaction, system-properties, bean, reference, "*")
            for (String nodeData : mergeConfig.childrenOrder) {
                // Named entries match the element's local name case-insensitively and, when a
                // namespace is given, the namespace exactly.
                MergeUtils.ElementDefinition definition = MergeUtils.ElementDefinition.fromString(nodeData);
                String nodeName = definition.nodeName;
                String nodeNamespace = definition.namespace;

                // A wildcard takes its position in the LinkedHashMap now but is filled only after
                // all named entries. A named entry listed after * therefore still claims its
                // elements first.
                if ("*".equals(nodeName)) {
                    map.put(nodeData, new LinkedList<>());
                    patterns.add(nodeData);
                    continue;
                }

                final String _name = nodeName;
                final String _namespace = nodeNamespace;
                List<NodeSorter.SortGroup> filtered = groupsToSort.stream()
                    .filter(g -> _name.equalsIgnoreCase(g.mainNode.getLocalName()))
                    .filter(g -> CommonUtils.isValid(_namespace) ? _namespace.equals(g.mainNode.getNamespaceURI()) : true)
                    .collect(Collectors.toList());

                if (filtered != null) {
                    map.put(nodeData, filtered);
                    // Claimed groups leave the pool, so later entries cannot take them again.
                    groupsToSort.removeAll(filtered);
                }
            }

            // Wildcards are filled in their listed order. A wildcard with text after its first
            // colon takes only elements in that namespace, while a bare * takes all the rest.
            // Example: [*:ns, *] puts elements of namespace ns before all others.
            for (String pattern : patterns) {
                // Once every group is placed, the remaining wildcards stay empty.
                if (groupsToSort.isEmpty()) {
                    break;
                }

                int index = pattern.indexOf(":");
                String nodeName = null;
                String nodeNamespace = null;

                if (index > 0) {
                    try {
                        nodeNamespace = pattern.substring(index + 1);
                    }
                    catch (Exception ignore) {

                    }
                }

                final String _namespace = nodeNamespace;

                List<NodeSorter.SortGroup> filtered = groupsToSort.stream().filter(g -> _namespace == null ? true : _namespace.equals(g.mainNode.getNamespaceURI())).collect(Collectors.toList());
                if (!filtered.isEmpty()) {
                    map.get(pattern).addAll(filtered);
                    groupsToSort.removeAll(filtered);
                }
            }

            // create new node children from sorted groups
            while(node.hasChildNodes()) {
                // All children are detached first. The groups still hold references to them, so
                // the loops below re-append them in the new order.
                node.removeChild(node.getFirstChild());
            }

            for (String key : map.keySet()) {
                List<NodeSorter.SortGroup> list = map.get(key);
                if (!list.isEmpty()) {
                    for (NodeSorter.SortGroup group : list) {
                        if (!group.allNodes.isEmpty()) {
                            for (Node n : group.allNodes) {
                                node.appendChild(node.getOwnerDocument().adoptNode(n));
                            }
                        }
                    }
                }
            }

            // Groups that no entry claimed keep their relative order after the ordered ones.
            for (NodeSorter.SortGroup group : groupsToSort) {
                for (Node n : group.allNodes) {
                    node.appendChild(node.getOwnerDocument().adoptNode(n));
                }
            }
            // currentGroup holds the nodes after the last element, which never closed a group, so
            // trailing comments and whitespace stay at the very end.
            for (Node n : currentGroup.allNodes) {
                node.appendChild(node.getOwnerDocument().adoptNode(n));
            }
        }

        /**
         * Collects nodes up to and including the first element, which becomes mainNode and closes
         * the group. addNode returns whether the group is now closed.
         */
        protected static class SortGroup {
            // comments before element, and element itself
            Node mainNode;
            List<Node> allNodes = new LinkedList<>();
            boolean closed = false;

            public boolean addNode(Node node) {
                allNodes.add(node);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    mainNode = node;
                    closed = true;
                }
                return closed;
            }
        }
    }

    // Pairs the copy being merged with the existing sibling it duplicates, plus the conflict and
    // conflicts values of the rule that found the match.
    protected  static class NodeConflict {
        public Node newNode;
        public Node oldNode;
        public String conflictResolution;
        public List<String> conflictResolutionList = new ArrayList<>();
    }

    // Resolves the rule for an element from the loaded JSON, keyed by element name, and overlays
    // inline attributes from the element itself. load must run before addConfig or getConfig,
    // because both read config.
    protected static class MergeProcessorConfig {

        JsonObject config;
        /**
         * Returned for elements whose combined rule is empty or cannot be deserialized. The same
         * instance is handed out for every such element, so a change made to it by a caller
         * affects later lookups.
         */
        MergeConfig DEFAULT_CONFIG = new MergeConfig() {{
            targetNodeName = null;
            targetNodeNamespace = null;
            position = MERGE_POSITION.INSIDE_FIRST.label;
        }};

        /**
         * The copy is deep, so later additions never change the caller's object.
         */
        public void load(JsonObject object) {
            config = object.deepCopy();
        }

        /**
         * JSONUtils.mergeObjects gets the incoming copy first and the accumulated rules second.
         * getConfig uses the same argument order when it lays inline attributes over a rule.
         */
        public void addConfig(JsonObject object) {
            JSONUtils.mergeObjects(object.deepCopy(), config);
        }

        /**
         * Looks up the rule by local name plus namespace URI, then by local name alone, then by *,
         * and overlays the element's inline attributes. Example: an element bean in namespace N
         * tries the keys bean:N, bean and *. An element without a namespace tries bean:null first,
         * because the null is concatenated into the key. Keys are compared case-sensitively.
         */
        public MergeConfig getConfig(Node sourceNode) {

            String name = sourceNode.getLocalName();
            String namespace = sourceNode.getNamespaceURI();

            JsonElement configElement = null;
            JsonObject finalConfig = new JsonObject();

            if (config.has(name + ":" + namespace)) {
                configElement = config.get(name + ":" + namespace);
            }
            else if (config.has(name)) {
                configElement = config.get(name);
            }
            else if (config.has("*")) {
                configElement = config.get("*");
            }

            if (configElement != null) {
                if (configElement.isJsonObject()) {
                    // copy, so that inline config does not leak into the shared config
                    finalConfig = configElement.getAsJsonObject().deepCopy();
                }
                else {
                    // A rule that is not an object, such as a string or an array, is kept under
                    // data. MergeConfig has no field of that name, so Gson skips it and only
                    // inline attributes change the defaults.
                    finalConfig.add("data", configElement);
                }
            }

            JsonObject inline = getInlineConfig(sourceNode);
            JSONUtils.mergeObjects(inline, finalConfig);

            // An empty rule with no inline attributes returns the shared default instead of a
            // fresh object. Otherwise Gson maps JSON keys to MergeConfig field names, and fields
            // absent from the JSON keep their initial values.
            if (finalConfig.entrySet().size() == 0) {
                return DEFAULT_CONFIG;
            }
            else {
                try {
                    return new Gson().fromJson(finalConfig, MergeConfig.class);
                }
                catch (Exception e) {
                    log.error("Error getting merge config", e);
                    return DEFAULT_CONFIG;
                }
            }
        }

        /**
         * Collects the attributes in the merge schema namespace tested below, keyed by local name.
         * Values are typed as long first, then double, then boolean, otherwise string: a
         * recoursive attribute of true gives true, and a position attribute of after gives
         * "after". No inline value can be a JSON array, so list fields such as unique cannot be
         * set inline. Gson then fails and getConfig returns the default rule.
         */
        protected JsonObject getInlineConfig(Node sourceNode) {
            JsonObject result = new JsonObject();
            if (sourceNode instanceof Element) {
                Element source = (Element)sourceNode;
                NamedNodeMap attributes = source.getAttributes();
                int numAttrs = attributes.getLength();
                for (int i = 0; i < numAttrs; i++) {
                    Attr attr = (Attr)attributes.item(i);

                    if ("http://www.alrevia.ru/schemas/merge/1.0".equals(attr.getNamespaceURI())) {
                        String name = attr.getLocalName();
                        String value = attr.getNodeValue();
                        try {
                            // Whole numbers become longs first, so 5 stays an integer while 2.5
                            // falls through to double.
                            Long l = Long.parseLong(value);
                            result.addProperty(name, l);
                        }
                        catch (Exception ignoreL) {
                            try {
                                Double d = Double.parseDouble(value);
                                result.addProperty(name, d);
                            }
                            catch (Exception ignoreD) {
                                if ("true".equalsIgnoreCase(value)) {
                                    result.addProperty(name, true);
                                }
                                else if ("false".equalsIgnoreCase(value)) {
                                    result.addProperty(name, false);
                                }
                                else {
                                    result.addProperty(name, value);
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }
    }

    // Placement relative to the target: before and after make the node a sibling, inside_first and
    // inside_last make it a child. The labels are the strings that rules accept.
    protected enum MERGE_POSITION {
        BEFORE("before"),
        AFTER("after"),
        INSIDE_FIRST("inside_first"),
        INSIDE_LAST("inside_last");

        public String label;

        MERGE_POSITION(String label) {
            this.label = label;
        }

        /**
         * Linear scan over the labels; returns null when none is equal, including for a null
         * label.
         */
        public static MERGE_POSITION valueOfLabel(String label) {
            for (MERGE_POSITION e : values()) {
                if (e.label.equals(label)) {
                    return e;
                }
            }
            return null;
        }
    }

    // Rule for one element as read by Gson. Field names are the JSON keys, so they must be written
    // exactly as spelled, recoursive and isTransparent included.
    protected static class MergeConfig {

        public static final String CONFLICT_IGNORE = "ignore";
        public static final String CONFLICT_REPLACE = "replace";
        public static final String CONFLICT_MERGE = "merge";

        String targetNodeName;
        String targetNodeNamespace;

        /**
         * mergeNode only tests this for null: any value turns the source node into an attribute on
         * the target.
         */
        String targetAttributeName;

        String position = MERGE_POSITION.INSIDE_FIRST.label; // "before/after/inside_first/inside_last"
        boolean ignoreNamespace = false;
        boolean ignore = false;
        /**
         * Boolean rather than boolean, so that an unset value can defer to the caller's recursion
         * flag in mergeNode.
         */
        Boolean recoursive = null;
        boolean isTransparent = false;

        /* If target node not exists, then create in automatically */
        boolean createTargetNode = false;
        /* If target node not exists, then create in automatically with this XML definition */
        String targetNodeXML;

        /**
         * Attribute names whose values identify a duplicate among the future siblings. An empty
         * list disables conflict checks.
         */
        List<String> unique = new ArrayList<>();
        /**
         * Node-level resolution used when conflicts is empty: replace, merge, or anything else. It
         * defaults to ignore, which leaves the document unchanged.
         */
        String conflict;
        /**
         * Ordered resolutions: the first is for the node, and the second is for attributes under
         * merge. Later entries are not read.
         */
        List<String> conflicts = new ArrayList<>();

        /**
         * Child order by element name, optional namespace and * wildcards. It is applied to the
         * placed node after its recursive merge, and to a target only when the target's rule is
         * also recursive.
         */
        List<String> childrenOrder = new ArrayList<>();
        /**
         * Makes targetNodeName an XPath expression, parsed by MergeUtils.XPathComponents and
         * evaluated from the default target.
         */
        boolean useXPath = false;

        // by default should be removed
        boolean removeInlineConfig = true;
        boolean removeMergeNS = true;

        public MergeConfig() {
        }

        public boolean isRecoursiveSet() {
            return recoursive != null;
        }

        /**
         * An unset flag counts as false.
         */
        public boolean isRecoursive() {
            return isRecoursiveSet() ? recoursive : false;
        }
        public void setRecoursive(boolean recoursive) {
            this.recoursive = recoursive;
        }

        public String getTargetNodeName() {
            return targetNodeName;
        }
        public void setTargetNodeName(String targetNodeName) {
            this.targetNodeName = targetNodeName;
        }

        public boolean isCreateTargetNode() {
            return createTargetNode;
        }
        public void setCreateTargetNode(boolean createTargetNode) {
            this.createTargetNode = createTargetNode;
        }

        public String getTargetNodeXML() {
            return targetNodeXML;
        }
        public void setTargetNodeXML(String targetNodeXML) {
            this.targetNodeXML = targetNodeXML;
        }

        public String getTargetNodeNamespace() {
            return targetNodeNamespace;
        }
        public void setTargetNodeNamespace(String targetNodeNamespace) {
            this.targetNodeNamespace = targetNodeNamespace;
        }

        public MERGE_POSITION getPosition() {
            return MERGE_POSITION.valueOfLabel(position);
        }
        public void setPosition(String position) {
            this.position = position;
        }

        public boolean isIgnoreNamespace() {
            return ignoreNamespace;
        }

        public boolean isIgnore() {
            return ignore;
        }
        public void setIgnore(boolean ignore) {
            this.ignore = ignore;
        }

        public boolean isTransparent() {
            return isTransparent;
        }
        public void setTransparent(boolean isTransparent) {
            this.isTransparent = isTransparent;
        }

        public List<String> getUnique() {
            return unique;
        }
        public void setUnique(List<String> unique) {
            this.unique = unique;
        }

        public String getConflict() {
            return conflict;
        }
        public void setConflict(String conflict) {
            this.conflict = conflict;
        }

        public List<String> getConflicts() {
            return conflicts;
        }
        public void setConflicts(List<String> conflicts) {
            this.conflicts = conflicts;
        }

        public List<String> getChildrenOrder() {
            return childrenOrder;
        }
        public void setChildrenOrder(List<String> childrenOrder) {
            this.childrenOrder = childrenOrder;
        }

        public boolean isUseXPath() {
            return useXPath;
        }
        public void setUseXPath(boolean useXPath) {
            this.useXPath = useXPath;
        }
    }
}
