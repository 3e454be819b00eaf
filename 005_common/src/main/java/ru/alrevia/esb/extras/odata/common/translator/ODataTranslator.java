package ru.alrevia.esb.extras.odata.common.translator;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriInfo;

public interface ODataTranslator {
    String translateCount(UriInfo uriInfo) throws ODataApplicationException;
    String translateSelect(UriInfo uriInfo) throws ODataApplicationException;
    String translateUpdate(UriInfo uriInfo) throws ODataApplicationException;
    String translateCreate(UriInfo uriInfo, CsdlEntityType csdlEntityType, Entity entityToCreate) throws ODataApplicationException;
    String translateDelete(UriInfo uriInfo) throws ODataApplicationException;
    String translateFilter(UriInfo uriInfo) throws ODataApplicationException;
}
