/*
 * Serves OData requests by turning the parsed URI into message headers and sending them over Camel
 * to the direct-vm endpoint named after the entity type's namespace. It then converts the JSON
 * reply into Olingo entities. filter translates $skip, $top, $count, $filter and $expand into NTX_
 * headers and parses the reply with JsonReader, using the configured value and count field names.
 * readEntity sends the translated query for the row whose keys match, the keys as named parameters.
 * createEntity sends a translated create query that asks for generated keys, then puts the
 * returned key onto the entity. The producer template, utility, EDM provider and translator are
 * injected through setters and must be set before use.
 */
package ru.alrevia.esb.extras.odata.common.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.ExchangeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.queryoption.CountOption;
import org.apache.olingo.server.api.uri.queryoption.FilterOption;
import org.apache.olingo.server.api.uri.queryoption.SkipOption;
import org.apache.olingo.server.api.uri.queryoption.TopOption;

import ru.alrevia.esb.extras.odata.common.edm.ODataEdmProvider;
import ru.alrevia.esb.extras.odata.common.exception.DataProviderException;
import ru.alrevia.esb.extras.odata.common.reader.JsonReader;
import ru.alrevia.esb.extras.odata.common.translator.ODataTranslator;
import ru.alrevia.esb.extras.odata.common.util.ODataConstant;
import ru.alrevia.esb.extras.odata.common.util.ODataUtil;

public class ODataProviderImpl implements ODataProvider, FilterableProvider {
    private static final Log LOG = LogFactory.getLog(ODataProviderImpl.class);

    private static final String DBMS_MYSQL_JDBC_KEY = "GENERATED_KEY";

    private ProducerTemplate template;
    private ODataUtil oDataUtil;
    private ODataEdmProvider oDataEdmProvider;
    /**
     * When null, filter passes the raw $filter text instead of a translated query; createEntity
     * requires it to be set.
     */
    protected ODataTranslator oDataTranslator;
    protected JsonReader jsonReader = new JsonReader();
    /**
     * Names of the reply JSON fields that hold the entity array and the total count; a null
     * countName turns off count reading.
     */
    private String valueName;
    private String countName;

    @Override
    public EntityCollection read(EdmEntitySet edmEntitySet) throws DataProviderException {

        LOG.debug("EdmEntitySet "+edmEntitySet.getName());
        Map<String, Object> inHeaders = new HashMap<>();
        // Коннектор, который должен обработать запрос
        inHeaders.put("ALREVIA_EndpointName", "Call connector to get real data");

        template.sendBodyAndHeaders("system:", null, inHeaders);

        return null;
    }

    @Override
    public Entity readEntity(EdmEntitySet edmEntitySet, List<UriParameter> keys) throws DataProviderException {
        try {
            // The route reads the row whose keys match (named parameters NTX_key_<name>); no row gives null.
            String namespace = edmEntitySet.getEntityType().getNamespace();
            Map<String, Object> headers = new HashMap<>(oDataTranslator.keyParameters(edmEntitySet, keys));
            headers.put(ODataConstant.NTX_QUERY, oDataTranslator.translateReadEntity(edmEntitySet, keys));
            Object data = template.sendBodyAndHeaders("direct-vm:" + namespace, ExchangePattern.InOut, null, headers);
            List<Entity> entities = parseData(namespace, edmEntitySet, oDataUtil.getJsonElement(data)).getEntities();
            return entities.isEmpty() ? null : entities.get(0);
        } catch (ODataApplicationException | IOException | CamelExecutionException e) {
            throw new DataProviderException(e.getMessage(), e);
        }
    }


    @Override
    public EntityCollection filter(final UriInfo uriInfo) throws DataProviderException {
        try{

            // Resolves the target entity set from the URI; its type's namespace selects the Camel
            // route below.
            EdmEntitySet edmEntitySet = oDataUtil.getEdmEntitySet(uriInfo);

            String namespace = edmEntitySet.getEntityType().getNamespace();

            Map<String, Object> headers = initHeaders(uriInfo, edmEntitySet);

            // InOut makes the call wait for the route's reply, which becomes data.
            Object data = template.sendBodyAndHeaders("direct-vm:"+namespace, ExchangePattern.InOut, null, headers);

            JsonElement jsonElement = oDataUtil.getJsonElement(data);

            EntityCollection entityCollection = parseData(namespace, edmEntitySet, jsonElement);

            return entityCollection;
        }catch(ODataApplicationException | IOException | CamelExecutionException e){
            LOG.error(e);
            if (e instanceof CamelExecutionException) {
                if (e.getCause() instanceof HttpHostConnectException)
                    throw new DataProviderException("Please try again later.\r\n" + e.getCause().getMessage(), e.getCause());
                throw new DataProviderException(e.getCause().getMessage(), e.getCause());
            }else
                throw new DataProviderException(e.getMessage(), e);
        }
    }

    protected EntityCollection parseData(String namespace, EdmEntitySet edmEntitySet, JsonElement jsonElement) throws IOException {

        // The CSDL type, looked up by the entity type's full name, gives JsonReader the property
        // definitions it needs to map JSON fields.
        CsdlEntityType csdlEntityType = oDataEdmProvider.getEntityTypes().get(edmEntitySet.getEntityType().getFullQualifiedName());

        EntityCollection entityCollection = new EntityCollection();

        fillCount(namespace, entityCollection, jsonElement);

        fillValue(namespace, entityCollection, jsonElement, edmEntitySet, csdlEntityType);

        return entityCollection;
    }

    private void fillValue(String namespace, EntityCollection entityCollection, JsonElement jsonElement, EdmEntitySet edmEntitySet, CsdlEntityType csdlEntityType) throws IOException {

        // Entities are read from the reply under the field named valueName, with the type's CSDL
        // definition and the full type map passed to JsonReader.
        List<Entity> value = jsonReader.readValue(jsonElement,
                csdlEntityType,
                edmEntitySet.getEntityType().getFullQualifiedName().getFullQualifiedNameAsString(),
                valueName,
                oDataEdmProvider.getEntityTypes());

        entityCollection.getEntities().addAll(value);

    }

    private void fillCount(String namespace, EntityCollection entityCollection, JsonElement jsonElement) throws IOException {

        // Without a configured count field, the count is set to -1 regardless of $count.
        if (countName==null)
            entityCollection.setCount(-1);
        else
            entityCollection.setCount(jsonReader.readCount(jsonElement, countName));

    }

    /**
     * Builds the headers the route receives: NTX_entityName always, NTX_first and NTX_max only
     * when $skip or $top is present, and NTX_count always as a boolean. NTX_query is added when a
     * filter exists or a translator is set, and NTX_view only with $expand. For example,
     * ?$skip=2&$top=5 gives NTX_first 2, NTX_max 5 and NTX_count false.
     */
    protected Map<String, Object> initHeaders(final UriInfo uriInfo, EdmEntitySet edmEntitySet) throws ODataApplicationException {

        Map<String, Object> headers = new HashMap<>();

        // Entity Name
        fillEntityName(edmEntitySet, headers);

        // Skip($skip=2) Сдвиг относительно начальной позиции
        fillSkip(uriInfo, headers);

        // Top($top=5) Ограничение разультата, начиная с первой позиции
        fillTop(uriInfo, headers);

        fillCount(uriInfo, headers);

        // Filter
        fillQuery(uriInfo, headers);

        fillView(uriInfo, headers);

        return headers;
    }

    private void fillEntityName(EdmEntitySet edmEntitySet, Map<String, Object> headers) {
        // Entity Name
        if (edmEntitySet.getMapping()!=null){
            // A mapped entity set is addressed by its internal name; otherwise the entity type
            // name is sent.
            headers.put(ODataConstant.NTX_ENTITY_NAME, edmEntitySet.getMapping().getInternalName());
        }else
            headers.put(ODataConstant.NTX_ENTITY_NAME, edmEntitySet.getEntityType().getName());
    }

    private void fillView(UriInfo uriInfo, Map<String, Object> headers) {
        if (uriInfo.getExpandOption()!=null){
            // Any $expand, whatever it names, only switches the view to edit.
            headers.put(ODataConstant.NTX_VIEW, "edit");
        }
    }

    protected void fillQuery(final UriInfo uriInfo, Map<String, Object> headers) throws ODataApplicationException {
        // Filter
        if (oDataTranslator != null) {
            // With a translator, the header is always written, even without $filter, and holds
            // whatever translateFilter returns.
            headers.put(ODataConstant.NTX_QUERY, oDataTranslator.translateFilter(uriInfo));
        } else {
            FilterOption filterOption = uriInfo.getFilterOption();
            if (filterOption != null) {
                String textFilter = filterOption.getText();
                if (textFilter != null) {
                    // Without a translator, the raw $filter expression text is forwarded
                    // unchanged.
                    headers.put(ODataConstant.NTX_QUERY, textFilter);
                }
            }
        }
    }

    private void fillTop(UriInfo uriInfo, Map<String, Object> headers) throws ODataApplicationException {
        // Top($top=5) Ограничение разультата, начиная с первой позиции
        TopOption topOption = uriInfo.getTopOption();
        if (topOption != null) {
            int topNumber = topOption.getValue();
            // Negative values are rejected with HTTP 400, while zero is allowed and passed on.
            if (topNumber < 0) {
                throw new ODataApplicationException("Invalid value for $top", HttpStatusCode.BAD_REQUEST.getStatusCode(),
                        Locale.ROOT);
            } else {
                headers.put(ODataConstant.NTX_MAX, topNumber);
            }
        }
    }

    private void fillSkip(UriInfo uriInfo, Map<String, Object> headers) throws ODataApplicationException {
        SkipOption skipOption = uriInfo.getSkipOption();
        if (skipOption != null) {
            int skipNumber = skipOption.getValue();
            // $skip gets the same check as $top: $skip=-1 is refused with 400, and $skip=0 becomes
            // NTX_first 0.
            if (skipNumber < 0) {
                throw new ODataApplicationException("Invalid value for $skip", HttpStatusCode.BAD_REQUEST.getStatusCode(),
                        Locale.ROOT);
            } else {
                headers.put(ODataConstant.NTX_FIRST, skipNumber);
            }
        }
    }

    /**
     * NTX_count is always set, and is false when $count is absent, so the route never sees a
     * missing header.
     */
    private void fillCount(UriInfo uriInfo, Map<String, Object> headers) throws ODataApplicationException {
        // CountOption $count=
        headers.put(ODataConstant.NTX_COUNT, isQueryWithCount(uriInfo));
    }

    private boolean isQueryWithCount(UriInfo uriInfo){
        CountOption countOption = uriInfo.getCountOption();
        if (countOption != null) {
            return countOption.getValue();
        }
        return false;
    }

    @Override
    public Entity createEntity(UriInfo uriInfo, Entity entityToCreate, String rawServiceUri) throws DataProviderException {

        try {
            EdmEntitySet edmEntitySet = oDataUtil.getEdmEntitySet(uriInfo);

            EdmEntityType edmEntityType = edmEntitySet.getEntityType();

            String namespace = edmEntitySet.getEntityType().getNamespace();

            Map<String, Object> headers = new HashMap<>();

            // The CSDL type supplies both the create translation and the key definition used
            // below.
            CsdlEntityType csdlEntityType = oDataEdmProvider.getEntityTypes().get(edmEntityType.getFullQualifiedName());

            // The translator turns the posted entity into the query text sent as NTX_query.
            headers.put(ODataConstant.NTX_QUERY, oDataTranslator.translateCreate(uriInfo, csdlEntityType, entityToCreate));

            // A full exchange is built so that both its in and out messages can be read after the
            // send.
            Exchange exch = ExchangeBuilder.anExchange(template.getCamelContext()).build();

            // Запрос сгенерированных ключей
            headers.put("CamelRetrieveGeneratedKeys", true);

            exch.getIn().setHeaders(headers);
            // Sends the exchange to the namespace route and keeps the exchange that comes back,
            // whose headers and body carry the result.
            exch = template.send("direct-vm:"+namespace, exch);

            LOG.debug("Create exchange "+exch);
            if (exch.getException() != null)
                throw exch.getException();
            // The empty default means a missing header counts as success, while any non-empty
            // NTX_ErrorMessage stops the create.
            String errorMessage = exch.getIn().getHeader("NTX_ErrorMessage", "", String.class);
            if (errorMessage!=null&&!errorMessage.isEmpty())
                throw new DataProviderException(errorMessage);

            int count = exch.getIn().getHeader("CamelSqlUpdateCount", 0, Integer.class);

            List<Map<String, Object>> generatedKeysRows = exch.getIn().getHeader("CamelGeneratedKeysRows", List.class);

            // Only the first key property is used, so a composite key gets just its first part
            // filled.
            String keyNtx = csdlEntityType.getKey().get(0).getName();
            // The EDM key name is mapped to the real column name, which is looked up in the result.
            String key = oDataUtil.getPropertyRealName(csdlEntityType, keyNtx);

            Object idObj = null;

            // Generated keys from the first row win: the table's key column is tried first, then
            // MySQL's GENERATED_KEY, and otherwise 0 with a warning. For example, a row
            // {GENERATED_KEY=42} with key column id gives 42.
            if (generatedKeysRows != null && generatedKeysRows.size() > 0) {
                Map<String, Object> map = generatedKeysRows.get(0);
                if (map.containsKey(key)) {
                    // Values are converted through their text to Long, so a non-numeric key throws
                    // and is wrapped below.
                    idObj = Long.valueOf(map.get(key).toString());
                } else if (map.containsKey(DBMS_MYSQL_JDBC_KEY)) {
                    // MySQL
                    idObj = Long.valueOf(map.get(DBMS_MYSQL_JDBC_KEY).toString());
                } else {
                    LOG.warn("Undefined DBMS CamelGeneratedKeysRows " + generatedKeysRows);
                    idObj = 0L;
                }
            }else {
                // Без сгенерированных ключей значение ключа читается из тела ответа
                JsonElement jsonElement = oDataUtil.getJsonElement(exch.getIn().getBody());
                // Only a JSON array reply is read, taking the key field of its first object as a
                // long; any other shape yields 0.
                if (jsonElement instanceof JsonArray) {
                    JsonObject jsonObject = ((JsonArray) jsonElement).get(0).getAsJsonObject();
                    JsonElement id = jsonObject.get(key);
                    idObj = id.getAsLong();
                } else {
                    idObj = 0L;
                }
            }

            // The key property is added under its EDM name, with a null type name.
            entityToCreate.addProperty(new Property(null, keyNtx, ValueType.PRIMITIVE, idObj));

            return entityToCreate;
        }catch (Exception e){
            // Every failure, including the DataProviderException raised for NTX_ErrorMessage, is
            // wrapped in a new DataProviderException.
            throw new DataProviderException(e);
        }
    }

    @Override
    public void updateEntity(UriInfo uriInfo, Entity entityToUpdate) throws DataProviderException {
        try {
            EdmEntityType edmEntityType = oDataUtil.getEdmEntitySet(uriInfo).getEntityType();
            Map<String, Object> headers = new HashMap<>(oDataTranslator.keyParameters(uriInfo));
            for (String name : edmEntityType.getPropertyNames()) {
                Property property = entityToUpdate.getProperty(name);
                headers.put(ODataTranslator.VALUE_PARAMETER_PREFIX + name, property == null ? null : property.getValue());
            }
            headers.put(ODataConstant.NTX_QUERY, oDataTranslator.translateUpdate(uriInfo));
            template.sendBodyAndHeaders("direct-vm:" + edmEntityType.getNamespace(), ExchangePattern.InOut, null, headers);
        } catch (ODataApplicationException | CamelExecutionException e) {
            throw new DataProviderException(e.getMessage(), e);
        }
    }

    @Override
    public void deleteEntity(UriInfo uriInfo) throws DataProviderException {
        try {
            String namespace = oDataUtil.getEdmEntitySet(uriInfo).getEntityType().getNamespace();
            Map<String, Object> headers = new HashMap<>(oDataTranslator.keyParameters(uriInfo));
            headers.put(ODataConstant.NTX_QUERY, oDataTranslator.translateDelete(uriInfo));
            template.sendBodyAndHeaders("direct-vm:" + namespace, ExchangePattern.InOut, null, headers);
        } catch (ODataApplicationException | CamelExecutionException e) {
            throw new DataProviderException(e.getMessage(), e);
        }
    }

    public void setCamelContext(CamelContext camelContext) {
        // setCamelContext and setTemplate both set template, so whichever runs last decides which
        // template is used.
        this.template = camelContext.createProducerTemplate();
    }

    public void setoDataUtil(ODataUtil oDataUtil) {
        this.oDataUtil = oDataUtil;
    }

    public void setoDataEdmProvider(ODataEdmProvider oDataEdmProvider) {
        this.oDataEdmProvider = oDataEdmProvider;
    }

    public void setoDataTranslator(ODataTranslator oDataTranslator) {
        this.oDataTranslator = oDataTranslator;
    }

    public void setTemplate(ProducerTemplate template) {
        this.template = template;
    }

    public void setValueName(String valueName) {
        this.valueName = valueName;
    }

    public void setCountName(String countName) {
        this.countName = countName;
    }
}
