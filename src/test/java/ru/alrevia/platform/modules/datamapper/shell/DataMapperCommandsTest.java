/*
 * Exercises the data-mapper shell commands against a DataMapperServiceImpl that holds one
 * in-memory EmbeddedDataMapper registered as "embedded". A helper runs AddValueCommand. Another
 * helper runs any command with the service injected and returns its trimmed stdout. The tests
 * cover listing, resolving and removing values, the conversion of string input by value type, and
 * errors for an unknown mapper or map.
 */
package ru.alrevia.platform.modules.datamapper.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.alrevia.platform.modules.datamapper.exceptions.DataMapperException;
import ru.alrevia.platform.modules.datamapper.exceptions.DataMapperNotFoundException;
import ru.alrevia.platform.modules.datamapper.impl.DataMapperServiceImpl;
import ru.alrevia.platform.modules.datamapper.impl.EmbeddedDataMapper;

class DataMapperCommandsTest {

	DataMapperServiceImpl service;
	EmbeddedDataMapper mapper;

	/**
	 * A fresh service and mapper per test, so maps from one test never reach another.
	 */
	@BeforeEach
	void setUp() {
		service = new DataMapperServiceImpl();
		mapper = new EmbeddedDataMapper();
		service.addDataMapper(mapper);
	}

	/**
	 * Stores a string value under the given type name; a null type stores it as a String.
	 */
	void put(String map, String key, String value, String type) throws Exception {
		AddValueCommand put = new AddValueCommand();
		put.dataMapperService = service;
		put.dataMapperId = "embedded";
		put.mapName = map;
		put.mappedKey = key;
		put.mappedValue = value;
		put.valueType = type;
		put.execute();
	}

	/**
	 * The previous System.out is restored in finally. The output is trimmed, so trailing newlines
	 * do not affect comparisons.
	 */
	String run(AbstractDataMapperCommand command) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			command.dataMapperService = service;
			command.execute();
		} finally {
			System.setOut(out);
		}
		return buffer.toString().trim();
	}

	String resolve(String map, String key) throws Exception {
		ResolveValueCommand resolve = new ResolveValueCommand();
		resolve.dataMapperId = "embedded";
		resolve.mapName = map;
		resolve.mappedKey = key;
		// String results are trimmed, so " x " resolves as "x".
		resolve.isTrimForString = true;
		return run(resolve);
	}

	@Test
	void putMapsResolveAndRemove() throws Exception {
		put("codes", "a", "42", "INTEGER");
		put("codes", "b", " x ", null);

		// Lists mapper ids, then mapper:map pairs, then the maps of one mapper.
		assertEquals("embedded", run(new DataMapperListCommand()));
		assertEquals("embedded:codes", run(new DataMapperMapListCommand()));
		DataMapperMapsCommand maps = new DataMapperMapsCommand();
		maps.dataMapperId = "embedded";
		assertEquals("codes", run(maps));
		assertEquals("type: java.lang.Integer\nvalue: 42", resolve("codes", "a"));
		assertEquals("type: java.lang.String\nvalue: x", resolve("codes", "b"));

		RemoveValueCommand remove = new RemoveValueCommand();
		remove.dataMapperId = "embedded";
		remove.mapName = "codes";
		remove.mappedKey = "a";
		run(remove);
		// A removed key resolves to null, printed as "type: null" and "value: null".
		assertEquals("type: null\nvalue: null", resolve("codes", "a"));
	}

	@Test
	void valueTypeConversion() throws Exception {
		put("m", "int", "7", "INTEGER");
		// "3000000000" does not fit an int, so the INTEGER type stores it as Long 3000000000L.
		put("m", "intToLong", "3000000000", "INTEGER");
		// "1.5" is not a whole number, so the LONG type stores it as the Double 1.5.
		put("m", "longToDouble", "1.5", "LONG");
		// "yes" is not read as true, so it is stored as false.
		put("m", "bool", "yes", "BOOLEAN");
		put("m", "str", "7", null);

		assertEquals(7, mapper.getMapValue("m", "int", false));
		assertEquals(3000000000L, mapper.getMapValue("m", "intToLong", false));
		assertEquals(1.5d, mapper.getMapValue("m", "longToDouble", false));
		assertEquals(false, mapper.getMapValue("m", "bool", false));
		assertEquals("7", mapper.getMapValue("m", "str", false));
		// A non-numeric DOUBLE fails with NumberFormatException. A lower-case type name is
		// refused, so type names must match in case.
		assertThrows(NumberFormatException.class, () -> put("m", "bad", "abc", "DOUBLE"));
		assertThrows(IllegalArgumentException.class, () -> put("m", "lower", "1", "integer"));
		// The failed put stored nothing under its key.
		assertNull(mapper.getMapValue("m", "bad", false));
	}

	@Test
	void unknownMapperAndMap() {
		DataMapperMapsCommand maps = new DataMapperMapsCommand();
		maps.dataMapperId = "nope";
		// An unknown mapper id fails with DataMapperNotFoundException, and resolving from a
		// missing map fails with DataMapperException.
		assertThrows(DataMapperNotFoundException.class, () -> run(maps));
		assertThrows(DataMapperException.class, () -> resolve("missing", "a"));
		// Neither failure created a map as a side effect.
		assertEquals(List.of(), mapper.getMaps());
	}

}
