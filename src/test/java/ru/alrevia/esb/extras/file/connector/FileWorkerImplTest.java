/*
 * Exercises FileWorkerImpl on a temporary tree of folders named by hour in yyyyMMdd-HH form. The
 * first test archives the older dated folder, keeps the current hour's folder, checks the zip
 * content in the second storage, then cleans old archives from the first storage only. The second
 * test shows that an unreadable entry aborts archiving with an IOException and leaves the source
 * files in place.
 */
package ru.alrevia.esb.extras.file.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileWorkerImplTest {

    @TempDir
    Path root;

    @Test
    void zipsTheOlderDatedFoldersIntoBothStoragesAndCleansOldArchives() throws Exception {
        Path src = root.resolve("src");
        // The current hour's folder name, built with the same pattern, is expected to survive
        // archiving. A run that crosses an hour boundary between here and the call below would see
        // a different current name.
        String current = new SimpleDateFormat("yyyyMMdd-HH").format(new Date());
        Files.createDirectories(src.resolve(current));
        Files.createDirectories(src.resolve("20200101-10/sub"));
        Files.writeString(src.resolve("20200101-10/sub/a.txt"), "a");
        // Two separate storage roots, so that cleaning one of them can be shown not to touch the
        // other.
        String st1 = root.resolve("st1").toString(), st2 = root.resolve("st2").toString();

        FileWorkerImpl worker = new FileWorkerImpl();
        worker.createZipArchive(src.toString(), st1, st2);
        assertTrue(Files.exists(src.resolve(current)));
        assertFalse(Files.exists(src.resolve("20200101-10")));
        try (ZipFile zip = new ZipFile(root.resolve("st2/20200101-10.zip").toFile())) {
            // Entry names are relative to the dated folder, so the file appears as sub/a.txt,
            // without the 20200101-10 prefix.
            assertEquals("sub/a.txt", zip.entries().nextElement().getName());
        }

        // Only the storage passed in is cleaned, with 7 as the age limit: the st1 archive goes
        // while the st2 copy of the same folder stays.
        worker.cleanStorage(st1, 7);
        assertFalse(Files.exists(root.resolve("st1/20200101-10.zip")));
        assertTrue(Files.exists(root.resolve("st2/20200101-10.zip")));
    }

    @Test
    void anUnreadableFileStopsTheArchiveAndKeepsTheFolder() throws Exception {
        Path src = root.resolve("src");
        Files.createDirectories(src.resolve("20200101-10"));
        Files.writeString(src.resolve("20200101-10/a.txt"), "a");
        // A symbolic link to a file that does not exist, so reading it while zipping fails with an
        // IOException. Creating links needs extra privileges on some systems.
        Files.createSymbolicLink(src.resolve("20200101-10/gone.txt"), root.resolve("missing.txt"));

        assertThrows(IOException.class, () -> new FileWorkerImpl().createZipArchive(src.toString(), root.resolve("st1").toString(), root.resolve("st2").toString()));
        // a.txt still being there shows the source folder is not deleted when zipping fails.
        assertTrue(Files.exists(src.resolve("20200101-10/a.txt")));
    }
}
