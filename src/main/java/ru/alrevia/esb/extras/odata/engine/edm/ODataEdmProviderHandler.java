/*
 * Aggregates the EDM contributions of many providers into one Olingo metadata source with a single
 * default entity container. Entity types, complex types and entity sets are kept in maps keyed by
 * name for lookups, while schemas are kept per namespace for the service document; append and
 * delete keep both in step. A provider is replaced by deleting and then re-adding it. The first
 * stored schema holds the shared container with all entity sets; the others hold none.
 */
package ru.alrevia.esb.extras.odata.engine.edm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;
import org.apache.olingo.commons.api.edm.provider.CsdlComplexType;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainerInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;
import org.apache.olingo.commons.api.ex.ODataException;

import ru.alrevia.esb.extras.odata.common.edm.ODataEdmProvider;

public class ODataEdmProviderHandler extends CsdlAbstractEdmProvider implements EdmRebuilder {

    private final static Log LOG = LogFactory.getLog(ODataEdmProviderHandler.class);

    private String defaultNamespace;
    private String defaultContainerName;
    private FullQualifiedName defaultContainerFQN;

    /**
     * Lookup tables behind getEntityType and getComplexType. They hold the union of all appended
     * providers, so a later provider with the same qualified name overwrites an earlier one.
     */
    private Map<FullQualifiedName, CsdlEntityType> entityTypes = new HashMap<>();
    private Map<FullQualifiedName, CsdlComplexType> complexTypes = new HashMap<>();
    /**
     * Only the default container key is ever put here, in the constructor, so every entity set
     * lands under that one container.
     */
    private Map<FullQualifiedName, Map<String, CsdlEntitySet>> containerEntitySet = new HashMap<>();

    private List<CsdlSchema> schemes = new ArrayList<>();
    /**
     * A single container instance, reused and refilled by every getEntityContainer call.
     */
    private CsdlEntityContainer container = new CsdlEntityContainer();

    public ODataEdmProviderHandler(String defaultNamespace, String defaultContainerName){
        this.defaultNamespace = defaultNamespace;
        this.defaultContainerName = defaultContainerName;
        this.defaultContainerFQN = new FullQualifiedName(defaultNamespace,defaultContainerName);
        this.containerEntitySet.put(defaultContainerFQN, new HashMap<>());
    }

    public void rebuild(Map<String, ODataEdmProvider> edmProviders){
        // Each provider is removed first and then re-added, so types and sets it no longer
        // declares disappear; the map key is not used. An ODataException for one provider is
        // logged and the loop moves on to the next.
        BiConsumer<String, ODataEdmProvider> rebuild = (namespace, edmProvider) -> {
            try {
                delete(edmProvider);
                append(edmProvider);
            } catch (ODataException e) {
                LOG.error(e);
            }
        };
        edmProviders.forEach(rebuild);
    }

    @Override
    public void append(ODataEdmProvider edmProvider) throws ODataException{
        entityTypes.putAll(edmProvider.getEntityTypes());
        if (edmProvider.getComplexTypes() != null)
                complexTypes.putAll(edmProvider.getComplexTypes());
        // Entity sets from all providers share one name space inside the default container, so two
        // providers with an equally named set overwrite each other.
        containerEntitySet.get(defaultContainerFQN).putAll(edmProvider.getEntitySets());
        addSchema(edmProvider.getSchema());
    }

    /**
     * Looks for a stored schema with the same namespace and merges the new types into it; only
     * when none matches is a new schema built. getSchemas gives the container to the first one.
     */
    private void addSchema(CsdlSchema schema) throws ODataException {
        String newNamespace = schema.getNamespace();
        boolean merged = false;
        for (int i = 0; i < schemes.size(); i++){
           if ( schemes.get(i).getNamespace().equals( newNamespace )){
               mergeSchemas(schemes.get(i), schema);
               merged = true;
           }
        }
        if (!merged) {
            schemes.add(copySchema(schema));
        }
    }

    /**
     * Builds a schema holding only the namespace, entity types and complex types; the container is
     * attached later.
     */
    private CsdlSchema copySchema(CsdlSchema schema) {
        CsdlSchema newSchema = new CsdlSchema();
        newSchema.setNamespace(schema.getNamespace());
        newSchema.setEntityTypes(schema.getEntityTypes());
        newSchema.setComplexTypes(schema.getComplexTypes());
        return newSchema;
    }
    /**
     * Appends the new lists to the existing ones, or adopts them when the stored schema has none
     * yet.
     */
    private void mergeSchemas(CsdlSchema schema, CsdlSchema newSchema) throws ODataException {
        if (schema.getEntityTypes() != null)
            schema.getEntityTypes().addAll(newSchema.getEntityTypes());
        else
            schema.setEntityTypes(newSchema.getEntityTypes());
        if (schema.getComplexTypes() != null)
            schema.getComplexTypes().addAll(newSchema.getComplexTypes());
        else
            schema.setComplexTypes(newSchema.getComplexTypes());
    }

    @Override
    public void delete(ODataEdmProvider edmProvider) throws ODataException{
        // Removal is by key: any type or set whose name the provider currently declares is
        // dropped, whichever provider added it.
        entityTypes.keySet().removeIf(key -> edmProvider.getEntityTypes().containsKey(key));
        if (edmProvider.getComplexTypes() != null)
                complexTypes.keySet().removeIf(key -> edmProvider.getComplexTypes().containsKey(key));
        containerEntitySet.get(defaultContainerFQN).keySet().removeIf(key -> edmProvider.getEntitySets().containsKey(key));
        deleteSchema(edmProvider.getSchema());
    }

    private void deleteSchema(CsdlSchema schema) throws ODataException {
        // Matching is by namespace, then by type name within it. For example, if a stored schema
        // holds types A and B and the provider's schema declares A, only B remains and the schema
        // stays; if both were declared, the schema is removed from the list.
        CsdlSchema currentSchema = schemes.stream()
                .filter(s -> s.getNamespace().equals(schema.getNamespace()))
                .findAny()
                .orElse(null);
        if (currentSchema != null){
            currentSchema.getEntityTypes().removeIf(et -> schema.getEntityType(et.getName())!= null);
            currentSchema.getComplexTypes().removeIf(ct -> schema.getComplexType(ct.getName())!= null);
            if (currentSchema.getEntityTypes().size() == 0 && currentSchema.getComplexTypes().size() == 0) {
                schemes.remove(currentSchema);
            }
        }
    }

    @Override
    public CsdlEntityType getEntityType(FullQualifiedName entityTypeName) throws ODataException {
        return entityTypes.get(entityTypeName);
    }

    @Override
    public CsdlComplexType getComplexType(FullQualifiedName complexTypeName) throws ODataException {
        return complexTypes.get(complexTypeName);
    }

    @Override
    public CsdlEntitySet getEntitySet(FullQualifiedName entityContainer, String entitySetName) throws ODataException {
        if (containerEntitySet.containsKey(entityContainer)) {
            return containerEntitySet.get(entityContainer).get(entitySetName);
        }
        return null;
    }

    @Override
    public List<CsdlSchema> getSchemas() throws ODataException {
        for (int i = 0; i < schemes.size(); i++) schemes.get(i).setEntityContainer(i == 0 ? getEntityContainer() : null);
        return schemes;
    }

    @Override
    public CsdlEntityContainer getEntityContainer() throws ODataException {
        // Uses the first map entry, which is the default container because the constructor adds
        // only that one. The entity set list is rebuilt from the map on each call, so it reflects
        // the latest appends and deletes.
        Map.Entry<FullQualifiedName, Map<String, CsdlEntitySet>> mapEntry = containerEntitySet.entrySet().stream().findFirst().get();
        this.container.setName(mapEntry.getKey().getName());

        List<CsdlEntitySet> entitySets = new ArrayList<>();
        this.container.setEntitySets(entitySets);
        mapEntry.getValue().entrySet().stream().forEach(e -> entitySets.add(e.getValue()));
        return this.container;
    }

    @Override
    public CsdlEntityContainerInfo getEntityContainerInfo(FullQualifiedName entityContainerName) throws ODataException {
        // A null name asks for the default container; both that and any known container name are
        // answered with the default container's name.
        if (entityContainerName == null || containerEntitySet.containsKey(entityContainerName)) {
            CsdlEntityContainerInfo entityContainerInfo = new CsdlEntityContainerInfo();
            entityContainerInfo.setContainerName(defaultContainerFQN);
            return entityContainerInfo;
        }

        return null;
    }

    public String getDefaultNamespace() {
        return defaultNamespace;
    }

    public String getDefaultContainerName() {
        return defaultContainerName;
    }

    public FullQualifiedName getDefaultContainerFQN() {
        return defaultContainerFQN;
    }
}
