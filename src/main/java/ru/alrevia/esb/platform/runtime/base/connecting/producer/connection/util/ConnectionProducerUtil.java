/*
 * Static front for connection creation that forwards createConnection and useConnection to a
 * single ConnectionProducer, so callers never build or hold a producer themselves.
 */
package ru.alrevia.esb.platform.runtime.base.connecting.producer.connection.util;

import com.google.gson.JsonObject;

import ru.alrevia.esb.platform.runtime.base.connecting.connection.Connection;
import ru.alrevia.esb.platform.runtime.base.connecting.producer.connection.ConnectionProducer;

public class ConnectionProducerUtil {

    /**
     * Stays null until the first call through getConnectionProducer, then holds that producer for
     * all later calls.
     */
    private static ConnectionProducer instance;


    public static Connection createConnection(JsonObject jsonConnection) {
        return getConnectionProducer().createConnection(jsonConnection);
    }

    public static Connection useConnection(JsonObject jsonConnection) {
        return getConnectionProducer().useConnection(jsonConnection);
    }

    private static ConnectionProducer getConnectionProducer() {
        // Creating the producer lazily defers it to the first request.
        if (instance == null) {
            instance = new ConnectionProducer();
        }
        return instance;
    }


}
