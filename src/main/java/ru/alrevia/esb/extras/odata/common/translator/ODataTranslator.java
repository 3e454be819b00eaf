package ru.alrevia.esb.extras.odata.common.translator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriParameter;

public interface ODataTranslator {
    String translateCount(UriInfo uriInfo) throws ODataApplicationException;
    String translateSelect(UriInfo uriInfo) throws ODataApplicationException;
    String translateUpdate(UriInfo uriInfo) throws ODataApplicationException;
    String translateCreate(UriInfo uriInfo, CsdlEntityType csdlEntityType, Entity entityToCreate) throws ODataApplicationException;
    String translateDelete(UriInfo uriInfo) throws ODataApplicationException;
    String KEY_PARAMETER_PREFIX = "NTX_key_";
    /** Prefix of translateUpdate's named parameters for the new property values (null keeps a value). */
    String VALUE_PARAMETER_PREFIX = "NTX_value_";
    /** The values of the named key parameters that translateDelete's and translateUpdate's queries hold, by parameter name. */
    default Map<String, Object> keyParameters(UriInfo uriInfo) throws ODataApplicationException {
        return Collections.emptyMap();
    }
    /** The query for the entity whose keys match, the keys as the named parameters keyParameters gives. */
    default String translateReadEntity(EdmEntitySet edmEntitySet, List<UriParameter> keys) throws ODataApplicationException {
        return null;
    }
    default Map<String, Object> keyParameters(EdmEntitySet edmEntitySet, List<UriParameter> keys) throws ODataApplicationException {
        return Collections.emptyMap();
    }
    String translateFilter(UriInfo uriInfo) throws ODataApplicationException;
}
