package ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	private static final QName _LoadResourceRequest_QNAME = new QName(
			"http://www.registry-vendor.example/registry-schema-service/", "loadResourceRequest");
	/**
	 * This global element name is the same as its type name, capital letter included, and the same
	 * holds for FullResourceType below.
	 */
	private static final QName _ResourceType_QNAME = new QName("http://www.registry-vendor.example/registry-schema-service/",
			"ResourceType");
	private static final QName _FullResourceType_QNAME = new QName("http://www.registry-vendor.example/registry-schema-service/",
			"FullResourceType");
	/**
	 * Resource removal and lookup carry the id as a Long. The resource-info counterparts below
	 * carry it as a String, which the service parses with Long.valueOf.
	 */
	private static final QName _RemoveResourceRequest_QNAME = new QName("http://www.registry-vendor.example/registry-schema-service/",
			"removeResourceRequest");
	private static final QName _GetResourceRequest_QNAME = new QName("http://www.registry-vendor.example/registry-schema-service/",
			"getResourceRequest");
	private static final QName _LoadResourceInfoRequest_QNAME = new QName(
			"http://www.registry-vendor.example/registry-schema-service/", "loadResourceInfoRequest");
	private static final QName _EditResourceInfoRequest_QNAME = new QName(
			"http://www.registry-vendor.example/registry-schema-service/", "editResourceInfoRequest");
	private static final QName _RemoveResourceInfoRequest_QNAME = new QName(
			"http://www.registry-vendor.example/registry-schema-service/", "removeResourceInfoRequest");
	private static final QName _GetResourceInfoRequest_QNAME = new QName(
			"http://www.registry-vendor.example/registry-schema-service/", "getResourceInfoRequest");
	/**
	 * Single and list lookups have separate response elements, wrapping ResourceInfoFullType and
	 * GetResourceInfoList.
	 */
	private static final QName _GetResourceInfoResponse_QNAME = new QName(
			"http://www.registry-vendor.example/registry-schema-service/", "getResourceInfoResponse");
	private static final QName _GetResourceInfoListResponse_QNAME = new QName(
			"http://www.registry-vendor.example/registry-schema-service/", "getResourceInfoListResponse");
	private static final QName _CreatedBy_QNAME = new QName("http://www.registry-vendor.example/registry-schema-service/",
			"createdBy");
	/**
	 * This is the plain string response element. The service operations return ids and results as
	 * text.
	 */
	private static final QName _Response_QNAME = new QName("http://www.registry-vendor.example/registry-schema-service/", "response");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema
	 * derived classes for package: ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link LoadResourceType }
	 * 
	 */
	public LoadResourceType createLoadResourceType() {
		// The no-argument factories return empty instances with every field unset; primitive ids
		// read as 0.
		return new LoadResourceType();
	}

	/**
	 * Create an instance of {@link ResourceType }
	 * 
	 */
	public ResourceType createResourceType() {
		return new ResourceType();
	}

	/**
	 * Create an instance of {@link FullResourceType }
	 * 
	 */
	public FullResourceType createFullResourceType() {
		return new FullResourceType();
	}

	/**
	 * Create an instance of {@link ResourceInfoType }
	 * 
	 */
	public ResourceInfoType createResourceInfoType() {
		return new ResourceInfoType();
	}

	/**
	 * Create an instance of {@link EditedResourceInfoFullType }
	 * 
	 */
	public EditedResourceInfoFullType createEditedResourceInfoFullType() {
		return new EditedResourceInfoFullType();
	}

	/**
	 * Create an instance of {@link ResourceInfoFullType }
	 * 
	 */
	public ResourceInfoFullType createResourceInfoFullType() {
		return new ResourceInfoFullType();
	}

	/**
	 * Create an instance of {@link GetResourceInfoListRequest }
	 * 
	 */
	public GetResourceInfoListRequest createGetResourceInfoListRequest() {
		// Request classes marked @XmlRootElement can be marshalled directly. Types without that
		// annotation, such as LoadResourceType, need one of the JAXBElement factories below.
		return new GetResourceInfoListRequest();
	}

	/**
	 * Create an instance of {@link GetResourceInfoListByNameRequest }
	 * 
	 */
	public GetResourceInfoListByNameRequest createGetResourceInfoListByNameRequest() {
		return new GetResourceInfoListByNameRequest();
	}

	/**
	 * Create an instance of {@link GetResourceInfoListByFullNameRequest }
	 * 
	 */
	public GetResourceInfoListByFullNameRequest createGetResourceInfoListByFullNameRequest() {
		return new GetResourceInfoListByFullNameRequest();
	}

	/**
	 * Create an instance of {@link GetResourceInfoListByPathRequest }
	 * 
	 */
	public GetResourceInfoListByPathRequest createGetResourceInfoListByPathRequest() {
		return new GetResourceInfoListByPathRequest();
	}

	/**
	 * Create an instance of {@link GetResourceInfoListByFullPathRequest }
	 * 
	 */
	public GetResourceInfoListByFullPathRequest createGetResourceInfoListByFullPathRequest() {
		return new GetResourceInfoListByFullPathRequest();
	}

	/**
	 * Create an instance of {@link GetResourceInfoListByNamespaceRequest }
	 * 
	 */
	public GetResourceInfoListByNamespaceRequest createGetResourceInfoListByNamespaceRequest() {
		return new GetResourceInfoListByNamespaceRequest();
	}

	/**
	 * Create an instance of {@link GetResourceInfoList }
	 * 
	 */
	public GetResourceInfoList createGetResourceInfoList() {
		return new GetResourceInfoList();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link LoadResourceType
	 * }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.registry-vendor.example/registry-schema-service/", name = "loadResourceRequest")
	public JAXBElement<LoadResourceType> createLoadResourceRequest(LoadResourceType value) {
		// The null scope makes this a global element declaration rather than one local to an
		// enclosing type.
		return new JAXBElement<LoadResourceType>(_LoadResourceRequest_QNAME, LoadResourceType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link ResourceType
	 * }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.registry-vendor.example/registry-schema-service/", name = "ResourceType")
	public JAXBElement<ResourceType> createResourceType(ResourceType value) {
		return new JAXBElement<ResourceType>(_ResourceType_QNAME, ResourceType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link FullResourceType
	 * }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.registry-vendor.example/registry-schema-service/", name = "FullResourceType")
	public JAXBElement<FullResourceType> createFullResourceType(FullResourceType value) {
		return new JAXBElement<FullResourceType>(_FullResourceType_QNAME, FullResourceType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link Long }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.registry-vendor.example/registry-schema-service/", name = "removeResourceRequest")
	public JAXBElement<Long> createRemoveResourceRequest(Long value) {
		// The value is boxed as Long, so the element can be created with no id at all.
		return new JAXBElement<Long>(_RemoveResourceRequest_QNAME, Long.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link Long }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.registry-vendor.example/registry-schema-service/", name = "getResourceRequest")
	public JAXBElement<Long> createGetResourceRequest(Long value) {
		return new JAXBElement<Long>(_GetResourceRequest_QNAME, Long.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link ResourceInfoType
	 * }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.registry-vendor.example/registry-schema-service/", name = "loadResourceInfoRequest")
	public JAXBElement<ResourceInfoType> createLoadResourceInfoRequest(ResourceInfoType value) {
		return new JAXBElement<ResourceInfoType>(_LoadResourceInfoRequest_QNAME, ResourceInfoType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link EditedResourceInfoFullType }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.registry-vendor.example/registry-schema-service/", name = "editResourceInfoRequest")
	public JAXBElement<EditedResourceInfoFullType> createEditResourceInfoRequest(EditedResourceInfoFullType value) {
		return new JAXBElement<EditedResourceInfoFullType>(_EditResourceInfoRequest_QNAME,
				EditedResourceInfoFullType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.registry-vendor.example/registry-schema-service/", name = "removeResourceInfoRequest")
	public JAXBElement<String> createRemoveResourceInfoRequest(String value) {
		return new JAXBElement<String>(_RemoveResourceInfoRequest_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.registry-vendor.example/registry-schema-service/", name = "getResourceInfoRequest")
	public JAXBElement<String> createGetResourceInfoRequest(String value) {
		return new JAXBElement<String>(_GetResourceInfoRequest_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link ResourceInfoFullType }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.registry-vendor.example/registry-schema-service/", name = "getResourceInfoResponse")
	public JAXBElement<ResourceInfoFullType> createGetResourceInfoResponse(ResourceInfoFullType value) {
		return new JAXBElement<ResourceInfoFullType>(_GetResourceInfoResponse_QNAME, ResourceInfoFullType.class, null,
				value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link GetResourceInfoList }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.registry-vendor.example/registry-schema-service/", name = "getResourceInfoListResponse")
	public JAXBElement<GetResourceInfoList> createGetResourceInfoListResponse(GetResourceInfoList value) {
		// GetResourceInfoList has no root element annotation, so a list response can only be
		// marshalled as a top-level element through this wrapper.
		return new JAXBElement<GetResourceInfoList>(_GetResourceInfoListResponse_QNAME, GetResourceInfoList.class,
				null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.registry-vendor.example/registry-schema-service/", name = "createdBy")
	public JAXBElement<String> createCreatedBy(String value) {
		return new JAXBElement<String>(_CreatedBy_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.registry-vendor.example/registry-schema-service/", name = "response")
	public JAXBElement<String> createResponse(String value) {
		return new JAXBElement<String>(_Response_QNAME, String.class, null, value);
	}

}
