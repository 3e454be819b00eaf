/*
 * Test provider that loads sample entities for every entity type of the EDM provider when it is
 * constructed. It serves them through DefaultODataProvider's in-memory read and readEntity, and
 * its createEntity returns null.
 */
package ru.alrevia.esb.extras.odata.common.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.server.api.uri.UriInfo;

import ru.alrevia.esb.extras.odata.common.edm.ODataEdmProvider;
import ru.alrevia.esb.extras.odata.common.exception.DataProviderException;
import ru.alrevia.esb.extras.odata.common.reader.JsonReader;

public class ODataProviderTestImpl extends DefaultODataProvider {

    private final Map<String, EntityCollection> data;
    private ODataEdmProvider oDataEdmProvider;
    private List<Entity> entities;
    private JsonReader jsonReader;

    public ODataProviderTestImpl(ODataEdmProvider oDataEdmProvider, JsonReader jsonReader) throws IOException {

        this.oDataEdmProvider = oDataEdmProvider;
        this.jsonReader = jsonReader;

        data = new HashMap<>();

        // Loading happens in the constructor, so any read failure surfaces as an IOException from
        // new.
        readDate();
    }

    private void readDate() throws IOException {
        entities = new ArrayList<>();
        EntityCollection entityCollection;
        Map<FullQualifiedName, CsdlEntityType> entityTypes = oDataEdmProvider.getEntityTypes();
        for(Map.Entry<FullQualifiedName, CsdlEntityType> csdlEntityTypeEntry : entityTypes.entrySet()) {
            // JsonReader reads each type's entities, given its CSDL definition, its full name and
            // the whole type map.
            entities = jsonReader.readEntitiesFromFile(csdlEntityTypeEntry.getValue(), csdlEntityTypeEntry.getKey().getFullQualifiedNameAsString(), entityTypes);
            entityCollection = new EntityCollection();
            entityCollection.getEntities().addAll(entities);
            // The map key is the type name plus list, so read and readEntity find a set only when
            // its name follows that form; for example, type Product is stored under Productlist.
            data.put(csdlEntityTypeEntry.getValue().getName()+"list", entityCollection);
        }
    }

    @Override
    protected Map<String, EntityCollection> getData() {
        return data;
    }

    @Override
    public Entity createEntity(UriInfo uriInfo, Entity entityToCreate, String rawServiceUri) throws DataProviderException {
        return null;
    }
}
