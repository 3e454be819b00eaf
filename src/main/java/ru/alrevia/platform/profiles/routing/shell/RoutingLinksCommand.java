/*
 * Karaf shell command that prints routing links from the RoutingAnalysisService model, either the
 * current model or one rebuilt with --refresh. Links are filtered by an optional object id and by
 * --problems, then printed either as pretty JSON or as a table followed by counts and model-level
 * problems. details folds a link's rule, condition, messages and candidates into one table cell.
 */
package ru.alrevia.platform.profiles.routing.shell;

import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Option;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;

import ru.alrevia.platform.profiles.routing.RoutingAnalysisService;
import ru.alrevia.platform.profiles.routing.RoutingLink;
import ru.alrevia.platform.profiles.routing.RoutingModel;

@Service
@Command(scope = "objects", name = "routing-links", description = "Show routing links between connectors, profiles and routes")
public class RoutingLinksCommand implements Action {

    @Reference
    RoutingAnalysisService analysisService;

    @Argument(index = 0, name = "objectId", description = "Show only links that start or end at this object", required = false)
    String objectId;

    @Option(name = "--problems", aliases = "-p", description = "Show only links with warnings or errors")
    boolean problemsOnly;

    @Option(name = "--refresh", aliases = "-r", description = "Rebuild the analysis before showing it")
    boolean refresh;

    @Option(name = "--json", description = "Print the links as JSON")
    boolean json;

    @Override
    public Object execute() throws Exception {
        // With --refresh the analysis is rebuilt first; otherwise the service's current model is
        // shown.
        RoutingModel model = refresh ? analysisService.refresh() : analysisService.getModel();

        // An object id matches a link's source, resolved target or resolved connector; --problems
        // keeps only ERROR and WARNING links.
        List<RoutingLink> links = model.getLinks().stream()
                .filter(l -> objectId == null
                        || objectId.equals(l.getSourceId())
                        || objectId.equals(l.getResolvedTargetId())
                        || objectId.equals(l.getResolvedConnectorId()))
                .filter(l -> !problemsOnly
                        || l.getStatus() == RoutingLink.Status.ERROR
                        || l.getStatus() == RoutingLink.Status.WARNING)
                .collect(Collectors.toList());

        if (json) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("links", links.stream().map(RoutingLink::toMap).collect(Collectors.toList())); //$NON-NLS-1$
            // The "problems" key is added only when the model has problems, so its absence means
            // none were recorded.
            if (!model.getProblems().isEmpty()) {
                result.put("problems", model.getProblems()); //$NON-NLS-1$
            }
            System.out.println(new GsonBuilder().setPrettyPrinting().create().toJson(result));
            return null;
        }

        ShellTable table = new ShellTable();
        table.column("Status");
        table.column("Source");
        table.column("Point");
        table.column("Tag");
        table.column("Target");
        table.column("Connector");
        table.column("Details").maxSize(80).wrap();

        for (RoutingLink l : links) {
            // The target cell combines the lowercased target type and the target, e.g. SYSTEM with
            // target "crm" prints "system:crm"; an unresolved connector prints as an empty cell.
            table.addRow().addContent(
                    l.getStatus(),
                    l.getSourceId(),
                    l.getPoint(),
                    l.getKind(),
                    l.getTargetType().name().toLowerCase() + ":" + l.getTarget(),
                    l.getResolvedConnectorId() == null ? "" : l.getResolvedConnectorId(),
                    details(l));
        }
        table.print(System.out);

        // Counts are taken over the filtered links, so with --problems the totals describe only
        // what was shown.
        long errors = links.stream().filter(l -> l.getStatus() == RoutingLink.Status.ERROR).count();
        long warnings = links.stream().filter(l -> l.getStatus() == RoutingLink.Status.WARNING).count();
        System.out.println(String.format("%d links, %d errors, %d warnings", links.size(), errors, warnings));

        // Model problems are printed regardless of the object id and --problems filters.
        for (String problem : model.getProblems()) {
            System.out.println("PROBLEM: " + problem);
        }
        return null;
    }

    private static String details(RoutingLink l) {
        StringBuilder sb = new StringBuilder();
        if (l.getRule() != null) {
            sb.append(l.getRule());
        }
        if (l.getCondition() != null) {
            append(sb, "if " + l.getCondition());
        }
        for (String message : l.getMessages()) {
            append(sb, message);
        }
        if (!l.getCandidates().isEmpty()) {
            append(sb, "candidates: " + String.join(", ", l.getCandidates())); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return sb.toString();
    }

    /**
     * The separator is added only when text already exists, so there is no leading "; ": rule "r"
     * and message "m" give "r; m", while a condition alone gives "if c".
     */
    private static void append(StringBuilder sb, String text) {
        if (sb.length() > 0) {
            sb.append("; ");
        }
        sb.append(text);
    }

}
