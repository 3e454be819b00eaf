package ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for FullResourceType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="FullResourceType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="id"/>
 *         &lt;element ref="createdBy"/>
 *         &lt;element ref="createdDate"/>
 *         &lt;element ref="editedBy"/>
 *         &lt;element ref="editedDate"/>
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
@XmlType(name = "FullResourceType", propOrder = { "id", "createdBy", "createdDate", "editedBy", "editedDate",
		"resourceValue" })
public class FullResourceType {

	// Because id is a primitive long, it is always marshalled and reads as 0 when never set. For
	// that reason it needs no required flag.
	protected long id;
	// Fields are bound directly (FIELD access) and written in the propOrder sequence. Reordering
	// that list changes the element order the schema expects.
	@XmlElement(required = true)
	protected String createdBy;
	@XmlElement(required = true)
	protected String createdDate;
	@XmlElement(required = true)
	protected String editedBy;
	@XmlElement(required = true)
	protected String editedDate;
	@XmlElement(required = true)
	protected byte[] resourceValue;

	/**
	 * Gets the value of the id property.
	 * 
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 */
	public void setId(long value) {
		this.id = value;
	}

	/**
	 * Gets the value of the createdBy property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCreatedBy() {
		return createdBy;
	}

	/**
	 * Sets the value of the createdBy property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setCreatedBy(String value) {
		this.createdBy = value;
	}

	/**
	 * Gets the value of the createdDate property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCreatedDate() {
		return createdDate;
	}

	/**
	 * Sets the value of the createdDate property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setCreatedDate(String value) {
		this.createdDate = value;
	}

	/**
	 * Gets the value of the editedBy property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getEditedBy() {
		return editedBy;
	}

	/**
	 * Sets the value of the editedBy property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setEditedBy(String value) {
		this.editedBy = value;
	}

	/**
	 * Gets the value of the editedDate property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getEditedDate() {
		return editedDate;
	}

	/**
	 * Sets the value of the editedDate property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setEditedDate(String value) {
		this.editedDate = value;
	}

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
