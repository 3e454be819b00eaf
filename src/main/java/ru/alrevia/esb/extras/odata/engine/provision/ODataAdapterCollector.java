/*
 * Keeps a shared EDM provider in step with ODataAdapter services by appending each registered
 * adapter's EDM provider to it and deleting each departing one. Adapters are keyed by namespace.
 * Every change raises a flag, which a caller polls through isUpdated. The provider must be an
 * EdmRebuilder, or both hooks throw.
 */
package ru.alrevia.esb.extras.odata.engine.provision;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;

import ru.alrevia.esb.extras.odata.common.adapter.ODataAdapter;
import ru.alrevia.esb.extras.odata.engine.edm.EdmRebuilder;
import ru.alrevia.platform.base.support.osgi.service.CommonNamedReferenceListener;

public class ODataAdapterCollector extends CommonNamedReferenceListener<ODataAdapter> {
    private static final Log LOG = LogFactory.getLog(ODataAdapterCollector.class);
    /**
     * Raised by register and unregister and cleared when read, so several changes between two
     * reads are reported as one.
     */
    private volatile boolean updated = false;
    private CsdlAbstractEdmProvider odataEdmHandler;

    public ODataAdapterCollector(CsdlAbstractEdmProvider odataEdmHandler) {
        this.odataEdmHandler = odataEdmHandler;
    }

    @Override
    protected String getObjectName(ODataAdapter object) {
        // The namespace is the name this listener tracks the adapter under.
        return object.getNamespace();
    }

    @Override
    protected void doAfterRegister(ODataAdapter service) throws Exception {
        LOG.info("Register ODataAdapter for " + service.getNamespace());
        // The type is checked on every call because setOdataEdmHandler can swap the handler. A
        // failure throws before the flag is raised.
        if (odataEdmHandler instanceof EdmRebuilder) {
            ((EdmRebuilder) odataEdmHandler).append(service.getODataEdmProvider());
            updated = true;
        } else {
            throw new IllegalArgumentException("odataEdmHandler is not EdmRebuilder");
        }
    }

    @Override
    protected void doBeforeUnregister(ODataAdapter service) throws Exception {
        LOG.info("Unregister ODataAdapter for " + service.getNamespace());
        if (odataEdmHandler instanceof EdmRebuilder) {
            ((EdmRebuilder) odataEdmHandler).delete(service.getODataEdmProvider());
            updated = true;
        } else {
            throw new IllegalArgumentException("odataEdmHandler is not EdmRebuilder");
        }
    }

    // Reports a pending change once and clears the flag
    public synchronized boolean isUpdated() {
        if (updated) {
            updated = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Setting true makes the next isUpdated report a change even when no adapter came or went.
     */
    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public CsdlAbstractEdmProvider getOdataEdmHandler() {
        return odataEdmHandler;
    }

    public void setOdataEdmHandler(CsdlAbstractEdmProvider odataEdmHandler) {
        this.odataEdmHandler = odataEdmHandler;
    }


}
