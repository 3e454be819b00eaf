/*
 * Contract for a provider that builds an entity collection from a parsed request URI, including
 * its query options.
 */
package ru.alrevia.esb.extras.odata.common.data;

import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.server.api.uri.UriInfo;

import ru.alrevia.esb.extras.odata.common.exception.DataProviderException;

public interface FilterableProvider {

    EntityCollection filter(UriInfo uriInfo) throws DataProviderException;
}
