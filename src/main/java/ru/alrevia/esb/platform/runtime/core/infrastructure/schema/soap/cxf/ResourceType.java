package ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is the request body for reloadResource.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResourceType", propOrder = {
    "id",
    "resourceValue"
})
public class ResourceType {

    protected long id;
    // byte[] maps to base64Binary, so the content is base64-encoded on the wire. The setter and
    // getter keep and return the same array, with no copy.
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
     * Gets the value of the resourceValue property.
     *
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getResourceValue() {
        return resourceValue;
    }

    /**
     * Sets the value of the resourceValue property.
     *
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setResourceValue(byte[] value) {
        this.resourceValue = value;
    }

}
