/*
 * Declares the JMX management contract for a single data mapper: an id attribute plus operations
 * to list its maps and to look up, add and remove entries. Under the ANNOTATED_ONLY policy only
 * the annotated members are exported. Each mapper's object name sits below the data-mappers
 * qualifier, keyed by its id, and VALUE_TYPE names the target kinds that put accepts as plain
 * strings.
 */
package ru.alrevia.platform.modules.data.datamapper.management;

import java.util.List;

import javax.management.MBeanOperationInfo;

import ru.alrevia.esb.platform.base.management.core.Qualifier;
import ru.alrevia.esb.platform.base.management.core.api.Attribute;
import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.esb.platform.base.management.core.api.Operation;
import ru.alrevia.esb.platform.base.management.core.api.Parameter;
import ru.alrevia.platform.modules.datamapper.exceptions.DataMapperException;

@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface AbstractDataMapperMBean {
	static public String DATA_MAPPER_KEY = "data-mapper";
	/**
	 * Extends Q_DATA_MAPPERS with the pair data-mapper=mapperId. The factory uses this value as
	 * the jmx.objectname of each mapper's service.
	 */
	static public Qualifier getQualifier(String mapperId) { return DataMappersMBean.Q_DATA_MAPPERS.qualifier(DATA_MAPPER_KEY, mapperId); }

	@Attribute
    String getId();

    @Operation(impact = MBeanOperationInfo.INFO, desc = "List available data maps")
    List<String> listMaps();

	@Operation(desc = "Get value from the map", impact = MBeanOperationInfo.INFO)
	Object resolve(
			@Parameter(name = "mapName", desc = "Name of the map") String mapName,
			@Parameter(name = "sourceValue", desc = "Value to resolve") String sourceValue,
			@Parameter(name = "isTrimForString", desc = "Trim for string") boolean isTrimForString
	) throws DataMapperException;


	/**
	 * targetType is expected to be the name of a VALUE_TYPE constant. The implementation falls
	 * back to STRING for any other text.
	 */
	@Operation(desc = "Put mapped values to the map", impact = MBeanOperationInfo.ACTION)
	void put(
			@Parameter(name = "mapName", desc = "Name of the map") String mapName,
			@Parameter(name = "sourceValue", desc = "Value to resolve from") String sourceValue,
			@Parameter(name = "targetValue", desc = "Value to resolve to") String targetValue,
			@Parameter(name = "targetType", desc = "Type of the target value") String targetType
	) throws Exception;

	@Operation(desc = "Remove mapping from the map", impact = MBeanOperationInfo.ACTION)
	void remove(
			@Parameter(name = "mapName", desc = "Name of the map") String mapName,
			@Parameter(name = "sourceValue", desc = "Value to remove") String sourceValue
	) throws DataMapperException;

	/**
	 * The constants are matched with valueOf, which is case-sensitive, so "number" does not select
	 * NUMBER.
	 */
	static public enum VALUE_TYPE { STRING, BOOLEAN, NUMBER };
}
