package ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for getResourceInfoList complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="getResourceInfoList">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="ResourceInfoFullType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getResourceInfoList", propOrder = { "resourceInfoFullType" })
public class GetResourceInfoList {

	// The XML element name is fixed here as "ResourceInfoFullType" and does not depend on the
	// field name. Renaming the field leaves the wire format unchanged.
	@XmlElement(name = "ResourceInfoFullType")
	protected List<ResourceInfoFullType> resourceInfoFullType;

	/**
	 * Gets the value of the resourceInfoFullType property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the resourceInfoFullType property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getResourceInfoFullType().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ResourceInfoFullType }
	 * 
	 * 
	 */
	public List<ResourceInfoFullType> getResourceInfoFullType() {
		// With field access, JAXB leaves this null when a response has no entries. Creating the
		// list lazily means callers never see null and can add to it directly.
		if (resourceInfoFullType == null) {
			resourceInfoFullType = new ArrayList<ResourceInfoFullType>();
		}
		return this.resourceInfoFullType;
	}

}
