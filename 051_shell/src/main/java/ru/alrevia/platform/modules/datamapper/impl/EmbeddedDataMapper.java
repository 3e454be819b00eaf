package ru.alrevia.platform.modules.datamapper.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.osgi.service.component.annotations.Component;

import ru.alrevia.platform.modules.datamapper.DataMapper;
import ru.alrevia.platform.modules.datamapper.exceptions.DataMapperException;

/**
 * The data mapper the platform brings with it (isAlreviaEmbedded=true): maps of String, Boolean
 * and Number values, a map being made by its first put.
 */
@Component(service = DataMapper.class, immediate = true, property = {"isAlreviaEmbedded:Boolean=true"})
public class EmbeddedDataMapper implements DataMapper {

	public static final String ID = "embedded";

	protected Map<String, Map<String, Object>> maps = new ConcurrentSkipListMap<>();

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public List<String> getMaps() {
		return new ArrayList<>(maps.keySet());
	}

	@Override
	public Object getMapValue(String map, String key, boolean trimForString) throws DataMapperException {
		Object value = getMap(map).get(key);
		if (trimForString && value instanceof String)
			return ((String) value).trim();
		return value;
	}

	@Override
	public void putMapValue(String map, String key, Object value) throws DataMapperException {
		if (map == null || key == null || value == null)
			throw new DataMapperException(String.format("Map, key and value are required: [%s] [%s] [%s]", map, key, value));
		if (!(value instanceof String || value instanceof Boolean || value instanceof Number))
			throw new DataMapperException(String.format("Unsupported value type: [%s]", value.getClass().getName()));
		maps.computeIfAbsent(map, m -> new ConcurrentHashMap<>()).put(key, value);
	}

	@Override
	public void removeMapValue(String map, String key) throws DataMapperException {
		getMap(map).remove(key);
	}

	protected Map<String, Object> getMap(String map) throws DataMapperException {
		Map<String, Object> values = map == null ? null : maps.get(map);
		if (values == null)
			throw new DataMapperException(String.format("Map not found: [%s] in data mapper [%s]", map, getId()));
		return values;
	}

}
