/*
 * The Olingo processor the engine registers: it finds the ODataAdapter registered under the
 * requested entity type's namespace and answers entity set reads (through the provider's filter
 * when it is a FilterableProvider, else read), single entity reads, creates, updates and deletes
 * through that adapter's provider. The header ALREVIA_TestSet=true selects the adapter's test provider.
 */
package ru.alrevia.esb.extras.odata.engine.processor;

import java.util.Locale;

import org.apache.olingo.commons.api.data.ContextURL;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpHeader;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.processor.EntityCollectionProcessor;
import org.apache.olingo.server.api.processor.EntityProcessor;
import org.apache.olingo.server.api.serializer.EntityCollectionSerializerOptions;
import org.apache.olingo.server.api.serializer.EntitySerializerOptions;
import org.apache.olingo.server.api.serializer.ODataSerializer;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;

import ru.alrevia.esb.extras.odata.common.adapter.ODataAdapter;
import ru.alrevia.esb.extras.odata.common.data.FilterableProvider;
import ru.alrevia.esb.extras.odata.common.data.ODataProvider;
import ru.alrevia.esb.extras.odata.common.exception.DataProviderException;
import ru.alrevia.esb.extras.odata.common.util.ODataConstant;
import ru.alrevia.esb.extras.odata.common.util.ODataUtil;
import ru.alrevia.esb.extras.odata.engine.provision.ODataAdapterCollector;

public class ODataAdapterProcessor implements EntityCollectionProcessor, EntityProcessor {

    /**
     * The collector is asked on every request, using the namespace of the requested entity type.
     */
    private final ODataAdapterCollector adapterCollector;
    private final ODataUtil oDataUtil = new ODataUtil();
    /**
     * Set by init, which Olingo calls before dispatching any request; every handler uses them to
     * build serializers, deserializers and the context URL.
     */
    private OData odata;
    private ServiceMetadata serviceMetadata;

    public ODataAdapterProcessor(ODataAdapterCollector adapterCollector) {
        this.adapterCollector = adapterCollector;
    }

    @Override
    public void init(OData odata, ServiceMetadata serviceMetadata) {
        this.odata = odata;
        this.serviceMetadata = serviceMetadata;
    }

    /**
     * Answers 404 when no adapter is registered for the namespace. The test header is read with
     * Boolean.parseBoolean, so only true in any letter case selects the test provider, and a
     * missing header selects the normal one.
     */
    private ODataProvider provider(ODataRequest request, EdmEntitySet edmEntitySet) throws ODataApplicationException {
        ODataAdapter adapter = adapterCollector.getReference(edmEntitySet.getEntityType().getNamespace());
        if (adapter == null) {
            throw new ODataApplicationException("No adapter for " + edmEntitySet.getEntityType().getNamespace(),
                    HttpStatusCode.NOT_FOUND.getStatusCode(), Locale.ROOT);
        }
        return adapter.getODataProvider(Boolean.parseBoolean(request.getHeader(ODataConstant.HEADER_TEST_SET)));
    }

    /**
     * Turns a provider failure into a 500 reply that keeps the cause; String.valueOf turns a null
     * message into the text null instead of failing.
     */
    private ODataApplicationException failure(DataProviderException e) {
        return new ODataApplicationException(String.valueOf(e.getMessage()),
                HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ROOT, e);
    }

    @Override
    public void readEntityCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat)
            throws ODataApplicationException, ODataLibraryException {
        EdmEntitySet edmEntitySet = oDataUtil.getEdmEntitySet(uriInfo);
        ODataProvider provider = provider(request, edmEntitySet);
        EntityCollection entityCollection;
        try {
            // A FilterableProvider gets the whole UriInfo so it can apply the query options
            // itself; any other provider gets only the entity set.
            entityCollection = provider instanceof FilterableProvider
                    ? ((FilterableProvider) provider).filter(uriInfo)
                    : provider.read(edmEntitySet);
        } catch (DataProviderException e) {
            throw failure(e);
        }
        // A null result is sent as an empty collection, so the serializer still writes a valid
        // reply.
        if (entityCollection == null) {
            entityCollection = new EntityCollection();
        }
        EdmEntityType edmEntityType = edmEntitySet.getEntityType();
        // The same $select option goes into the context URL and the serializer options, so the
        // listed and the written properties agree.
        String selectList = odata.createUriHelper().buildContextURLSelectList(edmEntityType, null, uriInfo.getSelectOption());
        ContextURL contextUrl = ContextURL.with().entitySet(edmEntitySet).selectList(selectList).build();
        // The collection id is the raw base URI plus a slash and the set name; the request's
        // $count option is passed on so the serializer can honour it.
        EntityCollectionSerializerOptions options = EntityCollectionSerializerOptions.with()
                .id(request.getRawBaseUri() + "/" + edmEntitySet.getName())
                .contextURL(contextUrl)
                .count(uriInfo.getCountOption())
                .select(uriInfo.getSelectOption())
                .build();
        ODataSerializer serializer = odata.createSerializer(responseFormat);
        response.setContent(serializer.entityCollection(serviceMetadata, edmEntityType, entityCollection, options).getContent());
        response.setStatusCode(HttpStatusCode.OK.getStatusCode());
        response.setHeader(HttpHeader.CONTENT_TYPE, responseFormat.toContentTypeString());
    }

    @Override
    public void readEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat)
            throws ODataApplicationException, ODataLibraryException {
        EdmEntitySet edmEntitySet = oDataUtil.getEdmEntitySet(uriInfo);
        Entity entity;
        try {
            // The first URI segment is cast to an entity set segment, and its key predicates name
            // the entity to read.
            entity = provider(request, edmEntitySet)
                    .readEntity(edmEntitySet, ((UriResourceEntitySet) uriInfo.getUriResourceParts().get(0)).getKeyPredicates());
        } catch (DataProviderException e) {
            throw failure(e);
        }
        // A null entity from the provider is answered with 404.
        if (entity == null) {
            throw new ODataApplicationException("Entity not found", HttpStatusCode.NOT_FOUND.getStatusCode(), Locale.ROOT);
        }
        writeEntity(response, edmEntitySet, entity, responseFormat, HttpStatusCode.OK);
    }

    @Override
    public void createEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
                             ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
        EdmEntitySet edmEntitySet = oDataUtil.getEdmEntitySet(uriInfo);
        // The body is parsed in the request's content type against the entity type of the
        // addressed set.
        Entity entity = odata.createDeserializer(requestFormat)
                .entity(request.getBody(), edmEntitySet.getEntityType()).getEntity();
        Entity created;
        try {
            created = provider(request, edmEntitySet).createEntity(uriInfo, entity, request.getRawBaseUri());
        } catch (DataProviderException e) {
            throw failure(e);
        }
        // The entity the provider returns is written back with status 201, not the entity that was
        // parsed from the body.
        writeEntity(response, edmEntitySet, created, responseFormat, HttpStatusCode.CREATED);
    }

    private void writeEntity(ODataResponse response, EdmEntitySet edmEntitySet, Entity entity, ContentType responseFormat,
                             HttpStatusCode status) throws ODataLibraryException {
        // The Suffix.ENTITY context URL marks the reply as a single entity of the set rather than
        // the collection.
        EntitySerializerOptions options = EntitySerializerOptions.with()
                .contextURL(ContextURL.with().entitySet(edmEntitySet).suffix(ContextURL.Suffix.ENTITY).build())
                .build();
        response.setContent(odata.createSerializer(responseFormat)
                .entity(serviceMetadata, edmEntitySet.getEntityType(), entity, options).getContent());
        response.setStatusCode(status.getStatusCode());
        response.setHeader(HttpHeader.CONTENT_TYPE, responseFormat.toContentTypeString());
    }

    @Override
    public void updateEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
                             ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
        EdmEntitySet edmEntitySet = oDataUtil.getEdmEntitySet(uriInfo);
        Entity entity = odata.createDeserializer(requestFormat)
                .entity(request.getBody(), edmEntitySet.getEntityType()).getEntity();
        try {
            // The provider gets the parsed body together with the UriInfo, which holds the key of
            // the entity to change.
            provider(request, edmEntitySet).updateEntity(uriInfo, entity);
        } catch (DataProviderException e) {
            throw failure(e);
        }
        // A successful update sends no body, only 204.
        response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
    }

    @Override
    public void deleteEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo) throws ODataApplicationException {
        try {
            // Delete reads no body; a successful provider call answers 204.
            provider(request, oDataUtil.getEdmEntitySet(uriInfo)).deleteEntity(uriInfo);
        } catch (DataProviderException e) {
            throw failure(e);
        }
        response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
    }
}
