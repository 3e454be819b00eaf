/*
 * Shell command factory-manager-status: prints the state of every factory the factory manager
 * tracks in one seven-column table. By default each managed factory gets one row, in the order the
 * manager returns them. With -t the factories are first built into a tree by their parent ids and
 * printed depth-first, with ids indented by level. In the Parent and Requires columns, any id
 * found in that factory's waitingFor list is prefixed with an asterisk.
 */
package ru.alrevia.platform.core.producer.shell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Option;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;

import ru.alrevia.platform.base.objects.factory.tracker.TrackedFactoryManager;
import ru.alrevia.platform.base.support.CommonUtils;

/**
 * This command shows info about factory manager
 */
@Service
@Command(scope = "producer", name = "factory-manager-status")
public class FactoryManagerStatus implements Action {

    @Reference
    TrackedFactoryManager factoryManager;

    @Option(name = "-t", aliases = "--tree", description = "Display factory tree")
    boolean asTree;

    /**
     * Reads factory.displayName from the final JSON. Any failure along that path, such as a
     * missing key or a non-object value, yields an empty cell instead of aborting the whole table.
     */
    protected String getDisplayName(TrackedFactoryManager.TrackedManagedFactory tmf) {
        try {
            return tmf.jsonFinal.get("factory").getAsJsonObject().get("displayName").getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public Object execute() throws Exception {
        ShellTable table = new ShellTable();
        table.column("ID");
        table.column("Display Name");
        table.column("Active");
        table.column("Consistent");
        table.column("Up2date");
        table.column("Parent");
        table.column("Requires");
        if (!asTree) {
            for (TrackedFactoryManager.TrackedManagedFactory tmf : factoryManager.getManagedFactories()) {
                List<String> waiting = tmf.waitingFor;
                table.addRow().addContent(
                        tmf.factoryId,
                        getDisplayName(tmf),
                        tmf.isActive ? "*" : "",
                        tmf.isConsistent() ? "*" : "",
                        tmf.isUpToDate ? "*" : "",
                        decorate(tmf.parent, waiting),
                        tmf.requirements.stream().map(s -> decorate(s, waiting)).collect(Collectors.joining(","))
                );
            }
        } else {
            System.out.println(" TREE ");
            FactoryTree tree = new FactoryTree();
            tree.load(factoryManager.getManagedFactories());
            // Only the synthetic root's children are visited here; addRowToTable recurses into the
            // rest. The root row itself is never printed, and each node is printed once, under its
            // final parent.
            for (FactoryTreeNode node : tree.root.children) {
                addRowToTable(table, node);
            }
        }
        table.print(System.out);
        return null;
    }

    /**
     * Two spaces per level beyond the first. Root children are level 1 and get no indent; their
     * children are level 2 and get two spaces, level 3 gets four.
     */
    protected String getLevelPrefix(FactoryTreeNode node) {
        String result = "";
        for (int i = 0; i < node.getLevel()-1; i++) {
            result = result.concat("  ");
        }
        return result;
    }

    protected void addRowToTable(ShellTable table, FactoryTreeNode node) {
        // A node without a factory exists only because another factory named it as its parent, so
        // it gets an id-only row with the other cells blank.
        if (node.factory == null) {
            table.addRow().addContent(
                    getLevelPrefix(node)+node.factoryId,
                    "",
                    "",
                    "",
                    "",
                    "",
                    ""
            );
        } else {
            TrackedFactoryManager.TrackedManagedFactory tmf = node.factory;
            List<String> waiting = tmf.waitingFor;
            table.addRow().addContent(
                    getLevelPrefix(node) + tmf.factoryId,
                    getDisplayName(tmf),
                    tmf.isActive ? "*" : "",
                    tmf.isConsistent() ? "*" : "",
                    tmf.isUpToDate ? "*" : "",
                    decorate(tmf.parent, waiting),
                    tmf.requirements.stream().map(s -> decorate(s, waiting)).collect(Collectors.joining(","))
            );
        }
        for (FactoryTreeNode child : node.children) {
            addRowToTable(table, child);
        }
    }

    /**
     * Marks ids that are still awaited. With values [b], decorate("b") gives *b and decorate("c")
     * gives c unchanged.
     */
    protected String decorate(String test, List<String> values) {
        if (values.contains(test)) {
            return "*" + test;
        } else {
            return test;
        }
    }

    /**
     * Builds the tree in one pass over the factories. Every id first lands directly under the root
     * and is moved under its parent once some factory names that parent.
     */
    protected class FactoryTree {
        Map<String, FactoryTreeNode> allNodes = new HashMap<>();
        FactoryTreeNode root = new FactoryTreeNode("@root");

        /**
         * Does not depend on input order. A parent not yet seen is created as a placeholder and
         * filled in when its own entry arrives. For example, loading B with parent A, then A,
         * gives root, A, B: after the first step A is an empty placeholder holding B, and the
         * second step only sets A's factory.
         */
        public void load(List<TrackedFactoryManager.TrackedManagedFactory> factories) {
            for (TrackedFactoryManager.TrackedManagedFactory tmf : factories) {
                FactoryTreeNode node = get(tmf.factoryId);
                node.factory = tmf;
                if (CommonUtils.isValid(tmf.parent)) {
                    get(tmf.parent).addChild(node);
                }

            }
        }

        /**
         * Lazily creates a node under the root and registers it, so each id maps to a single node,
         * whether it is reached as a factory or as a parent.
         */
        public FactoryTreeNode get(String id) {
            if (!allNodes.containsKey(id)) {
                FactoryTreeNode node = new FactoryTreeNode(id);
                root.addChild(node);
                allNodes.put(id, node);
            }
            return allNodes.get(id);
        }
    }

    /**
     * A tree node keyed by factory id. The factory field stays null for placeholders made only
     * from a parent reference.
     */
    protected class FactoryTreeNode {
        String factoryId;
        TrackedFactoryManager.TrackedManagedFactory factory;
        List<FactoryTreeNode> children = new ArrayList<>();
        FactoryTreeNode parent;

        public FactoryTreeNode(TrackedFactoryManager.TrackedManagedFactory factory) {
            this.factory = factory;
            this.factoryId = this.factory.factoryId;
        }

        public FactoryTreeNode(String factoryId) {
            this.factoryId = factoryId;
        }

        /**
         * Removes the child from its previous parent's list, so a moved node appears under only
         * one parent.
         */
        public void addChild(FactoryTreeNode child) {
            children.add(child);
            if (child.parent != null) {
                child.parent.children.remove(child);
            }
            child.parent = this;
        }

        /**
         * Counts the steps up to the parentless root: the root is 0 and its direct children are 1.
         */
        public int getLevel() {
            if (parent == null) {
                return 0;
            } else {
                return parent.getLevel()+1;
            }
        }

    }
}
