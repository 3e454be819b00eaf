/*
 * Lists the versions of a runtime object found in two artifact repositories, merged without
 * duplicates and sorted. The object's type and id serve as the artifact's group id and artifact id
 * for the lookup.
 */
package ru.alrevia.platform.objects.runtime.shell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;

import ru.alrevia.platform.core.artifact.Artifact;
import ru.alrevia.platform.core.artifact.Artifacts;
import ru.alrevia.platform.core.artifact.service.ArtifactService;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

@Service
@Command(name = "object-versions", scope = AlreviaRuntimeObjectServiceSupport.OBJECTS_SCOPE, description = "List available object versions")
public class ObjectVersions extends RuntimeObjectAwareCommand {
	
	@Reference
	ArtifactService artifactService;

	@Override
	public Object doExecute(AlreviaRuntimeObject c) throws Exception {
		Set<String> availableVersions = new HashSet<>(); 
		Artifact artifact = Artifacts.create("bundle");
		artifact.getCoordinates().groupId(c.getType()).artifactId(c.getId());
		String[] repos = {"alrevia-local", "alrevia-shared"};
		// Each repository is queried in turn. A null list from one repository is skipped, and
		// versions found in both collapse into one entry in the set.
		for(String repoName:repos) {
			List<String> versions = artifactService.getRepository(repoName).getAvailableVersions(artifact);
			if (versions!=null) { availableVersions.addAll(versions);}				
		}
		List<String> list = new ArrayList<>(availableVersions);
		// Sorting uses plain string order, so 1.10.0 comes before 1.9.0.
		Collections.sort(list);
		System.out.println("Available versions:\n");
		System.out.println(list.stream().collect(Collectors.joining("\n")));
		return null;
	}

}
