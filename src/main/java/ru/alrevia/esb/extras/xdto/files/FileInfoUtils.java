/*
 * Helpers for a Camel route that handles volume files. One lists the volume files next to the
 * message body file as an XML fragment, gives each volume a fresh request id and reports their
 * total size. The other checks whether the path in a header exists.
 */
package ru.alrevia.esb.extras.xdto.files;

import java.io.File;
import java.util.UUID;

import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class FileInfoUtils {

    private String ns = "http://files.example/xdto_files";

    public void getVolumeList(Exchange exchange) {
        Node item = null;
        Node child = null;
        Document xmlDoc = new DocumentImpl();
        Node list = xmlDoc.createElement("list");

        long fileSize = 0;
        File requestInfoFile = exchange.getIn().getBody(File.class);
        File folder = requestInfoFile.getParentFile();
        for(File fileEntry : folder.listFiles()) {
            if(fileEntry.isFile()) {
                String[] split = fileEntry.getName().split("\\.");
                // Only names with exactly two dot-separated parts and first part volume count, so
                // volume.3 is taken but volume.3.bak and fullFile are not; entries follow
                // listFiles order, not volume number.
                if(split.length == 2 && "volume".equals(split[0])) {
                    fileSize += fileEntry.length();

                    String id = UUID.randomUUID().toString();
                    item = xmlDoc.createElementNS(ns, "RequestIDList");

                        child = xmlDoc.createElementNS(ns, "RequestID");
                        child.appendChild(xmlDoc.createTextNode(id));
                        item.appendChild(child);

                        child = xmlDoc.createElementNS(ns, "VolumeNumber");
                        child.appendChild(xmlDoc.createTextNode(split[1]));
                        item.appendChild(child);
                    list.appendChild(item);
                }
            }
        }
        exchange.getIn().setHeader("NTX_VolumeList", list);
        // reported size is three quarters of the summed volume sizes
        fileSize = (long)(fileSize * 0.75);
        exchange.getIn().setHeader("NTX_FileSize", String.valueOf(fileSize));
    }

    public boolean existFile(@Header("NTX_FilePath") String pathFile) {
        File file = new File(pathFile);
        return file.exists();
    }

}
