/*
 * Wraps one path under a root folder of the file store: content methods read and write that path
 * directly, and I/O failures are rethrown as UncheckedIOException. Metadata comes from the sidecar
 * JSON through doInitMetadata or starts empty through createMetadata, is kept in the inherited
 * metadata field, and reaches disk only when FileMetadata.update runs. URLs are the protocol plus
 * the root-relative path with forward slashes.
 */
package ru.alrevia.esb.resources.impl.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ru.alrevia.esb.resources.AlreviaResourceMetadata;
import ru.alrevia.esb.resources.impl.AbstractResource;

/**
 * A file or folder of the file store, with its metadata in a JSON file: "name.metadata.json"
 * beside a file, ".metadata.json" inside a folder.
 */
public class FileResource extends AbstractResource<FileResource.FileMetadata> {

    /**
     * A file "a.xsd" keeps its metadata in "a.xsd.metadata.json", a folder in a file named exactly
     * ".metadata.json" inside it.
     */
    public static final String METADATA_SUFFIX = ".metadata.json";

    protected String protocol;
    protected Path root;
    /**
     * Not final because rename points it at the new path.
     */
    protected Path file;

    public FileResource(String protocol, Path root, Path file) {
        this.protocol = protocol;
        this.root = root;
        this.file = file;
    }

    /**
     * Checks only the name suffix, so both a folder's own ".metadata.json" and a sibling
     * "x.metadata.json" count.
     */
    static boolean isMetadataFile(Path path) {
        return path.getFileName().toString().endsWith(METADATA_SUFFIX);
    }

    protected Path getMetadataFile() {
        // Decided by the disk as it is now: a path that does not exist yet counts as a file and
        // gets a sibling metadata name.
        if (Files.isDirectory(file))
            return file.resolve(METADATA_SUFFIX);
        return file.resolveSibling(file.getFileName() + METADATA_SUFFIX);
    }

    @Override
    public InputStream getInputStream() {
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getAsString() {
        // Depends on the JVM default charset; pass a charset name for a fixed decoding.
        return getAsString(Charset.defaultCharset().name());
    }

    @Override
    public String getAsString(String charsetName) {
        try {
            return new String(Files.readAllBytes(file), charsetName);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void save(InputStream content) {
        try {
            // Creates missing parent folders first so a new nested location can be saved;
            // Files.copy reads the stream to its end but does not close it.
            Files.createDirectories(file.getParent());
            Files.copy(content, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void deleteMetadata() {
        try {
            Files.deleteIfExists(getMetadataFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Also drops the in-memory copy so later reads do not see the deleted sections.
        metadata = null;
    }

    @Override
    protected void deleteResource() {
        // A missing path is left alone, and the metadata field is then not cleared.
        if (!Files.exists(file))
            return;
        try (Stream<Path> paths = Files.walk(file)) {
            // Files.walk lists a folder before its contents; reverse order deletes the deepest
            // paths first, e.g. a/b/c.xsd, then a/b, then a, so each folder is empty when deleted.
            // A file's sibling metadata file is not part of the walk.
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
                Files.delete(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        metadata = null;
    }

    @Override
    public boolean exists() {
        return Files.exists(file);
    }

    @Override
    public boolean isFolder() {
        return Files.isDirectory(file);
    }

    @Override
    public String getName() {
        // The root has the empty name, since its own file name is not part of the store.
        return file.equals(root) ? "" : file.getFileName().toString();
    }

    @Override
    public void rename(String name) {
        Path target = file.resolveSibling(name);
        try {
            // A file's sibling metadata is moved to the new name first; a folder's metadata lies
            // inside it and moves with the folder.
            if (!isFolder() && Files.exists(getMetadataFile()))
                Files.move(getMetadataFile(), target.resolveSibling(name + METADATA_SUFFIX));
            Files.move(file, target);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Set only after the moves succeed, so getURL and getMetadataFile then follow the new
        // name.
        file = target;
    }

    @Override
    public long getSize() {
        try {
            // Folders and missing paths report 0.
            return Files.isRegularFile(file) ? Files.size(file) : 0;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    @Deprecated
    public URL getLocation() {
        try {
            return file.toUri().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getURL() {
        // Protocol "files", root /data and file /data/a/b.xsd give "files:a/b.xsd"; backslashes
        // become slashes, and the root itself gives "files:".
        return protocol + ":" + root.relativize(file).toString().replace('\\', '/');
    }

    @Override
    protected void doInitMetadata() {
        Path metadataFile = getMetadataFile();
        // With no metadata file the metadata field is left unchanged.
        if (!Files.isRegularFile(metadataFile))
            return;
        try (Reader reader = Files.newBufferedReader(metadataFile, StandardCharsets.UTF_8)) {
            // The file must hold a JSON object, since getAsJsonObject throws IllegalStateException
            // for any other JSON.
            metadata = new FileMetadata(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected FileMetadata createMetadata() {
        metadata = new FileMetadata(new JsonObject());
        return metadata;
    }

    /**
     * The metadata JSON: one object per section; update() writes it to the metadata file.
     */
    public class FileMetadata implements AlreviaResourceMetadata {

        protected JsonObject content;

        public FileMetadata(JsonObject content) {
            this.content = content;
        }

        @Override
        public MetadataSection getSection(String name) {
            // Even a plain read adds a missing section to the content, though it reaches disk only
            // on update.
            if (!content.has(name))
                content.add(name, new JsonObject());
            JsonObject section = content.getAsJsonObject(name);
            // The lambda returns the live JsonObject inside content, so edits made through it are
            // written by the next update.
            return () -> section;
        }

        @Override
        public void update() {
            Path metadataFile = getMetadataFile();
            try {
                // Rewrites the whole JSON each time, pretty-printed in UTF-8, creating the parent
                // folder in case the resource itself was not saved yet.
                Files.createDirectories(metadataFile.getParent());
                try (Writer writer = Files.newBufferedWriter(metadataFile, StandardCharsets.UTF_8)) {
                    new GsonBuilder().setPrettyPrinting().create().toJson(content, writer);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
