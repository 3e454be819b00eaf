/*
 * Writes three Base64-encoded volume files and a trigger file into a temporary folder. FileBuilder
 * then joins the volumes, and FileChecker compares a checksum header with the decoded content. The
 * packet helper sets the part-count and checksum headers that both steps read. The cases are a
 * matching CRC32, a wrong number, a matching MD5 hex string and a missing volume.
 */
package ru.alrevia.esb.extras.file.service.big.packets.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.zip.CRC32;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.support.DefaultExchange;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A packet of three Base64 volumes: rebuilt, then checked by CRC32 or MD5 over the decoded parts. */
class FileCheckerTest {

    /**
     * Joined, the pieces give first|second|third. Each piece is encoded on its own, so each volume
     * decodes back to exactly one piece.
     */
    static final String[] PARTS = {"first|", "second|", "third"};

    @TempDir
    Path folder;

    Exchange packet(Object checksum) throws Exception {
        for (int i = 0; i < PARTS.length; i++) {
            Files.writeString(folder.resolve("volume." + (i + 1)),
                    Base64.getEncoder().encodeToString(PARTS[i].getBytes(StandardCharsets.UTF_8)));
        }
        Exchange exchange = new DefaultExchange(new DefaultCamelContext());
        // The body is the trigger file named 3.trigger; the volume.N files sit beside it in the
        // same folder.
        exchange.getIn().setBody(Files.createFile(folder.resolve("3.trigger")).toFile());
        exchange.getIn().setHeader("NTX_PartCount", 3);
        // String.valueOf turns a long CRC or an int into its decimal text, so the header always
        // holds a string.
        exchange.getIn().setHeader("NTX_Checksum", String.valueOf(checksum));
        return exchange;
    }

    static byte[] whole() {
        return String.join("", PARTS).getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void rebuildsThePacketAndAcceptsItsCrc32() throws Exception {
        CRC32 crc = new CRC32();
        // The CRC32 is taken over the UTF-8 bytes of the decoded content, not over the Base64 text
        // in the volumes.
        crc.update(whole());
        Exchange exchange = packet(crc.getValue());
        new FileBuilder().getFullFile(exchange);
        File fullFile = exchange.getIn().getBody(File.class);
        assertEquals("fullFile", fullFile.getName());
        // Only as many bytes as volume.1 holds are compared, which shows the full file starts with
        // volume.1 exactly as written, still Base64-encoded.
        assertArrayEquals(Files.readAllBytes(folder.resolve("volume.1")),
                java.util.Arrays.copyOf(Files.readAllBytes(fullFile.toPath()), (int) Files.size(folder.resolve("volume.1"))));
        new FileChecker().check(exchange);
        assertEquals("VALID", exchange.getMessage().getHeader("NTX_BigPacketStatus"));
    }

    @Test
    void rejectsAWrongChecksumAndAcceptsAnMd5() throws Exception {
        // 123456 is not the CRC32 of the content, so the status must be INVALID.
        Exchange wrong = packet(123456);
        new FileChecker().check(wrong);
        assertEquals("INVALID", wrong.getMessage().getHeader("NTX_BigPacketStatus"));

        Exchange md5 = new DefaultExchange(new DefaultCamelContext());
        // This body is still the trigger file, because FileBuilder never ran on that exchange;
        // FileChecker works from the trigger and the volumes beside it.
        md5.getIn().setBody(wrong.getIn().getBody());
        md5.getIn().setHeader("NTX_PartCount", 3);
        // The MD5 of the same content, as lowercase hex, is accepted where the earlier test used
        // the decimal CRC32.
        md5.getIn().setHeader("NTX_Checksum", HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(whole())));
        new FileChecker().check(md5);
        assertEquals("VALID", md5.getMessage().getHeader("NTX_BigPacketStatus"));
    }

    @Test
    void aMissingVolumeMakesThePacketInvalid() throws Exception {
        Exchange exchange = packet(1234);
        // Deleting volume.2 leaves two of the three parts that NTX_PartCount announces.
        Files.delete(folder.resolve("volume.2"));
        new FileChecker().check(exchange);
        assertEquals("INVALID", exchange.getMessage().getHeader("NTX_BigPacketStatus"));
    }
}
