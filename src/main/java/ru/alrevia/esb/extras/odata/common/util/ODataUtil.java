/*
 * Turns parts of an Olingo request into backend names and JSON. The first URI segment is checked
 * and resolved to an entity set or property, and its mapped internal name is used when a mapping
 * exists. A request body is parsed or converted into a Gson tree. The class holds no state.
 */
package ru.alrevia.esb.extras.odata.common.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriInfoResource;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.UriResourcePrimitiveProperty;

public class ODataUtil {

	public EdmEntitySet getEdmEntitySet(UriInfoResource uriInfo) throws ODataApplicationException {
		List<UriResource> resourcePaths = uriInfo.getUriResourceParts();
		// Only the first path segment is inspected, so Products(1)/Name resolves to Products here;
		// an empty path makes get(0) throw IndexOutOfBoundsException.
		if (!(resourcePaths.get(0) instanceof UriResourceEntitySet)) {
			throw new ODataApplicationException("Invalid resource type for first segment.",
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
				Locale.ENGLISH);
		}
		UriResourceEntitySet uriResource = (UriResourceEntitySet) resourcePaths.get(0);
		return uriResource.getEntitySet();
	}

	// The mapped internal name wins over the published property name
	public String getPropertyRealName(CsdlEntityType csdlEntityType, String name) {
		// The name must be declared on this entity type; there is no other lookup.
		CsdlProperty csdlProperty = csdlEntityType.getProperty(name);
		return csdlProperty.getMapping() != null ? csdlProperty.getMapping().getInternalName() : csdlProperty.getName();
	}

	public String edmEntitySetToRealName(UriInfo uriInfo) throws ODataApplicationException {
		return edmEntitySetToRealName(getEdmEntitySet(uriInfo));
	}

	public String edmEntitySetToRealName(EdmEntitySet edmEntitySet) {
		// The unmapped fallback is the entity type's name, not the set's, so a set Products of
		// type Product yields Product.
		return  edmEntitySet.getMapping() != null ? edmEntitySet.getMapping().getInternalName() : edmEntitySet.getEntityType().getName();
	}

	public String uriInfoResourceToRealName(UriInfoResource infoResource) {
		// For a path starting with an entity set, the first segment is not a primitive property
		// and null is returned.
		UriResource uriResource = infoResource.getUriResourceParts().get(0);
		if (uriResource instanceof UriResourcePrimitiveProperty) {
			EdmProperty edmProperty = ((UriResourcePrimitiveProperty) uriResource).getProperty();
			return edmProperty.getMapping() != null ? edmProperty.getMapping().getInternalName() : edmProperty.getName();
		}
		return null;
	}

	public JsonElement getJsonElement(Object selectBody) throws IOException {
		Gson gson = new Gson();
		JsonElement jsonElement;
		if (selectBody instanceof InputStream) {
			// Closing the reader also closes the caller's stream, so the stream cannot be read
			// afterwards.
			try(Reader reader = new InputStreamReader((InputStream) selectBody, StandardCharsets.UTF_8)){
				jsonElement = gson.fromJson(reader, JsonElement.class);
			}
		} else {
			// Any other object is serialized reflectively, e.g. a Map with key a and value 1
			// becomes {"a":1}.
			jsonElement = gson.toJsonTree(selectBody);
		}
		return jsonElement;
	}

}
