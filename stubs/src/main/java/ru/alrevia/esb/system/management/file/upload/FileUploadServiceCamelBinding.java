/*
 * Stand-in for Camel's cxfrs consumer with bindingStyle=SimpleConsumer, which 027's classes imply:
 * camel-cxf 3.20.0 runs only on CXF 3.5, and the platform runs CXF 3.6.10. This class is the
 * JAX-RS resource of FileUploadService and hands each call to a Camel endpoint the way that
 * binding does: the file attachment as the body, the other multipart parts as headers; the answer
 * is the exchange's resulting body. As CXF answers 400 to a missing @Multipart part, /upload/file
 * answers 400 when its part is no file (has no file name).
 */
package ru.alrevia.esb.system.management.file.upload;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.BadRequestException;

import org.apache.camel.ProducerTemplate;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;

public class FileUploadServiceCamelBinding implements FileUploadService {

    private ProducerTemplate producerTemplate;

    private String endpointUri;

    public void setProducerTemplate(ProducerTemplate producerTemplate) {
        this.producerTemplate = producerTemplate;
    }

    public void setEndpointUri(String endpointUri) {
        this.endpointUri = endpointUri;
    }

    @Override
    public String uploadFile(Attachment fileData) {
        if (fileData == null || fileData.getContentDisposition() == null || fileData.getContentDisposition().getFilename() == null) {
            throw new BadRequestException("No file part");
        }
        return producerTemplate.requestBody(endpointUri, fileData, String.class);
    }

    @Override
    public String uploadResource(String protocol, String path, Attachment fileData) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("protocol", protocol);
        headers.put("path", path);
        return producerTemplate.requestBodyAndHeaders(endpointUri, fileData, headers, String.class);
    }
}
