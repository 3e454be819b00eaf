/*
 * Declares the JMX management interface for the routing map: JSON reads of the current or freshly
 * rebuilt model, and counts of links by status.
 */
package ru.alrevia.platform.profiles.routing.runtime;

public interface IntegrationMapMBean {
    /**
     * The implementing component registers under this same name through its jmx.objectname
     * property.
     */
    String JMX_OBJECT_NAME = "ru.alrevia.esb:localNode=0.0.0.0,group=platform,category=integration-map";

    /**
     * Полная карта маршрутизации в JSON по текущей модели.
     */
    String readIntegrationMap();

    /**
     * Пересобирает модель немедленно и возвращает свежую карту.
     */
    String refreshIntegrationMap();

    /**
     * Количество распознанных связей в модели маршрутизации.
     */
    int getLinksCount();

    /**
     * Количество связей со статусом {@code ERROR}.
     */
    int getErrorsCount();

    /**
     * Количество связей со статусом {@code WARNING}.
     */
    int getWarningsCount();
}
