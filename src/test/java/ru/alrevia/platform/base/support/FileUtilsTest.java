/*
 * Checks that the file helper reports a newly written file as changed until updateMd5 stores its
 * hash. updateMd5 also returns that hash, and afterwards the same content counts as unchanged.
 */
package ru.alrevia.platform.base.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @Test
    void updateMd5StoresTheNewHashSoTheFileIsNoLongerChanged(@TempDir Path dir) throws Exception {
        File file = dir.resolve("data.txt").toFile();
        FileUtils.string2file("hello", file);
        FileUtils.FileHelper helper = new FileUtils.FileHelper(file);

        assertTrue(helper.isChanged());
        // The returned hex string must equal this fixed expected digest of the written content.
        assertEquals("5d41402abc4b2a76b9719d911017c592", helper.updateMd5());
        assertFalse(helper.isChanged());
    }
}
