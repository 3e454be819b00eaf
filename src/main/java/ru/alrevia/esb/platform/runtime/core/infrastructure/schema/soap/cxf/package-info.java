/**
 * Makes every JAXB type in this package qualified in the registry service namespace.
 */
@XmlSchema(namespace = "http://www.registry-vendor.example/registry-schema-service/", elementFormDefault = XmlNsForm.QUALIFIED)
package ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
