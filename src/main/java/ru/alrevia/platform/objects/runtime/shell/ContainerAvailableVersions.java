/*
 * Lists the versions that a repository search finds for a container's Maven artifact, and marks
 * the one the container uses now with an asterisk. The container's URL is reduced to a Maven URL
 * and turned into a search request. The request's own version is saved and then cleared before the
 * search runs, so the search is not pinned to the installed version. Each result becomes a table
 * row, and the table is printed to standard output.
 */
package ru.alrevia.platform.objects.runtime.shell;

import java.util.List;

import org.apache.karaf.cave.repository.RepositorySearchService;
import org.apache.karaf.cave.repository.SearchRequest;
import org.apache.karaf.cave.repository.SearchResult;
import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;

import ru.alrevia.platform.base.support.karaf.shell.ShellTableExt;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectContainer;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectUtils;

@Service
@Command(name = "container-available-versions", scope = AlreviaRuntimeObjectServiceSupport.OBJECTS_SCOPE, description = "Get container info")
public class ContainerAvailableVersions extends ContainerAwareCommand implements Action {
	
    @Reference
    RepositorySearchService repositorySearchService;

	@Override
	protected Object doExecute(AlreviaRuntimeObjectContainer c) {
		String url = c.getUrl();
		url = AlreviaRuntimeObjectUtils.extractMavenUrl(url);
		// A container whose URL has no Maven form stops here with a message, and no request is
		// built.
		if (url==null || url.isBlank()) { System.out.println("Container url is not maven: "+url);  return null; }
		
		SearchRequest request = AlreviaRuntimeObjectUtils.createRequest(url);
		
		 // Create a table for available versions
        ShellTableExt t = new ShellTableExt();
        t.column("Installed");
        t.column("Version");
        t.column("Last modified");
        t.column("Repository");
        
        String currentVersion = request.getVersion();
        // The version is read before it is cleared, because the saved value is what marks the
        // installed row later.
        request.version(null);
        
        List<SearchResult> result = repositorySearchService.search(request);
        // A null result list leaves a table that has only its column headers.
        if (result != null) {
        	for(SearchResult sr:result) {
                t.addRow().addContent(
                		currentVersion.equals(sr.getVersion())?"*":"", 
                		sr.getVersion(),
                		sr.lastModified,
                		sr.getRepositoryName()
                );        		
        	}
        }
		
        t.print(System.out);
		return null;
	}

	

}
