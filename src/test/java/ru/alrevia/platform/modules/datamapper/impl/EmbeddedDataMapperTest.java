/*
 * Writes typed values into an EmbeddedDataMapper backed by a file resource provider in a temporary
 * directory. A second mapper over the same directory then reads them back. This checks that types
 * and removals persist in the store and not only in memory.
 */
package ru.alrevia.platform.modules.datamapper.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import ru.alrevia.esb.resources.AlreviaResourceProvider;
import ru.alrevia.esb.resources.impl.file.FileResourceProvider;
import ru.alrevia.esb.resources.impl.service.AlreviaResourceServiceImpl;

class EmbeddedDataMapperTest {

	@TempDir
	Path root;

	/**
	 * Each call creates a new resource service and mapper over the same root, so state is shared
	 * only through files.
	 */
	EmbeddedDataMapper mapperOnStore() {
		BundleContext bundleContext = mock(BundleContext.class);
		// Gives addProvider a registration to receive from the mocked OSGi context.
		doReturn(mock(ServiceRegistration.class)).when(bundleContext)
				.registerService(eq(AlreviaResourceProvider.class), any(AlreviaResourceProvider.class), any());
		AlreviaResourceServiceImpl service = new AlreviaResourceServiceImpl(bundleContext);
		FileResourceProvider store = new FileResourceProvider();
		store.setRoot(root);
		service.addProvider(store);
		EmbeddedDataMapper mapper = new EmbeddedDataMapper();
		mapper.resourceService = service;
		return mapper;
	}

	@Test
	void typedValuesSurviveInTheResourceStore() throws Exception {
		EmbeddedDataMapper first = mapperOnStore();
		first.putMapValue("codes", "i", 7);
		// 3000000000 is above the int maximum 2147483647, so it must come back as a Long and not
		// an Integer.
		first.putMapValue("codes", "l", 3000000000L);
		first.putMapValue("codes", "d", new BigDecimal("1.25"));
		first.putMapValue("codes", "b", true);
		first.putMapValue("codes", "s", " x ");
		first.putMapValue("codes", "gone", "y");
		// The removed key must not be readable by the second mapper.
		first.removeMapValue("codes", "gone");

		EmbeddedDataMapper second = mapperOnStore();
		// Only the one map written above exists in the store.
		assertEquals(List.of("codes"), second.getMaps());
		// Each value comes back with its original Java type, since assertEquals compares Integer,
		// Long, BigDecimal and Boolean by class as well as value.
		assertEquals(7, second.getMapValue("codes", "i", false));
		assertEquals(3000000000L, second.getMapValue("codes", "l", false));
		assertEquals(new BigDecimal("1.25"), second.getMapValue("codes", "d", false));
		assertEquals(Boolean.TRUE, second.getMapValue("codes", "b", false));
		// Surrounding spaces are kept through storage.
		assertEquals(" x ", second.getMapValue("codes", "s", false));
		assertNull(second.getMapValue("codes", "gone", false));
	}

}
