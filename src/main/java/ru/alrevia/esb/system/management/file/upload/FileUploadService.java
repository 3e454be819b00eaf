/*
 * Declares a JAX-RS contract for two POST endpoints that take multipart/form-data bodies and
 * answer with plain text: one receives a lone attachment, the other a file plus protocol and path
 * fields.
 */
package ru.alrevia.esb.system.management.file.upload;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.Multipart;

@Path("/")
public interface FileUploadService {

    @POST 
    @Path("/upload/file")
    @Consumes("multipart/form-data")
    @Produces("text/plain")
    public String uploadFile(
            Attachment fileData
    ); 

    /**
     * Each argument is bound by part name, so requests must send parts named protocol, path and
     * file.
     */
    @POST 
    @Path("/upload/resource")
    @Consumes("multipart/form-data")
    @Produces("text/plain")    
    public String uploadResource(
        @Multipart(value = "protocol") String protocol,
        @Multipart(value = "path") String path,            
        @Multipart(value = "file") Attachment fileData
    );
}
