/*
 * Archives dated subfolders into zip files and removes archives by the date in their names. For
 * each subfolder, storageZip zips it into the first storage with createZip, copies that zip to
 * each further storage, then deletes the folder. cleanStorage walks a storage tree, parses each
 * file name with the same datePattern and deletes files older than a cutoff, so folder names and
 * archive names must share that pattern.
 */
package ru.alrevia.esb.extras.file.connector;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Objects;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link FileWorker interface}.
 */
public class FileWorkerImpl implements FileWorker {

	private static final Logger log = LoggerFactory.getLogger(FileWorkerImpl.class);
	private static final String ZIP_EXTENSION = ".zip";
	/**
	 * The folder-name check and the archive-name parse both use this pattern; parsing back into a
	 * LocalDate keeps only the day.
	 */
	private String datePattern = "yyyyMMdd-HH";
	private DateFormat dateFormat = new SimpleDateFormat(datePattern);

	/**
	 * Iterates all folders in specified directory except current and archives it to
	 * several storages
	 *
	 * @param sourceDirPath a directory name to archive
	 * @param zipStorage1   a directory to store archives
	 * @param zipStorage2   an additional directory to store archives
	 */
	@Override
	public void createZipArchive(String sourceDirPath, String zipStorage1, String zipStorage2) throws IOException {
		File sourceDir = new File(sourceDirPath);
		String currentDate = dateFormat.format(new Date());
		// listFiles yields null when the source is not a directory or cannot be read, and
		// requireNonNull turns that into a NullPointerException.
		for (File innerDir : Objects.requireNonNull(sourceDir.listFiles())) {
			if (!currentDate.equals(innerDir.getName())) {
				storageZip(innerDir, zipStorage1, zipStorage2);
			}
		}
	}

	private void storageZip(File dir, String... sourceDirPath) throws IOException {
		String directoryName = dir.getName();
		// Example: folder d1 with storages /a and /b gives /a/d1.zip, which is later copied to
		// /b/d1.zip.
		String archivePath = sourceDirPath[0] + File.separator + directoryName + ZIP_EXTENSION;

		createZip(dir.getPath(), archivePath);
		for (int i = 1; i < sourceDirPath.length; i++) {
			copyDirectory(archivePath, sourceDirPath[i] + File.separator + directoryName + ZIP_EXTENSION);
		}
		// The folder is removed only after the zip and every copy complete, because any
		// IOException above leaves the method first.
		deleteDirectory(dir);
	}

	@Override
	public void createZip(String sourceDirPath, String zipFilePath) throws IOException {
		Path p = Paths.get(zipFilePath);
		if (Files.notExists(p.getParent())) {
			Files.createDirectories(p.getParent());
		}
		if (Files.notExists(p)) {
			Files.createFile(p);
		}
		// newOutputStream truncates an existing archive, so a rerun replaces it rather than
		// appending.
		Path pp = Paths.get(sourceDirPath);
		try (ZipOutputStream zs = new ZipOutputStream(Files.newOutputStream(p));
				Stream<Path> walk = Files.walk(pp)) {
			// Only regular files become entries, named relative to the source, so empty folders
			// are not recorded; a file that fails is logged and stops the archive with an
			// IOException.
			try {
				walk.filter(path -> !Files.isDirectory(path)).forEach(path -> {
					ZipEntry zipEntry = new ZipEntry(pp.relativize(path).toString());
					try {
						zs.putNextEntry(zipEntry);
						Files.copy(path, zs);
						zs.closeEntry();
					} catch (IOException e) {
						log.error(e.getMessage(), e);
						throw new UncheckedIOException(e);
					}
				});
			} catch (UncheckedIOException e) {
				throw e.getCause();
			}
		}
	}

	/**
	 * Iterates all folders in specified directory and remove old archives
	 *
	 * @param storagePath  a directory to search archives to remove
	 * @param days         the number of days from which to search old archives
	 */
	@Override
	public void cleanStorage(String storagePath, int days) throws IOException {
		// Cutoff example: with days 7, archives stamped exactly seven days ago are kept and those
		// eight or more days old are deleted.
		LocalDate correctDate = LocalDate.now().minusDays(days);
		try (Stream<Path> walk = Files.walk(Paths.get(storagePath))) {
			walk.filter(path -> !Files.isDirectory(path) && checkOnOlderArchive(correctDate, path))
					.forEach(path -> deleteDirectory(path.toFile()));
		}
	}

	/**
	 * Copy specified file from source directory to destination
	 *
	 * @param sourceDirPath directory name of the file
	 * @param storage       a directory to copy
	 */
	private void copyDirectory(String sourceDirPath, String storage) throws IOException {
		Path original = Paths.get(sourceDirPath);
		Path copied = Paths.get(storage);
		if (Files.notExists(copied.getParent())) {
			Files.createDirectories(copied.getParent());
		}
		Files.copy(original, copied, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Check that file name less then specified date
	 *
	 * @param correctDate correct date for comparing
	 * @param path a path of file
	 * @return true - if archive older then correctDate
	 */
	private boolean checkOnOlderArchive(LocalDate correctDate, Path path) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(datePattern);
		// Every file reached here must be named by datePattern plus .zip; the hour part is parsed
		// but dropped from the LocalDate.
		LocalDate fileName = LocalDate.parse(path.getFileName().toString().replace(ZIP_EXTENSION, ""), formatter);
		return correctDate.isAfter(fileName);
	}

	/**
	 * Recursively delete specified directory
	 *
	 * @param directoryToBeDeleted a directory to be removed
	 * @return true - if a whole directory was removed successful
	 */
	private boolean deleteDirectory(File directoryToBeDeleted) {
		// Children are deleted first because File.delete fails on a non-empty directory; for a
		// plain file listFiles returns null, so only the file itself is deleted.
		File[] allContents = directoryToBeDeleted.listFiles();
		if (allContents != null) {
			for (File file : allContents) {
				deleteDirectory(file);
			}
		}
		return directoryToBeDeleted.delete();
	}

	/**
	 * Rebuilds the formatter from the new pattern so folder stamps and archive-name parsing stay
	 * in step.
	 */
	public void setDatePattern(String datePattern) {
		this.datePattern = datePattern;
		this.dateFormat = new SimpleDateFormat(datePattern);
	}
}
