/*
 * Checks a reassembled big packet against the NTX_Checksum header and records VALID or INVALID in
 * the NTX_BigPacketStatus header. The body file only locates the folder. The checksum is computed
 * over the parts volume.1 through volume.N in that folder, counted by NTX_PartCount, by a CRC32 or
 * MD5 verifier chosen from the form of the checksum.
 */
package ru.alrevia.esb.extras.file.service.big.packets.files;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.camel.Exchange;

import ru.alrevia.esb.extras.file.service.big.packets.files.verification.CRC32ChecksumVerification;
import ru.alrevia.esb.extras.file.service.big.packets.files.verification.ChecksumVerification;
import ru.alrevia.esb.extras.file.service.big.packets.files.verification.MD5ChecksumVerification;

public class FileChecker {

    private ChecksumVerification crc32ChecksumVerification = new CRC32ChecksumVerification();
    private ChecksumVerification md5ChecksumVerification = new MD5ChecksumVerification();

    /**
     * Verify Checksum of big packet and create header with 'VALID' or 'INVALID' status
     */
    public void check(Exchange exchange) throws Exception {
        File fullFile = exchange.getIn().getBody(File.class);
        File parentFolder = new File(fullFile.getParent());
        Integer partsCount = (Integer) exchange.getIn().getHeader("NTX_PartCount");

        String checksum = (String) exchange.getIn().getHeader("NTX_Checksum");

        ChecksumVerification checksumVerification;
        try {
            checksumVerification = selectAlgorithm(checksum);
            if (checksumVerification.check(parentFolder, partsCount, checksum)) {
                exchange.getMessage().setHeader("NTX_BigPacketStatus", "VALID");
            } else {
                exchange.getMessage().setHeader("NTX_BigPacketStatus", "INVALID");
            }
        } catch (FileNotFoundException e) {
            exchange.getMessage().setHeader("NTX_BigPacketStatus", "INVALID");
        }
    }


    /**
     * Define which algorithm for checksum using in file
     * @return an algorithm to check the checksum
     */
    private ChecksumVerification selectAlgorithm(String checksum) {
        // An optional minus followed by 3 to 10 digits picks CRC32, for example "305419896";
        // anything else, such as a 32-character hex MD5 string, picks MD5.
        String regex = "-?\\d{3,10}";
        return checksum.matches(regex)? crc32ChecksumVerification: md5ChecksumVerification;
    }
}
