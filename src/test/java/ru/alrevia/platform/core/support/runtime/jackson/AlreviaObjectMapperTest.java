/*
 * Checks that a copy of AlreviaObjectMapper still writes a Joda DateTime as a number, so the UTC
 * epoch comes out as "0".
 */
package ru.alrevia.platform.core.support.runtime.jackson;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

class AlreviaObjectMapperTest {

    @Test
    void aCopyWritesJodaTimes() throws Exception {
        assertEquals("0", new AlreviaObjectMapper().copy().writeValueAsString(new DateTime(0L, DateTimeZone.UTC)));
    }
}
