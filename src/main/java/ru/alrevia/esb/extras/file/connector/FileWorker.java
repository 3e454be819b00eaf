/*
 * Declares operations that zip directories into one or more storage locations and remove dated
 * archives.
 */
package ru.alrevia.esb.extras.file.connector;

import java.io.IOException;

public interface FileWorker {

	void createZip(String sourceDirPath, String zipFilePath) throws IOException;

	void createZipArchive(String sourceDirPath, String zipStorage1, String zipStorage2) throws IOException;

	void cleanStorage(String storagePath, int days) throws IOException;
}
