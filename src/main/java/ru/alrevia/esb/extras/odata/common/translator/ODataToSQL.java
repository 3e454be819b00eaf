/*
 * Reuses the JPQL translator's clause building for native SQL and adds statements that write data
 * or read one entity by key. Reads select every column with e.*, count with count(e.*), put
 * order-by columns in double quotes, and add any key column missing from a $select list.
 * translateUpdate, translateDelete and translateReadEntity put each key into the where clause as a
 * named placeholder :?NTX_key_<name>. keyParameters maps those names, without the :? marker, to
 * typed key values, and the caller binds that map when it runs the statement. translateCreate
 * writes its values into the statement as literals instead.
 */
package ru.alrevia.esb.extras.odata.common.translator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.queryoption.OrderByItem;
import org.apache.olingo.server.api.uri.queryoption.OrderByOption;

import ru.alrevia.esb.extras.odata.common.util.ODataUtil;

public class ODataToSQL extends ODataToJPQL {
    private static final Log LOG = LogFactory.getLog(ODataToSQL.class);

    public ODataToSQL(ODataUtil oDataUtil) {
        super(oDataUtil);
    }

    @Override
    public String translateUpdate(UriInfo uriInfo) throws ODataApplicationException {
        // every property but the keys is set from a named parameter (":?NTX_value_<name>"); a null
        // value keeps the stored one, so a PATCH changes only what it sends
        EdmEntityType edmEntityType = getoDataUtil().getEdmEntitySet(uriInfo).getEntityType();
        // Key properties are left out of the set list because they pick out the row in the where
        // clause.
        List<String> keyNames = edmEntityType.getKeyPredicateNames();
        String values = edmEntityType.getPropertyNames().stream().filter(name -> !keyNames.contains(name)).map(name -> {
            String column = realName(edmEntityType.getStructuralProperty(name));
            // The placeholder uses the EDM property name while the column uses the mapped name, so
            // a property Name mapped to NAME_COL gives NAME_COL = coalesce(:?NTX_value_Name,
            // NAME_COL).
            return column + " = coalesce(:?" + VALUE_PARAMETER_PREFIX + name + ", " + column + ")";
        }).collect(Collectors.joining(", "));
        // The result has the shape update T set a = coalesce(…), b = coalesce(…) where Id =
        // :?NTX_key_Id, with the keys read from the first URI resource segment.
        return "update " + getoDataUtil().edmEntitySetToRealName(uriInfo) + " set " + values + " where " + keyConditions(uriInfo);
    }

    @Override
    public String translateCreate(UriInfo uriInfo, CsdlEntityType csdlEntityType, Entity entityToCreate) throws ODataApplicationException {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("insert into ").append(getoDataUtil().edmEntitySetToRealName(uriInfo)).append(" ");

        List<Property> properties = entityToCreate.getProperties();
        // Columns and values come from two passes over the same property list in the same order,
        // so the nth column lines up with the nth value. Only properties present on the incoming
        // entity are listed.
        String fields = properties.stream().map(prop -> getPropertyRealName(csdlEntityType, prop.getName()))
                .collect(Collectors.joining(", "));
        stringBuilder.append("(").append(fields).append(") values ");
        // Each value's type string comes from the CSDL property of the same name and decides how a
        // Calendar is formatted.
        String values = properties.stream().map(prop -> prepareValue(csdlEntityType.getProperty(prop.getName()).getType(), prop.getValue()))
                .collect(Collectors.joining(", "));
        // Example: Name = O'Brien and Age = 42 on unmapped properties of set T give insert into T
        // (Name, Age) values ('O''Brien', 42).
        stringBuilder.append("(").append(values).append(")");

        if(LOG.isDebugEnabled()){
            LOG.debug("Result create query: " + stringBuilder);
        }

        return stringBuilder.toString();
    }

    @Override
    protected void translateOrderBy(UriInfo uriInfo, StringBuilder stringBuilder, String entityAlias) throws ODataApplicationException {
        // Same loop as ODataToJPQL.translateOrderBy, but each column is wrapped in double quotes,
        // which makes SQL match its exact case, for example order by e."Name" desc, e."Id" asc .
        OrderByOption orderByOption = uriInfo.getOrderByOption();
        if (orderByOption != null) {
            stringBuilder.append("order by ");
            List<OrderByItem> orderItemList = orderByOption.getOrders();

            for (int i = 0; i < orderItemList.size(); i++) {
                OrderByItem orderByItem = orderItemList.get(i);
                String fieldName = orderByFieldName(orderByItem);
                if (fieldName == null) {
                    throw new ODataApplicationException("Wrong sorting field", HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ENGLISH);
                } else {
                    stringBuilder.append(entityAlias).append(".").append("\"").append(fieldName).append("\"").append(" ")
                            .append(orderByItem.isDescending() ?  "desc" : "asc");
                }
                stringBuilder.append((i + 1) != orderItemList.size() ? ", " : " ");
            }

        }
        System.err.println(stringBuilder);
    }


    /**
     * Renders one property value as an SQL literal: null becomes the keyword null, a Number its
     * unquoted toString text, a Calendar a quoted date or time, and anything else a quoted string.
     */
    private String prepareValue(final String type, final Object value) {
        if (value == null)
            return "null";
        if (value instanceof Number)
            return String.valueOf(value);
        if (value instanceof Calendar) {
            // Edm.Date and Edm.TimeOfDay values arrive as Calendars; each gets its column's literal
            String pattern = "Edm.Date".equals(type) ? "yyyy-MM-dd"
                    : "Edm.TimeOfDay".equals(type) ? "HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss.SSS";
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Formatting in the Calendar's own time zone keeps the clock fields it carries instead
            // of shifting them to the JVM's default zone.
            format.setTimeZone(((Calendar) value).getTimeZone());
            return "'" + format.format(((Calendar) value).getTime()) + "'";
        }

        // single quotes inside the value are doubled so it cannot leave the quoted string
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Same naming rule as realName, applied to the CSDL property: the mapping's internal name if
     * present, otherwise the property name.
     */
    private String getPropertyRealName(final CsdlEntityType csdlEntityType, final String name) {
        CsdlProperty csdlProperty = csdlEntityType.getProperty(name);
        return csdlProperty.getMapping() != null
            ? csdlProperty.getMapping().getInternalName()
            : csdlProperty.getName();
    }

    @Override
    public String translateDelete(UriInfo uriInfo) throws ODataApplicationException {
        // each key is a named parameter (":?NTX_key_<name>") whose value keyParameters gives
        return "delete from " + getoDataUtil().edmEntitySetToRealName(uriInfo) + " where " + keyConditions(uriInfo);
    }

    @Override
    public String translateReadEntity(EdmEntitySet edmEntitySet, List<UriParameter> keys) {
        // The result is select e.* from T e where Id = :?NTX_key_Id, with the key columns written
        // bare rather than qualified by e.
        return "select e.* from " + getoDataUtil().edmEntitySetToRealName(edmEntitySet) + " e where " + keyConditions(edmEntitySet.getEntityType(), keys);
    }

    private String keyConditions(UriInfo uriInfo) throws ODataApplicationException {
        return keyConditions(getoDataUtil().getEdmEntitySet(uriInfo).getEntityType(), keys(uriInfo));
    }

    private static List<UriParameter> keys(UriInfo uriInfo) {
        // The first resource segment is cast to an entity set, and its key predicates, in URI
        // order, drive both the conditions and the parameter map.
        return ((UriResourceEntitySet) uriInfo.getUriResourceParts().get(0)).getKeyPredicates();
    }

    private static String keyConditions(EdmEntityType edmEntityType, List<UriParameter> keys) {
        // Conditions are joined with and in key-predicate order, so a composite key gives OrderId
        // = :?NTX_key_OrderId and LineNo = :?NTX_key_LineNo. The parameter always carries the EDM
        // name, which keeps it matched to keyParameters.
        return keys.stream().map(key -> realName(edmEntityType.getStructuralProperty(key.getName())) + " = :?" + KEY_PARAMETER_PREFIX + key.getName())
                .collect(Collectors.joining(" and "));
    }

    private static String realName(EdmProperty property) {
        return property.getMapping() != null ? property.getMapping().getInternalName() : property.getName();
    }

    @Override
    public Map<String, Object> keyParameters(UriInfo uriInfo) throws ODataApplicationException {
        return keyParameters(getoDataUtil().getEdmEntitySet(uriInfo), keys(uriInfo));
    }

    @Override
    public Map<String, Object> keyParameters(EdmEntitySet edmEntitySet, List<UriParameter> keys) throws ODataApplicationException {
        EdmEntityType edmEntityType = edmEntitySet.getEntityType();
        // LinkedHashMap keeps the parameters in the same order as the conditions that
        // keyConditions writes.
        Map<String, Object> parameters = new LinkedHashMap<>();
        for (UriParameter key : keys) {
            EdmProperty property = edmEntityType.getStructuralProperty(key.getName());
            EdmPrimitiveType type = (EdmPrimitiveType) property.getType();
            try {
                // The key's URI text is first freed of its OData literal form, then parsed with
                // the property's facets into the type's default Java class, so the bound value has
                // the column's type instead of being a string. For example, Id=42 on an Edm.Int32
                // key becomes the Integer 42 under NTX_key_Id.
                parameters.put(KEY_PARAMETER_PREFIX + key.getName(), type.valueOfString(type.fromUriLiteral(key.getText()),
                        property.isNullable(), property.getMaxLength(), property.getPrecision(), property.getScale(),
                        property.isUnicode(), type.getDefaultType()));
            } catch (EdmPrimitiveTypeException e) {
                // Any parse failure, such as letters in a numeric key, becomes 400 Bad Request
                // naming the key.
                throw new ODataApplicationException("Wrong key " + key.getName(), HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ENGLISH);
            }
        }
        return parameters;
    }

    @Override
    protected void countPart(String entityAlias, StringBuilder stringBuilder) {
        // The native SQL form counts through the alias's column wildcard, written as count(e.*) .
        stringBuilder.append("count(").append(entityAlias).append(".*").append(") ");
    }

    @Override
    protected void selectFieldPart(UriInfo uriInfo, String entityAlias, StringBuilder stringBuilder) {
        if (uriInfo.getSelectOption() != null) {
            // the keys left out of $select are read too: each entity's id is made from them
            EdmEntityType edmEntityType = ((UriResourceEntitySet) uriInfo.getUriResourceParts().get(0)).getEntitySet().getEntityType();
            List<String> selected = uriInfo.getSelectOption().getSelectItems().stream()
                    .map(item -> getoDataUtil().uriInfoResourceToRealName(item.getResourcePath())).collect(Collectors.toList());
            edmEntityType.getKeyPredicateNames().stream().map(name -> realName(edmEntityType.getStructuralProperty(name)))
                    .filter(column -> !selected.contains(column)).forEach(column -> stringBuilder.append(entityAlias).append(".").append(column).append(", "));
            super.selectFieldPart(uriInfo, entityAlias, stringBuilder);
        } else {
            stringBuilder.append(entityAlias).append(".*").append(" ");
        }
    }

}
