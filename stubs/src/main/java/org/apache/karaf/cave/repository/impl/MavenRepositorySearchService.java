/*
 * Stand-in for a Karaf Cave search service (no served Cave release has one). Written for this
 * project: it searches the Maven repositories of the pax-url-mvn configuration (where the platform
 * registers its repositories) and the local repository for the versions of an artifact. Only
 * repositories on this machine are read: file ones by their folders, http ones on a loopback
 * host by their maven-metadata.xml. ${...} placeholders in the urls (the platform's HTTP port) are
 * resolved from the system properties.
 */
package org.apache.karaf.cave.repository.impl;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.felix.utils.properties.InterpolationHelper;
import org.apache.karaf.cave.repository.RepositorySearchService;
import org.apache.karaf.cave.repository.SearchRequest;
import org.apache.karaf.cave.repository.SearchResult;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

@Component(service = RepositorySearchService.class, immediate = true)
public class MavenRepositorySearchService implements RepositorySearchService {

    private static final Logger log = LoggerFactory.getLogger(MavenRepositorySearchService.class);

    static final String PID = "org.ops4j.pax.url.mvn";
    static final String[] REPOSITORY_KEYS = {"defaultRepositories", "repositories", "repositories.alrevia", "repositories.alrevia.custom"};

    @Reference
    ConfigurationAdmin configurationAdmin;

    @Override
    public List<SearchResult> search(SearchRequest request) {
        List<SearchResult> result = new ArrayList<>();
        for (Map.Entry<String, String> repository : repositories().entrySet()) {
            try {
                result.addAll(search(repository.getKey(), repository.getValue(), request));
            } catch (Exception e) {
                log.debug("Repository [{}] not searched: {}", repository.getKey(), e.getMessage());
            }
        }
        return result;
    }

    /**
     * Repository name to url; entries are "url@id=name@..." as pax-url writes them.
     */
    protected Map<String, String> repositories() {
        Map<String, String> result = new LinkedHashMap<>();
        Dictionary<String, Object> properties = null;
        try {
            Configuration configuration = configurationAdmin.getConfiguration(PID, null);
            properties = configuration.getProperties();
        } catch (Exception e) {
            log.debug("No configuration [{}]", PID);
        }
        String local = properties == null ? null : (String) properties.get(PID + ".localRepository");
        // When the configuration names no localRepository, the stub falls straight back to
        // ~/.m2/repository, whereas pax-url-mvn would first use the localRepository from the Maven
        // settings.xml it reads.
        if (local == null || local.isBlank()) local = System.getProperty("user.home") + "/.m2/repository";
        result.put("local", local);
        if (properties == null) return result;
        for (String key : REPOSITORY_KEYS) {
            Object value = properties.get(PID + "." + key);
            if (value == null) continue;
            for (String entry : value.toString().split(",")) {
                String[] parts = entry.trim().split("@");
                if (parts[0].isBlank()) continue;
                String name = parts[0];
                for (String option : parts) {
                    if (option.startsWith("id=")) name = option.substring(3);
                }
                result.putIfAbsent(name, InterpolationHelper.substVars(parts[0], name, null, null));
            }
        }
        return result;
    }

    protected List<SearchResult> search(String name, String url, SearchRequest request) throws Exception {
        List<SearchResult> result = new ArrayList<>();
        String path = request.getGroupId().replace('.', '/') + "/" + request.getArtifactId();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (url.startsWith("http:") || url.startsWith("https:")) {
            URL metadata = new URL((url.endsWith("/") ? url : url + "/") + path + "/maven-metadata.xml");
            if (!InetAddress.getByName(metadata.getHost()).isLoopbackAddress()) return result;
            Document document;
            try (InputStream in = metadata.openStream()) {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
            NodeList versions = document.getElementsByTagName("version");
            NodeList updated = document.getElementsByTagName("lastUpdated");
            String lastUpdated = updated.getLength() > 0 ? updated.item(0).getTextContent() : "";
            for (int i = 0; i < versions.getLength(); i++) {
                String version = versions.item(i).getTextContent().trim();
                if (matches(request, version)) result.add(new SearchResult(version, name, lastUpdated));
            }
            return result;
        }
        File folder = new File(url.startsWith("file:") ? new URL(url).getPath() : url, path);
        File[] versions = folder.listFiles(File::isDirectory);
        if (versions == null) return result;
        for (File version : versions) {
            if (matches(request, version.getName())) {
                result.add(new SearchResult(version.getName(), name, format.format(new Date(version.lastModified()))));
            }
        }
        return result;
    }

    protected boolean matches(SearchRequest request, String version) {
        return request.getVersion() == null || request.getVersion().equals(version);
    }
}
