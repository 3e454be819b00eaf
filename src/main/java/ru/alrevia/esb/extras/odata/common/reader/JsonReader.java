/*
 * Turns a JSON reply of a data route into Olingo entities, guided by the CSDL entity type: the
 * entity array is the reply itself or its field valueName, each object field is matched to a
 * property by its real (mapped) name and converted to the property's primitive type. readCount
 * reads the total count from the field countName.
 */
package ru.alrevia.esb.extras.odata.common.reader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;

public class JsonReader {

    /**
     * Returns one entity per array element; a single object is treated as a one-element array. A
     * missing or JSON null value gives an empty list. valueName is looked up only when the reply
     * is an object; otherwise the reply itself is used.
     */
    public List<Entity> readValue(JsonElement json, CsdlEntityType type, String typeFqn, String valueName,
                                  Map<FullQualifiedName, CsdlEntityType> allTypes) throws IOException {
        JsonElement value = json;
        if (valueName != null && json != null && json.isJsonObject()) {
            value = json.getAsJsonObject().get(valueName);
        }
        List<Entity> entities = new ArrayList<>();
        if (value == null || value.isJsonNull()) {
            return entities;
        }
        JsonArray array;
        if (value.isJsonArray()) {
            array = value.getAsJsonArray();
        } else if (value.isJsonObject()) {
            array = new JsonArray();
            array.add(value);
        } else {
            // A string, number or boolean cannot hold entities, so the reply is rejected.
            throw new IOException("No entities in " + value);
        }
        for (JsonElement element : array) {
            entities.add(readEntity(element, type, typeFqn));
        }
        return entities;
    }

    /**
     * Fails unless the reply is an object; a missing or null count field gives null, and a value
     * that is not a number makes getAsInt throw.
     */
    public Integer readCount(JsonElement json, String countName) throws IOException {
        if (json == null || !json.isJsonObject()) {
            throw new IOException("No count in " + json);
        }
        JsonElement count = json.getAsJsonObject().get(countName);
        return count == null || count.isJsonNull() ? null : count.getAsInt();
    }

    /**
     * A property absent from the object is not added, while a JSON null adds it with a null value,
     * so the two cases stay distinct.
     */
    private Entity readEntity(JsonElement element, CsdlEntityType type, String typeFqn) throws IOException {
        if (!element.isJsonObject()) {
            throw new IOException("Entity is not an object: " + element);
        }
        Entity entity = new Entity();
        entity.setType(typeFqn);
        for (CsdlProperty property : type.getProperties()) {
            // The JSON field is the mapping's internal name when there is one, else the property
            // name; the Olingo property always gets the public name. E.g. property Name mapped to
            // FULL_NAME reads the field FULL_NAME.
            String field = property.getMapping() != null ? property.getMapping().getInternalName() : property.getName();
            JsonElement value = element.getAsJsonObject().get(field);
            if (value == null) {
                continue;
            }
            entity.addProperty(new Property(property.getType(), property.getName(), ValueType.PRIMITIVE,
                    value.isJsonNull() ? null : toValue(property.getType(), value)));
        }
        return entity;
    }

    /**
     * A type that is not an Edm primitive name makes valueOfFQN throw, and the raw text is kept
     * instead.
     */
    private Object toValue(String type, JsonElement value) {
        EdmPrimitiveTypeKind kind;
        try {
            kind = EdmPrimitiveTypeKind.valueOfFQN(type);
        } catch (IllegalArgumentException e) {
            return value.getAsString();
        }
        switch (kind) {
            case Boolean: return value.getAsBoolean();
            // Byte, SByte, Int16 and Int32 all come back as Integer, and Single as Double.
            case Byte:
            case SByte:
            case Int16:
            case Int32: return value.getAsInt();
            case Int64: return value.getAsLong();
            case Single:
            case Double: return value.getAsDouble();
            case Decimal: return value.getAsBigDecimal();
            // Date, DateTimeOffset and TimeOfDay expect ISO-8601 text; DateTimeOffset must carry
            // an offset and is converted to an instant. A parse error propagates as an unchecked
            // exception.
            case Date: return java.sql.Date.valueOf(LocalDate.parse(value.getAsString()));
            case DateTimeOffset: return Timestamp.from(OffsetDateTime.parse(value.getAsString()).toInstant());
            case TimeOfDay: return Time.valueOf(LocalTime.parse(value.getAsString()));
            case Guid: return UUID.fromString(value.getAsString());
            // Any other kind, String among them, keeps the text.
            default: return value.getAsString();
        }
    }
}
