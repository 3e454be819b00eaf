/*
 * Serves resources from a folder on disk as a provider registered under its fixed protocol.
 * Activation takes the root from configuration, or a "resources" folder under the karaf.data
 * property, then makes it absolute and creates it. Both lookups pass the location through toPath,
 * which keeps it inside that root, and wrap the resulting paths as FileResource objects.
 */
package ru.alrevia.esb.resources.impl.file;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceProvider;
import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.esb.resources.impl.AbstractResourceProvider;

/**
 * The platform's own resource store, protocol "alrevia-file-internal": each resource is a file
 * (or folder) under one root folder, with its JSON metadata beside it in "name.metadata.json"
 * (a folder keeps its own in ".metadata.json" inside it). The root is the "folder" setting of the
 * configuration ru.alrevia.esb.resources.file, by default "resources" in the Karaf data folder.
 */
@Component(service = AlreviaResourceProvider.class, immediate = true,
        configurationPid = FileResourceProvider.PID,
        property = "protocol=" + FileResourceProvider.PROTOCOL)
public class FileResourceProvider extends AbstractResourceProvider {

    private static final Logger log = LoggerFactory.getLogger(FileResourceProvider.class);

    public static final String PID = "ru.alrevia.esb.resources.file";

    public static final String PROTOCOL = "alrevia-file-internal";

    public static final String PROP_FOLDER = "folder";

    /**
     * Null until activate or setRoot runs.
     */
    protected Path root;

    public FileResourceProvider() {
        setProtocol(PROTOCOL);
    }

    @Activate
    public void activate(Map<String, Object> properties) {
        String folder = (String) properties.get(PROP_FOLDER);
        // For example, karaf.data=/opt/karaf/data gives /opt/karaf/data/resources; without that
        // property the root is data/resources under the working directory.
        if (!CommonUtils.isValid(folder))
            folder = Paths.get(System.getProperty("karaf.data", "data"), "resources").toString();
        setRoot(Paths.get(folder));
        log.info("Resource store [{}] in [{}]", PROTOCOL, root);
    }

    public void setRoot(Path root) {
        // The root is normalized so that toPath's startsWith check works: "/x/./store" would never
        // prefix "/x/store/a". An existing folder is accepted, and a failure here aborts
        // activation with an unchecked exception.
        this.root = root.toAbsolutePath().normalize();
        try {
            Files.createDirectories(this.root);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected Path toPath(String location) {
        // A null location means the root itself. Leading slashes are stripped because resolving an
        // absolute string would discard the root. "/a/../b" becomes root/b, while "../etc"
        // normalizes outside the root and is rejected. startsWith compares whole names, so a
        // sibling folder "store2" never passes for "store".
        String loc = location == null ? "" : location;
        while (loc.startsWith("/"))
            loc = loc.substring(1);
        Path path = root.resolve(loc).normalize();
        if (!path.startsWith(root))
            throw new IllegalArgumentException("Resource location is outside the store: " + location);
        return path;
    }

    @Override
    protected AlreviaResource doGetResource(String location) {
        // No existence check is made here, so a missing location still yields a FileResource.
        return new FileResource(getProtocol(), root, toPath(location));
    }

    @Override
    protected List<AlreviaResource> doGetResources(String location) {
        Path folder = toPath(location);
        // A missing path or a plain file gives an empty list.
        if (!Files.isDirectory(folder))
            return List.of();
        // Files.list holds a directory handle until it is closed. Metadata side files are dropped,
        // and sorting by Path gives a stable order.
        try (Stream<Path> children = Files.list(folder)) {
            return children
                    .filter(p -> !FileResource.isMetadataFile(p))
                    .sorted()
                    .map(p -> (AlreviaResource) new FileResource(getProtocol(), root, p))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
