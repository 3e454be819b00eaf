package ru.alrevia.platform.core.producer.impl;

/**
 * Processes the data a factory hands out, such as the default values of its fields. The first
 * commit names no processing, so values pass unchanged.
 */
public class AlreviaFactoryDataProcessorService {

    private static final AlreviaFactoryDataProcessorService INSTANCE = new AlreviaFactoryDataProcessorService();

    public static AlreviaFactoryDataProcessorService getInstance() {
        return INSTANCE;
    }

    public Object processDefaultValue(Object value) {
        return value;
    }
}
