/*
 * Checks that HtpasswdService, once pointed at a file through setFilePath, reports a checksum
 * equal to a fixed hex digest of that file's content.
 */
package ru.alrevia.esb.atlasmap.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HtpasswdServiceTest {

    @Test
    void checksumIsTheConfiguredFilesMd5(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("htpasswd"), "admin:x\n");
        HtpasswdService service = new HtpasswdService();
        service.setFilePath(file.toString());
        // The strings are compared exactly, so the service must return this lowercase hex form for
        // the eight bytes written above.
        assertEquals("48cffaf2641aef1f08dc30709a9001f3", service.getCheckSum());
    }
}
