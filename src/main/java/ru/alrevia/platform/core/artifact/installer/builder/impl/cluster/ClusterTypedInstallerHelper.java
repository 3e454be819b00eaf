package ru.alrevia.platform.core.artifact.installer.builder.impl.cluster;

import java.util.ArrayList;
import java.util.List;

import org.apache.karaf.cellar.core.Group;
import org.apache.karaf.cellar.core.GroupManager;

import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.TypedInstallerHelperImpl;
import ru.alrevia.platform.runtime.cellar.helper.Services;

/**
 * Base of the helpers that install into Cellar groups. The groups are the ones given to the
 * builder, or the groups this node is a member of when none was given.
 */
public abstract class ClusterTypedInstallerHelper extends TypedInstallerHelperImpl {

    protected List<String> groups = new ArrayList<>();

    public void setGroups(List<String> groups) {
        this.groups = new ArrayList<>(groups);
    }

    public Iterable<String> getGroups() {
        if (!groups.isEmpty()) {
            return groups;
        }
        List<String> all = new ArrayList<>();
        GroupManager groupManager = getGroupManager();
        if (groupManager != null) {
            for (Group group : groupManager.listLocalGroups()) {
                all.add(group.getName());
            }
        }
        return all;
    }

    /**
     * A group is valid when the cluster knows it.
     */
    public boolean checkGroup(String groupName) {
        GroupManager groupManager = getGroupManager();
        return groupManager != null && groupManager.findGroupByName(groupName) != null;
    }

    protected GroupManager getGroupManager() {
        Services services = Services.INSTANCE;
        return services != null ? services.groupManager : null;
    }
}
