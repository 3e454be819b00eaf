/*
 * Lets a CXF request through only when the forwarded user has a permission for the service named
 * in the request path, and otherwise rejects it with a 403. The interceptor runs in the receive
 * phase and takes the service name from the path and the login from the first X-ForwardedUser
 * header value. It resolves the login to a basic-auth account and asks the permission store for an
 * account-to-service permission with the default action. Both services are looked up lazily from
 * the OSGi registry unless a setter supplied them first.
 */
package ru.alrevia.esb.system.core.permission.interceptor;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.ForbiddenException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.transport.http.Headers;
import org.osgi.framework.FrameworkUtil;

import ru.alrevia.esb.system.auth.basic.jpa.api.BasicAuthService;
import ru.alrevia.esb.system.auth.basic.jpa.api.entity.BasicAuthAccount;
import ru.alrevia.esb.system.core.permission.jpa.PermissionService;
import ru.alrevia.platform.base.support.osgi.OSGIUtils;

/**
 * Filter CXF services
 */
public class ServiceInterceptor extends AbstractPhaseInterceptor<Message> {
    private static final Log LOG = LogFactory.getLog(ServiceInterceptor.class);

    private static final String APACHE_CXF_MESSAGE_MESSAGE_PATH_INFO = "org.apache.cxf.message.Message.PATH_INFO";
    private static final String HEADER_USER_LOGIN = "X-ForwardedUser";
    private static final String CXF = "/cxf/";

    /**
     * Null until a setter injects them or the matching getter first looks them up; after that the
     * cached instance is reused.
     */
    private PermissionService permissionService;
    private BasicAuthService basicAuthService;

    public ServiceInterceptor() {
        super(Phase.RECEIVE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message message) throws Fault {
        // read service from the path and login from the headers
        Map<String, List<String>> headers = Headers.getSetProtocolHeaders(message);
        // PATH_INFO must be present on the message.
        String serviceName = message.get(APACHE_CXF_MESSAGE_MESSAGE_PATH_INFO).toString();
        // A path containing "/cxf/" has that piece removed, so "/cxf/orders" becomes "orders".
        if (serviceName.contains(CXF)) {
            serviceName = serviceName.replace(CXF, "");
        } else {
            // Otherwise the first path segment is taken: for "/orders/items" the first index is 1
            // and the second is 7, giving "orders". With no slash at all the first index is 0, so
            // "orders" stays whole.
            int firstSlashIndex = serviceName.indexOf("/") + 1;
            int secondSlashIndex = serviceName.indexOf("/", firstSlashIndex);
            serviceName = secondSlashIndex < 0
                    ? serviceName.substring(firstSlashIndex)
                    : serviceName.substring(firstSlashIndex, secondSlashIndex);
        }

        // A missing header gives an empty list, so the login becomes an empty Optional instead of
        // failing.
        Optional<String> login = Optional
                .ofNullable(headers.get(HEADER_USER_LOGIN))
                .orElse(Collections.emptyList())
                .stream()
                .findFirst();

        Optional<BasicAuthAccount> basicAuthAccount = Optional.empty();

        if(login.isPresent()){
            basicAuthAccount = this.getBasicAuthService().get(login.get());
        }

        LOG.trace(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>ServiceInterceptor <<< serviceName " + serviceName + " <<< login " + login);
        // The account id is the object and the service name is the subject; the null action is
        // mapped to "default" by PermissionServiceImpl.
        if (login.isPresent() && basicAuthAccount.isPresent() &&
                this.getPermissionService().existByAllParameters(basicAuthAccount.get().getId(), "account", serviceName, "service", null)) {
            return;
        } else {
            // Every other case becomes a JAX-RS 403: no login, an unknown account or no matching
            // permission.
            throw new ForbiddenException();
        }
    }

    // set and get permissionService
    public void setPermissionService(PermissionService permissionService) {
        this.permissionService = permissionService;
    }

    /**
     * Looks the service up in this bundle's context on first use only; a value set through the
     * setter takes precedence.
     */
    public PermissionService getPermissionService() {
        if (this.permissionService == null) {
            this.permissionService = OSGIUtils.getService(
                    FrameworkUtil.getBundle(ServiceInterceptor.class).getBundleContext(),
                    PermissionService.class);
        }
        return permissionService;
    }

    public void setBasicAuthService(BasicAuthService basicAuthService) {
        this.basicAuthService = basicAuthService;
    }

    public BasicAuthService getBasicAuthService() {
        if (this.basicAuthService == null) {
            this.basicAuthService = OSGIUtils.getService(
                    FrameworkUtil.getBundle(ServiceInterceptor.class).getBundleContext(),
                    BasicAuthService.class);
        }
        return basicAuthService;
    }
}
