/*
 * Stores a multipart upload as a resource: it takes the Attachment from the incoming body, builds
 * a location "protocol:path" from message headers, gets that resource from the injected service,
 * streams the attachment into it, and sets the body to the resource's name. The service setter
 * must run before process.
 */
package ru.alrevia.esb.system.management.file.upload;

import java.io.InputStream;

import javax.activation.DataHandler;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceService;

public class FileUploadProcessor implements Processor{
	
	private static final Logger log = LoggerFactory.getLogger(FileUploadProcessor.class);
	
	private AlreviaResourceService alreviaResourceService;
	
	public void setAlreviaResourceService(AlreviaResourceService alreviaResourceService) {
		this.alreviaResourceService = alreviaResourceService;
	}

	@Override
	public void process(Exchange exchange) throws Exception {
		Attachment attachment = exchange.getIn().getBody(Attachment.class);
		DataHandler dataHandler = attachment.getDataHandler();
		
		InputStream inputStream = null;
		AlreviaResource alreviaResource = null;
		try{
			attachment.getHeaders();
			inputStream= dataHandler.getInputStream();
			
			// /upload/file gives no protocol and path: the file goes to alrevia-file under its own name
			String protocol = exchange.getIn().getHeader("protocol", "alrevia-file", String.class);
			// With neither header set and a filename of "a.txt", the location becomes
			// "alrevia-file:a.txt".
			String path = exchange.getIn().getHeader("path", attachment.getContentDisposition().getFilename(), String.class);
			String location = protocol+":"+path;
			alreviaResource=alreviaResourceService.getResource(location);
			alreviaResource.save(inputStream);
		}catch(Exception e){
			log.error("Error while uploading file: "+e.getMessage());
			// Rethrown after logging so the exchange fails and its body is left unchanged.
			throw e;
		}finally{
			// Null when the failure came before the stream was opened.
			if(inputStream != null){
				inputStream.close();
			}
		}
		exchange.getMessage().setBody(alreviaResource.getName());
	}

}
