/*
 * A fluent builder view over an OSGi Capability whose setters return the descriptor itself so
 * calls can be chained, plus the type names recorded beside attribute values, including list types
 * written as List<item>.
 */
package ru.alrevia.platform.core.artifact.capabilities;

import java.util.Map;

import org.osgi.resource.Capability;

public interface CapabilityDescriptor extends Capability {

	String HEADER_PROVIDE_CAPABILITY = "Provide-Capability";
	String HEADER_REQUIRE_CAPABILITY = "Require-Capability";
	
	CapabilityDescriptor namespace(String namespace);
	CapabilityDescriptor attributes(Map<String, Object> attributes);
	CapabilityDescriptor attribute(String name, Object value);
	CapabilityDescriptor attribute(String name, Object value, String type);
	
	/**
	 * TYPED_LIST and itemType undo each other; for example, TYPED_LIST("Long") gives "List<Long>",
	 * and itemType of that gives "Long".
	 */
	interface ATTRIBUTE_TYPES {
		String STRING = "String";
		String VERSION = "Version";
		String LONG = "Long";
		String DOUBLE = "Double";
		String LIST = "List";
		static String TYPED_LIST(String itemType) {
			return LIST + "<" + itemType + ">";
		}
		static boolean isList(String itemType) {
			return itemType != null && itemType.startsWith(LIST);
		}
		/**
		 * Returns null for a non-list type, and for a bare "List" that has no angle brackets.
		 */
		static String itemType(String listType) {
			if (!isList(listType)) return null;
			int open = listType.indexOf("<");
			int close = listType.indexOf(">");
			if (open < 0 || close < open) return null;
			return listType.substring(open + 1, close);
		}
	}
}
