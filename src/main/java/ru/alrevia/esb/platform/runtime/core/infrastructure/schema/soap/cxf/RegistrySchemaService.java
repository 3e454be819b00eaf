/*
 * Declares the client-side SOAP contract for a registry of schema resources and their info
 * records, with operations to list, fetch, load, reload, edit and remove them. Because the binding
 * uses the bare parameter style, each operation sends its single request value directly as the
 * body element named in its WebParam and gets back the element named in its WebResult. The reload,
 * load and edit operations also take a createdBy string, sent as a SOAP header.
 * RegistrySchemaService_Service turns this interface into a callable proxy.
 */
package ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The portType name and namespace must match the bundled WSDL. XmlSeeAlso pulls ObjectFactory into
 * the JAXB context so that the request and response types it creates can be marshalled.
 */
@WebService(targetNamespace = "http://www.registry-vendor.example/registry-schema-service/", name = "registry-schema-service")
@XmlSeeAlso({ ObjectFactory.class })
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface RegistrySchemaService {

    // This operation sets no SOAPAction, unlike most of the others, so the request is routed only
    // by its body element, getResourceInfoListByFullPathRequest.
    @WebMethod
    @WebResult(name = "getResourceInfoListResponse", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/", partName = "response")
    public GetResourceInfoList getResourceInfoListByFullPath(
        @WebParam(partName = "request", name = "getResourceInfoListByFullPathRequest", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/")
        GetResourceInfoListByFullPathRequest request
    );

    // The list operations all return the same getResourceInfoListResponse element as
    // GetResourceInfoList, so callers read every filtered variant the same way.
    @WebMethod(action = "http://www.registry-vendor.example/registry-schema-service/get-resourceInfo-info-list")
    @WebResult(name = "getResourceInfoListResponse", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/", partName = "response")
    public GetResourceInfoList getResourceInfoList(
        @WebParam(partName = "request", name = "getResourceInfoListRequest", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/")
        GetResourceInfoListRequest request
    );

    // Sends the ResourceType, which holds an id and the raw resourceValue bytes, as the body.
    // createdBy is marked header = true, so it travels in the SOAP header and not in the body.
    @WebMethod(action = "http://www.registry-vendor.example/registry-schema-service/reload-resourceInfo")
    @WebResult(name = "response", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/", partName = "response")
    public String reloadResource(
        @WebParam(partName = "request", name = "ResourceType", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/")
        ResourceType request,
        @WebParam(partName = "header", name = "createdBy", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/", header = true)
        String createdBy
    );

    // The request is a bare primitive long. Since it is primitive, a missing value cannot be
    // passed as null. The result comes back as the FullResourceType element.
    @WebMethod(action = "http://www.registry-vendor.example/registry-schema-service/get-resourceInfo")
    @WebResult(name = "FullResourceType", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/", partName = "response")
    public FullResourceType getResource(
        @WebParam(partName = "request", name = "getResourceRequest", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/")
        long request
    );

    // The returned String is the only outcome the caller sees. The ResourceInfoType body carries
    // the info fields, without the id and audit fields that ResourceInfoFullType adds.
    @WebMethod(action = "http://www.registry-vendor.example/registry-schema-service/load-resourceInfo-info")
    @WebResult(name = "response", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/", partName = "response")
    public String loadResourceInfo(
        @WebParam(partName = "request", name = "loadResourceInfoRequest", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/")
        ResourceInfoType request,
        @WebParam(partName = "header", name = "createdBy", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/", header = true)
        String createdBy
    );

    // Info records are removed by a String key, while resources are removed by a long id. Unlike
    // the load and edit calls, this one sends no createdBy header.
    @WebMethod(action = "http://www.registry-vendor.example/registry-schema-service/remove-resourceInfo-info")
    @WebResult(name = "response", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/", partName = "response")
    public String removeResourceInfo(
        @WebParam(partName = "request", name = "removeResourceInfoRequest", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/")
        String request
    );

    // Same shape as loadResourceInfo: a typed body part plus a createdBy header, and a String
    // response.
    @WebMethod(action = "http://www.registry-vendor.example/registry-schema-service/load-resourceInfo")
    @WebResult(name = "response", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/", partName = "response")
    public String loadResource(
        @WebParam(partName = "request", name = "loadResourceRequest", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/")
        LoadResourceType request,
        @WebParam(partName = "header", name = "createdBy", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/", header = true)
        String createdBy
    );

    // Filters by name and returns the shared list response element.
    @WebMethod(action = "http://www.registry-vendor.example/registry-schema-service/get-resourceInfo-info-list-by-name")
    @WebResult(name = "getResourceInfoListResponse", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/", partName = "response")
    public GetResourceInfoList getResourceInfoListByName(
        @WebParam(partName = "request", name = "getResourceInfoListByNameRequest", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/")
        GetResourceInfoListByNameRequest request
    );

    // Filters by namespace and returns the shared list response element.
    @WebMethod(action = "http://www.registry-vendor.example/registry-schema-service/get-resourceInfo-info-list-by-namespace")
    @WebResult(name = "getResourceInfoListResponse", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/", partName = "response")
    public GetResourceInfoList getResourceInfoListByNamespace(
        @WebParam(partName = "request", name = "getResourceInfoListByNamespaceRequest", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/")
        GetResourceInfoListByNamespaceRequest request
    );

    // Like getResourceInfoListByFullPath, this declares no SOAPAction, so only its body element
    // getResourceInfoListByPathRequest identifies the call.
    @WebMethod
    @WebResult(name = "getResourceInfoListResponse", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/", partName = "response")
    public GetResourceInfoList getResourceInfoListByPath(
        @WebParam(partName = "request", name = "getResourceInfoListByPathRequest", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/")
        GetResourceInfoListByPathRequest request
    );

    // Takes the resource id as a bare long body part and sends no createdBy header.
    @WebMethod(action = "http://www.registry-vendor.example/registry-schema-service/remove-resourceInfo")
    @WebResult(name = "response", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/", partName = "response")
    public String removeResource(
        @WebParam(partName = "request", name = "removeResourceRequest", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/")
        long request
    );

    // Declares no SOAPAction; the request is identified by the
    // getResourceInfoListByFullNameRequest element.
    @WebMethod
    @WebResult(name = "getResourceInfoListResponse", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/", partName = "response")
    public GetResourceInfoList getResourceInfoListByFullName(
        @WebParam(partName = "request", name = "getResourceInfoListByFullNameRequest", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/")
        GetResourceInfoListByFullNameRequest request
    );

    // The body is an EditedResourceInfoFullType, and the editor's identity is sent in the
    // createdBy header.
    @WebMethod(action = "http://www.registry-vendor.example/registry-schema-service/edit-resourceInfo-info")
    @WebResult(name = "response", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/", partName = "response")
    public String editResourceInfo(
        @WebParam(partName = "request", name = "editResourceInfoRequest", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/")
        EditedResourceInfoFullType request,
        @WebParam(partName = "header", name = "createdBy", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/", header = true)
        String createdBy
    );

    // Looks up a single info record by a String key. It returns ResourceInfoFullType, which adds
    // the id and the created and edited audit fields to the ResourceInfoType fields.
    @WebMethod(action = "http://www.registry-vendor.example/registry-schema-service/get-resourceInfo-info")
    @WebResult(name = "getResourceInfoResponse", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/", partName = "response")
    public ResourceInfoFullType getResourceInfo(
        @WebParam(partName = "request", name = "getResourceInfoRequest", targetNamespace = "http://www.registry-vendor.example/registry-schema-service/")
        String request
    );
}
