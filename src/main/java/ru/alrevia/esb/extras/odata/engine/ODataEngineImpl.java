/*
 * Serves OData HTTP requests through one Olingo handler built from the collector's EDM provider
 * and the given processors. The constructor builds the handler once. Each request then checks the
 * collector's updated flag; when it is set, the handler is rebuilt so metadata changes take effect
 * before dispatch.
 */
package ru.alrevia.esb.extras.odata.engine;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataHttpHandler;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.processor.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.extras.odata.common.ODataEngine;
import ru.alrevia.esb.extras.odata.engine.provision.ODataAdapterCollector;

public class ODataEngineImpl implements ODataEngine {

    private static final Logger LOG = LoggerFactory.getLogger(ODataEngineImpl.class);

    private int uriSplit = 1; // path segments skipped before the OData resource path
    private ODataAdapterCollector adapterCollector;
    private List<Processor> processors;

    private volatile ODataHttpHandler handler;

    public ODataEngineImpl(ODataAdapterCollector adapterCollector, List<Processor> processors){
        this.adapterCollector = adapterCollector;
        this.processors = processors;
        initODataHandler();
    }
    /**
     * Creates a fresh OData instance and service metadata with no references, registers every
     * processor and applies the current uriSplit. The previous handler is replaced entirely.
     */
    public synchronized void initODataHandler() {
        LOG.info("ODataEngine initialization: uriSplit " + uriSplit);
        OData odata = OData.newInstance();
        ServiceMetadata edm = odata.createServiceMetadata(adapterCollector.getOdataEdmHandler(),
                new ArrayList<>());
        ODataHttpHandler newHandler = odata.createHandler(edm);
        processors.forEach(p -> newHandler.register(p));
        newHandler.setSplit(uriSplit);
        handler = newHandler;
    }
    @Override
    public void process(HttpServletRequest request, HttpServletResponse response) {
        // The rebuild runs on the request thread before dispatch, so this very request already
        // sees the new metadata.
        if (adapterCollector.isUpdated()){
            initODataHandler();
        }
        handler.process(request, response);
    }

    public List<Processor> getProcessors() {
        return processors;
    }

    public void setProcessors(List<Processor> processors) {
        this.processors = processors;
    }

    public int getUriSplit() {
        return uriSplit;
    }

    /**
     * The constructor has already built the handler with the default of 1, so a new value only
     * applies at the next initODataHandler call.
     */
    public void setUriSplit(int uriSplit) {
        this.uriSplit = uriSplit;
    }

    public ODataHttpHandler getHandler() {
        return handler;
    }

    public void setHandler(ODataHttpHandler handler) {
        this.handler = handler;
    }
}
