package ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access, JAXB reads and writes the fields directly, so the getters and setters play no
 * part in marshalling. propOrder fixes the element order on the wire and must name every field.
 * The fields match ResourceInfoType in the same order, with id first and the created/edited fields
 * last.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResourceInfoFullType", propOrder = {
    "id",
    "name",
    "path",
    "idResource",
    "version",
    "description",
    "convertor",
    "namespace",
    "namespaceOut",
    "createdBy",
    "createdDate",
    "editedBy",
    "editedDate"
})
public class ResourceInfoFullType {

    // id, idResource and convertor are primitives, so they are always marshalled. An unset value
    // goes out as 0 or false rather than being left out.
    protected long id;
    // required = true only describes the schema. The field itself may still hold null.
    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true)
    protected String path;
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
    @XmlElement(required = true)
    protected String createdBy;
    // createdDate and editedDate are plain strings. No date parsing or format check happens in
    // this class, so they hold whatever text the service sends.
    @XmlElement(required = true)
    protected String createdDate;
    @XmlElement(required = true)
    protected String editedBy;
    @XmlElement(required = true)
    protected String editedDate;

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

    /**
     * Gets the value of the createdBy property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * Sets the value of the createdBy property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setCreatedBy(String value) {
        this.createdBy = value;
    }

    /**
     * Gets the value of the createdDate property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getCreatedDate() {
        return createdDate;
    }

    /**
     * Sets the value of the createdDate property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setCreatedDate(String value) {
        this.createdDate = value;
    }

    /**
     * Gets the value of the editedBy property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getEditedBy() {
        return editedBy;
    }

    /**
     * Sets the value of the editedBy property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setEditedBy(String value) {
        this.editedBy = value;
    }

    /**
     * Gets the value of the editedDate property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getEditedDate() {
        return editedDate;
    }

    /**
     * Sets the value of the editedDate property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setEditedDate(String value) {
        this.editedDate = value;
    }

}
