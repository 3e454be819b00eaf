package ru.alrevia.esb.platform.runtime.base.connecting.producer;

import com.google.gson.JsonObject;

import ru.alrevia.esb.platform.runtime.base.connecting.connection.Connection;

/**
 * Contract for objects that turn a JSON configuration into a Connection. createConnection builds a
 * new one and may throw any Exception, while useConnection declares none, so its callers need no
 * checked handling.
 */
public interface Producer {

    /**
     * Метод создания подключения к средству обмена данными по параметрам,
     * описанным в предоставленной конфигурации
     *
     * @param config мапа с конфигурацией подключения
     * @return подготовленное подключение к средству обмена данными
     */
    Connection createConnection(JsonObject config) throws Exception;

    /**
     * Метод возвращения подключения к средству обмена данными исходя из
     * информации о том, какое подключение указано в предоставленной конфигурации
     *
     * @param config мапа с конфигурацией подключения
     * @return подготовленное подключение к средству обмена данными
     */
    Connection useConnection(JsonObject config);

}
