/*
 * Builds local file endpoints whose directory sits under a configurable root. buildFileEndpoint
 * rejects dynamic expressions, joins rootDirectory and the requested path with one slash, and
 * hands the result to Camel's file component.
 */
package ru.alrevia.platform.runtime.connections.file;

import java.io.File;
import java.util.Map;

import org.apache.camel.component.file.FileComponent;
import org.apache.camel.component.file.GenericFileEndpoint;
import org.apache.camel.util.StringHelper;

import ru.alrevia.platform.base.support.CommonUtils;

public class FileConnectionComponent extends FileComponent {

    protected String rootDirectory = "";

    @Override
    protected GenericFileEndpoint<File> buildFileEndpoint(String uri, String remaining, Map<String, Object> parameters)
            throws Exception {

        // Placeholder tokens are refused because the directory becomes a fixed endpoint path;
        // dynamic names belong in the fileName option.
        if (StringHelper.hasStartToken(remaining, "simple")) {
            throw new IllegalArgumentException(
                    "Invalid directory: " + remaining + ". Dynamic expressions with ${ } placeholders is not allowed."
                            + " Use the fileName option to set the dynamic expression.");
        }

        String current = remaining;

        // Without a rootDirectory that passes CommonUtils.isValid, the requested path is used
        // exactly as given.
        if (CommonUtils.isValid(rootDirectory)) {
            current = rootDirectory;
            // Example: root "/data" with "in" or "/in" gives "/data/in", while "." or a value
            // CommonUtils.isValid rejects leaves the endpoint at "/data" itself.
            if (CommonUtils.isValid(remaining) && ! ".".equals(remaining)) {
                if (! current.endsWith("/")) {
                    current += "/";
                }

                if (remaining.startsWith("/")) {
                    current += remaining.substring(1);
                } else {
                    current += remaining;
                }
            }
        }

        log.debug("CREATING ENDPOINT FOR [{}]", current);

        return super.buildFileEndpoint(uri, current, parameters);
    }


    public String getRootDirectory() {
        return rootDirectory;
    }

    public void setRootDirectory(String rootDirectory) {
        this.rootDirectory = rootDirectory;
    }
}
