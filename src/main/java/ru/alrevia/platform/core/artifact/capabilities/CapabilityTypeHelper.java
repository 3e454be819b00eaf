/*
 * Converts between Java values and the ATTRIBUTE_TYPES names. The get*TypeName methods infer a
 * type name from a value, getListAsString renders a list as one quoted comma-separated string, and
 * getTypedValue parses text back into Long, Double, String or List values. Because of this, a list
 * written by getListAsString can be read back by getTypedValue.
 */
package ru.alrevia.platform.core.artifact.capabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.alrevia.platform.base.support.CommonUtils;

public class CapabilityTypeHelper {

	public static String getTypeName(Object object) {
		if (object == null) return CapabilityDescriptor.ATTRIBUTE_TYPES.STRING;
		// the list item type is taken from the first element
		if (object instanceof List<?>) return CapabilityDescriptor.ATTRIBUTE_TYPES.TYPED_LIST(getListTypeName((List<?>)object));
		return getScalarTypeName(object);
	}
	
	public static String getListTypeName(List<?> list) {
		// An empty list gives String, and [1, "a"] gives Long even though the later item differs.
		if (list.size() == 0) return CapabilityDescriptor.ATTRIBUTE_TYPES.STRING;
		return getScalarTypeName(list.get(0));
	}

	public static String getScalarTypeName(Object object) {
		// Only Integer and Long map to Long; any other Number, such as Short or Float, maps to
		// Double, and everything else maps to String.
		if (object instanceof Integer || object instanceof Long) return CapabilityDescriptor.ATTRIBUTE_TYPES.LONG;
		if (object instanceof Number) return CapabilityDescriptor.ATTRIBUTE_TYPES.DOUBLE;
		return CapabilityDescriptor.ATTRIBUTE_TYPES.STRING;
	}
	
	public static String getListAsString(List<?> list) {
		// A null list renders as just two quotes, and null items become empty entries between the
		// commas.
		String result = "\"";
		if (list != null) {
			result += list.stream().map(item -> item == null ? "" : item.toString()).collect(Collectors.joining(","));
		}
		return result + "\"";
	}
	
	public static Object getTypedValue(String type, String value) {
		if (CapabilityDescriptor.ATTRIBUTE_TYPES.STRING.equals(type)) return value;
		if (CapabilityDescriptor.ATTRIBUTE_TYPES.VERSION.equals(type)) return value;
		// values that cannot be parsed fall back to -1
		if (CapabilityDescriptor.ATTRIBUTE_TYPES.LONG.equals(type)) {
			try {
				return Long.parseLong(value);
			} catch (Exception e) {
				return -1L;
			}
		}
		if (CapabilityDescriptor.ATTRIBUTE_TYPES.DOUBLE.equals(type)) {
			try { 
				return Double.parseDouble(value);
			} catch (Exception e) {
				return -1d;
			}
		}
		if (CapabilityDescriptor.ATTRIBUTE_TYPES.isList(type)) {
			String itemType = CapabilityDescriptor.ATTRIBUTE_TYPES.itemType(type);
			// A list type without a readable item type, such as a bare List, leaves the text as a
			// plain string.
			if (!CommonUtils.isValid(itemType)) return value;
			List<Object> result = new ArrayList<>();
			String val = value;
			// strip surrounding quotes
			if (val.startsWith("\"")) val = val.substring(1);
			if (val.endsWith("\"")) val = val.substring(0, val.length()-1);
			if (!CommonUtils.isValid(val)) return result ;
			// Items are not trimmed, so "1, 2" read as List<Long> gives [1L, -1L] because " 2"
			// does not parse; String.split also drops trailing empty items.
			String[] vals = val.split(",");
			for (int i = 0; i < vals.length; i++) {
				if (vals[i] == null) continue;
				result.add(getTypedValue(itemType, vals[i]));
			}
			return result;
		}
		// Unknown type names return the text unchanged.
		return value;
	}
	
}
