/*
 * An ObjectMapper subclass that registers the Joda date/time module in every constructor, so each
 * instance, including copies, handles Joda types. copy is overridden so that a copy keeps this
 * subclass and passes through the copy constructor, which registers the module again.
 */
package ru.alrevia.platform.core.support.runtime.jackson;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.fasterxml.jackson.databind.ser.DefaultSerializerProvider;
import com.fasterxml.jackson.datatype.joda.JodaModule;

public class AlreviaObjectMapper extends ObjectMapper {

    public AlreviaObjectMapper() {
        super();
        this.registerModule(new JodaModule());
    }

    public AlreviaObjectMapper(JsonFactory jf) {
        super(jf);
        this.registerModule(new JodaModule());
    }

    public AlreviaObjectMapper(ObjectMapper src) {
        super(src);
        this.registerModule(new JodaModule());
    }

    public AlreviaObjectMapper(JsonFactory jf, DefaultSerializerProvider sp, DefaultDeserializationContext dc) {
        super(jf, sp, dc);
        this.registerModule(new JodaModule());
    }

    @Override
    public ObjectMapper copy() {
        // Makes Jackson reject copying from a further subclass that does not override copy itself.
        _checkInvalidCopy(AlreviaObjectMapper.class);
        return new AlreviaObjectMapper(this);
    }
}
