/*
 * Keeps a name-keyed map of non-system artifact repositories and mirrors it into one property of
 * the Maven URL handler configuration through Karaf's ConfigRepository. addRepository stores the
 * repository, rebuilds the whole comma-separated list with calculatePropertyValue and writes it
 * with setPropertyValue. If the write throws, the entry is taken back out, so the map holds only
 * repositories whose list was written. Callers reach the shared INSTANCE directly.
 */
package ru.alrevia.platform.core.artifact.repository.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.felix.utils.properties.TypedProperties;
import org.apache.karaf.config.core.ConfigRepository;
import org.osgi.framework.InvalidSyntaxException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.support.osgi.OSGIUtils;
import ru.alrevia.platform.core.artifact.repository.ArtifactRepository;

/**
 * Singleton for registering Artifact Repositories with Maven protocol handler
 * using ConfigRepository
 *
 */
public class RepositoryRegistrator {
    private static final Logger log = LoggerFactory.getLogger(RepositoryRegistrator.class);

    public static RepositoryRegistrator INSTANCE = new RepositoryRegistrator();

    /**
     * Every write targets this configuration PID; the two property names below are keys inside it,
     * one for system repositories and one for custom ones.
     */
    private static final String REPO_CONFIG_PID = "org.ops4j.pax.url.mvn";
    private static final String PROP_ALREVIA_SYSTEM_REPO_LIST = "org.ops4j.pax.url.mvn.repositories.alrevia";
    private static final String PROP_ALREVIA_CUSTOM_REPO_LIST = "org.ops4j.pax.url.mvn.repositories.alrevia.custom";
    private static final String ALREVIA_PROPERTY_HTTP_PORT = "alrevia.org.osgi.service.http.port";
    /**
     * The port is kept as a literal ${...} placeholder; this class never substitutes it.
     */
    private static final String URL_PREFIX = "http://localhost:${"+ALREVIA_PROPERTY_HTTP_PORT+"}";

    protected Map<String, ArtifactRepository> systemRepos = new HashMap<>();
    protected Map<String, ArtifactRepository> customRepos = new HashMap<>();

    private RepositoryRegistrator() {
    }


    public void addRepository(ArtifactRepository repository) {
        addRepository(repository, true);
    }

    public void addRepository(ArtifactRepository repository, boolean httpEnabled) {
        Map<String, ArtifactRepository> targetMap;
        String propertyName;
        if (repository.isSystem()) {
            targetMap = systemRepos;
            propertyName = PROP_ALREVIA_SYSTEM_REPO_LIST;
            // system repositories are not registered here
            return;
        } else {
            targetMap = customRepos;
            propertyName = PROP_ALREVIA_CUSTOM_REPO_LIST;
        }
        // The put comes first because the list is rebuilt from the whole map, new entry included;
        // a repository with an existing name replaces the old entry.
        targetMap.put(repository.getName(), repository);
        String repositoryUrlsResult = calculatePropertyValue(targetMap, httpEnabled);
        try {
            setPropertyValue(propertyName, repositoryUrlsResult);
            return;
        } catch (IOException e) {
            log.error("Error updating config", e);
        } catch (InvalidSyntaxException e) {
            log.error("Error updating config", e);
        } catch (Exception e) {
            log.error("Error updating config", e);
        }
        // Reached only when the write threw, so a failed write leaves this repository out of the
        // map.
        targetMap.remove(repository.getName());
    }

    /**
     * Only drops the map entry; no property is rewritten, so the configured list keeps the
     * repository until the next successful addRepository rebuilds it.
     */
    public void removeRepository(ArtifactRepository repository) {
        if (repository.isSystem()) {
            systemRepos.remove(repository.getName());
        } else {
            customRepos.remove(repository.getName());
        }
    }


    protected String calculatePropertyValue(Map<String, ArtifactRepository> repoMap, boolean httpEnabled) {
        List<ArtifactRepository> list = new ArrayList<>(repoMap.values());
        // Sorting by name, ignoring case, makes the output independent of HashMap order, e.g.
        // "beta" and "Alpha" come out as Alpha then beta, which keeps the MD5 check in
        // setPropertyValue from seeing false changes.
        Collections.sort(list, new Comparator<ArtifactRepository>() {
            @Override
            public int compare(ArtifactRepository o1, ArtifactRepository o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        String resultValue = "";
        List<String> urlList = new ArrayList<>();
        for (ArtifactRepository repo : list) {
            String url = URL_PREFIX
                    .concat(repo.getUrl())
                    .concat("@id=").concat(repo.getName())
                    .concat("@checksum=ignore")
                    .concat(repo.isSnapshotsAllowed() ? "@snapshots": "")
                    ;
            // Every occurrence of "http:" in the string becomes "https:", including any inside the
            // repository path.
            if (!httpEnabled) {
                url = url.replace("http:", "https:");
            }
            urlList.add(url);
        }
        resultValue = urlList.stream().collect(Collectors.joining(", "));
        return resultValue;
    }

    protected void setPropertyValue(String propertyName, String propertyValue) throws Exception {
        ConfigRepository configRepository = OSGIUtils
                .services()
                .ofClass(ConfigRepository.class)
                .waitService(20000)
                .get();
        TypedProperties properties = configRepository.getConfig(REPO_CONFIG_PID);
        // Right after the previous update, fileinstall may still be writing the file back; read
        // again until the file holds every key of the configuration, so none is lost on update.
        Dictionary<String, Object> current = configRepository.getConfigAdmin().getConfiguration(REPO_CONFIG_PID, null).getProperties();
        List<String> keys = current == null ? new ArrayList<>() : Collections.list(current.keys());
        keys.remove("service.pid");
        // At most 50 rereads 100 ms apart, about five seconds; if the keys never all appear, the
        // last read is used anyway.
        for (int i = 0; i < 50 && !properties.keySet().containsAll(keys); i++) {
            Thread.sleep(100);
            properties = configRepository.getConfig(REPO_CONFIG_PID);
        }
        // The MD5 of the value is stored beside it under <propertyName>.md5; when it matches, no
        // update is issued, so an unchanged repository set does not rewrite the configuration.
        String hashKey = propertyName.concat(".md5");
        String newHash = DigestUtils.md5Hex(propertyValue);
        String currentHash = properties.getOrDefault(hashKey, "").toString();
        if (!newHash.equals(currentHash)) {
            properties.put(propertyName, propertyValue);
            properties.put(hashKey, newHash);
            configRepository.update(REPO_CONFIG_PID, properties);
        }
    }

}
