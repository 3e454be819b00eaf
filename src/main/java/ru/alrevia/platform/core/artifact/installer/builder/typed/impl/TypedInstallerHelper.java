/*
 * Declares an empty public class with no fields, constructors or methods of its own.
 */
package ru.alrevia.platform.core.artifact.installer.builder.typed.impl;

public class TypedInstallerHelper {
}
