/*
 * Common contract for verifying the parts volume.1 through volume.N in a folder against an
 * expected checksum string.
 */
package ru.alrevia.esb.extras.file.service.big.packets.files.verification;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public interface ChecksumVerification {

    boolean check(File folder, Integer partsCount, String checksum) throws IOException, NoSuchAlgorithmException;
}
