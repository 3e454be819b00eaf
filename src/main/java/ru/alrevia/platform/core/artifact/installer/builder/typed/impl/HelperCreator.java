package ru.alrevia.platform.core.artifact.installer.builder.typed.impl;

/**
 * Интерфейс, реализовав который класс сможет создавать помощники для установщиков известных типов артефактов
 */
public interface HelperCreator {

    /**
     * Создание помощника для установщика
     * @param clazz класс helper-а
     * @param <H> тип helper-а
     * @return Созданный экземпляр helper-а
     */
    <H extends TypedInstallerHelperImpl> H createHelper(Class<H> clazz);
}
