/*
 * Mutable bean with one getter and setter per setting, covering both local and remote
 * repositories. The getters just return the fields, so the field initialisers are the defaults.
 * ArtifactRepositoryImpl reads type to choose between remote and Cave storage, and url for the
 * HTTP path.
 */
package ru.alrevia.platform.core.artifact.repository.impl;

import ru.alrevia.platform.core.artifact.repository.RepositoryDescriptor;
import ru.alrevia.platform.core.artifact.repository.impl.remote.RemoteRepositoryDescriptor;

/**
 * Repository descriptor set up as a Blueprint bean and registered as a service.
 */
public class RepositoryDescriptorImpl implements RepositoryDescriptor, RemoteRepositoryDescriptor {

    protected String name;
    /**
     * A null or empty type makes ArtifactRepositoryImpl create a Cave repository on this platform
     * instead of a remote one.
     */
    protected String type;
    /**
     * For a local repository, leaving this null lets the Cave storage's own URL be used.
     */
    protected String url;
    /**
     * Publishing to the Maven URL handler is on unless it is turned off.
     */
    protected boolean lookupEnabled = true;
    protected boolean system = false;
    protected boolean snapshotsAllowed = false;
    /**
     * Repositories start out enabled and writable; system and snapshot support are off by default.
     */
    protected boolean enabled = true;
    protected boolean readOnly = false;
    protected String host;
    /**
     * Defaults to an empty string rather than null.
     */
    protected String hostSuffix = "";
    protected String repositoryPath;
    protected String username;
    protected String password;

    @Override public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    @Override public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    @Override public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    @Override public boolean isLookupEnabled() { return lookupEnabled; }
    public void setLookupEnabled(boolean lookupEnabled) { this.lookupEnabled = lookupEnabled; }
    @Override public boolean isSystem() { return system; }
    public void setSystem(boolean system) { this.system = system; }
    @Override public boolean isSnapshotsAllowed() { return snapshotsAllowed; }
    public void setSnapshotsAllowed(boolean snapshotsAllowed) { this.snapshotsAllowed = snapshotsAllowed; }
    @Override public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    @Override public boolean isReadOnly() { return readOnly; }
    public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
    @Override public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    @Override public String getHostSuffix() { return hostSuffix; }
    public void setHostSuffix(String hostSuffix) { this.hostSuffix = hostSuffix; }
    @Override public String getRepositoryPath() { return repositoryPath; }
    public void setRepositoryPath(String repositoryPath) { this.repositoryPath = repositoryPath; }
    @Override public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    @Override public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
