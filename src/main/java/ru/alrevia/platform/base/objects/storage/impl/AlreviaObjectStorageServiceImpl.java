/*
 * Keeps a registry from object type strings to the storage that serves them, which the OSGi
 * runtime fills and empties as storage services come and go, and answers lookups by type.
 */
package ru.alrevia.platform.base.objects.storage.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.component.annotations.CollectionType;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

import ru.alrevia.platform.base.objects.AlreviaObjectStorage;
import ru.alrevia.platform.base.objects.AlreviaObjectStorageService;

@Component(service = AlreviaObjectStorageService.class, immediate = true)
public class AlreviaObjectStorageServiceImpl implements AlreviaObjectStorageService {

	/**
	 * Synchronized because, under the dynamic policy, the runtime may bind or unbind storages
	 * while other threads are doing lookups.
	 */
	protected Map<String, AlreviaObjectStorage> objectStorages = Collections.synchronizedMap(new HashMap<String, AlreviaObjectStorage>());

	@Override
	public AlreviaObjectStorage getObjectStorage(String objectType) {
		// Yields null when no bound storage declares this type.
		return objectStorages.get(objectType);
	}

	@Reference(
			bind = "addObjectStorage",
			unbind = "removeObjectStorage",
			cardinality = ReferenceCardinality.MULTIPLE,
			policy = ReferencePolicy.DYNAMIC,
			policyOption = ReferencePolicyOption.GREEDY,
			collectionType = CollectionType.SERVICE
	)
	public void addObjectStorage(final AlreviaObjectStorage objectStorage) {
		String[] types = objectStorage.getObjectTypes();
		if (types == null)
			return;
		for (int i = 0; i < types.length; i++) {
			// If two storages declare the same type, the one bound later replaces the earlier
			// mapping.
			objectStorages.put(types[i], objectStorage);
		}
	}

	public void removeObjectStorage(final AlreviaObjectStorage objectStorage) {
		String[] types = objectStorage.getObjectTypes();
		if (types == null)
			return;
		for (int i = 0; i < types.length; i++) {
			// The two-argument remove drops an entry only while it still maps to this storage, so
			// unbinding a replaced storage leaves its successor's mapping in place.
			objectStorages.remove(types[i], objectStorage);
		}
	}

}
