package ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is the request body for loadResourceInfo. It has no id or created/edited fields, and
 * propOrder must keep this order to match the schema.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResourceInfoType", propOrder = {
    "name",
    "path",
    "idResource",
    "version",
    "description",
    "convertor",
    "namespace",
    "namespaceOut"
})
public class ResourceInfoType {

    // required = true only describes the schema. A null name can still be set here.
    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true)
    protected String path;
    // idResource and convertor are primitives. Unset, they are sent as 0 and false rather than
    // omitted.
    protected long idResource;
    @XmlElement(required = true)
    protected String version;
    @XmlElement(required = true)
    protected String description;
    protected boolean convertor;
    @XmlElement(required = true)
    protected String namespace;
    @XmlElement(required = true)
    protected String namespaceOut;

    /**
     * Gets the value of the name property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the path property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the value of the path property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setPath(String value) {
        this.path = value;
    }

    /**
     * Gets the value of the idResource property.
     *
     */
    public long getIdResource() {
        return idResource;
    }

    /**
     * Sets the value of the idResource property.
     *
     */
    public void setIdResource(long value) {
        this.idResource = value;
    }

    /**
     * Gets the value of the version property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * Gets the value of the description property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the convertor property.
     *
     */
    public boolean isConvertor() {
        return convertor;
    }

    /**
     * Sets the value of the convertor property.
     *
     */
    public void setConvertor(boolean value) {
        this.convertor = value;
    }

    /**
     * Gets the value of the namespace property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * Sets the value of the namespace property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setNamespace(String value) {
        this.namespace = value;
    }

    /**
     * Gets the value of the namespaceOut property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getNamespaceOut() {
        return namespaceOut;
    }

    /**
     * Sets the value of the namespaceOut property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setNamespaceOut(String value) {
        this.namespaceOut = value;
    }

}
