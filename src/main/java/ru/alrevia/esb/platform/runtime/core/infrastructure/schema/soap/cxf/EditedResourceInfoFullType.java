/*
 * JAXB type for the fields a SOAP client sends to edit a resource info; field access binds the
 * private fields directly, in propOrder sequence. Absent long and boolean elements leave 0 and
 * false, and the required elements are marked mandatory in the generated schema.
 */
package ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The edited fields of a resource info.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EditedResourceInfoFullType", propOrder = {
        "id", "name", "path", "idResource", "version", "description", "convertor", "namespace", "namespaceOut"
})
public class EditedResourceInfoFullType {

    // Id of the info to edit, while idResource names its content row; both stay 0 when their
    // element is absent.
    private long id;
    @XmlElement(required = true)
    private String name;
    @XmlElement(required = true)
    private String path;
    private long idResource;
    @XmlElement(required = true)
    private String version;
    @XmlElement(required = true)
    private String description;
    // A plain boolean, so it cannot carry the unset state that the entity's Boolean convertor can.
    private boolean convertor;
    @XmlElement(required = true)
    private String namespace;
    // Typed boolean here, whereas ResourceInfo.namespaceOut holds a String.
    private boolean namespaceOut;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getIdResource() {
        return idResource;
    }

    public void setIdResource(long idResource) {
        this.idResource = idResource;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isConvertor() {
        return convertor;
    }

    public void setConvertor(boolean convertor) {
        this.convertor = convertor;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public boolean isNamespaceOut() {
        return namespaceOut;
    }

    public void setNamespaceOut(boolean namespaceOut) {
        this.namespaceOut = namespaceOut;
    }

}
