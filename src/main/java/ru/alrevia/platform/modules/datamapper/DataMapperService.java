package ru.alrevia.platform.modules.datamapper;

import java.util.Collection;

/**
 * Finds the data mappers published as services by their ids.
 */
public interface DataMapperService {

	DataMapper getDataMapper(String id);

	Collection<String> getDataMapperIds();

	/**
	 * One "mapperId:mapName" entry for every map of every data mapper.
	 */
	Collection<String> getMapSignatures();

}
