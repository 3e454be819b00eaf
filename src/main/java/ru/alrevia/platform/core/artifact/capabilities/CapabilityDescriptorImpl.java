/*
 * Holds one capability in memory as a namespace, a directives map and a set of attributes, each
 * stored with a type name that is either given or inferred from the value by CapabilityTypeHelper.
 * Attributes come in through the fluent setters, from a map, or from parsed text of the form
 * name:Type=value. getAttributesAsString writes them back out in that same form, joined with
 * semicolons.
 */
package ru.alrevia.platform.core.artifact.capabilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.osgi.resource.Resource;

import ru.alrevia.platform.base.support.CommonUtils;

public class CapabilityDescriptorImpl implements CapabilityDescriptor {

	protected String namespace;
	protected Map<String, String> directives = new HashMap<>();
	protected Map<String, AttributeDescriptor> attributes = new HashMap<>();
	
	/**
	 * Pairs a value with its type name, and stores a null value as an empty string.
	 */
	private static class AttributeDescriptor {
		String type;
		Object value;
		public AttributeDescriptor(Object value) {
			this(value, CapabilityTypeHelper.getTypeName(value));
		}

		public AttributeDescriptor(Object value, String type) {
			this.type = type;
			this.value = (value == null) ? "" : value; 
		}
		/**
		 * String and list values are quoted, so List.of("x","y") renders as "x,y" inside quotes,
		 * while Long, Double and Version values print unquoted.
		 */
		public String getValueAsString() {
			if (this.value == null) return null;
			if (ATTRIBUTE_TYPES.isList(type) && value instanceof List) return CapabilityTypeHelper.getListAsString((List<?>)value);
			if (ATTRIBUTE_TYPES.STRING.equals(type)) return "\"" + value.toString() + "\"";
			return value.toString();
		}
	}
	
	public CapabilityDescriptorImpl() {
	}
	public CapabilityDescriptorImpl(String namespace) {
		this();
		namespace(namespace);
	}

	/**
	 * Entries come out in HashMap order, so the order of attributes is not fixed; for example,
	 * attribute("v", 3L) yields v:Long=3.
	 */
	public String getAttributesAsString() {
		return attributes.entrySet().stream().map(entry -> entry.getKey() + ":" + entry.getValue().type + "=" + entry.getValue().getValueAsString()).collect(Collectors.joining(";"));
	}
	
	@Override
	public String getNamespace() {
		return this.namespace;
	}

	@Override
	public Map<String, String> getDirectives() {
		return this.directives;
	}

	/**
	 * Builds a fresh map of the raw values without their type names, so changes to the result do
	 * not reach this descriptor.
	 */
	@Override
	public Map<String, Object> getAttributes() {
		Map<String, Object> result = new HashMap<String, Object>();
		for (Map.Entry<String, AttributeDescriptor> entry : attributes.entrySet()) {
			result.put(entry.getKey(), entry.getValue().value);
		}
		return result;
	}

	@Override
	public Resource getResource() {
		return null;
	}

	@Override
	public CapabilityDescriptor namespace(String namespace) {
		this.namespace = namespace;
		return this;
	}
	@Override
	public CapabilityDescriptor attribute(String name, Object value) {
		attributes.put(name, new AttributeDescriptor(value));
		return this;
	}
	@Override
	public CapabilityDescriptor attribute(String name, Object value, String type) {
		attributes.put(name, new AttributeDescriptor(value, type));
		return this;
	}
	
	/**
	 * Parses the given string in the format [name:String=value]
	 * and adds the resulting attribute.
	 */
	public CapabilityDescriptor parseAttribute(String attributeData) {
		// Expects an '=' in the input, and everything after the first one is the value;
		// count:Long=42 gives name count, type Long and value 42L, while a=b=c keeps b=c as the
		// value.
		String nameType = attributeData.substring(0, attributeData.indexOf("="));
		if (!CommonUtils.isValid(nameType)) return this;
		String[] nameTypeSplit = nameType.split(":");
		String name = nameTypeSplit[0].trim();
		// When there is no ':' part, or the part fails CommonUtils.isValid, the type defaults to
		// String.
		String type = nameTypeSplit.length > 1 ? nameTypeSplit[1] : ATTRIBUTE_TYPES.STRING;
		if (!CommonUtils.isValid(type)) type = ATTRIBUTE_TYPES.STRING;
		type = type.trim();
		String value = attributeData.substring(attributeData.indexOf("=")+1);
		if (!CommonUtils.isValid(value)) value = "";
		value = value.trim();
		Object typedValue = CapabilityTypeHelper.getTypedValue(type, value);
		this.attribute(name, typedValue, type);
		return this;
	}
	
	@Override
	public CapabilityDescriptor attributes(Map<String, Object> attributes) {
		// A null map adds nothing, and each entry goes through attribute(name, value), so its type
		// is inferred and same-named attributes are overwritten.
		if (attributes == null) return this;
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			this.attribute(entry.getKey(), entry.getValue());
		}
		return this;
	}
	
}
