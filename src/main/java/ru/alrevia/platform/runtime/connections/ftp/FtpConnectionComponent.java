/*
 * Creates FTP endpoints from connection settings held on the component. createEndpoint first
 * resolves the named component and endpoint property configurers. It then swaps the
 * PATH_PLACEHOLDER token in the URI for a host, port and directory built from the setters. Last,
 * it adds username and password to the endpoint parameters and delegates to Camel's FtpComponent.
 * The setters must run before an endpoint is created, because their values are read only at
 * creation time.
 */
package ru.alrevia.platform.runtime.connections.ftp;

import java.util.Map;

import org.apache.camel.ExtendedCamelContext;
import org.apache.camel.component.file.GenericFileEndpoint;
import org.apache.camel.component.file.remote.FtpComponent;
import org.apache.camel.spi.PropertyConfigurer;
import org.apache.commons.net.ftp.FTPFile;

import ru.alrevia.platform.base.support.CommonUtils;

public class FtpConnectionComponent extends FtpComponent {

    private static final String COMPONENT_CONFIGURER = "ftp-component-configurer";
    private static final String ENDPOINT_CONFIGURER = "ftp-endpoint-configurer";

    private static final String PATH_PLACEHOLDER = "PATH_PLACEHOLDER";

    protected String username = "";
    protected String password = "";
    protected String host = "";
    protected String port = "";
    protected String directoryName = "";

    /**
     * Written by doBuild and read through the getters. They stay null until doBuild has run, and
     * volatile makes the latest resolved instances visible to other threads.
     */
    private volatile PropertyConfigurer componentPropertyConfigurerLocal;
    private volatile PropertyConfigurer endpointPropertyConfigurerLocal;

    protected void doBuild() {
        ExtendedCamelContext extendedCamelContext = getCamelContext().adapt(ExtendedCamelContext.class);

        componentPropertyConfigurerLocal = extendedCamelContext.getConfigurerResolver().resolvePropertyConfigurer(COMPONENT_CONFIGURER, getCamelContext());

        log.debug("componentPropertyConfigurerLocal: {}", componentPropertyConfigurerLocal);

        endpointPropertyConfigurerLocal = extendedCamelContext.getConfigurerResolver().resolvePropertyConfigurer(ENDPOINT_CONFIGURER, getCamelContext());

        log.debug("endpointPropertyConfigurerLocal: {}", endpointPropertyConfigurerLocal);
    }


    @Override
    protected GenericFileEndpoint<FTPFile> createEndpoint(String uri, String remaining, Map<String, Object> parameters) throws Exception {

        // Runs on every endpoint creation, so both configurers are resolved again each time.
        doBuild();

        // Only uri is rewritten; remaining reaches the superclass exactly as received.
        uri = uri.replace(PATH_PLACEHOLDER, buildPath());

        log.debug("CREATING ENDPOINT FOR [{}]", uri);

        // put replaces any username or password already parsed from the URI query.
        if (CommonUtils.isValid(username)) {
            parameters.put("username", username);
        }
        if (CommonUtils.isValid(password)) {
            parameters.put("password", password);
        }

        return super.createEndpoint(uri, remaining, parameters);

    }


    /**
     * Joins the trimmed host, then ":" plus port, then the directory, each only when valid. For
     * example, host "srv", port "21" and directory "inbox" give "srv:21/inbox". A directory
     * already starting with "/" gets no extra slash.
     */
    private String buildPath() {
        StringBuilder path = new StringBuilder();

        if (CommonUtils.isValid(host)) {
            path.append(host.trim());
        }
        if (CommonUtils.isValid(port)) {
            path.append(":");
            path.append(port.trim());
        }
        if (CommonUtils.isValid(directoryName)) {
            if (!directoryName.trim().startsWith("/")) {
                path.append("/");
            }
            path.append(directoryName.trim());
        }

        return path.toString();
    }


    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public PropertyConfigurer getComponentPropertyConfigurer() {
        return componentPropertyConfigurerLocal;
    }

    public PropertyConfigurer getEndpointPropertyConfigurer() {
        return endpointPropertyConfigurerLocal;
    }

}
