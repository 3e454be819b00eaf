/*
 * Reloads the EDM of one adapter at runtime. The adapter's provider refreshes itself, the
 * aggregated EDM handler replaces that provider's contribution, and the collector is flagged so
 * the OData engine rebuilds its HTTP handler on the next request.
 */
package ru.alrevia.esb.extras.odata.engine.management;

import java.util.Collections;

import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;

import ru.alrevia.esb.extras.odata.common.ODataEngine;
import ru.alrevia.esb.extras.odata.common.adapter.ODataAdapter;
import ru.alrevia.esb.extras.odata.common.management.ODataInternalManager;
import ru.alrevia.esb.extras.odata.common.util.ODataUtil;
import ru.alrevia.esb.extras.odata.engine.edm.EdmRebuilder;
import ru.alrevia.esb.extras.odata.engine.provision.ODataAdapterCollector;

public class ODataInternalManagerImpl implements ODataInternalManager {

    private CsdlAbstractEdmProvider odataEdmHandler;
    private ODataAdapterCollector oDataAdapterCollector;
    private ODataUtil oDataUtil;
    private ODataEngine oDataEngine;

    public ODataInternalManagerImpl (ODataEngine oDataEngine,
                                     CsdlAbstractEdmProvider odataEdmHandler,
                                     ODataAdapterCollector oDataAdapterCollector,
                                     ODataUtil oDataUtil){
        this.oDataEngine = oDataEngine;
        this.odataEdmHandler = odataEdmHandler;
        this.oDataAdapterCollector = oDataAdapterCollector;
        this.oDataUtil = oDataUtil;
    }

    /**
     * The handler passed to the constructor must implement EdmRebuilder, since it is cast here.
     * The refresh must run before the rebuild so the rebuild reads the provider's new types and
     * sets.
     */
    public void refreshEdm(String namespace) throws Exception{
        ODataAdapter oDataAdapter = oDataAdapterCollector.getReference(namespace);
        oDataAdapter.getODataEdmProvider().refresh();

        ((EdmRebuilder)odataEdmHandler).rebuild(Collections.singletonMap(namespace, oDataAdapter.getODataEdmProvider()));
        // Set last, after the EDM is rebuilt, so the engine's reinitialization picks up the
        // complete new metadata.
        oDataAdapterCollector.setUpdated(true);
    }

    public CsdlAbstractEdmProvider getOdataEdmHandler() {
        return odataEdmHandler;
    }

    public ODataAdapterCollector getoDataAdapterCollector() {
        return oDataAdapterCollector;
    }

    public ODataUtil getoDataUtil() {
        return oDataUtil;
    }

    public ODataEngine getoDataEngine() {
        return oDataEngine;
    }
}
