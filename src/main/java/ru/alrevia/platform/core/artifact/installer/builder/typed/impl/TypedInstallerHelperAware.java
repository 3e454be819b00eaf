package ru.alrevia.platform.core.artifact.installer.builder.typed.impl;

/**
 * Интерфейс, реализовав который типизированный установщик может иметь доступ к своему помощнику
 */
public interface TypedInstallerHelperAware {

    /**
     * Получение помощника
     * @return Помощник
     */
    TypedInstallerHelperImpl getHelper();

    /**
     * Установка помощника
     * @param helper Помощник
     */
    void setHelper(TypedInstallerHelperImpl helper);
}
