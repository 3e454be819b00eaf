/*
 * Keeps named maps of String, Boolean and Number values in memory and mirrors each map to its own
 * JSON resource through the resource service. Every public read or write first calls load, which
 * fills memory from the store once the store protocol is reachable. Every put or remove then
 * rewrites the whole resource of that map through save. load and save synchronize on the instance.
 * Without the resource service or its protocol the maps live only in memory.
 */
package ru.alrevia.platform.modules.datamapper.impl;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.platform.modules.datamapper.DataMapper;
import ru.alrevia.platform.modules.datamapper.exceptions.DataMapperException;

/**
 * The data mapper the platform brings with it (isAlreviaEmbedded=true): maps of String, Boolean
 * and Number values, a map being made by its first put. Each map is kept as a JSON resource
 * (key -> {"type": class name, "value": text}) under STORE_LOCATION, so it survives a restart.
 */
@Component(service = DataMapper.class, immediate = true, property = {"isAlreviaEmbedded:Boolean=true"})
public class EmbeddedDataMapper implements DataMapper {

	// ID is both the id getId reports and the last folder of STORE_LOCATION.
	public static final String ID = "embedded";

	public static final String STORE_PROTOCOL = "alrevia-file-internal";
	// One resource per map: a map named "codes" is stored at
	// alrevia-file-internal:datamapper/embedded/codes.
	public static final String STORE_LOCATION = STORE_PROTOCOL + ":datamapper/" + ID;

	// Map name to entries; the skip-list map keeps names sorted, so getMaps lists them in order.
	// Inner maps are ConcurrentHashMap, which reject null keys and values.
	protected Map<String, Map<String, Object>> maps = new ConcurrentSkipListMap<>();

	// The reference may be bound or unbound at any time, so load and save read it once into a
	// local and do nothing while it is null.
	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC,
			policyOption = ReferencePolicyOption.GREEDY)
	protected volatile AlreviaResourceService resourceService;

	// Set only after a complete read of the store; while the service or protocol is missing it
	// stays false, and later calls try again.
	protected volatile boolean loaded;

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public List<String> getMaps() {
		load();
		return new ArrayList<>(maps.keySet());
	}

	@Override
	public Object getMapValue(String map, String key, boolean trimForString) throws DataMapperException {
		// An unknown map throws from getMap; a known map without the key gives null.
		Object value = getMap(map).get(key);
		if (trimForString && value instanceof String)
			return ((String) value).trim();
		return value;
	}

	@Override
	public void putMapValue(String map, String key, Object value) throws DataMapperException {
		if (map == null || key == null || value == null)
			throw new DataMapperException(String.format("Map, key and value are required: [%s] [%s] [%s]", map, key, value));
		// save writes the class name and toString, and toValue rebuilds the value from that class
		// name; a Number of a class toValue does not list is reloaded as its text.
		if (!(value instanceof String || value instanceof Boolean || value instanceof Number))
			throw new DataMapperException(String.format("Unsupported value type: [%s]", value.getClass().getName()));
		// Must come before the put: load adds stored maps with putIfAbsent, so a map created here
		// first would hide a stored map of the same name.
		load();
		maps.computeIfAbsent(map, m -> new ConcurrentHashMap<>()).put(key, value);
		save(map);
	}

	@Override
	public void removeMapValue(String map, String key) throws DataMapperException {
		// Removing a key that is not there still rewrites the resource.
		getMap(map).remove(key);
		save(map);
	}

	protected Map<String, Object> getMap(String map) throws DataMapperException {
		load();
		Map<String, Object> values = map == null ? null : maps.get(map);
		if (values == null)
			throw new DataMapperException(String.format("Map not found: [%s] in data mapper [%s]", map, getId()));
		return values;
	}

	/**
	 * Reads the stored maps once the store is there; maps already in memory are kept.
	 */
	protected synchronized void load() {
		AlreviaResourceService service = resourceService;
		// loaded is checked inside the lock, so concurrent first calls read the store only once.
		if (loaded || service == null || !service.isProtocolAvailable(STORE_PROTOCOL))
			return;
		for (AlreviaResource resource : service.getResources(STORE_LOCATION)) {
			if (resource.isFolder() || !resource.exists())
				continue;
			Map<String, Object> values = new ConcurrentHashMap<>();
			for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(resource.getAsString("UTF-8")).getAsJsonObject().entrySet()) {
				JsonObject item = entry.getValue().getAsJsonObject();
				// For example {"type":"java.lang.Integer","value":"42"} becomes the Integer 42.
				values.put(entry.getKey(), toValue(item.get("type").getAsString(), item.get("value").getAsString()));
			}
			// A map already put into memory before the store became reachable wins over the stored
			// one.
			maps.putIfAbsent(resource.getName(), values);
		}
		loaded = true;
	}

	protected synchronized void save(String map) throws DataMapperException {
		AlreviaResourceService service = resourceService;
		if (service == null || !service.isProtocolAvailable(STORE_PROTOCOL))
			return;
		JsonObject content = new JsonObject();
		// A sorted copy, so the keys are written in key order.
		for (Map.Entry<String, Object> entry : new ConcurrentSkipListMap<>(maps.get(map)).entrySet()) {
			JsonObject item = new JsonObject();
			item.addProperty("type", entry.getValue().getClass().getName());
			item.addProperty("value", entry.getValue().toString());
			content.add(entry.getKey(), item);
		}
		// When no resource comes back, the exception is thrown after the in-memory change; that
		// change stays.
		AlreviaResource resource = service.getResource(STORE_LOCATION + "/" + map);
		if (resource == null)
			throw new DataMapperException(String.format("Can't store map [%s] at [%s]", map, STORE_LOCATION));
		resource.save(new ByteArrayInputStream(content.toString().getBytes(StandardCharsets.UTF_8)));
	}

	// An unknown type name returns the text unchanged, so strings come back as String.
	// Boolean.valueOf gives false for anything but "true" in any case; malformed numbers throw
	// NumberFormatException out of load.
	protected static Object toValue(String type, String text) {
		switch (type) {
		case "java.lang.Boolean": return Boolean.valueOf(text);
		case "java.lang.Byte": return Byte.valueOf(text);
		case "java.lang.Short": return Short.valueOf(text);
		case "java.lang.Integer": return Integer.valueOf(text);
		case "java.lang.Long": return Long.valueOf(text);
		case "java.lang.Float": return Float.valueOf(text);
		case "java.lang.Double": return Double.valueOf(text);
		case "java.math.BigInteger": return new BigInteger(text);
		case "java.math.BigDecimal": return new BigDecimal(text);
		default: return text;
		}
	}

}
