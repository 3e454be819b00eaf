/*
 * Computes one CRC32 over the Base64-decoded contents of volume.1 through volume.N in a folder and
 * compares it with the expected checksum.
 */
package ru.alrevia.esb.extras.file.service.big.packets.files.verification;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import org.apache.commons.codec.binary.Base64InputStream;

public class CRC32ChecksumVerification implements ChecksumVerification{

    /**
     * Compare checksum in request with checksum in produce file
     * @return true - if checksum are equal
     */
    @Override
    public boolean check(File folder, Integer partsCount, String checksum) throws IOException {
        CRC32 crc = new CRC32();
        for (int i = 1; i <= partsCount; i++) {
            File volume = new File(folder.getAbsolutePath() + "/volume." + i);
            if(volume.exists()) {
                try (InputStream inputStream = new BufferedInputStream(new FileInputStream(volume))) {
                    // Each part is decoded on its own, so the CRC covers the decoded bytes of all
                    // parts joined in order, fed in one byte at a time through a buffered stream.
                    Base64InputStream decoder = new Base64InputStream(inputStream);
                    int cnt;
                    while ((cnt = decoder.read()) != -1) {
                        crc.update(cnt);
                    }
                }
            } else {
                throw new FileNotFoundException("Can't found 'volume." + i + "' file" + folder.getName());
            }
        }
        // getValue gives an unsigned 32-bit value printed in decimal, for example 305419896, so
        // the expected string must match that exact form.
        return checksum.equals(String.valueOf(crc.getValue()));
    }
}
