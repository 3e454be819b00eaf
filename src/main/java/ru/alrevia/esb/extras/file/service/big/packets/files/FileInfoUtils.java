/*
 * Turns stored big-packet records into an XML reply and checks whether a file path exists. The
 * list of records in the body becomes a bigPacketInfos element holding one namespaced
 * bigPacketInfo per record, with messageUUID, partsCount, checksum and size children.
 */
package ru.alrevia.esb.extras.file.service.big.packets.files;

import java.io.File;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ru.alrevia.esb.extras.file.service.big.packets.jpa.entity.BigMessageEntity;

public class FileInfoUtils {

    private String ns = "http://www.alrevia.ru/ExchangeTypes/1.0";

    /**
     * Create Xml loaded from data base to return to affected system
     */
    public void getBigPacketInfos(Exchange exchange) {
        Document xmlDoc = new DocumentImpl();

        List<BigMessageEntity> bigMessageEntityList = (List<BigMessageEntity>) exchange.getIn().getBody(List.class);
        // With a null body the method returns and leaves the message untouched.
        if(bigMessageEntityList != null) {

            // The root element has no namespace while its children use ns. It is never attached to
            // xmlDoc; the element itself becomes the body.
            Node bigPacketInfos = xmlDoc.createElement("bigPacketInfos");
            for (BigMessageEntity bigMessageEntity : bigMessageEntityList) {
                Node bigPacketInfo = xmlDoc.createElementNS(this.ns, "bigPacketInfo");
                addXmlChild(bigPacketInfo, xmlDoc, "messageUUID", bigMessageEntity.getUuid());
                addXmlChild(bigPacketInfo, xmlDoc, "partsCount", bigMessageEntity.getPatsCount());
                addXmlChild(bigPacketInfo, xmlDoc, "checksum", bigMessageEntity.getChecksum());
                addXmlChild(bigPacketInfo, xmlDoc, "size", bigMessageEntity.getSize());
                bigPacketInfos.appendChild(bigPacketInfo);
            }
            exchange.getIn().setBody(bigPacketInfos);
        }
    }

    /**
     * Add xml elements to result xmlDoc
     */
    private void addXmlChild(Node bigPacketInfo, Document xmlDoc, String elementName, Object elementValue) {
        // Null values are skipped, so a record without a checksum yields a bigPacketInfo with no
        // checksum element.
        if(elementValue != null) {
            Node child = xmlDoc.createElementNS(this.ns, elementName);
            child.appendChild(xmlDoc.createTextNode(elementValue.toString()));
            bigPacketInfo.appendChild(child);
        }
    }

    /**
     * Check exist file or not to create header ('true' or 'false')
     */
    public boolean existFile(@Header("NTX_FilePath") String pathFile) {

        File file = new File(pathFile);
        if (file.exists()) {
            return true;
        }
        return false;
    }

}
