/*
 * Contract the OData layer uses for data access: reading a whole entity set, reading one entity by
 * its key parameters, creating an entity from a request, updating and deleting the entity a
 * request's key names, with provider failures reported as
 * DataProviderException.
 */
package ru.alrevia.esb.extras.odata.common.data;

import java.util.List;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriParameter;

import ru.alrevia.esb.extras.odata.common.exception.DataProviderException;

public interface ODataProvider {

    EntityCollection read(EdmEntitySet edmEntitySet) throws DataProviderException;

    Entity readEntity(EdmEntitySet edmEntitySet, List<UriParameter> keys) throws DataProviderException;

    Entity createEntity(UriInfo uriInfo, Entity entityToCreate, String rawServiceUri) throws DataProviderException;

    void updateEntity(UriInfo uriInfo, Entity entityToUpdate) throws DataProviderException;

    void deleteEntity(UriInfo uriInfo) throws DataProviderException;
}
