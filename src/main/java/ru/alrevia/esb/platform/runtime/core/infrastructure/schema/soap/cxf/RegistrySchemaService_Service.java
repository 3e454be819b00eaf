/*
 * Builds JAX-WS client proxies for RegistrySchemaService. The class's static initialiser looks up
 * the WSDL on the classpath once. Constructors either use that default location and service QName
 * or take caller-supplied ones, optionally with WebServiceFeatures. getRegistrySchemaServiceSOAP
 * then asks the Service for a port proxy bound to the single SOAP port.
 */
package ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * The name and namespace here must agree with SERVICE and with the service element in the WSDL.
 */
@WebServiceClient(name = "registry-schema-service", wsdlLocation = "classpath:wsdl/registry-schema-service.wsdl", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/")
public class RegistrySchemaService_Service extends Service {

    /**
     * Set once in the static block. It is null when the classpath holds no
     * wsdl/registry-schema-service.wsdl.
     */
    public final static URL WSDL_LOCATION;
    /**
     * Qualified name of the WSDL service element, used by every constructor that is not given a
     * serviceName.
     */
    public final static QName SERVICE = new QName("http://www.registry-vendor.example/registry-schema-service/", "registry-schema-service");
    /**
     * Qualified name of the WSDL port that both port getters request.
     */
    public final static QName RegistrySchemaServiceSOAP = new QName("http://www.registry-vendor.example/registry-schema-service/", "registry-schema-serviceSOAP");

    static {
        // Resolves the path relative to the class loader's root, so it must not begin with a
        // slash.
        URL url = RegistrySchemaService_Service.class.getClassLoader().getResource("wsdl/registry-schema-service.wsdl");
        if ( url == null ) {
            // A missing WSDL is logged only at INFO and does not stop class loading.
            Logger.getLogger(RegistrySchemaService_Service.class.getName()).log(
                Level.INFO, "Can not initialize the default wsdl from {0}", "classpath:wsdl/registry-schema-service.wsdl");
        }
        WSDL_LOCATION = url;
    }

    /**
     * Custom WSDL location with the default service name.
     */
    public RegistrySchemaService_Service(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public RegistrySchemaService_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Uses the classpath WSDL; if that lookup failed, null is passed on to Service.
     */
    public RegistrySchemaService_Service() {
        super(WSDL_LOCATION, SERVICE);
    }

    public RegistrySchemaService_Service(WebServiceFeature ... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public RegistrySchemaService_Service(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public RegistrySchemaService_Service(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     *
     * @return
     *     returns RegistrySchemaService
     */
    @WebEndpoint(name = "registry-schema-serviceSOAP")
    public RegistrySchemaService getRegistrySchemaServiceSOAP() {
        // Returns a proxy whose calls go through the registry-schema-serviceSOAP port, with
        // default features.
        return super.getPort(RegistrySchemaServiceSOAP, RegistrySchemaService.class);
    }

    /**
     *
     * @param features
     *     A list of {@link WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns RegistrySchemaService
     */
    @WebEndpoint(name = "registry-schema-serviceSOAP")
    public RegistrySchemaService getRegistrySchemaServiceSOAP(WebServiceFeature... features) {
        // Features passed here apply only to this proxy; any feature not listed keeps its default.
        return super.getPort(RegistrySchemaServiceSOAP, RegistrySchemaService.class, features);
    }

}
