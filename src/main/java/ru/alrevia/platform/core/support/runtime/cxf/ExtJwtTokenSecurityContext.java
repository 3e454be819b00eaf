package ru.alrevia.platform.core.support.runtime.cxf;

import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;

import org.apache.cxf.rs.security.jose.jaxrs.JwtTokenSecurityContext;
import org.apache.cxf.rs.security.jose.jwt.JwtToken;
import org.apache.cxf.security.LoginSecurityContext;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;

/**
 * Security context of a JWT whose roles are read from the role claim, so that the platform's interceptors can list
 * them. With a regexp, the roles are its matches in each claim value (the first group when it has one), e.g.
 * "CN=([^,]+)" takes "PROFILE_shop" out of "CN=PROFILE_shop,OU=groups".
 */
public class ExtJwtTokenSecurityContext extends JwtTokenSecurityContext implements LoginSecurityContext {

    private final Set<Principal> roles = new LinkedHashSet<>();

    public ExtJwtTokenSecurityContext(JwtToken jwt, String roleClaim, String regexp) {
        super(jwt, roleClaim);
        Object claim = roleClaim == null ? null : jwt.getClaims().getClaim(roleClaim);
        Collection<?> values = claim instanceof Collection ? (Collection<?>) claim
                : claim == null ? Collections.emptyList() : Collections.singletonList(claim);
        Pattern pattern = regexp == null ? null : Pattern.compile(regexp);
        for (Object value : values) {
            if (pattern == null) {
                roles.add(new RolePrincipal(value.toString()));
                continue;
            }
            Matcher matcher = pattern.matcher(value.toString());
            while (matcher.find()) {
                roles.add(new RolePrincipal(matcher.groupCount() > 0 ? matcher.group(1) : matcher.group()));
            }
        }
    }

    @Override
    public boolean isUserInRole(String role) {
        return roles.stream().anyMatch(p -> p.getName().equals(role));
    }

    @Override
    public Set<Principal> getUserRoles() {
        return Collections.unmodifiableSet(roles);
    }

    @Override
    public Subject getSubject() {
        Set<Principal> principals = new LinkedHashSet<>(roles);
        principals.add(getUserPrincipal());
        return new Subject(true, principals, Collections.emptySet(), Collections.emptySet());
    }
}
