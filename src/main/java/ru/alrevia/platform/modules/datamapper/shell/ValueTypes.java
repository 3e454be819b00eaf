/*
 * Type names that the data-mapper-put -t option accepts for conversion.
 */
package ru.alrevia.platform.modules.datamapper.shell;

public enum ValueTypes {
	STRING, BOOLEAN, INTEGER, LONG, DOUBLE
}
