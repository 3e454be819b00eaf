/*
 * The EDM of one OData model. It is read from a CSDL schema written as JSON (the field names of
 * Olingo's CsdlSchema: namespace, entityTypes, complexTypes, entityContainer.entitySets; type names
 * as qualified strings) at the given URL; refresh reads it again. The maps are keyed by qualified
 * type name and by entity set name.
 */
package ru.alrevia.esb.extras.odata.common.edm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlComplexType;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;

public class ODataEdmProvider {

    private final String location;

    /**
     * These four fields are assigned only at the end of refresh, after every map is built, so a
     * failed read or parse leaves the previous schema and maps in place.
     */
    private CsdlSchema schema;
    private Map<FullQualifiedName, CsdlEntityType> entityTypes;
    private Map<FullQualifiedName, CsdlComplexType> complexTypes;
    private Map<String, CsdlEntitySet> entitySets;

    /**
     * The schema is read at once, so a bad location or unreadable JSON makes construction fail
     * with the exception from refresh.
     */
    public ODataEdmProvider(String location) throws Exception {
        this.location = location;
        refresh();
    }

    public synchronized void refresh() throws Exception {
        // The adapter turns a JSON string into a FullQualifiedName; without it Gson would expect a
        // JSON object for every field of that type.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(FullQualifiedName.class,
                        (JsonDeserializer<FullQualifiedName>) (json, type, context) -> new FullQualifiedName(json.getAsString()))
                .create();
        CsdlSchema newSchema;
        // The stream is opened anew on each call and closed by try-with-resources, even when
        // parsing throws.
        try (Reader reader = new InputStreamReader(new URL(location).openStream(), StandardCharsets.UTF_8)) {
            newSchema = gson.fromJson(reader, CsdlSchema.class);
        }
        Map<FullQualifiedName, CsdlEntityType> newEntityTypes = new HashMap<>();
        // The key joins the schema namespace and the type's name, e.g. namespace Ns and type
        // Person give Ns.Person; when a name repeats, the last type wins.
        for (CsdlEntityType entityType : newSchema.getEntityTypes()) {
            newEntityTypes.put(new FullQualifiedName(newSchema.getNamespace(), entityType.getName()), entityType);
        }
        Map<FullQualifiedName, CsdlComplexType> newComplexTypes = new HashMap<>();
        for (CsdlComplexType complexType : newSchema.getComplexTypes()) {
            newComplexTypes.put(new FullQualifiedName(newSchema.getNamespace(), complexType.getName()), complexType);
        }
        Map<String, CsdlEntitySet> newEntitySets = new HashMap<>();
        // The entity container is optional; without it the entity set map stays empty rather than
        // null.
        if (newSchema.getEntityContainer() != null) {
            for (CsdlEntitySet entitySet : newSchema.getEntityContainer().getEntitySets()) {
                newEntitySets.put(entitySet.getName(), entitySet);
            }
        }
        schema = newSchema;
        entityTypes = newEntityTypes;
        complexTypes = newComplexTypes;
        entitySets = newEntitySets;
    }

    /**
     * The getters hand out the fields themselves, not copies; refresh builds new maps instead of
     * changing these, so a map already handed out keeps its contents.
     */
    public CsdlSchema getSchema() {
        return schema;
    }

    public Map<FullQualifiedName, CsdlEntityType> getEntityTypes() {
        return entityTypes;
    }

    public Map<FullQualifiedName, CsdlComplexType> getComplexTypes() {
        return complexTypes;
    }

    public Map<String, CsdlEntitySet> getEntitySets() {
        return entitySets;
    }
}
