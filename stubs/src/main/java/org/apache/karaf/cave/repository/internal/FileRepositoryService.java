/*
 * Stand-in for the Karaf Cave 4.2.1 repository service (not served by Maven Central here):
 * Maven-layout repositories stored under <karaf.data>/cave/<name> and served read-only over HTTP
 * at /cave/maven/<name> through an HTTP whiteboard servlet; each artifact's folder keeps a
 * maven-metadata.xml listing its versions.
 */
package org.apache.karaf.cave.repository.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.karaf.cave.repository.Repository;
import org.apache.karaf.cave.repository.RepositoryService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FileRepositoryService implements RepositoryService {

    protected final Map<String, Repository> repositories = new ConcurrentHashMap<>();
    protected final Map<String, ServiceRegistration<Servlet>> servlets = new ConcurrentHashMap<>();
    protected BundleContext bundleContext;
    protected String storage = System.getProperty("karaf.data", System.getProperty("java.io.tmpdir")) + "/cave";

    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public void destroy() {
        servlets.values().forEach(ServiceRegistration::unregister);
        servlets.clear();
    }

    @Override
    public Repository create(String name) throws Exception {
        if (repositories.containsKey(name)) {
            throw new IllegalArgumentException("Repository " + name + " already exists");
        }
        File location = new File(storage, name);
        Files.createDirectories(location.toPath());
        Repository repository = new Repository();
        repository.setName(name);
        repository.setLocation(location.getAbsolutePath());
        repository.setUrl("/cave/maven/" + name);
        repositories.put(name, repository);
        if (bundleContext != null) {
            Hashtable<String, Object> props = new Hashtable<>();
            props.put("osgi.http.whiteboard.servlet.name", "cave-" + name);
            props.put("osgi.http.whiteboard.servlet.pattern", repository.getUrl() + "/*");
            servlets.put(name, bundleContext.registerService(Servlet.class, new FileServlet(location), props));
        }
        return repository;
    }

    @Override
    public Repository repository(String name) {
        return repositories.get(name);
    }

    @Override
    public void addArtifact(String url, String groupId, String artifactId, String version, String type, String classifier, String name) throws Exception {
        Repository repository = repositories.get(name);
        if (repository == null) {
            throw new IllegalArgumentException("Repository " + name + " does not exist");
        }
        String file = artifactId + "-" + version + (classifier != null ? "-" + classifier : "") + "." + (type != null ? type : "jar");
        File target = new File(repository.getLocation(), groupId.replace('.', '/') + "/" + artifactId + "/" + version + "/" + file);
        Files.createDirectories(target.getParentFile().toPath());
        try (InputStream is = new URL(url).openStream()) {
            Files.copy(is, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // the artifact's maven-metadata.xml lists the versions kept (its folders)
        File artifactFolder = target.getParentFile().getParentFile();
        StringBuilder versions = new StringBuilder();
        for (String v : new TreeSet<>(Arrays.asList(artifactFolder.list((dir, n) -> new File(dir, n).isDirectory())))) {
            versions.append("<version>").append(v).append("</version>");
        }
        Files.writeString(new File(artifactFolder, "maven-metadata.xml").toPath(), "<metadata><groupId>" + groupId + "</groupId><artifactId>"
                + artifactId + "</artifactId><versioning><versions>" + versions + "</versions><lastUpdated>"
                + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "</lastUpdated></versioning></metadata>\n");
    }

    static class FileServlet extends HttpServlet {
        private final File root;

        FileServlet(File root) {
            this.root = root;
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getPathInfo();
            File file = path == null || path.contains("..") ? null : new File(root, path);
            if (file == null || !file.isFile()) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            resp.setContentLengthLong(file.length());
            Files.copy(file.toPath(), resp.getOutputStream());
        }
    }
}
