/*
 * Checks that FileInfoUtils lists the numbered volume files of a request and reports their size in
 * headers, and that FileBuilder then joins those volumes into one file. Both calls run on the same
 * Camel exchange, the second after the first.
 */
package ru.alrevia.esb.extras.xdto.files;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.support.DefaultExchange;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class FileInfoUtilsTest {

    @TempDir
    Path folder;

    @Test
    void listsTheVolumesAndRebuildsTheFile() throws Exception {
        Files.writeString(folder.resolve("volume.1"), "AAAA");
        Files.writeString(folder.resolve("volume.2"), "BBBB");
        // The name extends a volume name, yet only two RequestID entries are expected, so this
        // file must not be listed as a volume.
        Files.writeString(folder.resolve("volume.2.bak"), "x");
        Exchange exchange = new DefaultExchange(new DefaultCamelContext());
        // The body is a request file holding the text 2, and the NTX_Volumes header gives the same
        // count of two volumes.
        exchange.getIn().setBody(Files.writeString(folder.resolve("request"), "2").toFile());
        exchange.getIn().setHeader("NTX_Volumes", 2);

        new FileInfoUtils().getVolumeList(exchange);
        Element list = exchange.getIn().getHeader("NTX_VolumeList", Element.class);
        assertEquals(2, list.getElementsByTagNameNS("http://files.example/xdto_files", "RequestID").getLength());
        assertEquals("6", exchange.getIn().getHeader("NTX_FileSize"));

        new FileBuilder().getFullFile(exchange);
        // The rebuilt file holds the volumes in number order, volume 1 before volume 2.
        assertEquals("AAAABBBB", Files.readString(exchange.getIn().getBody(File.class).toPath()));
    }
}
