/*
 * Builds Connection objects from JSON by letting Gson bind the object's members onto a new
 * ConnectionImpl, and is reached through the Producer interface it implements.
 */
package ru.alrevia.esb.platform.runtime.base.connecting.producer.connection;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.platform.runtime.base.connecting.adapter.core.api.Adapter;
import ru.alrevia.esb.platform.runtime.base.connecting.connection.Connection;
import ru.alrevia.esb.platform.runtime.base.connecting.connection.ConnectionImpl;
import ru.alrevia.esb.platform.runtime.base.connecting.producer.Producer;

public class ConnectionProducer implements Producer {

    private static final Logger log = LoggerFactory.getLogger(ConnectionProducer.class);
    private static final Map<String, Adapter> adapterMap = new HashMap<String, Adapter>();



    @Override
    public Connection createConnection(JsonObject jsonConnection) {
        // A new Gson is made on each call; JSON members are matched to ConnectionImpl fields by
        // name, members with no matching field are skipped, and a null JsonObject yields null
        // instead of a connection.
        return new Gson().fromJson(jsonConnection,ConnectionImpl.class);
    }

    @Override
    public Connection useConnection(JsonObject jsonConnection) {
        return null;
    }
}
