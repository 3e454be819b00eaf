/*
 * Exposes one multipart POST endpoint at /post that answers every upload with a fixed text reply,
 * separate from FileUploadService.
 */
package ru.alrevia.esb.system.management.file.upload;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.Multipart;

@Path("/")
public class FileUploadServiceImpl {

    @POST 
    @Path("/post")
    @Consumes("multipart/form-data")
    @Produces("text/plain")
    public String uploadFile(
            @Multipart(value="file") Attachment fileData
    )
    {
        // The attachment is never read.
        return "I got it";
    }
}
