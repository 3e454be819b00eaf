/*
 * Registry of DataMapper services in a sorted concurrent map keyed by id. The OSGi runtime binds
 * and unbinds mappers as they come and go, and the lookup methods read the map.
 */
package ru.alrevia.platform.modules.datamapper.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

import ru.alrevia.platform.modules.datamapper.DataMapper;
import ru.alrevia.platform.modules.datamapper.DataMapperService;

/**
 * Keeps every DataMapper service by its id.
 */
@Component(service = DataMapperService.class, immediate = true)
public class DataMapperServiceImpl implements DataMapperService {

	/**
	 * ConcurrentSkipListMap lets binding threads and readers work at once, keeps ids sorted and
	 * rejects null keys.
	 */
	protected Map<String, DataMapper> dataMappers = new ConcurrentSkipListMap<>();

	@Reference(
			cardinality = ReferenceCardinality.MULTIPLE,
			policy = ReferencePolicy.DYNAMIC,
			policyOption = ReferencePolicyOption.GREEDY, unbind = "removeDataMapper")
	public void addDataMapper(DataMapper dataMapper) {
		dataMappers.put(dataMapper.getId(), dataMapper);
	}

	public void removeDataMapper(DataMapper dataMapper) {
		// The two-argument remove drops the entry only if it still maps to this mapper, so
		// unbinding a replaced mapper leaves its replacement in place.
		dataMappers.remove(dataMapper.getId(), dataMapper);
	}

	@Override
	public DataMapper getDataMapper(String id) {
		// The null check is needed because the skip-list map throws on a null key.
		return id == null ? null : dataMappers.get(id);
	}

	@Override
	public Collection<String> getDataMapperIds() {
		return new ArrayList<>(dataMappers.keySet());
	}

	@Override
	public Collection<String> getMapSignatures() {
		List<String> signatures = new ArrayList<>();
		// Copying into a TreeMap gives a fixed snapshot in id order; for example, mapper "a" with
		// maps "x" and "y" gives "a:x" and "a:y".
		for (DataMapper dataMapper : new TreeMap<>(dataMappers).values())
			for (String map : dataMapper.getMaps())
				signatures.add(dataMapper.getId() + ":" + map);
		return signatures;
	}

}
