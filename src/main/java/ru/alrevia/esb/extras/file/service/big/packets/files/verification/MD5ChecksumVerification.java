/*
 * Computes an MD5 digest over the Base64-decoded contents of volume.1 through volume.N and
 * compares it with the expected checksum.
 */
package ru.alrevia.esb.extras.file.service.big.packets.files.verification;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.xml.bind.DatatypeConverter;

public class MD5ChecksumVerification implements ChecksumVerification {

    /**
     * Compare checksum in request with checksum in produce file
     * @return true - if checksum are equal
     */
    @Override
    public boolean check(File folder, Integer partsCount, String checksum) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        for (int i = 1; i <= partsCount; i++) {
            File volume = new File(folder.getAbsolutePath() + "/volume." + i);
            if(volume.exists()) {
                // Each part is read whole into memory and decoded on its own before it updates the
                // digest, so the digest covers the decoded parts in order.
                byte[] decodedBytes = Base64.getDecoder().decode(Files.readAllBytes(Paths.get(volume.toString())));
                md.update(decodedBytes);
            } else {
                throw new FileNotFoundException("Can't found 'volume." + i + "' file" + folder.getName());
            }
        }
        // The 16-byte digest becomes 32 lowercase hex characters, so an expected value in
        // uppercase would not match.
        return checksum.equals(DatatypeConverter.printHexBinary(md.digest()).toLowerCase());
    }
}
