package ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for LoadResourceType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="LoadResourceType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="resourceValue"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoadResourceType", propOrder = { "resourceValue" })
public class LoadResourceType {

	// Only the content is carried here. The creator of a loaded resource is taken from the login
	// argument of loadResource, not from this type.
	@XmlElement(required = true)
	protected byte[] resourceValue;

	/**
	 * Gets the value of the resourceValue property.
	 * 
	 * @return possible object is byte[]
	 */
	public byte[] getResourceValue() {
		return resourceValue;
	}

	/**
	 * Sets the value of the resourceValue property.
	 * 
	 * @param value allowed object is byte[]
	 */
	public void setResourceValue(byte[] value) {
		this.resourceValue = value;
	}

}
