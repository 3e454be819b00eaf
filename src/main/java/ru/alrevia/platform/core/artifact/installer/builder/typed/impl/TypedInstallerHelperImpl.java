package ru.alrevia.platform.core.artifact.installer.builder.typed.impl;

/**
 * Класс-помощник для установщика
 */
public class TypedInstallerHelperImpl {

}
