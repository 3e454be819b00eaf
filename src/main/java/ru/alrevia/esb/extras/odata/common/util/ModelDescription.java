/*
 * Exposes an entity model's name, qualified type name and entity set name.
 */
package ru.alrevia.esb.extras.odata.common.util;

import org.apache.olingo.commons.api.edm.FullQualifiedName;

public interface ModelDescription {

	public String getName();

	public FullQualifiedName getTypeName();

	public String getSetName();

}
