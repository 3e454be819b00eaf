package ru.alrevia.platform.modules.datamapper;

import java.util.List;

import ru.alrevia.platform.modules.datamapper.exceptions.DataMapperException;

/**
 * A set of named maps of typed values (String, Boolean, Number), published as a service; the
 * embedded one carries the service property isAlreviaEmbedded=true.
 */
public interface DataMapper {

	String getId();

	List<String> getMaps();

	Object getMapValue(String map, String key, boolean trimForString) throws DataMapperException;

	void putMapValue(String map, String key, Object value) throws DataMapperException;

	void removeMapValue(String map, String key) throws DataMapperException;

}
