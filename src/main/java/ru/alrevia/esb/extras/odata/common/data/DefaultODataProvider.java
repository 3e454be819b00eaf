/*
 * Serves reads from an in-memory map of entity collections keyed by entity set name, which
 * subclasses supply through getData. read returns the whole collection for a set. readEntity scans
 * that collection for the first entity whose key properties, rendered as text by their EDM
 * primitive types, equal the request's key values. Helpers build primitive and complex-collection
 * properties and entity ids for subclasses that assemble the data.
 */
package ru.alrevia.esb.extras.odata.common.data;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.olingo.commons.api.data.ComplexValue;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.ex.ODataRuntimeException;
import org.apache.olingo.server.api.uri.UriParameter;

import ru.alrevia.esb.extras.odata.common.exception.DataProviderException;

/**
 * Base OData provider with some default methods.
 */
public abstract class DefaultODataProvider implements ODataProvider {

    @Override
    public EntityCollection read(EdmEntitySet edmEntitySet) throws DataProviderException {
        // Returns null when the map has no entry under the set's name.
        return getData().get(edmEntitySet.getName());
    }

    @Override
    public Entity readEntity(EdmEntitySet edmEntitySet, List<UriParameter> keys) throws DataProviderException {
        Entity requestedEntity = null;
        EdmEntityType edmEntityType = edmEntitySet.getEntityType();
        EntityCollection entityCollection = getData().get(edmEntitySet.getName());
        if (entityCollection == null)
            return null;
        try {
            // Linear scan in which an entity matches only if every key parameter matches, so an
            // empty key list selects the first entity.
            for (Entity entity : entityCollection.getEntities()) {
                boolean equal = true;

                for (final UriParameter key : keys) {
                    // key
                    String keyName = key.getName();

                    // Edm Type
                    EdmProperty property = (EdmProperty) edmEntityType.getProperty(keyName);
                    // The cast relies on key properties having primitive EDM types.
                    EdmPrimitiveType type = (EdmPrimitiveType) property.getType();

                    // All single quotes are stripped, so a string key written as 'Bob' compares as
                    // Bob, while a numeric key such as 5 is left unchanged.
                    String keyText = key.getText().replaceAll("'", "");
                    // Edm value
                    String valueAsString = type.valueToString(
                            entity.getProperty(keyName).getValue(),
                            property.isNullable(), property.getMaxLength(),
                            property.getPrecision(), property.getScale(),
                            property.isUnicode());
                    // The comparison is textual: for an Int32 key of 5, valueToString yields 5,
                    // which equals the key text 5.
                    if (!valueAsString.equals(keyText)) {
                        equal = false;
                        break;
                    }
                }
                if (equal) {
                    requestedEntity = entity;
                    break;
                }
            }
        } catch (EdmPrimitiveTypeException e) {
            // A value the primitive type cannot format is reported as a DataProviderException
            // rather than as the EDM exception.
            throw new DataProviderException("Wrong key!", e);
        }

        // Null when no entity matches.
        return requestedEntity;
    }

    /**
     * Map from entity set name to its collection; read and readEntity look sets up here by
     * EdmEntitySet.getName.
     */
    protected abstract Map<String, EntityCollection> getData();

    /**
     * Создание поля.
     *
     * @param name  имя.
     * @param value значение.
     * @return поле.
     * */
    protected Property createPrimitive(String name, Object value) {
        // The property's type name is left null; only the name, the value and the primitive kind
        // are set.
        return new Property(null, name, ValueType.PRIMITIVE, value);
    }

    /**
     * Создание поля типа массив.
     *
     * @param name  имя.
     * @param items дочерние поля.
     * @return поле.
     */
    protected Property collectComplexTypes(String name, Property... items) {
        // Each item must carry a complex value, which asComplex extracts into the collection.
        List<ComplexValue> values = new ArrayList<ComplexValue>();
        for (Property item : items) {
            values.add(item.asComplex());
        }
        return new Property(null, name, ValueType.COLLECTION_COMPLEX, values);
    }

    /**
     * Создание идентификатора entity вида EntitySet(id).
     *
     * @param entitySetName имя набора entity
     * @param id            простое значение в составе ключа
     * @return возвращает новый ключ
     */
    protected URI createId(String entitySetName, Object id) {
        try {
            // For example, Products and 7 give the relative URI Products(7), and an id whose text
            // is not legal in a URI raises ODataRuntimeException.
            return new URI(entitySetName + "(" + id + ")");
        } catch (URISyntaxException e) {
            throw new ODataRuntimeException("Unable to create id for entity: " + entitySetName, e);
        }
    }

}
