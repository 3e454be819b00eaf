package ru.alrevia.platform.services.runtime.interceptor;

import java.security.Principal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ForbiddenException;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.security.LoginSecurityContext;
import org.apache.cxf.security.SecurityContext;
import org.apache.cxf.transport.http.Headers;

/**
 * Maps the caller's "PROFILE_" role to the system headers. A login with no such role is rejected.
 */
public class ResolveProfileNameInterceptor
extends AbstractPhaseInterceptor<Message> {

	/** Префикс для роли, указывающей на то, что аутентификация была
	 * проведена в рамках профиля
	 */
	public static final String SYSTEM_ROLE_PREFIX = "PROFILE_";

	/** Заголовок в который записывается имя проекта */
	public static final String HEADER_SYSTEM_NAME = "X-SystemName";

	/** Заголовок в который записывается uuid проекта */
	public static final String HEADER_SYSTEM_UUID = "X-SystemUuid";

	/** Заголовок в который записывается id проекта */
	public static final String HEADER_SYSTEM_ID = "X-SystemId";

	/**
	 * Constructor
	 */
	public ResolveProfileNameInterceptor() {
		super(Phase.UNMARSHAL);
	}

	@Override
	public void handleMessage(Message message) throws Fault {

		SecurityContext sc = message.get(SecurityContext.class);
		if (sc == null) return; // это нормальная ситуация, если сервис не имеет аутентификации

		// Contexts that are not login contexts pass through with no headers and no check.
		if (sc instanceof LoginSecurityContext) {
			LoginSecurityContext lsc = (LoginSecurityContext)sc;
			boolean found = false;
			// The first matching role, in the order getUserRoles returns them, wins. For example,
			// "PROFILE_shop" writes "shop" to all three headers.
			for (Principal p : lsc.getUserRoles()) {
				if (!p.getName().startsWith(SYSTEM_ROLE_PREFIX)) {continue;}
				Map<String, List<String>> headers = Headers.getSetProtocolHeaders(message);
				String systemName = p.getName().substring(SYSTEM_ROLE_PREFIX.length());
				headers.put(HEADER_SYSTEM_ID, Collections.singletonList(systemName));
				headers.put(HEADER_SYSTEM_UUID, Collections.singletonList(systemName));
				headers.put(HEADER_SYSTEM_NAME, Collections.singletonList(systemName));
				found = true;
				break;
			}
			if (!found) {
				// A login context with no profile role fails the request as Forbidden.
				throw new Fault(new ForbiddenException("Associated profile not found"));
			}
		}

	}

}
