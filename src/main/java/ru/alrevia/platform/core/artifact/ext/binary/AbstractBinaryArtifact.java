/*
 * Turns an artifact's content, held as a File, an InputStream or a byte array, into a file on disk
 * or a byte array, and passes any other content type to DefaultArtifact. Both paths that read a
 * stream replace the content field with the bytes read, so later calls see a byte array and the
 * stream is read only once. toFile rethrows I/O errors as UncheckedIOException; asByteArray
 * throws on a stream read error.
 */
package ru.alrevia.platform.core.artifact.ext.binary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.core.artifact.DefaultArtifact;

public abstract class AbstractBinaryArtifact extends DefaultArtifact {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractBinaryArtifact.class);

    public AbstractBinaryArtifact() {
    }

    @Override
    public void setContent(Object content) {
        super.setContent(content);
    }

    @Override
    public void toFile(File destination) {
        // Null content writes nothing, so the destination is left as it was or not created.
        if (content == null) {
            return;
        }
        if (content instanceof File) {
            try {
                // REPLACE_EXISTING overwrites an existing destination; without it Files.copy would
                // throw FileAlreadyExistsException.
                Files.copy(((File) content).getAbsoluteFile().toPath(), destination.getAbsoluteFile().toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                LOG.error("Error saving file", e);
                throw new UncheckedIOException("Error saving file " + destination, e);
            }
            return;
        }

        if (content instanceof InputStream) {
            try {
                Files.copy((InputStream) content, destination.getAbsoluteFile().toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                // the stream is consumed now, so keep the written bytes as content
                content = Files.readAllBytes(destination.getAbsoluteFile().toPath());
            } catch (IOException e) {
                // If the copy fails, content is still the stream object, which may already be
                // partly consumed.
                LOG.error("Error saving file", e);
                throw new UncheckedIOException("Error saving file " + destination, e);
            }
            return;
        }

        if (content instanceof byte[]) {
            try (InputStream is = new ByteArrayInputStream((byte[]) content)) {
                Files.copy(is, destination.getAbsoluteFile().toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                LOG.error("Error saving file", e);
                throw new UncheckedIOException("Error saving file " + destination, e);
            }
            return;
        }

        super.toFile(destination);
    }

    @Override
    public byte[] asByteArray() {
        if (content == null) {
            // Null content yields an empty array rather than null, so callers can read its length
            // directly.
            return new byte[0];
        }
        if (content instanceof byte[]) {
            // The stored array itself is returned, so a caller that changes it also changes the
            // artifact's content.
            return (byte[]) content;
        }
        if (content instanceof InputStream) {
            try {
                InputStream is = (InputStream) content;
                byte[] byteArray = IOUtils.toByteArray(is);
                // the stream can be read only once, so keep the bytes as content
                content = byteArray;
                return byteArray;

            } catch (IOException e) {
                LOG.error("Error getting bytes", e);
                // A stream read error reaches the caller as a RuntimeException, while a File read
                // error below yields an empty array.
                throw new RuntimeException(e);
            }
        }
        if (content instanceof File) {
            try (InputStream is = new FileInputStream((File) content)) {
                // File bytes are read again on every call and not cached, so later changes to the
                // file show up in the result.
                return IOUtils.toByteArray(is);
            } catch (Exception e) {
                LOG.error("Error getting bytes", e);
                return new byte[0];
            }

        }
        return super.asByteArray();
    }
}
